/*
 * Shows restaurant search results for one keyword in a swipe-refreshable list, loading them page
 * by page from the server. refreshpost fetches page 1 and replaces the restaurants list. The
 * scroll listener set up in initPost fetches the next page and appends it once the user scrolls
 * within five rows of the end. Both requests build the same query from shared ResourceTaker static
 * state (search city code, current location, sort type, login token) and report back through
 * ismore, isRefresherror and isonAdapter, which RestaurantsAdapter reads when it draws rows. The
 * adapter puts two placeholder rows before the results, so list position p maps to
 * restaurants.get(p - 2).
 */
package com.drameto.snack.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.R;
import com.drameto.snack.RestaurantActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSubFragment extends BaseFragment {

	/**
	 * Search term sent as the keyword parameter; the value 全部 switches both requests to the
	 * discovery URL, drops the keyword parameter and makes initPost refresh immediately. Only the
	 * one-argument constructor sets it.
	 */
	private String keyword = "";
	private RestaurantsAdapter restAdapter;

	/**
	 * Current results: refreshpost replaces the whole list and load-more appends to it; the
	 * adapter reads this field on every call, so a reassigned list is picked up after
	 * notifyDataSetChanged.
	 */
	private List<Restaurant> restaurants = new ArrayList<Restaurant>();
	/**
	 * Last page requested: refreshpost resets it to 1 and each load-more increments it before
	 * building its URL, so the first load-more asks for page 2.
	 */
	private int currentPage = 0;

	private DateFormat df;
	/**
	 * Set by refreshpost when its response arrives and cleared by the adapter after it draws the
	 * empty-state row, so the no-record or no-network panel is built only right after a refresh.
	 */
	private boolean isonAdapter = false;

	/**
	 * Placeholder bitmaps for restaurant photos and friend avatars; the null checks in init load
	 * each one once per fragment instance, even if its view is recreated.
	 */
	private Bitmap defaultRestImage, defaultAvatar;
	/**
	 * True when the last refresh or load-more failed; for an empty list it picks the no-network
	 * panel over the no-record panel.
	 */
	private boolean isRefresherror =false;
	private String eventimage;
	
	private long lastRefreshTime;
	public SearchSubFragment() {

	}

	public SearchSubFragment(String keyword) {
		this.keyword = keyword;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discover_sub, container,
				false);
		// cQuery is bound to this fragment's root view, so later id lookups through it resolve
		// inside this layout; init depends on it.
		cQuery = new PelrinorQuery(getActivity(), view);

		init();

		return view;
	}

	private void init() {

		if (defaultRestImage == null) {
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
		}
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}
		df = new SimpleDateFormat("MM-dd HH:mm");

		initPost();
	}

	public void initPost() {

		// A new adapter is built on each call and wrapped for the list below, so calling initPost
		// again replaces what the list shows.
		restAdapter = new RestaurantsAdapter();

		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView())
				.setColorScheme(android.R.color.holo_red_light,
						android.R.color.holo_green_light,
						android.R.color.holo_blue_bright,
						android.R.color.holo_orange_light);
		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView())
				.setRefreshing(false);

		((SwipeRefreshLayout) cQuery.id(R.id.swipe_container).getView())
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A swipe calls refreshpost directly, without the 500 ms delay that
						// refreshPost adds, because the layout already shows its own spinner on
						// the gesture.
						refreshpost();
					}
				});

		cQuery.id(R.id.lvDiscover)
				.scrolled(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view,
							int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view,
							int firstVisibleItem, int visibleItemCount,
							int totalItemCount) {

						// Fires once the last visible row is within five of the end, e.g. 17 items
						// (15 results plus two placeholders) with 8 visible from row 4 gives 12 >=
						// 12; ismore stops it after a short page and isLoadingMore blocks a second
						// request while one is pending.
						if (firstVisibleItem + visibleItemCount >= totalItemCount - 5
								&& ismore && !isLoadingMore) {
							currentPage += 1;
							String url = "";

							// Without a search city code no URL is built and url stays empty.
							if (!ResourceTaker.searchcode.equals("")) {

								// With no known location, lat and lon are sent as 0 and nonlocal
								// as 1.
								if (ResourceTaker.MY_LOCATION == null) {

									url = (keyword.equals("全部") ? ResourceTaker
											.getDiscoverByPoiURL() : ResourceTaker
											.getKeywordSearchURL())
											+ "?page="
											+ currentPage
											+ "&lat="
											+ 0
											+ "&lon="
											+ 0
											+ "&city_code="
											+ ResourceTaker.searchcode
											+ (keyword.equals("全部") ? ""
													: ("&keyword=" + Uri.encode(keyword)))
											+ "&nonlocal="
											+ 1
											+ "&order="
											+ (ResourceTaker.orldbytype == 0 ? "distance"
													: "heat")
											+ (ResourceTaker.userInfo != null ? "&auth_token="
													+ ResourceTaker.userInfo.authToken
													: "");

								} else {
									// Both arms of the city_code ternary yield searchcode;
									// nonlocal is 0 only when the device's city matches the search
									// city. order is distance when orldbytype is 0, otherwise
									// heat, and auth_token is added only for a logged-in user.
									url = (keyword.equals("全部") ? ResourceTaker
											.getDiscoverByPoiURL() : ResourceTaker
											.getKeywordSearchURL())
											+ "?page="
											+ currentPage
											+ "&lat="
											+ ResourceTaker.MY_LOCATION.lat
											+ "&lon="
											+ ResourceTaker.MY_LOCATION.lon
											+ "&city_code="
											+ (ResourceTaker.MY_LOCATION.cityCode
													.equals(ResourceTaker.searchcode) ? ResourceTaker.MY_LOCATION.cityCode
													: ResourceTaker.searchcode)
											+ (keyword.equals("全部") ? ""
													: ("&keyword=" + Uri.encode(keyword)))
											+ "&nonlocal="
											+ (ResourceTaker.MY_LOCATION.cityCode
													.equals(ResourceTaker.searchcode) ? 0
													: 1)
											+ "&order="
											+ (ResourceTaker.orldbytype == 0 ? "distance"
													: "heat")
											+ (ResourceTaker.userInfo != null ? "&auth_token="
													+ ResourceTaker.userInfo.authToken
													: "");

								}
							}
							// The regex masks the token value up to the next & before the URL is
							// logged.
							Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
							// Set before the request and cleared at the end of the callback, so
							// onScroll cannot start another page meanwhile.
							isLoadingMore = true;
							cQuery.ajax(url, JSONObject.class,
									new AjaxCallback<JSONObject>() {

										@Override
										public void callback(String url,
												JSONObject object,
												AjaxStatus status) {

											if (object != null) {
												try {
													if (object
															.getInt("result_code") == 1) {
														// Parsed restaurants are appended after the earlier
														// pages.
														List<Restaurant> newRests = new ResourceTaker(
																getActivity())
																.getRestaurantInList(object);
														restaurants
																.addAll(newRests);
														// A page counts as full when parsed items plus
														// skip_item_count reach 15; e.g. 12 parsed plus 2
														// skipped gives 14, so ismore turns false and
														// scrolling stops loading.
														int itemcount=0;
														if(object.has("skip_item_count")) 
														{
															itemcount=object.getInt("skip_item_count");
														}
														if ((newRests.size()+itemcount) < 15) {
															ismore = false;
														} else {
															ismore = true;
														}
														isRefresherror = false;
														restAdapter
																.notifyDataSetChanged();
													}
												} catch (JSONException e) {
													e.printStackTrace();
													// This popup appears only when the parent
													// DiscoverV2Fragment reports current item 1; the
													// parent must be of that type for the cast to
													// succeed.
													if(((DiscoverV2Fragment)getParentFragment()).getCurrentItem()==1)
														new CustomPopupNoButton(
																getActivity())
																.setContent(
																		getString(
																				R.string.circle_refresh_error))
																.setIcon(
																		R.drawable.warning)
																.show(1500);
													isRefresherror=true;
												}
											} else {
												if(((DiscoverV2Fragment)getParentFragment()).getCurrentItem()==1)
												new CustomPopupNoButton(
														getActivity())
														.setContent(
																getString(R.string.circle_refresh_error))
														.setIcon(
																R.drawable.warning)
														.show(1500);
												isRefresherror=true;
											}
											isLoadingMore=false;
										}
									});
						}
					}
				});

		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter;
		// The list draws its rows through this animating wrapper around restAdapter, with a 300 ms
		// initial delay; the wrapper needs the ListView itself to run its animation.
		swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(
				restAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter
				.setAbsListView((ListView) cQuery.id(R.id.lvDiscover).getView());
		cQuery.id(R.id.lvDiscover)
				.adapter(swingBottomInAnimationAdapter);
		cQuery.id(R.id.lvDiscover).getListView()
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						MobclickAgent.onEvent(getActivity(),
								"search_rest_detail");
						// Positions 0 and 1 are the adapter's placeholder rows, so taps there do
						// nothing; position 2 opens restaurants[0], passing its poiId to
						// RestaurantActivity as the poi extra.
						if ((position - 2) >= 0) {
							startActivity(new Intent(getActivity(),
									RestaurantActivity.class).putExtra("poi",
									restaurants.get(position - 2).poiId));
							
							
						}
					}
				});

		// 关键词为“全部”时立即刷新
		if (keyword != null && keyword.equals("全部")) {
			refreshPost();
		}

	}

	/**
	 * lvDiscover must be a PullToRefreshListView here; this sets its refreshing label and forces
	 * its header to show.
	 */
	public void showHeader() {
		Log.i(getClass().getName(), "show header");
		((PullToRefreshListView) cQuery.id(R.id.lvDiscover).getView())
				.getLoadingLayoutProxy().setRefreshingLabel("定位中...");
		((PullToRefreshListView) cQuery.id(R.id.lvDiscover).getView())
				.setShowHeader();

	}

	public void refreshPost() {
		Log.i(getClass().getName(), "refresh post");
		// The Handler binds to the calling thread's looper, so this must run on a thread that has
		// one; after 500 ms it turns the spinner on and refreshes, and any exception there is
		// caught and dropped.
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				try {
					((SwipeRefreshLayout) cQuery.id(R.id.swipe_container)
							.getView()).setRefreshing(true);
					refreshpost();

				} catch (Exception e) {

				}
				;
			}
		}, 500);
		// Records when the refresh was scheduled, not when it finished.
		lastRefreshTime = (new Date()).getTime();
	}

	private void refreshpost() {

		// Starting over at page 1 keeps the later load-more pages in step with the new list.
		currentPage = 1;

		String url = "";

		// Builds the same query as the load-more path, differing only in page=1.
		if (!ResourceTaker.searchcode.equals("")) {

			if (ResourceTaker.MY_LOCATION == null) {

				url = (keyword.equals("全部") ? ResourceTaker
						.getDiscoverByPoiURL() : ResourceTaker
						.getKeywordSearchURL())
						+ "?page="
						+ currentPage
						+ "&lat="
						+ 0
						+ "&lon="
						+ 0
						+ "&city_code="
						+ ResourceTaker.searchcode
						+ (keyword.equals("全部") ? "" : ("&keyword=" + Uri.encode(keyword)))
						+ "&nonlocal="
						+ 1
						+ "&order="
						+ (ResourceTaker.orldbytype == 0 ? "distance" : "heat")
						+ (ResourceTaker.userInfo != null ? "&auth_token="
								+ ResourceTaker.userInfo.authToken : "");

			} else {

				url = (keyword.equals("全部") ? ResourceTaker
						.getDiscoverByPoiURL() : ResourceTaker
						.getKeywordSearchURL())
						+ "?page="
						+ currentPage
						+ "&lat="
						+ ResourceTaker.MY_LOCATION.lat
						+ "&lon="
						+ ResourceTaker.MY_LOCATION.lon
						+ "&city_code="
						+ (ResourceTaker.MY_LOCATION.cityCode
								.equals(ResourceTaker.searchcode) ? ResourceTaker.MY_LOCATION.cityCode
								: ResourceTaker.searchcode)
						+ (keyword.equals("全部") ? "" : ("&keyword=" + Uri.encode(keyword)))
						+ "&nonlocal="
						+ (ResourceTaker.MY_LOCATION.cityCode
								.equals(ResourceTaker.searchcode) ? 0 : 1)
						+ "&order="
						+ (ResourceTaker.orldbytype == 0 ? "distance" : "heat")
						+ (ResourceTaker.userInfo != null ? "&auth_token="
								+ ResourceTaker.userInfo.authToken : "");

			}

		}
		Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

			@Override
			public void callback(String url, JSONObject object, AjaxStatus status) {

				if (object != null) {
					try {
						// A result_code other than 1 leaves the list and flags unchanged; only the
						// spinner is stopped below.
						if (object.getInt("result_code") == 1) {
							// Replaces the list instead of appending, dropping any pages loaded
							// before.
							restaurants = new ResourceTaker(getActivity())
									.getRestaurantInList(object);
							Log.i(getClass().getName(),
									"posts size " + restaurants.size());
							int itemcount=0;
							if(object.has("skip_item_count")) 
							{
								itemcount=object.getInt("skip_item_count");
							}
							// The same 15-item rule as load-more decides whether scrolling may
							// fetch page 2.
							if ((restaurants.size()+itemcount) < 15) {
								ismore = false;
							} else {
								ismore = true;
							}
							// Lets the adapter draw the empty-state row for this result.
							isonAdapter = true;
							isRefresherror = false;
							restAdapter.notifyDataSetChanged();

						}

					} catch (JSONException e) {
						e.printStackTrace();
						new CustomPopupNoButton(getActivity())
								.setContent(
										getString(R.string.circle_refresh_error))
								.setIcon(R.drawable.warning).show(1500);
						isonAdapter = true;
						isRefresherror = true;
						restAdapter.notifyDataSetChanged();
					}
				} else {

					// A null object means the request failed; the fragment's own no-record layout
					// is hidden, and isRefresherror makes the adapter show the no-network panel if
					// the list is empty.
					cQuery.id(R.id.layoutNoRecord).gone();
					new CustomPopupNoButton(getActivity())
							.setContent(getString(R.string.circle_refresh_error))
							.setIcon(R.drawable.warning).show(1500);
					isonAdapter = true;
					isRefresherror = true;
					restAdapter.notifyDataSetChanged();
				}

				((SwipeRefreshLayout) cQuery.id(R.id.swipe_container)
						.getView()).setRefreshing(false);

			}
		});
	}

	/**
	 * Position 0 is always a blank View and position 1 is the empty-state row or a blank View;
	 * restaurants follow from position 2, so getCount is size + 2 and getItemId gives the list
	 * index.
	 */
	class RestaurantsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return restaurants.size() + 2;
		}

		@Override
		public Object getItem(int position) {
			return (position < 2 ? null : restaurants.get(position - 2));
		}

		@Override
		public long getItemId(int position) {
			return position - 2;
		}

		@Override
		public View getView(int position, View view, ViewGroup viewGroup) {
			if (position > 1) {
				ResturantsViewHolder viewHolder = null;
				if (view == null) {
					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_restaurant_discover, null, false);
					viewHolder = new ResturantsViewHolder();

					viewHolder.imgPhoto = (ImageView) view
							.findViewById(R.id.imgPhoto);

					viewHolder.txtName = (TextView) view
							.findViewById(R.id.txtName);

					viewHolder.txtTime = (TextView) view
							.findViewById(R.id.txtOpenTime);
					viewHolder.txtPrice = (TextView) view
							.findViewById(R.id.txtPrice);
					viewHolder.txtArea = (TextView) view
							.findViewById(R.id.txtArea);

					viewHolder.txtTag1 = (TextView) view
							.findViewById(R.id.txtTag1);
					viewHolder.txtTag2 = (TextView) view
							.findViewById(R.id.txtTag2);
					viewHolder.txtTag3 = (TextView) view
							.findViewById(R.id.txtTag3);
					viewHolder.txtDistance = (TextView) view
							.findViewById(R.id.txtDistance);

					
					viewHolder.layout_price=(LinearLayout)view.findViewById(R.id.layout_price);
					viewHolder.layout_friend=(LinearLayout)view.findViewById(R.id.layout_friendeat);
					viewHolder.txtFriendname=(TextView)view.findViewById(R.id.text_friend_name);
					view.setTag(viewHolder);
				} else {
					viewHolder = (ResturantsViewHolder) view.getTag();
				}

				// Recycled placeholder rows are plain Views with no tag, so getTag returns null
				// for them and a fresh restaurant row is inflated here.
				if (viewHolder == null) {
					view = getActivity().getLayoutInflater().inflate(
							R.layout.item_restaurant_discover, null, false);
					viewHolder = new ResturantsViewHolder();

					viewHolder.imgPhoto = (ImageView) view
							.findViewById(R.id.imgPhoto);

					viewHolder.txtName = (TextView) view
							.findViewById(R.id.txtName);

					viewHolder.txtTime = (TextView) view
							.findViewById(R.id.txtOpenTime);
					viewHolder.txtPrice = (TextView) view
							.findViewById(R.id.txtPrice);
					viewHolder.txtArea = (TextView) view
							.findViewById(R.id.txtArea);

					viewHolder.txtTag1 = (TextView) view
							.findViewById(R.id.txtTag1);
					viewHolder.txtTag2 = (TextView) view
							.findViewById(R.id.txtTag2);
					viewHolder.txtTag3 = (TextView) view
							.findViewById(R.id.txtTag3);
					viewHolder.txtDistance = (TextView) view
							.findViewById(R.id.txtDistance);

					
					viewHolder.layout_price=(LinearLayout)view.findViewById(R.id.layout_price);
					viewHolder.layout_friend=(LinearLayout)view.findViewById(R.id.layout_friendeat);
					viewHolder.txtFriendname=(TextView)view.findViewById(R.id.text_friend_name);
					view.setTag(viewHolder);
				}

				// aQuery is rebound to this row, so the R.id lookups below (image_closed,
				// txt_collect, image_friend and others) reach views inside this row.
				aQuery = new AQuery(view);

				Restaurant restaurant = restaurants.get(position - 2);

				
				
				String url = restaurant.url;

				// Only http URLs that match the image host check get !300 appended; restaurant.url
				// must be non-null for these checks.
				if (url.contains("http") && url.contains("upaiyun")) {
					url = url + "!300";
				}
				
				Log.i(getClass().getName(),
						"url = " + url);

				// A blank URL shows the default bitmap; otherwise the image loads with memory and
				// file caching, the default bitmap as placeholder and a fade-in on network loads.
				if (url.trim().equals("")) {
					aQuery.id(viewHolder.imgPhoto).image(defaultRestImage);
				} else {
					aQuery.id(viewHolder.imgPhoto).image(url, true, true, 0, 0,
							defaultRestImage, AQuery.FADE_IN_NETWORK);
				}

				aQuery.id(viewHolder.txtName).text(restaurant.name);

				aQuery.id(viewHolder.txtTime).visible()
						.text(restaurant.businessHours);
				// Hours of "0 - 0", " - " or empty hide both the hours text and its icon.
				if (restaurant.businessHours.equals("0 - 0")
						|| (restaurant.businessHours.equals(" - ") || restaurant.businessHours
								.equals("")))
					aQuery.id(viewHolder.txtTime).gone().id(R.id.imgRestTime)
							.gone();
				else {
					// Hours are split on -, e.g. "10:00 - 22:00" gives 10:00 and 22:00 after
					// trimming; a time that fails to parse is caught below and leaves the closed
					// icon untouched.
					String[] timeStrs = restaurant.businessHours.split("-");
					DateFormat format = new SimpleDateFormat("HH:mm");
					Date startTime, endTime, now;
					try {
						 startTime = format.parse(timeStrs[0].trim());
					  	 endTime = format.parse(timeStrs[1].trim());

						 // Formatting and reparsing the current time with HH:mm puts now on the
						 // same date as start and end, so the comparisons below compare times of
						 // day only.
						 now = format.parse(format.format(new Date()));
						Date  d8;
						
						// End before start means the hours cross midnight, e.g. 18:00 - 02:00: at
						// 23:00 start >= now fails, so the closed icon is hidden; at 01:00 now is
						// neither <= 00:00 nor >= 02:00, so it stays hidden; at 10:00 both tests
						// hold and the icon shows.
						if (endTime.getTime() < startTime.getTime()) {
							// 营业时间跨过午夜
							 d8 = format.parse("00:00");
							
							if (startTime.getTime() >= now.getTime()
									&& (d8.getTime() >= now.getTime() || now.getTime() >= endTime.getTime())) {
								d8 = format.parse("08:00");
								if (now.getTime() < d8.getTime())
									aQuery.id(R.id.image_closed).visible();
								else
									aQuery.id(R.id.image_closed).visible();
							}
							else
								aQuery.id(R.id.image_closed).gone();
						}
						else
						{
							d8 = format.parse("08:00");
							
							// Same-day hours hide the closed icon only when now lies strictly
							// between start and end, e.g. 10:00 - 22:00 hides it at 12:00 but
							// shows it at 09:00 or exactly 22:00.
							if (startTime.getTime()<now.getTime() && now.getTime()<endTime.getTime())
								aQuery.id(R.id.image_closed).gone();
							else
							{
								if (now.getTime() < d8.getTime())
									aQuery.id(R.id.image_closed).visible();
								else
									aQuery.id(R.id.image_closed).visible();
								
							}
							
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}

				}

				// "0 - 0" and " - " mean no price, so the whole price row is hidden.
				if (restaurant.priceRange.equals("0 - 0")
						|| restaurant.priceRange.equals(" - ")) {
					aQuery.id(viewHolder.layout_price).visibility(View.GONE);
				}
				else
				{
					aQuery.id(viewHolder.layout_price).visibility(View.VISIBLE);
					aQuery.id(viewHolder.txtPrice).text(restaurant.priceRange);
				}

				aQuery.id(viewHolder.txtArea).text(restaurant.area);

				// 没有朋友信息时显示收藏人数，否则显示朋友
				if(restaurant.friend_acatar.equals("")) {
					aQuery.id(viewHolder.layout_friend).gone();
					// The prefix 有 is one character, so the span from 1 to length+1 covers just
					// the count digits, e.g. 23 gives 有23人收藏 and colors characters 1 and 2.
					String value = "有"+restaurant.collectct_count+"人收藏";
					int collectvalue=restaurant.collectct_count.toString().length();
					SpannableString sp = new SpannableString(value);
					ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#ff9c00"));
					sp.setSpan(span, 1, collectvalue+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

					aQuery.id(R.id.txt_collect).text(sp); // 设置收藏人数的样式
					aQuery.id(R.id.layout_collonct).visible();
				}else  {
					aQuery.id(R.id.layout_collonct).gone();
					
					aQuery.id(viewHolder.layout_friend).visible();

					WindowManager wm = (WindowManager) getActivity().getSystemService(
							Context.WINDOW_SERVICE);
					// The avatar side is width/17 and the right margin scales 10 px by width/720,
					// e.g. a 1080 px display gives a 63 px avatar and a 15 px margin.
					int width = wm.getDefaultDisplay().getWidth();

					ImageView imgView = aQuery.id(R.id.image_friend).getImageView();
					AQuery imgAQuery = new AQuery(imgView);

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width/17, width/17);
						
					params.setMargins(0, 0, (int) (10 * (width/720.0f)), 0);
					imgView.setPadding(1,1,1,1);
					imgView.setLayoutParams(params);

					String avatarUrl = restaurant.friend_acatar;
					// A URL ending in /0 has its last character replaced by 64, so .../0 becomes
					// .../64; one matching the host check instead gets !64 appended.
					if (avatarUrl.endsWith("/0")) {
						avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1)
								+ "64";
					} else if (avatarUrl.contains("upyun")) {
						avatarUrl = avatarUrl + "!64";
					}
					// Network avatars get corner rounding of 32 and a target width of 64, with the
					// default avatar shown while loading.
					ImageOptions option = new ImageOptions();
					option.round = 32;
					option.targetWidth = 64;
					option.preset = defaultAvatar;
					option.animation = AQuery.FADE_IN_NETWORK;
					
					if (avatarUrl == null || avatarUrl.trim().equals("")
							|| avatarUrl.trim().equals("http://!64")) {
						imgAQuery.image(defaultAvatar);
					} else {
						imgAQuery.image(avatarUrl, option);
					}

					//处理备注名
					String remakvale = new ResourceTaker(getActivity()).checkUsersRemark(Integer.parseInt(restaurant.friend_Id));
					aQuery.id(viewHolder.txtFriendname).textColor(Color.parseColor("#ea5b44"));
					if(remakvale == null || remakvale.equals(""))
					{
						aQuery.id(viewHolder.txtFriendname).text(restaurant.friend_nickname);
					}
					else
					{
						aQuery.id(viewHolder.txtFriendname).text(remakvale);
					
					}

				}

				// The distance text is written only when the device location is known.
				if (ResourceTaker.MY_LOCATION != null) {
					double distance = AMapUtils.calculateLineDistance(
							new LatLng(ResourceTaker.MY_LOCATION.lat,
									ResourceTaker.MY_LOCATION.lon), new LatLng(
									restaurant.lat, restaurant.lng));

					// Under 1 km whole meters are shown (742.6 gives 742m); above 10 km rounded km
					// (12345 gives 12); between, one decimal, so 2500 gives 2.5 and exactly 10000
					// gives 10.0, each followed by the circle_distance_km label.
					if (distance < 1000) {
						aQuery.id(viewHolder.txtDistance).text(
								(int) distance + "m");
					} else if (distance / 1000 > 10)
						aQuery.id(viewHolder.txtDistance).text(
								Math.round(distance / 1000)
								+" "+ getString(R.string.circle_distance_km));
					else {
						DecimalFormat df = new DecimalFormat("#.0");
						
						aQuery.id(viewHolder.txtDistance).text(
								df.format(distance / 1000) + " "
										+ getString(R.string.circle_distance_km));
					}
				}
			} else if (position == 1) {
				// The empty-state row is built only right after a refresh; clearing isonAdapter
				// makes later redraws of position 1 return a blank View until the next refresh.
				if (restaurants.size() == 0) {
					if (isonAdapter) {
						view = getActivity().getLayoutInflater().inflate(
								R.layout.item_serch_norecord, null, false);
						aQuery = new AQuery(view);
						if(isRefresherror) {
							aQuery.id(R.id.layoutNoNetwork).visible();
							aQuery.id(R.id.layoutNoRecord).gone();
							aQuery.id(R.id.layoutNoSupport).gone();
						} else {
							// The message template is read from the fragment's own txtNoRecord
							// view, and its kw placeholder is replaced with the keyword.
							aQuery.id(R.id.txtNoRecord)
							.text(cQuery.id(R.id.txtNoRecord).getText()
									.toString().replace("kw", keyword));
							aQuery.id(R.id.layoutNoRecord).visible();
							aQuery.id(R.id.layoutNoNetwork).gone();
							aQuery.id(R.id.layoutNoSupport).gone();

						}

						isonAdapter = false;
					} else {
						view = new View(getActivity());
					}
				} else {
					view = new View(getActivity());
				}
			} else if (position == 0) {
				view = new View(getActivity());
			}
			return view;
		}
	}

	/**
	 * Holds a restaurant row's child views in the row's tag so recycled rows skip findViewById.
	 */
	class ResturantsViewHolder {
		ImageView imgPhoto;
		TextView txtName;
		TextView txtTime;
		TextView txtPrice;
		TextView txtArea;
		TextView txtTag1;
		TextView txtTag2;
		TextView txtTag3;
		TextView txtDistance;
		TextView txtFriendname;
		LinearLayout layout_price;
		LinearLayout layout_friend;
	}


	/**
	 * ismore stays true while the last page was full (15 or more, counting skipped items), which
	 * lets onScroll fetch another; isLoadingMore keeps load-more requests from overlapping.
	 */
	private boolean ismore = false;
	private boolean isLoadingMore = false;

}
