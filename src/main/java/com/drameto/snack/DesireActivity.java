/*
 * Lists the signed-in user's kind=1 "desire" posts as cards in a pull-to-refresh list. The list
 * starts from posts ResourceTaker holds under "diary_desire", and 300 ms later refreshPost fetches
 * page 1, stores it through the taker and re-reads the list from that store. Scrolling near the
 * end fetches the next page and appends it in memory only. Both paths share the paging state:
 * refresh resets the page and the more-flag, and both raise maxDesireId to the highest item id
 * seen, which is sent as last_receive_item_id. CardAdapter draws each post with a location label,
 * square image and relative time, and opens its detail on tap.
 */
package com.drameto.snack;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DesireActivity extends _AbstractActivity {
	/**
	 * Number of the last page requested; refresh sets it to 1 and load-more increments it before
	 * each request.
	 */
	private int desirePage = 1;
	/**
	 * Highest item_id seen so far, 0 until first computed; sent as last_receive_item_id.
	 */
	private int maxDesireId = 0;

	private int userId = -1;

	/**
	 * Turns false once a response holds fewer items than page_size, stopping load-more until the
	 * next refresh.
	 */
	private boolean desireMore = true;
	/**
	 * Set while a load-more request is in flight, since onScroll fires many times during one
	 * scroll.
	 */
	private boolean isLoadingMore = false;

	private UserInfo userInfo = new UserInfo();
	private Bitmap defaultImage;

	private List<Post> desirePosts = new ArrayList<Post>();
	private CardAdapter dateAdapter;

	/**
	 * Side length in px of each card image, set in refreshPost; it is 0 until the first refresh
	 * runs.
	 */
	private int imageSize;

	private ResourceTaker taker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_desire);
		init();
	}

	private void init() {
		if (defaultImage == null) {
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}
		taker = new com.drameto.snack.taker.ResourceTaker(this);
		userId = com.drameto.snack.taker.ResourceTaker.userInfo.userId;
		desirePosts = taker.getPostInList("diary_desire");
		dateAdapter = new CardAdapter();

		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setColorSchemeColors(Color.parseColor("#ea5b44"));
		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshPost();
			}
		});

		cQuery.id(R.id.lvDate).scrolled(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// load the next page when the list nears its end
				if (firstVisibleItem == totalItemCount - 3 && !isLoadingMore && desireMore) {
					// The check is an exact match, so with 20 items it fires when item 17 becomes
					// the first visible row; the two flags keep it to one request at a time and
					// none after the last page.
					isLoadingMore = true;
					desirePage++;

					// If no refresh has computed the highest id yet, it is taken from the cached
					// posts.
					if (maxDesireId == 0) {
						for (Post post : desirePosts) {
							if (post.item_id > maxDesireId) {
								maxDesireId = post.item_id;
							}
						}
					}

					String url = com.drameto.snack.taker.ResourceTaker.getGetCardsV5URL() + "?auth_token=" + com.drameto.snack.taker.ResourceTaker.userInfo.authToken + "&kind=1&page=" + desirePage + "&last_receive_item_id=" + maxDesireId + "&user_id=" + com.drameto.snack.taker.ResourceTaker.userInfo.userId + "&purpose=load_more";
					// The auth token is masked before the URL is logged.
					Log.i(getClass().getName(), url.replaceAll("auth_token=[^&]*", "auth_token=***"));
					cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							if (object != null) {
								// New posts are appended to the in-memory list only; unlike
								// refresh, they are not written to the taker's store.
								List<Post> newPosts = taker.getPostInJSONV2(object);
								desirePosts.addAll(newPosts);
								dateAdapter.notifyDataSetChanged();
								for (Post post : desirePosts) {
									if (post.item_id > maxDesireId) {
										maxDesireId = post.item_id;
									}
								}

								try {
									JSONArray cards = object.getJSONArray("cards");
									// End of data is when cards plus skipped items fall short of
									// page_size, e.g. page_size 20, 15 cards and 2 skipped gives
									// 17 < 20, so loading stops.
									if (cards.length() + object.getInt("skip_item_count") < object.getInt("page_size")) {
										desireMore = false;
									}
									int oldSize = desirePosts.size();
								} catch (JSONException e) {
									e.printStackTrace();
									new CustomPopupNoButton(DesireActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
								}
							} else {
								new CustomPopupNoButton(DesireActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
							}
							// Cleared on every outcome so a later scroll can trigger loading
							// again.
							isLoadingMore = false;
							((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
						}
					});
				}
			}
		});

		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(dateAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView((ListView) cQuery.id(R.id.lvDate).getView());
		cQuery.id(R.id.lvDate).adapter(swingBottomInAnimationAdapter);

		// The first network refresh is delayed by 300 ms, so the cached list is what shows at
		// first.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshPost();
			}
		}, 300);
	}

	private void refreshPost() {
		Display display = getWindowManager().getDefaultDisplay();
		// The image side is the screen width scaled by 0.89092 and truncated, e.g. 1080 px gives
		// 962 px.
		imageSize = (int) (display.getWidth() * 0.89092f);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
			}
		});
		// Paging restarts, so the next load-more asks for page 2.
		desirePage = 1;
		desireMore = true;
		// Same endpoint as load-more but with page=1 and purpose=refresh, still passing the
		// current maxDesireId.
		String url = com.drameto.snack.taker.ResourceTaker.getGetCardsV5URL() + "?auth_token=" + com.drameto.snack.taker.ResourceTaker.userInfo.authToken + "&kind=1&page=1&last_receive_item_id=" + maxDesireId + "&user_id=" + com.drameto.snack.taker.ResourceTaker.userInfo.userId + "&purpose=refresh";
		Log.i(getClass().getName(), url.replaceAll("auth_token=[^&]*", "auth_token=***"));
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {
				if (object != null) {

					// The taker stores the response under "diary_desire" and the field is re-read
					// from that store, replacing the list the adapter reads from.
					taker.refreshPostsV2(object, "diary_desire");
					desirePosts = taker.getPostInList("diary_desire");

					for (Post post : desirePosts) {
						if (post.item_id > maxDesireId) {
							maxDesireId = post.item_id;
						}
					}

					try {
						JSONArray cards = object.getJSONArray("cards");
						if (cards.length() + object.getInt("skip_item_count") < object.getInt("page_size")) {
							desireMore = false;
						}
						if (desirePosts.size() > 0) {
						}
						dateAdapter.notifyDataSetChanged();
					} catch (JSONException e) {
						e.printStackTrace();
						new CustomPopupNoButton(DesireActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
					}
				} else {
					new CustomPopupNoButton(DesireActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
				}
				((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
			}
		});
	}

	/**
	 * Reads the outer desirePosts field on every call, so reassigning that field in refreshPost
	 * shows up at the next notify.
	 */
	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return desirePosts.size();
		}

		@Override
		public Object getItem(int position) {
			return desirePosts.get(position);
		}

		@Override
		public long getItemId(int i) {
			// The row position itself serves as the item id.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup parent) {
			View itemView = getLayoutInflater().inflate(R.layout.item_card_ate, null, false);
			Post post = desirePosts.get(i);
			// Rebinds the inherited aQuery to this row so the id lookups below target its views.
			aQuery = new AQuery(itemView);

			// Icon choice: shop icon when the post has a poiId; another icon when there is no
			// poiId and the city code is not "china"; hidden when neither.
			if (post.poiId != null && !post.poiId.equals("")) {
				Drawable drawable = getResources().getDrawable(R.drawable.shop_icon);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				aQuery.id(R.id.txtRestName).getTextView().setCompoundDrawables(drawable, null, null, null);

			} else if ((post.poiId == null || post.poiId.equals("")) && !post.citycode.equals("china")) {
				Drawable drawable = getResources().getDrawable(R.drawable.rest_grale_icon);
				drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
				aQuery.id(R.id.txtRestName).getTextView().setCompoundDrawables(drawable, null, null, null);
			} else if ((post.poiId == null || post.poiId.equals("")) && post.citycode.equals("china")) {
				aQuery.id(R.id.txtRestName).gone();

			}

			// Label: city name with "市" removed plus the restaurant name, or the city alone, else
			// hidden; e.g. no restName and citycode "china" goes to the hidden branch.
			if (!post.restName.equals("")) {
				aQuery.id(R.id.txtRestName).visible();
				aQuery.id(R.id.txtRestName).text(new ResourceTaker(DesireActivity.this).getCurrentCityName(post.citycode).replace("市", "") + " · " + post.restName);
			} else if (!post.citycode.equals("") && !post.citycode.equals("china")) {
				aQuery.id(R.id.txtRestName).visible();
				aQuery.id(R.id.txtRestName).text(new ResourceTaker(DesireActivity.this).getCurrentCityName(post.citycode).replace("市", ""));
			} else {
				aQuery.id(R.id.txtRestName).gone();
			}
			// Overrides the text above: with no city (empty or "china") and no poiId the label
			// stays hidden even when restName is set.
			if ((post.citycode.equals("") || post.citycode.equals("china")) && (post.poiId == null || post.poiId.equals(""))) {
				aQuery.id(R.id.txtRestName).gone();
			}

			// The post is stored as the view tag so the listener opens the post of the tapped row.
			aQuery.id(R.id.layoutInfo).tag(post).clicked(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Post post = (Post) view.getTag();
					// Request code 150. "user_id" is put twice; the later put replaces the earlier
					// one, so the extra carries the signed-in userId rather than post.postUserId.
					startActivityForResult(new Intent(DesireActivity.this, PostDetailActivity.class)
							.putExtra("source_user_id", userInfo.userId)
							.putExtra("source", "my_desire")
							.putExtra("card_id", post.cardId)
							.putExtra("user_id", post.postUserId)
							.putExtra("kind", 1)
							.putExtra("post", post)
							.putExtra("fromAte", false)
							.putExtra("fromWant", true)
							.putExtra("user_id", userId)
							.putExtra("post_at", post.postAt)
							.putExtra("card_index", desirePosts.indexOf(post)), 150);
				}
			});
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
			aQuery.id(R.id.imgDish).getImageView().setLayoutParams(params);

			// Only the first image is shown, so each post needs at least one image or get(0)
			// throws.
			String url = post.images.get(0).url;
			aQuery.id(R.id.imgDish).image(url, true, true, 0, 0, defaultImage, AQuery.FADE_IN);
			// Buckets by elapsed ms: under 10 s "just now", under 1 min seconds, under 1 h
			// minutes, under 24 h hours, else a formatted date; e.g. 5400000 ms gives
			// 5400000/1000/60/60 = 1 hour.
			long past = (new Date().getTime()) - post.postAt;
			if (past < 10 * 1000) {
				aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
			} else if (past < 60 * 1000) {
				long pastStr = past / 1000;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
			} else if (past < 60 * 60 * 1000) {
				long pastStr = past / 1000 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
			} else if (past < 24 * 60 * 60 * 1000) {
				long pastStr = past / 1000 / 60 / 60;
				aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
			} else {
				DateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
				aQuery.id(R.id.txtTime).text(df.format(new Date(post.postAt)));
			}
			return itemView;
		}
	}
}
