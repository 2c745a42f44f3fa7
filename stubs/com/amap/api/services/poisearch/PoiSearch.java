/*
 * Stand-in for AMap's search SDK (com.amap.api.services.poisearch.PoiSearch), which asks AMap's server.
 * Here it looks in the place table (core.PlaceTable) for the places whose name or address holds the
 * keyword, in the query's city and type codes, and answers the asked page (pages count from 0) to the
 * listener on the main thread, with code 0 (success).
 */
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.PlaceTable;
import com.amap.api.services.core.PoiItem;

import java.util.ArrayList;
import java.util.List;

public class PoiSearch {

	public static class Query {
		final String query;
		final String category;
		final String city;
		int pageNum;
		int pageSize = 20;

		public Query(String query, String category, String city) {
			this.query = query;
			this.category = category;
			this.city = city;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
	}

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rCode);

		void onPoiItemDetailSearched(PoiItemDetail detail, int rCode);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Query query;
	private OnPoiSearchListener listener;

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		List<PlaceTable.Place> found = PlaceTable.find(query.query, query.city, query.category);
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		for (int i = query.pageNum * query.pageSize; i >= 0 && i < found.size() && page.size() < query.pageSize; i++) {
			PlaceTable.Place place = found.get(i);
			page.add(new PoiItem(place.name, place.address));
		}
		final PoiResult result = new PoiResult(query, page);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onPoiSearched(result, 0);
			}
		});
	}
}
