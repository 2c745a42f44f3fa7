package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

/** J12: on a restaurant found by the search section, collecting toggles on the backend and an edit reaches it. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantJobsTest {

	private static JSONObject restaurant(String poi, String token) throws Exception {
		return Flow.api("restaurant", "poi_id", poi, "auth_token", token).getJSONObject("poi");
	}

	@Test
	public void collectingTogglesAndAnEditReachesTheBackend() throws Exception {
		String friend = Flow.account("13813000021", "阿强");
		Flow.card(friend, "外婆家常菜");
		String me = Flow.account("13813000022", "阿芳");
		MainFragmentActivity home = Flow.signedIn("13813000022", "阿芳");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_search);
		Flow.click(home, R.id.search_mode_btn);
		Activity keywords = Flow.next(home);
		Flow.type(keywords, R.id.edSearch, "外婆家常菜");
		((EditText) keywords.findViewById(R.id.edSearch)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		Activity found = Flow.next(keywords);
		ListView list = (ListView) found.findViewById(R.id.lvDiscover);
		Flow.click(Flow.row(list, 1));
		Activity screen = Flow.next(found);
		String poi = screen.getIntent().getStringExtra("poi");

		Flow.click(screen, R.id.txtfrivate);
		assertEquals(1, restaurant(poi, me).getInt("collected"));
		Flow.click(screen, R.id.txtfrivate);
		assertEquals(0, restaurant(poi, me).getInt("collected"));

		Flow.click(screen, R.id.btn_more);
		Flow.click(screen, R.id.btnEditRestaurant);
		Activity edit = Flow.next(screen);
		Flow.type(edit, R.id.poi_name_input, "外婆家常菜馆");
		Flow.type(edit, R.id.poi_phone_input, "021-54321");
		View form = edit.findViewById(R.id.spframe); // the keyboard closes: the form grows back, the changes are checked
		form.layout(form.getLeft(), form.getTop(), form.getRight(), form.getBottom() + 1);
		Flow.settle();
		assertTrue(edit.findViewById(R.id.build_btn).isEnabled());
		Flow.click(edit, R.id.build_btn);
		assertEquals("外婆家常菜馆", restaurant(poi, me).getString("name"));
		assertEquals("021-54321", restaurant(poi, me).getString("phone"));

		Flow.click(screen, R.id.btn_more);
		Flow.click(screen, R.id.btnDate);
		assertTrue(Flow.next(screen) instanceof PublishDateActivity);
	}
}
