/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps.AMap), the map shown by a MapView.
 * It keeps its markers, camera and my-location state in memory; after each camera move it tells the
 * camera listener on the main thread, and a tap on the MapView near a marker goes to the marker listener.
 */
package com.amap.api.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);

		void onCameraChangeFinish(CameraPosition position);
	}

	public interface CancelableCallback {
		void onFinish();
	}

	/** How near (in pixels) a tap must be to a marker to click it. */
	private static final int TAP_SLOP = 48;

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private CameraPosition camera = new CameraPosition(new LatLng(39.9087, 116.3975), 10, 0, 0);
	private MyLocationStyle myLocationStyle;
	private LocationSource locationSource;
	private boolean myLocationEnabled;
	private Location myLocation;
	private OnMarkerClickListener markerClickListener;
	private OnCameraChangeListener cameraChangeListener;

	AMap(View view) {
		this.view = view;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setMyLocationStyle(MyLocationStyle style) {
		myLocationStyle = style;
	}

	public void setLocationSource(LocationSource source) {
		locationSource = source;
	}

	/** Turning it on asks the location source for positions, turning it off lets the source go. */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled)
			return;
		myLocationEnabled = enabled;
		if (locationSource == null)
			return;
		if (enabled) {
			locationSource.activate(new LocationSource.OnLocationChangedListener() {
				@Override
				public void onLocationChanged(Location location) {
					if (myLocationEnabled)
						myLocation = location;
				}
			});
		} else {
			locationSource.deactivate();
			myLocation = null;
		}
	}

	public void moveCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	public void animateCamera(CameraUpdate update) {
		changeCamera(update, null);
	}

	public void animateCamera(CameraUpdate update, long durationMs, CancelableCallback callback) {
		changeCamera(update, callback);
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(options, markers);
		markers.add(marker);
		return marker;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
		camera = update.apply(camera, view.getWidth(), view.getHeight());
		final CameraPosition position = camera;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cameraChangeListener != null) {
					cameraChangeListener.onCameraChange(position);
					cameraChangeListener.onCameraChangeFinish(position);
				}
				if (callback != null)
					callback.onFinish();
			}
		});
	}

	/** A tap at (x, y) on the view: the topmost marker near it is clicked. */
	void tap(float x, float y) {
		if (markerClickListener == null)
			return;
		double[] centre = CameraUpdate.toPixels(camera.target, camera.zoom);
		for (int i = markers.size() - 1; i >= 0; i--) {
			Marker marker = markers.get(i);
			double[] p = CameraUpdate.toPixels(marker.getPosition(), camera.zoom);
			double dx = view.getWidth() / 2.0 + p[0] - centre[0] - x;
			double dy = view.getHeight() / 2.0 + p[1] - centre[1] - y;
			if (dx * dx + dy * dy <= TAP_SLOP * TAP_SLOP) {
				markerClickListener.onMarkerClick(marker);
				return;
			}
		}
	}
}
