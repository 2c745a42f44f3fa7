/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps.CameraUpdate):
 * a camera move, made by CameraUpdateFactory and done by AMap.moveCamera/animateCamera.
 */
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;

public final class CameraUpdate {

	private static final float MAX_ZOOM = 20;

	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	/** Any of position, target, bounds may be null, zoom NaN: that part of the camera stays. */
	CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/** The camera after this move, on a map view of width x height pixels. */
	CameraPosition apply(CameraPosition current, int width, int height) {
		if (position != null)
			return position;
		LatLng newTarget = target != null ? target : current.target;
		float newZoom = Float.isNaN(zoom) ? current.zoom : zoom;
		if (bounds != null) {
			newTarget = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2,
					(bounds.southwest.longitude + bounds.northeast.longitude) / 2);
			double[] sw = toPixels(bounds.southwest, 0);
			double[] ne = toPixels(bounds.northeast, 0);
			if (width > 2 * padding && height > 2 * padding) {
				// the zoom level at which the box just fits the view
				double fit = Math.min((width - 2 * padding) / Math.max(ne[0] - sw[0], 1e-9),
						(height - 2 * padding) / Math.max(sw[1] - ne[1], 1e-9));
				newZoom = (float) Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2));
			}
		}
		return new CameraPosition(newTarget, newZoom, current.tilt, current.bearing);
	}

	/** Web Mercator pixel coordinates of a point at a zoom level (256-pixel tiles). */
	static double[] toPixels(LatLng point, float zoom) {
		double size = 256 * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(point.latitude));
		return new double[] { (point.longitude + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size };
	}
}
