/*
 * Stand-in for AMap's search SDK (com.amap.api.services.route.BusRouteResult): the answer to a BusRouteQuery.
 */
package com.amap.api.services.route;

import java.util.List;

public class BusRouteResult {

	private final RouteSearch.BusRouteQuery query;
	private final List<BusPath> paths;

	BusRouteResult(RouteSearch.BusRouteQuery query, List<BusPath> paths) {
		this.query = query;
		this.paths = paths;
	}

	public RouteSearch.BusRouteQuery getBusQuery() {
		return query;
	}

	public List<BusPath> getPaths() {
		return paths;
	}
}
