/*
 * Serializable plain record of coordinates, an address, and a city code and name.
 */
package com.drameto.snack.db;

import java.io.Serializable;

public class Location implements Serializable
{
	public Location(){}

	public double lon;
	public double lat;
	public String address;
	public String cityCode;
	public String cityName;
}
