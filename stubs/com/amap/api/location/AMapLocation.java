/*
 * Stand-in for AMap's location SDK (com.amap.api.location.AMapLocation):
 * a Location that also names its province, city and city code.
 */
package com.amap.api.location;

import android.location.Location;

public class AMapLocation extends Location {

	private final String province;
	private final String city;
	private final String cityCode;

	AMapLocation(String provider, double latitude, double longitude, String province, String city, String cityCode) {
		super(provider);
		setLatitude(latitude);
		setLongitude(longitude);
		setTime(System.currentTimeMillis());
		this.province = province;
		this.city = city;
		this.cityCode = cityCode;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}
}
