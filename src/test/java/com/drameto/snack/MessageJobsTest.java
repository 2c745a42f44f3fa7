/*
 * Runs three Robolectric tests in which a second account acts through the backend API and the
 * signed-in phone sees the result: message-box entries, pushed notifications, the screens those
 * notifications open, and a chat. The signed-in user's token and id are read from
 * ResourceTaker.userInfo by hostedDate and by the API calls, so each test signs in first.
 * Flow.notified finds a notification by its text, and sending its contentIntent shows which screen
 * opens. This covers the case of a user who has signed out, whose push leads to the login screen.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.Activity;
import android.app.Notification;
import android.widget.ListView;

import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.fragments.MessageBoxFragment;
import com.drameto.snack.taker.ResourceTaker;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/** What another user does reaches the phone as a push; opening one opens its screen. */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	@Test
	public void theMessageBoxFromTheMenuShowsAnEarlierCommentAFriendRequestComesByPushAndAChatMessageShows() throws Exception {
		// Signing in comes first because hostedDate and the later calls read
		// ResourceTaker.userInfo.
		MainFragmentActivity home = Flow.signedIn("13814000031", "J15甲");
		int date = hostedDate("烧烤局", "J15小馆");
		String other = Flow.account("13814000032", "J15乙");
		Flow.api("date_comment", "auth_token", other, "id", date, "content", "算我一个");
		// The card is posted with my token, so the like lands on my card and shows in the
		// interactive tab.
		Flow.api("like_card", "auth_token", other, "card_id", DiscoverJobsTest.card(ResourceTaker.userInfo.authToken, "羊排", "J15小馆", "021"));
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_message); // the box asks the backend: the comment's push fetched nothing
		Flow.click(home, R.id.btn_comment);
		assertTrue(Flow.texts(home.findViewById(R.id.lvMessage)).contains("算我一个"));

		// two days on, the box's entries show their date in their rows
		long then = System.currentTimeMillis() - 2 * 86400000L;
		// The update has no where clause, so every history row moves back 2 × 86400000 ms, which
		// is two days.
		OpenHelperManager.getHelper(home, DatabaseHelper.class).getHistoryDataDao().updateRaw("update history set time = " + then);
		// The expected day is formatted with the app's own circle_date_format pattern, so it
		// matches the rows' text.
		String day = new SimpleDateFormat(home.getString(R.string.circle_date_format)).format(new Date(then));
		// The box is opened again so its rows are rebuilt from the changed table.
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_message);
		Flow.click(home, R.id.btn_comment);
		assertTrue(Flow.texts(home.findViewById(R.id.lvMessage)).contains(day));
		Flow.click(home, R.id.btn_Interactive);
		assertTrue(Flow.texts(home.findViewById(R.id.lvMessage)).contains(day));
		Flow.api("request_add_friend", "auth_token", other, "user_id", ResourceTaker.userInfo.userId, "req_msg", "我是乙");
		Flow.notified("J15乙请求加你为好友");

		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_friends);
		// The friend row is found by the request message the other user sent.
		Flow.pick((ListView) home.findViewById(R.id.friend_list), "我是乙");
		Activity diary = Flow.next(home);
		Flow.click(diary, R.id.btnChat);
		Activity chat = Flow.next(diary);
		ListView conversation = chat.findViewById(R.id.scr3_chat_list);
		// Sending with an empty input adds no message, so the conversation stays at 0 rows.
		Flow.click(chat, R.id.scr3_chat_send);
		assertEquals(0, conversation.getCount());
		Flow.type(chat, R.id.scr3_chat_input, "周六见");
		Flow.click(chat, R.id.scr3_chat_send);
		assertTrue(Flow.texts(conversation).contains("周六见"));
	}

	@Test
	public void openingAPushedNotificationOpensItsScreen() throws Exception {
		MainFragmentActivity home = Flow.signedIn("13814000041", "J17主人");
		int date = hostedDate("夜宵局", "J17小馆");
		String guest = Flow.account("13814000042", "J17客人");
		Flow.api("apply_date", "auth_token", guest, "id", date, "phone", "13814000042");
		// The apply push's intent opens the date's management screen on top of home.
		Flow.notified("J17客人报名了你的约饭：夜宵局").contentIntent.send();
		Activity manage = Flow.next(home);
		assertTrue(manage instanceof DateManageActivity);
		// The applicant list fills in later, so the test waits for the guest's name.
		Flow.waitFor(() -> Flow.texts(manage.findViewById(R.id.scr3_manage_list)).contains("J17客人"));

		Flow.api("request_add_friend", "auth_token", guest, "user_id", ResourceTaker.userInfo.userId, "req_msg", "你好");
		Flow.notified("J17客人请求加你为好友").contentIntent.send();
		// A friend-request push opens the main screen again, with the message box as its content
		// fragment.
		MainFragmentActivity box = Flow.next(home);
		assertTrue(box.getSupportFragmentManager().findFragmentById(R.id.scr_main_content) instanceof MessageBoxFragment);
		Flow.click(box, R.id.btn_message);
		assertTrue(Flow.texts(box.findViewById(R.id.lvMessage)).contains("J17客人"));
	}

	@Test
	public void aPushOpenedSignedOutAsksToSignIn() throws Exception {
		MainFragmentActivity home = Flow.signedIn("13814000051", "J17离开");
		// The id is kept while signed in, for the friend request sent after signing out.
		int me = ResourceTaker.userInfo.userId;
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_mine);
		Flow.click(home, R.id.scr_mine_settings);
		Activity settings = Flow.next(home);
		Flow.click(settings, R.id.scr_settings_logout);
		Flow.next(settings); // signed out: the login screen
		Flow.api("request_add_friend", "auth_token", Flow.account("13814000052", "J17来客"), "user_id", me, "req_msg", "你好");
		Notification pushed = Flow.notified("J17来客请求加你为好友");
		home = Flow.home(); // the app started anew, the notification still there
		pushed.contentIntent.send();
		// The notification first opens the main screen, and that screen starts the login screen,
		// hence the two steps of Flow.next.
		assertTrue(Flow.next(Flow.next(home)) instanceof LoginActivity); // the main screen, which asks to sign in
	}

	/** A date the signed-in user hosts tomorrow at a Shanghai restaurant, published through the backend; answers its id. */
	private static int hostedDate(String title, String restaurant) throws Exception {
		// The date is set one day ahead (86400000 ms), and the id is taken from the response's
		// "id" field.
		return Flow.api("publish_date", "auth_token", ResourceTaker.userInfo.authToken, "title", title,
				"time", System.currentTimeMillis() + 86400000L, "rest_name", restaurant, "city_code", "021").getInt("id");
	}
}
