/*
 * Stand-in for AMap's search SDK (com.amap.api.services.route.DrivePath): a drive route, about 30 km/h in city traffic.
 */
package com.amap.api.services.route;

public class DrivePath extends Path {

	DrivePath(double distance) {
		super(distance, 8.3);
	}
}
