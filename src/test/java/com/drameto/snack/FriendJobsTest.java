package com.drameto.snack;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.drameto.snack.taker.ResourceTaker;

/**
 * Friends from the side menu: a user found by phone gets a friend request; accepting one makes a friend. And the
 * users among the uploaded contacts are recommended ("好友通知") once the message box is fetched, by the box or a push.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendJobsTest {

	@Test
	public void aUserFoundByPhoneGetsARequestAndAcceptingOneMakesAFriend() throws Exception {
		String found = Flow.account("13814000012", "J14乙");
		String asking = Flow.account("13814000013", "J14丙");
		String late = Flow.account("13814000014", "J14丁");
		MainFragmentActivity home = Flow.signedIn("13814000011", "J14甲");
		// Both requests are sent before the friends list opens, so its first fetch has both. 丁's
		// is later refused on the backend while its row still shows.
		Flow.api("request_add_friend", "auth_token", asking, "user_id", ResourceTaker.userInfo.userId, "req_msg", "我是丙");
		Flow.api("request_add_friend", "auth_token", late, "user_id", ResourceTaker.userInfo.userId, "req_msg", "我是丁");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_friends);
		ListView friends = home.findViewById(R.id.friend_list);
		Flow.waitFor(() -> Flow.texts(friends).contains("我是丙") && Flow.texts(friends).contains("我是丁"));
		Flow.click(request(friends, "我是丙").findViewById(R.id.friend_accept_btn));
		// Accepting removes the request row, and the asker becomes a friend on both sides.
		Flow.waitFor(() -> !Flow.texts(friends).contains("我是丙"));
		assertTrue(Flow.texts(friends).contains("J14丙"));
		assertTrue(Flow.api("contacts", "auth_token", asking).getJSONArray("friends").toString().contains("J14甲"));
		// 丙's request was accepted, so only 丁's is still pending and the first entry is his.
		JSONObject asked = Flow.api("contacts", "auth_token", ResourceTaker.userInfo.authToken)
				.getJSONArray("unpassed_friends").getJSONObject(0); // 丁's, answered on another phone
		Flow.api("reject_friend_request", "auth_token", ResourceTaker.userInfo.authToken, "req_id", asked.getInt("req_id"));
		// Accepting a request the backend already refused must warn and still drop the row.
		Flow.click(request(friends, "我是丁").findViewById(R.id.friend_accept_btn));
		assertTrue(Flow.dialog().contains("好友请求已失效"));
		Flow.waitFor(() -> !Flow.texts(friends).contains("我是丁"));

		Flow.pick(friends, "搜索好友");
		Activity search = Flow.next(home);
		// No account has this number: a dialog shows and no screen opens.
		Flow.type(search, R.id.edSearch, "13814000099");
		Flow.keyboardAction(search, R.id.edSearch);
		assertTrue(Flow.dialog().contains("没有找到该用户"));
		assertNull(shadowOf(search).peekNextStartedActivity());
		Flow.type(search, R.id.edSearch, "13814000012");
		Flow.keyboardAction(search, R.id.edSearch);
		Activity diary = Flow.next(search);
		assertTrue(Flow.texts(diary.getWindow().getDecorView()).contains("J14乙"));
		Flow.click(diary, R.id.btnAddFriend);
		// Nothing is typed in the dialog, yet the request the backend holds carries the sender's
		// nickname.
		Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSend));
		Flow.settle();
		assertTrue(Flow.api("contacts", "auth_token", found).getJSONArray("unpassed_friends").toString().contains("我是J14甲"));
	}

	/** The shown row of a friend request with this message. */
	private static View request(ListView friends, String message) {
		// Only rows laid out as children are searched. A row scrolled out of view fails like a
		// missing one, with the message as the error.
		for (int i = 0; i < friends.getChildCount(); i++)
			if (Flow.texts(friends.getChildAt(i)).contains(message))
				return friends.getChildAt(i);
		throw new AssertionError(message);
	}

	@Test
	public void contactsWhoUseTheAppAreRecommendedWhenTheMessageBoxIsFetched() throws Exception {
		String commenting = Flow.account("13814000015", "J14戊");
		String hidden = Flow.account("13814000016", "J14庚");
		// 庚 hides his phone, so he must not be recommended, though he is in the contact book and
		// sends a request.
		Flow.api("update_profile", "auth_token", hidden, "is_open_phone", 0);
		MainFragmentActivity home = Flow.signedIn("13814000014", "J14丁");
		String token = ResourceTaker.userInfo.authToken;
		// the phone's contact book, uploaded before: a user, a user who hides the phone, a phone bound later
		Flow.api("contacts", "auth_token", token, "contacts", "[{\"name\":\"戊\",\"phone\":\"13814000015\"},"
				+ "{\"name\":\"庚\",\"phone\":\"13814000016\"},{\"name\":\"己\",\"phone\":\"13814000018\"}]");
		// 己 signs up under another number and binds the contact's number afterwards.
		String joining = Flow.account("13814000017", "J14己");
		Flow.api("sms_code", "phone", "13814000018");
		Flow.api("valid_phone", "auth_token", joining, "phone", "13814000018", "valid_code", System.getProperty("snack.sms.13814000018"));
		// a friend request's push: the receiver fetches the message box first, taking the contacts named there
		Flow.api("request_add_friend", "auth_token", hidden, "user_id", ResourceTaker.userInfo.userId, "req_msg", "");
		// This push makes the app fetch the box, which is where the contacts are taken.
		Flow.notified("J14庚请求加你为好友");
		int date = Flow.api("publish_date", "auth_token", token, "title", "早茶局", "time", System.currentTimeMillis() + 86400000L,
				"rest_name", "J14小馆", "city_code", "021").getInt("id");
		Flow.api("date_comment", "auth_token", commenting, "id", date, "content", "几点？");
		Flow.notified("J14戊评论了你的约饭").contentIntent.send();
		MainFragmentActivity box = Flow.next(home);
		Flow.click(box, R.id.scr_main_menu_toggle);
		Flow.click(box, R.id.scr_menu_friends);
		Flow.pick((ListView) box.findViewById(R.id.friend_list), "好友通知");
		Activity recommend = Flow.next(box);
		String listed = Flow.texts(recommend.findViewById(R.id.lvRecommend));
		// 庚 stays out although his request reached the box.
		assertTrue(listed, listed.contains("J14戊") && listed.contains("J14己") && !listed.contains("J14庚"));
	}
}
