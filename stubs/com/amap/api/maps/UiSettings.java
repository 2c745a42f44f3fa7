/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps.UiSettings): the map's on-screen controls.
 */
package com.amap.api.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	/**
	 * Only stored here; AMap shows zoom buttons while this is true.
	 */
	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
