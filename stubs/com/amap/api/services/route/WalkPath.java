/*
 * Stand-in for AMap's search SDK (com.amap.api.services.route.WalkPath): a walk route, about 4.3 km/h.
 */
package com.amap.api.services.route;

public class WalkPath extends Path {

	WalkPath(double distance) {
		super(distance, 1.2);
	}
}
