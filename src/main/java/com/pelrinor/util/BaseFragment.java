/*
 * Base fragment that gives subclasses a ResourceTaker, the host activity as a FragmentCallback, a
 * user level lookup and a shared device location. On attach it starts a location request when none
 * was made in the last 120000 ms (two minutes) and sets up a reverse geocoder. The first fix is
 * saved to static ResourceTaker fields and the location manager is released. An async reverse
 * geocode then adds the address. Static fields are shared by every instance of this class.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.location.LocationManagerProxy;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.androidquery.AQuery;
import com.drameto.snack.R;
import com.drameto.snack.data.Restaurant;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseFragment extends Fragment {
	
	public AQuery aQuery;
	public PelrinorQuery cQuery;
	public FragmentCallback mCallback;
	public ResourceTaker taker;
	
	/**
	 * Time of the last location request in milliseconds; because it is static, the two minute gap
	 * holds across instances.
	 */
	public static long lastLocationUpdateTime = 0;
	/**
	 * Non-null only while a request is running; getLocation checks it so that a second request is
	 * not started.
	 */
	public static LocationManagerProxy mAMapLocationManager = null;
	
	public interface FragmentCallback {
		void switchContent(Fragment fragment);
		void refreshMessages();
		void toggleSlidingMenu();
		void showLoadingDialog();
		void setSearchTAG();
		void hideLoadingDialog();
		void showGPSLoadingDialog();
		boolean checkLogin();
		SharedPreferences getSharedPreferences();
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		taker = new ResourceTaker(activity);
		try {
			// The host must implement FragmentCallback, or attaching fails with a
			// ClassCastException that names the activity.
			mCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment Interface");
		}
		if (new Date().getTime() - lastLocationUpdateTime >= 120000) {
			getLocation();
            // Stamped when the request starts, not when a fix arrives, so the next request waits
            // two minutes whatever the outcome.
            lastLocationUpdateTime = new Date().getTime();
        }
		geocoderSearch = new GeocodeSearch(getActivity());  
		geocoderSearch.setOnGeocodeSearchListener(geoListener); 
	}
	
	/**
	 * Maps experience points to a level from 1 to 10 by fixed ranges: 500 lies in 300 to 999 and
	 * gives 3, and 200000 or more gives 10. Negative values match no range and also give 10.
	 */
	public int checkUserLevel(int userexp) {
		int userlevel;
		if (0 <= userexp && userexp <= 49) {
			userlevel = 1;
		} else if (50 <= userexp && userexp <= 299) {
			userlevel = 2;
		} else if (300 <= userexp && userexp <= 999) {
			userlevel = 3;
		} else if (1000 <= userexp && userexp <= 2999) {
			userlevel = 4;
		} else if (3000 <= userexp && userexp <= 9999) {
			userlevel = 5;
		} else if (10000 <= userexp && userexp <= 19999) {
			userlevel = 6;
		} else if (20000 <= userexp && userexp <= 39999) {
			userlevel = 7;
		} else if (40000 <= userexp && userexp <= 99999) {
			userlevel = 8;
		} else if (100000 <= userexp && userexp <= 199999) {
			userlevel = 9;
		} else {
			userlevel = 10;
		}
		
		return userlevel;
	}

	private AMapLocationListener mListener = new AMapLocationListener() {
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

		@Override
		public void onLocationChanged(AMapLocation loc) {
			com.drameto.snack.db.Location locToSave = new com.drameto.snack.db.Location();
			locToSave.lat = loc.getLatitude();
			locToSave.lon = loc.getLongitude();
			locToSave.cityName = loc.getCity();
			ResourceTaker taker = new ResourceTaker(getActivity());
			locToSave.cityCode = taker.searchCityCode(locToSave.cityName);
			// LOCATION is only seeded by the first fix, while MY_LOCATION is replaced on every
			// fix.
			if (ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = locToSave;
			ResourceTaker.MY_LOCATION = locToSave;
			// Removing updates after one fix makes each request one-shot; clearing the static lets
			// getLocation start a new one later.
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
			if (ResourceTaker.MY_LOCATION != null) {
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000, "autonavi");  
				geocoderSearch.getFromLocationAsyn(query); 
			}
		}
	};
	
	private void getLocation() {
		Log.i(getClass().getName(), "no location, get from AMAP");
		if (mAMapLocationManager == null) {
			Log.i(getClass().getName(), "manager null, do get location");
			mAMapLocationManager = LocationManagerProxy.getInstance(getActivity());
			mAMapLocationManager.requestLocationUpdates("lbs", 5000, 10, mListener);
		}
	}
	
	private GeocodeSearch geocoderSearch; 
	
	private GeocodeSearch.OnGeocodeSearchListener geoListener = new GeocodeSearch.OnGeocodeSearchListener() {
		
		@Override
		public void onRegeocodeSearched(RegeocodeResult result, int returnCode) {
			// The address is written only for return code 0 with a non-null formatted address;
			// otherwise it is left as it is.
			if (returnCode == 0 && result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
			}
		}
		
		@Override
		public void onGeocodeSearched(GeocodeResult result, int returnCode) {
		}
	};
	
	public void refreshTopBar(boolean hasUnReadMessages, boolean hasFriendRecommendation) {
		// Any exception, such as cQuery not yet being assigned, is swallowed and the bar stays
		// unchanged.
		try {
			if (hasUnReadMessages)
				cQuery.id(R.id.imgCircleMenu).visibility(View.VISIBLE);
			else
				cQuery.id(R.id.imgCircleMenu).visibility(View.GONE);
		} catch (Exception e) {
		}
	}
	
	public void UmengLog(String label) {
		MobclickAgent.onEvent(getActivity(), label);
	}
	
	public static List<Restaurant> nearbyRestaurant = new ArrayList<Restaurant>();
	/**
	 * Four timestamps, all starting at 0, shared by every instance.
	 */
	public static long lastRefreshTime[] = new long[4];
	
}
