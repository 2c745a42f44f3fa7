/*
 * Stand-in for AMap's search SDK (com.amap.api.services.geocoder.GeocodeQuery):
 * an address or place name to look up, in a city (name or city code).
 */
package com.amap.api.services.geocoder;

public class GeocodeQuery {

	final String locationName;
	final String city;

	public GeocodeQuery(String locationName, String city) {
		this.locationName = locationName;
		this.city = city;
	}
}
