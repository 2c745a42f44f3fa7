/*
 * Shows a paged, pull-to-refresh list of dates fetched from the server, filtered to all, female or
 * male publishers and scoped to a city code. init builds the filter drop-down, either from a saved
 * order string or as three fixed buttons. initDate then wires the swipe refresh, the
 * scroll-triggered load-more and the animated list adapter, and schedules the first refreshDate.
 * refreshDate shows stored entries at once and then requests page 1. When no city code is known it
 * calls refreshLocation instead, whose AMap listener stores the fix and calls refreshDate again.
 * currentType, currentPage, maxDateId, hasMore and isLoadingMore are shared by the refresh and
 * load-more paths, and DateAdapter renders the dates field directly.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.nhaarman.listviewanimations.swinginadapters.prepared.SwingBottomInAnimationAdapter;
import com.drameto.snack.db.DateInfo;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DateListActivity extends _AbstractActivity {
	
	
	/**
	 * Device width in pixels, used to scale each filter button's height as screenWidth*90/720, so
	 * 720 px gives 90 px and 1080 px gives 135 px.
	 */
	private int screenWidth;
	public SharedPreferences sharedPreferences;
    /**
     * Active filter; the code here sets only date_all_list, date_female_list or date_male_list,
     * and the value picks both the gender parameter and the stored list that refreshDate reads.
     */
    private String currentType = "date_all_list";
	/**
	 * Page number of the next request; refreshDate resets it to 1 and each load-more increments it
	 * before sending.
	 */
	private int currentPage=1;
	private DateAdapter dateAdapter;
	private List<DateInfo> dates = new ArrayList<DateInfo>();
	/**
	 * Highest dateId seen so far, sent as last_appointment_id on load-more; it only grows from
	 * responses and refreshDate does not reset it.
	 */
	private int maxDateId=0;
	
	/**
	 * hasMore is cleared once a response holds fewer items than a full page; isLoadingMore blocks
	 * a second load-more until the current request's callback has run.
	 */
	private boolean hasMore=true;
	private boolean isLoadingMore=false;
	
	/**
	 * Placeholder avatars chosen by gender in getView, loaded once in init.
	 */
	private Bitmap defaultfamanAvatar;
	private Bitmap defaultmanAvatar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_datelist);
		init();
	}
	
	/**
	 * Wires the toolbar buttons and builds the filter drop-down, then calls initDate last, so the
	 * list and the first load are set up only after the views exist.
	 */
	private void init() {
	    screenWidth = getWindowManager().getDefaultDisplay().getWidth();
		// The null checks keep bitmaps that are already loaded if init runs again.
		if (defaultmanAvatar == null)
			defaultmanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_man);

		if (defaultfamanAvatar == null)
			defaultfamanAvatar = cQuery.getCachedImage(R.drawable.default_avatar_faman);
		
		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {
            
            @Override
            public void onClick(View v) {
            	UmengLog("appointment_back");
                finish();
            }
        });
        cQuery.id(R.id.minedate_btn).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkLogin gates this screen and the publish screen; when it returns false
                // nothing is started or logged.
                if(checkLogin()){
                    startActivity(new Intent(DateListActivity.this, MyDateListActivity.class  ));
                    UmengLog("appointment_mine");
                }
            }
        });
       
        cQuery.id(R.id.btnCreateDate).clicked(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(checkLogin()){
            		startActivity(new Intent(DateListActivity.this, PublishDateActivity.class  ));
            		UmengLog("appointment_publish");
            	}
            }
        });
        // Tapping the title toggles the filter drop-down and flips the arrow icon to match its
        // visibility.
        cQuery.id(R.id.top_title).clicked(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cQuery.id(R.id.layoutSwitchType).getVisibility()==View.VISIBLE){
                    cQuery.id(R.id.layoutSwitchType).gone();
                    cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_change_down,0);
                } else{
                    cQuery.id(R.id.layoutSwitchType).visible();
                    cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_chang_up,0);
                }
            }
        });
        ((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).removeAllViews();
        // Filter entries come from the date_list_order string in the DishCamera preferences; the
        // drop-down was emptied just before, so entries are not added twice.
        sharedPreferences = getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
        String listStr=sharedPreferences.getString("date_list_order", null);
        // With no saved order, three fixed buttons are built (all, only female, only male),
        // separated by 1 px grey dividers with 10 px side margins.
        if(listStr==null){
        	
        	final View vAll=new View(this);
            LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
    		vAll.setBackgroundColor(Color.parseColor("#C4C4C4"));
    		params.setMargins(10, 0, 10, 0);
    		vAll.setLayoutParams(params);
			
        	final Button buttonAll=new Button(this);
        	final Button buttonOnlyFemale=new Button(this);
        	final Button buttonOnlyMale=new Button(this);
		    buttonAll.setTextSize(18);
	        buttonAll.setTextColor(Color.parseColor("#626262"));
		    buttonAll.setBackgroundResource(0);
		    // Height scales with width against a 720 px base: screenWidth*90/720.
		    buttonAll.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenWidth*90/720));
		    buttonAll.setText("全部    ");
		    // Each filter click hides the drop-down, resets the arrow, starts the spinner,
		    // switches currentType and the title, paints its own button #ea5e48 and greys the
		    // other two before calling refreshDate.
		    buttonAll.setOnClickListener(new View.OnClickListener() {
            
	            @Override
	            public void onClick(View view) {
	            
	            	cQuery.id(R.id.layoutSwitchType).gone();
	            	DateListActivity.this.cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_change_down,0);
	            	((SwipeRefreshLayout)DateListActivity.this.cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
	            	currentType = "date_all_list";
	            	cQuery.id(R.id.top_title).text("全部");
	            	
	            	buttonAll.setTextColor(Color.parseColor("#ea5e48"));
				    buttonOnlyFemale.setTextColor(Color.parseColor("#626262"));
				    buttonOnlyMale.setTextColor(Color.parseColor("#626262"));
	            	refreshDate();
	            	UmengLog("appointment_filter_all");
	            }
	        });
            ((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonAll);
            ((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(vAll);
		        
            
            final View vOnlyFemale=new View(this);
            vOnlyFemale.setBackgroundColor(Color.parseColor("#C4C4C4"));
            // This divider shares the same params object with vAll.
            vOnlyFemale.setLayoutParams(params);
		    buttonOnlyFemale.setTextSize(18);
		    buttonOnlyFemale.setTextColor(Color.parseColor("#626262"));
		    buttonOnlyFemale.setBackgroundResource(0);
		    buttonOnlyFemale.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, screenWidth*90/720));
		    buttonOnlyFemale.setText("只看女    ");
		    buttonOnlyFemale.setOnClickListener(new View.OnClickListener() {
            
	            @Override
	            public void onClick(View view) {
	            
	            	cQuery.id(R.id.layoutSwitchType).gone();
	            	DateListActivity.this.cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_change_down,0);
	            	((SwipeRefreshLayout)DateListActivity.this.cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
	            	currentType = "date_female_list";
	            	cQuery.id(R.id.top_title).text("只看女");
	            	
	            	buttonAll.setTextColor(Color.parseColor("#626262"));
				    buttonOnlyFemale.setTextColor(Color.parseColor("#ea5e48"));
				    buttonOnlyMale.setTextColor(Color.parseColor("#626262"));
	            	refreshDate();
	            	UmengLog("appointment_filter_female");
	            }
	        });
			((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonOnlyFemale);
			((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(vOnlyFemale);
			
			
			
			
		    buttonOnlyMale.setTextSize(18);
		    buttonOnlyMale.setTextColor(Color.parseColor("#626262"));
		    buttonOnlyMale.setBackgroundResource(0);
		    buttonOnlyMale.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT , screenWidth*90/720));
		    buttonOnlyMale.setText("只看男    ");
		    buttonOnlyMale.setOnClickListener(new View.OnClickListener() {
            
	            @Override
	            public void onClick(View view) {
		        	cQuery.id(R.id.layoutSwitchType).gone();
		        	DateListActivity.this.cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_change_down,0);
		        	((SwipeRefreshLayout)DateListActivity.this.cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
		        	currentType = "date_male_list";
		        	cQuery.id(R.id.top_title).text("只看男");
		        	
		        	buttonAll.setTextColor(Color.parseColor("#626262"));
	            	buttonOnlyFemale.setTextColor(Color.parseColor("#626262"));
	            	buttonOnlyMale.setTextColor(Color.parseColor("#ea5e48"));
		        	refreshDate();
		        	UmengLog("appointment_filter_male");
	            }
	        });
		    // Highlights the button for the type active at build time; currentType starts as
		    // date_all_list, so on first creation this is buttonAll.
		    if(this.currentType.equals("date_all_list"))
		    {
		    	buttonAll.setTextColor(Color.parseColor("#ea5e48"));
		    }
		    if(this.currentType.equals("date_female_list"))
		    {
		    	buttonOnlyFemale.setTextColor(Color.parseColor("#ea5e48"));
		    }
		    if(this.currentType.equals("date_male_list"))
		    {
		    	buttonOnlyMale.setTextColor(Color.parseColor("#ea5e48"));
		    }
			
			final View vOnlyMale=new View(this);
			vOnlyMale.setBackgroundColor(Color.parseColor("#C4C4C4"));
            vOnlyMale.setLayoutParams(params);
			((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(buttonOnlyMale);
			
        }else{
        	// The saved format is comma-separated category|name entries, e.g.
        	// all|全部,onlyfemale|只看女 gives two buttons and one divider; each entry needs a | or
        	// str[1] is out of range.
        	String[] lists=listStr.split(",");
        	for(int i=0;i<lists.length;i++){
        		String list=lists[i];
        		// split takes a regex, so the pipe is escaped.
        		String[]str=list.split("\\|");
            	final String category=str[0];
            	final String name=str[1];
        		final Button button=new Button(this);
        		button.setTextSize(18);
			    button.setTextColor(Color.parseColor("#626262"));
			    button.setBackgroundResource(0);
			    button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT , screenWidth*90/720));
			    button.setText(name+"    ");
			    button.setOnClickListener(new View.OnClickListener() {
	            
		            @Override
		            public void onClick(View view) {
		            	// The categories all, onlymale and onlyfemale map to the three types; any
		            	// other category keeps currentType but still sets the title to name and
		            	// refreshes.
		            	cQuery.id(R.id.layoutSwitchType).gone();
		            	DateListActivity.this.cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_change_down,0);
		            	
		            	((SwipeRefreshLayout)DateListActivity.this.cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
		            	//这里按分类来区分
		            	if(category.equals("all")){
		    		        UmengLog("yeye_recommend");
		            		currentType = "date_all_list";
		            	}else if(category.equals("onlymale")){
		            		UmengLog("yeye_latest");
		            		currentType = "date_male_list";
		            	}else if(category.equals("onlyfemale")){
		            		UmengLog("yeye_intra_city");
		            		currentType = "date_female_list";
		            	}
		            	cQuery.id(R.id.top_title).text(name);
                        refreshDate();
		            }
		        });
        		((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(button);
        		// A divider follows every button but the last, so n entries yield n-1 dividers.
        		if(i!=lists.length-1){
        		final View vDivider=new View(this);
                LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 1);
				vDivider.setBackgroundColor(Color.parseColor("#C4C4C4"));
				params.setMargins(10, 0, 10, 0);
				vDivider.setLayoutParams(params);
				((LinearLayout)cQuery.id(R.id.layoutSwitchType).getView()).addView(vDivider);
				}
            }}
		// Runs after the drop-down is built; initDate creates the adapter that refreshDate
		// notifies.
		initDate();
	}
	
	/**
	 * Creates the adapter, hooks pull-to-refresh and the paging scroll listener, wraps the adapter
	 * in the swing-in animation, sets up reverse geocoding and posts the first refresh.
	 */
	private void initDate() {
		dateAdapter = new DateAdapter();

		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setColorSchemeColors(Color.parseColor("#ea5b44"));
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
		((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull-to-refresh reloads page 1 for the current type.
				refreshDate();
			}
		});
		cQuery.id(R.id.lvDate).scrolled(new AbsListView.OnScrollListener() {
			
			@Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last visible row is within two of the end: with 20 items, first
                // 12 and 6 visible, 18 >= 18 triggers; the flags stop repeats while a request is
                // out or after the last page.
                if(totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 2&&!isLoadingMore&&hasMore){
                	isLoadingMore=true;
                    // The page is advanced before the request and is not stepped back if the
                    // request fails.
                    currentPage++;
                    
                    if(maxDateId==0){//获取比id最大的
                    	for(DateInfo item:dates){
                         	if(item!=null&&item.dateId!=0&&currentType.equals("discover_recommend")&&item.dateId>maxDateId){
                         		maxDateId=item.dateId;
                         	}
                         }
                    }
                    
                    // Same endpoint as refreshDate but with purpose=load_more and the highest seen
                    // id; gender=1 selects male and gender=0 female, and a type outside the three
                    // leaves url empty.
                    String url="";
                    if(currentType.equals("date_all_list")){
                    	url=ResourceTaker.getDatelist()+"?page="+currentPage+(ResourceTaker.userInfo!=null?
            	                ("&auth_token="+ResourceTaker.userInfo.authToken) : "")
            	                +"&purpose=load_more&last_appointment_id="+maxDateId;
                    }else if(currentType.equals("date_male_list")){
                    	url=ResourceTaker.getDatelist()+"?page="+currentPage+(ResourceTaker.userInfo!=null?
            	                ("&auth_token="+ResourceTaker.userInfo.authToken) : "")
            	                +"&purpose=load_more&last_appointment_id="+maxDateId+"&gender=1";
                    }else if(currentType.equals("date_female_list")){
                    	url=ResourceTaker.getDatelist()+"?page="+currentPage+(ResourceTaker.userInfo!=null?
            	                ("&auth_token="+ResourceTaker.userInfo.authToken) : "")
            	                +"&purpose=load_more&last_appointment_id="+maxDateId+"&gender=0";
                    }

    	            // A non-empty searchcode wins over the located city's code; with neither,
    	            // load-more still sends its request without city_code, unlike refreshDate,
    	            // which then asks for a location.
    	            if(ResourceTaker.MY_LOCATION != null || !ResourceTaker.searchcode.equals("")){
                        if (!ResourceTaker.searchcode.equals("")){
                            url+="&city_code="+ResourceTaker.searchcode;
                        }else{
                            if(ResourceTaker.MY_LOCATION != null
                                &&ResourceTaker.MY_LOCATION.cityCode!=null){
                                    url+="&city_code="+ResourceTaker.MY_LOCATION.cityCode;
                                }
                        }

    	            }
    	            Log.i(this.getClass().getName(), "url="+url);
                    cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            if(object!=null){
                                try{
                                	// Only result_code 1 changes the list; any other code leaves
                                	// it as is but still clears isLoadingMore below.
                                	if(object.getInt("result_code")==1){//获取成功
                                        List<DateInfo> resultInfos = new ResourceTaker(DateListActivity.this).getDateInJSON(object);
                                        // New entries are appended to the same list the adapter
                                        // reads, then maxDateId is raised to the largest id among
                                        // them.
                                        dates.addAll(resultInfos);
                                        for(DateInfo item:resultInfos){
                                         	if(item.dateId>maxDateId){
                                         		maxDateId=item.dateId;
                                         	}
                                        }
                                        // A full page here is 15 items counting skipped ones: 10
                                        // returned plus 3 skipped is 13 < 15, so hasMore turns
                                        // false.
                                        if(resultInfos.size()+object.getInt("skip_item_count")<15){
                                        	Log.i(this.getClass().getName(), "no more cards");
                                        	hasMore=false;
                                        }
                                        dateAdapter.notifyDataSetChanged();
                                	}
                                }catch(Exception e){
                                    // A parsing or missing-key error shows the same 1.5 s warning
                                    // as a null response.
                                    e.printStackTrace();
                                    new CustomPopupNoButton(DateListActivity.this)
                                    .setContent(getString(R.string.circle_refresh_error))
                                    .setIcon(R.drawable.warning).show(1500);
                                }
                            }else{
                                new CustomPopupNoButton(DateListActivity.this)
                                .setContent(getString(R.string.circle_refresh_error))
                                .setIcon(R.drawable.warning).show(1500);
                            }
                            // Cleared on every path so the next scroll can start another load.
                            isLoadingMore=false;
                        }
                    });
                }
			}
		});

		// The list shows the animation wrapper, which delegates to dateAdapter; callers notify
		// dateAdapter itself.
		SwingBottomInAnimationAdapter swingBottomInAnimationAdapter = new SwingBottomInAnimationAdapter(dateAdapter);
		swingBottomInAnimationAdapter.setInitialDelayMillis(300);
		swingBottomInAnimationAdapter.setAbsListView((ListView)cQuery.id(R.id.lvDate).getView());
		cQuery.id(R.id.lvDate).adapter(swingBottomInAnimationAdapter);

		// Reverse-geocode results go to geoListener, which fills in the located address.
		geocoderSearch = new GeocodeSearch(this);
		geocoderSearch.setOnGeocodeSearchListener(geoListener);
		
		// The first refresh runs 300 ms after setup instead of inline.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				refreshDate();
			}
		}, 300);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 120 is handled; the list reloads when the ischange extra is true, and a
		// missing extra counts as false.
		if (resultCode == 120) {
			boolean isneedchange = data.getBooleanExtra("ischange",false);
			if(isneedchange){
				refreshDate();
			}
			
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Shows the stored list for currentType at once and scrolls to the top, then requests page 1
	 * and replaces the list from the response; without a city code it hands off to
	 * refreshLocation, whose listener calls back into this method.
	 */
	private void refreshDate() {
		// get infos from db
		dates = new ResourceTaker(this).getDateInfos(currentType);
		dateAdapter.notifyDataSetChanged();
		// setSelection is skipped when the list is empty.
		if (dates.size() != 0) {
			cQuery.id(R.id.lvDate).getListView().setSelection(0);
		}

		// Turns the spinner on through runOnUiThread; the response callback turns it off.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(true);
			}
		});

		// A refresh always restarts at page 1 and sends purpose=refresh with
		// last_appointment_id=0.
		currentPage=1;
		String url="";
        if(currentType.equals("date_all_list")){
        	url=ResourceTaker.getDatelist()+"?page="+currentPage+(ResourceTaker.userInfo!=null?
    	                ("&auth_token="+ResourceTaker.userInfo.authToken) : "")
    	                +"&purpose=refresh&last_appointment_id=0";
        }else if(currentType.equals("date_male_list")){
        	url=ResourceTaker.getDatelist()+"?page="+currentPage+(ResourceTaker.userInfo!=null?
    	                ("&auth_token="+ResourceTaker.userInfo.authToken) : "")
    	                +"&purpose=refresh&last_appointment_id=0"+"&gender=1";
        }else if(currentType.equals("date_female_list")){
        	url=ResourceTaker.getDatelist()+"?page="+currentPage+(ResourceTaker.userInfo!=null?
    	                ("&auth_token="+ResourceTaker.userInfo.authToken) : "")
    	                +"&purpose=refresh&last_appointment_id=0"+"&gender=0";
        }
        
        // Set only when a city code is appended, and the request is sent only in that case.
        boolean ishaveLocation = false;
        
        // searchcode is preferred; MY_LOCATION counts only when its cityCode is non-null.
        if(ResourceTaker.MY_LOCATION != null || !ResourceTaker.searchcode.equals("")){
        	if(!ResourceTaker.searchcode.equals("")){
        		url+="&city_code="+ResourceTaker.searchcode;
        		ishaveLocation = true;
            }else if(ResourceTaker.MY_LOCATION != null&&ResourceTaker.MY_LOCATION.cityCode != null){
            	url+="&city_code="+ResourceTaker.MY_LOCATION.cityCode;
            	ishaveLocation = true;
            }
        }
        if(ishaveLocation){
        	Log.i(this.getClass().getName(), "url="+url);
        	cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

        		@Override
        		public void callback(String url, JSONObject object, AjaxStatus status) {
        			if(object!=null){
        				try{
        					if(object.getInt("result_code")==1){//获取成功
        						// The response goes to ResourceTaker.refreshDate for the current
        						// type, and dates is then reread with getDateInfos for the same
        						// type instead of being parsed here.
        						new ResourceTaker(DateListActivity.this).refreshDate(object,currentType);
        						dates = new ResourceTaker(DateListActivity.this).getDateInfos(currentType);
        						// A full first page here is 12 items: 8 entries plus 2 skipped is
        						// 10 < 12, so hasMore becomes false; otherwise it is set back to
        						// true.
        						hasMore = (dates.size()+object.getInt("skip_item_count")<12) ? false:true;
        						
        						// maxDateId only grows, so a value reached under an earlier filter
        						// can remain.
        						for(DateInfo item:dates){
        	                     	if(item.dateId>maxDateId){
        	                     		maxDateId=item.dateId;
        	                     	}
        	                    }
        						
        						// no dates: show the empty hint instead of the list
                             	if(dates.size() == 0){
                             		// The empty hint replaces the list, and the title becomes a
                             		// plain unclickable label without the arrow, so the filter
                             		// drop-down cannot be opened.
                             		cQuery.id(R.id.layout_noRecordTutorial).visible();
                                 	cQuery.id(R.id.swipe_container).gone();
                                	cQuery.id(R.id.top_title).text("约局").clickable(false);
                                 	cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,0,0); 	
                             	}else{
                             		cQuery.id(R.id.layout_noRecordTutorial).gone();
                                 	cQuery.id(R.id.swipe_container).visible();
                                 	// A non-empty list restores the type's title, makes it
                                 	// clickable again and brings back the down arrow.
                                 	if(currentType.equals("date_all_list")){
                                 		cQuery.id(R.id.top_title).text("全部").clickable(true);
                                 	}else if(currentType.equals("date_female_list")){
                                 		cQuery.id(R.id.top_title).text("只看女").clickable(true);
                                 	}else if(currentType.equals("date_male_list")){
                                 		cQuery.id(R.id.top_title).text("只看男").clickable(true);
                                 	}
                                 	cQuery.id(R.id.top_title).getTextView().setCompoundDrawablesWithIntrinsicBounds(0,0,R.drawable.city_change_down,0);           		
                             	}
        						
		    					dateAdapter.notifyDataSetChanged();
        					}
        				}catch(Exception e){
        					// Errors show a 1.5 s warning and still notify the adapter, since
        					// dates was already replaced by the stored copy at the start.
        					e.printStackTrace();
        					new CustomPopupNoButton(DateListActivity.this)
        					.setContent(getString(R.string.circle_refresh_error))
        					.setIcon(R.drawable.warning).show(1500);
        					dateAdapter.notifyDataSetChanged();
        				}
        			}else{
        				new CustomPopupNoButton(DateListActivity.this)
        				.setContent(getString(R.string.circle_refresh_error))
        				.setIcon(R.drawable.warning).show(1500);
        				dateAdapter.notifyDataSetChanged();
        			}
        			((SwipeRefreshLayout)cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
        		}
        	});
        }else{
        	// No city code yet, so a location is fetched first; the spinner stays on until the
        	// listener's refresh or the timeout dialog's cancel button.
        	refreshLocation();
        }       
        
      
	}
	// 声明AMapLocationManager
	public static LocationManagerProxy mAMapLocationManager;
	/**
	 * Created in initDate; the location listener sends its reverse-geocode query through it.
	 */
	private GeocodeSearch geocoderSearch;

	/**
	 * Starts one AMap location request unless one is pending; the manager is static, so a pending
	 * request from any instance of this activity turns this call into a no-op.
	 */
	public void refreshLocation() {
		Log.i(this.getClass().getName(), "refresh location, get from AMAP");

		if (mAMapLocationManager == null) {
			// 高德定位
			mAMapLocationManager = LocationManagerProxy.getInstance(this);
			// The listener tears the manager down after its first fix, so each call takes one
			// reading.
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);

			// After 15 s, if ResourceTaker.LOCATION is still null, the request is dropped and a
			// dialog offers cancel, which stops the spinner, or retry, which calls this method
			// again; nulling the manager first lets the retry start a new one.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// The check uses LOCATION, which the listener sets only on its first fix ever,
					// not MY_LOCATION.
					if (ResourceTaker.LOCATION == null) {
						if (mAMapLocationManager != null) {
							mAMapLocationManager.removeUpdates(mListener);
							mAMapLocationManager.destory();
							mAMapLocationManager = null;
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								new CustomPopupDialog(DateListActivity.this)
								.setContent("定位超时，点击重试！")
								
								.setFirstButton(DateListActivity.this.getString(R.string.setting_logout_cancel), 
										new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												((SwipeRefreshLayout)DateListActivity.this.cQuery.id(R.id.swipe_container).getView()).setRefreshing(false);
											}
										})
										.setSecondButton("定位", new View.OnClickListener() {
											@Override
											public void onClick(View view) {
												refreshLocation();
											}
										}).show();
							}
						});
					}
				}
			}, 15000);
		}
	}

	/**
	 * Only a reverse-geocode result with rCode 0 and a formatted address updates
	 * MY_LOCATION.address; other results are ignored.
	 */
	private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
		    if (rCode == 0 && result != null && result.getRegeocodeAddress() != null
					&& result.getRegeocodeAddress().getFormatAddress() != null) {
		    	ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
			}

		}

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			// Forward geocoding is not requested in this class; this callback only hides a
			// progress view through aQuery.
			aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
		}
	};

	/**
	 * Handles the AMap fix; the Android location callbacks below are empty.
	 */
	private AMapLocationListener mListener = new AMapLocationListener() {
		@Override
		public void onLocationChanged(AMapLocation aMapLocation) {
				
				Location location = new Location();
				location.lat = aMapLocation.getLatitude();
				location.lon = aMapLocation.getLongitude();
				location.cityName = aMapLocation.getCity();
				// The city code is looked up from the city name through ResourceTaker, and
				// refreshDate appends it when non-null.
				location.cityCode = new ResourceTaker(DateListActivity.this).searchCityCode(location.cityName);
				// LOCATION keeps the first fix taken; MY_LOCATION is replaced by each new one.
				if(ResourceTaker.LOCATION==null){
					ResourceTaker.LOCATION=location;
				}
				ResourceTaker.MY_LOCATION = location;

				// Stops updates and frees the manager so the next refreshLocation creates a fresh
				// one.
				if (mAMapLocationManager != null) {
					mAMapLocationManager.removeUpdates(this);
					mAMapLocationManager.destory();
				}
				mAMapLocationManager = null;
				if (ResourceTaker.MY_LOCATION != null) {
					// Reverse-geocodes the fix with a 2000 radius in AMAP coordinates; the result
					// arrives in geoListener.
					RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(
							ResourceTaker.MY_LOCATION.lat,
							ResourceTaker.MY_LOCATION.lon),
							2000, GeocodeSearch.AMAP);
					geocoderSearch.getFromLocationAsyn(query);
				}
				// Retries the refresh now that MY_LOCATION is set.
				refreshDate();

		}

		@Override
		public void onLocationChanged(android.location.Location location) {

		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		@Override
		public void onProviderEnabled(String provider) {

		}

		@Override
		public void onProviderDisabled(String provider) {

		}
	};
	
	/**
	 * Renders the activity's dates field; getCount and getItem read it on each call, so a replaced
	 * list shows after notifyDataSetChanged.
	 */
	class DateAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			
			return dates.size();
		}

		@Override
		public Object getItem(int i) {
			return dates.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Position doubles as the id, so ids do not stay with an entry across refreshes.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {

			View row = view;
			DateViewHolder dateViewHolder;
			// Inflates a row and caches its child views in a holder on first use; recycled rows
			// get the holder back from the tag.
			if (row == null) {
				row = getLayoutInflater().inflate(R.layout.item_datelist, null, false);
				dateViewHolder = new DateViewHolder();
				dateViewHolder.txtDatetitle = (TextView)row.findViewById(R.id.txtTitle);
				dateViewHolder.txtPaytype = (TextView)row.findViewById(R.id.txtPaytype);
				dateViewHolder.txtRestaurantname=(TextView)row.findViewById(R.id.txtRestname);
				dateViewHolder.txtTime = (TextView)row.findViewById(R.id.txtTime);
				dateViewHolder.txtLimit = (TextView)row.findViewById(R.id.txtLimit);
				dateViewHolder.txtApply = (TextView)row.findViewById(R.id.txtApply);

				dateViewHolder.txtNickname = (TextView)row.findViewById(R.id.txtNickname);
				dateViewHolder.txtStatus = (TextView)row.findViewById(R.id.txtStatus);
				dateViewHolder.imageAvatar = (ImageView)row.findViewById(R.id.imgAvatar);
				dateViewHolder.imageGender = (ImageView)row.findViewById(R.id.imgGender);
				
				dateViewHolder.layoutDate = (LinearLayout)row.findViewById(R.id.layout_DateItem);

				row.setTag(dateViewHolder);
			} else {
				dateViewHolder = (DateViewHolder) row.getTag();
			}
			// aQuery is rebound to this row, so its id lookups below search only this row.
			aQuery = new AQuery(row);

			final DateInfo dateinfo = dates.get(i);

			ImageOptions avatarOptions = new ImageOptions();
			// round asks AQuery to round the avatar corners with a 66 radius; preset shows the
			// placeholder until the image loads.
			avatarOptions.round = 66;

			// Gender 0 gets the female placeholder; any other value gets the male one.
			if(dateinfo.gender==0){
			  avatarOptions.preset = defaultfamanAvatar;
			}else{
			  avatarOptions.preset = defaultmanAvatar;
			}
			String avatar=dateinfo.avatar;
			// A URL ending in /0 has that final 0 swapped for 132 (…/avatar/0 becomes
			// …/avatar/132); any other URL gets !132 appended.
			if(avatar.endsWith("/0")){
				avatar=avatar.substring(0, avatar.length()-1)+"132";
			}else{
				avatar+="!132";
			}
			// The avatar's click handler is empty, so a tap on it does nothing.
			aQuery.id(dateViewHolder.imageAvatar).image(avatar, avatarOptions).clicked(new OnClickListener() {

				@Override
				public void onClick(View v) {
					
					
				}
			});
			
			// The gender icon follows the same 0-is-female rule and is always made visible.
			if(dateinfo.gender==0){
				aQuery.id(dateViewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.female);
				aQuery.id(dateViewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
			}else{
				aQuery.id(dateViewHolder.imageGender).getImageView().setBackgroundResource(R.drawable.male);
				aQuery.id(dateViewHolder.imageGender).getImageView().setVisibility(View.VISIBLE);
			}
			
			
			// The DateInfo is stored as the view tag so a click reads the item bound to this row
			// now, not one captured from an earlier binding of a recycled row.
			aQuery.id(dateViewHolder.layoutDate).tag(dateinfo).clicked(new OnClickListener() {
                @Override
                public void onClick(View v) {
                	DateInfo dateinfo=(DateInfo)v.getTag();
                    // Started with request code 120; onActivityResult tests the result code
                    // against 120.
                    startActivityForResult(new Intent(DateListActivity.this, DateDetailActivity.class )
                    .putExtra("DateId", dateinfo.dateId)
                    ,120);
                    UmengLog("appointment_detail");
                }
            });
			
			
			aQuery.id(dateViewHolder.txtNickname).text(dateinfo.nickname);
			// Level badge to the right of the nickname, taken from the user's exp; publisher
			// 100009 gets a different badge below.
			aQuery.id(dateViewHolder.txtNickname).getTextView().setCompoundDrawables(null, null, new ResourceTaker(DateListActivity.this).getExpLevelDrawable(dateinfo.userExp), null);
			//admin
			if(dateinfo.publisherId.intValue()==100009){
				// Bounds must be set because setCompoundDrawables, unlike the WithIntrinsicBounds
				// variant, draws nothing without them.
				Drawable drawable_nromeAd= getResources().getDrawable(R.drawable.user_level_admin);
				drawable_nromeAd.setBounds(0,0,drawable_nromeAd.getMinimumWidth(),drawable_nromeAd.getMinimumHeight());
				aQuery.id(R.id.txtNickname).getTextView().setCompoundDrawables(null, null, drawable_nromeAd, null);
			}
			

			aQuery.id(dateViewHolder.txtDatetitle).text(dateinfo.title);
			aQuery.id(dateViewHolder.txtRestaurantname).text("餐厅："+dateinfo.restName);

			// A new formatter per row; it formats in the device's default time zone.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			
			
			String timevalue="日期："+df.format(new Date(dateinfo.publishTime));
			SpannableString sp = new SpannableString(timevalue);
			ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#9ea0a1"));

			// Only the first three characters, the 日期： label, are grey; the formatted time keeps
			// the view's colour.
			sp.setSpan(span,0,3,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			aQuery.id(dateViewHolder.txtTime).text(sp);

			// The status line is hidden for every row here.
			aQuery.id(dateViewHolder.txtStatus).gone();

			// payType 0 to 3 each set a label; other values leave whatever text the recycled row
			// had.
			switch (dateinfo.payType) {
			case 0:
				aQuery.id(dateViewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：我请客");
				break;
			case 1:
				aQuery.id(dateViewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：你请客");
				break;
			case 2:
				aQuery.id(dateViewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：AA制");
				break;
			case 3:
				aQuery.id(dateViewHolder.txtPaytype).textColor(Color.parseColor("#9ea0a1")).text("方式：男A女免");
				break;
			}
			

			// limitType 0, 1 and 2 pick the invitee gender label after InviteeNumber; other values
			// also leave the previous text.
			switch (dateinfo.limitType)
			{
				case 0:
					aQuery.id(dateViewHolder.txtLimit).text("人数：" + dateinfo.InviteeNumber + "位 · 女士");
					break;
				case 1:
					aQuery.id(dateViewHolder.txtLimit).text("人数：" + dateinfo.InviteeNumber + "位 · 男士");
					break;
				case 2:
					aQuery.id(dateViewHolder.txtLimit).text("人数：" + dateinfo.InviteeNumber + "位 · 不限性别"	);
					break;
			}
			aQuery.id(dateViewHolder.txtApply).text(dateinfo.applicantCount + " 人参与报名");

			return row;
		}
	}

	/**
	 * Child views of one row, looked up once at inflation and reused through the row tag.
	 */
	class DateViewHolder {
		TextView txtDatetitle;
		TextView txtRestaurantname;
		TextView txtPaytype;
		TextView txtTime;
		TextView txtLimit;
		TextView txtApply;
		
		TextView txtNickname;
		TextView txtStatus;
        ImageView imageAvatar;
        ImageView imageGender;
        LinearLayout layoutDate;
	}
	
	
	@Override
    public void onBackPressed() {
        super.onBackPressed();

        // Default back handling runs first; when the activity was opened with from_tutorial, the
        // main screen is then started with from_date_list set.
        if (getIntent().getBooleanExtra("from_tutorial", false)) {
            startActivity(new Intent(DateListActivity.this, MainFragmentActivity.class)
                .putExtra("from_date_list", true));
        }
    }

}
