package com.drameto.snack.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.callback.BitmapAjaxCallback;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.UmengFragment;
import com.drameto.snack.CityChoiceActivity;
import com.drameto.snack.R;
import com.drameto.snack.ShareCardTagActivity;
import com.drameto.snack.db.Location;
import com.drameto.snack.db.Post;
import com.drameto.snack.taker.ResourceTaker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.viewpagerindicator.TabPageIndicator;

import java.util.Date;

/**
 * Hosts the discovery tabs (recommended, friends, latest) and keeps each tab's cache age, the
 * selected city and the one-shot location lookup in step with them.
 */
public class DiscoverV2Fragment extends UmengFragment {

	private View view;

	private IWXAPI iwxapi;

	private DiscoverAdapter adapter;
	private TabPageIndicator indicator;
	/**
	 * Only slots 0 to 2 are filled; instantiateItem overwrites them with the instances the pager
	 * really attaches.
	 */
	private DiscoverSubV2Fragment[] fragments = new DiscoverSubV2Fragment[4];
	private ViewPager pager;

	private String cityCode = "china";

	private int tabCount = 3;

	private int pushPage = -1;

	private UMSocialService mController = null;

	private GeocodeSearch geocoderSearch;

	public DiscoverV2Fragment(){


	}

	/**
	 * page is the tab to open once the view is built; -1 means stay on the default tab.
	 */
	public DiscoverV2Fragment(int page){
		pushPage = page;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup containerView,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.fragment_discover_v2,containerView,false);
		cQuery = new PelrinorQuery(getActivity(), view);

		init();
		return view;
	}

	@Override
	public void onResume(){
		super.onResume();
		// Restores the query helper if it was cleared while the fragment was paused.
		if(cQuery == null)
			cQuery = new PelrinorQuery(getActivity(), view);
		
	}

	private void init(){

		Log.i(getClass().getName(), "checkpoint 3");
		iwxapi = WXAPIFactory.createWXAPI(getActivity(), getString(R.string.wechat_id),true);
		iwxapi.registerApp(getString(R.string.wechat_id));

		mController = UMServiceFactory.getUMSocialService("com.drameto.snack", RequestType.SOCIAL);

		if(ResourceTaker.userInfo != null)
			tabCount = 3;

		fragments[0] = new DiscoverSubV2Fragment(0);
		fragments[1] = new DiscoverSubV2Fragment(1);
		fragments[2] = new DiscoverSubV2Fragment(2);

		indicator = (TabPageIndicator)cQuery.id(R.id.indicator).getView();
		adapter = new DiscoverAdapter(getChildFragmentManager());

		pager = (ViewPager)cQuery.id(R.id.pager).getView();
		pager.setAdapter(adapter);

		indicator.setViewPager(pager);

		Log.i(getClass().getName(), "checkpoint 4");

		FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) indicator.getLayoutParams();
		param2.setMargins(108, 0 , 108, 0);
		indicator.setLayoutParams(param2);

		indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {

				boolean needInit = true;

				//检查当前页的缓存
				switch(position){
				case 0:
					needInit = taker.getPostInList("discover_recommend").size() == 0;
					break;
				case 1:
					needInit = taker.getPostInList("discover_friend").size() == 0;
					break;
				case 2:
					needInit = taker.getPostInList("discover_latest").size() == 0;
					break;
				}

				//如果用card详情，相邻页刷新
				if(ResourceTaker.discorvereInitIndex != -1){
					if(position != ResourceTaker.discorvereInitIndex)
						needInit = true;
					else
						ResourceTaker.discorvereInitIndex = -1;
				}

				//如果缓存超过时间，刷新
				if(new Date().getTime() - lastRefreshTime[position] < 300000L && !needInit){
					fragments[position].loadPost("");
				}
				else{
					Log.i(getClass().getName(), position + " page selected, init");
					fragments[position].refreshPost("");
					lastRefreshTime[position] = new Date().getTime();
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			}

			@Override
			public void onPageScrollStateChanged(int state) {

			}

		});

		Log.i(getClass().getName(), "checkpoint 5");

		// The tutorial overlay shows until it is first tapped; the stored false keeps it hidden
		// after that.
		if(mCallback.getSharedPreferences().getBoolean("discover_v2_first_visit", true)){

			cQuery.id(R.id.layoutDiscoverTutorial).visibility(View.VISIBLE).clicked(new View.OnClickListener(){

				@Override
				public void onClick(View view) {

					SharedPreferences.Editor edit = mCallback.getSharedPreferences().edit();
					edit.putBoolean("discover_v2_first_visit", false);
					edit.commit();
					view.setVisibility(View.GONE);

				}

			});
		}

		if(ResourceTaker.DISCOVER_LOCATION != null){
			cityCode = ResourceTaker.DISCOVER_LOCATION.cityCode;
			String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市","");
			if(btncityname.length() > 4){
				btncityname = btncityname.substring(0, 4);
			}
			cQuery.id(R.id.btnCity).text(btncityname);
		}
		else{
			cQuery.id(R.id.btnCity).text("全国");
		}

		cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				UmengLog("yeye_message_city_choice");
				if(ResourceTaker.MY_LOCATION != null)
					startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("formdiscover", true).putExtra("ChangeType", "Discover").putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode),118);
				else
					startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("formdiscover", true).putExtra("ChangeType", "Discover").putExtra("city_code", "定位中"),118);

			}

		});

		Log.i(getClass().getName(), "checkpoint 6");
		cQuery.id(R.id.btnMessage).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				UmengLog("yeye_message");
				cQuery.id(R.id.txtMessageNumber).gone();
			}

		});


		if(ResourceTaker.userInfo != null)
			cQuery.id(R.id.btnMessage).visible();
		else
			cQuery.id(R.id.btnMessage).gone();
		 
		
		// The indicator's page listener fires for this page, so the pushed tab loads its posts in
		// the same way as a user swipe.
		if(pushPage != -1){
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					indicator.setCurrentItem(pushPage);					
				}
				
			}, 500);
		}

		
		cQuery.id(R.id.btnCity).visibility(View.VISIBLE).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(ResourceTaker.MY_LOCATION != null)
					startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("formdiscover", true).putExtra("ChangeType", "Discover").putExtra("city_code", ResourceTaker.MY_LOCATION.cityCode),118);
				else
					startActivityForResult(new Intent(getActivity(), CityChoiceActivity.class).putExtra("formdiscover", true).putExtra("ChangeType", "Discover").putExtra("city_code", "定位中"),118);

			}

		});
		
		geocoderSearch = new GeocodeSearch(getActivity());
		geocoderSearch.setOnGeocodeSearchListener(geoListener);
		cQuery.id(R.id.txtTitle).clicked(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
			}
			
		});
		

		Log.i(getClass().getName(), "checkpoint 7");

	}

	public void onResultFromShareCard() {
		fragments[pager.getCurrentItem()].refreshPost(cityCode);
	}

	public void onResultFromDeleteCard() {
		// Only the friends tab (index 1) is reloaded after a delete.
		if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2)
			fragments[pager.getCurrentItem()].refreshPost(cityCode);
	}

	public void onResultFromCityList(String cityCode) {

		this.cityCode = cityCode;

		String btncityname = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
		if(btncityname.length() > 4){
			btncityname = btncityname.substring(0, 4);
		}
		cQuery.id(R.id.btnCity).text(btncityname);

		Location location = new Location();
		location.cityName = new ResourceTaker(getActivity()).getCurrentCityName(cityCode).replace("市", "");
		location.cityCode = cityCode;

		// Later refreshes in doLogin read the chosen city from here.
		ResourceTaker.DISCOVER_LOCATION = location;

		//跟据缓存判断刷新
		ResourceTaker.discorvereInitIndex = pager.getCurrentItem();

		fragments[pager.getCurrentItem()].refreshPost(location.cityCode);

	}

	public void onMessagesNotification(int number){

		// A zero or negative count changes nothing. While the badge is visible, the new count is
		// added to the number it already shows.
		if(number > 0){
			if(cQuery.id(R.id.txtMessageNumber).getVisibility() == View.VISIBLE){
				//append a number
				cQuery.id(R.id.txtMessageNumber).text((Integer.valueOf(cQuery.id(R.id.txtMessageNumber).getText().toString()) + number) + "");
			}
			else{
				//set a number
				cQuery.id(R.id.txtMessageNumber).visible().text(number+"");
			}
		}
	}

	public void hideMessagesNotification(){
		cQuery.id(R.id.txtMessageNumber).gone();
	}

	public void onResultFromPostDetial(final int cardindex, final Post post){
		fragments[pager.getCurrentItem()].onResultFromPostDetailForKind(pager.getCurrentItem(), post);
	}


	private LocationManagerProxy mAMapLocationManager;  

	/* *
	 * 定位监听 
	 * */
	private AMapLocationListener mListener = new AMapLocationListener(){


		@Override
		public void onLocationChanged(AMapLocation amapLocation) 
		{
			Location location = new Location();
			location.lat = amapLocation.getLatitude();
			location.lon = amapLocation.getLongitude();
			location.cityName = amapLocation.getCity();
			location.cityCode = new ResourceTaker(getActivity()).searchCityCode(location.cityName);

			// LOCATION keeps the first fix ever received, while MY_LOCATION always takes the
			// newest one.
			if(ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = location;

			ResourceTaker.MY_LOCATION = location;


			// Updates stop after the first callback, so each request yields one fix, and the null
			// field lets getLocation or refreshLocation start a new request.
			if(mAMapLocationManager != null){
				mAMapLocationManager.removeUpdates(mListener); 
				mAMapLocationManager.destory(); 
			}
			mAMapLocationManager = null;
			if(ResourceTaker.MY_LOCATION != null){
				// Reverse-geocodes within 2000 m; the address is written back in geoListener.
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat,ResourceTaker.MY_LOCATION.lon), 2000,"autonavi");
				geocoderSearch.getFromLocationAsyn(query);

			}
			// The callback can arrive after the fragment is detached, and pager changes must run
			// on the UI thread.
			if(getActivity() == null)
				return;
			getActivity().runOnUiThread(new Runnable(){

				@Override
				public void run() {


					if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2)
						fragments[pager.getCurrentItem()].refreshPost(cityCode);
				}

			});
		}

		public void onLocationChanged(android.location.Location location) {}

		public void onStatusChanged(String provider, int status, Bundle extras){}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}

	};

	private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener(){

		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
			// The address is stored only on result code 0 with a non-null formatted address;
			// MY_LOCATION was set before the query was sent.
			if (rCode == 0) {
				if (result != null && result.getRegeocodeAddress() != null
						&& result.getRegeocodeAddress().getFormatAddress() != null) {
					ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress()
							.getFormatAddress();
				}
			}
		}

		@Override
		public void onGeocodeSearched(GeocodeResult result, int rCode) {
			aQuery.id(R.id.address_search_list_progress).visibility(View.GONE);
		}

	};
	
	
	public void getLocation(){
		
		// A lookup starts only while no fix has ever been stored, and only if none is already
		// running.
		if(ResourceTaker.LOCATION == null){
			
			lastLocationUpdateTime = new Date().getTime();
			Log.i(getClass().getName(),"no location, get from AMAP");
			if(mAMapLocationManager == null){
				Log.i(getClass().getName(),"manager null, do get location");
				mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
				// Asks for updates every 5000 ms or after 10 m of movement; the listener stops
				// them after the first fix.
				mAMapLocationManager.requestLocationUpdates("lbs", 5000L, 10, mListener);

				// If no fix has arrived within 15 s, updates are cancelled and a retry dialog is
				// offered; its second button calls getLocation again.
				new Handler().postDelayed(new Runnable(){

					@Override
					public void run() {
						if(ResourceTaker.LOCATION == null){
							if(mAMapLocationManager != null){
								mAMapLocationManager.removeUpdates(mListener); 
								mAMapLocationManager.destory(); 
								mAMapLocationManager = null;
							}							
							if(pager.getCurrentItem() == 1 && nearbyRestaurant.size() == 0 || pager.getCurrentItem() == 3 && taker.getPostInList("discover_friend").size() == 0 && ResourceTaker.MY_LOCATION == null)
								fragments[pager.getCurrentItem()].showNotFound();
							// Any exception from building or showing the dialog is dropped.
							try{
							new CustomPopupDialog(getActivity())
							.setContent("定位超时，点击重试！")
							.setFirstButton(getString(R.string.setting_logout_cancel),
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if(pager.getCurrentItem() != 0 && pager.getCurrentItem() != 2)
										fragments[pager.getCurrentItem()].stopRefresh();
								}
							})
							.setSecondButton("定位", new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									getLocation();
									
								}
								
							}).show();
							} catch(Exception e){}
						}

					}

				}, 15000L);
			}
		}

	}

	/**
	 * Unlike getLocation, this starts even when a fix is already stored. In that case the 15 s
	 * check finds LOCATION set and shows nothing.
	 */
	public void refreshLocation(){

		Log.i(getClass().getName(),"refresh location, get from AMAP");
		if(mAMapLocationManager == null){
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.requestLocationUpdates("lbs", 5000L, 10, mListener);

			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					if(ResourceTaker.LOCATION == null){
						if(mAMapLocationManager != null){
							mAMapLocationManager.removeUpdates(mListener); 
							mAMapLocationManager.destory(); 
							mAMapLocationManager = null;
						}							
						if(pager.getCurrentItem() == 1 && nearbyRestaurant.size() == 0 || pager.getCurrentItem() == 3 && taker.getPostInList("discover_friend").size() == 0 && ResourceTaker.MY_LOCATION == null)
							fragments[pager.getCurrentItem()].showNotFound();

						// The timeout dialog is not shown on the first tab.
						if(pager.getCurrentItem() != 0){
							new CustomPopupDialog(getActivity())
							.setContent("定位超时，点击重试！")
							.setFirstButton(getString(R.string.setting_logout_cancel),
									new View.OnClickListener() {
								@Override
								public void onClick(View v) {

									
								}
							})
							.setSecondButton("定位", new View.OnClickListener(){

								@Override
								public void onClick(View v) {
									refreshLocation();

								}

							}).show();
						}
					}

				}

			}, 15000L);
		}
	}

	public int getCurrentItem(){
		return pager.getCurrentItem();
	}

	public void doLogin(){

		if(ResourceTaker.userInfo != null){
			tabCount = 3;

			try{
				cQuery.id(R.id.btnMessage).visible();
			} catch (Exception e){

			}

			// The current page reloads with the chosen city first, then the device city, then an
			// empty code.
			if(ResourceTaker.DISCOVER_LOCATION != null)
				fragments[pager.getCurrentItem()].refreshPost(ResourceTaker.DISCOVER_LOCATION.cityCode);
			else if(ResourceTaker.MY_LOCATION != null)
				fragments[pager.getCurrentItem()].refreshPost(ResourceTaker.MY_LOCATION.cityCode);
			else
				fragments[pager.getCurrentItem()].refreshPost("");

			// The other pages' timestamps are set to 0 so that selecting them next forces a
			// refresh after login.
			switch(pager.getCurrentItem()){
			case 0:
				lastRefreshTime[1] = 0;
				lastRefreshTime[2] = 0;
				break;
			case 1:
				lastRefreshTime[0] = 0;
				lastRefreshTime[2] = 0;
				break;
			case 2:
				lastRefreshTime[0] = 0;
				lastRefreshTime[1] = 0;
				break;
			}

		}
		else{
			tabCount = 3;
			
			try{
				cQuery.id(R.id.btnMessage).gone();
			} catch (Exception e){

			}
			
		}

		TabPageIndicator indicator = (TabPageIndicator)cQuery.id(R.id.indicator).getView();

		// With 3 tabs the indicator spans the full width; any other count gets the same 108 px
		// side margins that init sets.
		if(tabCount == 3){
			FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) indicator.getLayoutParams();
			param2.setMargins(0, 0 , 0, 0);
			indicator.setLayoutParams(param2);
		}
		else{
			FrameLayout.LayoutParams param2 = (FrameLayout.LayoutParams) indicator.getLayoutParams();
			param2.setMargins(108, 0 , 108, 0);
			indicator.setLayoutParams(param2);
		}

		adapter.notifyDataSetChanged();
		((TabPageIndicator)cQuery.id(R.id.indicator).getView()).notifyDataSetChanged();

	}



	class DiscoverAdapter extends FragmentPagerAdapter {

		public DiscoverAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			return tabCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// Positions outside 0 to 2 get an empty title.
			String ret = "";
			switch (position) {
			case 0:
				ret = "推荐";
				break;
			case 1:
				ret = "好友";
				break;
			case 2:
				ret = "最新";
				break;
			}
			return ret;
		}

		@Override
		public Fragment getItem(int position) {
			Log.i(getClass().getName(), "tab pos = " + position);
			return fragments[position];
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Object item = super.instantiateItem(container, position);
			fragments[position] = (DiscoverSubV2Fragment) item;
			return item;
		}
	}
	
	public void showSharepage(Post post) {
		MobclickAgent.onEvent(getActivity(), "yeye_item_share");

		startActivityForResult(new Intent(getActivity(), ShareCardTagActivity.class).putExtra("post", post).putExtra("sharetype", "sharecard"), 190);
		getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_down);

	}

	@Override
	public void onPause(){
		super.onPause();
		Log.i(getClass().getName(), "discover pause");
	}

	@Override
	public void onStop(){
		super.onStop();
		Log.i(getClass().getName(), "discover stop");
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		// This clears the bitmap memory cache shared across the process, not only this screen's
		// images.
		BitmapAjaxCallback.clearCache();
		Log.i(getClass().getName(), "discover destroy");
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		Log.i(getClass().getName(), "discover destroy view");
	}

}
