/*
 * Stand-in for AMap's search SDK (com.amap.api.services.geocoder.GeocodeSearch), which asks AMap's server.
 * Here it looks in the place table (core.PlaceTable): reverse geocoding answers the nearest place's
 * address and city, geocoding the places whose name or address holds the query, in the query's city.
 * Results go to the listener on the main thread, with code 0 (success).
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceTable;

import java.util.ArrayList;
import java.util.List;

public class GeocodeSearch {

	/** Coordinate type: AMap's own (GCJ-02). */
	public static final String AMAP = "autonavi";

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(RegeocodeQuery query) {
		PlaceTable.Place place = PlaceTable.nearest(query.point);
		final RegeocodeResult result = new RegeocodeResult(new RegeocodeAddress(place.formatAddress(), place.city));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onRegeocodeSearched(result, 0);
			}
		});
	}

	public void getFromLocationNameAsyn(GeocodeQuery query) {
		List<GeocodeAddress> addresses = new ArrayList<GeocodeAddress>();
		for (PlaceTable.Place place : PlaceTable.find(query.locationName, query.city, null))
			addresses.add(new GeocodeAddress(place.formatAddress(), place.city, place.point));
		final GeocodeResult result = new GeocodeResult(query, addresses);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onGeocodeSearched(result, 0);
			}
		});
	}
}
