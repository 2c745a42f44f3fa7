/*
 * A ListView that asks a LoadMoreListener for more rows when scrolling nears the end, once per
 * load. isLoadingMore blocks repeat calls until finishedLoadMore clears it, and loadMoreEnabled
 * switches the trigger off.
 */
package com.pelrinor.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.AbsListView;
import android.widget.ListView;

public class AutoLoadMoreListView extends ListView {
	public AutoLoadMoreListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public AutoLoadMoreListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoLoadMoreListView(Context context) {
		super(context);
	}

	public static interface LoadMoreListener {
		public void onLoadMore();
	}

	private boolean isLoadingMore = false;
	private int itemOffset = 0;
	private LoadMoreListener mListener;
	private boolean loadMoreEnabled = true;
	
	/**
	 * Rows counted as already seen, so loading starts that many rows before the true end.
	 */
	public void setLoadMoreItemOffset(int offset) {
		itemOffset = offset;
	}
	
	public void finishedLoadMore() {
		isLoadingMore = false;
	}
	
	public void setLoadMoreEnabled(boolean enabled) {
		loadMoreEnabled = enabled;
	}

	public void setLoadMoreListener(final LoadMoreListener listener) {
		mListener = listener;
		Log.i(getClass().getName(), "set onscroll");
		// Replaces any scroll listener this view had before.
		setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				Log.i(getClass().getName(), "on scroll state changed");
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				Log.i(getClass().getName(), "firstVisibleItem="+firstVisibleItem+", totalItemCount="+totalItemCount+", itemOffset="+itemOffset);
				
				// Example: 20 rows, first visible 12, 6 visible and offset 2 give 12+6+2 = 20,
				// which reaches 20 and fires; an empty list never fires.
				if (totalItemCount > 0 && (firstVisibleItem + visibleItemCount + itemOffset) >= totalItemCount && !isLoadingMore && loadMoreEnabled) {
					Log.i(getClass().getName(), "start LoadMore");
					// Set even when no listener is registered, so only finishedLoadMore rearms the
					// trigger.
					isLoadingMore = true;
					if (mListener != null)
						mListener.onLoadMore();
				}
			}
		});
	}

}
