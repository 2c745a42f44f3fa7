/*
 * Stand-in for AMap's search SDK (com.amap.api.services.geocoder.GeocodeAddress): a place found by geocoding.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Read-only record of a geocoded place's full address, city and point, built only inside this
 * package, by GeocodeSearch.
 */
public class GeocodeAddress {

	private final String formatAddress;
	private final String city;
	private final LatLonPoint point;

	GeocodeAddress(String formatAddress, String city, LatLonPoint point) {
		this.formatAddress = formatAddress;
		this.city = city;
		this.point = point;
	}

	public String getFormatAddress() {
		return formatAddress;
	}

	public String getCity() {
		return city;
	}

	public LatLonPoint getLatLonPoint() {
		return point;
	}
}
