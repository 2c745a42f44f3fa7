/*
 * Stand-in for AMap's location SDK (com.amap.api.location.LocationManagerProxy), the device's position.
 * The position is a setting: the system properties snack.lat, snack.lon, snack.province, snack.city and
 * snack.cityCode, by default People's Square in Shanghai (city code 021). A request reports it to the
 * listener on the main thread at once and then every minTime ms, until removeUpdates or destory.
 */
package com.amap.api.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class LocationManagerProxy {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Map<AMapLocationListener, Runnable> requests = new HashMap<AMapLocationListener, Runnable>();

	private LocationManagerProxy() {
	}

	public static LocationManagerProxy getInstance(Context context) {
		return new LocationManagerProxy();
	}

	public void requestLocationUpdates(final String provider, final long minTime, float minDistance, final AMapLocationListener listener) {
		removeUpdates(listener);
		Runnable fix = new Runnable() {
			@Override
			public void run() {
				if (requests.get(listener) != this)
					return;
				listener.onLocationChanged(currentLocation(provider));
				if (minTime > 0 && requests.get(listener) == this)
					handler.postDelayed(this, minTime);
			}
		};
		requests.put(listener, fix);
		handler.post(fix);
	}

	public void removeUpdates(AMapLocationListener listener) {
		Runnable fix = requests.remove(listener);
		if (fix != null)
			handler.removeCallbacks(fix);
	}

	public void destory() {
		for (Runnable fix : requests.values())
			handler.removeCallbacks(fix);
		requests.clear();
	}

	public void setGpsEnable(boolean enable) {
		// the position comes from the setting, with or without GPS
	}

	private static AMapLocation currentLocation(String provider) {
		return new AMapLocation(provider,
				Double.parseDouble(System.getProperty("snack.lat", "31.2304")),
				Double.parseDouble(System.getProperty("snack.lon", "121.4737")),
				System.getProperty("snack.province", "上海市"),
				System.getProperty("snack.city", "上海市"),
				System.getProperty("snack.cityCode", "021"));
	}
}
