/*
 * Shows the signed-in user's own diary as one pull-to-refresh list: a profile header row, a tab
 * row for sort order and city filter, a status row, then one row per eaten card, wanted card or
 * saved restaurant, chosen by the static currentType. Card responses are stored through
 * ResourceTaker under the "diary_ate" or "diary_desire" key and read back into atePosts or
 * desirePosts, and then CardAdapter is told to redraw. Refresh, city choice and sort switching
 * each request page 1 and reset atePage, while loadMore asks for the next page and appends to the
 * list. Each response also updates the user's counters and the paging state. Results from detail
 * screens replace, remove or delete rows in place.
 */
package com.drameto.snack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.MyDiaryCityChoiceDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.db.Backgrounds;
import com.drameto.snack.db.Card;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.maxwin.view.XListView;
import com.drameto.snack.tools.maxwin.view.XListView.IXListViewListener;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class MyDiaryActivity extends _AbstractActivity {

	private ResourceTaker taker;

	/**
	 * Copied from the shared ResourceTaker.userInfo in init and passed to the detail and
	 * restaurant screens as the viewer's id.
	 */
	private int userId = -1;
	/**
	 * Local copy of the counters and avatar parsed from each refresh; every value is also written
	 * back to ResourceTaker.userInfo, which is what the header row reads.
	 */
	private UserInfo userInfo = new UserInfo();

	/**
	 * City filter sent as city_code; the value "all" leaves the parameter out and shows the label
	 * 全部.
	 */
	private String curCode = "all";
	/**
	 * When true, every card request adds sort_type=distance with the current latitude and
	 * longitude.
	 */
	private boolean byDistance = false;
	
	private List<Post> desirePosts = new ArrayList<Post>(); // 待吃的 card
	private List<Post> atePosts = new ArrayList<Post>(); // 吃过的 card
	/**
	 * Static, so the list outlives this activity and is shared by every instance; init creates it
	 * only when it is still null.
	 */
	private static List<Restaurant> collection; // 收藏的 rest

	/**
	 * Next page number to request for each list; a full page advances it, and refresh, city choice
	 * and sort switching reset only atePage to 1.
	 */
	private int desirePage = 1;
	private int atePage = 1;
	private int collectionPage = 1;

	private boolean ateMore = true;
	private boolean collectionMore = true;
	private boolean desireMore = true;
	/**
	 * Highest item_id seen in each list, sent as last_receive_item_id; it is only raised, never
	 * lowered, by the loops that scan a refreshed list.
	 */
	private int maxAteId = 0;
	private int maxDesireId = 0;

	private CardAdapter adapter;

	/**
	 * Side length in pixels of the square dish image, set from the display width in init.
	 */
	private int imageSize;
	/**
	 * City codes from the last response's city_code array; null until a response carries one, and
	 * the city count row checks for that only in the eaten case.
	 */
	private String[] cities;

	private Bitmap defaultImage;
	private Bitmap defaultRestImage;

	private Bitmap defaultmanAvatar;
	private Bitmap defaultfamanAvatar;

	/**
	 * Static list selector shared by all instances: 1 picks the wanted cards, 2 the eaten cards,
	 * any other value the saved restaurants; -1 means not chosen yet and init turns it into 2.
	 */
	private static int currentType = -1;

	private PelrinorQuery tabsQuery;
	/**
	 * Filled by the background request in init and shown as a count on the header's background
	 * button.
	 */
	private ArrayList<Backgrounds> backgrounds = new ArrayList<Backgrounds>();
	private String introduction;
	private boolean defaultIntrodution =false;

	/**
	 * Built again after each successful refresh; while it is null, taps on the city row do
	 * nothing.
	 */
	private MyDiaryCityChoiceDialog cityDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_diary);

		init();
	}

	// keeps the auth token out of the log
	private static String maskToken(String url) {
		// For example "x?auth_token=abc&page=1" becomes "x?auth_token=***&page=1"; the match stops
		// at the next ampersand, so later parameters stay readable.
		return url.replaceAll("auth_token=[^&]*", "auth_token=***");
	}

	private void init() {
		taker = new ResourceTaker(this);

		// The type is static, so a type chosen earlier survives into a new instance; only the
		// unset value -1 falls back to the eaten list.
		if (currentType == -1) {
			currentType = 2;
		}
		if (collection == null) {
			collection = new ArrayList<Restaurant>();
		}

		// init card image
		Display display = getWindowManager().getDefaultDisplay();
		// A fixed fraction of the screen width; on a 1080 pixel wide display 1080 × 0.89092 ≈
		// 962.2, which the cast cuts down to 962.
		imageSize = (int) (display.getWidth() * 0.89092F);

		// init default image
		if (defaultImage == null) {
			defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
		}
		if (defaultRestImage == null) {
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
		}
		if (defaultmanAvatar == null) {
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
		}
		if (defaultfamanAvatar == null) {
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		}

		// Cached lists are shown at once, before any network reply arrives.
		desirePosts = taker.getPostInList("diary_desire");
		atePosts = taker.getPostInList("diary_ate");

		userId = ResourceTaker.userInfo.userId;
		cQuery.id(R.id.title_text).text(ResourceTaker.userInfo.nickname);

		adapter = new CardAdapter();
		cQuery.id(R.id.diary_list).adapter(adapter);
		((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
		((XListView) cQuery.id(R.id.diary_list).getView()).setPullRefreshEnable(true);
		((XListView) cQuery.id(R.id.diary_list).getView()).setOnScrollListener(new OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.i(getClass().getName(), "on scroll changed");
			}

			@Override
			public void onScroll(AbsListView view, int firstItem, int visibleCount, int totalCount) {
				Log.i(getClass().getName(), "on scroll");
				// The first two list rows hold the profile header and the in-list tab bar, so the
				// floating tab layout appears only once those rows have scrolled away.
				if (firstItem <= 1) {
					cQuery.id(R.id.layoutTabs).visibility(View.GONE);
				} else {
					cQuery.id(R.id.layoutTabs).visibility(View.VISIBLE);
				}
			}
		});
		((XListView) cQuery.id(R.id.diary_list).getView()).setXListViewListener(new IXListViewListener() {

			// Reloads page 1 of the current type, replaces the stored list and, when the reply
			// holds them, rebuilds the city list and city dialog and updates the user's counters.
			@Override
			public void onRefresh() {
				((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
				int type;
				String url;

				atePage = 1;
				// The type is captured at request time so that, if the user switches lists before
				// the reply arrives, the paging flags still go to the list that was asked for.
				type = MyDiaryActivity.currentType;
				// The query joins the token, kind, page 1, the highest eaten item id, the user id
				// and purpose=refresh, plus optional city and distance parameters.
				url = ResourceTaker.getGetCardsV5URL() + "?" + "auth_token=" + ResourceTaker.userInfo.authToken + "&" + "kind=" + MyDiaryActivity.currentType + "&"
						+ "page=1&last_receive_item_id=" + maxAteId + "&user_id=" + ResourceTaker.userInfo.userId + "&purpose=refresh" + (curCode.equals("all") ? "" : "&city_code=" + curCode)
						+ (byDistance ? ("&sort_type=distance&lat=" + ResourceTaker.MY_LOCATION.lat + "&lon=" + ResourceTaker.MY_LOCATION.lon) : "");
				Log.i(getClass().getName(), maskToken(url));
				cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject obj, AjaxStatus status) {
						if (obj != null) {
							if (MyDiaryActivity.currentType == 2) {
								// ResourceTaker stores the reply under the key and the list is
								// read back from there, so atePosts becomes a new list object
								// rather than being refilled.
								taker.refreshPostsV2(obj, "diary_ate");
								atePosts = taker.getPostInList("diary_ate");
								for (Post post : atePosts) {
									if (post.item_id.intValue() > maxAteId) {
										maxAteId = post.item_id.intValue();
									}
								}
							} else {
								taker.refreshPostsV2(obj, "diary_desire");
								desirePosts = taker.getPostInList("diary_desire");
								for (Post post : desirePosts) {
									if (post.item_id.intValue() > maxDesireId) {
										maxDesireId = post.item_id.intValue();
									}
								}
							}
							// City
							try {
								if (obj.has("city_code")) {
									// The array is fetched again on every loop step; each element
									// is a city code used both for the dialog and for the city
									// count row.
									cities = new String[obj.getJSONArray("city_code").length()];
									for (int i = 0; i < obj.getJSONArray("city_code").length(); i++) {
										cities[i] = obj.getJSONArray("city_code").getString(i);
									}
								}
								cityDialog = new MyDiaryCityChoiceDialog(MyDiaryActivity.this);
								cityDialog.setCities(cities);
								cityDialog.setOnClickListener(new MyDiaryCityChoiceDialog.OnClickListener() {
									
									@Override
									public void onCityClick(String city) {
										curCode = city;
										
										cQuery.id(R.id.txtHeaderCity).text(curCode.equals("all") ? "全部" : new ResourceTaker(MyDiaryActivity.this)
												.getCurrentCityName(curCode));
										String url;

										atePage = 1;
										url = ResourceTaker.getGetCardsV5URL() + "?" + "auth_token=" + ResourceTaker.userInfo.authToken + "&" + "kind=" + MyDiaryActivity.currentType + "&" + "page=1&last_receive_item_id="
												+ maxAteId + "&user_id=" + ResourceTaker.userInfo.userId + "&purpose=refresh" + (curCode.equals("all") ? "" : "&city_code=" + curCode)
												+ (byDistance ? ("&sort_type=distance&lat=" + ResourceTaker.MY_LOCATION.lat + "&lon=" + ResourceTaker.MY_LOCATION.lon) : "");
										Log.i(getClass().getName(), maskToken(url));
										showLoadingDialog();
										cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

											@Override
											public void callback(String url, JSONObject obj, AjaxStatus status) {
												if (obj != null) {
													taker.refreshPostsV2(obj, "diary_ate");
													atePosts = taker.getPostInList("diary_ate");
													for (Post post : atePosts) {
														if (post.item_id.intValue() > maxAteId) {
															maxAteId = post.item_id;
														}
													}
													try {
														JSONArray array = obj.getJSONArray("cards");
														// Paging rule: if cards plus skipped items come to
														// less than page_size, the server has nothing more.
														// For example, page_size 20 with 15 cards and 2
														// skipped gives 17 < 20, so loading more stops; 18
														// cards and 2 skipped gives 20 and the page
														// advances.
														if (array.length() + obj.getInt("skip_item_count") < obj.getInt("page_size")) {
															ateMore = false;
															((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
														} else {
															atePage++;
															((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
														}
													} catch (JSONException e) {
														e.printStackTrace();
														new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
													}
													adapter.notifyDataSetChanged();
												} else {
													new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
												}
												((XListView) cQuery.id(R.id.diary_list).getView()).stopRefresh();
												hideLoadingDialog();
											}
										});
									}
								});
								// User info
								MyDiaryActivity.this.userInfo.avatar = obj.getJSONObject("user").getString("avatar");
								// An empty avatar is replaced by a URL built from the UPYUN_URL
								// string resource, the path "/avatar/" and the user id with
								// ".jpg".
								if (MyDiaryActivity.this.userInfo.avatar.trim().equals("")) {
									MyDiaryActivity.this.userInfo.avatar = getResources().getString(R.string.UPYUN_URL) + "/avatar/" + ResourceTaker.userInfo.userId + ".jpg";
								}
								// Writing to the shared ResourceTaker.userInfo lets the header
								// row, which reads only that object, show the new avatar and
								// counts the next time it is drawn.
								ResourceTaker.userInfo.avatar = MyDiaryActivity.this.userInfo.avatar;
								Log.i(getClass().getName(), "avatar : " + MyDiaryActivity.this.userInfo.avatar);
								MyDiaryActivity.this.userInfo.photoCount = obj.getJSONObject("user").getInt("pic_sum");
								ResourceTaker.userInfo.photoCount = MyDiaryActivity.this.userInfo.photoCount;
								MyDiaryActivity.this.userInfo.ateCount = obj.getJSONObject("user").getInt("ate_sum");
								ResourceTaker.userInfo.ateCount = MyDiaryActivity.this.userInfo.ateCount;
								MyDiaryActivity.this.userInfo.bePraisedCount = obj.getJSONObject("user").getInt("be_praised_count");
								ResourceTaker.userInfo.bePraisedCount = MyDiaryActivity.this.userInfo.bePraisedCount;
								JSONArray array = obj.getJSONArray("cards");
								if (array.length() + obj.getInt("skip_item_count") < obj.getInt("page_size")) {
									if (type == 2) {
										ateMore = false;
									} else {
										desireMore = false;
									}
									((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
								} else {
									if (type == 2) {
										atePage++;
									} else {
										desirePage++;
									}
									((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
								}
							} catch (JSONException e) {
								e.printStackTrace();
								new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
							}
							// The list is redrawn only if the user is still on the type that was
							// requested, since otherwise the adapter would be showing a different
							// list.
							if (type == MyDiaryActivity.currentType) {
								adapter.notifyDataSetChanged();
							}
						} else {
							new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
						}

						((XListView) cQuery.id(R.id.diary_list).getView()).stopRefresh();
					}

				});
			}

			@Override
			public void onLoadMore() {
				// Load more always follows the type on screen at the moment the user pulls.
				loadMore(MyDiaryActivity.currentType);
			}
		});

		tabsQuery = new PelrinorQuery(cQuery.id(R.id.layoutTabs).getView());

		// The header is shown and the first refresh started half a second after setup, once the
		// list has been laid out.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				showHeader();
				((XListView) cQuery.id(R.id.diary_list).getView()).startRefresh();
			}
		}, 500);
		// Asks the server for the user's background pictures and introduction text, independent of
		// the card requests above.
		String url = ResourceTaker.getGetBackgroundURL() + "?" + "user_id=" + ResourceTaker.userInfo.userId + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
		Log.i(getClass().getName(), "url=" + maskToken(url));
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				if (obj != null) {
					try {
						// The new list replaces the old one, and the header row is redrawn so its
						// button shows the new count.
						backgrounds = new ResourceTaker(MyDiaryActivity.this).updateBackgrounds(obj.getJSONArray("backgrounds"), ResourceTaker.userInfo.userId);
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						introduction = obj.getString("introduction");
						// A server value of 1 marks the introduction as the default one; this flag
						// and the text are passed on to the album screen.
						defaultIntrodution = obj.getInt("default_introduction") == 1 ? true : false;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}

		});

		cQuery.id(R.id.txtHeaderOrderBy).clicked(new OnClickListener() {

			@Override
			public void onClick(View v) {
				switchOrder((TextView) v);
			}
		});
	}

	/**
	 * Toggles between time and distance order, relabels both the tapped view and the header label,
	 * and reloads page 1. The request always uses kind=2, so the eaten list is reloaded whichever
	 * type is showing.
	 */
	public void switchOrder(TextView tv) {
		byDistance = !byDistance;
		String url;
		if (byDistance) {
			tv.setText("距离排序");
			cQuery.id(R.id.txtHeaderOrderBy).text("距离排序");
			atePage = 1;
			// Distance order adds sort_type=distance and the current coordinates taken from
			// ResourceTaker.MY_LOCATION when the request is built.
			url = ResourceTaker.getGetCardsV5URL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=2&page=1&last_receive_item_id=" + maxAteId + "&user_id=" + ResourceTaker.userInfo.userId
					+ "&purpose=refresh&sort_type=distance" + "&lat=" + ResourceTaker.MY_LOCATION.lat + "&lon=" + ResourceTaker.MY_LOCATION.lon + (curCode.equals("all") ? "" : "&city_code=" + curCode);
			Log.i(getClass().getName(), maskToken(url));
		}else {
			tv.setText("时间排序");
			cQuery.id(R.id.txtHeaderOrderBy).text("时间排序");
			atePage = 1;
			url = ResourceTaker.getGetCardsV5URL() + "?auth_token=" + ResourceTaker.userInfo.authToken + "&kind=2&page=1&last_receive_item_id=" + maxAteId + "&user_id=" + ResourceTaker.userInfo.userId
					+ "&purpose=refresh" + (curCode.equals("all") ? "" : "&city_code=" + curCode);
			Log.i(getClass().getName(), maskToken(url));
		}
		showLoadingDialog();
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			
			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				if (obj != null) {
					taker.refreshPostsV2(obj, "diary_ate");
					atePosts = taker.getPostInList("diary_ate");
					for (Post post : atePosts) {
						if (post.item_id.intValue() > maxAteId) {
							maxAteId = post.item_id;
						}
					}
					// Unlike a pull refresh, this reply updates the cities array but does not
					// build a new city dialog.
					try {
						if (obj.has("city_code")) {
							cities = new String[obj.getJSONArray("city_code").length()];
							for (int i = 0; i < obj.getJSONArray("city_code").length(); i++) {
								cities[i] = obj.getJSONArray("city_code").getString(i);
							}
						}
						
						MyDiaryActivity.this.userInfo.avatar = obj.getJSONObject("user").getString("avatar");
						if (MyDiaryActivity.this.userInfo.avatar.trim().equals("")) {
							MyDiaryActivity.this.userInfo.avatar = getResources().getString(R.string.UPYUN_URL) + "/avatar/" + ResourceTaker.userInfo.userId + ".jpg";
						}
						ResourceTaker.userInfo.avatar = MyDiaryActivity.this.userInfo.avatar;
						Log.i(getClass().getName(), "avatar : " + MyDiaryActivity.this.userInfo.avatar);
						MyDiaryActivity.this.userInfo.photoCount = obj.getJSONObject("user").getInt("pic_sum");
						ResourceTaker.userInfo.photoCount = MyDiaryActivity.this.userInfo.photoCount;
						MyDiaryActivity.this.userInfo.ateCount = obj.getJSONObject("user").getInt("ate_sum");
						ResourceTaker.userInfo.ateCount = MyDiaryActivity.this.userInfo.ateCount;
						MyDiaryActivity.this.userInfo.bePraisedCount = obj.getJSONObject("user").getInt("be_praised_count");
						ResourceTaker.userInfo.bePraisedCount = MyDiaryActivity.this.userInfo.bePraisedCount;
						
						JSONArray array = obj.getJSONArray("cards");
						// Same paging rule as a refresh: cards plus skipped items below page_size
						// means no further pages for the eaten list.
						if (array.length() + obj.getInt("skip_item_count") < obj.getInt("page_size")) {
							ateMore = false;
							((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
						} else {
							atePage++;
							((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
					}
					adapter.notifyDataSetChanged();
				} else {
					new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
				}

				hideLoadingDialog();
				((XListView) cQuery.id(R.id.diary_list).getView()).stopRefresh();
			}
		});
	}
	
	/**
	 * Shows the list's header and leaves the list with stack-from-bottom set to false; switching
	 * the flag to true first changes it twice, so the list is asked to lay itself out again.
	 */
	public void showHeader() {
		if (cQuery != null && cQuery.id(R.id.diary_list) != null && cQuery.id(R.id.diary_list).getView() != null) {
			((XListView) cQuery.id(R.id.diary_list).getView()).showHeader();
			if (!cQuery.id(R.id.diary_list).getListView().isStackFromBottom()) {
				cQuery.id(R.id.diary_list).getListView().setStackFromBottom(true);
			}
			cQuery.id(R.id.diary_list).getListView().setStackFromBottom(false);
		}
	}

	/**
	 * Replaces each card whose cardId matches the returned post, in both lists, keeping its
	 * position; the index argument only serves as a -1 guard.
	 */
	public void onResultFromPostDetial(int cardindex, Post post) {
		if (cardindex != -1) {
			for (int i = 0; i < atePosts.size(); i++) {
				if (atePosts.get(i).cardId.intValue() == post.cardId.intValue()) {
					atePosts.remove(i);
					atePosts.add(i, post);
					adapter.notifyDataSetChanged();
				}
			}
			for (int j = 0; j < desirePosts.size(); j++) {
				if (desirePosts.get(j).cardId.intValue() == post.cardId.intValue()) {
					desirePosts.remove(j);
					desirePosts.add(j, post);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Removes each saved restaurant whose name equals the returned one and redraws the list.
	 */
	public void onResultFromRestaurantDetial(int restauindex, Restaurant restaurant) {
		if (restauindex != -1) {
			for (int i = 0; i < collection.size(); i++) {
				if (collection.get(i).name.equals(restaurant.name)) {
					collection.remove(i);
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Row layout: position 0 is the profile header, 1 the sort and city tab row, 2 a status row
	 * (an empty hint or a city count), and position 3 onward maps to list index position − 3 in
	 * the list picked by currentType. Each call inflates a fresh view.
	 */
	class CardAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The three fixed rows are always counted, so an empty list still gives three rows.
			return currentType == 2 ? atePosts.size() + 3 : (currentType == 1 ? desirePosts.size() + 3 : collection.size() + 3);
		}

		@Override
		public Object getItem(int position) {
			// Valid only for positions 3 and up; the fixed rows have no backing item.
			return currentType == 2 ? atePosts.get(position - 3) : (currentType == 1 ? desirePosts.get(position - 3) : collection.get(position - 3));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Post post;
			if (position == 0) {
				convertView = getLayoutInflater().inflate(R.layout.item_my_diary_userinfo, null, false);
				aQuery = new AQuery(convertView);
				// user level badge
				Drawable drawable_nromel1 = getResources().getDrawable(R.drawable.user_level1);
				Drawable drawable_nromel2 = getResources().getDrawable(R.drawable.user_level2);
				Drawable drawable_nromel3 = getResources().getDrawable(R.drawable.user_level3);
				Drawable drawable_nromel4 = getResources().getDrawable(R.drawable.user_level4);
				Drawable drawable_nromel5 = getResources().getDrawable(R.drawable.user_level5);
				Drawable drawable_nromel6 = getResources().getDrawable(R.drawable.user_level6);
				Drawable drawable_nromel7 = getResources().getDrawable(R.drawable.user_level7);
				Drawable drawable_nromel8 = getResources().getDrawable(R.drawable.user_level8);
				Drawable drawable_nromel9 = getResources().getDrawable(R.drawable.user_level9);
				drawable_nromel1.setBounds(0, 0, drawable_nromel1.getMinimumWidth(), drawable_nromel1.getMinimumHeight());
				drawable_nromel2.setBounds(0, 0, drawable_nromel2.getMinimumWidth(), drawable_nromel2.getMinimumHeight());
				drawable_nromel3.setBounds(0, 0, drawable_nromel3.getMinimumWidth(), drawable_nromel3.getMinimumHeight());
				drawable_nromel4.setBounds(0, 0, drawable_nromel4.getMinimumWidth(), drawable_nromel4.getMinimumHeight());
				drawable_nromel5.setBounds(0, 0, drawable_nromel5.getMinimumWidth(), drawable_nromel5.getMinimumHeight());
				drawable_nromel6.setBounds(0, 0, drawable_nromel6.getMinimumWidth(), drawable_nromel6.getMinimumHeight());
				drawable_nromel7.setBounds(0, 0, drawable_nromel7.getMinimumWidth(), drawable_nromel7.getMinimumHeight());
				drawable_nromel8.setBounds(0, 0, drawable_nromel8.getMinimumWidth(), drawable_nromel8.getMinimumHeight());
				drawable_nromel9.setBounds(0, 0, drawable_nromel9.getMinimumWidth(), drawable_nromel9.getMinimumHeight());
				
				// Levels 1 to 9 put the matching badge to the right of the nickname; any other
				// value leaves the nickname without a badge.
				switch(checkUserLevel(ResourceTaker.userInfo.userExperience)){
					case 1:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
						break;
					case 2:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
						break;
					case 3:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
						break;
					case 4:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
						break;
					case 5:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
						break;
					case 6:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
						break;
					case 7:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
						break;
					case 8:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
						break;
					case 9:
						aQuery.id(R.id.txtRemark).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
						break;
				}
				// For this one fixed user id the nickname view is hidden and an animated GIF is
				// shown in the badge button's place.
				if (ResourceTaker.userInfo.userId == 100009) {
						aQuery.id(R.id.txtRemark).gone();	
						aQuery.id(R.id.btnCreateDate).visible();
						GifImageView giv = (GifImageView) aQuery.id(R.id.btnCreateDate).getView();
						try {
							GifDrawable gifFromResource = new GifDrawable(getResources(), R.drawable.user_level_admingif);
							gifFromResource.addAnimationListener(new AnimationListener() {
								
								@Override
								public void onAnimationCompleted() {
								}
							});
							giv.setImageDrawable(gifFromResource);
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
				
				aQuery.id(R.id.btnEditBackground).text(backgrounds.size() + "").clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// Request code 121 makes onActivityResult take back the edited background
						// list.
						startActivityForResult(new Intent(MyDiaryActivity.this, PersonalAlbumActivity.class).putExtra("isOwner", true).putExtra("backgrounds", backgrounds).putExtra("introduction", introduction).putExtra("default_introduction", defaultIntrodution), 121);
					}
				});

				aQuery.id(R.id.btnAddFriend).gone();
				aQuery.id(R.id.btnEditRemark).gone();

				aQuery.id(R.id.back_btn).getView().setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

				aQuery.id(R.id.txtRemark).text(ResourceTaker.userInfo.nickname);
				aQuery.id(R.id.txtNickName).gone();
				aQuery.id(R.id.txt_userlevel).gone();
				aQuery.id(R.id.btnChat).gone();
				aQuery.id(R.id.btnAddFriend).gone();

				// Avatar URL rewrite: "…/0" becomes "…/132" by swapping the final character, while
				// any other URL gets "!132" appended, so "a.jpg" becomes "a.jpg!132".
				if (ResourceTaker.userInfo.avatar != null) {
					ImageOptions options = new ImageOptions();
					options.round = 66;
					// Gender 0 picks the female placeholder; any other value picks the male one.
					if (ResourceTaker.userInfo.gender == 0) {
						options.preset = defaultfamanAvatar;
					} else {
						options.preset = defaultmanAvatar;
					}
					String imgUrl = ResourceTaker.userInfo.avatar;
					if (imgUrl.endsWith("/0")) {
						imgUrl = imgUrl.substring(0, imgUrl.length() - 1) + "132";
					} else {
						imgUrl+="!132";
					}
					aQuery.id(R.id.imgAvatar).image(imgUrl, options).clicked(new OnClickListener() {

						@Override
						public void onClick(View v) {
							MobclickAgent.onEvent(MyDiaryActivity.this, "my_diary_avatar");
							startActivity(new Intent(MyDiaryActivity.this, PhotoViewActivity.class).putExtra("isAvatar", true).putExtra("avatar", ResourceTaker.userInfo.avatar));
						}
					});
				}

				if (ResourceTaker.userInfo.gender == 0) {
					aQuery.id(R.id.remark_icon).getImageView().setBackgroundResource(R.drawable.female);
					aQuery.id(R.id.remark_icon).getImageView().setVisibility(View.VISIBLE);
				} else {
					aQuery.id(R.id.remark_icon).getImageView().setBackgroundResource(R.drawable.male);
					aQuery.id(R.id.remark_icon).getImageView().setVisibility(View.VISIBLE);
				}

				aQuery.id(R.id.txtPhotoCount).text(ResourceTaker.userInfo.photoCount + "");
				// The second counter shows how many times the user has been praised.
				aQuery.id(R.id.txtRestCount).text(ResourceTaker.userInfo.bePraisedCount + "");

				aQuery.id(R.id.txtId).text("夜夜号：" + ResourceTaker.userInfo.userId);

				aQuery.id(R.id.btnDesire).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyDiaryActivity.this, DesireActivity.class));
					}
				});

				aQuery.id(R.id.btnCollection).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivity(new Intent(MyDiaryActivity.this, DiaryCollectionActivity.class));
					}
				});
			} else if (position == 1) {
				convertView = getLayoutInflater().inflate(R.layout.item_my_diary_tab, null, false);
				aQuery = new AQuery(convertView);
				if (byDistance) {
					aQuery.id(R.id.txtOrderBy).text("距离排序");
				}else {
					aQuery.id(R.id.txtOrderBy).text("时间排序");
				}
				aQuery.id(R.id.txtOrderBy).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						switchOrder((TextView)v);
					}
				});
				aQuery.id(R.id.layoutCity).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (cityDialog != null) {
							cityDialog.show();
						}
					}
				});
				// The city label is worked out again on each draw from curCode, so it follows a
				// choice made in the city dialog.
				aQuery.id(R.id.txtCity).text(curCode.equals("all") ? "全部" : new ResourceTaker(MyDiaryActivity.this).getCurrentCityName(curCode));
			} else if (position == 2) {
				// For eaten cards the status row shows the no-record hint when empty, or otherwise
				// the number of cities in the cities array.
				if (currentType == 2) {
					if (atePosts.size() == 0) {
						convertView = getLayoutInflater().inflate(R.layout.item_card_defult, null, false);
						aQuery = new AQuery(convertView);
						aQuery.id(R.id.text_hint).text(getString(R.string.diary_ate_no_record)).visibility(View.VISIBLE);
					} else {
						convertView = getLayoutInflater().inflate(R.layout.item_my_diary_city_counts, null, false);
						aQuery = new AQuery(convertView);
						if (cities != null) {
							aQuery.id(R.id.txtCityCount).text("" + cities.length);
						}
					}
				} else if (currentType == 1) {
					// For wanted cards the status row always uses the hint layout and hides the
					// hint once there is at least one card.
					convertView = getLayoutInflater().inflate(R.layout.item_card_defult, null, false);
					aQuery = new AQuery(convertView);
					if (desirePosts.size() == 0) {
						
						aQuery.id(R.id.text_hint).text("多收藏一些美食\n\n日记抒情，唇齿留香").visibility(View.VISIBLE);
					}else {
						aQuery.id(R.id.text_hint).visibility(View.GONE);
					}
				} else {
					if (collection.size() == 0) {
						convertView = getLayoutInflater().inflate(R.layout.item_card_defult, null, false);
						aQuery = new AQuery(convertView);
						aQuery.id(R.id.text_hint).text(getString(R.string.diary_desire_no_record)).visibility(View.VISIBLE);
					}else {
						convertView = getLayoutInflater().inflate(R.layout.item_my_diary_city_counts, null, false);
						aQuery = new AQuery(convertView);
						// Unlike the eaten case, this branch reads cities without a null check.
						aQuery.id(R.id.txtCityCount).text("" + cities.length);
					}
				}
			} else if (currentType < 3) {
				convertView = getLayoutInflater().inflate(R.layout.item_card_ate, null, false);
				if (currentType == 2) {
					post = atePosts.get(position - 3);
				} else {
					post = desirePosts.get(position - 3);
				}

				aQuery = new AQuery(convertView);
				// Only wanted cards show who posted them, with the viewer's remark name in place
				// of the nickname when one is set.
				if (currentType == 1) {
					// Remark
					if (post.remark != null && !post.remark.trim().equals("")) {
						aQuery.id(R.id.card_nick_name).text(post.remark);
					} else {
						aQuery.id(R.id.card_nick_name).text(post.postUserNickname);
					}

					String imgUrl = post.postUserAvatar;
					if (imgUrl.endsWith("/0")) {
						imgUrl = imgUrl.substring(0, imgUrl.length() - 1) + "132";
					} else {
						imgUrl+="!132";
					}
					// Avatar
					ImageOptions options = new ImageOptions();
					options.round = 66;
					if(post.postgender==0)
						options.preset = defaultfamanAvatar;
					else
						options.preset = defaultmanAvatar;
					options.animation = -2;
					if(imgUrl == null || imgUrl.trim().equals("") || imgUrl.trim().equals("http://!132"))
					{
						if(post.postgender==0)
							aQuery.id(R.id.card_avatar).image(defaultfamanAvatar);
						else
							aQuery.id(R.id.card_avatar).image(defaultmanAvatar);
					} 
					else
					 aQuery.id(R.id.card_avatar).image(imgUrl, options);
					// The post rides on the view's tag so the click handler opens the poster's
					// diary for the row that was tapped.
					aQuery.id(R.id.card_avatar).tag(post).clicked(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Show user's diary
							startActivity(new Intent(MyDiaryActivity.this, DiaryActivity.class).putExtra("user_id",((Post)v.getTag()).postUserId).putExtra("user_name",((Post)v.getTag()).postUserNickname));

						}
					});
				}

				// Icon choice: a non-empty poiId gives the shop icon, otherwise the city code
				// "china" hides the label, and anything else gives the generic place icon.
				if (post.poiId != null && !post.poiId.equals("")) {
					Drawable drawable = getResources().getDrawable(R.drawable.shop_icon);

					// 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					aQuery.id(R.id.txtRestName).getTextView().setCompoundDrawables(drawable, null, null, null);
				}else if((post.poiId != null && !post.poiId.equals("")) || post.citycode.equals("china")){
					if ((post.poiId == null || post.poiId.equals("")) && post.citycode.equals("china")) {
						aQuery.id(R.id.txtRestName).gone();
					}
				}else {
					Drawable drawable = getResources().getDrawable(R.drawable.rest_grale_icon);

					// 这一步必须要做,否则不会显示.
					drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
					aQuery.id(R.id.txtRestName).getTextView().setCompoundDrawables(drawable, null, null, null);
				}
				// Label text: the city name with "市" stripped, then " · " and the restaurant name;
				// with no restaurant name only the city is shown, and with no usable city the
				// label is hidden.
				if(!post.restName.equals("")){
					aQuery.id(R.id.txtRestName).visible();
					aQuery.id(R.id.txtRestName).text(new ResourceTaker(MyDiaryActivity.this).getCurrentCityName(post.citycode).replace("市", "")+" · "+post.restName);
				}
				else if(!post.citycode.equals("") && !post.citycode.equals("china"))
				{
					aQuery.id(R.id.txtRestName).visible();
					aQuery.id(R.id.txtRestName).text(new ResourceTaker(MyDiaryActivity.this).getCurrentCityName(post.citycode).replace("市", ""));
				}
				else {
					aQuery.id(R.id.txtRestName).gone();
				}
				
				// This last check overrides the lines above: with no poiId and an empty or "china"
				// city code the label is hidden even if a restaurant name made it visible.
				if((post.citycode.equals("") || post.citycode.equals("china")) && (post.poiId==null || post.poiId.equals("")))
					aQuery.id(R.id.txtRestName).gone();
				
				aQuery.id(R.id.layoutInfo).tag(post).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Post post = (Post) v.getTag();
						// Request code 150 goes with the card's index in the list on screen, which
						// comes back so the edited post can be put in its place.
						startActivityForResult(new Intent(MyDiaryActivity.this, PostDetailActivity.class).putExtra("source_user_id", userInfo.userId).putExtra("source", currentType == 1 ? "my_desire" : "ate")
								.putExtra("card_id", post.cardId).putExtra("user_id", post.postUserId).putExtra("kind", currentType).putExtra("post", post).putExtra("fromAte", currentType == 2)
								.putExtra("fromWant", currentType != 2).putExtra("user_id", userId).putExtra("post_at", post.postAt).putExtra("card_index", currentType == 2 ? atePosts.indexOf(post) : desirePosts.indexOf(post)), 150);
					}
				});
				// The dish image is forced to a square of imageSize on each side.
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imageSize, imageSize);
				aQuery.id(R.id.imgDish).getImageView().setLayoutParams(params);
				String url = post.images.get(0).url;
				aQuery.id(R.id.imgDish).image(url, true, true, 0, 0, defaultImage, -2);
				// Elapsed milliseconds since posting pick the label: under 10 s "just now", then
				// seconds, minutes and hours, and past a day a formatted date. For example 90,000
				// ms gives 90000/1000/60 = 1 minute.
				long past = (new Date().getTime()) - post.postAt;
				if (past < (10 * 1000)) { // 10 seconds ago
					aQuery.id(R.id.txtTime).text(getString(R.string.circle_soon_ago));
				} else if (past < (60 * 1000)) { // 1 mintues ago
					long pastStr = past / 1000;
					aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_seconds_ago));
				} else if (past < (60 * 60 * 1000)) { // 1 hours ago
					long pastStr = past / 1000 / 60;
					aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_mintues_ago));
				} else if (past < (24 * 60 * 60 * 1000)) { // 24 hours ago
					long pastStr = past / 1000 / 60 / 60;
					aQuery.id(R.id.txtTime).text(pastStr + getString(R.string.circle_hours_ago));
				} else {
					SimpleDateFormat df = new SimpleDateFormat(getString(R.string.circle_date_format));
					aQuery.id(R.id.txtTime).text((df.format(new Date(post.postAt))));
				}

			} else {
				convertView = getLayoutInflater().inflate(R.layout.item_resturant_diary, null, false);
				// Restaurant rows also use position − 3 into the static collection.
				Restaurant restaurant = collection.get(position - 3);
				aQuery = new AQuery(convertView);
				String url = restaurant.url;
				// Only URLs that contain both "http" and "upaiyun" get the "!300" suffix; an empty
				// URL shows the default restaurant bitmap.
				if (url.contains("http") && url.contains("upaiyun")) {
					url += "!300";
				}
				if (url.equals("")) {
					aQuery.id(R.id.imgPhoto).image(defaultRestImage);
				} else {
					aQuery.id(R.id.imgPhoto).image(url, true, true, 0, 0, defaultRestImage, -2);
				}
				aQuery.id(R.id.txtName).text(restaurant.name);
				aQuery.id(R.id.txtOpenTime).text(restaurant.businessHours);

				// Price strings "0 - 0" and " - " count as no price and hide the price row.
				if (!restaurant.priceRange.equals("0 - 0") && !restaurant.priceRange.equals(" - ")) {
					aQuery.id(R.id.layout_price).visibility(View.VISIBLE);
					aQuery.id(R.id.txtPrice).text(restaurant.priceRange);
				} else {
					aQuery.id(R.id.layout_price).visibility(View.GONE);
				}

				// Straight-line distance in meters from the user's stored location. For example
				// 850 gives "850m", 10000 gives 10 km, which is not above 10, so "10.0 km", and
				// 12400 gives "12 km".
				double distance = AMapUtils.calculateLineDistance(new LatLng(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), new LatLng(restaurant.lat, restaurant.lng));
				if (distance < 1000) {
					aQuery.id(R.id.txtDistance).text((int) distance + "m");
				} else {
					if ((distance / 1000) > 10) {
						aQuery.id(R.id.txtDistance).text(Math.round(distance / 1000) + " " + getString(R.string.circle_distance_km));
					} else {
						DecimalFormat df = new DecimalFormat("#.0");
						aQuery.id(R.id.txtDistance).text(df.format((distance / 1000)) + " " + getString(R.string.circle_distance_km));
					}
				}

				int strokeWidth = 0; // 边框宽度
				int roundRadius = 25; // 圆角半径
				int strokeColor = Color.parseColor("#FFFFFF"); // 边框颜色
				
				int fillColor = Color.parseColor("#FFFFFF");// 内部填充颜色
				// Up to three tags are shown, each on a white pill with rounded corners; with no
				// tags the whole tag layout is hidden.
				if (restaurant.tags.size() > 0) {
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(fillColor);
					gd.setCornerRadius(roundRadius);
					gd.setStroke(strokeWidth, strokeColor);

					aQuery.id(R.id.txtTag1).text(restaurant.tags.get(0).desc).getTextView().setBackgroundDrawable(gd);
				} else {
					aQuery.id(R.id.layoutTags).gone();
				}

				if (restaurant.tags.size() > 1) {
					aQuery.id(R.id.txtTag2).visible();

					strokeColor = Color.parseColor("#FFFFFF");
					fillColor = Color.parseColor("#FFFFFF");
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(fillColor);
					gd.setCornerRadius(roundRadius);
					gd.setStroke(strokeWidth, strokeColor);

					aQuery.id(R.id.txtTag2).text(restaurant.tags.get(1).desc).getTextView().setBackgroundDrawable(gd);
				} else {
					aQuery.id(R.id.txtTag2).gone();
				}

				if (restaurant.tags.size() > 2) {
					aQuery.id(R.id.txtTag3).visible();

					strokeColor = Color.parseColor("#FFFFFF"); // 边框颜色
					fillColor = Color.parseColor("#FFFFFF");
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(fillColor);
					gd.setCornerRadius(roundRadius);
					gd.setStroke(strokeWidth, strokeColor);

					aQuery.id(R.id.txtTag3).text(restaurant.tags.get(2).desc).getTextView().setBackgroundDrawable(gd);
				} else {
					aQuery.id(R.id.txtTag3).gone();
				}

				aQuery.id(R.id.layoutInfo).tag(restaurant).clicked(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Restaurant restaurant = (Restaurant) v.getTag();
						// Request code 180 returns the restaurant and its index so
						// onActivityResult can remove it from the saved list.
						startActivityForResult(new Intent(MyDiaryActivity.this, RestaurantActivity.class).putExtra("restau_index", collection.indexOf(restaurant)).putExtra("userid", userId).putExtra("poi", restaurant.poiId), 180);
					}
				});
			}

			return convertView;
		}
	}

	/**
	 * Fetches the next page for the given type with purpose=load_more and appends the new posts to
	 * the list for the type showing when the reply arrives.
	 */
	private void loadMore(final int type) {
		String url;

		// Type 3 reads collectionPage, but the id sent is maxAteId only for type 2 and maxDesireId
		// for every other type.
		int page = 1;
		switch (type) {
		case 1:
			page = desirePage;
			break;
		case 2:
			page = atePage;
			break;
		case 3:
			page = collectionPage;
			break;
		}
		url = ResourceTaker.getGetCardsV5URL() + "?" + "auth_token=" + ResourceTaker.userInfo.authToken + "&" + "kind=" + type + "&" + "page="
				+ page + "&last_receive_item_id=" + (type == 2 ? maxAteId : maxDesireId) + "&"
				+ "user_id=" + ResourceTaker.userInfo.userId + "&purpose=load_more" + (curCode.equals("all") ? "" : "&city_code=" + curCode) + (byDistance ? ("&sort_type=distance&lat=" + ResourceTaker.MY_LOCATION.lat + "&lon=" + ResourceTaker.MY_LOCATION.lon) : "");
		Log.i(getClass().getName(), maskToken(url));
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject obj, AjaxStatus status) {
				if (obj != null) {
					List<Post> posts;
					if (MyDiaryActivity.currentType == 2) {
						posts = taker.getPostInJSONV2(obj);
						// New posts are appended as parsed from the reply; they are not saved
						// under the ResourceTaker key, so the stored list keeps only the last
						// refresh.
						atePosts.addAll(posts);
					} else {
						posts = taker.getPostInJSONV2(obj);
						desirePosts.addAll(posts);
					}
					adapter.notifyDataSetChanged();
					try {
						JSONArray array = obj.getJSONArray("cards");
						// Same paging rule as a refresh, applied to the requested type: a short
						// page stops loading, a full page advances that type's page number.
						if (array.length() + obj.getInt("skip_item_count") < obj.getInt("page_size")) {
							if (type == 2) {
								ateMore = false;
							} else {
								desireMore = false;
							}
							((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(false);
						} else {
							if (type == 2) {
								atePage++;
							} else {
								desirePage++;
							}
							((XListView) cQuery.id(R.id.diary_list).getView()).setPullLoadEnable(true);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
					}
				} else {
					new CustomPopupNoButton(MyDiaryActivity.this).setContent(R.string.circle_loadmore_error).setIcon(R.drawable.warning).show(1500);
				}
				((XListView) cQuery.id(R.id.diary_list).getView()).stopLoadMore();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// With RESULT_OK, request 121 takes back the edited backgrounds and any other request
		// deletes the card at the returned card_index.
		if (resultCode == Activity.RESULT_OK) {
			switch(requestCode){
				case 121:
					backgrounds = (ArrayList<Backgrounds>) data.getSerializableExtra("backgrounds");
					break;
				default:
					deleteCard(data.getIntExtra("card_index", -1));
			}
		} else if (resultCode == 150) {
			Log.i(getLocalClassName(), "on DiscoverFragment Result 150");
			Post returnpost = (Post) data.getSerializableExtra("post");
			int cardIndex = data.getIntExtra("card_index", -1);
			if (cardIndex != -1) {
				MyDiaryActivity.this.onResultFromPostDetial(cardIndex, returnpost);
			}
		} else if (resultCode == 180) {
			Log.i(getLocalClassName(), "on RestaurantActivity Result 180");
			Restaurant restaurant = (Restaurant) data.getSerializableExtra("restaurant");
			int restaurantIndex = data.getIntExtra("restau_index", -1);
			if (restaurantIndex != -1) {
				// The restaurant is removed only when the returned user id matches the signed-in
				// user.
				if (ResourceTaker.userInfo != null && data.getIntExtra("userid", -1) == ResourceTaker.userInfo.userId) {
					MyDiaryActivity.this.onResultFromRestaurantDetial(restaurantIndex, restaurant);
				}
			}
		}
	}

	/**
	 * Removes by list index from the eaten list when type 2 is showing and from the wanted list
	 * otherwise, then redraws.
	 */
	public void deleteCard(int cardIndex) {
		if (currentType == 2) {
			atePosts.remove(cardIndex);
		} else {
			desirePosts.remove(cardIndex);
		}
		adapter.notifyDataSetChanged();
	}
}
