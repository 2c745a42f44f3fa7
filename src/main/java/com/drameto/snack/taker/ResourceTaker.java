/*
 * Backend JSON answers pass through private parse methods into Post, DateInfo and other objects.
 * Card and appointment lists are stored as content rows plus PostId or DateInfoId rows, which
 * carry a list name and the backend's order; the list readers follow those id rows. A
 * ResourceTaker must be constructed before the static URL getters are used, since the constructor
 * fills HTTP_ROOT. Most methods log a SQL or JSON failure and return an empty or partial result
 * instead of throwing.
 */
package com.drameto.snack.taker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.drameto.snack.R;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.data.DateImage;
import com.drameto.snack.data.ExpRecord;
import com.drameto.snack.data.MallItems;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.data.RedeemRecord;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.data.Tag;
import com.drameto.snack.data.User;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.Advert;
import com.drameto.snack.db.AuthFriend;
import com.drameto.snack.db.Backgrounds;
import com.drameto.snack.db.CardTag;
import com.drameto.snack.db.City;
import com.drameto.snack.db.Comment;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.DateInfo;
import com.drameto.snack.db.DateInfoId;
import com.drameto.snack.db.Friend;
import com.drameto.snack.db.FriendNotification;
import com.drameto.snack.db.History;
import com.drameto.snack.db.Location;
import com.drameto.snack.db.Message;
import com.drameto.snack.db.PendingFriend;
import com.drameto.snack.db.Photo;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.PostId;
import com.drameto.snack.db.SearchTag;
import com.drameto.snack.db.SearchTagsv2;
import com.drameto.snack.db.Social;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The app's data hub: global state, the backend's URLs, the local tables (through
 * {@link DatabaseHelper}) and the parsers that turn the backend's answers into db/data objects.
 */
public class ResourceTaker {

	private static final String TAG = ResourceTaker.class.getName();

	// logged-in user, null = logged out
	public static UserInfo userInfo;
	// device location, first known location, chosen locations
	public static Location MY_LOCATION;
	public static Location LOCATION;
	public static Location SEARCH_LOCATION;
	public static Location DISCOVER_LOCATION;
	public static Location CHECK_LOCATIONA;
	public static Location CHECK_LOCATIONB;
	// city codes chosen in the search screens
	public static String searchcode = "";
	public static String searchRestcode = "";
	public static boolean IS_ONLINE = false;
	// 0 = order by distance, else by heat
	public static int orldbytype = 0;
	public static CheckDraft checkList = new CheckDraft();
	public static List<Object> poiList;
	public static int discorvereInitIndex = -1;

	/**
	 * Filled from the url string resource by the first constructor call. Every URL getter
	 * concatenates onto it, so before that they return text starting with "null".
	 */
	public static String HTTP_ROOT;
	public static String HTTP_WEIXIN_LOGIN;
	public static String UPYUN_URL;
	public static String UPYUN_KEY;
	public static int PAGE_SIZE = 25;

	public static boolean DO_LOG_IN = false;
	public static boolean BACK_FROM_LOGIN = false;
	public static boolean BACK_FROM_LOCATIONSEL = false;
	public static boolean IS_NEW_USER = false;
	public static boolean IS_LOGGED_OUT = false;
	public static String usersetname = "";
	public static String tagmappath = "";

	// pictures handed to SaveCardActivity
	public static Bitmap saveCardTag;
	/**
	 * ShareCardSubFragment fills all three just before starting SaveCardActivity; they stay
	 * referenced until replaced.
	 */
	public static Bitmap saveCardNoTag;
	public static Bitmap saveCardCommentTag;

	// emoticons written as "[name]" in comments, 27 a page; the drawables are parallel to the names
	public static String[] EMOTION_STRING_LIST = { "微笑", "撇嘴", "色", "发呆", "得意", "流泪", "害羞", "闭嘴", "睡",
			"大哭", "尴尬", "发怒", "调皮", "呲牙", "惊讶", "难过", "酷", "冷汗", "抓狂", "吐", "偷笑", "可爱", "白眼", "傲慢",
			"饥饿", "困", "惊恐" };
	/**
	 * Every entry is the same blank drawable, set by the static block below. A name's index in
	 * EMOTION_STRING_LIST picks its image, so all 27 names share one picture.
	 */
	public static int[] EMOTION_IMAGE_LIST = new int[EMOTION_STRING_LIST.length];

	static {
		Arrays.fill(EMOTION_IMAGE_LIST, R.drawable.emotion_blank);
	}

	/**
	 * History rows of this type are events; parseHistory, CheckEvent, setPushEvents,
	 * removeHistoryByType callers and getEventV2 key on it.
	 */
	private static final int EVENT_TYPE = 8;

	/**
	 * Used only to load the level badges.
	 */
	private Context mContext;
	private DatabaseHelper helper;

	/**
	 * OpenHelperManager supplies the database helper. The URL roots are static and are read from
	 * resources only on the first construction, then shared by all instances.
	 */
	public ResourceTaker(Context context) {
		mContext = context;
		helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
		if (HTTP_ROOT == null)
			HTTP_ROOT = context.getString(R.string.url);
		if (UPYUN_URL == null)
			UPYUN_URL = context.getString(R.string.UPYUN_URL);
	}

	/**
	 * 0 stands for logged out, so owner-scoped friend queries then match rows stored with owner 0.
	 */
	private static int myId() {
		return userInfo == null ? 0 : userInfo.userId;
	}

	// ---------------------------------------------------------------- posts (cards)

	private Post parsePost(JSONObject card) throws JSONException {
		// card_id and post_user_id are required, since getInt throws when they are missing or not
		// numbers. Every other key falls back to a default, e.g. item_id -1, kind 1, city_code
		// "china", user exp 1, and a creator that defaults to the poster.
		Post post = new Post();
		post.cardId = card.getInt("card_id");
		post.item_id = card.optInt("item_id", -1);
		post.circleId = card.optInt("circle_id");
		post.recommendId = card.optInt("recommend_id");
		post.recommendCategory = card.optString("recommend_category");
		post.postUserId = card.getInt("post_user_id");
		post.postUserNickname = card.optString("post_user_nickname");
		post.postUserAvatar = card.optString("post_user_avatar");
		post.postgender = card.optInt("post_user_gender");
		post.postUserexp = card.optInt("post_user_exp", 1);
		post.createdUserId = card.optInt("create_user_id", post.postUserId);
		post.createdUserAvatar = card.optString("create_user_avatar", post.postUserAvatar);
		post.postAt = card.optLong("post_at");
		post.type = card.optInt("kind", 1);
		post.comment = card.optString("comment");
		post.price = card.optString("price");
		post.restName = card.optString("rest_name");
		post.phone = card.optString("rest_phone");
		post.address = card.optString("address");
		post.poiId = card.optString("poi_id");
		post.citycode = card.optString("city_code", "china");
		post.lat = card.optDouble("lat", 0);
		post.lng = card.optDouble("lon", 0);
		post.shareId = card.optString("share_id");
		// Like and desire flags count as set only for the value 1; anything else, including
		// absence, is false.
		post.like = card.optInt("praised") == 1;
		post.desired = card.optInt("desired") == 1;
		post.likeCount = card.optInt("praise_count");
		post.desireCount = card.optInt("desire_count");
		// null, not "", when the card has no business card URL.
		post.businessCardUrl = card.optString("business_card_url", null);
		// Looked up in the local friend table once for the card, each comment and each praiser,
		// one query apiece.
		post.remark = checkUsersRemark(post.postUserId);

		// The loop checks the array for null, so a card without dishes, tags, comments or praises
		// just gets none.
		JSONArray dishes = card.optJSONArray("dishes");
		for (int i = 0; dishes != null && i < dishes.length(); i++) {
			Photo photo = new Photo();
			// A dish without "url" throws and ends parsing of this card.
			photo.url = dishes.getJSONObject(i).getString("url");
			photo.name = dishes.getJSONObject(i).optString("name");
			post.images.add(photo);
		}
		JSONArray tags = card.optJSONArray("tags");
		for (int i = 0; tags != null && i < tags.length(); i++) {
			JSONObject t = tags.getJSONObject(i);
			PostTag tag = new PostTag();
			String kind = t.optString("kind");
			// The kind text picks PRICE or LOCATION for two specific values; any other kind,
			// including a missing one, is NORMAL.
			tag.type = kind.equals("价格") ? PostTag.PRICE : (kind.equals("位置") ? PostTag.LOCATION : PostTag.NORMAL);
			// Only the align value "right" marks a tag rotated.
			tag.rotated = t.optString("align").equals("right");
			tag.content = t.optString("name");
			// Missing positions become 0 percent, the picture's top-left corner, so parsed tags
			// never have null positions.
			tag.xPercent = t.optDouble("x_percent", 0);
			tag.yPercent = t.optDouble("y_percent", 0);
			post.tags.add(tag);
		}
		JSONArray comments = card.optJSONArray("comments");
		for (int i = 0; comments != null && i < comments.length(); i++) {
			JSONObject c = comments.getJSONObject(i);
			Comment comment = new Comment();
			comment.id = c.getInt("id");
			comment.userId = c.getInt("comment_user_id");
			comment.userName = c.optString("comment_user_nickname");
			comment.avatar = c.optString("comment_user_avatar");
			comment.userExp = c.optInt("comment_user_exp", 1);
			comment.targetId = c.optInt("comment_parent_user_id");
			comment.targetName = c.optString("comment_parent_nickname");
			comment.comment = c.optString("content");
			comment.time = c.optLong("comment_created_at");
			comment.remark = checkUsersRemark(comment.userId);
			// A target id of 0 means the comment answers no one; it gets an empty remark without a
			// lookup.
			comment.targetRemark = comment.targetId == 0 ? "" : checkUsersRemark(comment.targetId);
			post.comments.add(comment);
		}
		JSONArray praises = card.optJSONArray("praises");
		for (int i = 0; praises != null && i < praises.length(); i++) {
			JSONObject p = praises.getJSONObject(i);
			Social social = new Social();
			social.id = p.getInt("user_id");
			social.nickname = p.optString("nickname");
			social.avatar = p.optString("avatar");
			social.gender = p.optInt("gender");
			social.userexp = p.optInt("user_exp", 1);
			social.remark = checkUsersRemark(social.id);
			post.socials.add(social);
		}
		return post;
	}

	/**
	 * A JSONException in any card stops the loop, so the result holds only the cards before the
	 * broken one; a null array gives an empty list.
	 */
	private List<Post> parsePosts(JSONArray cards) {
		List<Post> posts = new ArrayList<Post>();
		try {
			for (int i = 0; cards != null && i < cards.length(); i++) {
				posts.add(parsePost(cards.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse cards", e);
		}
		return posts;
	}

	/** One page of cards ("cards" of a card list answer), not stored. */
	public List<Post> getPostInJSONV2(JSONObject json) {
		return parsePosts(json.optJSONArray("cards"));
	}

	/** The cards of a tag or appointment page, not stored. */
	public List<Post> getTagListPostInJSONV2(JSONObject json) {
		// Parses the same way as getPostInJSONV2.
		return parsePosts(json.optJSONArray("cards"));
	}

	/** The "card" of a single card answer. */
	public Post getCardPostInJSONV2(JSONObject json) {
		try {
			// Returns null when "card" is missing or malformed, so callers must check.
			return parsePost(json.getJSONObject("card"));
		} catch (JSONException e) {
			Log.e(TAG, "can't parse card", e);
			return null;
		}
	}

	/** Replaces the cards of the list listName by the given ones, kept in their order. */
	public void refreshPosts(JSONArray cards, String listName) {
		// Each list keeps its own Post rows, so a card in two lists is stored twice. The old rows
		// of listName are found through its PostId rows and deleted, then the PostId rows
		// themselves. A SQLException stops the refresh at that point and is only logged.
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			Dao<PostId, Object> idDao = helper.getPostIdsDataDao();
			List<PostId> oldIds = idDao.queryForEq("listName", listName);
			for (PostId oldId : oldIds) {
				DeleteBuilder<Post, Object> deletePost = postDao.deleteBuilder();
				// oldId.id holds the Post row's localId, not the backend's cardId.
				deletePost.where().eq("localId", oldId.id);
				deletePost.delete();
			}
			DeleteBuilder<PostId, Object> deleteIds = idDao.deleteBuilder();
			deleteIds.where().eq("listName", listName);
			deleteIds.delete();

			// parsePosts never throws; a broken card just shortens the new list.
			List<Post> posts = parsePosts(cards);
			for (int i = 0; i < posts.size(); i++) {
				Post post = posts.get(i);
				// The PostId row uses post.localId as it stands after create.
				postDao.create(post);
				PostId postId = new PostId();
				postId.id = post.localId;
				// order is the index in the answer, e.g. the third card gets 2; getPostInList
				// sorts on it ascending.
				postId.order = i;
				postId.listName = listName;
				// The poster's fields are copied onto the id row as well.
				postId.postAt = post.postAt;
				postId.postUserId = post.postUserId;
				postId.postUserAvatar = post.postUserAvatar;
				postId.postUserNickname = post.postUserNickname;
				idDao.create(postId);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't refresh " + listName, e);
		}
	}

	public void refreshPostsV2(JSONObject json, String listName) {
		refreshPosts(json.optJSONArray("cards"), listName);
	}

	/**
	 * Rereads the list from the tables after storing it, so the result follows the stored order.
	 */
	public List<Post> refreshPostsV3(JSONObject json, String listName) {
		refreshPostsV2(json, listName);
		return getPostInList(listName);
	}

	/** The cards of the list listName, in the order the backend gave them. */
	public List<Post> getPostInList(String listName) {
		List<Post> posts = new ArrayList<Post>();
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			List<PostId> ids = helper.getPostIdsDataDao().queryBuilder().orderBy("order", true)
					.where().eq("listName", listName).query();
			for (PostId id : ids) {
				// A PostId whose Post row is gone is skipped rather than returned as null.
				Post post = postDao.queryBuilder().where().eq("localId", id.id).queryForFirst();
				if (post != null)
					posts.add(post);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't read " + listName, e);
		}
		return posts;
	}

	/**
	 * Gives the same result as getPostInList.
	 */
	public List<Post> getPostInListTest(String listName) {
		return getPostInList(listName);
	}

	/**
	 * Matches every stored copy of a card, one per list holding it, by poster and card id.
	 */
	private List<Post> getStoredPosts(Integer postUserId, Integer cardId) throws SQLException {
		return helper.getPostsDataDao().queryBuilder().where().eq("postUserId", postUserId).and()
				.eq("cardId", cardId).query();
	}

	/** Stores the state of a card (likes, desires, comments) into every list holding it. */
	public void updatePostInDB(Post post) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			// Only like, desire, comment text, comments and praisers are copied; pictures, tags,
			// place and other fields of the stored copies stay as they were.
			for (Post stored : getStoredPosts(post.postUserId, post.cardId)) {
				stored.like = post.like;
				stored.likeCount = post.likeCount;
				stored.desired = post.desired;
				stored.desireCount = post.desireCount;
				stored.comment = post.comment;
				stored.comments = post.comments;
				stored.socials = post.socials;
				postDao.update(stored);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't update card " + post.cardId, e);
		}
	}

	public void updateLike(Integer postUserId, Integer cardId, Social social) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			for (Post post : getStoredPosts(postUserId, cardId)) {
				// Each copy is marked liked, gains one in its count and gets the new praiser
				// first, e.g. a count of 4 becomes 5 in every list.
				post.like = true;
				post.likeCount++;
				post.socials.add(0, social);
				postDao.update(post);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't update like", e);
		}
	}

	public void updateWant(int postUserId, int cardId) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			for (Post post : getStoredPosts(postUserId, cardId)) {
				// No user is recorded for a desire, only the flag and the count.
				post.desired = true;
				post.desireCount++;
				postDao.update(post);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't update desire", e);
		}
	}

	public void addComment(Integer postUserId, Integer cardId, Comment comment) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			for (Post post : getStoredPosts(postUserId, cardId)) {
				// The new comment goes last, after those already stored.
				post.comments.add(comment);
				postDao.update(post);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't add comment", e);
		}
	}

	public void RemovePostComment(int cardId, int commentId) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			// Unlike the other updates, this matches by cardId alone, so copies with that card id
			// are touched whoever posted them.
			for (Post post : postDao.queryForEq("cardId", cardId)) {
				// Walking backwards keeps indexes valid while removing, and every comment with
				// that id goes.
				for (int i = post.comments.size() - 1; i >= 0; i--) {
					// Comments without an id are always kept.
					if (post.comments.get(i).id != null && post.comments.get(i).id == commentId)
						post.comments.remove(i);
				}
				// Each copy is written back even when nothing was removed.
				postDao.update(post);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't remove comment", e);
		}
	}

	/** Removes a card from every list. */
	public void deletePost(Post post) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			// For each stored copy, the PostId rows pointing at its localId go first, then the
			// Post row itself.
			for (Post stored : getStoredPosts(post.postUserId, post.cardId)) {
				DeleteBuilder<PostId, Object> deleteId = helper.getPostIdsDataDao().deleteBuilder();
				deleteId.where().eq("id", stored.localId);
				deleteId.delete();
				postDao.delete(stored);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't delete card " + post.cardId, e);
		}
	}

	/** Shows the remark given to a user on his cards. */
	public void updatedpostRemark(int uid, String remark) {
		try {
			// Only the remark column of the card rows changes; remarks copied into comments and
			// praisers stay.
			UpdateBuilder<Post, Object> update = helper.getPostsDataDao().updateBuilder();
			update.updateColumnValue("remark", remark);
			update.where().eq("postUserId", uid);
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't update remark", e);
		}
	}

	/** A restaurant was merged into another: the cards follow it. */
	public void MergePoi(JSONObject json) {
		try {
			Dao<Post, Object> postDao = helper.getPostsDataDao();
			// Any failure, including a missing origin_poi_id or new_poi_id, is caught by the broad
			// catch and logged; cards already updated keep the change.
			for (Post post : postDao.queryForEq("poiId", json.getString("origin_poi_id"))) {
				post.poiId = json.getString("new_poi_id");
				// Fields the message lacks keep the card's own value.
				post.citycode = json.optString("city_code", post.citycode);
				post.restName = json.optString("rest_name", post.restName);
				post.address = json.optString("address", post.address);
				post.lat = json.optDouble("lat", post.lat);
				post.lng = json.optDouble("lon", post.lng);
				post.phone = json.optString("rest_phone", post.phone);
				postDao.update(post);
			}
		} catch (Exception e) {
			Log.e(TAG, "can't merge poi", e);
		}
	}

	// ---------------------------------------------------------------- restaurants, mall

	/** The restaurants ("pois") of an answer; none when it has no "pois". */
	public List<Restaurant> getRestaurantInList(JSONObject json) {
		// Each opt call defaults to the current field, so missing keys keep whatever a new
		// Restaurant starts with.
		List<Restaurant> restaurants = new ArrayList<Restaurant>();
		JSONArray pois = json.optJSONArray("pois");
		try {
			for (int i = 0; pois != null && i < pois.length(); i++) {
				JSONObject poi = pois.getJSONObject(i);
				Restaurant rest = new Restaurant();
				// poi_id is required; a restaurant without it ends the loop, and the result holds
				// the ones before it.
				rest.poiId = poi.getString("poi_id");
				rest.cityCode = poi.optString("city_code", rest.cityCode);
				rest.city = poi.optString("city", rest.city);
				rest.lat = poi.optDouble("lat", rest.lat);
				rest.lng = poi.optDouble("lon", rest.lng);
				rest.name = poi.optString("name", rest.name);
				rest.address = poi.optString("address", rest.address);
				rest.phone = poi.optString("phone", rest.phone);
				rest.businessHours = poi.optString("business_hours", rest.businessHours);
				rest.priceRange = poi.optString("price_range", rest.priceRange);
				rest.cardSupported = poi.optString("card_supported", rest.cardSupported);
				rest.deliverySupported = poi.optString("delivery_supported", rest.deliverySupported);
				rest.wifi = poi.optString("wifi", rest.wifi);
				rest.parkingInfo = poi.optString("parking_info", rest.parkingInfo);
				rest.area = poi.optString("administrative_area", rest.area);
				rest.businessArea = poi.optString("business_district", rest.businessArea);
				rest.bookingInfo = poi.optString("booking_info", rest.bookingInfo);
				// night_snack becomes true only for 1; collected and collect_count stay numbers.
				rest.nightSnack = poi.optInt("night_snack") == 1;
				rest.collected = poi.optInt("collected");
				rest.collectct_count = poi.optInt("collect_count");
				rest.url = poi.optString("cover_url", rest.url);
				// discount is null, not empty, when absent.
				rest.discount = poi.optString("discount", null);
				rest.story = poi.optString("story", rest.story);
				rest.friend_Id = poi.optString("friend_id", rest.friend_Id);
				rest.friend_nickname = poi.optString("friend_nickname", rest.friend_nickname);
				rest.friend_acatar = poi.optString("friend_avatar", rest.friend_acatar);
				rest.friend_gender = poi.optInt("friend_gender");
				// "tags" and "characters" feed the same list, tags first, and are not told apart
				// afterwards.
				for (String key : new String[] { "tags", "characters" }) {
					JSONArray tags = poi.optJSONArray(key);
					for (int j = 0; tags != null && j < tags.length(); j++) {
						Tag tag = new Tag();
						tag.cardId = tags.getJSONObject(j).optInt("card_id");
						tag.desc = tags.getJSONObject(j).optString("description");
						rest.tags.add(tag);
					}
				}
				restaurants.add(rest);
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse pois", e);
		}
		return restaurants;
	}

	public List<MallItems> generateMallItems(JSONArray gifts) {
		List<MallItems> items = new ArrayList<MallItems>();
		try {
			// A JSONException, e.g. a gift without "id", stops the list at the gifts before it.
			for (int i = 0; i < gifts.length(); i++) {
				JSONObject gift = gifts.getJSONObject(i);
				MallItems item = new MallItems();
				item.id = gift.getInt("id");
				item.name = gift.optString("name");
				item.thumb = gift.optString("thumb");
				item.score = gift.optInt("redeem_score");
				item.leftCount = gift.optInt("left_count");
				item.leftDay = gift.optInt("left_day");
				items.add(item);
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse gifts", e);
		}
		return items;
	}

	public List<RedeemRecord> generateRedeemRecords(JSONArray records) {
		List<RedeemRecord> items = new ArrayList<RedeemRecord>();
		try {
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				RedeemRecord item = new RedeemRecord();
				item.id = record.getInt("id");
				item.name = record.optString("name");
				item.thumb = record.optString("thumb");
				item.time = record.optLong("created_at");
				// optBoolean takes a boolean or the text "true" or "false"; any other value,
				// including the number 1, gives false.
				item.status = record.optBoolean("status");
				item.express = record.optString("express");
				item.expressNumber = record.optString("express_number");
				item.score = record.optInt("redeem_score");
				items.add(item);
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse redeem records", e);
		}
		return items;
	}

	public List<ExpRecord> generateExpRecords(JSONArray records) {
		List<ExpRecord> items = new ArrayList<ExpRecord>();
		try {
			for (int i = 0; i < records.length(); i++) {
				JSONObject record = records.getJSONObject(i);
				ExpRecord item = new ExpRecord();
				item.time = record.optLong("created_at");
				// score is required here, unlike the optional fields around it.
				item.score = record.getInt("score");
				item.reason = record.optString("reason");
				items.add(item);
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse records", e);
		}
		return items;
	}

	// ---------------------------------------------------------------- appointments (dates)

	private DateInfo parseDateInfo(JSONObject appointment) throws JSONException {
		// Only id is required; check_status and user_exp default to 1, the other numbers to 0 and
		// the texts to empty.
		DateInfo date = new DateInfo();
		date.dateId = appointment.getInt("id");
		date.publisherId = appointment.optInt("user_id");
		date.title = appointment.optString("title");
		date.publishTime = appointment.optLong("time");
		date.applicantCount = appointment.optInt("number");
		date.Status = appointment.optInt("status");
		date.payType = appointment.optInt("payment");
		date.limitType = appointment.optInt("limitation");
		date.restName = appointment.optString("rest_name");
		date.nickname = appointment.optString("nickname");
		date.avatar = appointment.optString("avatar");
		date.gender = appointment.optInt("gender");
		date.userExp = appointment.optInt("user_exp", 1);
		date.InviteeNumber = appointment.optInt("invitee_number");
		date.checkStatus = appointment.optInt("check_status", 1);
		return date;
	}

	/** The appointments of an answer, not stored. */
	public List<DateInfo> getDateInJSON(JSONObject json) {
		List<DateInfo> dates = new ArrayList<DateInfo>();
		// A missing "appointments" gives an empty list; a broken appointment ends it early.
		JSONArray appointments = json.optJSONArray("appointments");
		try {
			for (int i = 0; appointments != null && i < appointments.length(); i++) {
				dates.add(parseDateInfo(appointments.getJSONObject(i)));
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse appointments", e);
		}
		return dates;
	}

	/** The finished appointments of an answer. */
	public List<DateInfo> getOldDateInJSON(JSONObject json) {
		List<DateInfo> dates = getDateInJSON(json);
		for (DateInfo date : dates) {
			// The flag is set on the returned objects only; nothing is stored.
			date.isOldDate = true;
		}
		return dates;
	}

	/** The appointments of a user's answer given as text. */
	public List<DateInfo> getDateFromJSON(String json) {
		try {
			// Malformed text gives an empty list, never null.
			return getDateInJSON(new JSONObject(json));
		} catch (JSONException e) {
			Log.e(TAG, "can't parse user appointments", e);
			return new ArrayList<DateInfo>();
		}
	}

	/** Replaces the appointments of the list listName by those of the answer, kept in their order. */
	public void refreshDate(JSONObject json, String listName) {
		// Unlike cards, appointments are stored once by dateId and shared by every list; only the
		// DateInfoId rows belong to a list.
		try {
			Dao<DateInfo, Object> dateDao = helper.getDateInfoDataDao();
			Dao<DateInfoId, Object> idDao = helper.getDateInfoIdDataDao();
			// The old ids are read before they are deleted, so the clean-up at the end knows which
			// appointments this list held.
			List<DateInfoId> oldIds = idDao.queryForEq("listName", listName);
			DeleteBuilder<DateInfoId, Object> deleteIds = idDao.deleteBuilder();
			deleteIds.where().eq("listName", listName);
			deleteIds.delete();

			List<DateInfo> dates = getDateInJSON(json);
			for (int i = 0; i < dates.size(); i++) {
				DateInfo date = dates.get(i);
				// Deleting by dateId before create replaces any stored copy, keeping one row per
				// appointment.
				DeleteBuilder<DateInfo, Object> deleteDate = dateDao.deleteBuilder();
				deleteDate.where().eq("dateId", date.dateId);
				deleteDate.delete();
				dateDao.create(date);
				DateInfoId dateInfoId = new DateInfoId();
				dateInfoId.id = date.dateId;
				dateInfoId.order = i;
				dateInfoId.listName = listName;
				idDao.create(dateInfoId);
			}
			// appointments no list holds any more
			for (DateInfoId oldId : oldIds) {
				// E.g. the list held 1 and 2 and the answer brings 2 and 3: 2 is replaced, 3
				// added, and 1 deleted unless another list's DateInfoId row still names it.
				if (idDao.queryForEq("id", oldId.id).size() == 0) {
					DeleteBuilder<DateInfo, Object> deleteDate = dateDao.deleteBuilder();
					deleteDate.where().eq("dateId", oldId.id);
					deleteDate.delete();
				}
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't refresh " + listName, e);
		}
	}

	/** The appointments of the list listName, in the order the backend gave them. */
	public List<DateInfo> getDateInfos(String listName) {
		List<DateInfo> dates = new ArrayList<DateInfo>();
		try {
			Dao<DateInfo, Object> dateDao = helper.getDateInfoDataDao();
			List<DateInfoId> ids = helper.getDateInfoIdDataDao().queryBuilder().orderBy("order", true)
					.where().eq("listName", listName).query();
			for (DateInfoId id : ids) {
				// Appointments whose row is gone are skipped.
				DateInfo date = dateDao.queryBuilder().where().eq("dateId", id.id).queryForFirst();
				if (date != null)
					dates.add(date);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't read " + listName, e);
		}
		return dates;
	}

	/**
	 * A null array gives an empty list; a user without id throws to the caller.
	 */
	private ArrayList<User> parseUsers(JSONArray array) throws JSONException {
		ArrayList<User> users = new ArrayList<User>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject u = array.getJSONObject(i);
			User user = new User();
			user.id = u.getInt("id");
			user.nickname = u.optString("nickname");
			user.avatar = u.optString("avatar");
			user.userexp = u.optInt("user_exp", 1);
			user.gender = u.optInt("gender");
			user.status = u.optInt("status");
			user.phone = u.optString("phone");
			users.add(user);
		}
		return users;
	}

	/** The "appointment" of an appointment detail answer. */
	public DateDetail getDateDetailInJSON(JSONObject json) {
		// Never returns null. On a JSONException the DateDetail holds the fields read before the
		// failure; without "appointment" it stays as constructed.
		DateDetail date = new DateDetail();
		try {
			JSONObject a = json.getJSONObject("appointment");
			date.dateId = a.getInt("id");
			date.publisherId = a.optInt("user_id");
			date.title = a.optString("title");
			date.publishTime = a.optLong("time");
			date.number = a.optInt("number");
			date.status = a.optInt("status");
			date.payType = a.optInt("payment");
			date.limitType = a.optInt("limitation");
			date.restName = a.optString("rest_name");
			date.nickname = a.optString("nickname");
			date.avatar = a.optString("avatar");
			date.gender = a.optInt("gender");
			date.userExp = a.optInt("user_exp", 1);
			date.inviteeCount = a.optInt("invitee_number");
			date.shareId = a.optString("share_id");
			date.checkStatus = a.optInt("check_status", 1);
			date.address = a.optString("address");
			date.phone = a.optString("rest_phone");
			date.poiId = a.optString("poi_id");
			date.cityCode = a.optString("city_code");
			date.lat = a.optDouble("lat", 0);
			date.lng = a.optDouble("lon", 0);
			date.isopen = a.optInt("is_open");
			date.frequency = a.optLong("frequency");
			date.remark = a.optString("remark");
			date.userPhone = a.optString("user_phone");
			date.latestPhone = a.optString("latest_phone");
			// show_member defaults to true, unlike the other flags.
			date.showMember = a.optBoolean("show_member", true);
			date.commentCount = a.optInt("comment_count");
			date.imageCount = a.optInt("image_count");
			date.price = a.optInt("price");
			date.punishment = a.optString("punishment");
			date.cover = a.optString("cover");
			JSONArray dishes = a.optJSONArray("dishes");
			for (int i = 0; dishes != null && i < dishes.length(); i++) {
				// Dishes are plain strings here, not objects as on cards.
				date.disheslist.add(dishes.getString(i));
			}
			// A user without id in applicants or confirmed throws and leaves the rest, including
			// the images, unread.
			date.applicants = parseUsers(a.optJSONArray("applicants"));
			date.confirmlist = parseUsers(a.optJSONArray("confirmed"));
			JSONArray images = a.optJSONArray("images");
			for (int i = 0; images != null && i < images.length(); i++) {
				JSONObject img = images.getJSONObject(i);
				DateImage image = new DateImage();
				image.userId = img.optInt("user_id");
				image.userNickname = img.optString("nickname");
				image.userAvatar = img.optString("avatar");
				image.gender = img.optInt("gender");
				image.score = img.optInt("score");
				image.cardId = img.optInt("card_id");
				image.imageUrl = img.optString("url");
				image.exp = img.optInt("exp");
				image.postTime = img.optLong("post_at");
				image.userexp = img.optInt("user_exp", 1);
				date.iamges.add(image);
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse appointment", e);
		}
		return date;
	}

	// ---------------------------------------------------------------- friends

	/** The remark I gave the user, "" when none. */
	public String checkUsersRemark(int uid) {
		try {
			// Looks for the friend row owned by the current user; when logged out, that owner is
			// 0.
			Friend friend = helper.getFriendDataDao().queryBuilder().where().eq("userid", uid).and()
					.eq("ownerid", myId()).queryForFirst();
			// A null remark is returned as "".
			if (friend != null && friend.remark != null)
				return friend.remark;
		} catch (SQLException e) {
			Log.e(TAG, "can't read remark", e);
		}
		return "";
	}

	public void editUserRemark(int uid, String remark) {
		try {
			UpdateBuilder<Friend, Object> update = helper.getFriendDataDao().updateBuilder();
			update.updateColumnValue("remark", remark);
			// The remark and note columns get the same text.
			update.updateColumnValue("note", remark);
			// Only the current user's row for that friend changes; an unknown uid changes nothing.
			update.where().eq("userid", uid).and().eq("ownerid", myId());
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't edit remark", e);
		}
	}

	public boolean checkIsFriend(Integer uid) {
		try {
			return helper.getFriendDataDao().queryBuilder().where().eq("userid", uid).and().eq("ownerid", myId())
					.countOf() > 0;
		} catch (SQLException e) {
			Log.e(TAG, "can't read friends", e);
			return false;
		}
	}

	public void deleteFriend(int uid) {
		try {
			DeleteBuilder<Friend, Object> delete = helper.getFriendDataDao().deleteBuilder();
			delete.where().eq("userid", uid).and().eq("ownerid", myId());
			delete.delete();
		} catch (SQLException e) {
			Log.e(TAG, "can't delete friend", e);
		}
	}

	/** I asked uid to be my friend: remembered until he answers. */
	public void addAuthFriend(int uid, int ownerId) {
		try {
			Dao<AuthFriend, Object> dao = helper.getAuthFriendDatDao();
			// A pair already stored is left alone, so repeated requests add no rows. Unlike the
			// check methods, the owner comes from the caller, not myId().
			if (dao.queryBuilder().where().eq("uid", uid).and().eq("ownerId", ownerId).countOf() > 0)
				return;
			AuthFriend authFriend = new AuthFriend();
			// The id is one more than the largest in auth_friends, e.g. 7 after ids 1 to 6.
			authFriend.id = (int) dao.queryRawValue("select max(id) from auth_friends") + 1;
			authFriend.uid = uid;
			authFriend.ownerId = ownerId;
			dao.create(authFriend);
		} catch (SQLException e) {
			Log.e(TAG, "can't add auth friend", e);
		}
	}

	public boolean checkIsAuthFriend(Integer uid) {
		try {
			return helper.getAuthFriendDatDao().queryBuilder().where().eq("uid", uid).and().eq("ownerId", myId())
					.countOf() > 0;
		} catch (SQLException e) {
			Log.e(TAG, "can't read auth friends", e);
			return false;
		}
	}

	public boolean checkContactListImported() {
		try {
			// Any contact row owned by the current user counts as imported.
			return helper.getContactsDataDao().queryBuilder().where().eq("ownerid", myId()).countOf() > 0;
		} catch (SQLException e) {
			Log.e(TAG, "can't read contacts", e);
			return false;
		}
	}

	private PendingFriend parsePendingFriend(JSONObject json) throws JSONException {
		PendingFriend pending = new PendingFriend();
		pending.reqId = json.getInt("req_id");
		// id mirrors reqId, and createOrUpdate looks a row up by the entity's id, so the same
		// request maps to the same row.
		pending.id = pending.reqId;
		// Owned by whoever is logged in when the request is parsed.
		pending.ownerId = myId();
		pending.uid = json.getInt("req_user_id");
		pending.nickname = json.optString("req_nickname");
		pending.avatar = json.optString("req_avatar");
		pending.phone = json.optString("req_phone");
		pending.msg = json.optString("req_msg");
		pending.pinyin = json.optString("pinyin");
		pending.userexp = json.optInt("user_exp", 1);
		pending.usergender = json.optInt("gender");
		return pending;
	}

	/** One friend request that came in. */
	public void addPendingFriend(JSONObject json) {
		try {
			// Catches Exception, so a malformed request is only logged.
			helper.getPendingDataDao().createOrUpdate(parsePendingFriend(json));
		} catch (Exception e) {
			Log.e(TAG, "can't add pending friend", e);
		}
	}

	/** The friend requests waiting for me, as the backend has them now. */
	public List<PendingFriend> addPendingFriend(JSONArray array) {
		List<PendingFriend> pendings = new ArrayList<PendingFriend>();
		try {
			Dao<PendingFriend, Object> dao = helper.getPendingDataDao();
			// The current user's stored requests are wiped first, so the table mirrors the answer;
			// a failure part way leaves only those stored before it.
			DeleteBuilder<PendingFriend, Object> delete = dao.deleteBuilder();
			delete.where().eq("ownerId", myId());
			delete.delete();
			// A null array throws a NullPointerException here, caught with the rest by the broad
			// catch, and the result stays empty.
			for (int i = 0; i < array.length(); i++) {
				PendingFriend pending = parsePendingFriend(array.getJSONObject(i));
				dao.createOrUpdate(pending);
				pendings.add(pending);
			}
		} catch (Exception e) {
			Log.e(TAG, "can't store pending friends", e);
		}
		return pendings;
	}

	/** The friend request reqId was answered. */
	public static void removePendingFriend(Context context, Integer reqId) {
		try {
			// Static so callers without a ResourceTaker can use it; it fetches the helper itself
			// and matches the request id whatever the owner.
			DeleteBuilder<PendingFriend, Object> delete = OpenHelperManager
					.getHelper(context, DatabaseHelper.class).getPendingDataDao().deleteBuilder();
			delete.where().eq("reqId", reqId);
			delete.delete();
		} catch (SQLException e) {
			Log.e(TAG, "can't remove pending friend", e);
		}
	}

	public void removePendingFriendByUID(int uid) {
		try {
			DeleteBuilder<PendingFriend, Object> delete = helper.getPendingDataDao().deleteBuilder();
			// Clears every request from that user, whatever the owner.
			delete.where().eq("uid", uid);
			delete.delete();
		} catch (SQLException e) {
			Log.e(TAG, "can't remove pending friend", e);
		}
	}

	public void addFriendNotification(FriendNotification notification) {
		try {
			helper.getFriendNotificationDataDao().create(notification);
		} catch (SQLException e) {
			Log.e(TAG, "can't add friend notification", e);
		}
	}

	public List<FriendNotification> getFriendNotifications() {
		try {
			// Newest first by time, with no owner filter.
			return helper.getFriendNotificationDataDao().queryBuilder().orderBy("time", false).query();
		} catch (SQLException e) {
			Log.e(TAG, "can't read friend notifications", e);
			return new ArrayList<FriendNotification>();
		}
	}

	public int getUnreadFriendNotificationCount() {
		try {
			// Counts rows whose read column equals false; rows with a null read value are not
			// counted.
			return (int) helper.getFriendNotificationDataDao().queryBuilder().where().eq("read", false).countOf();
		} catch (SQLException e) {
			Log.e(TAG, "can't read friend notifications", e);
			return 0;
		}
	}

	public void setFrindNotificationRead() {
		try {
			UpdateBuilder<FriendNotification, Object> update = helper.getFriendNotificationDataDao().updateBuilder();
			// No where clause, so every notification is marked read.
			update.updateColumnValue("read", true);
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't update friend notifications", e);
		}
	}

	public void clearFrindNotifications() {
		try {
			// Deletes every notification of every owner.
			helper.getFriendNotificationDataDao().deleteBuilder().delete();
		} catch (SQLException e) {
			Log.e(TAG, "can't clear friend notifications", e);
		}
	}

	// ---------------------------------------------------------------- messages, history, events

	private History parseHistory(JSONObject item) {
		// Every key is optional, so an item never fails here. Missing numbers are 0 and missing
		// texts empty, with user_exp defaulting to 1.
		History history = new History();
		history.type = item.optInt("type");
		history.time = item.optLong("created_at");
		history.image = item.optString("image");
		history.uid = item.optInt("user_id");
		history.nickname = item.optString("nickname");
		history.avatar = item.optString("avatar");
		history.userexp = item.optInt("user_exp", 1);
		history.usergender = item.optInt("gender");
		history.cardId = item.optInt("card_id");
		history.eventId = item.optInt("event_id");
		history.description = item.optString("description");
		history.eventUrl = item.optString("event_url");
		history.comment = item.optString("comment");
		history.parentId = item.optInt("parent_id");
		history.parentNickname = item.optString("parent_nickname");
		history.postTime = item.optLong("post_at");
		history.postUserId = item.optInt("post_user_id");
		history.poiId = item.optString("poi_id");
		history.sourcePostTime = item.optLong("source_post_at");
		if (history.type == EVENT_TYPE) {
			// events: times in seconds, open from their start on
			history.eventStartTime = history.time;
			// A finish of Long.MAX_VALUE keeps the event open from its start on; getOpenEvents
			// relies on it.
			history.eventFinishTime = Long.MAX_VALUE;
			history.eventCardsCount = 0;
		}
		return history;
	}

	/** Keeps a polled message answer and makes message box entries of its "messages". */
	public void addNewMessage(JSONObject json) {
		try {
			Message message = new Message();
			// The whole answer is kept as text with the receive time in milliseconds, unlike event
			// times, which are in seconds.
			message.json = json.toString();
			message.time = new Date().getTime();
			// The Message row is created first, so it stays even if a history item then fails;
			// history rows created before the failure stay too.
			helper.getMessagesDataDao().create(message);
			JSONArray items = json.optJSONArray("messages");
			Dao<History, Object> historyDao = helper.getHistoryDataDao();
			for (int i = 0; items != null && i < items.length(); i++) {
				historyDao.create(parseHistory(items.getJSONObject(i)));
			}
		} catch (Exception e) {
			Log.e(TAG, "can't store messages", e);
		}
	}

	public void updateMessageFriendRead() {
		try {
			UpdateBuilder<Message, Object> update = helper.getMessagesDataDao().updateBuilder();
			// Marks every stored message at once.
			update.updateColumnValue("isFriendRead", true);
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't update messages", e);
		}
	}

	public void updateMessageBoxRead() {
		try {
			UpdateBuilder<Message, Object> update = helper.getMessagesDataDao().updateBuilder();
			update.updateColumnValue("isMessageBoxRead", true);
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't update messages", e);
		}
	}

	/** The message box entries, newest first. */
	public List<History> getHistory() {
		List<History> history = new ArrayList<History>();
		try {
			history = helper.getHistoryDataDao().queryForAll();
			// The order comes from History's own compareTo; queryForAll gives no order.
			Collections.sort(history);
		} catch (SQLException e) {
			Log.e(TAG, "can't read history", e);
		}
		return history;
	}

	/**
	 * Sets one flag on every history row, whatever its type.
	 */
	private void setHistoryRead(String column) {
		try {
			UpdateBuilder<History, Object> update = helper.getHistoryDataDao().updateBuilder();
			update.updateColumnValue(column, true);
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't update history", e);
		}
	}

	public void updateHistoryInteractiveRead() {
		setHistoryRead("isMessageInteractiveRead");
	}

	public void updateHistoryInfoRead() {
		setHistoryRead("isMessageBoxInfoRead");
	}

	public void updateChatInfoRead() {
		setHistoryRead("isChatInfoRead");
	}

	public void updateHistoryCommentRead() {
		setHistoryRead("isCommentRead");
	}

	public void removeHistory(Integer id, Integer type) {
		try {
			DeleteBuilder<History, Object> delete = helper.getHistoryDataDao().deleteBuilder();
			// Both id and type must match.
			delete.where().eq("id", id).and().eq("type", type);
			delete.delete();
		} catch (SQLException e) {
			Log.e(TAG, "can't remove history", e);
		}
	}

	public void removeHistory(History history) {
		removeHistory(history.id, history.type);
	}

	public void removeHistoryByType(int type) {
		try {
			DeleteBuilder<History, Object> delete = helper.getHistoryDataDao().deleteBuilder();
			// Every row of that type goes, e.g. 8 clears all events.
			delete.where().eq("type", type);
			delete.delete();
		} catch (SQLException e) {
			Log.e(TAG, "can't remove history", e);
		}
	}

	/** Whether the event id is known already. */
	public boolean CheckEvent(int id, String title) {
		try {
			// Only the event id is matched, among rows of the event type.
			return helper.getHistoryDataDao().queryBuilder().where().eq("type", EVENT_TYPE).and().eq("eventId", id)
					.countOf() > 0;
		} catch (SQLException e) {
			Log.e(TAG, "can't read events", e);
			return false;
		}
	}

	/** An event announced by a push (extras "id", "kind"). */
	public void setPushEvents(String title, JSONObject json) {
		try {
			History event = new History();
			event.type = EVENT_TYPE;
			// id is required; a push without it is logged and nothing is stored.
			event.eventId = json.getInt("id");
			event.nickname = json.optString("kind");
			event.cardId = json.optInt("need_login");	// the banner opens it after a login when 1
			event.description = title;
			// The page address is HTTP_ROOT with every "/api" removed, plus "/events/" and the id
			// and ".html", e.g. "/events/12.html" for id 12.
			event.eventUrl = HTTP_ROOT.replace("/api", "") + "/events/" + event.eventId + ".html";
			// Stored in seconds so it compares with the clock of getOpenEvents.
			event.time = new Date().getTime() / 1000;
			event.eventStartTime = event.time;
			event.eventFinishTime = Long.MAX_VALUE;
			event.eventCardsCount = 0;
			helper.getHistoryDataDao().create(event);
		} catch (Exception e) {
			Log.e(TAG, "can't store event", e);
		}
	}

	/** All events, newest first. */
	public ArrayList<History> getEventV2() {
		ArrayList<History> events = new ArrayList<History>();
		try {
			events.addAll(helper.getHistoryDataDao().queryBuilder().orderBy("time", false).where()
					.eq("type", EVENT_TYPE).query());
		} catch (SQLException e) {
			Log.e(TAG, "can't read events", e);
		}
		return events;
	}

	/** The events going on now, newest first. */
	public List<History> getOpenEvents() {
		// now is in seconds like the event times, e.g. an event starting at 1000 with the
		// MAX_VALUE finish is open for every now from 1000 up.
		long now = new Date().getTime() / 1000;
		List<History> events = new ArrayList<History>();
		for (History event : getEventV2()) {
			if (event.eventStartTime <= now && now <= event.eventFinishTime)
				events.add(event);
		}
		return events;
	}

	public History getOpenEvent() {
		List<History> events = getOpenEvents();
		// The newest open event, or null when none is open.
		return events.size() > 0 ? events.get(0) : null;
	}

	// ---------------------------------------------------------------- cities, search tags, card tags

	/** The code of the city named cityName ("上海" or "上海市"), "china" when unknown. */
	public String searchCityCode(String cityName) {
		if (cityName == null)
			return "china";
		// Removes every "市", then tries both the bare name and the name plus "市", so either
		// spelling finds a row stored either way.
		String name = cityName.replace("市", "");
		try {
			City city = helper.getCitiesDataDao().queryBuilder().where().in("city_name", name, name + "市")
					.queryForFirst();
			if (city != null)
				return city.city_code;
		} catch (SQLException e) {
			Log.e(TAG, "can't read cities", e);
		}
		return "china";
	}

	/** The name of the city cityCode, "" when unknown. */
	public String getCurrentCityName(String cityCode) {
		// The nationwide code gets its fixed label without a query.
		if ("china".equals(cityCode))
			return "全国";
		try {
			City city = helper.getCitiesDataDao().queryBuilder().where().eq("city_code", cityCode).queryForFirst();
			if (city != null)
				return city.city_name;
		} catch (SQLException e) {
			Log.e(TAG, "can't read cities", e);
		}
		return "";
	}

	public List<City> getHotCity() {
		try {
			// Cities with a negative hot_index are left out; the rest come lowest index first.
			return helper.getCitiesDataDao().queryBuilder().orderBy("hot_index", true).where().ge("hot_index", 0)
					.query();
		} catch (SQLException e) {
			Log.e(TAG, "can't read cities", e);
			return new ArrayList<City>();
		}
	}

	/** 0: the cities online, 1: the cities about to be. */
	public List<City> getsearchCity(int kind) {
		try {
			// Any kind other than 0 reads the ispre_online column.
			return helper.getCitiesDataDao().queryForEq(kind == 0 ? "isonline" : "ispre_online", true);
		} catch (SQLException e) {
			Log.e(TAG, "can't read cities", e);
			return new ArrayList<City>();
		}
	}

	public void setCityCode(String cityCode, int type, String onlineImage) {
		try {
			// Updates every row with that city code; an unknown code changes nothing.
			UpdateBuilder<City, Object> update = helper.getCitiesDataDao().updateBuilder();
			update.updateColumnValue("type", type);
			update.updateColumnValue("online_image", onlineImage);
			update.where().eq("city_code", cityCode);
			update.update();
		} catch (SQLException e) {
			Log.e(TAG, "can't update city", e);
		}
	}

	/** The search tags of a city, null when it has none of its own. */
	public SearchTagsv2 getMainTags(String cityCode) {
		try {
			return helper.getSeaerchTagv2DatDao().queryBuilder().where().eq("citycode", cityCode).queryForFirst();
		} catch (SQLException e) {
			Log.e(TAG, "can't read search tags", e);
			return null;
		}
	}

	public void addSearchtagv2(String cityCode, ArrayList<SearchTag> tags) {
		// An existing row is reused so that createOrUpdate updates it, keeping its other fields
		// such as userchange, rather than adding a second row for the city.
		SearchTagsv2 cityTags = getMainTags(cityCode);
		if (cityTags == null) {
			cityTags = new SearchTagsv2();
			cityTags.citycode = cityCode;
		}
		cityTags.searchtag = tags;
		try {
			helper.getSeaerchTagv2DatDao().createOrUpdate(cityTags);
		} catch (SQLException e) {
			Log.e(TAG, "can't store search tags", e);
		}
	}

	/** The user put the search tags of the city in his own order. */
	public void updateTagsSort(String cityCode, SearchTagsv2 tags) {
		// userchange marks that this order came from the user.
		tags.citycode = cityCode;
		tags.userchange = true;
		try {
			helper.getSeaerchTagv2DatDao().createOrUpdate(tags);
		} catch (SQLException e) {
			Log.e(TAG, "can't store search tags", e);
		}
	}

	/** The search tags of the city (the default ones when it has none) that are selected (1) or not (0). */
	public List<SearchTag> getSearchTagsV2(String cityCode, int selected) {
		List<SearchTag> result = new ArrayList<SearchTag>();
		try {
			SearchTagsv2 cityTags = getMainTags(cityCode);
			// Without city tags, the shared default table is used, in orderId order.
			List<SearchTag> tags = cityTags != null ? cityTags.searchtag
					: helper.getSeaerchTagDatDao().queryBuilder().orderBy("orderId", true).query();
			for (SearchTag tag : tags) {
				// Tags with a null selected value match neither 0 nor 1.
				if (tag.selected != null && tag.selected == selected)
					result.add(tag);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't read search tags", e);
		}
		return result;
	}

	/**
	 * The source value that marks card tags belonging to events.
	 */
	private static final String EVENT_TAG_SOURCE = "活动";

	/** The card tags offered when tagging a picture. */
	public List<CardTag> getTags() {
		try {
			// SQL's not-equal never matches a null source, so the isNull branch is needed;
			// together the two give every non-event tag.
			return helper.getCardTagsDataDao().queryBuilder().where().ne("source", EVENT_TAG_SOURCE).or()
					.isNull("source").query();
		} catch (SQLException e) {
			Log.e(TAG, "can't read card tags", e);
			return new ArrayList<CardTag>();
		}
	}

	/** The card tags of the events going on. */
	public List<CardTag> getEventTags() {
		try {
			return helper.getCardTagsDataDao().queryForEq("source", EVENT_TAG_SOURCE);
		} catch (SQLException e) {
			Log.e(TAG, "can't read card tags", e);
			return new ArrayList<CardTag>();
		}
	}

	// ---------------------------------------------------------------- backgrounds, adverts, levels

	/** The diary header pictures of a user, first shown first. */
	public List<Backgrounds> getBackgrounds(int userId) {
		try {
			// Highest priority first.
			return helper.getBackgroundDao().queryBuilder().orderBy("priority", false).where().eq("userId", userId)
					.query();
		} catch (SQLException e) {
			Log.e(TAG, "can't read backgrounds", e);
			return new ArrayList<Backgrounds>();
		}
	}

	/** Stores the header pictures of a user after he ordered them. */
	public void updateBackgrounds(ArrayList<Backgrounds> backgrounds, int userId) {
		try {
			Dao<Backgrounds, Object> dao = helper.getBackgroundDao();
			// Replaces the user's rows wholesale: delete, then create each in list order, keeping
			// any priority the caller set.
			DeleteBuilder<Backgrounds, Object> delete = dao.deleteBuilder();
			delete.where().eq("userId", userId);
			delete.delete();
			for (Backgrounds background : backgrounds) {
				background.userId = userId;
				dao.create(background);
			}
		} catch (SQLException e) {
			Log.e(TAG, "can't store backgrounds", e);
		}
	}

	/** Stores the header pictures of a user the backend gave, and returns them in order. */
	public ArrayList<Backgrounds> updateBackgrounds(JSONArray array, int userId) {
		ArrayList<Backgrounds> backgrounds = new ArrayList<Backgrounds>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Backgrounds background = new Backgrounds();
				background.id = json.optInt("id");
				// url is required. A background without it stops parsing, and the ones before it
				// still replace the stored set below.
				background.url = json.getString("url");
				background.priority = json.optInt("priority");
				backgrounds.add(background);
			}
		} catch (JSONException e) {
			Log.e(TAG, "can't parse backgrounds", e);
		}
		updateBackgrounds(backgrounds, userId);
		// Read back from the table, so the result is ordered by priority, highest first, not by
		// answer order.
		return new ArrayList<Backgrounds>(getBackgrounds(userId));
	}

	/** The splash advert valid at now (seconds); an empty one when none is. */
	public Advert getAdvert(long now) {
		try {
			// start_time ≤ now ≤ end_time with both ends included; among several matches, the
			// first the query returns wins.
			Advert advert = helper.getAdvertDatDao().queryBuilder().where().le("start_time", now).and()
					.ge("end_time", now).queryForFirst();
			if (advert != null)
				return advert;
		} catch (SQLException e) {
			Log.e(TAG, "can't read adverts", e);
		}
		return new Advert();
	}

	private static final int[] LEVEL_DRAWABLES = { R.drawable.user_level1, R.drawable.user_level2,
			R.drawable.user_level3, R.drawable.user_level4, R.drawable.user_level5, R.drawable.user_level6,
			R.drawable.user_level7, R.drawable.user_level8, R.drawable.user_level9 };
	/**
	 * Eight thresholds for nine badges: the loop counts thresholds reached, so the index stays
	 * within 0..8 for any exp.
	 */
	private static final int[] LEVEL_EXP = { 50, 300, 1000, 3000, 10000, 20000, 40000, 100000 };

	/** The badge of the level the experience exp gives (levels 9 and 10 share one). */
	public Drawable getExpLevelDrawable(int exp) {
		// E.g. exp 0 gives level 0 and the first badge. Exp 300 passes 50 and 300, giving level 2
		// and the third badge. Anything from 100000 up gives the ninth, and negative exp stays at
		// 0.
		int level = 0;
		while (level < LEVEL_EXP.length && exp >= LEVEL_EXP[level])
			level++;
		Drawable drawable = mContext.getResources().getDrawable(LEVEL_DRAWABLES[level]);
		// Bounds are set to the drawable's minimum size, which drawing needs wherever nothing else
		// sizes it.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}

	// ---------------------------------------------------------------- the backend's URLs (callers add the query)

	// account
	public static String getGetSMSCodeURL() { return HTTP_ROOT + "/sms_code"; }
	/**
	 * Each getter concatenates at call time, so a change to HTTP_ROOT shows at once in every URL.
	 */
	public static String getLoginURL() { return HTTP_ROOT + "/login"; }
	public static String getWeiboLoginURL() { return HTTP_ROOT + "/weibo_login"; }
	public static String getWeiXinLoginURL() { return HTTP_ROOT + "/weixin_login"; }
	public static String getUploadPushTokenURL() { return HTTP_ROOT + "/push_token"; }
	public static String getTestValidCodeURL() { return HTTP_ROOT + "/test_valid_code"; }
	public static String getChangePhoneURL() { return HTTP_ROOT + "/change_phone"; }
	public static String getValidPhoneURL() { return HTTP_ROOT + "/valid_phone"; }
	public static String getWeiboBindingURL() { return HTTP_ROOT + "/weibo_binding"; }
	public static String getWeixinBindingURL() { return HTTP_ROOT + "/weixin_binding"; }
	public static String getUnbundlingWechatURL() { return HTTP_ROOT + "/unbundling_wechat"; }
	public static String getUnbundlingWeiboURL() { return HTTP_ROOT + "/unbundling_weibo"; }
	public static String getAgreementURL() { return HTTP_ROOT + "/agreement"; }
	// profile, diary
	public static String getUpdateProfileURL() { return HTTP_ROOT + "/update_profile"; }
	public static String getRemarkURL() { return HTTP_ROOT + "/remark"; }
	public static String getGetBackgroundURL() { return HTTP_ROOT + "/background"; }
	public static String getSetBackgroundURL() { return HTTP_ROOT + "/set_background"; }
	public static String getDiaryURL() { return HTTP_ROOT + "/diary"; }
	public static String getGetCardsV4URL() { return HTTP_ROOT + "/cards_v4"; }
	public static String getGetCardsV5URL() { return HTTP_ROOT + "/cards_v5"; }
	public static String getGetCollectionsURL() { return HTTP_ROOT + "/collections"; }
	public static String getUserAppointmentURL() { return HTTP_ROOT + "/user_appointments"; }
	// cards, discover, tags
	public static String getDiscoverRecommendV2URL() { return HTTP_ROOT + "/discover/recommend"; }
	public static String getDiscoverFriendsV2URL() { return HTTP_ROOT + "/discover/friends"; }
	public static String getDiscoverLatestV2URL() { return HTTP_ROOT + "/discover/latest"; }
	public static String getIntraCityURL() { return HTTP_ROOT + "/discover/intra_city"; }
	public static String getTCURL() { return HTTP_ROOT + "/discover/tc"; }
	public static String getGetCardURL() { return HTTP_ROOT + "/card"; }
	public static String getPostCardURL() { return HTTP_ROOT + "/post_card"; }
	public static String getDeleteCardURL() { return HTTP_ROOT + "/delete_card"; }
	public static String getTagDetial() { return HTTP_ROOT + "/tag_detail"; }
	public static String getDateTagDetial() { return HTTP_ROOT + "/date_tag_detail"; }
	public static String getShareStatisticURL() { return HTTP_ROOT + "/share_statistic"; }
	public static String getReportURL() { return HTTP_ROOT + "/report"; }
	public static String getErrorReportURL() { return HTTP_ROOT + "/error_report"; }
	// likes, desires, comments
	public static String getLikeCardURL() { return HTTP_ROOT + "/like_card"; }
	public static String getDesireCardURL() { return HTTP_ROOT + "/desire_card"; }
	public static String getCommentURL() { return HTTP_ROOT + "/comment"; }
	public static String getDeleteCommentURL() { return HTTP_ROOT + "/delete_comment"; }
	public static String getCardPraise() { return HTTP_ROOT + "/card_praise"; }
	// friends; the contacts URL is a pattern for String.format with the auth token
	public static String getGetContactURL() { return HTTP_ROOT + "/contacts?auth_token=%s"; }
	public static String getRequestAddFriendURL() { return HTTP_ROOT + "/request_add_friend"; }
	public static String getPostAcceptFriendURL() { return HTTP_ROOT + "/accept_friend"; }
	public static String getRejectFriendRequestURL() { return HTTP_ROOT + "/reject_friend_request"; }
	public static String getPostDelFriendURL() { return HTTP_ROOT + "/delete_friend"; }
	public static String getSearchFriendByPhoneURL() { return HTTP_ROOT + "/search_friend_by_phone"; }
	public static String getMessagesURL() { return HTTP_ROOT + "/messages"; }
	// appointments
	public static String getDatelist() { return HTTP_ROOT + "/datelist"; }
	public static String getfinishedDatelist() { return HTTP_ROOT + "/finished_datelist"; }
	public static String getMyDatelist() { return HTTP_ROOT + "/my_datelist"; }
	public static String getRestDatelist() { return HTTP_ROOT + "/rest_datelist"; }
	public static String getDateDetail() { return HTTP_ROOT + "/date_detail"; }
	public static String getApplyDateURL() { return HTTP_ROOT + "/apply_date"; }
	public static String getOpenApplyDateURL() { return HTTP_ROOT + "/open_apply_date"; }
	public static String getCloseApplyDateURL() { return HTTP_ROOT + "/close_apply_date"; }
	public static String getCancelApplyDateURL() { return HTTP_ROOT + "/cancel_apply_date"; }
	public static String getCancelDateURL() { return HTTP_ROOT + "/cancel_date"; }
	public static String getDatePostImagesURL() { return HTTP_ROOT + "/date_post_images"; }
	public static String getDeletDatePhoto() { return HTTP_ROOT + "/delete_date_photo"; }
	public static String getDateValidPhoneURL() { return HTTP_ROOT + "/date_valid_phone"; }
	public static String getAppointmentPosition() { return HTTP_ROOT + "/appointment_position"; }
	public static String getDateRemind() { return HTTP_ROOT + "/date_remind"; }
	public static String getDatePOIReportURL() { return HTTP_ROOT + "/date_poi_report"; }
	// restaurants, search
	public static String getRestaurantURL() { return HTTP_ROOT + "/restaurant"; }
	public static String setRestaurantCollectURL() { return HTTP_ROOT + "/collect_restaurant"; }
	public static String removeRestaurantCollectURL() { return HTTP_ROOT + "/uncollect_restaurant"; }
	public static String getEditRestaurant() { return HTTP_ROOT + "/edit_restaurant"; }
	public static String getPIOReportURL() { return HTTP_ROOT + "/poi_report"; }
	public static String getpoisuggestions() { return HTTP_ROOT + "/poi_suggestions"; }
	public static String getAutoComplete() { return HTTP_ROOT + "/autocomplete"; }
	public static String getDiscoverByPoiURL() { return HTTP_ROOT + "/discover_by_poi"; }
	public static String getKeywordSearchURL() { return HTTP_ROOT + "/keyword_search"; }
	public static String getCitycardcount() { return HTTP_ROOT + "/city_card_count"; }
	public static String getCityrestcount() { return HTTP_ROOT + "/city_rest_count"; }
	// mall, experience
	public static String getMallList() { return HTTP_ROOT + "/mall"; }
	public static String getRedeemDetail() { return HTTP_ROOT + "/redeem_detail"; }
	public static String getRedeem() { return HTTP_ROOT + "/redeem"; }
	public static String getRedeemRecords() { return HTTP_ROOT + "/redeem_records"; }
	public static String getExpRecords() { return HTTP_ROOT + "/exp_records"; }
	public static String getScoreRecords() { return HTTP_ROOT + "/score_records"; }
	public static String getFeedbackURL() { return HTTP_ROOT + "/feedback"; }
	// web pages and the businesses search standing in for DianPing's
	public static String getDateShare() { return HTTP_ROOT.replace("/api", "") + "/date_share"; }
	public static String getDianPingListUrl() { return HTTP_ROOT + "/dianping"; }
}
