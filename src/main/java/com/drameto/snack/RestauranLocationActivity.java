/*
 * Shows a restaurant, passed in the launching Intent as a serialized "restaurant" extra, as a
 * marker on an AMap map and lets the user hand navigation over to an installed map app. setMap
 * runs once from onCreate through init. It centres the map and scans the installed packages to
 * fill navis with one entry per supported app it finds. Tapping the navigation button opens either
 * a notice or a list of those entries. Picking one sets currentNaviType and, when
 * ResourceTaker.MY_LOCATION is still null, first requests a single location fix whose listener
 * stores the shared location before calling openMapApp, which builds an Intent specific to the
 * chosen app.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.location.LocationProviderProxy;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupList;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.db.Location;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RestauranLocationActivity extends _AbstractActivity implements LocationSource
{
	private MapView mapView;
	private AMap aMap;
	private Restaurant restaurant;
	/**
	 * Filled by setMap from the installed packages and read by catchLoacation and
	 * ListDialogAdapter; its size decides whether the chooser list or the "no navigation app"
	 * notice appears.
	 */
	private List<ThirdPartyNavi> navis = new ArrayList<ThirdPartyNavi>();
	private CustomPopupList listDialog;

	/**
	 * Chosen app type (1, 2 or 3, as assigned in setMap) and destination are kept in fields so the
	 * location listener can still call openMapApp after an asynchronous fix arrives.
	 */
	private int currentNaviType = 1;
	private double currentNaviLat = 1;
	private double currentNaviLon = 1;
	
	/**
	 * Non-null only while a location request is pending; both the listener and onDestroy release
	 * it and set it to null.
	 */
	private LocationManagerProxy mAMapLocationManager;
	private AMapLocationListener mListener = new AMapLocationListener()
	{

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}

		@Override
		public void onLocationChanged(android.location.Location location)
		{
		}

		// Acts on the first fix only: updates are removed and the manager destroyed before
		// anything else, so later fixes never arrive and the next click creates a fresh manager.
		@Override
		public void onLocationChanged(AMapLocation amapLocation)
		{

			if (mAMapLocationManager != null)
			{
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;

			hideLoadingDialog();

			// The loading dialog is hidden and the manager released even when no fix came, but in
			// that case no app is launched.
			if (amapLocation == null)
			{
				return;
			}

			Location myLocation = new Location();
			myLocation.lat = amapLocation.getLatitude();
			myLocation.lon = amapLocation.getLongitude();
			myLocation.cityName = amapLocation.getCity();
			myLocation.cityCode = new ResourceTaker(RestauranLocationActivity.this).searchCityCode(myLocation.cityName);

			// MY_LOCATION is shared static state; once it is set, later clicks skip the location
			// request. LOCATION is filled only if nothing else has set it yet.
			ResourceTaker.MY_LOCATION = myLocation;

			if (ResourceTaker.LOCATION == null)
			{
				ResourceTaker.LOCATION = myLocation;
			}
			
			// Uses the stored destination, because this callback carries only the user's position.
			openMapApp(currentNaviLat, currentNaviLon);
		}
	};
	
	
	Marker MEIYIDUO;
	Marker BOLIAN;
	Marker CUNZHIHUA;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_restlocation);
		
		mapView = (MapView) findViewById(R.id.location_map);
		mapView.onCreate(savedInstanceState);// 此方法必须重写
		if (aMap == null)
		{
			aMap = mapView.getMap();
		}
		// init reads the name, address and coordinates of this object, so the extra must be
		// present or init throws a NullPointerException.
		restaurant = (Restaurant) getIntent().getSerializableExtra("restaurant");
		
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		mapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any pending location request so the listener cannot fire after the activity has
		// been destroyed.
		if (mAMapLocationManager != null)
		{
			mAMapLocationManager.removeUpdates(mListener);
			mAMapLocationManager.destory();
		}
		mAMapLocationManager = null;
		mapView.onDestroy();
		super.onDestroy();
	}
	
	public void init(){
		setMap();
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener(){
			public void onClick(View v)
			{
				finish();
			}
		});
		cQuery.id(R.id.top_title).text(restaurant.name);
		cQuery.id(R.id.btnNavigation).clicked(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				catchLoacation();
			}
		});
		cQuery.id(R.id.text_restname).text(restaurant.address);
	}

	/**
	 * 设置一些amap的属性
	 */
	private void setMap()
	{
		MyLocationStyle myLocationStyle = new MyLocationStyle();
		myLocationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.location_mark));
		myLocationStyle.strokeColor(Color.BLACK);
		myLocationStyle.strokeWidth(5f);
		aMap.setMyLocationStyle(myLocationStyle);

		aMap.setLocationSource(this);// 设置定位监听
		aMap.setMyLocationEnabled(true);// 设置为true表示显示定位层并可触发定位，false表示隐藏定位层并不可触发定位，默认是false
		// The zoom is applied instantly first, so the following animation only pans to the
		// restaurant and keeps zoom level 16.
		aMap.moveCamera(CameraUpdateFactory.zoomTo(16));

		aMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(restaurant.lat,restaurant.lng)));
		
		 LatLng ll_meiyijia= new LatLng(restaurant.lat,restaurant.lng);
	       
	        MEIYIDUO = aMap.addMarker(new MarkerOptions()
	                .position(ll_meiyijia)
	                .title(restaurant.name)
	                .icon(BitmapDescriptorFactory.fromResource(R.drawable.location_tag_icon))
	                .perspective(true)
	                .draggable(true));
	
		// Each supported package that is found adds one entry whose type selects the branch in
		// openMapApp. The list order follows the order getInstalledPackages returns, and clear()
		// keeps repeated calls from adding duplicate entries.
		PackageManager packageManager = getPackageManager();

		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		navis.clear();
		if (packageInfos != null)
		{
			for (int i = 0; i < packageInfos.size(); i++)
			{
				PackageInfo info = packageInfos.get(i);
				String packName = info.packageName;
				if (packName.equals("com.baidu.BaiduMap"))
				{
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_detail_map_baidu);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = restaurant.lat;
					navi.lon = restaurant.lng;
					navi.type = 1;
					navis.add(navi);
				}

				if (packName.equals("com.autonavi.minimap"))
				{
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_detail_map_gaode);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = restaurant.lat;
					navi.lon = restaurant.lng;
					navi.type = 2;
					navis.add(navi);
				}

				if (packName.equals("com.google.android.apps.maps"))
				{
					ThirdPartyNavi navi = new ThirdPartyNavi();
					navi.appName = getString(R.string.post_d4etail_map_google);
					navi.appIcon = packageInfos.get(i).applicationInfo.loadIcon(packageManager);
					navi.lat = restaurant.lat;
					navi.lon = restaurant.lng;
					navi.type = 3;
					navis.add(navi);
				}
			}
		}
	}
	
	/**
	 * The map calls these as its location source; they do nothing here, so device location is
	 * requested only through the chooser click path.
	 */
	@Override
	public void activate(LocationSource.OnLocationChangedListener listener)
	{
	}
	
	@Override
	public void deactivate()
	{
	}
	
	private void catchLoacation(){
		
		// The notice's button has an empty listener, so it only closes the dialog.
		if (navis.size() == 0)
		{
			CustomPopupDialog dialog = new CustomPopupDialog(RestauranLocationActivity.this).setContent(getString(R.string.post_detail_no_navi_app)).setFirstButton(R.string.text_yes, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
				}
			});
			dialog.show();
		}else{
			listDialog = new CustomPopupList(RestauranLocationActivity.this).title(getString(R.string.post_detail_choose_navigation))
					.adapter(new ListDialogAdapter());
			listDialog.show();
		}
	}
	
	private void openMapApp(double lat, double lon)
	{
		MobclickAgent.onEvent(this, "rest_detail_info_map_navigation");
		// Baidu branch: both the user's position and the destination are first converted by a web
		// request, so MY_LOCATION must already be set before this runs.
		if (currentNaviType == 1)
		{
			// convert both points to Baidu coordinates before launching Baidu Map
			String url = "http://api.map.baidu.com/ag/coord/convert?from=2&to=4&" + 
					"x=" + ResourceTaker.MY_LOCATION.lon + "," + lon + "&" + 
					"y=" + ResourceTaker.MY_LOCATION.lat + "," + lat + "&" + 
					"mode=1";
			showLoadingDialog();
			Log.i(getLocalClassName(), url);
			cQuery.ajax(url, JSONArray.class, new AjaxCallback<JSONArray>(){
				@Override
				public void callback(String url, JSONArray result, AjaxStatus status)
				{
					hideLoadingDialog();
					// On a null result, for example a failed request, only the dialog is closed
					// and nothing is launched.
					if (result != null)
					{
						try
						{
							// Element 0 holds the converted user position and element 1 the
							// destination, matching the order the two points were placed in the x
							// and y query parameters. Each value is Base64 text that is decoded
							// and parsed as a double.
							byte[] y_myLoadcation = Base64.decode(result.getJSONObject(0).getString("x"), Base64.DEFAULT);
							byte[] x_myLoadcation = Base64.decode(result.getJSONObject(0).getString("y"), Base64.DEFAULT);
							byte[] y_darLoadcation = Base64.decode(result.getJSONObject(1).getString("x"), Base64.DEFAULT);
							byte[] x_darLoadcation = Base64.decode(result.getJSONObject(1).getString("y"), Base64.DEFAULT);
							
							double x_my = Double.parseDouble(new String(x_myLoadcation));
							double y_my = Double.parseDouble(new String(y_myLoadcation));
							double x_dar = Double.parseDouble(new String(x_darLoadcation));
							double y_dar = Double.parseDouble(new String(y_darLoadcation));
							
							// Intent.getIntent parses this intent: URI into an Intent aimed at the
							// Baidu Map package. Origin and destination each put the number from
							// the y field before the one from the x field.
							Intent intent = Intent.getIntent("intent://map/direction?" + 
									"origin=" + x_my + "," + y_my + "&" + 
									"destination=" + x_dar + "," + y_dar + "&" + 
								    "mode=driving&region=" + ResourceTaker.MY_LOCATION.cityName + "&" + 
								    "src=" + getString(R.string.app_name) + "|" + getString(R.string.app_name) + "#Intent;" +
								    "scheme=bdapp;package=com.baidu.BaiduMap;end");
							startActivity(intent);
						}
						catch (URISyntaxException e)
						{
							e.printStackTrace();
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
						}
					}
				}
				
			});
			
		}
		else if (currentNaviType == 2)
		{
			// setPackage restricts the VIEW intent to the AMap app, with the raw restaurant
			// coordinates passed as lat and lon.
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.addCategory("android.intent.category.DEFAULT");
			intent.setData(Uri.parse("androidamap://navi?sourceApplication=" + getString(R.string.app_name) + "&lat=" + lat
					+ "&lon=" + lon + "&dev=1&style=2"));
			intent.setPackage("com.autonavi.minimap");
			startActivity(intent);
		}
		else if (currentNaviType == 3)
		{
			// No package is set here, so any app that handles the google.navigation scheme may
			// take the intent.
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + lat + "," + lon));
			startActivity(intent);
		}
	}
	
	/**
	 * One chooser entry. type is 1 for Baidu, 2 for the AMap app and 3 for Google, and lat and lon
	 * are copied from the restaurant.
	 */
	class ThirdPartyNavi
	{
		public String appName;
		public Drawable appIcon;
		public double lat;
		public double lon;
		public int type = 1;
	}
	
	/**
	 * Backs the chooser list directly from navis; each row's click handler both launches
	 * navigation and closes the dialog.
	 */
	class ListDialogAdapter extends BaseAdapter
	{

		@Override
		public int getCount()
		{
			return navis.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int index, View convertView, ViewGroup parent)
		{
			final ThirdPartyNavi navi = navis.get(index);

			// Builds a fresh TextView for each row, with the app icon drawn left of its name.
			TextView tv = new TextView(RestauranLocationActivity.this);
			tv.setText(navi.appName);
			tv.setCompoundDrawablesWithIntrinsicBounds(navi.appIcon, null, null, null);
			tv.setCompoundDrawablePadding(30);
			tv.setPadding(25, 25, 25, 25);
			tv.setGravity(Gravity.CENTER_VERTICAL);
			tv.setTextSize(20);
			tv.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stored before the branch so that openMapApp, whether called now or later
					// from the listener, takes the matching branch.
					currentNaviType = navi.type;
					
					if(ResourceTaker.MY_LOCATION == null){
						if (mAMapLocationManager == null)
						{
							mAMapLocationManager = LocationManagerProxy.getInstance(RestauranLocationActivity.this);
						}

						currentNaviLat = navi.lat;
						currentNaviLon = navi.lon;
						
						showGPSLoadingDialog();

						// Network provider with 5000 ms and 10 m thresholds; the listener removes
						// itself after its first callback, so this acts as a single request.
						mAMapLocationManager.requestLocationUpdates(LocationProviderProxy.AMapNetwork, 5000, 10, mListener);
					}else{
						openMapApp(navi.lat, navi.lon);
					}

					// Dismissed in both branches, while any location request continues and later
					// opens the map app from the listener.
					listDialog.dismiss();
				}
			});

			return tv;
		}
		
	}
}
