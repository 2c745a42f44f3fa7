/*
 * The tests feed ResourceTaker hand-built backend JSON and check what its parsers return. They
 * also check what its refresh, friend, pending-friend and city methods leave in the ORMLite
 * database, read back through the same DatabaseHelper. Each test gets a fresh helper and a static
 * ResourceTaker.userInfo for user 7, which the friend rows reuse as their owner; both are cleared
 * afterwards. The cards and appointments helpers build answers whose ids fix the order the list
 * tests expect.
 */
package com.drameto.snack.taker;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.City;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.DateInfo;
import com.drameto.snack.db.Friend;
import com.drameto.snack.db.PendingFriend;
import com.drameto.snack.db.Post;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ResourceTakerTest {

	/**
	 * Takes two numbers, the card id and then the item id. Its keys are unquoted and its strings
	 * single-quoted, which org.json's lenient parser accepts. The poster is user 5, and the one
	 * comment and praise come from user 6.
	 */
	private static final String CARD = "{card_id:%d, item_id:%d, post_user_id:5, post_user_nickname:'阿吃',"
			+ " post_user_avatar:'http://127.0.0.1:8787/upyun/avatar/5.jpg', post_user_gender:1, post_user_exp:60,"
			+ " post_at:1450000000000, kind:2, comment:'好吃', price:'30', rest_name:'面馆', rest_phone:'021-1',"
			+ " address:'一号路', poi_id:'B001', city_code:'310000', lat:31.2, lon:121.4, share_id:'a5', praised:1,"
			+ " desired:0, praise_count:2, desire_count:4, dishes:[{name:'面', url:'http://127.0.0.1:8787/upyun/5/1.jpg'}],"
			+ " tags:[{kind:'价格', align:'right', name:'30元', x_percent:'0.5', y_percent:'0.25'}],"
			+ " comments:[{id:11, comment_user_id:6, comment_user_nickname:'小六', comment_user_avatar:'',"
			+ " comment_user_exp:1, comment_parent_user_id:0, comment_parent_nickname:'', content:'馋',"
			+ " comment_created_at:1450000001000}],"
			+ " praises:[{user_id:6, nickname:'小六', avatar:'', gender:0, user_exp:1}]}";

	private Context context;
	private ResourceTaker taker;
	private DatabaseHelper helper;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		OpenHelperManager.setHelper(null); // a fresh database, whatever screens an earlier test opened
		// userInfo is static, so it is set for every test and cleared in tearDown; id 7 matches
		// the ownerid that addFriend writes.
		ResourceTaker.userInfo = new UserInfo();
		ResourceTaker.userInfo.userId = 7;
		taker = new ResourceTaker(context);
		// Obtained after the reset, so the test reads and writes through a fresh helper.
		helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	@After
	public void tearDown() {
		ResourceTaker.userInfo = null;
		// Closing and then resetting the helper keeps the next test from reusing this database.
		helper.close();
		OpenHelperManager.setHelper(null);
	}

	private static JSONObject cards(int... ids) throws Exception {
		JSONArray cards = new JSONArray();
		for (int id : ids) {
			// Example: id 3 gives card_id 3 and item_id 103, the values the first test checks.
			cards.put(new JSONObject(String.format(CARD, id, 100 + id)));
		}
		// Only the cards array differs between calls; the rest of the answer stays the same.
		return new JSONObject().put("result_code", 1).put("cards", cards).put("skip_item_count", 0);
	}

	private void addFriend(int uid, String remark) throws Exception {
		Friend friend = new Friend();
		friend.userid = uid;
		// Owner 7 is the user that setUp installs as ResourceTaker.userInfo.
		friend.ownerid = 7;
		friend.remark = remark;
		helper.getFriendDataDao().create(friend);
	}

	private static List<Integer> cardIds(List<Post> posts) {
		List<Integer> ids = new ArrayList<Integer>();
		for (Post post : posts) {
			ids.add(post.cardId);
		}
		return ids;
	}

	private static List<Integer> dateIds(List<DateInfo> dates) {
		List<Integer> ids = new ArrayList<Integer>();
		for (DateInfo date : dates) {
			ids.add(date.dateId);
		}
		return ids;
	}

	private static JSONObject appointments(int... ids) throws Exception {
		JSONArray list = new JSONArray();
		for (int id : ids) {
			// Each appointment carries only an id and a title, which is enough for the list tests
			// because they compare ids.
			list.put(new JSONObject().put("id", id).put("title", "约" + id));
		}
		return new JSONObject().put("result_code", 1).put("appointments", list).put("skip_item_count", 0);
	}

	// ---------------------------------------------------------------- the backend's answers

	@Test
	public void cardAnswerBecomesPostsWithTheFieldsTheListsShow() throws Exception {
		// The friend row is added before parsing so that the comment by user 6 picks up the remark
		// 六哥.
		addFriend(6, "六哥");
		Post post = taker.getPostInJSONV2(cards(3)).get(0);

		assertEquals(3, post.cardId.intValue());
		assertEquals(103, post.item_id.intValue());
		assertEquals("阿吃", post.postUserNickname);
		assertEquals(60, post.postUserexp.intValue());
		assertEquals(2, post.type.intValue());
		assertEquals("面馆", post.restName);
		assertEquals("310000", post.citycode);
		assertEquals(121.4, post.lng, 0);
		// praised 1 and desired 0 in the template become like true and desired false.
		assertTrue(post.like);
		assertFalse(post.desired);
		assertEquals(2, post.likeCount.intValue());
		assertEquals("http://127.0.0.1:8787/upyun/5/1.jpg", post.images.get(0).url);
		PostTag tag = post.tags.get(0);
		assertEquals(PostTag.PRICE, tag.type);
		// align 'right' comes out as rotated, and kind 价格 as PostTag.PRICE.
		assertTrue(tag.rotated);
		assertEquals(0.25, tag.yPercent, 0);
		assertEquals("馋", post.comments.get(0).comment);
		assertEquals("六哥", post.comments.get(0).remark);
		assertEquals(6, post.socials.get(0).id.intValue());
	}

	@Test
	public void appointmentAnswersBecomeDatesAndDetail() throws Exception {
		JSONObject item = new JSONObject("{id:9, user_id:5, title:'吃火锅', time:1450000000000, number:3, status:1,"
				+ " payment:2, limitation:0, rest_name:'锅', nickname:'阿吃', avatar:'', gender:1, user_exp:60,"
				+ " invitee_number:4, share_id:'s9', check_status:1}");
		DateInfo date = taker.getDateInJSON(new JSONObject().put("appointments", new JSONArray().put(item))).get(0);
		assertEquals(9, date.dateId);
		assertEquals("吃火锅", date.title);
		assertEquals(3, date.applicantCount.intValue());
		assertEquals(2, date.payType.intValue());
		assertEquals(4, date.InviteeNumber.intValue());
		// With check_status 1, the old-date parser marks the date as old.
		assertTrue(taker.getOldDateInJSON(new JSONObject().put("appointments", new JSONArray().put(item))).get(0).isOldDate);

		// The same item is then changed to check_status 0 and given detail-only fields before the
		// detail parser reads it under the key appointment.
		item.put("check_status", 0).put("lon", 121.4).put("show_member", false).put("dishes", new JSONArray().put("http://d/1.jpg"))
				.put("applicants", new JSONArray().put(new JSONObject("{id:6, nickname:'小六', user_exp:1, gender:0, status:1}")))
				.put("images", new JSONArray().put(new JSONObject("{user_id:6, card_id:21, url:'http://i/1.jpg', post_at:1}")));
		DateDetail detail = taker.getDateDetailInJSON(new JSONObject().put("appointment", item));
		assertEquals(0, detail.checkStatus);
		// invitee_number 4 ends up in inviteeCount, as it ended up in InviteeNumber for the list
		// parser.
		assertEquals(4, detail.inviteeCount);
		assertEquals(121.4, detail.lng, 0);
		assertFalse(detail.showMember);
		assertEquals("http://d/1.jpg", detail.disheslist.get(0));
		assertEquals(1, detail.applicants.get(0).status);
		assertEquals(21, detail.iamges.get(0).cardId);
	}

	@Test
	public void restaurantAnswerBecomesRestaurants() throws Exception {
		JSONObject poi = new JSONObject("{poi_id:'B001', city_code:'310000', lat:31.2, lon:121.4, name:'面馆',"
				+ " business_hours:'10:00-22:00', price_range:'30', administrative_area:'徐汇', collect_count:5,"
				+ " cover_url:'http://c/1.jpg', night_snack:1, friend_id:'6', friend_nickname:'小六',"
				+ " friend_avatar:'http://f/6.jpg', characters:[{card_id:3, description:'汤好'}]}");
		List<Restaurant> rests = taker.getRestaurantInList(new JSONObject().put("pois", new JSONArray().put(poi)));
		Restaurant rest = rests.get(0);
		assertEquals("B001", rest.poiId);
		assertEquals(121.4, rest.lng, 0);
		assertEquals("徐汇", rest.area);
		assertEquals(5, rest.collectct_count.intValue());
		assertEquals("http://c/1.jpg", rest.url);
		assertTrue(rest.nightSnack);
		assertEquals("http://f/6.jpg", rest.friend_acatar);
		assertEquals("汤好", rest.tags.get(0).desc);
		assertEquals(3, rest.tags.get(0).cardId);
		// An answer without a pois key gives an empty list.
		assertEquals(0, taker.getRestaurantInList(new JSONObject().put("result_code", 1)).size());
	}

	// ---------------------------------------------------------------- lists

	@Test
	public void postListKeepsTheBackendsOrderAndIsReplacedOnRefresh() throws Exception {
		taker.refreshPostsV2(cards(3, 1, 2), "discover_latest");
		// A list under another name, written between the two refreshes of discover_latest, must
		// survive them.
		taker.refreshPosts(cards(8).getJSONArray("cards"), "diary_ate");
		assertEquals(Arrays.asList(3, 1, 2), cardIds(taker.getPostInList("discover_latest")));

		// The V3 refresh returns the new list in the backend's order and replaces the old one, so
		// cards 1 and 2 are gone.
		assertEquals(Arrays.asList(4, 3), cardIds(taker.refreshPostsV3(cards(4, 3), "discover_latest")));
		assertEquals(Arrays.asList(8), cardIds(taker.getPostInList("diary_ate")));
		// Three rows remain, cards 4, 3 and 8; card 3, which is in both the old and the new list,
		// is stored once.
		assertEquals(3, helper.getPostsDataDao().countOf());
	}

	@Test
	public void dateListKeepsTheBackendsOrderAndIsReplacedOnRefresh() throws Exception {
		taker.refreshDate(appointments(5, 2), "date_all_list");
		// Date 2 sits in both lists.
		taker.refreshDate(appointments(2), "date_male_list");
		assertEquals(Arrays.asList(5, 2), dateIds(taker.getDateInfos("date_all_list")));

		taker.refreshDate(appointments(7), "date_all_list");
		assertEquals(Arrays.asList(7), dateIds(taker.getDateInfos("date_all_list")));
		assertEquals(Arrays.asList(2), dateIds(taker.getDateInfos("date_male_list")));
		// Two rows remain, dates 7 and 2; date 2 stays because the male list still holds it, while
		// date 5 leaves with the old all list.
		assertEquals(2, helper.getDateInfoDataDao().countOf());
	}

	// ---------------------------------------------------------------- friends

	@Test
	public void friendRemarkIsShownForTheFriendAndHisCards() throws Exception {
		// A null remark reads back as "", the same as for user 99, who is no friend at all.
		addFriend(5, null);
		taker.refreshPostsV2(cards(3), "discover_latest");
		assertEquals("", taker.checkUsersRemark(5));
		assertEquals("", taker.checkUsersRemark(99));
		assertTrue(taker.checkIsFriend(5));

		taker.editUserRemark(5, "老五");
		// editUserRemark changes the friend row; updatedpostRemark is called separately for the
		// stored posts by user 5, the poster in the card template.
		taker.updatedpostRemark(5, "老五");
		assertEquals("老五", taker.checkUsersRemark(5));
		assertEquals("老五", taker.getPostInList("discover_latest").get(0).remark);

		taker.deleteFriend(5);
		assertFalse(taker.checkIsFriend(5));
		// Once the friend is deleted, the remark reads as "" again.
		assertEquals("", taker.checkUsersRemark(5));
	}

	@Test
	public void pendingFriendsAreReplacedAddedAndRemoved() throws Exception {
		JSONArray unpassed = new JSONArray()
				.put(new JSONObject("{req_id:1, req_user_id:11, req_nickname:'甲', req_avatar:'', req_phone:'1', req_msg:'hi', pinyin:'jia', user_exp:1, gender:0}"))
				.put(new JSONObject("{req_id:2, req_user_id:12, req_nickname:'乙', req_avatar:'', req_phone:'2', req_msg:'hi', pinyin:'yi', user_exp:1, gender:1}"));
		// An array of requests comes back as PendingFriend rows in the array's order.
		List<PendingFriend> pendings = taker.addPendingFriend(unpassed);
		assertEquals(2, pendings.size());
		assertEquals(12, pendings.get(1).uid.intValue());
		assertEquals("hi", pendings.get(0).msg);

		// The single-object form adds one row without touching the two already stored.
		taker.addPendingFriend(new JSONObject("{req_id:3, req_user_id:13, req_nickname:'丙'}"));
		assertEquals(3, helper.getPendingDataDao().countOf());
		// Removal works by request id through the static method and by requesting user id through
		// the instance one; removing request 1 and user 13 leaves only request 2.
		ResourceTaker.removePendingFriend(context, 1);
		taker.removePendingFriendByUID(13);
		List<PendingFriend> left = helper.getPendingDataDao().queryForAll();
		assertEquals(1, left.size());
		assertEquals(2, left.get(0).reqId.intValue());

		// Given an empty array, the array form returns nothing and empties the table, so it
		// replaces the stored requests rather than adding to them.
		assertEquals(0, taker.addPendingFriend(new JSONArray()).size());
		assertEquals(0, helper.getPendingDataDao().countOf());
	}

	// ---------------------------------------------------------------- cities

	@Test
	public void citiesAreFoundByNameAndByCode() throws Exception {
		City shanghai = new City();
		shanghai.city_name = "上海市";
		shanghai.city_code = "310000";
		shanghai.isonline = true;
		shanghai.hot_index = 0;
		// Shanghai is online with hot_index 0; Hangzhou is only pre-online.
		helper.getCitiesDataDao().create(shanghai);
		City hangzhou = new City();
		hangzhou.city_name = "杭州";
		hangzhou.city_code = "330100";
		hangzhou.ispre_online = true;
		helper.getCitiesDataDao().create(hangzhou);

		assertEquals("310000", taker.searchCityCode("上海市"));
		// Matching works both ways round the 市 suffix: 上海 finds 上海市 and 杭州市 finds 杭州. An unknown
		// name gives china.
		assertEquals("310000", taker.searchCityCode("上海"));
		assertEquals("330100", taker.searchCityCode("杭州市"));
		assertEquals("china", taker.searchCityCode("火星"));
		assertEquals("上海市", taker.getCurrentCityName("310000"));
		assertEquals("", taker.getCurrentCityName("999999"));
		// Argument 0 is expected to give the online city first, and argument 1 the pre-online one.
		assertEquals("310000", taker.getsearchCity(0).get(0).city_code);
		assertEquals("330100", taker.getsearchCity(1).get(0).city_code);
		// Only one of the two stored cities counts as hot.
		assertEquals(1, taker.getHotCity().size());
	}
}
