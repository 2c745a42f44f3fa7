package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

/** J11: the search section's keyword search lists the matching restaurants; its tag cells open their tags. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	private static Activity search(Activity screen, String keyword) {
		Flow.type(screen, R.id.edSearch, keyword);
		((EditText) screen.findViewById(R.id.edSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		return Flow.next(screen);
	}

	@Test
	public void keywordSearchListsTheMatchingRestaurantsOrSaysNoneMatch() throws Exception {
		String friend = Flow.account("13813000011", "阿明");
		Flow.card(friend, "汀州烤鱼");
		Flow.card(friend, "汀州拌面");
		Flow.card(friend, "闽南小吃");
		MainFragmentActivity home = Flow.home();
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_search);
		Flow.click(home, R.id.search_mode_btn);
		Activity keywords = Flow.next(home);

		Activity found = search(keywords, "汀州");
		String list = Flow.rows((ListView) found.findViewById(R.id.lvDiscover));
		assertTrue(list, list.contains("汀州烤鱼") && list.contains("汀州拌面"));
		assertFalse(list, list.contains("闽南小吃"));

		Activity none = search(keywords, "汀州寿司");
		assertTrue(none.isFinishing());
		Flow.back(none, keywords);
		assertTrue(Flow.dialog(), Flow.dialog().contains("没有找到餐厅"));
	}

	@Test
	public void tagCellsOpenTheirTagsAndTheLastTheTagSettings() throws Exception {
		String friend = Flow.account("13813000012", "阿华");
		Flow.card(friend, "蜀香火锅", "火锅");
		Flow.card(friend, "巴渝火锅", "火锅");
		Flow.card(friend, "蜀香火锅", "火锅");
		MainFragmentActivity home = Flow.home();
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_search);
		ListView cells = (ListView) home.findViewById(R.id.list_search);
		Flow.settle();
		Flow.click(Flow.row(cells, 2).findViewById(R.id.layout_rest_near));
		assertEquals("全部", shadowOf(home).getNextStartedActivity().getStringExtra("keyword"));
		String top = Flow.texts(Flow.row(cells, 3).findViewById(R.id.text_restcount_left));
		Flow.click(Flow.row(cells, 3).findViewById(R.id.layout_resttag_left));
		Activity tops = Flow.next(home);
		assertEquals("top", tops.getIntent().getStringExtra("keyword"));
		ListView hottest = (ListView) tops.findViewById(R.id.lvDiscover);
		String listed = Flow.rows(hottest);
		assertTrue(listed, listed.contains("蜀香火锅")); // the city's hottest restaurants
		assertEquals((hottest.getCount() - 2) + " 家餐厅\n", top);

		String count = Flow.texts(Flow.row(cells, 3).findViewById(R.id.text_restcount_right));
		Flow.click(Flow.row(cells, 3).findViewById(R.id.layout_resttag_right));
		Activity tag = Flow.next(home);
		assertEquals("火锅", tag.getIntent().getStringExtra("keyword"));
		ListView restaurants = (ListView) tag.findViewById(R.id.lvDiscover);
		String list = Flow.rows(restaurants);
		assertTrue(list, list.contains("蜀香火锅") && list.contains("巴渝火锅"));
		assertEquals((restaurants.getCount() - 2) + " 家餐厅\n", count); // the list's first two rows are its header

		Flow.click(Flow.row(cells, cells.getCount() - 1).findViewById(R.id.layout_resttag_left));
		assertTrue(Flow.next(home) instanceof SearchTagActivity);
	}
}
