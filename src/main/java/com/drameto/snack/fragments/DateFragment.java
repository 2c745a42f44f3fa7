/*
 * Shows a pull-to-refresh, paged list of appointment listings filtered by gender and city,
 * followed by a section of finished listings. init builds the city button, the filter menu and the
 * animated publish button, then initDate wires the list and schedules refreshDate. refreshDate
 * shows cached rows from ResourceTaker at once, fetches page 1 for the chosen city, and then
 * either shows the rows, falls back to getOldDate when there are no current rows, or calls
 * refreshLocation when no city is known. Scrolling near the end loads further pages of current
 * rows, then of finished rows once canloadOld is set. The fragment shares static state with
 * ResourceTaker (searchcode, MY_LOCATION, LOCATION, IS_ONLINE) and with the static location
 * manager, and each location fix runs init again, which rebuilds the header and reloads the list.
 */
package com.drameto.snack.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.GeocodeSearch.OnGeocodeSearchListener;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.UmengFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.CityChoiceActivity;
import com.drameto.snack.DateDetailActivity;
import com.drameto.snack.MyDateListActivity;
import com.drameto.snack.PublishDateActivity;
import com.drameto.snack.R;
import com.drameto.snack.db.City;
import com.drameto.snack.db.DateInfo;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import pl.droidsonroids.gif.AnimationListener;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class DateFragment extends UmengFragment {
	/**
	 * List filter key; the URL builders add gender=1 for date_male_list and gender=0 for
	 * date_female_list, and the same key selects the cached rows in ResourceTaker.getDateInfos and
	 * refreshDate.
	 */
	private String currentType = "date_all_list";
	private DateAdapter dateAdapter;
	/**
	 * One-based page counters for the current and finished lists; refreshDate and getOldDate reset
	 * them to 1, and each load-more request increments before building its URL, so the first
	 * scroll-triggered request asks for page 2.
	 */
	private int currentPage = 1;
	private int currentOldPage = 1;
	private Bitmap defaultmanAvatar;
	private Bitmap defaultfamanAvatar;	
	private int screenWidth;
	/**
	 * alldates holds the cached rows for currentType; getAdDate splits it by isOldDate into dates
	 * and olddates, and the adapter shows dates first, then olddates.
	 */
	private List<DateInfo> alldates = new ArrayList<DateInfo>();
	private List<DateInfo> dates = new ArrayList<DateInfo>();
	private List<DateInfo> olddates = new ArrayList<DateInfo>();
	/**
	 * Largest dateId received for the current list, sent as last_appointment_id on load-more and
	 * reset to 0 on refresh; after rows with ids 31, 47 and 40 arrive it is 47.
	 */
	private int maxDateId = 0;
	/**
	 * Same role as maxDateId for the finished list; getOldDate resets it to 0 before fetching that
	 * list's first page.
	 */
	private int maxOldDateId = 0;
	/**
	 * While true, scrolling to the end pages current rows; once a short page clears it, scrolling
	 * turns to finished rows and the last current row can show the old-dates button.
	 */
	private boolean hasMore = true;
	private boolean hasOldMore = true;
	/**
	 * Gate for paging finished rows on scroll: refreshDate clears it and only getOldDate's
	 * callback sets it, so finished pages are not requested by scrolling until their first page
	 * has loaded.
	 */
	private boolean canloadOld = false;
	/**
	 * Set before each load-more request and cleared at the end of that request's callback on every
	 * branch, so onScroll keeps at most one paging request in flight.
	 */
	private boolean isLoadingMore = false;
	/**
	 * Cities from getsearchCity(0); init marks IS_ONLINE when the located city's code appears
	 * here.
	 */
	private List<City> onlineCity = new ArrayList<City>();
	private GeocodeSearch geocoderSearch;
	/**
	 * Static, so shared by every instance; it is non-null while a location request is running,
	 * refreshLocation starts a request only when it is null, and both the location listener and
	 * the 15-second timeout destroy it and reset it to null.
	 */
	public static LocationManagerProxy mAMapLocationManager;
	/**
	 * Receives the reverse-geocode result requested after a location fix; with rCode 0 and a
	 * complete address, the formatted address is stored in MY_LOCATION.address, and otherwise
	 * nothing changes.
	 */
	private OnGeocodeSearchListener geoListener =new OnGeocodeSearchListener() {
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			if (rCode == 0) {
				if (result != null&& result.getRegeocodeAddress() != null&& result.getRegeocodeAddress().getFormatAddress() != null) {
					ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
				}
			} 
		}
		// Forward geocoding is not requested in this fragment; this callback only hides the
		// progress view.
		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
		}
	};	 
	
	/**
	 * Inflates through a clone of the inflater bound to SearchTheme so the layout's views resolve
	 * that theme's attributes; cQuery must be set before init because every init step looks views
	 * up through it.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		Context contextThemeWrapper = new ContextThemeWrapper(getActivity(), R.style.SearchTheme);
        LayoutInflater localInflater = inflater.cloneInContext(contextThemeWrapper);
        View view = localInflater.inflate(R.layout.fragment_date, container, false);
        cQuery = new PelrinorQuery(getActivity(), view);
        init();
        return view;
    }
	
	/**
	 * Builds the header controls from the current static location state and ends in initDate, so
	 * it also restarts the list; it runs from onCreateView and again from the location listener
	 * after each fix, replacing the click listeners and refilling the filter menu each time.
	 */
	private void init(){
		// Screen width in pixels, used below to scale the filter row heights.
		screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();		
		onlineCity = new ResourceTaker(getActivity()).getsearchCity(0);
		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(geoListener);
		// Label priority: a chosen searchcode wins, then the located city unless its code is
		// china; with no location and no searchcode the label is 无定位, and a location coded china
		// with no searchcode leaves it empty.
		String btncityname= "";
		if(ResourceTaker.MY_LOCATION==null && ResourceTaker.searchcode.equals("")){
			btncityname = "无定位";
		}else if (!ResourceTaker.searchcode.equals("")) {
			btncityname = new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.searchcode).replace("市", "");
		}else if(ResourceTaker.MY_LOCATION!=null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")){
			btncityname=new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.MY_LOCATION.cityCode).replace("市", "");
		}
		// The 市 suffix is stripped first and then the label is cut to four characters, so a
		// five-character name keeps only its first four.
		if(btncityname.length()>4){
			btncityname = btncityname.substring(0,4);
		}		
		// Opens the city picker with request code 118, passing the located city code when one is
		// usable and 定位中 otherwise, and ChangeType Search.
		cQuery.id(R.id.btn_City).text(btncityname).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(getActivity(), "search_city_choice");
				if(ResourceTaker.MY_LOCATION!=null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")){
					startActivityForResult(new Intent(getActivity(),CityChoiceActivity.class).putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode).putExtra("ChangeType", "Search"), 118);
				}else{
					startActivityForResult(new Intent(getActivity(),CityChoiceActivity.class).putExtra("city_code", "定位中").putExtra("ChangeType", "Search"), 118);
				}
			}
		});
		
		cQuery.id(R.id.btnCreateDate).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// The host callback's checkLogin gates both the publish screen and the own-list
				// screen; when it returns false, nothing opens.
				if(mCallback.checkLogin()){
					startActivity(new Intent(getActivity(), PublishDateActivity.class));
					UmengLog("appointment_publish");
				}				
			}
		});
		cQuery.id(R.id.minedate_btn).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {		
				if(mCallback.checkLogin()){
					startActivity(new Intent(getActivity(), MyDateListActivity.class));
					UmengLog("appointment_mine");
				}				
			}
		});
		// With a real located city, that city becomes the search city unless one other than china
		// was already chosen; IS_ONLINE is set when its code appears in onlineCity, and this code
		// never clears it.
		if(ResourceTaker.MY_LOCATION!=null && ResourceTaker.MY_LOCATION.cityCode!=null && !ResourceTaker.MY_LOCATION.cityCode.equals("china")){
			if(ResourceTaker.searchcode.equals("china") || ResourceTaker.searchcode.equals("")){				
				ResourceTaker.searchcode = ResourceTaker.MY_LOCATION.cityCode;				
			}
			boolean isonline = false;
			for(int i=0;i<onlineCity.size();i++){
				if(onlineCity.get(i).city_code.equals(ResourceTaker.MY_LOCATION.cityCode)){
					isonline = true;
				}
			}
			if(isonline){
				ResourceTaker.IS_ONLINE = true;
			}
		}
		// Toggles the filter menu and swaps the title's right-hand arrow drawable between the down
		// and up images to match.
		cQuery.id(R.id.top_title).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(cQuery.id(R.id.layoutSwitchType).getVisibility()==View.VISIBLE){
					cQuery.id(R.id.layoutSwitchType).gone();
					cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
				}else{
					cQuery.id(R.id.layoutSwitchType).visible();
					cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_chang_up, 0);
				}
			}
		});		
		
		((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).removeAllViews();
		// The menu was emptied just above because init runs again after a location fix and would
		// otherwise append a second set of buttons; a stored date_list_order string replaces the
		// built-in three-entry menu.
		SharedPreferences sharedPreferences = mCallback.getSharedPreferences();
		String listStr = sharedPreferences.getString("date_list_order", null);
		if (listStr == null) {
			
			// One-pixel grey separator; its LayoutParams instance is reused by the later built-in
			// separators.
			View vAll = new View(getActivity());
			vAll.setBackgroundColor(Color.parseColor("#C4C4C4"));
			LayoutParams vParamsLatest = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
			vParamsLatest.setMargins(10, 0, 10, 0);
			vAll.setLayoutParams(vParamsLatest);
						
			final Button buttonAll = new Button(getActivity());
			final Button buttonOnlyFemale = new Button(getActivity());
			final Button buttonOnlyMale = new Button(getActivity());
			
			buttonAll.setTextSize(18.0f);
			buttonAll.setTextColor(Color.parseColor("#626262"));
			buttonAll.setBackgroundResource(0);
			// Row height scales from a 720-pixel reference width: on a 1080-pixel screen it is
			// 1080 * 90 / 720 = 135 px, and integer division truncates any fraction.
			buttonAll.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth * 90 / 720));
			buttonAll.setText("全部" + "    ");
			
			// Each built-in filter click hides the menu, restores the down arrow, starts the
			// spinner, sets currentType and the title, highlights only the chosen button, then
			// reloads through refreshDate from page 1.
			buttonAll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cQuery.id(R.id.layoutSwitchType).gone();
					cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
					((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);			
					currentType = "date_all_list";
					cQuery.id(R.id.top_title).text("全部");
					buttonAll.setTextColor(Color.parseColor("#ea5e48"));
					buttonOnlyFemale.setTextColor(Color.parseColor("#626262"));
					buttonOnlyMale.setTextColor(Color.parseColor("#626262"));
					refreshDate();
					UmengLog("appointment_filter_all");
				}
			});
			
			((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonAll);
			((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(vAll);
			
			
			
			buttonOnlyFemale.setTextSize(18.0f);
			buttonOnlyFemale.setTextColor(Color.parseColor("#626262"));
			buttonOnlyFemale.setBackgroundResource(0);
			buttonOnlyFemale.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth * 90 / 720));
			buttonOnlyFemale.setText("只看女" + "    ");
			buttonOnlyFemale.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cQuery.id(R.id.layoutSwitchType).gone();
					cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
					((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
					// This filter makes every list URL carry gender=0.
					currentType = "date_female_list";
					cQuery.id(R.id.top_title).text("只看女");
					buttonAll.setTextColor(Color.parseColor("#626262"));
					buttonOnlyFemale.setTextColor(Color.parseColor("#ea5e48"));
					buttonOnlyMale.setTextColor(Color.parseColor("#626262"));
					refreshDate();
					UmengLog("appointment_filter_female");
				}
			});
			
			View vOnlyFemale = new View(getActivity());
			vOnlyFemale.setBackgroundColor(Color.parseColor("#C4C4C4"));
			vOnlyFemale.setLayoutParams(vParamsLatest);
			((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonOnlyFemale);
			((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(vOnlyFemale);
			
			
			buttonOnlyMale.setTextSize(18.0f);
			buttonOnlyMale.setTextColor(Color.parseColor("#626262"));
			buttonOnlyMale.setBackgroundResource(0);
			buttonOnlyMale.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth * 90 / 720));
			buttonOnlyMale.setText("只看男" + "    ");
			buttonOnlyMale.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					cQuery.id(R.id.layoutSwitchType).gone();
					cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
					((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
					// This filter makes every list URL carry gender=1.
					currentType = "date_male_list";
					cQuery.id(R.id.top_title).text("只看男");
					buttonAll.setTextColor(Color.parseColor("#626262"));
					buttonOnlyFemale.setTextColor(Color.parseColor("#626262"));
					buttonOnlyMale.setTextColor(Color.parseColor("#ea5e48"));
					refreshDate();
					UmengLog("appointment_filter_male");
				}
			});
			
			// Highlights the button that matches currentType so a menu rebuilt by a later init
			// still marks the active filter.
			if(currentType.equals("date_all_list")){
				buttonAll.setTextColor(Color.parseColor("#ea5e48"));
			}
			if(currentType.equals("date_female_list")){
				buttonOnlyFemale.setTextColor(Color.parseColor("#ea5e48"));
			}
			if(currentType.equals("date_male_list")){
				buttonOnlyMale.setTextColor(Color.parseColor("#ea5e48"));
			}		
						
			View vOnlyMale = new View(getActivity());
			vOnlyMale.setBackgroundColor(Color.parseColor("#C4C4C4"));
			vOnlyMale.setLayoutParams(vParamsLatest);			
			((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonOnlyMale);
		} else {
			// Stored format is comma-separated category|name entries; all|全部,onlyfemale|只看女 yields
			// two buttons. split takes a regex, so the pipe is escaped, and an entry without a
			// pipe makes str[1] throw.
			final String[] lists = listStr.split(",");
			for (int i = 0; i < lists.length; i++) {
				final String list = lists[i];
				final String[] str = list.split("\\|");
				final String category = str[0];
				final String name = str[1];
				final Button button = new Button(getActivity());
				button.setTextSize(18.0f);
				button.setTextColor(Color.parseColor("#626262"));
				button.setBackgroundResource(0);
				button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, screenWidth * 90 / 720));
				button.setText(name + "    ");
				button.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						cQuery.id(R.id.layoutSwitchType).gone();
						cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
						((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
						// Categories all, onlymale and onlyfemale map to the three list keys; any
						// other category leaves currentType unchanged, yet still sets the title
						// and reloads.
						if (category.equals("all")) {
							UmengLog("yeye_recommend");
							currentType = "date_all_list";							
						} else if (category.equals("onlymale")) {
							UmengLog("yeye_latest");
							currentType = "date_male_list";
						} else if (category.equals("onlyfemale")) {
							UmengLog("yeye_intra_city");
							currentType = "date_female_list";
						}
						cQuery.id(R.id.top_title).text(name);
						refreshDate();
					}
				});
				((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(button);
				// Separators go only between buttons, so n entries get n - 1 separators.
				if (i != lists.length - 1) {
					View vLatest = new View(getActivity());
					vLatest.setBackgroundColor(Color.parseColor("#C4C4C4"));
					LayoutParams vParamsLatest = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
					vParamsLatest.setMargins(10, 0, 10, 0);
					vLatest.setLayoutParams(vParamsLatest);
					((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(vLatest);
				}
			}
		}
		
		// The publish button plays the animated drawable, and the listener swaps in the static
		// image when the animation completes; if the resource cannot be read, the IOException is
		// printed and the button keeps whatever image it had.
		final GifImageView giv = (GifImageView)cQuery.id(R.id.btnCreateDate).getView();
		 try {
			GifDrawable gifFromResource = new GifDrawable( getResources(), R.drawable.publish_date );
			gifFromResource.addAnimationListener(new AnimationListener() {            
		            @Override
		            public void onAnimationCompleted() {
		               Log.i(getClass().getName(), "animation completed");
		               giv.setImageResource(R.drawable.publish_date_static);
		            }
		        });
			giv.setImageDrawable(gifFromResource);
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		initDate();
	}
	
	/**
	 * Creates a fresh adapter on every run, wires pull-to-refresh and scroll paging, installs the
	 * animated wrapper, and schedules the first refreshDate.
	 */
	private void initDate(){
		dateAdapter = new DateAdapter();
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setColorSchemeColors(Color.parseColor("#ea5b44"));
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshDate();
			}
		});
		
		// Paging is driven only from onScroll; scroll state changes are ignored.
		cQuery.id(R.id.lvDate).scrolled(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// Triggers when the last visible row is within three of the end: with 20 rows,
				// first visible 14 and 3 visible, 14 + 3 = 17 ≥ 17 starts a load.
				if (totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 3 && !isLoadingMore ) {
					// Current rows are paged first; finished rows are paged only after hasMore is
					// false and getOldDate has enabled canloadOld.
					if(hasMore){
						isLoadingMore = true;
						currentPage++;
						if (maxDateId == 0) {
							for (DateInfo date : dates) {
								if (date == null || date.dateId == 0 ) {
								} else {
									if (currentType.equals("discover_recommend")) {
										if (date.dateId > maxDateId) {
											maxDateId = date.dateId;
										}
									}
								}
							}
						}
						// Load-more URL: page number, auth_token when a user is logged in,
						// purpose=load_more, the last id seen and the gender for the active
						// filter.
						String url = "";
						if (currentType.equals("date_all_list")) {
							url = ResourceTaker.getDatelist() + "?page="+ currentPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=load_more&last_appointment_id="+ maxDateId;
						} else if(currentType.equals("date_male_list")){
							url = ResourceTaker.getDatelist() + "?page="+ currentPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=load_more&last_appointment_id="+ maxDateId+"&gender=1";
						} else if(currentType.equals("date_female_list")){
							url = ResourceTaker.getDatelist() +"?page="+ currentPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=load_more&last_appointment_id="+ maxDateId+"&gender=0";
						} 
						// City precedence: a non-empty searchcode, else the located city code;
						// with neither, no city_code is sent.
						if(ResourceTaker.MY_LOCATION!=null || !ResourceTaker.searchcode.equals("")){
							if (!ResourceTaker.searchcode.equals("")) {
								url += "&city_code="+ ResourceTaker.searchcode;
							} else if((ResourceTaker.MY_LOCATION!=null && ResourceTaker.MY_LOCATION.cityCode != null)){
								url += "&city_code="+ ResourceTaker.MY_LOCATION.cityCode;
							}								
						}						
						cQuery.ajax(url, JSONObject.class,	new AjaxCallback<JSONObject>() {
							@Override
							public void callback(String url,JSONObject object, AjaxStatus status) {
								if (object != null) {
									try {
										// Rows are appended only when result_code is 1; any other
										// code leaves the lists untouched without a message.
										if (object.getInt("result_code") == 1) {
											List<DateInfo> newDates = new ResourceTaker(getActivity()).getDateInJSON(object);
											dates.addAll(newDates);
											for (DateInfo date : newDates) {
												if (date.dateId > maxDateId) {
													maxDateId = date.dateId;
												}
											}
											// A short page ends current paging: 10 rows plus
											// skip_item_count 3 is 13 < 15, so hasMore becomes
											// false and later scrolls turn to finished rows.
											if (newDates.size() + object.getInt("skip_item_count") < 15) {
												hasMore = false;
												
											}
											dateAdapter.notifyDataSetChanged();
										}
									} catch (Exception e) {
										e.printStackTrace();
										// Parse failures and null responses both show the
										// refresh-error popup for 1500 ms.
										new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
									}
								} else {
									new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
								}
								isLoadingMore = false;
							}
						});
					} else if(hasOldMore && canloadOld){
							isLoadingMore = true;
							currentOldPage++;
							if (maxOldDateId == 0) {
								for (DateInfo date : olddates) {
									if (date == null || date.dateId == 0 ) {
									} else {
										if (currentType.equals("discover_recommend")) {
											if (date.dateId > maxOldDateId) {
												maxOldDateId = date.dateId;
											}
										}
									}
								}
							}
							String url = "";
							if (currentType.equals("date_all_list")) {
								url = ResourceTaker.getfinishedDatelist() + "?page="+ currentOldPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=load_more&last_appointment_id="+ maxOldDateId;
							} else if(currentType.equals("date_male_list")){
								url = ResourceTaker.getfinishedDatelist() + "?page="+ currentOldPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=load_more&last_appointment_id="+ maxOldDateId+"&gender=1";
							} else if(currentType.equals("date_female_list")){
								url = ResourceTaker.getfinishedDatelist() +"?page="+ currentOldPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=load_more&last_appointment_id="+ maxOldDateId+"&gender=0";
							} 
							if(ResourceTaker.MY_LOCATION!=null || !ResourceTaker.searchcode.equals("")){
								if (!ResourceTaker.searchcode.equals("")) {
									url += "&city_code="+ ResourceTaker.searchcode;
								} else if((ResourceTaker.MY_LOCATION!=null && ResourceTaker.MY_LOCATION.cityCode != null)){
									url += "&city_code="+ ResourceTaker.MY_LOCATION.cityCode;
								}								
							}							
							cQuery.ajax(url, JSONObject.class,	new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url,JSONObject object, AjaxStatus status) {
									if (object != null) {
										try {
											if (object.getInt("result_code") == 1) {
												List<DateInfo> newDates = new ResourceTaker(getActivity()).getOldDateInJSON(object);
												olddates.addAll(newDates);
												for (DateInfo date : newDates) {
													if (date.dateId > maxOldDateId) {
														maxOldDateId = date.dateId;
													}
												}
												// Same 15-row rule as current rows; once hasOldMore
												// is false, scrolling stops requesting anything.
												if (newDates.size() + object.getInt("skip_item_count") < 15) {
													hasOldMore = false;
													
												}
												dateAdapter.notifyDataSetChanged();
											}
										} catch (Exception e) {
											e.printStackTrace();
											new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
										}
									} else {
										new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
									}
									isLoadingMore = false;
								}
							});						
					}
				} 
			}
		});
		
		// Rows animate in from the bottom through a wrapper around dateAdapter with a 300 ms
		// initial delay; the ListView gets the wrapper as its adapter.
		final SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(dateAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView(((ListView)cQuery.id(R.id.lvDate).getView()));
		cQuery.id(R.id.lvDate).adapter(swingBottomInAnimationAdapter);
		// Recreated with the same listener on every initDate run; the location listener sends its
		// reverse-geocode query to whichever instance is current.
		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(geoListener);
				
		// The first refresh runs 300 ms later on the thread that created this Handler, after the
		// view is set up.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				refreshDate();
			}
		}, 300);
	}
	
	/**
	 * Asks for a location on resume only when there is neither a fix nor a chosen city;
	 * refreshLocation itself does nothing while a request is running.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(ResourceTaker.MY_LOCATION == null && ResourceTaker.searchcode.equals("")){
			refreshLocation();	
		}		
	}
	
	/**
	 * Rebuilds both display lists from alldates, keeping order: [A old, B, C old] gives dates [B]
	 * and olddates [A, C].
	 */
	private void getAdDate(){
		dates.clear();
		olddates.clear();
		for(int i=0;i<alldates.size();i++){
			DateInfo date = alldates.get(i);
			if(date.isOldDate){
				olddates.add(date);
			}else{
				dates.add(date);
			}
		}
	}
	
	/**
	 * Loads page 1 of finished listings and replaces olddates with it; it runs when page 1 of
	 * current rows is empty or when the old-dates button is tapped.
	 */
	private void getOldDate(){
		currentOldPage = 1;
		maxOldDateId = 0;
		String url = "";
		if (currentType.equals("date_all_list")) {
			url = ResourceTaker.getfinishedDatelist()+ "?page="+ currentOldPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=refresh&last_appointment_id=0";
		}else if (currentType.equals("date_male_list")) {
			url = ResourceTaker.getfinishedDatelist()+ "?page="+ currentOldPage + (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=refresh&last_appointment_id=0" + "&gender=1";
		}else if (currentType.equals("date_female_list")) {
			url = ResourceTaker.getfinishedDatelist() + "?page="+ currentOldPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=refresh&last_appointment_id=0" + "&gender=0";
		}
		
		if(ResourceTaker.MY_LOCATION!=null || !ResourceTaker.searchcode.equals("")){
			if (!ResourceTaker.searchcode.equals("")) {
				url += "&city_code="+ ResourceTaker.searchcode;
			} else if((ResourceTaker.MY_LOCATION!=null && ResourceTaker.MY_LOCATION.cityCode != null)){
				url += "&city_code="+ ResourceTaker.MY_LOCATION.cityCode;
			}								
		}
		// The token value is masked before logging: auth_token=abc&page=1 is logged as
		// auth_token=***&page=1.
		Log.i(getClass().getName(), "url="+url.replaceAll("auth_token=[^&]*", "auth_token=***"));			
		cQuery.ajax(url, JSONObject.class,	new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url,JSONObject object, AjaxStatus status) {
				// Whatever the outcome, the callback ends by stopping the pull-to-refresh spinner.
				if (object != null) {
					try {
						if (object.getInt("result_code") == 1) {
							List<DateInfo> newDates = new ResourceTaker(getActivity()).getOldDateInJSON(object);
							// Clearing first makes this a replacement of the finished list rather
							// than an append.
							olddates.clear();
							olddates.addAll(newDates);
							// hasOldMore is recomputed only for a non-empty page, and an empty
							// page keeps the previous value; 8 rows plus skip 2 is 10 < 15, so it
							// becomes false and canloadOld is not set.
							if(olddates.size()>0){
								hasOldMore = olddates.size() + object.getInt("skip_item_count") < 15 ? false : true;
							}
							if(hasOldMore){
								canloadOld = true;
							}
							
							// Seeds the last finished id for the next load-more; an empty page
							// leaves it at 0.
							for (DateInfo date : olddates) {
								if (date.dateId > maxOldDateId) {
									maxOldDateId = date.dateId;
								}
							}
							// With no rows in either list, the tutorial layout replaces the list
							// and the title keeps the down arrow.
							if (dates.size()+olddates.size()==0) {
								cQuery.id(R.id.layout_noRecordTutorial).visible();
								cQuery.id(R.id.swipe_container).gone();
								cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							}else{
								cQuery.id(R.id.layout_noRecordTutorial).gone();
								cQuery.id(R.id.swipe_container).visible();
								// The title mirrors the active filter and becomes clickable so the
								// filter menu can be opened.
								if(currentType.equals("date_all_list")){
									cQuery.id(R.id.top_title).text("全部").clickable(true);
								}else if(currentType.equals("date_female_list")){
									cQuery.id(R.id.top_title).text("只看女").clickable(true);
								}else if(currentType.equals("date_male_list")){
									cQuery.id(R.id.top_title).text("只看男").clickable(true);
								}
								cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							}
							dateAdapter.notifyDataSetChanged();
						}
					} catch (Exception e) {
						e.printStackTrace();
						new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
						dateAdapter.notifyDataSetChanged();
					}
				} else {
					new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
					dateAdapter.notifyDataSetChanged();
				}
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
			}
		});
	}
	
	
	/**
	 * Shows cached rows at once, then fetches page 1 of current rows for the chosen city; it
	 * resets paging state and clears canloadOld so finished rows are not paged until getOldDate
	 * runs again.
	 */
	private void refreshDate(){
		canloadOld = false;
		alldates.clear();
		// Cached rows for currentType come from ResourceTaker, so the list is not blank while the
		// request runs.
		alldates = new ResourceTaker(getActivity()).getDateInfos(currentType);
		if(alldates.size()!=0){
			getAdDate();		
			// Cached finished rows are dropped here; they come back only through getOldDate, from
			// an empty current page or the old-dates button.
			olddates.clear();
			dateAdapter.notifyDataSetChanged();
			// Jumps to the top so the reloaded list starts at its first row.
			cQuery.id(R.id.lvDate).getListView().setSelection(0);
		}
		// Posted to the UI thread because the spinner is a view and refreshDate is also reached
		// from delayed callbacks.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
			}
		});
		// Page 1 with last id 0 starts the current list over; load-more continues from here.
		currentPage = 1;
		maxDateId = 0;
		String url = "";
		if (currentType.equals("date_all_list")) {
			url = ResourceTaker.getDatelist()+ "?page="+ currentPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=refresh&last_appointment_id=0";
		}else if (currentType.equals("date_male_list")) {
			url = ResourceTaker.getDatelist() + "?page="+ currentPage + (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=refresh&last_appointment_id=0"+ "&gender=1";
		}else if (currentType.equals("date_female_list")) {
			url = ResourceTaker.getDatelist() + "?page="+ currentPage+ (ResourceTaker.userInfo != null ? ("&auth_token="+ ResourceTaker.userInfo.authToken) : "")+ "&purpose=refresh&last_appointment_id=0"+ "&gender=0";
		}
		// Records whether a city parameter was added; with none, no request is made and
		// refreshLocation is called instead.
		boolean ishaveLocation = false;
		if(ResourceTaker.MY_LOCATION!=null || !ResourceTaker.searchcode.equals("")){
			if (!ResourceTaker.searchcode.equals("")) {
				url += "&city_code="+ ResourceTaker.searchcode;
				ishaveLocation= true;
			} else if((ResourceTaker.MY_LOCATION!=null && ResourceTaker.MY_LOCATION.cityCode != null)){
				url += "&city_code="+ ResourceTaker.MY_LOCATION.cityCode;
				ishaveLocation= true;
			}								
		}
		if(ishaveLocation){
			Log.i(getClass().getName(), "url="+url.replaceAll("auth_token=[^&]*", "auth_token=***"));			
			cQuery.ajax(url, JSONObject.class,	new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url,JSONObject object, AjaxStatus status) {
					if (object != null) {
						try {
							if (object.getInt("result_code") == 1) {
								// The response is stored through ResourceTaker and read back, so
								// the displayed rows match the cache that the next refreshDate
								// shows first.
								new ResourceTaker(getActivity()).refreshDate(object,currentType);
								alldates = new ResourceTaker(getActivity()).getDateInfos(currentType);
								getAdDate();
								// Page 1 uses a 12-row threshold: 12 rows plus skip 0 keeps
								// hasMore true, while 11 rows plus skip 0 clears it.
								hasMore = dates.size() + object.getInt("skip_item_count") < 12 ? false : true;
								for (DateInfo date : dates) {
									if (date.dateId > maxDateId) {
										maxDateId = date.dateId;
									}
								}
								// With no current rows the finished list is fetched instead, and
								// getOldDate then sets the visibility, title and notify.
								if (dates.size() == 0) {
									getOldDate();
								} else {
									cQuery.id(R.id.layout_noRecordTutorial).gone();
									cQuery.id(R.id.swipe_container).visible();	
									if(currentType.equals("date_all_list")){
										cQuery.id(R.id.top_title).text("全部").clickable(true);
									}else if(currentType.equals("date_female_list")){
										cQuery.id(R.id.top_title).text("只看女").clickable(true);
									}else if(currentType.equals("date_male_list")){
										cQuery.id(R.id.top_title).text("只看男").clickable(true);
									}
									cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
									dateAdapter.notifyDataSetChanged();
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
							new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
							dateAdapter.notifyDataSetChanged();
						}
					} else {
						new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error)).setIcon(R.drawable.warning).show(1500);
						dateAdapter.notifyDataSetChanged();
					}
					((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
				}
			});	
		}else{
			refreshLocation();		
		}
	}
	
	/**
	 * Stores the chosen city for every later URL and marks it online; the label becomes 无定位 for
	 * china, otherwise the city name without its 市 suffix. The list is not reloaded here.
	 */
	public void changeCity(String cityCode){
		ResourceTaker.searchcode = cityCode;
		ResourceTaker.IS_ONLINE = true;
		if(cityCode.equals("china")){
			cQuery.id(R.id.btn_City).text("无定位");
		}else{
			String cityname= new ResourceTaker(getActivity()).getCurrentCityName(ResourceTaker.searchcode).replace("市", "");
			cQuery.id(R.id.btn_City).text(cityname);
		}
		
	}
	
	/**
	 * If a search city is already set, its label is reapplied; otherwise, with a location fix,
	 * picking the located city only stores its code, and any other city goes through changeCity.
	 * With neither, nothing changes.
	 */
	public void onResultFromCityList(Intent data) {
		String citycode = data.getStringExtra("sel_code");
		if(!ResourceTaker.searchcode.equals("")){
			changeCity(ResourceTaker.searchcode);
		}else if(ResourceTaker.MY_LOCATION!=null){
			if(citycode.equals(ResourceTaker.MY_LOCATION.cityCode)){
				ResourceTaker.searchcode =citycode;
			}else{
				changeCity(citycode);
			}			
		}		
	}
	/**
	 * Starts a single location request when none is running, and arms a 15-second check that
	 * cancels it and offers a retry dialog if ResourceTaker.LOCATION is still null.
	 */
	public void refreshLocation(){
		if(mAMapLocationManager==null){
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			// Requests updates from the lbs provider at most every 5000 ms or 10 m; the listener
			// stops the request after its first fix.
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The listener sets LOCATION only on the first fix ever, so once any fix has
					// set it this timeout branch does nothing.
					if(ResourceTaker.LOCATION==null){
						if(mAMapLocationManager!=null){
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
							mAMapLocationManager = null;
						}
						// getActivity returns null once the fragment is detached, so the resulting
						// exception is caught and printed instead of failing the delayed callback.
						try {
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The retry button calls refreshLocation again, which starts a
									// new request because the manager was reset to null just
									// above.
									new CustomPopupDialog(getActivity()).setContent("定位超时，点击重试！").setFirstButton(getString(R.string.setting_logout_cancel), new OnClickListener() {
										@Override
										public void onClick(View v) {
										}
									}).setSecondButton("定位", new OnClickListener() {
										@Override
										public void onClick(View v) {
											refreshLocation();
										}
									}).show();
								}
							});						
						} catch (Exception ignored) {
							ignored.printStackTrace();
						}
					}
				}
			}, 15000);
		}
	}
	/**
	 * Turns the first fix into a Location, publishes it through ResourceTaker, stops updates,
	 * starts a reverse geocode for the address and reruns init to rebuild the header and reload
	 * the list for the new city.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aLocation) {
			Location location = new Location();
			location.lat=aLocation.getLatitude();
			location.lon=aLocation.getLongitude();
			location.cityName=aLocation.getCity();
			// The city code is looked up from the city name reported by the location service.
			location.cityCode=new ResourceTaker(getActivity()).searchCityCode(location.cityName);			
			// LOCATION keeps the first fix ever received, while MY_LOCATION is replaced on every
			// fix.
			if (ResourceTaker.LOCATION == null) {
				ResourceTaker.LOCATION = location;
			}
			ResourceTaker.MY_LOCATION = location;
			if(mAMapLocationManager!=null){
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}			
			mAMapLocationManager = null;
			if(ResourceTaker.MY_LOCATION!=null){
				// Reverse geocodes within a 2000 m radius using the library's autonavi coordinate
				// type; the result reaches geoListener, which fills MY_LOCATION.address.
				RegeocodeQuery requery = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000, "autonavi");
				geocoderSearch.getFromLocationAsyn(requery);
			}
			
			// init reruns last, after MY_LOCATION is set, so the city label, searchcode and the
			// list all use the new location.
			init();
		}
		// The plain Android location callbacks are not used; only the AMapLocation overload acts.
		@Override
		public void onLocationChanged(android.location.Location location) {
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
	 * Holds one row's view references, stored in the row's tag so recycled rows skip the
	 * findViewById lookups.
	 */
	class DateViewHolder {
		ImageView imageAvatar;
		ImageView imageGender;
		TextView txtNickname;
		TextView txtDatetitle;
		TextView txtTime;
		TextView txtRestaurantname;
		TextView txtPaytype;
		TextView txtLimit;
		TextView txtStatus;
		TextView txtApply;
		LinearLayout layoutDate;
		Button oldDateButton;
		LinearLayout layoutTitle;	
	}
	
	/**
	 * Presents dates followed by olddates as one list; positions are mapped to the two lists in
	 * getView.
	 */
	class DateAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return dates.size() + olddates.size();
		}

		@Override
		public Object getItem(int i) {
			return null;
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		/**
		 * Reuses a recycled row when given one, otherwise inflates a new row and caches its views,
		 * then maps the position to a listing and binds every field.
		 */
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int i, View v, ViewGroup viewgroup) {
			DateViewHolder viewHolder;
			if (v == null) {
				v = getActivity().getLayoutInflater().inflate(R.layout.item_datelist, null, false);
				viewHolder = new DateViewHolder();
				viewHolder.txtDatetitle=(TextView)v.findViewById(R.id.txtTitle);
				viewHolder.txtPaytype=(TextView)v.findViewById(R.id.txtPaytype);
				viewHolder.txtRestaurantname=(TextView)v.findViewById(R.id.txtRestname);
				viewHolder.oldDateButton=(Button)v.findViewById(R.id.btnOldDate);
				viewHolder.txtTime=(TextView)v.findViewById(R.id.txtTime);
				viewHolder.txtLimit=(TextView)v.findViewById(R.id.txtLimit);
				viewHolder.txtApply=(TextView)v.findViewById(R.id.txtApply);
				viewHolder.txtNickname = (TextView) v.findViewById(R.id.txtNickname);
				viewHolder.txtStatus = (TextView) v.findViewById(R.id.txtStatus);
				viewHolder.imageAvatar = (ImageView) v.findViewById(R.id.imgAvatar);
				viewHolder.imageGender = (ImageView) v.findViewById(R.id.imgGender);
				viewHolder.layoutDate = (LinearLayout) v.findViewById(R.id.layout_DateItem);
				viewHolder.layoutTitle = (LinearLayout) v.findViewById(R.id.layout_oldDate_title);
				v.setTag(viewHolder);
			} else {
				viewHolder = (DateViewHolder) v.getTag();
			}
				// aQuery is rebound to this row on each call, so the chained calls below act on
				// this row's views.
				aQuery = new AQuery(v);	
				DateInfo date = null;
				boolean showButton = false;
				boolean showTitle= false;
				// With 5 current and 3 finished rows, positions 0–4 show current rows, position 5
				// shows olddates[0] under the finished header, and positions 6–7 show olddates[1]
				// and olddates[2].
				if(dates.size()>0 && olddates.size()>0){
					if(i<=dates.size()-1){
						date = dates.get(i);
					}else if(i==dates.size()){
						date = olddates.get(0);
						showTitle = true;
					}else{
						date = olddates.get(i-dates.size());
					}
				}else if(dates.size()>0){
					date = dates.get(i);
					// The old-dates button appears only on the last current row when no finished
					// rows are loaded and no current pages remain; tapping it runs getOldDate.
					if(i==dates.size()-1 && !hasMore){
						showButton = true;
					}
				}else if(olddates.size()>0){
					date = olddates.get(i);
					if (i==0){
						showTitle = true;
					}
				}		
				
				if(showButton){
					aQuery.id(viewHolder.oldDateButton).visible().clicked(new OnClickListener() {					
						@Override
						public void onClick(View v) {
							getOldDate();
						}
					});					
				}else{
					aQuery.id(viewHolder.oldDateButton).gone();
				}
				
				if(showTitle){
					aQuery.id(viewHolder.layoutTitle).visible();					
				}else{
					aQuery.id(viewHolder.layoutTitle).gone();
				}


				// Avatars are drawn rounded with radius 66, and a gender-matched preset bitmap is
				// shown until the image loads; gender 0 picks the female preset.
				ImageOptions options = new ImageOptions();
				options.round = 66;				
				if(date.gender==0){
					options.preset=defaultfamanAvatar;
				}else{
					options.preset=defaultmanAvatar;
				}
				// request the 132px variant of the avatar
				String avatarUrl = date.avatar;			
				// For example, a/b/0 becomes a/b/132, and a/b.jpg becomes a/b.jpg!132.
				if (avatarUrl.endsWith("/0")) {
					avatarUrl = avatarUrl.substring(0, avatarUrl.length() - 1) + "132";
				} else {
					avatarUrl += "!132";
				}	
				
				aQuery.id(viewHolder.imageAvatar).image(avatarUrl, options).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});			
				
				
				if(date.gender==0){
					aQuery.id(viewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.female);
					aQuery.id(viewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
				}else{
					aQuery.id(viewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.male);
					aQuery.id(viewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
				}
				
				// The listing is stored in the row's tag so the click reads the row's current data
				// after recycling; the detail screen opens with request code 120 and the listing's
				// DateId.
				aQuery.id(viewHolder.layoutDate).visible().tag(date).clicked(new OnClickListener() {
					@Override
					public void onClick(View v) {
						DateInfo date = (DateInfo) v.getTag();
						startActivityForResult(new Intent(getActivity(), DateDetailActivity.class).putExtra("DateId", date.dateId), 120);
						UmengLog("appointment_detail");						
					}
				});

				aQuery.id(viewHolder.txtNickname).text(date.nickname);
				
				// setCompoundDrawables draws nothing for a drawable without bounds, so each level
				// badge gets bounds equal to its minimum size first.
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
				// The checkUserLevel result picks badge 1–9 to the right of the nickname; any
				// other result sets no badge here.
				switch (checkUserLevel(date.userExp)) {
				case 1:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel1, null);
					break;
				case 2:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel2, null);
					break;
				case 3:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel3, null);
					break;
				case 4:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel4, null);
					break;
				case 5:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel5, null);
					break;
				case 6:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel6, null);
					break;
				case 7:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel7, null);
					break;
				case 8:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel8, null);
					break;
				case 9:
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromel9, null);
					break;	

				default:
					break;
				}			
				
				// For publisherId 100009 the level badge is replaced by the user_level_admin
				// drawable.
				if(date.publisherId==100009){
					Drawable drawable_nromeAd = getResources().getDrawable(R.drawable.user_level_admin);
					drawable_nromeAd.setBounds(0, 0, drawable_nromeAd.getMinimumWidth(), drawable_nromeAd.getMinimumHeight());
					aQuery.id(viewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
				}
				aQuery.id(viewHolder.txtDatetitle).text(date.title);
				aQuery.id(viewHolder.txtRestaurantname).text("餐厅："+date.restName);
				// The time line is 日期：, then month-day, the label from Utils.getDatePlus comparing
				// now with publishTime, then hour:minute, with publishTime read as milliseconds.
				DateFormat df1 = new SimpleDateFormat("MM-dd");
				DateFormat df2 = new SimpleDateFormat(" HH:mm");
				String DateValue = Utils.getDatePlus(new Date(System.currentTimeMillis()), new Date(date.publishTime));
				String timeValue = "日期：" + df1.format(new Date(date.publishTime))+" "+DateValue+ df2.format(new Date(date.publishTime));
				SpannableString sp = new SpannableString(timeValue);
				ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#9ea0a1"));                   
				// Only the first three characters, the label prefix, are greyed.
				sp.setSpan(span, 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				aQuery.id(viewHolder.txtTime).text(sp);
				aQuery.id(viewHolder.txtStatus).gone();
				// Pay types 0–3 each set a grey label; any other value sets no text.
				switch (date.payType) {
				case 0:
					aQuery.id(viewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：我请客");
					break;
				case 1:
					aQuery.id(viewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：你请客");
					break;
				case 2:
					aQuery.id(viewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：AA制");
					break;
				case 3:
					aQuery.id(viewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：男A女免");
					break;					

				default:
					break;
				}
				
				// Limit types 0, 1 and 2 show the invitee count with ladies, men or any gender;
				// any other value sets no text.
				switch (date.limitType) {
				case 0:					
					aQuery.id(viewHolder.txtLimit).text("人数："+date.InviteeNumber+"位 · 女士");
					break;
				case 1:
					aQuery.id(viewHolder.txtLimit).text("人数："+date.InviteeNumber+"位 · 男士");
					break;
				case 2:
					aQuery.id(viewHolder.txtLimit).text("人数："+date.InviteeNumber+"位 · 不限性别");
					break;
				default:
					break;
				}
				
				aQuery.id(viewHolder.txtApply).text(date.applicantCount+" 人参与报名");
				return v;
			}
		}
}
