/*
 * ListFragment base that gives subclasses a ResourceTaker and the host activity as a
 * FragmentCallback, and keeps a shared device location. On attach it starts a one-shot location
 * request when 120000 ms have passed since the last one, and it sets up a reverse geocoder. The
 * fix goes to static ResourceTaker fields, and the geocode later adds its formatted address to
 * MY_LOCATION. Its static fields are separate from BaseFragment's, so each class keeps its own
 * request timer and manager.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BaseListFragment extends ListFragment {
	
	public AQuery aQuery;
	public PelrinorQuery cQuery;
	public FragmentCallback mCallback;
	public ResourceTaker taker;
	
	public static long lastLocationUpdateTime = 0;
	/**
	 * Held only while a request runs; the listener releases and clears it after the first fix.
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
			mCallback = (FragmentCallback) activity;
		} catch (ClassCastException e) {
			// Attaching to an activity that does not implement FragmentCallback fails here.
			throw new ClassCastException(activity.toString()
					+ " must implement Fragment Interface");
		}
		if (new Date().getTime() - lastLocationUpdateTime >= 120000) {
			getLocation();
            // Stamped at request time, so the next request waits two minutes even if no fix ever
            // arrives.
            lastLocationUpdateTime = new Date().getTime();
        }
		geocoderSearch = new GeocodeSearch(getActivity());  
		geocoderSearch.setOnGeocodeSearchListener(geoListener); 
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
			// The first fix seeds LOCATION if it is unset; every fix replaces MY_LOCATION.
			if (ResourceTaker.LOCATION == null)
				ResourceTaker.LOCATION = locToSave;
			ResourceTaker.MY_LOCATION = locToSave;
			if (mAMapLocationManager != null) {
				mAMapLocationManager.removeUpdates(mListener);
				mAMapLocationManager.destory();
			}
			mAMapLocationManager = null;
			if (ResourceTaker.MY_LOCATION != null) {
				// The reply is handled by geoListener, which writes the formatted address onto
				// MY_LOCATION.
				RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(ResourceTaker.MY_LOCATION.lat, ResourceTaker.MY_LOCATION.lon), 2000, "autonavi");  
				geocoderSearch.getFromLocationAsyn(query); 
			}
		}
	};
	
	private void getLocation() {
		Log.i(getClass().getName(), "no location, get from AMAP");
		// Skips the request while one is already in flight.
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
			// Only a return code of 0 with a non-null formatted address updates the address.
			if (returnCode == 0 && result != null && result.getRegeocodeAddress() != null && result.getRegeocodeAddress().getFormatAddress() != null) {
				ResourceTaker.MY_LOCATION.address = result.getRegeocodeAddress().getFormatAddress();
			}
		}
		
		@Override
		public void onGeocodeSearched(GeocodeResult result, int returnCode) {
		}
	};
	
	public void refreshTopBar(boolean hasUnReadMessages, boolean hasFriendRecommendation) {
		// Exceptions, such as cQuery still being null, are swallowed, leaving the bar as it was.
		try {
			if (hasUnReadMessages)
				cQuery.id(R.id.imgCircleMenu).visibility(View.VISIBLE);
			else
				cQuery.id(R.id.imgCircleMenu).visibility(View.GONE);
		} catch (Exception e) {
		}
	}
	
	public static List<Restaurant> nearbyRestaurant = new ArrayList<Restaurant>();
	public static long lastRefreshTime[] = new long[4];
	/**
	 * Static page counter starting at 1, shared by all instances.
	 */
	public static int currentRecommendPage = 1;
	/**
	 * Four flags, all starting true, shared by all instances.
	 */
	public static boolean[] hasLoadMore = new boolean[]{true, true, true, true}; 
	
}
