/*
 * Stand-in for AMap's search SDK (com.amap.api.services.geocoder.RegeocodeQuery):
 * a point whose address is wanted. The place table answers the nearest place whatever the radius.
 */
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {

	final LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
