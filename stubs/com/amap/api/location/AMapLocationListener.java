/*
 * Stand-in for AMap's location SDK (com.amap.api.location.AMapLocationListener):
 * a LocationListener that is also told of AMapLocation fixes.
 */
package com.amap.api.location;

import android.location.LocationListener;

public interface AMapLocationListener extends LocationListener {

	void onLocationChanged(AMapLocation location);
}
