/*
 * Stand-in for AMap's search SDK (com.amap.api.services.route.BusPath): a bus route, about 20 km/h with the stops.
 */
package com.amap.api.services.route;

public class BusPath extends Path {

	BusPath(double distance) {
		super(distance, 5.5);
	}
}
