/*
 * Stand-in for AMap's 3D map SDK (com.amap.api.maps.MapView), which draws the map with OpenGL.
 * Here a plain FrameLayout that draws no map; it holds the AMap and hands it the taps.
 */
package com.amap.api.maps;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private AMap map;

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
		getMap();
	}

	/**
	 * Empty here; in AMap these drive the map's renderer.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public AMap getMap() {
		if (map == null)
			map = new AMap(this);
		return map;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP)
			getMap().tap(event.getX(), event.getY());
		return true;
	}
}
