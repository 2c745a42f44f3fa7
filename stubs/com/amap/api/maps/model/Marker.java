/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps.model.Marker):
 * a marker on the map, made by AMap.addMarker; remove() takes it off the map's list.
 */
package com.amap.api.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private final LatLng position;
	private final String title;
	private BitmapDescriptor icon;

	public Marker(MarkerOptions options, List<Marker> map) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void remove() {
		map.remove(this);
	}
}
