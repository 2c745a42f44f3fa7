/*
 * Shows a scrolling feed of food-post cards for one of five feed kinds. It also has a menu to
 * switch kinds, a city button and an auto-advancing event banner. init wires the header controls,
 * builds the kind menu from a saved order or a fixed default, and calls initPost last; initPost
 * attaches the swipe-to-refresh and near-bottom paging listeners and schedules the first
 * refreshPost. refreshPost first shows what taker already holds for currentType, then requests
 * page 1 and replaces the shared posts list, while the scroll listener appends later pages using
 * currentPage, maxCardId and hasMore. PostAdapter renders the posts below two fixed rows, and the
 * AMap listener fills the static locations that the request URLs read for their city code.
 */
package com.drameto.snack.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomFriendAuthPopup;
import com.pelrinor.util.CustomImageSpan;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util.CustomTagShowingImageView;
import com.pelrinor.util.UmengFragment;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.CityChoiceActivity;
import com.drameto.snack.DiaryActivity;
import com.drameto.snack.EventActivity;
import com.drameto.snack.PostDetailActivity;
import com.drameto.snack.R;
import com.drameto.snack.SearchRestActivityV2;
import com.drameto.snack.ShareCardTagActivity;
import com.drameto.snack.data.PostTag;
import com.drameto.snack.db.History;
import com.drameto.snack.db.Location;
import com.drameto.snack.db.Post;
import com.drameto.snack.db.Social;
import com.drameto.snack.taker.ResourceTaker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.viewpagerindicator.CirclePageIndicator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state lives in plain fields shared by the menu listeners, the network callbacks and the
 * adapters, all of which run on the UI thread except the banner timer and the tutorial-hiding
 * thread, which hop back to it with runOnUiThread.
 */
public class DiscoverV3Fragment extends UmengFragment {
	
	/**
	 * Root of the inflated layout, kept so onResume can rebuild cQuery against the same view
	 * hierarchy.
	 */
	private View view;

    /**
     * Created and registered in every init call with the app id read from string resources.
     */
    private IWXAPI iwxapi;

    /**
     * Placeholder avatars read from AQuery's image cache in init; getView uses defaultfamanAvatar
     * for postgender 0 and defaultmanAvatar for any other value, both as the preset while loading
     * and as the final image when the avatar URL is empty.
     */
    private Bitmap defaultmanAvatar,defaultImage,defaultfamanAvatar;
    private Bitmap defaultRestImage;
    
    
    /**
     * Badge bitmaps for user levels 1 to 9, picked in getView from checkUserLevel's result; unlike
     * the null-guarded placeholders above they are reloaded on every init.
     */
    private Bitmap expLv1,expLv2,expLv3,expLv4,expLv5,expLv6,expLv7,expLv8,expLv9;
    
    /**
     * Non-null only while an AMap location request is active; getLocation and refreshLocation test
     * it so a second request is not started while one runs, and both mListener and the 15-second
     * watchdogs destroy it and set it back to null.
     */
    private LocationManagerProxy mAMapLocationManager;
    
    /**
     * Inner adapter wrapped by a SwingBottomInAnimationAdapter in initPost; every data change in
     * this class calls notifyDataSetChanged on this object, not on the wrapper.
     */
    private PostAdapter postAdapter;
    /**
     * Starts as "china", the same fallback code the request URLs use when no discover location is
     * set, and is replaced from DISCOVER_LOCATION in init or by onResultFromCityList.
     */
    private String cityCode = "china";
    private int pushPage = -1;
    /**
     * Backing list for rows 2 and later of PostAdapter: refreshPost replaces it with a new list
     * and the load-more callback appends to it, so any code holding an old reference sees stale
     * data after a refresh.
     */
    private List<Post> posts = new ArrayList<>();
    /**
     * Set true after a request completes; the position-1 row inflates the empty-feed placeholder
     * only while this is true and clears it once it has done so.
     */
    private boolean isonAdapter = false;
    
    /**
     * Display width in pixels, read once in init; view sizes are scaled from a 720-pixel design
     * width, e.g. a menu button height of screenWidth*90/720 is 135 px on a 1080-wide screen.
     */
    private int screenWidth;
    /**
     * Reverse geocoder created in init; it must exist before the first location fix arrives,
     * because mListener calls it right after storing MY_LOCATION.
     */
    private GeocodeSearch geocoderSearch;
    /**
     * Gates the add-friend button in getView: the button can show only when this is 0 or 2, and
     * any other value hides it for every row.
     */
    int kind;
    /**
     * Drives the banner's auto-advance; replaced each time row 0 is rendered and cancelled in
     * onDestroyView, so its task no longer posts page changes to a pager whose view is gone.
     */
    private Timer eventTimer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated without attaching; the container attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_discover_v3, container, false);
        // cQuery must exist before init, which reads cached images and wires every header view
        // through it.
        cQuery = new PelrinorQuery(getActivity(), view);

        this.view = view;
        // init runs only after both view and cQuery are set, since it looks up views by id through
        // cQuery.
        init();
        return view;
    }
    
    
    /**
     * No-argument constructor keeps currentType at its "discover_recommend" default; Fragment
     * needs a public no-argument constructor to be re-created by the framework.
     */
    public DiscoverV3Fragment(){
    	
    }
    
    /**
     * Maps a page key to a feed kind; the keys are the same category keys used by the saved menu
     * order in init. A key that matches none of the five checks leaves currentType at its default
     * "discover_recommend".
     */
    public DiscoverV3Fragment(String page) {
    	if(page.equals("recommend")){
    		currentType = "discover_recommend";
    	}
    	if(page.equals("latest")){
    		currentType = "discover_latest";
      	}
    	if(page.equals("city")){
    		currentType = "discover_intra_city";
      	}
    	if(page.equals("friend")){
    		currentType = "discover_friend";
      	}
    	if(page.equals("tucao")){
    		currentType = "discover_tc";
      	}
	}
    
    @Override
    public void onResume() {
    	super.onResume();
    	// cQuery is rebuilt here only if it is null, bound to the activity and the view stored by
    	// onCreateView.
    	if(cQuery==null){
    		cQuery = new PelrinorQuery(getActivity(),view);
    	}
    }

    @Override
    public void onDestroyView() {
    	// Stops the banner timer before the view goes away; its task posts page changes to a pager
    	// inside that view.
    	if (eventTimer != null) {
    		eventTimer.cancel();
    		eventTimer = null;
    	}
    	super.onDestroyView();
    }
    


    /**
     * Sets up the header (city button, search button, title toggle, kind menu), the cached bitmaps
     * and the geocoder, then calls initPost last, because initPost attaches listeners to the list
     * and swipe views and schedules the first load.
     */
    private void init() {
        // Placeholders are loaded only when still null, so a recreated view on the same fragment
        // instance keeps the bitmaps it already has.
        if (defaultImage == null) {
            defaultImage = cQuery.getCachedImage(R.drawable.default_photo);
        }
        
        if (defaultmanAvatar == null) {
        	defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);
        }
        if (defaultfamanAvatar == null){
        	defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
        }
        if(defaultRestImage==null){
        	defaultRestImage = cQuery.getCachedImage(R.drawable.rest_default);
        }
    	
    	 // Level badges are read from AQuery's cache of drawable resources, keyed by resource id.
    	 expLv1 =  cQuery.getCachedImage(R.drawable.user_level1);
		 expLv2 =  cQuery.getCachedImage(R.drawable.user_level2);
		 expLv3 =  cQuery.getCachedImage(R.drawable.user_level3);
		 expLv4 =  cQuery.getCachedImage(R.drawable.user_level4);
		 expLv5 =  cQuery.getCachedImage(R.drawable.user_level5);
		 expLv6 =  cQuery.getCachedImage(R.drawable.user_level6);
		 expLv7 =  cQuery.getCachedImage(R.drawable.user_level7);
		 expLv8 =  cQuery.getCachedImage(R.drawable.user_level8);
		 expLv9 =  cQuery.getCachedImage(R.drawable.user_level9);
		 
		 // Read through Display.getWidth; all later scaling in menus, tags and comment icons uses
		 // this value.
		 screenWidth = getActivity().getWindowManager().getDefaultDisplay().getWidth();
		 
		 Log.i(getClass().getName(), "checkpoint 3");
		 iwxapi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_id), true);
		 iwxapi.registerApp(getString(R.string.wechat_id));

		Log.i(getClass().getName(), "checkpoint 5");
		
		        // When a city was chosen before, its code replaces the default and the button
		        // shows its name with every occurrence of the given character removed and then cut
		        // to four characters; otherwise a fixed label is shown.
		        if (ResourceTaker.DISCOVER_LOCATION != null) {
		            cityCode = ResourceTaker.DISCOVER_LOCATION.cityCode;
		            
		            String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市","");
		            	// Example: a five-character name becomes its first four characters, while
		            	// a name of four or fewer characters is kept whole.
		            	if(btncityname.length()>4){
		            		btncityname = btncityname.substring(0, 4);
		            	}
		            	
						cQuery.id(R.id.btnCity).text(btncityname);
		            
		        } else {
		            cQuery.id(R.id.btnCity).text("全国");
		        }
		        
		        // Opens city selection with request code 118; the picker receives the device's own
		        // city code when MY_LOCATION exists, or a fixed placeholder string while location
		        // is still pending.
		        cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						UmengLog("yeye_message_city_choice");
						if(ResourceTaker.MY_LOCATION!=null){
							startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class)
							.putExtra("formdiscover", true).putExtra("ChangeType", "Discover")
							.putExtra("city_code",ResourceTaker.MY_LOCATION.cityCode),118);
						}else{
							startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class)
							.putExtra("formdiscover", true).putExtra("ChangeType", "Discover")
							.putExtra("city_code","定位中"),118);
						}
						
					}
				});
				
				// Logs an analytics event and opens the keyword search screen; no result is
				// expected back.
				cQuery.id(R.id.search_mode_btn).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						MobclickAgent.onEvent(getActivity(), "search_keyword_search");
						startActivity(new Intent(getActivity(),SearchRestActivityV2.class));
						
					}
				});
				
				Log.i(getClass().getName(), "checkpoint 6");
				
				
        if (pushPage != -1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            }, 500);
        }

        cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(ResourceTaker.MY_LOCATION!=null){
					startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class)
					.putExtra("formdiscover", true).putExtra("ChangeType", "Discover")
					.putExtra("city_code",ResourceTaker.MY_LOCATION.cityCode),118);
				}else{
					startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class)
					.putExtra("formdiscover", true).putExtra("ChangeType", "Discover")
					.putExtra("city_code","定位中"),118);
				}
			}
		});
		
        // The listener is attached here, before any location fix, so reverse-geocode results
        // started by mListener reach geoListener.
        geocoderSearch = new GeocodeSearch(getActivity());
        geocoderSearch.setOnGeocodeSearchListener(geoListener);
        
        // Toggles the kind menu and flips the title's right-hand arrow drawable to match the
        // menu's new state; the menu buttons below always close it and reset the arrow to the down
        // form.
        cQuery.id(R.id.txtTitle).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(cQuery.id(R.id.layoutSwitchType).getVisibility()==View.VISIBLE){
					
					cQuery.id(R.id.layoutSwitchType).gone();
					cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
				}else {
					
					cQuery.id(R.id.layoutSwitchType).visible();
					cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_chang_up, 0);
				}
			}
		});
        
        ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).removeAllViews();
		 // Title starts as the label of the kind chosen by the constructor; the five checks are
		 // exclusive because currentType holds a single value.
		 if(currentType.equals("discover_recommend")){
			 cQuery.id(R.id.txtTitle).text("推荐");
		 }
		 if(currentType.equals("discover_latest")){
			 cQuery.id(R.id.txtTitle).text("最新");
		 }
		 if(currentType.equals("discover_intra_city")){
			 cQuery.id(R.id.txtTitle).text("同城");
		 }
		 if(currentType.equals("discover_friend")){
			 cQuery.id(R.id.txtTitle).text("好友");
		 }
		 
		 if(currentType.equals("discover_tc")){
			 cQuery.id(R.id.txtTitle).text("吐嘈");
		 }
        // The saved menu order is a comma-separated list of "category|name" entries; when the
        // preference is absent, a fixed five-entry menu is built instead.
        String listStr = mCallback.getSharedPreferences().getString("discover_list_order", null);
		Log.i(getClass().getName(), "list string: " + listStr);
		
		// Default menu order is recommend, friend, latest, intra-city and tucao, each a borderless
		// button followed by a one-pixel grey divider, except after the last button.
		if(listStr==null){
			 //推荐
			 View vRecommend = new View(getActivity());
				vRecommend.setBackgroundColor(Color.parseColor("#C4C4C4"));
				// This one LayoutParams object is shared by all four dividers in this branch: one
				// pixel high with 10-pixel side margins, so changing it changes every divider.
				LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
				params.setMargins(10, 0, 10, 0);
				vRecommend.setLayoutParams(params);
			
				Button buttonRecommend = new Button(getActivity());
				buttonRecommend.setTextSize(18);
				buttonRecommend.setTextColor(Color.parseColor("#626262"));
				buttonRecommend.setBackgroundResource(0);
				// Example: at 720 px width each menu button is 90 px tall, at 1080 px it is 135
				// px.
				buttonRecommend.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,screenWidth * 90/720));
				buttonRecommend.setText("推荐    ");
				
			 // Each menu button hides the menu, resets the arrow, turns the refresh spinner on,
			 // switches currentType and the title, then reloads; refreshPost's callback turns the
			 // spinner off.
			 buttonRecommend.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							cQuery.id(R.id.layoutSwitchType).gone();
							cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							
							((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
							// currentType must be set before refreshPost, which picks both its
							// cached posts and its endpoint from it.
							currentType = "discover_recommend";
							cQuery.id(R.id.txtTitle).text("推荐");
						refreshPost();
						
					}
				});
				
			 
			 ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonRecommend);
		     ((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(vRecommend);
		     
		     //好友
		     Button buttonFriend = new Button(getActivity());
		     buttonFriend.setTextSize(18);
		     buttonFriend.setTextColor(Color.parseColor("#626262"));
		     buttonFriend.setBackgroundResource(0);
		     buttonFriend.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,screenWidth * 90/720));
		     buttonFriend.setText("好友    ");
				
		     buttonFriend.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							cQuery.id(R.id.layoutSwitchType).gone();
							cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							
							((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
							currentType = "discover_friend";
							cQuery.id(R.id.txtTitle).text("好友");
						refreshPost();
						
					}
				});
				 
		     
		     
		     View vFriend = new View(getActivity());
		     vFriend.setBackgroundColor(Color.parseColor("#C4C4C4"));
		     vFriend.setLayoutParams(params);
		     
		     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonFriend);
		     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(vFriend);
		     
		     //最新
		     
		     Button buttonLatest = new Button(getActivity());
		     buttonLatest.setTextSize(18);
		     buttonLatest.setTextColor(Color.parseColor("#626262"));
		     buttonLatest.setBackgroundResource(0);
		     buttonLatest.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,screenWidth * 90/720));
		     buttonLatest.setText("最新    ");
				
		     buttonLatest.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							cQuery.id(R.id.layoutSwitchType).gone();
							cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							
							((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
							currentType = "discover_latest";
							cQuery.id(R.id.txtTitle).text("最新");
						refreshPost();
						
					}
				});
		     
		     View vLatest = new View(getActivity());
		     vLatest.setBackgroundColor(Color.parseColor("#C4C4C4"));
		     vLatest.setLayoutParams(params);
		     
		     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonLatest);
		     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(vLatest);
		     
		     

		     Button buttonIntraCity = new Button(getActivity());
		     buttonIntraCity.setTextSize(18);
		     buttonIntraCity.setTextColor(Color.parseColor("#626262"));
		     buttonIntraCity.setBackgroundResource(0);
		     buttonIntraCity.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,screenWidth * 90/720));
		     buttonIntraCity.setText("同城    ");
				
		     buttonIntraCity.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							cQuery.id(R.id.layoutSwitchType).gone();
							cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							
							((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
							currentType = "discover_intra_city";
							cQuery.id(R.id.txtTitle).text("同城");
						refreshPost();
						
					}
				});
		     
		     View vIntraCity = new View(getActivity());
		     vIntraCity.setBackgroundColor(Color.parseColor("#C4C4C4"));
		     vIntraCity.setLayoutParams(params);
		     
		     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonIntraCity);
		     ((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(vIntraCity);
		     
		     Button buttonTC = new Button(getActivity());
		     buttonTC.setTextSize(18);
		     buttonTC.setTextColor(Color.parseColor("#626262"));
		     buttonTC.setBackgroundResource(0);
		     buttonTC.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,screenWidth * 90/720));
		     buttonTC.setText("吐嘈    ");
				
		     buttonTC.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							cQuery.id(R.id.layoutSwitchType).gone();
							cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							
							((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
							currentType = "discover_tc";
							cQuery.id(R.id.txtTitle).text("吐嘈");
						refreshPost();
						
					}
				});
				
		   
		   
		     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonTC);
		     
		}else {

			// stored order: comma separated "category|name" entries
			String[] lists = listStr.split(",");
			// Each saved entry becomes one button: the part before "|" picks the feed kind and the
			// part after is both the button text and the title shown after a tap.
			for(int i=0;i<lists.length;i++){
				
				String list = lists[i];
				String[] names = list.split("\\|");
				// Example: an entry "city|X" makes a button labelled X that switches to
				// discover_intra_city and sets the title to X.
				final String category = names[0];
				final String name = names[1];
				Button button = new Button(getActivity());
				button.setTextSize(18);
				button.setTextColor(Color.parseColor("#626262"));
				button.setBackgroundResource(0);
				button.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,screenWidth * 90/720));
				button.setText(name+"    ");
				
				button.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
							cQuery.id(R.id.layoutSwitchType).gone();
							cQuery.id(R.id.txtTitle).getTextView().setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.city_change_down, 0);
							
							((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
							
							// Each known category also logs its own analytics event; an unknown
							// category falls back to the recommend feed, logs nothing and still
							// uses the saved name as title.
							if(category.equals("recommend")){
								UmengLog("yeye_recommend");
								currentType = "discover_recommend";
							}else if(category.equals("latest")){
								UmengLog("yeye_latest");
								currentType = "discover_latest";
							}else if(category.equals("city")){
								UmengLog("yeye_intra_city");
								currentType = "discover_intra_city";
							}else if(category.equals("friend")){
								UmengLog("yeye_friend");
								currentType = "discover_friend";
							}else if(category.equals("tucao")){
								UmengLog("yeye_tc");
								currentType = "discover_tc";
							}else{
								currentType = "discover_recommend";
							}
							// Title comes from the saved name, not from a fixed label, so a custom
							// order can rename the kinds.
							cQuery.id(R.id.txtTitle).text(name);
						refreshPost();
						
					}
				});
			
				((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(button);
				// Dividers go only between entries, so n entries produce n-1 dividers, each with
				// its own LayoutParams.
				if(i!=lists.length-1){
					View vLatest = new View(getActivity());
				     vLatest.setBackgroundColor(Color.parseColor("#C4C4C4"));
				     LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, 1);
						params.setMargins(10, 0, 10, 0);
						vLatest.setLayoutParams(params);
				     ((LinearLayout) cQuery.id(R.id.layoutSwitchType).getView()).addView(vLatest);
				}
			}
			
		
		}
		
		
        Log.i(getClass().getName(), "checkpoint 7");

        // Runs last, once the header and menu exist and currentType is final for the first load.
        initPost();
    }

 

    public void onResultFromShareCard() {
    }

    public void onResultFromDeleteCard() {
    }

    /**
     * Applies a city picked in the city chooser: updates cityCode and the button label with the
     * same trimming as init, and stores a new DISCOVER_LOCATION. The recommend, friend and latest
     * URLs read it for city_code on their next request; this method does not reload the feed
     * itself.
     */
    public void onResultFromCityList(String cityCode) {
        this.cityCode = cityCode;
        
        String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市","");
    	if(btncityname.length()>4){
    		btncityname = btncityname.substring(0, 4);
    	}
        cQuery.id(R.id.btnCity).text(btncityname);
        
        // Only name and code are set on the new location; lat, lon and address keep whatever
        // defaults Location has.
        Location location = new Location();
        location.cityName = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市","");
        location.cityCode = cityCode;
        ResourceTaker.DISCOVER_LOCATION = location;
    }

    public void onResultFromPostDetial(int cardindex, Post post) {
    }



    /**
     * Starts a one-shot AMap request only when no location was ever stored and no request is
     * active, asking for updates every 5000 ms or 10 m; mListener tears the manager down after the
     * first fix. A 15-second watchdog tears it down instead if LOCATION is still null and shows a
     * retry dialog.
     */
    public void getLocation() {
        if (ResourceTaker.LOCATION == null) {
            // Records when this location attempt started.
            lastLocationUpdateTime = new Date().getTime();
            Log.i(getClass().getName(), "no location, get from AMAP");
            if (mAMapLocationManager == null) {
                Log.i(getClass().getName(), "manager null, do get location");
                mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
                mAMapLocationManager.requestLocationUpdates(
                        "lbs", 5000, 10, mListener);
                // Watchdog: after 15000 ms it checks LOCATION again, so a fix that arrived in time
                // makes it do nothing.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (ResourceTaker.LOCATION == null) {
                            if (mAMapLocationManager != null) {
                                mAMapLocationManager.removeUpdates(mListener);
                                mAMapLocationManager.destory();
                                mAMapLocationManager = null;
                            }

                            // Any exception while building or showing the dialog is swallowed, so
                            // the watchdog ends quietly when the dialog cannot be shown.
                            try{
	                            new CustomPopupDialog(getActivity()).
	                                setContent("定位超时，点击重试！")
	                                .setFirstButton(getString(R.string.setting_logout_cancel), new OnClickListener() {
	
	                                    @Override
	                                    public void onClick(View v) {
	                                    }
	                                }).setSecondButton("定位", new OnClickListener() {
									
									@Override
									public void onClick(View arg0) {
										// Retry runs the whole request again, including a fresh
										// watchdog, since the manager was set to null above.
										getLocation();
									}
								}).show();
                            }catch(Exception e){

                            }
                        }
                    }
                }, 15000);
            }
        }
    }



    /**
     * Like getLocation but without the LOCATION check and without a retry dialog: it requests a
     * fix whenever no request is active, and the 15-second watchdog only tears the manager down
     * when LOCATION is still null.
     */
    public void refreshLocation() {
        Log.i(getClass().getName(), "refresh location, get from AMAP");
        
        if (mAMapLocationManager == null) {
            mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
            mAMapLocationManager.requestLocationUpdates(
                    "lbs", 5000, 10, mListener);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (ResourceTaker.LOCATION == null) {
                        if (mAMapLocationManager != null) {
                            mAMapLocationManager.removeUpdates(mListener);
                            mAMapLocationManager.destory();
                            mAMapLocationManager = null;
                        }

                    }
                }
            }, 15000);
        }
    }
    
    /**
     * Hides the want-eat tutorial overlay remembered in layout_wantturil, if any, before another
     * one is shown.
     */
    private void clearalltruile(){
    	
    	if(layout_wantturil!=null){
    		layout_wantturil.setVisibility(View.GONE);
    	}
    }

    /**
     * Builds a new PostAdapter, configures the swipe container and the paging scroll listener,
     * installs the animated adapter on the list and schedules the first refreshPost 300 ms later.
     */
    private void initPost() {
    	// Cleared so the placeholder row stays blank until the first response arrives.
    	isonAdapter=false;
        postAdapter = new PostAdapter();

        Log.i(getClass().getName(), "init recommend");

        ((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setColorSchemeColors(Color.parseColor("#ea5b44"));
        // Setup refresh listener which triggers new data loading
        ((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
        ((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reloads page 1 of the current kind; the swipe layout's own
                // spinner is already showing, and the refresh callback stops it.
                refreshPost();
            }
        });


        // Paging listener: a near-bottom scroll loads the next page for the current kind and
        // appends it.
        cQuery.id(R.id.lvDiscover).scrolled(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                // Fires when the first visible row is two short of the total, and the total
                // includes the two header rows: e.g. 15 posts give 17 rows, so paging starts when
                // row 15 is the first visible. isLoadingMore blocks repeats until the callback
                // clears it, and hasMore stops paging after a short page.
                if (firstVisibleItem == totalItemCount - 2) {
                    if (!isLoadingMore && hasMore) {
                    	isLoadingMore = true;
                        // Page number moves forward before the request is sent.
                        currentPage++;

                        // When no cursor has been tracked yet, it is rebuilt from the loaded
                        // posts; only posts with a recommendId in the recommend feed contribute,
                        // taking recommendId if it is larger, otherwise cardId if that is larger.
                        if(maxCardId==0){
                            for (Post post : posts) {
                                if (post == null) {
                                    continue;
                                }
                                if (post.recommendId != null && currentType.equals("discover_recommend")) {
                                    if (post.recommendId > maxCardId) {
                                        maxCardId = post.recommendId;
                                    } else if (post.cardId > maxCardId) {
                                        maxCardId = post.cardId;
                                    }
                                }
                            }
                        }

                        // Each kind has its own endpoint and cursor parameter. intra-city reads
                        // MY_LOCATION for city_code; recommend, friend and latest read
                        // DISCOVER_LOCATION; tucao sends no city code. A missing location falls
                        // back to "china", and an unmatched kind leaves url empty.
                        String url = "";
                        if(currentType.equals("discover_recommend")){
                            url = ResourceTaker.getDiscoverRecommendV2URL() + "?page=" + currentPage
                                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                                    + "&purpose=load_more"
                                    + "&last_receive_recommend_id=" + maxCardId
                                    + (ResourceTaker.DISCOVER_LOCATION != null ? "&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode : "&city_code=china");
                        }else if(currentType.equals("discover_friend")){
                            url = ResourceTaker.getDiscoverFriendsV2URL() + "?page=" + currentPage
                                    + "&last_receive_circle_id=" + maxCardId
                                    + "&purpose=load_more"
                                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                                    + (ResourceTaker.DISCOVER_LOCATION != null ? "&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode : "&city_code=china");
                        } else if(currentType.equals("discover_latest")){
                            url = ResourceTaker.getDiscoverLatestV2URL() + "?page=" + currentPage
                                    + "&last_receive_card_id=" + maxCardId
                                    + "&purpose=load_more"
                                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                                    + (ResourceTaker.DISCOVER_LOCATION != null ? "&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode : "&city_code=china");
                        }else if(currentType.equals("discover_intra_city")){
                            url = ResourceTaker.getIntraCityURL() + "?page=" + currentPage
                                    + "&last_receive_card_id=" + maxCardId
                                    + "&purpose=load_more"
                                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                                    + (ResourceTaker.MY_LOCATION != null ? "&city_code=" + ResourceTaker.MY_LOCATION.cityCode : "&city_code=china");
                        }else if(currentType.equals("discover_tc")){
                        	url = ResourceTaker.getTCURL() + "?page=" + currentPage
                                    + "&last_receive_card_id=" + maxCardId
                                    + "&purpose=load_more"
                                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
                        }

                        Log.i(getClass().getName(), "url=" + url);
                       
                        cQuery.ajax(url, JSONObject.class,new AjaxCallback<JSONObject>(){

							@Override
							public void callback(String url, JSONObject object,
									AjaxStatus status) {
								// A null response (a network failure) and a JSON error show the
								// same error popup for 1500 ms; a result_code other than 1 shows
								// nothing and leaves the list unchanged.
								if (object != null) {
		                            try {
		                                if (object.getInt("result_code") == 1) {

		                                    // New posts are appended after the current ones; the
		                                    // list object stays the same, so notifying the adapter
		                                    // is enough.
		                                    List<Post> newPosts = new ResourceTaker(getActivity()).getPostInJSONV2(object);
		                                    posts.addAll(newPosts);


		                                    for (Post post : newPosts) {
		                                        // Only the recommend feed moves the cursor; for a
		                                        // post, recommendId is compared first and cardId
		                                        // only when recommendId was not larger.
		                                        if(currentType.equals("discover_recommend")){
			                                        if (post.recommendId > maxCardId) {
			                                            maxCardId = post.recommendId;
			                                        } else if (post.cardId > maxCardId) {
			                                            maxCardId = post.cardId;
			                                        }
		                                        }
		                                    }

		                                    // Paging ends when received plus skipped items fall
		                                    // short of the page size, which is 15 unless the
		                                    // response gives one: e.g. 10 cards and 3 skipped make
		                                    // 13 < 15, so hasMore becomes false.
		                                    int card_num = newPosts.size();
		                                    int skip_num = object.getInt("skip_item_count");
		                                    int page_size = object.has("page_size") ? object.getInt("page_size") : 15;

		                                    if (card_num + skip_num < page_size) {
		                                        Log.i(getClass().getName(), "no more cards");
		                                        hasMore = false;
		                                    }
		                                    
		                                    
		                                    isonAdapter=true;
		                                    // Marks a completed request for the placeholder row
		                                    // and redraws the appended rows.
		                                    postAdapter.notifyDataSetChanged();
		                                }
		                            } catch (JSONException e) {
		                                e.printStackTrace();
		                                new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error))
		                                .setIcon(R.drawable.warning).show(1500);
		                            }
		                        } else {
		                            new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error))
		                            .setIcon(R.drawable.warning).show(1500);
		                        }
		                        // Cleared on every outcome, so the next near-bottom scroll can
		                        // request again even after a failure.
		                        isLoadingMore = false;
								
							}
                        	
                        });

                    }
                }
            }
        });
        // The animation adapter wraps PostAdapter, and rows swing in from the bottom with a 300 ms
        // initial delay.
        SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(postAdapter);
        animationAdapter.setInitialDelayMillis(300);
        // The wrapper needs the list view itself to run its animations, so it is set before the
        // adapter is installed.
        animationAdapter.setAbsListView((ListView) (cQuery.id(R.id.lvDiscover)).getView());

        cQuery.id(R.id.lvDiscover).adapter(animationAdapter);

        //get recommend by category
        
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first load runs 300 ms after setup.
                refreshPost();
            }
        }, 300);

    }

    /**
     * Reloads page 1 of currentType: it shows what taker holds for that kind at once and scrolls
     * to the top, then requests the server and replaces posts with the reply. It also decides
     * whether to force the spinner and whether to ask for a location first.
     */
    private void refreshPost() {
        // Cached posts for the kind are shown before the network reply, so switching kinds is not
        // blank while loading.
        posts = taker.getPostInListTest(currentType);

        postAdapter.notifyDataSetChanged();

        // Scrolls to the top so the refreshed page starts at the banner.
        cQuery.id(R.id.lvDiscover).getListView().setSelection(0);

        // The spinner is forced on when the last refresh was at least 300000 ms ago (3600/12*1000,
        // five minutes) or when nothing is cached, and lastRefreshTime[0] is then reset to now.
        if ((new Date().getTime() - lastRefreshTime[0] >= 3600 / 12 * 1000) || (posts.size() == 0)) {
            Log.i(getClass().getName(), "init recommend refresh post");

            // Any exception from posting to the UI thread is swallowed, so a failure here does not
            // stop the request below.
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
                    }
                });
            } catch (Exception e) {
               
            }
           
            lastRefreshTime[0] = new Date().getTime();
        }
        // A location is requested when no own location is known, or when it is known and its code
        // is not "china"; getLocation itself does nothing once LOCATION is set.
        if(ResourceTaker.MY_LOCATION == null || !ResourceTaker.MY_LOCATION.cityCode.equals("china")){
            getLocation();
        }


        // A refresh always restarts at page 1 and sends a cursor id of 0, unlike load more, which
        // sends maxCardId.
        currentPage = 1;

        String url = "";
        if(currentType.equals("discover_recommend")){
            url = ResourceTaker.getDiscoverRecommendV2URL() + "?page=" + currentPage
                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                    + "&purpose=refresh"
                    + "&last_receive_recommend_id=0"
                    + (ResourceTaker.DISCOVER_LOCATION != null ? "&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode : "&city_code=china");
        }else if(currentType.equals("discover_friend")){
            url = ResourceTaker.getDiscoverFriendsV2URL() + "?page=" + 1
                    + "&last_receive_circle_id=0"
                    + "&purpose=refresh"
                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                    + (ResourceTaker.DISCOVER_LOCATION != null ? "&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode : "&city_code=china");
        } else if(currentType.equals("discover_latest")){
            url = ResourceTaker.getDiscoverLatestV2URL() + "?page=" + currentPage
                    + "&purpose=refresh"
                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                    + "&last_receive_card_id=0"
                    + (ResourceTaker.DISCOVER_LOCATION != null ? "&city_code=" + ResourceTaker.DISCOVER_LOCATION.cityCode : "&city_code=china");
        }else if(currentType.equals("discover_intra_city")){
            url = ResourceTaker.getIntraCityURL() + "?page=" + currentPage
                   + "&last_receive_card_id=0"
                    + "&purpose=refresh"
                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "")
                    + (ResourceTaker.MY_LOCATION != null ? "&city_code=" + ResourceTaker.MY_LOCATION.cityCode : "&city_code=china");
        }else if(currentType.equals("discover_tc")){
        	url = ResourceTaker.getTCURL() + "?page=" + currentPage
                    + "&last_receive_card_id=0"
                    + "&purpose=refresh"
                    + (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
        }

        Log.i(getClass().getName(), "url=" + url);
       
        cQuery.ajax(url, JSONObject.class,new AjaxCallback<JSONObject>(){

			@Override
			public void callback(String url, JSONObject object,
					AjaxStatus status) {
				// Success, a JSON error and a null reply each set isonAdapter and notify the
				// adapter; a result_code other than 1 does neither. The spinner is stopped in
				// every case at the end.
				if (object != null) {
                    try {
                        if (object.getInt("result_code") == 1) {
                            Log.i(getClass().getName(), "start decode json and save into db");
                            // taker builds the new list for this kind from the response; it
                            // replaces posts instead of merging with the cached list shown before.
                            posts = taker.refreshPostsV3(object,currentType);
                            
                            // isdatenull records whether this refresh returned any posts; the
                            // position-1 row reads it.
                            if(posts.size()>0){
                            	isdatenull=true;
                            }else {
								isdatenull=false;
							}
                            

                            Log.i(getClass().getName(), "posts size " + posts.size());

                            // Stores the time of this successful refresh under the given
                            // preference key.
                            SharedPreferences sp = mCallback.getSharedPreferences();
                            SharedPreferences.Editor editor = sp.edit();
                            editor.putLong("discover_recommnet_update", new Date().getTime());
                            editor.commit();

                            // At least 12 received-plus-skipped items mean another page may exist:
                            // e.g. 8 posts and 2 skipped give 10, so paging stays off until the
                            // next refresh.
                            hasMore = posts.size() + object.getInt("skip_item_count") >= 12;

                            // For the recommend feed only, maxCardId tracks the highest id seen,
                            // e.g. with maxCardId 50, a post with recommendId 40 and cardId 60
                            // moves it to 60.
                            for (Post post : posts) {
                            	if(currentType.equals("discover_recommend")){
	                                if (post.recommendId > maxCardId) {
	                                    maxCardId = post.recommendId;
	                                } else if (post.cardId > maxCardId) {
	                                    maxCardId = post.cardId;
	                                }
                            	}
                            }
                           
                            isonAdapter=true;
                            postAdapter.notifyDataSetChanged();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Parse failure shows the error popup and still redraws, so the cached
                        // posts stay visible.
                        new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error))
                        .setIcon(R.drawable.warning).show(1500);
                        
                        isonAdapter=true;
                        postAdapter.notifyDataSetChanged();
                    }
                } else {
                    new CustomPopupNoButton(getActivity()).setContent(getString(R.string.circle_refresh_error))
                    .setIcon(R.drawable.warning).show(1500);
                    
                    isonAdapter=true;
                    postAdapter.notifyDataSetChanged();
                }

                ((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
				
			}
        	
        });
        
       

    }
    
    /**
     * Guards paging: set before a load-more request and cleared in its callback.
     */
    private boolean isLoadingMore = false;
    /**
     * Cursor sent by load more; it only grows, and only from recommend-feed posts.
     */
    private int maxCardId = 0;

    
    /**
     * Page index sent by load more; refreshPost resets it to 1 and each load more increments it
     * before sending.
     */
    private int currentPage=1;
    /**
     * Row position where the want-eat tutorial should appear; -1 means none is pending.
     */
    private int wanteattruile = -1;
    
    /**
     * Tutorial overlay currently shown, kept so clearalltruile and the hide thread can reach it.
     */
    private  FrameLayout layout_wantturil ;
    /**
     * Cleared when a page comes back short; refreshPost recomputes it from the first page.
     */
    private boolean hasMore = true;
    
    /**
     * One of the five kind keys, set by the constructor or the menu; it selects the endpoint, the
     * title and the badge logic in getView.
     */
    private String currentType = "discover_recommend";//recommend friend
    
    private boolean isnetwordError = false;
    /**
     * True when the last successful refresh returned at least one post.
     */
    private boolean isdatenull = false;
    
    /**
     * Only the AMapLocation callback does work; the four other overrides are empty.
     */
    private AMapLocationListener mListener = new AMapLocationListener() {

        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            Location location = new Location();
            location.lat = aMapLocation.getLatitude();
            location.lon = aMapLocation.getLongitude();
            location.cityName = aMapLocation.getCity();
            // City code is looked up from the city name the fix reports.
            location.cityCode = new ResourceTaker(getActivity()).searchCityCode(location.cityName);

            // LOCATION keeps the first fix ever, while MY_LOCATION is overwritten by each fix.
            if (ResourceTaker.LOCATION == null) {
                ResourceTaker.LOCATION = location;
            }

            ResourceTaker.MY_LOCATION = location;

  
            // One fix is enough: the manager is removed and destroyed, so a new fix needs another
            // getLocation or refreshLocation call.
            if (mAMapLocationManager != null) {
                mAMapLocationManager.removeUpdates(mListener);
                mAMapLocationManager.destory();
            }
            mAMapLocationManager = null;
            
        	 // Starts an asynchronous reverse geocode around the fix with a 2000 m radius and the
        	 // "autonavi" coordinate type; geoListener stores the resulting address.
        	 if(ResourceTaker.MY_LOCATION!=null){
     	        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon),
     	                2000, "autonavi");
     	        geocoderSearch.getFromLocationAsyn(query);
             }
        	 

        }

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
     * Receives reverse-geocode results for the fixes started in mListener.
     */
    private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {

        @Override
        public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
            //解析result获取地址描述信息
            if (rCode == 0) {
                // Only a zero rCode with a non-null formatted address updates MY_LOCATION.address;
                // other results are ignored.
                if (result != null && result.getRegeocodeAddress() != null
                        && result.getRegeocodeAddress().getFormatAddress() != null) {

                    ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();

                }
            }
        }

        @Override
        public void onGeocodeSearched(GeocodeResult result, int rCode) {
        	aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
        }

    };

    /**
     * Row 0 is the event banner, row 1 the empty-feed placeholder, and each row i from 2 on shows
     * posts.get(i - 2).
     */
    class PostAdapter extends BaseAdapter {

        // the first two rows are the event banner and the empty-list placeholder
        @Override
        public int getCount() {
            // Two extra rows, so even an empty feed has 2 rows.
            return posts.size()+2;
        }

        @Override
        public Object getItem(int i) {
            // Header rows have no item, and their ids are -2 and -1.
            return i < 2 ? null : posts.get(i - 2);
        }

        @Override
        public long getItemId(int i) {
            return i - 2;
        }

        /**
         * Post rows reuse a recycled view and its PostViewHolder, then set every field from the
         * post; rows 0 and 1 build a new view on every call and ignore the recycled one.
         */
        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            PostViewHolder holder;
            // All child views of a post row are looked up once, at inflation, and kept in a
            // PostViewHolder stored as the view's tag.
            if (position > 1) {
                if (view == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);
                    holder = new PostViewHolder();
                    holder.cardAvatar = (ImageView) view.findViewById(R.id.card_avatar);
                    holder.layout_PostComment_tutorial=(FrameLayout) view.findViewById(R.id.layout_PostComment_tutorial);
                    
                    holder.btnMore=(ImageButton) view.findViewById(R.id.btnMore);
                    holder.layoutMore=(LinearLayout) view.findViewById(R.id.layoutMore);
                    
                    holder.cardNickName = (TextView) view.findViewById(R.id.card_nick_name);
                    holder.txtOwnerComment = (TextView) view.findViewById(R.id.txtOwnerComment);
                    
                    holder.layoutUserInfo = (LinearLayout) view.findViewById(R.id.layoutUserInfo);
                    holder.txtTime = (TextView) view.findViewById(R.id.txtTime);
                    holder.cardLaber = (ImageView) view.findViewById(R.id.card_laber);
                    holder.textViewOwnerComment = (TextView)view.findViewById(R.id.textview_ownercomment);
                  holder.textcomment_relativeLayout= (RelativeLayout)view.findViewById(R.id.layout_showoff_comment);
                    holder.imageOwercommentline=(ImageView)view.findViewById(R.id.iamge_comment_line);
                    holder.imageViewCommentDrive=(ImageView)view.findViewById(R.id.imageview_comment_drive);

                    
                    holder.dividerWant = (ImageView) view.findViewById(R.id.dividerWant);
                    holder.layoutWant = (LinearLayout) view.findViewById(R.id.layoutWant);
                    holder.layoutScore = (LinearLayout) view.findViewById(R.id.layoutScore);
                   
                    holder.btnLike = (Button) view.findViewById(R.id.btnLike);
                    holder.btnComment=(Button)view.findViewById(R.id.btn_comment);
                    holder.LayoutRestname=(FrameLayout) view.findViewById(R.id.layout_restname);
                    holder.layoutadeaTutorial=(FrameLayout)view.findViewById(R.id.layout_hadeat_tutorial);
                    holder.layoutanteaTutorial=(FrameLayout)view.findViewById(R.id.layout_wanteat_tutorial);
                    holder.btnShare=(Button)view.findViewById(R.id.btnShare);
                    holder.txtTimeType = (TextView) view.findViewById(R.id.txttimetype);
                    holder.imgType = (ImageView) view.findViewById(R.id.imgType);
                    holder.btnAddFriend = (Button) view.findViewById(R.id.btnAddFriend);
                    holder.btnDetail = (Button) view.findViewById(R.id.btnDetail);
                    
                    holder.imgDish = (CustomTagShowingImageView) view.findViewById(R.id.imgDish);
                    holder.imageuserlevel = (ImageView) view.findViewById(R.id.image_userlevel);

                    view.setTag(holder);
                } else {
                    holder = (PostViewHolder) view.getTag();
                }

                if (holder == null) {
                    view = getActivity().getLayoutInflater().inflate(R.layout.item_dish_card_v3, null, false);
                    holder = new PostViewHolder();
                    holder.cardAvatar = (ImageView) view.findViewById(R.id.card_avatar);
                    holder.layout_PostComment_tutorial=(FrameLayout) view.findViewById(R.id.layout_PostComment_tutorial);
                    
                    holder.btnMore=(ImageButton) view.findViewById(R.id.btnMore);
                    holder.layoutMore=(LinearLayout) view.findViewById(R.id.layoutMore);
                    
                    holder.cardNickName = (TextView) view.findViewById(R.id.card_nick_name);
                    holder.txtOwnerComment = (TextView) view.findViewById(R.id.txtOwnerComment);
                    
                    holder.imageOwercommentline=(ImageView)view.findViewById(R.id.iamge_comment_line);
                    
                    holder.layoutUserInfo = (LinearLayout) view.findViewById(R.id.layoutUserInfo);
                    holder.txtTime = (TextView) view.findViewById(R.id.txtTime);
                    holder.cardLaber = (ImageView) view.findViewById(R.id.card_laber);
                    holder.textViewOwnerComment = (TextView)view.findViewById(R.id.textview_ownercomment);
                  holder.textcomment_relativeLayout= (RelativeLayout)view.findViewById(R.id.layout_showoff_comment);
                    holder.imageViewCommentDrive=(ImageView)view.findViewById(R.id.imageview_comment_drive);

                    holder.dividerWant = (ImageView) view.findViewById(R.id.dividerWant);
                    holder.layoutWant = (LinearLayout) view.findViewById(R.id.layoutWant);
                    holder.layoutScore = (LinearLayout) view.findViewById(R.id.layoutScore);
                   
                    holder.btnLike = (Button) view.findViewById(R.id.btnLike);
                    holder.btnComment=(Button)view.findViewById(R.id.btn_comment);
                    holder.LayoutRestname=(FrameLayout) view.findViewById(R.id.layout_restname);
                    holder.btnDetail = (Button) view.findViewById(R.id.btnDetail);
                    holder.layoutadeaTutorial=(FrameLayout)view.findViewById(R.id.layout_hadeat_tutorial);
                    holder.layoutanteaTutorial=(FrameLayout)view.findViewById(R.id.layout_wanteat_tutorial);
                    holder.btnShare=(Button)view.findViewById(R.id.btnShare);
                    holder.txtTimeType = (TextView) view.findViewById(R.id.txttimetype);
                    holder.imgType = (ImageView) view.findViewById(R.id.imgType);
                    holder.btnAddFriend = (Button) view.findViewById(R.id.btnAddFriend);
                    
                    holder.imgDish = (CustomTagShowingImageView) view.findViewById(R.id.imgDish);
                    holder.imageuserlevel = (ImageView) view.findViewById(R.id.image_userlevel);

                    view.setTag(holder);
                }

                // Row index minus the two header rows.
                final Post post = posts.get(position - 2);

                // aQuery is rebound to this row so lookups such as R.id.btnShare resolve inside
                // it.
                aQuery = new AQuery(view);
                
                // Avatar URL is rewritten for a 132-pixel size: a URL ending in "/0" has its final
                // "0" replaced by "132", any other gets "!132" appended, e.g. ".../a/0" becomes
                // ".../a/132".
                String img = post.postUserAvatar;
                if (img.endsWith("/0")) {
                    img = img.substring(0, img.length() - 1) + "132";
                } else {
                    img = img + "!132";
                }

                ImageOptions imageOptions = new ImageOptions();
                // Corner radius 66 is half of the 132 requested size, which rounds the avatar
                // fully.
                imageOptions.round = 66;
               if(post.postgender==0){
                	 imageOptions.preset = defaultfamanAvatar;
                }else{
                	 imageOptions.preset = defaultmanAvatar;
                }
               imageOptions.animation=-2;
                // An empty avatar, or one that became the literal checked here after "!132" was
                // appended, skips the network and shows the gender placeholder directly.
                if (img.trim().equals("") || img.trim().equals("http://!132")) {
                	
                	if(post.postgender==0){

                		aQuery.id(holder.cardAvatar).image(defaultfamanAvatar);
                	}else{
                		aQuery.id(holder.cardAvatar).image(defaultmanAvatar);
                	}
                }else{
                	aQuery.id(holder.cardAvatar).image(img, imageOptions);
                }
                	
                // Own posts get one background for the more button and other users' posts get
                // another.
                if (ResourceTaker.userInfo != null && post.postUserId == ResourceTaker.userInfo.userId) {
                	
                	aQuery.id(holder.btnMore).background(R.drawable.circle_more_btn_normal);
                } else {
                	
                	aQuery.id(holder.btnMore).background(R.drawable.circle_share_btn_normal);
                }

                // A non-empty remark saved for the poster replaces the nickname.
                String remakvale = new ResourceTaker(getActivity()).checkUsersRemark(post.postUserId);
                if (remakvale != null && !remakvale.equals("")) {
                	aQuery.id(holder.cardNickName).text(remakvale);
                } else {
                	aQuery.id(holder.cardNickName).text(post.postUserNickname);
                }

                int level = checkUserLevel(post.postUserexp);

                // A level outside 1 to 9 sets no badge here.
                switch (level) {
                    case 1:
                    	aQuery.id(holder.imageuserlevel).image(expLv1);
                        
                        break;
                    case 2:
                    	aQuery.id(holder.imageuserlevel).image(expLv2);
                        break;
                    case 3:
                    	aQuery.id(holder.imageuserlevel).image(expLv3);
                        break;
                    case 4:
                    	aQuery.id(holder.imageuserlevel).image(expLv4);
                        break;
                    case 5:
                    	aQuery.id(holder.imageuserlevel).image(expLv5);
                        break;
                    case 6:
                    	aQuery.id(holder.imageuserlevel).image(expLv6);
                        break;
                    case 7:
                    	aQuery.id(holder.imageuserlevel).image(expLv7);
                        break;
                    case 8:
                    	aQuery.id(holder.imageuserlevel).image(expLv8);
                        break;
                    case 9:
                    	aQuery.id(holder.imageuserlevel).image(expLv9);
                        break;
                }
                // Posts from the user id checked here get the admin badge, overriding the level
                // badge set above.
                if(post.postUserId==100009){
                	aQuery.id(holder.imageuserlevel).image(cQuery.getCachedImage(R.drawable.user_level_admin));
                }

                // Reset first so a recycled row shows no stale comment; only a non-blank comment
                // turns the text and its line back on.
                aQuery.id(holder.imageOwercommentline).gone();
                aQuery.id(holder.txtOwnerComment).text("").gone();
                if(post.comment!=null&&!post.comment.trim().equals("")){
                	aQuery.id(holder.txtOwnerComment).text(post.comment).visibility(View.VISIBLE);
                	aQuery.id(holder.imageOwercommentline).visible();
                }

                // Dish image frame is a square as wide as the screen, so tag coordinates below
                // scale both axes by the width.
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(display.getWidth(), display.getWidth());
                aQuery.id(holder.imgDish).getView().setLayoutParams(params);

                final CustomTagShowingImageView iv = (CustomTagShowingImageView) aQuery.id(holder.imgDish).getImageView();
                iv.setRestPoi(post.poiId);
                // Tag state is cleared before new tags are added, since a recycled row still holds
                // the previous post's tags and loaded flag.
                iv.setImageLoaded(false);
                iv.hideTagsAtOnce();
                iv.setScaleType(ImageView.ScaleType.FIT_XY);
                iv.removeAllTags();

                if (post.tags.size() > 0) {
                    for (PostTag tag : post.tags) {
                        Rect rect = new Rect();
                        // Tag percentages map onto the square, e.g. xPercent 50 and yPercent 25 on
                        // a 720-wide screen place the tag at (360, 180).
                        rect.left = (int) (tag.xPercent / 100.0 * display.getWidth());
                        rect.top = (int) (tag.yPercent / 100.0 * display.getWidth());

                        // With no restaurant name, the " · " separator is removed from location
                        // tags; this edits the tag object in the post itself.
                        if((post.restName == null || post.restName.equals("")) && tag.type == CustomTagShowingImageView.Tag.LOCATION) {
                            tag.content = tag.content.replace(" · ", "");
                        }

                        iv.addTag(rect, tag.content, tag.type, tag.rotated);
                    }
                } else {
                    // A post without tags gets one location tag near the bottom-left at 22 and 74
                    // units of the 720 design, e.g. on 1080 px left 33 and top 1080-111 = 969. Its
                    // text is the city name, plus "·" and the restaurant name when there is one.
                    Rect rect = new Rect();
                    rect.left = (int) (22.0f * (float) display.getWidth() / 720.f);
                    rect.top = display.getWidth() - (int) (74.0f * (float) display.getWidth() / 720.0f);

                    if (post.restName != null && !post.restName.equals("")) {
                        iv.addTag(rect, new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市","") + "·" + post.restName, PostTag.LOCATION, false);
                    } else {
                        iv.addTag(rect, new ResourceTaker(getActivity()).getCurrentCityName(post.citycode).replace("市",""), PostTag.LOCATION, false);
                    }
                    
                    
                }

                // Only the first image of the post is shown.
                final String url = post.images.get(0).url;


                BitmapAjaxCallback callback = new BitmapAjaxCallback() {
                	
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        super.callback(url, iv, bm, status);
                        // A URL starting with "http" marks the image loaded and lets its tags show
                        // automatically; any other URL leaves it unloaded.
                        if (url.startsWith("http")) {
                            ((CustomTagShowingImageView) iv).setImageLoaded(true);
                            ((CustomTagShowingImageView) iv).setTagsAutoShowing();
                        } else {
                            ((CustomTagShowingImageView) iv).setImageLoaded(false);
                        }
                    };
                    
                  
                    
                };
                
                // When AQuery reports that loading should wait (fast scrolling with the image not
                // yet cached), a blank image is set and no click listener is attached in this
                // pass.
                if (aQuery.shouldDelay(position, view, viewGroup,url)) {
                    aQuery.id(holder.imgDish).image(0);
                } else {
                	// Loads through memory and file cache with no fallback image and no target
                	// width; a tap on the image toggles whether its tags show.
                	aQuery.id(holder.imgDish).image(callback.url(url).memCache(true).fileCache(true).fallback(0).targetWidth(0).animation(-2)).clicked(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							if (((CustomTagShowingImageView) arg0).getShowTags()) {
                                ((CustomTagShowingImageView) arg0).setShowTags(false);
                            } else {
                                ((CustomTagShowingImageView) arg0).setShowTags(true);
                            }
						}
					});
                }
                // Relative time, e.g. past = 125000 ms falls in the minutes band and shows 2 plus
                // the minutes suffix; from 86400000 ms (one day) on, the formatted date is shown
                // instead.
                long past = new Date().getTime() - post.postAt;
                if (past < 10000) {
                	aQuery.id(holder.txtTime).text(getString(R.string.circle_soon_ago));
                } else if (past < 60000) {
                    long sec = past / 1000;
                    aQuery.id(holder.txtTime).text(sec + getString(R.string.circle_seconds_ago));
                } else if (past < 3600000) {
                    long min = past / 1000 / 60;
                    aQuery.id(holder.txtTime).text(min + getString(R.string.circle_mintues_ago));
                } else if (past < 86400000) {
                    long hour = past / 1000 / 60 / 60;
                    aQuery.id(holder.txtTime).text(hour + getString(R.string.circle_hours_ago));
                } else {
                    DateFormat df = new SimpleDateFormat(
                            getString(R.string.circle_date_format));
                    aQuery.id(holder.txtTime).text(df.format(new Date(post.postAt)));
                }

                // Meal-type label for types 1 to 5; any other value sets no text here.
                switch (post.type) {
                    case 1:
                    	aQuery.id(holder.txtTimeType).text("早餐");
                        break;
                    case 2:
                    	aQuery.id(holder.txtTimeType).text("午餐");
                        break;
                    case 3:
                    	aQuery.id(holder.txtTimeType).text("晚餐");
                        break;
                    case 4:
                    	aQuery.id(holder.txtTimeType).text("宵夜");
                        break;
                    case 5:
                    	aQuery.id(holder.txtTimeType).text("下午茶");
                        break;
                }

                // The badge shows for recommend posts with one of the two category names checked;
                // other non-empty categories hide it.
                if(currentType == "discover_recommend"){
                    if(post.recommendCategory != null && !post.recommendCategory.equals("")){
                        if(post.recommendCategory.equals("精品推荐")){
                        	aQuery.id(holder.imgType).visible().image(R.drawable.discover_recommend_jp);
                        }else if(post.recommendCategory.equals("时下热门")){
                        	aQuery.id(holder.imgType).visible().image(R.drawable.discover_recommend_hot);
                        }else{
                        	aQuery.id(holder.imgType).gone();
                        }
                    }
                }else{
                	aQuery.id(holder.imgType).gone();
                }

                // Add-friend button: hidden when kind is neither 0 nor 2. Otherwise, for a
                // signed-in user viewing a non-friend other than themselves, it becomes either a
                // grey pending label with no listener, when a request is pending, or a button
                // carrying the poster id in its tag.
                if(kind != 0 && kind != 2){
                	aQuery.id(holder.btnAddFriend).gone();
                } else if (ResourceTaker.userInfo != null
                        && !new ResourceTaker(getActivity()).checkIsFriend(post.postUserId)
                        && post.postUserId != ResourceTaker.userInfo.userId) {
                    if(new ResourceTaker(getActivity()).checkIsAuthFriend(post.postUserId)) {
                        aQuery.id(holder.btnAddFriend).background(R.drawable.list_auth_friend_bg).text("验证中").textColor(Color.parseColor("#C8C8C8")).clicked(null);
                    } else {
                        aQuery.id(holder.btnAddFriend).visible().tag(post.postUserId).clicked(new OnClickListener() {
                            @Override
                            public void onClick(final View view) {
                                // Requires login; the popup collects a message, and the request
                                // sends the token, the target id from the view tag, the message
                                // and the app key.
                                if (mCallback.checkLogin()) {
                                    UmengLog("yeye_item_add_friend");
                                    CustomFriendAuthPopup cfap = new CustomFriendAuthPopup(getActivity(), new CustomFriendAuthPopup.onSendClickListener() {
                                        @Override
                                        public void onSendClick(String msg) {
                                            UmengLog("yeye_item_add_friend_send");
                                            mCallback.showLoadingDialog();
                                            Map<String, Object> params = new HashMap<String, Object>();
                                            params.put("auth_token", ResourceTaker.userInfo.authToken);
                                            params.put("user_id", (Integer) view.getTag());
                                            params.put("req_msg", msg);
                                            params.put("app","yy");
                                            cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                                @Override
                                                public void callback(String url, JSONObject json, AjaxStatus status) {
                                                    mCallback.hideLoadingDialog();
                                                    if (json != null) {
                                                        try {
                                                            if (json.getInt("result_code") == 1) {
                                                                // On success the pending request is stored through
                                                                // taker and the list redrawn, so this row switches
                                                                // to the grey pending label.
                                                                new ResourceTaker(getActivity()).addAuthFriend((Integer) view.getTag(), ResourceTaker.userInfo.userId);
                                                                postAdapter.notifyDataSetChanged();
                                                                new CustomPopupNoButton(getActivity()).setContent(R.string.search_phone_request_sent).setIcon(R.drawable.tick).show(1500);
                                                            } else {
                                                                // A non-success reply shows the server's error_msg
                                                                // text in the popup.
                                                                new CustomPopupNoButton(getActivity()).setContent(json.getString("error_msg")).setIcon(R.drawable.tick).show(1500);
                                                            }
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                            new CustomPopupNoButton(getActivity()).setContent(R.string.failed_with_network_problem).setIcon(R.drawable.tick).show(1500);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                    });

                                    cfap.show();
                                }

                            }
                        });

                    }
                }else{
                	aQuery.id(holder.btnAddFriend).gone();
                }
                
                // Comment text before the first "[" is plain, its first character enlarged to
                // screenWidth*40/720 px; each later piece "name]rest" becomes an image span over
                // "name" followed by "rest". E.g. "Nice[smile]!" gives "Nice", an image over
                // "smile", then "!".
                if(post.comment !=null && !post.comment.equals("")){
                	 // "[name]" sequences in the comment are replaced by emotion images
                	 SpannableStringBuilder sb = new SpannableStringBuilder();
                     String[] strings = post.comment.split("\\[");
                     for(int i = 0;i < strings.length;i++){
                     	Log.i(getClass().getName(),i +" = "+ strings[i]);
                     }
                     for(int i = 0;i < strings.length;i++){
                     	if(i == 0){
                     		sb.append(strings[i]);
                     		if(strings[i].length()>0){
                     			AbsoluteSizeSpan ass = new AbsoluteSizeSpan(screenWidth*40/720);
                         		sb.setSpan(ass, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                     		}
                     		
                     		
                     	}else{
                     		// The -1 limit keeps trailing empty parts, so "smile]" yields two
                     		// parts and a piece without "]" yields one.
                     		String[] strSp = strings[i].split("]", -1);
                     		Drawable d = null;
                     		// Emotion names and image ids are parallel arrays; the last matching
                     		// index wins, and an unknown name gets the icon_refresh drawable.
                     		for(int j = 0; j<ResourceTaker.EMOTION_STRING_LIST.length;j++){
                     			if(ResourceTaker.EMOTION_STRING_LIST[j].equals(strSp[0])){
                     				d = getResources().getDrawable(ResourceTaker.EMOTION_IMAGE_LIST[j]);
                     			}
                     		}
                     		if(d==null){
                     			d = getResources().getDrawable(R.drawable.icon_refresh);
                     		}
                     		// Emotion icons are 30 units of the 720 design, e.g. 45 px square on a
                     		// 1080-wide screen.
                     		d.setBounds(0, 0, (int) (30*(screenWidth / 720.0f)), (int) (30*(screenWidth / 720.0f)));
                     		CustomImageSpan span = new CustomImageSpan(d,2,screenWidth);
                     		sb.append(strSp[0]);
                     		// The span covers only the name text just appended, so the name is
                     		// drawn as the icon.
                     		sb.setSpan(span, sb.length()-strSp[0].length(), sb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                     		if(strSp.length>1){
                     			sb.append(strSp[1]);
                     		}
                     	}
                     }
                     aQuery.id(holder.textViewOwnerComment).getTextView().setText(sb);
                     aQuery.id(holder.textViewOwnerComment).getTextView().setVisibility(View.VISIBLE);
                     // With a comment the text shows and the divider image hides; without one the
                     // reverse, and the comment container is hidden too.
                     aQuery.id(holder.imageViewCommentDrive).getImageView().setVisibility(View.GONE);
                } else {
                	aQuery.id(holder.textViewOwnerComment).getTextView().setVisibility(View.GONE);
                	aQuery.id(holder.textcomment_relativeLayout).getView().setVisibility(View.GONE);
                	aQuery.id(holder.imageViewCommentDrive).getImageView().setVisibility(View.VISIBLE);
                	
                   
                }
                
                
                (aQuery.id(R.id.btnShare)).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						// The whole post travels to the share screen as an extra, along with a
						// fixed share type.
						startActivity(new Intent(getActivity(),ShareCardTagActivity.class).putExtra("post", post).putExtra("sharetype", "shareDetialCard"));
					}
				});

                // The comment button shows the comment label alone when there are no comments, or
                // followed by the count otherwise.
                if(post.comments.size()==0){
                	aQuery.id(R.id.txtShowAllComment).gone();
                	aQuery.id(holder.btnComment).text("评论");
                }else{
                	int commentcount = post.comments.size();
                	aQuery.id(holder.btnComment).text("评论 "+commentcount);
                }
             
                // The post travels in the button's tag; the detail screen opens only after a login
                // check and is told it came from the list's comment button.
                aQuery.id(holder.btnComment).tag(post).clicked(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (mCallback.checkLogin()) {
						startActivity(new Intent(getActivity(),PostDetailActivity.class).putExtra("from_list_comment", true).putExtra("card_id", ((Post)v.getTag()).cardId).putExtra("user_id", ((Post)v.getTag()).postUserId));
					}
					}
				});

                // Liked posts show a disabled, selected button with the count in the accent
                // colour; a locally created post not yet uploaded gets a disabled button; any
                // other post gets an enabled button with the count in grey.
                if (post.like) {
                	aQuery.id(holder.btnLike).enabled(false).getView().setSelected(true);
                    aQuery.id(holder.btnLike).text("赞了 "+ post.likeCount).textColor(Color.parseColor("#ea5b44"));
                } else if(post.isLocalCreated && !post.uploaded){
                	aQuery.id(holder.btnLike).enabled(false);
                } else{
                	aQuery.id(holder.btnLike).text("赞 "+ post.likeCount).textColor(Color.parseColor("#7c7c7c"));
                    aQuery.id(holder.btnLike).enabled(true).getView().setSelected(false);
                }

                // Like is optimistic: the post is marked liked, the current user is placed first
                // in its socials, and the count goes up before the server answers.
                aQuery.id(holder.btnLike).tag(post).clicked(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        Log.i(getClass().getName(), "ate func");
                        if (mCallback.checkLogin()) {

                            UmengLog("yeye_item_ate");
                            Log.i(getClass().getName(), "ate check login");

                            final Post post = (Post) view.getTag();
                            // An already-liked post does nothing on tap.
                            if (!post.like) {
                                Log.i(getClass().getName(), "do ate");
                                ((Post) view.getTag()).like = true;

                                final Social social = new Social();
                                social.id = ResourceTaker.userInfo.userId;
                                social.nickname = ResourceTaker.userInfo.nickname;
                                social.avatar = ResourceTaker.userInfo.avatar;
                                // The user's earlier entry, if any, is removed so they appear
                                // once, at the front; the loop breaks right after the removal so
                                // it does not keep iterating over the changed list.
                                for(Social s : ((Post)view.getTag()).socials){
                                    if(s.id == ResourceTaker.userInfo.userId){
                                        ((Post) view.getTag()).socials.remove(s);
                                        break;
                                    }
                                }
                                ((Post) view.getTag()).socials.add(0, social);
                                postAdapter.notifyDataSetChanged();

                                // Listener removed so this tap cannot be repeated; the next render
                                // keeps the button disabled because post.like is now true.
                                view.setOnClickListener(null);
                                Map<String, Object> params = new HashMap<String, Object>();
                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                params.put("card_id", ((Post) view.getTag()).cardId);
                                params.put("app","yy");
                                Integer likeCount = post.likeCount;
                                // The count is raised locally before the server answers.
                                post.likeCount = post.likeCount+1;
                                cQuery.ajax(ResourceTaker.getLikeCardURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                                    @Override
                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                        Log.i(getClass().getName(), String.valueOf(object));
                                        if (object != null) {
                                            try {
                                                if (object.getInt("result_code") == 1) {
                                                    // On success the like is written through taker; a
                                                    // reply with first == 1 also shows the bonus popup.
                                                    new ResourceTaker(getActivity()).updateLike(((Post) view.getTag()).postUserId, ((Post) view.getTag()).cardId, social);

                                                    if (object.getInt("first") == 1) {
                                                        new CustomPopupNoButton(getActivity(),0).setContent("抢沙发","获得 经验+1")
                                                                .setIcon(R.drawable.tick).show(1500);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    }
                                });
                            }


                        }
                    }
                });
                
               
                // Avatar opens the poster's diary with the poster id and nickname.
                aQuery.id(holder.cardAvatar).tag(post).clicked(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UmengLog("yeye_item_post_user_avatar");
                        startActivity(new Intent(getActivity(), DiaryActivity.class)
                                .putExtra("user_id", ((Post) v.getTag()).postUserId).putExtra("user_name", ((Post) v.getTag()).postUserNickname));
                    }
                });
                

				// The want-eat tutorial shows once, on the row whose position equals
				// wanteattruile, while the preference flag is still true; the flag is then stored
				// false and the index reset, so it does not show again, and a background thread
				// hides it after 3000 ms on the UI thread.
				if (wanteattruile != -1
						&& mCallback.getSharedPreferences().getBoolean("post_first_wanteat_cliick", true)) {
					if (wanteattruile == position) {
						clearalltruile();
						aQuery.id(holder.layoutanteaTutorial).tag(post).getView().setVisibility(View.VISIBLE);

						SharedPreferences sp = mCallback.getSharedPreferences();
						SharedPreferences.Editor editor = sp.edit();
						editor.putBoolean("post_first_wanteat_cliick", false);
						editor.commit();
						wanteattruile = -1;
						// Remembered so clearalltruile and the hide thread can reach this overlay
						// after the row is bound.
						layout_wantturil = (FrameLayout) aQuery.id(holder.layoutanteaTutorial).getView();
						new Thread( new Runnable() {
							  @Override
							public void run() {
							   try{
							    Thread.sleep(3000);
							    getActivity().runOnUiThread(new Runnable() {
									public void run() {

										if (layout_wantturil != null) {

											layout_wantturil.setVisibility(View.GONE);
										}
									}
								});
							   } catch (InterruptedException e) {
								   e.printStackTrace();
							   }
							  }
							 }).start();
					}
					
				}
                
                
                Drawable drawable = getResources().getDrawable(R.drawable.discover_rest_icon);
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
                // Detail button opens the post by card id and poster id, without a login check.
                aQuery.id(holder.btnDetail).tag(post).clicked(new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        UmengLog("yeye_item_detail");
                        startActivity(new Intent(getActivity(), PostDetailActivity.class)
                                .putExtra("card_id", ((Post) view.getTag()).cardId).putExtra("user_id", ((Post) view.getTag()).postUserId));
                    }
                });


            }
            else if (position == 1) {

            	// The placeholder row shows the no-record layout only when posts is empty and both
            	// flags are true; it clears isonAdapter, so the next render gives an empty view
            	// until another request completes.
            	if(posts.size()==0&&isonAdapter&&isdatenull){
            		
                
            		isonAdapter=false;
            		
            		view = getActivity().getLayoutInflater().inflate(R.layout.item_discover_norecord, null, false);
            	}else{
            		view =new View(getActivity());
            	}


            }

            else if(position == 0){

                // The banner row is inflated anew on every call, and each call that finds events
                // restarts the timer.
                view = getActivity().getLayoutInflater().inflate(R.layout.item_search_event_v2, null, false);
                
                
                aQuery = new AQuery(view);
                // Open events come from taker; with none, the row is an empty view and no timer
                // runs.
                final List<History>events = new ResourceTaker(getActivity()).getOpenEvents();
                if(events.size()>0){
                	
	                final EventsAdapter adapter = new EventsAdapter(events);
		            final ViewPager pager = (ViewPager)(aQuery.id(R.id.vpEvent)).getView();
		            pager.setAdapter(adapter);
		
		            CirclePageIndicator mIndicator = (CirclePageIndicator)(aQuery.id(R.id.indicator)).getView();
		            mIndicator.setViewPager(pager);
		
		            // advance the event banner every two seconds, wrapping to the first page
		            if (eventTimer != null) {
		                // The previous timer is cancelled before a new one starts, so only one
		                // auto-advance task runs at a time.
		                eventTimer.cancel();
		            }
		            eventTimer = new Timer();
		            // Starts after 2000 ms and repeats every 2000 ms; the next page wraps to 0
		            // after the last, e.g. with 3 events it cycles 0, 1, 2, 0.
		            eventTimer.schedule(new TimerTask() {
		                @Override
		                public void run() {
		                    try {
		                        getActivity().runOnUiThread(new Runnable() {
		                            @Override
		                            public void run() {
		                                pager.setCurrentItem(pager.getCurrentItem() + 1 < events.size() ? pager.getCurrentItem() + 1 : 0);
		                            }
		                        });
		                    } catch (Exception e) {
		                        e.printStackTrace();
		                    }
		                }
		            }, 2000, 2000);

                }else{
                	
                	view =new View(getActivity());
                	
                }
            	


            }
            return view;
        }
    }

    /**
     * Pages the open events as images, one ImageView per event, created on first use and cached by
     * position so a page scrolled back into view reuses it.
     */
    class EventsAdapter extends PagerAdapter {
        List<History> mEvents;
        private ImageView[] eventImages;

        public EventsAdapter(List<History> events) {
            mEvents = events;
            // The cache is sized once from the list given, so the list must not change size
            // afterwards.
            eventImages = new ImageView[mEvents.size()];
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Pages are the ImageViews themselves, so view and key are the same object.
            return arg0 == arg1;
        }

        @Override
        public int getCount() {
            return mEvents.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the cached view from the pager but keeps it in the cache for reuse.
            container.removeView(eventImages[position]);
        }

        @Override
        public int getItemPosition(Object object) {
            return super.getItemPosition(object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            if (eventImages[position] == null) {
                eventImages[position] = new ImageView(getActivity());
                eventImages[position].setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                eventImages[position].setScaleType(ImageView.ScaleType.FIT_XY);
            }

            container.addView(eventImages[position]);
            aQuery = new AQuery(eventImages[position]);
            // Uses avatar and falls back to image when avatar is null or empty.
            String imagevalue = mEvents.get(position).avatar;
            if (imagevalue == null || imagevalue.equals("")) {
                imagevalue = mEvents.get(position).image;
            }

            aQuery.id(eventImages[position]).image(imagevalue).tag(mEvents.get(position)).clicked(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Events with cardId 1 need login and, when a user is known, get the auth
                    // token appended with "&" if the URL already contains "?" and with "?"
                    // otherwise, e.g. "/e?id=3" becomes "/e?id=3&auth_token=...". Other events
                    // open their URL unchanged.
                    if (((History) v.getTag()).cardId == 1) {
                        if (mCallback.checkLogin()) {
                            startActivity(new Intent(getActivity(), EventActivity.class)
                                    .putExtra("type", ((History) v.getTag()).nickname)
                                    .putExtra("url", ResourceTaker.userInfo == null ? ((History) v.getTag()).eventUrl : ((History) v.getTag()).eventUrl + (((History) v.getTag()).eventUrl.contains("?") ? "&" : "?") + "auth_token=" + ResourceTaker.userInfo.authToken)
                                    .putExtra("eventid", ((History) v.getTag()).eventId));
                        }
                    } else {
                        startActivity(new Intent(getActivity(), EventActivity.class)
                                .putExtra("type", ((History) v.getTag()).nickname)
                                .putExtra("url", ((History) v.getTag()).eventUrl)
                                .putExtra("eventid", ((History) v.getTag()).eventId));
                    }
                }
            });

            return eventImages[position];
        }
    }

    /**
     * Child views of one post row, looked up once when the row is inflated and stored as the row's
     * tag.
     */
    class PostViewHolder {

        ImageView cardAvatar;
        ImageButton btnMore;
        LinearLayout layoutUserInfo;
        TextView txtOwnerComment,cardNickName,txtTime,txtTimeType;
        ImageView cardLaber,dividerWant,imgType,imageOwercommentline,imageViewCommentDrive;
        LinearLayout layoutWant,layoutScore,layoutMore;
        Button btnLike,btnAddFriend,btnShare,btnDetail,btnComment;
        FrameLayout LayoutRestname;
        FrameLayout layout_PostComment_tutorial,layoutadeaTutorial,layoutanteaTutorial;
        TextView textViewOwnerComment;
        RelativeLayout textcomment_relativeLayout;
        ImageView imageuserlevel;
        
        CustomTagShowingImageView imgDish;
    }
}
