/*
 * Runs the main screen's discover feed in Robolectric against the backend that Flow.api reaches.
 * Cards and likes are set up through the API, then the test switches tabs through the title's
 * menu, picks a city, and compares the rows' texts and the backend's like counts. The helpers
 * card, row, tab and feed are package-visible, and PostCardJobsTest calls card, tab and feed. Both
 * row and feed use one private walk over the list that selects each position in turn, so that row
 * is laid out before it is read. A second test broadcasts two pushed events and checks each banner
 * page's target screen.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.drameto.snack.db.History;
import com.drameto.snack.taker.ResourceTaker;

import cn.jpush.android.api.JPushInterface;

/** The discover feed of the main screen, its tabs and city, a like. */
@RunWith(RobolectricTestRunner.class)
public class DiscoverJobsTest {

	/** A card another user posted at a restaurant of a city; answers its id. */
	static int card(String token, String comment, String restaurant, String cityCode) throws Exception {
		// The dishes parameter is a JSON array string with one entry. The new card's id is read
		// from the answer's id field, so callers can like the card or look it up later.
		return Flow.api("post_card", "auth_token", token, "comment", comment, "rest_name", restaurant, "city_code", cityCode,
				"kind", 2, "dishes", "[{\"name\":\"a\",\"url\":\"http://127.0.0.1:8787/upyun/a.jpg\"}]").getInt("id");
	}

	/** What the feed's rows show, scrolling through it. */
	static String feed(Activity home) {
		StringBuilder out = new StringBuilder();
		// Passing a null text means the walk never stops on a match, so every row's texts are
		// appended and the result is all of them.
		row(home, null, out);
		return out.toString();
	}

	/** The feed's row that shows the text, scrolled to. */
	static View row(Activity home, String text) {
		// The builder is thrown away. The assertion uses the text as its message when no row shows
		// it.
		View row = row(home, text, new StringBuilder());
		assertNotNull(text, row);
		return row;
	}

	private static View row(Activity home, String text, StringBuilder out) {
		ListView list = (ListView) home.findViewById(R.id.lvDiscover);
		// The walk reads laid-out children, which needs a list with a height.
		assertTrue(list.getHeight() > 0);
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			Flow.settle();
			// A ListView's children cover only its visible rows, so the child index is the
			// position minus the first visible one. For example, position 5 with row 3 first on
			// screen is child 2.
			View row = list.getChildAt(i - list.getFirstVisiblePosition());
			// This returns the first row whose texts contain the wanted text. Rows before it are
			// still appended to out.
			if (text != null && Flow.texts(row).contains(text))
				return row;
			out.append(Flow.texts(row));
		}
		// This is reached when nothing matched, and it is always reached for feed's null text.
		return null;
	}

	/** Opens a tab through the title's menu. */
	static void tab(Activity home, String name) {
		// Only shown TextView children of the menu whose trimmed text equals the name are clicked.
		Flow.click(home, R.id.txtTitle);
		ViewGroup tabs = (ViewGroup) home.findViewById(R.id.layoutSwitchType);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			View tab = tabs.getChildAt(i);
			if (tab.isShown() && tab instanceof TextView && ((TextView) tab).getText().toString().trim().equals(name)) {
				Flow.click(tab);
				// Waiting for the refresh to end lets the caller read the feed of the new tab, not
				// the old one.
				Flow.waitFor(() -> !((SwipeRefreshLayout) home.findViewById(R.id.swipe_container)).isRefreshing());
				return;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	@Test
	public void theFeedListsTheBackendsCardsByTabAndCityAndALikeReachesTheBackend() throws Exception {
		String poster = Flow.account("13812000002", "北京老饕");
		// The two cards go to two city codes, 010 and 021, so the city filter and the tabs can
		// tell them apart.
		int duck = card(poster, "烤鸭皮脆", "全聚德(前门店)", "010");
		card(poster, "生煎多汁[]", "小杨生煎(吴江路店)", "021"); // an empty [] is no emotion
		String fan = Flow.account("13812000003", "路人乙");
		// The other account's like gives the duck card one praise before the signed-in user acts.
		Flow.api("like_card", "auth_token", fan, "card_id", duck);
		Flow.api("desire_card", "auth_token", fan, "card_id", duck);
		// The viewer is a third account, neither poster nor fan.
		MainFragmentActivity home = Flow.signedIn("13812000001", "小食客");

		tab(home, "最新");
		String latest = feed(home);
		assertTrue(latest, latest.contains("烤鸭皮脆") && latest.contains("生煎多汁"));

		Flow.click(home, R.id.btnCity);
		Activity cities = Flow.next(home);
		Flow.pick((ListView) cities.findViewById(R.id.city_list), "北京");
		Flow.back(cities, home);
		assertEquals("北京", ((TextView) home.findViewById(R.id.btnCity)).getText().toString());
		String beijing = feed(home);
		assertTrue(beijing, beijing.contains("烤鸭皮脆"));
		// With 北京 picked, the 021 card must be left out.
		assertFalse(beijing, beijing.contains("生煎多汁"));

		Flow.click(row(home, "烤鸭皮脆").findViewById(R.id.btnLike));
		Flow.settle();
		// The viewer's token makes praised answer for the viewer rather than for the fan.
		JSONObject seen = Flow.api("card", "card_id", duck, "auth_token", ResourceTaker.userInfo.authToken).getJSONObject("card");
		assertEquals(1, seen.getInt("praised"));
		// Two praises: the fan's like through the API plus this click.
		assertEquals(2, seen.getInt("praise_count"));

		// The assertions expect 同城 to show the 021 card and not the 010 one, even though 北京 was
		// picked above.
		tab(home, "同城");
		String sameCity = feed(home);
		assertTrue(sameCity, sameCity.contains("生煎多汁"));
		assertFalse(sameCity, sameCity.contains("烤鸭皮脆"));
	}

	@Test
	public void pushedEventsShowInTheFeedsBannerWhichOpensThemAfterALoginWhereNeeded() throws Exception {
		MainFragmentActivity home = Flow.home();
		// Event 7 needs a login and event 8 does not. Each one is broadcast to the app's own
		// package as an opened notification.
		for (String event : new String[] {"{\"msg_type\":\"event\",\"id\":7,\"kind\":\"美食节\",\"need_login\":1}",
				"{\"msg_type\":\"event\",\"id\":8,\"kind\":\"新店开张\",\"need_login\":0}"})
			home.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(home.getPackageName())
					.putExtra(JPushInterface.EXTRA_TITLE, "活动").putExtra(JPushInterface.EXTRA_EXTRA, event));
		Flow.settle();
		Intent pushed = shadowOf(home).getNextStartedActivity();	// the opened push shows its event's page
		assertEquals(EventActivity.class.getName(), pushed.getComponent().getClassName());
		// The page read from the intent's url must mention 活动 8.
		assertTrue(new String(Flow.read(pushed.getStringExtra("url")), "UTF-8").contains("活动 8"));
		tab(home, "最新");
		ListView list = (ListView) home.findViewById(R.id.lvDiscover);
		list.setSelection(0);
		Flow.settle();
		// The banner is the view pager inside the feed's first row, which is why position 0 is
		// selected first.
		ViewGroup banner = (ViewGroup) list.getChildAt(0).findViewById(R.id.vpEvent);
		// There is one page for each pushed event.
		assertEquals(2, banner.getChildCount());
		for (int i = 0; i < 2; i++) {
			((ViewPager) banner).setCurrentItem(i, false); // swiped to
			View page = banner.getChildAt(i);
			Flow.click(page);
			Flow.settle();
			Intent opened = shadowOf(home).getNextStartedActivity();
			// Each page's tag is a History. Event 7 needs a login, so its click opens the login
			// screen, while event 8 opens its event page with its id.
			if (((History) page.getTag()).eventId == 7) {
				assertEquals(LoginActivity.class.getName(), opened.getComponent().getClassName());
			} else {
				assertEquals(EventActivity.class.getName(), opened.getComponent().getClassName());
				assertEquals(8, opened.getIntExtra("eventid", 0));
				assertTrue(new URL(opened.getStringExtra("url")).openStream().readAllBytes().length > 0);	// its page is served
			}
		}
	}
}
