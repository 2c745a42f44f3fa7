/*
 * Stand-in for AMap's search SDK (com.amap.api.services.core.PoiItem): a place found by a POI search.
 */
package com.amap.api.services.core;

public class PoiItem {

	private final String title;
	private final String snippet;

	public PoiItem(String title, String snippet) {
		this.title = title;
		this.snippet = snippet;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}
}
