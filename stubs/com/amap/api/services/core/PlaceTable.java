/*
 * Part of the stand-in for AMap's search SDK: what AMap's search server knows, a small table of places
 * (places.tsv next to this file, on the classpath) that the geocoder, POI and route searches look in.
 */
package com.amap.api.services.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public final class PlaceTable {

	public static final class Place {
		public final String name;
		public final String type;
		public final String province;
		public final String city;
		public final String cityCode;
		public final String address;
		public final LatLonPoint point;

		Place(String[] columns) {
			name = columns[0];
			type = columns[1];
			province = columns[2];
			city = columns[3];
			cityCode = columns[4];
			address = columns[5];
			point = new LatLonPoint(Double.parseDouble(columns[6]), Double.parseDouble(columns[7]));
		}

		/** The full address, as 上海市黄浦区人民大道120号 or 广东省广州市海珠区阅江西路222号. */
		public String formatAddress() {
			return (province.equals(city) ? "" : province) + city + address;
		}
	}

	private static List<Place> places;

	private PlaceTable() {
	}

	private static synchronized List<Place> places() {
		if (places == null) {
			places = new ArrayList<Place>();
			try {
				BufferedReader in = new BufferedReader(new InputStreamReader(
						PlaceTable.class.getResourceAsStream("places.tsv"), "UTF-8"));
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					if (!line.startsWith("#") && line.trim().length() > 0)
						places.add(new Place(line.split("\t")));
				}
				in.close();
			} catch (IOException e) {
				throw new IllegalStateException("places.tsv unreadable", e);
			}
		}
		return places;
	}

	/** Great-circle distance in metres. */
	public static double distance(LatLonPoint a, LatLonPoint b) {
		double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
		double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
				* Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(h));
	}

	public static Place nearest(LatLonPoint point) {
		Place best = null;
		for (Place place : places()) {
			if (best == null || distance(point, place.point) < distance(point, best.point))
				best = place;
		}
		return best;
	}

	/**
	 * The places whose name or full address holds text (all if text is empty), in the city given by
	 * name (上海 or 上海市) or city code (the whole country if empty or unknown), of one of the
	 * '|'-separated type codes or their sub-types (any type if empty).
	 */
	public static List<Place> find(String text, String city, String types) {
		if (city != null && city.length() > 0 && !knownCity(city))
			city = null;
		List<Place> found = new ArrayList<Place>();
		for (Place place : places()) {
			if (matches(place, text) && inCity(place, city) && ofType(place, types))
				found.add(place);
		}
		return found;
	}

	private static boolean knownCity(String city) {
		for (Place place : places()) {
			if (inCity(place, city))
				return true;
		}
		return false;
	}

	private static boolean matches(Place place, String text) {
		return text == null || text.length() == 0 || place.name.contains(text) || place.formatAddress().contains(text);
	}

	private static boolean inCity(Place place, String city) {
		return city == null || city.length() == 0 || city.equals(place.cityCode) || place.city.startsWith(city);
	}

	private static boolean ofType(Place place, String types) {
		if (types == null || types.length() == 0)
			return true;
		for (String type : types.split("\\|")) {
			if (type.length() > 0 && place.type.startsWith(type.replaceAll("(00)+$", "")))
				return true;
		}
		return false;
	}
}
