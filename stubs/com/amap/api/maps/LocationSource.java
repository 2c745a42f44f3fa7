/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps.LocationSource):
 * what gives the map the device's position once its my-location layer is on.
 */
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

	void activate(OnLocationChangedListener listener);

	void deactivate();

	interface OnLocationChangedListener {

		void onLocationChanged(Location location);
	}
}
