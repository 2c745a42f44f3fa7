/*
 * Stand-in for AMap's search SDK (com.amap.api.services.route.RouteSearch), which asks AMap's server for routes.
 * Here each route is the straight line between its ends (core.PlaceTable.distance), timed at the mode's
 * mean speed (BusPath, DrivePath, WalkPath); the answer goes to the listener on the main thread, code 0.
 */
package com.amap.api.services.route;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PlaceTable;

import java.util.Collections;
import java.util.List;

/**
 * Answers each query with one path built only from the two ends and ignores every other query
 * option, where AMap's server can return several paths shaped by those options.
 */
public class RouteSearch {

	public static class FromAndTo {
		private final LatLonPoint from;
		private final LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}

		public LatLonPoint getFrom() {
			return from;
		}

		double distance() {
			return PlaceTable.distance(from, to);
		}
	}

	public static class BusRouteQuery {
		private final FromAndTo fromAndTo;

		/**
		 * mode, city and nightFlag are dropped here, so every bus answer for the same two ends is
		 * the same.
		 */
		public BusRouteQuery(FromAndTo fromAndTo, int mode, String city, int nightFlag) {
			this.fromAndTo = fromAndTo;
		}

		public FromAndTo getFromAndTo() {
			return fromAndTo;
		}
	}

	public static class DriveRouteQuery {
		private final FromAndTo fromAndTo;

		/**
		 * mode, passedByPoints, avoidPolygons and avoidRoad are all dropped; the drive path never
		 * bends around anything.
		 */
		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidPolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}

		public FromAndTo getFromAndTo() {
			return fromAndTo;
		}
	}

	public static class WalkRouteQuery {
		private final FromAndTo fromAndTo;

		/**
		 * mode is dropped here.
		 */
		public WalkRouteQuery(FromAndTo fromAndTo, int mode) {
			this.fromAndTo = fromAndTo;
		}

		public FromAndTo getFromAndTo() {
			return fromAndTo;
		}
	}

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int rCode);

		void onDriveRouteSearched(DriveRouteResult result, int rCode);

		void onWalkRouteSearched(WalkRouteResult result, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateBusRouteAsyn(BusRouteQuery query) {
		final BusRouteResult result = new BusRouteResult(query,
				Collections.singletonList(new BusPath(query.getFromAndTo().distance())));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onBusRouteSearched(result, 0);
			}
		});
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		final DriveRouteResult result = new DriveRouteResult(query,
				Collections.singletonList(new DrivePath(query.getFromAndTo().distance())));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onDriveRouteSearched(result, 0);
			}
		});
	}

	public void calculateWalkRouteAsyn(WalkRouteQuery query) {
		final WalkRouteResult result = new WalkRouteResult(query,
				Collections.singletonList(new WalkPath(query.getFromAndTo().distance())));
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onWalkRouteSearched(result, 0);
			}
		});
	}
}
