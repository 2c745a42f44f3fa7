/*
 * Both tests seed one friend account's restaurant cards through Flow, open the home screen and its
 * menu's search section, and then act on it. The first test switches to keyword mode and searches;
 * the second taps cells of the search list. Each screen that a tap or search starts is fetched
 * with Flow.next from the screen that started it, so every step runs on the activity the previous
 * step opened.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.widget.ListView;

/** The search section's keyword search lists the matching restaurants; its tag cells open their tags. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

	/**
	 * Types the keyword, fires the field's keyboard action and returns the screen that action
	 * started, which may already be finishing when nothing matches.
	 */
	private static Activity search(Activity screen, String keyword) {
		Flow.type(screen, R.id.edSearch, keyword);
		Flow.keyboardAction(screen, R.id.edSearch);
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
		// Both searches start from this keyword screen, so the second search runs without
		// navigating back to it first.
		Activity keywords = Flow.next(home);

		Activity found = search(keywords, "汀州");
		String list = Flow.rows((ListView) found.findViewById(R.id.lvDiscover));
		assertTrue(list, list.contains("汀州烤鱼") && list.contains("汀州拌面"));
		// Only names containing 汀州 are listed; 闽南小吃 was carded by the same friend but must stay
		// out.
		assertFalse(list, list.contains("闽南小吃"));

		Activity none = search(keywords, "汀州寿司");
		// A keyword nothing matches finishes the started screen at once; back on the keyword
		// screen, a dialog saying no restaurant was found is expected.
		assertTrue(none.isFinishing());
		Flow.back(none, keywords);
		assertTrue(Flow.dialog(), Flow.dialog().contains("没有找到餐厅"));
	}

	/** A cell of the second row tapped: the keyword it opens; answers the restaurants listed, as many as the cell said. */
	private static String cell(MainFragmentActivity home, ListView cells, int side, int count, String keyword) {
		// The count label is read before the click, because the click starts another screen and
		// the number is compared with the list that screen shows.
		String said = Flow.texts(Flow.row(cells, 3).findViewById(count));
		Flow.click(Flow.row(cells, 3).findViewById(side));
		Activity opened = Flow.next(home);
		assertEquals(keyword, opened.getIntent().getStringExtra("keyword"));
		ListView list = (ListView) opened.findViewById(R.id.lvDiscover);
		String listed = Flow.rows(list);
		// Example: a list of 5 rows holds 3 restaurants, so the cell must have read "3 家餐厅"
		// followed by a line break.
		assertEquals((list.getCount() - 2) + " 家餐厅\n", said); // the list's first two rows are its header
		return listed;
	}

	@Test
	public void tagCellsOpenTheirTagsAndTheLastTheTagSettings() throws Exception {
		String friend = Flow.account("13813000012", "阿华");
		Flow.card(friend, "蜀香火锅", "火锅");
		Flow.card(friend, "巴渝火锅", "火锅");
		// 蜀香火锅 is carded twice, once more than 巴渝火锅, and the top list is expected to contain it.
		Flow.card(friend, "蜀香火锅", "火锅");
		MainFragmentActivity home = Flow.home();
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_search);
		ListView cells = (ListView) home.findViewById(R.id.list_search);
		Flow.settle();
		Flow.click(Flow.row(cells, 2).findViewById(R.id.layout_rest_near));
		// The near cell's intent is read straight from the shadow and only its keyword, 全部, is
		// checked; no screen is built for it.
		assertEquals("全部", shadowOf(home).getNextStartedActivity().getStringExtra("keyword"));
		String top = cell(home, cells, R.id.layout_resttag_left, R.id.text_restcount_left, "top");
		assertTrue(top, top.contains("蜀香火锅")); // the city's hottest restaurants
		String tag = cell(home, cells, R.id.layout_resttag_right, R.id.text_restcount_right, "火锅");
		assertTrue(tag, tag.contains("蜀香火锅") && tag.contains("巴渝火锅"));

		// The list's last row is not a tag pair: its left cell opens the tag settings screen.
		Flow.click(Flow.row(cells, cells.getCount() - 1).findViewById(R.id.layout_resttag_left));
		assertTrue(Flow.next(home) instanceof SearchTagActivity);
	}
}
