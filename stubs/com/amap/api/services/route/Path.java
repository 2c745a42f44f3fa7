/*
 * Stand-in for AMap's search SDK (com.amap.api.services.route.Path): a route found by RouteSearch.
 * Here the straight line between its ends, travelled at the mode's mean speed.
 */
package com.amap.api.services.route;

public class Path {

	private final long duration;

	Path(double distance, double metresPerSecond) {
		// AMap's route service supplies the real duration; here it is distance over speed, e.g.
		// 1000 m walking gives round(1000 / 1.2) = 833 s.
		duration = Math.round(distance / metresPerSecond);
	}

	/** Travel time in seconds. */
	public long getDuration() {
		return duration;
	}
}
