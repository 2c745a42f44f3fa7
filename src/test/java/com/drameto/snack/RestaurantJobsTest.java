/*
 * Finds a restaurant through the search section's keyword screen, then exercises it against the
 * backend. Its collect button is clicked twice, with the collected flag read back after each
 * click. Its hours are then set with two wheels and its name and phone typed, and the backend must
 * store the same values. restaurant fetches the place with the viewer's token, so per-user fields
 * such as collected answer for that user. turn fakes a vertical drag on a wheel. The last step
 * checks that the more menu's date entry opens the date publish screen.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

/** On a restaurant found by the search section, collecting toggles on the backend and an edit (hours too) reaches it. */
@RunWith(RobolectricTestRunner.class)
public class RestaurantJobsTest {

	private static JSONObject restaurant(String poi, String token) throws Exception {
		// The token makes collected reflect this user.
		return Flow.api("restaurant", "poi_id", poi, "auth_token", token).getJSONObject("poi");
	}

	/** Drags one of the hours wheels this many rows up (a later time), or down when negative. */
	private static void turn(Activity screen, int wheel, int rows) {
		ViewGroup view = (ViewGroup) screen.findViewById(wheel);
		// The finger moves from the wheel's middle by whole rows of its first child's height. For
		// example, with a height of 300, rows of 30 and 10 rows, it moves from 150 to -150.
		int y = view.getHeight() / 2, to = y - rows * view.getChildAt(0).getHeight();
		// Down, move and up all go to x 10, with increasing event times.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, to, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, to, 0));
	}

	@Test
	public void collectingTogglesAndAnEditReachesTheBackend() throws Exception {
		String friend = Flow.account("13813000021", "阿强");
		// The friend's card creates the restaurant that the keyword search finds.
		Flow.card(friend, "外婆家常菜");
		String me = Flow.account("13813000022", "阿芳");
		MainFragmentActivity home = Flow.signedIn("13813000022", "阿芳");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_search);
		Flow.click(home, R.id.search_mode_btn);
		Activity keywords = Flow.next(home);
		Flow.type(keywords, R.id.edSearch, "外婆家常菜");
		Flow.keyboardAction(keywords, R.id.edSearch);
		Activity found = Flow.next(keywords);
		ListView list = (ListView) found.findViewById(R.id.lvDiscover);
		Flow.click(Flow.row(list, 1));
		Activity screen = Flow.next(found);
		// The restaurant's poi id comes from the screen's intent and is used for every backend
		// check.
		String poi = screen.getIntent().getStringExtra("poi");

		Flow.click(screen, R.id.txtfrivate);
		// The first click collects the place and the second undoes it.
		assertEquals(1, restaurant(poi, me).getInt("collected"));
		Flow.click(screen, R.id.txtfrivate);
		assertEquals(0, restaurant(poi, me).getInt("collected"));

		Flow.click(screen, R.id.btn_more);
		Flow.click(screen, R.id.btnEditRestaurant);
		Activity edit = Flow.next(screen);
		shadowOf(edit).setCurrentFocus(edit.getWindow().getDecorView().findFocus()); // the focus the window gave, as a device tells it
		Flow.click(edit, R.id.poi_time_text); // the hours first, before any field
		turn(edit, R.id.wheel_staretime_hore, 10);
		turn(edit, R.id.wheel_endtime_hore, -2);
		Flow.click(edit, R.id.btn_ok);
		String hours = ((TextView) edit.findViewById(R.id.poi_time_text)).getText().toString();
		// Only the start of the hours is fixed, and the full text is what the backend must store.
		assertTrue(hours, hours.startsWith("10:00 - "));
		Flow.type(edit, R.id.poi_name_input, "外婆家常菜馆");
		Flow.type(edit, R.id.poi_phone_input, "021-54321");
		View form = edit.findViewById(R.id.spframe); // the keyboard closes: the form grows back, the changes are checked
		// One pixel more of height stands for the form growing back when the keyboard closes.
		form.layout(form.getLeft(), form.getTop(), form.getRight(), form.getBottom() + 1);
		Flow.settle();
		// After that check, the save button is enabled.
		assertTrue(edit.findViewById(R.id.build_btn).isEnabled());
		Flow.click(edit, R.id.build_btn);
		assertEquals("外婆家常菜馆", restaurant(poi, me).getString("name"));
		assertEquals("021-54321", restaurant(poi, me).getString("phone"));
		// The stored hours must equal the text shown after the wheels.
		assertEquals(hours, restaurant(poi, me).getString("business_hours"));

		Flow.click(screen, R.id.btn_more);
		Flow.click(screen, R.id.btnDate);
		assertTrue(Flow.next(screen) instanceof PublishDateActivity);
	}
}
