/*
 * Shows a pull-to-refresh list of restaurants that match a keyword passed in the launching intent,
 * paged from a server and drawn by a view-holder adapter. Every query URL is built from shared
 * static state in ResourceTaker: the search city code, the device location, the order type and the
 * user's auth token. refreshpost loads page 1 and replaces the list, and the scroll listener
 * appends later pages while more are expected; both feed RestaurantsAdapter, which puts two
 * placeholder rows before the restaurants. refreshLocation, run from buttons, asks the AMap
 * location manager for a fix, and its listener updates the shared state and reloads.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomLoadingPopup;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchSubActivity extends _AbstractActivity {
	/**
	 * Wrapped in a swing-in animation adapter in initPost; every load callback calls
	 * notifyDataSetChanged on this inner adapter so the list redraws.
	 */
	private RestaurantsAdapter restAdapter;
	private CustomLoadingPopup loadingDialog;
	private Bitmap defaultRestImage;
	private Bitmap defaultAvatar;
	/**
	 * Static, so one location request is shared by all instances; null means no request is active,
	 * and both refreshLocation and the listener tear it down and set it back to null.
	 */
	public static LocationManagerProxy mAMapLocationManager;
	/**
	 * Read from the "keyword" intent extra in init; a fixed literal value picks the discover
	 * endpoint instead of keyword search.
	 */
	private String keyword = "";
	/**
	 * Replaced wholesale by refreshpost and appended to by the load-more callback; the adapter
	 * reads it directly, offset by two rows.
	 */
	private List<Restaurant> restaurants = new ArrayList<Restaurant>();
	/**
	 * Set to 1 by refreshpost and increased by one before each load-more request.
	 */
	private int currentPage = 0;
	/**
	 * Set once a refresh callback finishes, so the empty-state row is shown only after a real
	 * load; the adapter clears it again after building that row.
	 */
	private boolean isonAdapter=false;
	/**
	 * Chooses between the no-network and no-record layouts in the empty-state row.
	 */
	private boolean isRefresherror=false;
	/**
	 * True when the last page reached 15 items, counting skipped items, so another page is
	 * expected.
	 */
	private boolean ismore=false;
	/**
	 * Blocks further load-more requests while one is in flight; cleared at the end of every
	 * load-more callback.
	 */
	private boolean isLoadingMore=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search_sub);
		findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		init();
	}
	private void init() {
		// Default bitmaps are fetched once from the cache and reused as placeholders and fallbacks
		// for every row.
		if (defaultRestImage == null) {
			defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
		}
		if (defaultAvatar == null) {
			defaultAvatar = cQuery.getCachedImage(R.drawable.default_avatar);
		}
		keyword = getIntent().getStringExtra("keyword");
		initPost();
	}
	/**
	 * Wires the refresh gesture, order buttons, paging and item clicks, then sets the default
	 * order and starts the first load if there is a keyword.
	 */
	public void initPost(){
		restAdapter = new RestaurantsAdapter();
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setColorScheme(android.R.color.holo_red_light,
				android.R.color.holo_green_light,
				android.R.color.holo_blue_bright,
				android.R.color.holo_orange_light);
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshpost();
			}
		});
		
		// When searching a city other than the device's own, or when no location is known,
		// distance ordering makes no sense, so the order buttons and location-refresh button are
		// hidden and the order label is shown instead.
		if(ResourceTaker.searchcode!=null&&ResourceTaker.MY_LOCATION!=null&&
				!ResourceTaker.searchcode.equals(ResourceTaker.MY_LOCATION.cityCode)){
			cQuery.id(R.id.layout_type_btn).gone();
			cQuery.id(R.id.text_order).visible();
			cQuery.id(R.id.btnRefreshLocation).gone();
		}else if(ResourceTaker.MY_LOCATION==null){
			cQuery.id(R.id.layout_type_btn).gone();
			cQuery.id(R.id.text_order).visible();
			cQuery.id(R.id.btnRefreshLocation).gone();
		}
		cQuery.id(R.id.btnRefreshLocation).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				refreshLocation();
			}
		});
		cQuery.id(R.id.btnNearby).clicked(new OnClickListener() {
			@Override
	        public void onClick(View v) {
				// Order type 0 sends order=distance and 1 sends order=heat; the list is scrolled
				// to the top before reloading so the new first page is visible.
				ResourceTaker.orldbytype=0;
				cQuery.id(R.id.btnNearby).background(R.drawable.message_tab_left_select).textColor(Color.parseColor("#fcfcfc"));
				cQuery.id(R.id.btnHot).background(R.drawable.message_tab_right_normal).textColor(Color.parseColor("#847b78"));
	    		cQuery.id(R.id.lvDiscover).setSelection(0);
	    		refreshPost();
	        }
		});
		cQuery.id(R.id.btnHot).clicked(new OnClickListener() {
			@Override
	        public void onClick(View v) {
				ResourceTaker.orldbytype=1;
				cQuery.id(R.id.btnNearby).background(R.drawable.message_tab_left_normal).textColor(Color.parseColor("#847b78"));
				cQuery.id(R.id.btnHot).background(R.drawable.message_tab_right_select).textColor(Color.parseColor("#fcfcfc"));
	    		cQuery.id(R.id.lvDiscover).setSelection(0);
	    		refreshPost();
	        }
		});
		// Paging trigger: a new page is requested when the first visible row reaches a fixed
		// distance from the end of the list.
		cQuery.id(R.id.lvDiscover).scrolled(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				String manufacturer = android.os.Build.MANUFACTURER;
				// The look-ahead is 5 rows, or 7 for one manufacturer string; with 15 restaurants
				// plus 2 placeholders (17 rows) the request fires when row 12 becomes the first
				// visible one.
				int count=5;
				if(manufacturer.contains("smartisan")){
					count=7;
				}
				if (firstVisibleItem == totalItemCount - count) {
					if (ismore&&!isLoadingMore) {
						currentPage += 1;
						String url="";
						// If searchcode is empty the URL stays empty and is still sent as is.
						if(!ResourceTaker.searchcode.equals("")){
							// Without a location, lat and lon are sent as 0 and nonlocal as 1.
							if(ResourceTaker.MY_LOCATION==null){
								url = (keyword.equals("全部") ?
										ResourceTaker.getDiscoverByPoiURL():
											ResourceTaker.getKeywordSearchURL())+"?page=" + currentPage
										+"&lat="+0+"&lon="+0+"&city_code="+
										ResourceTaker.searchcode+
										(keyword.equals("全部") ?"":"&keyword=" + Uri.encode(keyword))+
										"&nonlocal="+1+
										"&order="+(ResourceTaker.orldbytype==0?"distance":"heat"
										) +( ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
							}else{
								// With a location, city_code equals searchcode in both branches of
								// the ternary, and nonlocal is 0 only when the search city is the
								// device's own city.
								url = (keyword.equals("全部") ?
										ResourceTaker.getDiscoverByPoiURL():
											ResourceTaker.getKeywordSearchURL())+"?page=" + currentPage
										+"&lat="+ResourceTaker.MY_LOCATION.lat+"&lon="+ResourceTaker.MY_LOCATION.lon+"&city_code="+
										(ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchcode)?ResourceTaker.MY_LOCATION.cityCode:ResourceTaker.searchcode)+
										(keyword.equals("全部") ?"":"&keyword=" + Uri.encode(keyword))+
										"&nonlocal="+(ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchcode)?0:1)+
										"&order="+(ResourceTaker.orldbytype==0?"distance":"heat"
										) +( ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
							}
						}
						
						// The token value up to the next '&' is masked before logging.
						Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
						// Set before the request starts so further scroll events cannot fire a
						// second request for the next page.
						isLoadingMore=true;
						cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url, JSONObject json, AjaxStatus status) {
								if (json != null) {
									try {
										if (json.getInt("result_code") == 1) {
											
											List<Restaurant> newRests = new ResourceTaker(
													SearchSubActivity.this)
													.getRestaurantInList(json);
											
											// New results are appended, not replaced, so the row
											// positions of items already on screen stay the same.
											restaurants.addAll(newRests);
											int itemcount=0;
											if(json.has("skip_item_count")){
												itemcount=json.getInt("skip_item_count");
											}
											// A page counts as full at 15 items: 12 restaurants
											// plus skip_item_count 3 keeps ismore true, while 10
											// plus 2 sets it false and stops paging.
											if(newRests.size()+itemcount<15){
												ismore=false;
											}else{
												ismore=true;
											}
											isRefresherror=false;
											restAdapter.notifyDataSetChanged();
										}
									} catch (JSONException e) {
										e.printStackTrace();
										isRefresherror=true;
									}
								} else {
									isRefresherror=true;
								}
								// Runs on every callback path, success or failure, so paging can
								// resume later.
								isLoadingMore=false;
							}
						});
					}
				}
			}
		});
		SwingBottomInAnimationAdapter swipeAdapter = new SwingBottomInAnimationAdapter(restAdapter);
		// Rows animate in from the bottom, starting 300 ms after the list is shown.
		swipeAdapter.setInitialDelayMillis(300);
		swipeAdapter.setAbsListView((ListView)cQuery.id(R.id.lvDiscover).getView());
		cQuery.id(R.id.lvDiscover).adapter(swipeAdapter);
		cQuery.id(R.id.lvDiscover).getListView().setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				com.umeng.analytics.MobclickAgent.onEvent(SearchSubActivity.this,"search_rest_detail");
				// Positions 0 and 1 are the adapter's placeholder rows, so restaurant n is at
				// position n+2; clicks on the placeholders are ignored.
				if(position-2>=0){
					startActivity(new Intent(SearchSubActivity.this, RestaurantActivity.class)
					.putExtra("poi", restaurants.get(position - 2).poiId));
				}
			}
		});
		// Default order is distance (0) only when a location exists and the search city is the
		// device's city; otherwise heat (1).
		if(ResourceTaker.MY_LOCATION!=null){
			if(ResourceTaker.searchcode.equals(ResourceTaker.MY_LOCATION.cityCode)){
				ResourceTaker.orldbytype=0;
			}else{
				ResourceTaker.orldbytype=1;
			}
		}else{
			ResourceTaker.orldbytype=1;
		}
		// The first load happens only for a non-empty keyword; later loads come from the refresh
		// gesture or the order buttons.
		if(keyword!=null&&!keyword.equals("")){
			refreshPost();
		}
	}
	
	/**
	 * Requests a location fix and, if none has arrived after 4 seconds, tears the request down and
	 * shows the no-location layout with a retry handler.
	 */
	public void refreshLocation() {
		com.umeng.analytics.MobclickAgent.onEvent(this,"gps_failed_refresh_location");
		Log.i(getClass().getName(), "refresh location, get from AMAP");
		if (mAMapLocationManager == null) {
			Log.i(getClass().getName(), "start refreshing location");
			cQuery.id(R.id.iamge_reget_location).clickable(false);
			mAMapLocationManager = LocationManagerProxy.getInstance(
		            this);
			// Updates are asked for every 5000 ms or 10 m; the listener stops them after the first
			// fix.
			mAMapLocationManager.setGpsEnable(true);
			mAMapLocationManager.requestLocationUpdates(
		            "lbs", 5000L, 10.0F, mListener);
			// The 4-second timeout only acts if the listener has not yet set MY_LOCATION; when a
			// fix has arrived it just hides the loading dialog.
			new Handler().postDelayed(new Runnable() {
				public void run() {
					hideLoadingDialog(); 
					if(ResourceTaker.MY_LOCATION==null){
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
					        mAMapLocationManager = null;
					    }
						cQuery.id(R.id.iamge_reget_location).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showLoadingDialog("定位中");
								refreshLocation();
							}});
						cQuery.id(R.id.layout_nolaction).visible();
					}
				}}, 4000);
		}else{
			// A request already exists, so it is stopped and destroyed first, then a fresh manager
			// is obtained and asked again.
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
			mAMapLocationManager = null;
			mAMapLocationManager = LocationManagerProxy.getInstance(
		            this);
			mAMapLocationManager.requestLocationUpdates(
					"lbs", 5000L, 10.0F, mListener);
			
			new Handler().postDelayed(new Runnable() {
				public void run() {
					hideLoadingDialog(); 
					if(ResourceTaker.MY_LOCATION==null){
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
					        mAMapLocationManager = null;
					    }
						// The retry handler both hides the no-location layout and restarts the
						// request, showing the loading dialog meanwhile.
						cQuery.id(R.id.iamge_reget_location).clickable(true);
						cQuery.id(R.id.iamge_reget_location).clicked(new OnClickListener() {
							@Override
							public void onClick(View v) {
								showLoadingDialog("定位中");
								cQuery.id(R.id.layout_nolaction).gone();
								refreshLocation();
							}});
						cQuery.id(R.id.layout_nolaction).visible();
					}
				}}, 4000);
		}
		
	}
	/**
	 * Handles the first fix: stores it as the shared location, sets the search city to it, then
	 * stops updates and reloads the list.
	 */
	private AMapLocationListener mListener=new AMapLocationListener(){
        @Override
        public void onLocationChanged(android.location.Location location) {
        }
		@Override
		public void onLocationChanged(AMapLocation amapLoc) {
			hideLoadingDialog();
			Log.i(getClass().getName(), "got location in listener");
			Location myGps = new Location();
			myGps.lat = amapLoc.getLatitude();
			myGps.lon = amapLoc.getLongitude();
			myGps.cityName = amapLoc.getCity();
			// The city code is looked up from the city name through ResourceTaker; the result is
			// used as both the search city and the location's city.
			myGps.cityCode = new ResourceTaker(SearchSubActivity.this)
					.searchCityCode(myGps.cityName);
			ResourceTaker.searchcode=myGps.cityCode;
			
			ResourceTaker.MY_LOCATION=myGps;
			// A "china" code is treated as no usable location: the shared location and search city
			// are cleared, so the next URL build produces an empty URL.
			if(myGps.cityCode.equals("china")){
				ResourceTaker.MY_LOCATION=null;
				ResourceTaker.searchcode="";
			}
			if(myGps.cityName!=null){
				// The "市" character is removed from the city name before it is shown on the city
				// button.
				cQuery.id(R.id.btn_City).text(myGps.cityName.replace("市", ""));
			}else{
				cQuery.id(R.id.btn_City).text("无定位");
			}
			// Updates are stopped after one fix; the static field is nulled so refreshLocation
			// will build a new manager next time.
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
		    }
			mAMapLocationManager=null;
			RegeocodeQuery query=null;
			if(ResourceTaker.MY_LOCATION!=null)
				query = new RegeocodeQuery(new LatLonPoint(
					ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000,
					"autonavi");
			// Same order rule as in initPost, applied again because the search city just changed.
			if(ResourceTaker.MY_LOCATION!=null){
				if(ResourceTaker.searchcode.equals(ResourceTaker.MY_LOCATION.cityCode)){
					ResourceTaker.orldbytype=0;
				}else{
					ResourceTaker.orldbytype=1;
				}
			}
			refreshPost();
		}

		@Override
		public void onStatusChanged(String s, int i, Bundle bundle) {
			
		}

		@Override
		public void onProviderEnabled(String s) {
		}

		@Override
		public void onProviderDisabled(String s) {
		}
    };
	/**
	 * Each call builds a new popup on the UI thread and replaces the field, so hideLoadingDialog
	 * dismisses only the most recently created one.
	 */
	public void showLoadingDialog(final String text) {
		if (loadingDialog != null) {
			loadingDialog = null;
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingDialog = new CustomLoadingPopup(SearchSubActivity.this);
				loadingDialog.setContent(text);
				loadingDialog.show();
			}
		});
	}

	/**
	 * Safe to call when no dialog has been created; it does nothing then.
	 */
	@Override
	public void hideLoadingDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}
	/**
	 * Waits 500 ms, turns the refresh spinner on, then reloads page 1; any exception thrown in
	 * that step is caught and ignored.
	 */
	public void refreshPost() {
		Log.i(getClass().getName(), "refresh post");
		new Handler().postDelayed(new Runnable() {
			public void run() {
				try {
					((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
					refreshpost();
				} catch (Exception e) {

				}
			}
		}, 500);
	}
	/**
	 * Loads page 1 and replaces the whole list; the URL rules match the load-more request except
	 * that page is always 1.
	 */
	private void refreshpost(){
		currentPage = 1;
		String url="";
		// An empty searchcode leaves the URL empty.
		if(!ResourceTaker.searchcode.equals("")){
			if(ResourceTaker.MY_LOCATION==null){
				url = (keyword.equals("全部") ?
						ResourceTaker.getDiscoverByPoiURL():
							ResourceTaker.getKeywordSearchURL())+"?page=" + currentPage
						+"&lat="+0+"&lon="+0+"&city_code="+
						ResourceTaker.searchcode+
						(keyword.equals("全部") ?"":"&keyword=" + Uri.encode(keyword))+
						"&nonlocal="+1+
						"&order="+(ResourceTaker.orldbytype==0?"distance":"heat"
						) +( ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
			}else{
				url = (keyword.equals("全部") ?
						ResourceTaker.getDiscoverByPoiURL():
							ResourceTaker.getKeywordSearchURL())+"?page=" + currentPage
						+"&lat="+ResourceTaker.MY_LOCATION.lat+"&lon="+ResourceTaker.MY_LOCATION.lon+"&city_code="+
						(ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchcode)?ResourceTaker.MY_LOCATION.cityCode:ResourceTaker.searchcode)+
						(keyword.equals("全部") ?"":"&keyword=" + Uri.encode(keyword))+
						"&nonlocal="+(ResourceTaker.MY_LOCATION.cityCode.equals(ResourceTaker.searchcode)?0:1)+
						"&order="+(ResourceTaker.orldbytype==0?"distance":"heat"
						) +( ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
			}
		}
		
		Log.i(getClass().getName(), "url=" + url.replaceAll("auth_token=[^&]*", "auth_token=***"));
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@SuppressWarnings("static-access")
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json != null) {
					try {
						if (json.getInt("result_code") == 1) {
							
							// The list object is replaced rather than cleared, so later appends go
							// to the new list.
							restaurants = new ResourceTaker(
									SearchSubActivity.this)
									.getRestaurantInList(json);
							
							Log.i(getClass().getName(), "posts size "
									+ restaurants.size());
							
							int itemcount=0;
							if(json.has("skip_item_count")){
								itemcount=json.getInt("skip_item_count");
							}
							// Same 15-item rule as load-more: restaurants plus skip_item_count
							// below 15 means no further pages.
							if(restaurants.size()+itemcount<15){
								ismore=false;
							}else{
								ismore=true;
							}
							// Marks that a refresh has finished so the adapter may build the
							// empty-state row when the list is empty.
							isonAdapter=true;
							isRefresherror=false;
							// A result_code other than 1 changes nothing here and leaves the
							// previous list on screen.
							restAdapter.notifyDataSetChanged();
						} 
					} catch (JSONException e) {
						e.printStackTrace();
						// A malformed response shows a warning popup for 1500 ms and flags the
						// error so the empty-state row shows the no-network layout.
						new CustomPopupNoButton(
								SearchSubActivity.this)
								.setContent(
										getString(R.string.circle_refresh_error))
								.setIcon(R.drawable.warning)
								.show(1500L);
						isonAdapter=true;
						isRefresherror=true;
						restAdapter.notifyDataSetChanged();
					}
				} else {
					// A null response also hides the no-record layout before showing the same
					// warning and error state.
					cQuery.id(R.id.layoutNoRecord).gone();
					new CustomPopupNoButton(
							SearchSubActivity.this)
							.setContent(
									getString(R.string.circle_refresh_error))
							.setIcon(R.drawable.warning)
							.show(1500L);
					isonAdapter=true;
					isRefresherror=true;
					restAdapter.notifyDataSetChanged();
				}
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
			}
		});
	}
	/**
	 * Converts pixels to dp with rounding: at density 2.0, 64 px gives 64/2 + 0.5 = 32.5,
	 * truncated to 32.
	 */
	public static int px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Converts dp to pixels with rounding: at density 1.5, 10 dp gives 15.5, truncated to 15.
	 */
	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale + 0.5f);
	}
	/**
	 * Rows 0 and 1 are placeholders; row 1 becomes the empty-state view after a finished refresh
	 * that returned nothing.
	 */
	class RestaurantsAdapter extends BaseAdapter {
		// the first two rows are placeholders; restaurants start at position 2
		@Override
		public int getCount() {
			return restaurants.size() + 2;
		}

		@Override
		public Object getItem(int i) {
			// Placeholders have no item, so positions 0 and 1 return null and their ids are -2 and
			// -1.
			return i < 2 ? null : restaurants.get(i - 2);
		}

		@Override
		public long getItemId(int i) {
			return i - 2;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			// Restaurant rows reuse a tagged view holder to avoid repeated findViewById calls.
			if (i > 1) {
				ResturantsViewHolder holder = null;
				if (view == null) {
					view = getLayoutInflater().inflate(
							R.layout.item_restaurant_discover, null, false);
					holder = new ResturantsViewHolder();
					holder.imgPhoto = (ImageView) view
							.findViewById(R.id.imgPhoto);
					holder.txtName = (TextView) view.findViewById(R.id.txtName);
					holder.txtTime = (TextView) view
							.findViewById(R.id.txtOpenTime);
					holder.txtPrice = (TextView) view
							.findViewById(R.id.txtPrice);
					holder.txtArea = (TextView) view.findViewById(R.id.txtArea);
					holder.txtTag1 = (TextView) view.findViewById(R.id.txtTag1);
					holder.txtTag2 = (TextView) view.findViewById(R.id.txtTag2);
					holder.txtTag3 = (TextView) view.findViewById(R.id.txtTag3);
					holder.txtDistance = (TextView) view
							.findViewById(R.id.txtDistance);
					holder.layout_price = (LinearLayout) view
							.findViewById(R.id.layout_price);
					holder.layout_friend = (LinearLayout) view
							.findViewById(R.id.layout_friendeat);
					holder.txtFriendname = (TextView) view
							.findViewById(R.id.text_friend_name);
					view.setTag(holder);
				} else {
					holder = (ResturantsViewHolder) view.getTag();
				}
				// A recycled view may be one of the plain placeholder Views, which carry no tag,
				// so getTag returns null and a real row layout must be inflated.
				if (holder == null) {
					view = getLayoutInflater().inflate(
							R.layout.item_restaurant_discover, null, false);
					holder = new ResturantsViewHolder();
					holder.imgPhoto = (ImageView) view
							.findViewById(R.id.imgPhoto);
					holder.txtName = (TextView) view.findViewById(R.id.txtName);
					holder.txtTime = (TextView) view
							.findViewById(R.id.txtOpenTime);
					holder.txtPrice = (TextView) view
							.findViewById(R.id.txtPrice);
					holder.txtArea = (TextView) view.findViewById(R.id.txtArea);
					holder.txtTag1 = (TextView) view.findViewById(R.id.txtTag1);
					holder.txtTag2 = (TextView) view.findViewById(R.id.txtTag2);
					holder.txtTag3 = (TextView) view.findViewById(R.id.txtTag3);
					holder.txtDistance = (TextView) view
							.findViewById(R.id.txtDistance);
					holder.layout_price = (LinearLayout) view
							.findViewById(R.id.layout_price);
					holder.layout_friend = (LinearLayout) view
							.findViewById(R.id.layout_friendeat);
					holder.txtFriendname = (TextView) view
							.findViewById(R.id.text_friend_name);
					view.setTag(holder);
				}
				// aQuery is rebound to this row so later id() lookups, such as image_closed and
				// txt_collect, find views inside this row rather than elsewhere.
				aQuery = new AQuery(view);
				Restaurant restaurant = restaurants.get(i - 2);
				String url = restaurant.url;
				// A suffix is added to URLs containing "http" and the substring checked here; a
				// blank URL shows the default image directly.
				if (url.contains("http") && url.contains("upaiyun")) {
					url += "!300";
				}
				Log.i(getClass().getName(), "url = " + url);
				if (url.trim().equals("")) {
					aQuery.id(holder.imgPhoto).image(defaultRestImage);
				} else {
					// The photo is cached in memory and on file, with the default bitmap shown
					// while it loads, and fades in.
					aQuery.id(holder.imgPhoto).image(url, true, true, 0, 0,
							defaultRestImage, AQuery.FADE_IN);
				}
				aQuery.id(holder.txtName).text(restaurant.name);
				aQuery.id(holder.txtTime).visible().text(restaurant.businessHours);
				// These placeholder strings mean no hours are known, so the hours text and its
				// icon are hidden.
				if (restaurant.businessHours.equals("0 - 0")
						|| (restaurant.businessHours.equals(" - ") || restaurant.businessHours
								.equals(""))) {
					aQuery.id(holder.txtTime).gone()
							.id(R.id.imgRestTime).gone();
				} else {
					// Hours are split on '-' into start and end and parsed as HH:mm; the current
					// time is formatted and parsed the same way so all three lie on the same day
					// and compare by time of day.
					String[] times = restaurant.businessHours.split("-");
					DateFormat sf = new SimpleDateFormat("HH:mm");
					try {
						Date time1 = sf.parse(times[0].trim());
						Date time2 = sf.parse(times[1].trim());
						Date now = sf.parse(sf.format(new Date()));
						// An end before the start means the hours run past midnight: for "22:00 -
						// 02:00", 23:30 is after the start and 01:00 is between midnight and the
						// end, so both show as open.
						if (time2.getTime() < time1.getTime()) {
							// opening hours run past midnight
							Date d2400 = sf.parse("00:00");
							Date d0800 = sf.parse("08:00");
							if (time1.getTime() < now.getTime()
									|| (d2400.getTime() < now.getTime() && now
											.getTime() < time2.getTime())) {
								aQuery.id(R.id.image_closed).gone();
							} else {
								if (now.getTime() < d0800.getTime()) {
									aQuery.id(R.id.image_closed).visible();
								} else {
									aQuery.id(R.id.image_closed).visible();
								}
							}
						} else {
							Date d0800 = sf.parse("08:00");
							// Same-day hours are open strictly between start and end; for "09:00 -
							// 21:00", 12:00 hides the closed badge and 21:30 shows it.
							if (time1.getTime() < now.getTime()
									&& now.getTime() < time2.getTime()) {
								aQuery.id(R.id.image_closed).gone();
							} else {
								if (now.getTime() < d0800.getTime()) {
									aQuery.id(R.id.image_closed).visible();
								} else {
									aQuery.id(R.id.image_closed).visible();
								}
							}

						}
					} catch (ParseException e2) {
						e2.printStackTrace();
					}
				}
				// Price placeholders hide the price block; otherwise the range text is shown as
				// given.
				if (restaurant.priceRange.equals("0 - 0")
						|| restaurant.priceRange.equals(" - ")) {
					aQuery.id(holder.layout_price).visibility(View.GONE);
				} else {
					aQuery.id(holder.layout_price).visibility(View.VISIBLE);
					aQuery.id(holder.txtPrice).text(restaurant.priceRange);
				}
				aQuery.id(holder.txtArea).text(restaurant.area);

				// Without a friend avatar the row shows a collect count; the span starts after the
				// first character and covers the digits, so for a count of 128 characters 1 to 4
				// turn orange.
				if (restaurant.friend_acatar.equals("")) {
					aQuery.id(holder.layout_friend).gone();
					String value = "有" + restaurant.collectct_count + "人收藏";
					int collectvalue = restaurant.collectct_count.toString()
							.length();
					SpannableString sp = new SpannableString(value);
					ForegroundColorSpan foregroundColorSpan = new ForegroundColorSpan(
							Color.parseColor("#ff9c00"));
					sp.setSpan(foregroundColorSpan, 1,
							collectvalue + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					aQuery.id(R.id.txt_collect).text(sp);
					aQuery.id(R.id.layout_collonct).visible();
				} else {
					aQuery.id(R.id.layout_collonct).gone();
					aQuery.id(holder.layout_friend).visible();
					// The friend avatar is sized to one seventeenth of the screen width, with a
					// right margin scaled from 10 px at 720 px width; a 1080 px screen gives 63 px
					// and a 15 px margin.
					Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
							.getDefaultDisplay();
					int width = display.getWidth();
					ImageView imageView = aQuery.id(R.id.image_friend)
							.getImageView();
					AQuery image = new AQuery(imageView);
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							width / 17, width / 17);
					params.setMargins(0, 0, (int) (10 * ((float) width / 720)),
							0);
					imageView.setPadding(1, 1, 1, 1);
					imageView.setLayoutParams(params);
					String icon = restaurant.friend_acatar;
					// An avatar URL ending in "/0" has that final 0 replaced by 64, for example
					// ".../0" becomes ".../64"; URLs with the other substring get a suffix
					// instead.
					if (icon.endsWith("/0")) {
						icon = icon.substring(0, icon.length() - 1) + "64";
					} else if (icon.contains("upyun")) {
						icon += "!64";
					}
					ImageOptions imageOptions = new ImageOptions();
					imageOptions.round = 64 / 2;
					// The round corner radius is 32, and the target width comes from px2dip on 64
					// pixels.
					imageOptions.targetWidth = px2dip(SearchSubActivity.this, 64);
					imageOptions.preset = defaultAvatar;
					imageOptions.animation = AQuery.FADE_IN;
					if (icon != null) {
						if (icon.trim().equals("")
								|| icon.trim().equals("http://!64")) {
							image.image(defaultAvatar);
						} else {
							image.image(icon, imageOptions);
						}
					} else {
						image.image(defaultAvatar);
					}
					// A remark stored for the friend's id, parsed from a string, is shown in place
					// of the nickname when it is non-empty.
					String remakvale = new ResourceTaker(SearchSubActivity.this).checkUsersRemark(Integer.parseInt(restaurant.friend_Id));
					aQuery.id(holder.txtFriendname).textColor(Color.parseColor("#ea5b44"));
					if(remakvale==null||remakvale.equals("")){
						aQuery.id(holder.txtFriendname).text(restaurant.friend_nickname);	
					}else{
						aQuery.id(holder.txtFriendname).text(remakvale);
					}
				}
				// Distance is shown only when a location is known and is the straight-line
				// distance in metres.
				if (ResourceTaker.MY_LOCATION != null) {
					
					double distance = AMapUtils.calculateLineDistance(
							new LatLng(ResourceTaker.MY_LOCATION.lat,ResourceTaker.MY_LOCATION.lon),
							new LatLng(restaurant.lat, restaurant.lng));
					// Under 1000 m whole metres are shown (850.7 m gives "850m"); from 1 km to 10
					// km one decimal (4321 m gives "4.3"); above 10 km a rounded whole number
					// (12600 m gives "13").
					if (distance < 1000) {
						aQuery.id(holder.txtDistance).text((int)distance + "m");
					} else {
						double n = distance / 1000;
						if (n > 10) {
							long m = Math.round(n);
							aQuery.id(holder.txtDistance).text(
									m + " "
											+ getString(R.string.circle_distance_km));
						} else {
							DecimalFormat df = new DecimalFormat("#.0");
							aQuery.id(holder.txtDistance).text(
									df.format(n)
											+ " "
											+ getString(R.string.circle_distance_km));
						}
					}
				}
				
			} else if (i == 1) {
				// The empty-state layout is built only when the list is empty and a refresh has
				// finished; clearing the flag afterwards makes later rebuilds of row 1 return a
				// blank view until the next refresh.
				if(restaurants.size()==0&&isonAdapter){
					view = getLayoutInflater().inflate(R.layout.item_serch_norecord, null,
							false);
					aQuery = new AQuery(view);
					if(isRefresherror){
						aQuery.id(R.id.layoutNoNetwork).visible();
						aQuery.id(R.id.layoutNoRecord).gone();
						aQuery.id(R.id.layoutNoSupport).gone();
					}else{
						// The "kw" placeholder in the hint string is replaced with the searched
						// keyword.
						aQuery.id(R.id.txtNoRecord).text(getResources().getString(R.string.search_error_hint).replace("kw", keyword));
						aQuery.id(R.id.layoutNoRecord).visible();
						aQuery.id(R.id.layoutNoNetwork).gone();
						aQuery.id(R.id.layoutNoSupport).gone();
					}
					isonAdapter=false;
				}else{
					view=new View(SearchSubActivity.this);
				}
			} else if (i == 0) {
				// Row 0 is always an empty View that only takes up the first position.
				view = new View(SearchSubActivity.this);
			}
			return view;
		}
	}

	/**
	 * Holds the looked-up child views of one restaurant row; stored as the row view's tag.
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
}
