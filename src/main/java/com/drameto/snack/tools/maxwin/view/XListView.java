/*
 * Adds pull-down refresh and pull-up or tap load-more to a ListView, with the header and footer
 * built in code at construction. The header's visible height is its layout-params height. Dragging
 * down at the top grows it, and releasing past mHeaderHeight calls startRefresh, which holds it
 * open until stopRefresh. Pulling up at the end pads the footer, and releasing past
 * PULL_LOAD_MORE_DELTA or tapping the hint calls startLoadMore. Callers finish with stopRefresh
 * and stopLoadMore, and mPullRefreshing and mPullLoading block a second request while one runs.
 */
package com.drameto.snack.tools.maxwin.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * 下拉刷新、上拉(或点击底部)加载更多的ListView. 头部(提示+刷新时间)和底部都在代码里构建.
 */
public class XListView extends ListView {

	/**
	 * Finger movement is divided by this, so the header or footer moves about 1/1.8 of the drag.
	 */
	private final static float OFFSET_RADIO = 1.8f; // 拉动的阻尼
	private final static int PULL_LOAD_MORE_DELTA = 50; // 上拉超过50px松手即加载

	/**
	 * -1 means no gesture is being tracked; it is set on the first event and reset on release.
	 */
	private float mLastY = -1;
	/**
	 * Kept so header and footer pulls can be reported through OnXScrollListener.
	 */
	private OnScrollListener mScrollListener;
	private IXListViewListener mListViewListener;

	// 头部: 可见高度由LayoutParams.height控制, 超过mHeaderHeight松手即刷新
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private TextView mHeaderTime;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// 底部
	private LinearLayout mFooterView;
	private TextView mFooterHint;
	/**
	 * Bottom padding of the footer, in px, while it is being pulled up.
	 */
	private int mFooterPull;
	private boolean mEnablePullLoad;
	private boolean mPullLoading;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		float density = getResources().getDisplayMetrics().density;
		mHeaderHeight = (int) (60 * density);

		mHeaderView = new LinearLayout(context);
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		mHeaderView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		// Starts with height 0, so the header stays hidden until it is pulled or shown.
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		mHeaderHint = new TextView(context);
		mHeaderHint.setTextColor(Color.GRAY);
		mHeaderTime = new TextView(context);
		mHeaderTime.setTextColor(Color.GRAY);
		mHeaderTime.setVisibility(View.GONE);
		mHeaderView.addView(mHeaderHint);
		mHeaderView.addView(mHeaderTime);
		mHeaderView.setPadding(0, 0, 0, (int) (10 * density));
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
		mFooterHint = new TextView(context);
		mFooterHint.setTextColor(Color.GRAY);
		mFooterHint.setGravity(Gravity.CENTER);
		mFooterHint.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (50 * density)));
		mFooterHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		mFooterView.addView(mFooterHint);
		addFooterView(mFooterView, null, false);

		// Sets the first hint text and hides the footer hint until load-more is enabled.
		setHeaderState();
		setPullLoadEnable(false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		mHeaderHint.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		// Turning refresh off collapses the header.
		if (!enable)
			setHeaderHeight(0);
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (enable) {
			// Enabling clears any load in progress so the footer accepts new requests.
			mPullLoading = false;
			mFooterHint.setText("查看更多");
			mFooterHint.setVisibility(View.VISIBLE);
		} else {
			mFooterHint.setVisibility(View.GONE);
		}
	}

	/** 显示头部(回到列表顶端) */
	public void showHeader() {
		setSelection(0);
		setHeaderHeight(mHeaderHeight);
	}

	/** 进入刷新状态并通知监听者 */
	public void startRefresh() {
		// Ignored while a refresh is running, so the listener gets one onRefresh per refresh.
		if (mPullRefreshing)
			return;
		mPullRefreshing = true;
		setHeaderState();
		setHeaderHeight(mHeaderHeight);
		if (mListViewListener != null)
			mListViewListener.onRefresh();
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			setHeaderState();
		}
		// The header collapses even if no refresh was running.
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
		}
	}

	public void setRefreshTime(String time) {
		mHeaderTime.setText(time);
		mHeaderTime.setVisibility(View.VISIBLE);
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mScrollListener = l;
		super.setOnScrollListener(l);
	}

	private void startLoadMore() {
		// Does nothing when load-more is off or a load is already running.
		if (!mEnablePullLoad || mPullLoading)
			return;
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		if (mListViewListener != null)
			mListViewListener.onLoadMore();
	}

	private void setHeaderHeight(int height) {
		// Negative heights from an upward drag are clamped to 0.
		mHeaderView.getLayoutParams().height = Math.max(height, 0);
		mHeaderView.requestLayout();
	}

	private int getHeaderVisibleHeight() {
		return mHeaderView.getLayoutParams().height;
	}

	private void setHeaderState() {
		// A running refresh wins; otherwise the hint shows whether releasing now, with the header
		// taller than mHeaderHeight, would refresh.
		if (mPullRefreshing)
			mHeaderHint.setText("正在加载...");
		else if (getHeaderVisibleHeight() > mHeaderHeight)
			mHeaderHint.setText("松开刷新数据");
		else
			mHeaderHint.setText("下拉刷新");
	}

	private void invokeOnScrolling() {
		if (mScrollListener instanceof OnXScrollListener)
			((OnXScrollListener) mScrollListener).onXScrolling(this);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mLastY == -1)
			mLastY = ev.getRawY();

		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// At the top, a downward pull starts growing the header. Once it is open, moves in
			// either direction resize it, so pushing back up shrinks it.
			if (mEnablePullRefresh && getFirstVisiblePosition() == 0
					&& (getHeaderVisibleHeight() > 0 || deltaY > 0)) {
				setHeaderHeight(getHeaderVisibleHeight() + (int) (deltaY / OFFSET_RADIO));
				setHeaderState();
				invokeOnScrolling();
			} else if (mEnablePullLoad && getLastVisiblePosition() == getCount() - 1
					&& (mFooterPull > 0 || deltaY < 0)) {
				// Upward motion has a negative delta, so subtracting it grows the padding.
				// Example: a 90 px upward drag adds 50 px, which is not enough, since loading
				// needs more than 50.
				mFooterPull = Math.max(0, mFooterPull - (int) (deltaY / OFFSET_RADIO));
				mFooterView.setPadding(0, 0, 0, mFooterPull);
				if (!mPullLoading)
					mFooterHint.setText(mFooterPull > PULL_LOAD_MORE_DELTA ? "松开载入更多" : "查看更多");
				invokeOnScrolling();
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL: // 松手: 够远则刷新/加载, 头部底部复位
			mLastY = -1;
			// The header is only settled while the first row is visible: a refresh keeps it at
			// full height, otherwise it collapses.
			if (getFirstVisiblePosition() == 0) {
				if (mEnablePullRefresh && !mPullRefreshing && getHeaderVisibleHeight() > mHeaderHeight)
					startRefresh();
				setHeaderHeight(mPullRefreshing ? mHeaderHeight : 0);
			}
			// The footer always springs back, and only a pull beyond the threshold starts loading.
			if (mFooterPull > 0) {
				if (mFooterPull > PULL_LOAD_MORE_DELTA)
					startLoadMore();
				mFooterPull = 0;
				mFooterView.setPadding(0, 0, 0, 0);
			}
			break;
		}
		// The list's own scrolling still runs for every event.
		return super.onTouchEvent(ev);
	}

	/** 刷新、加载更多的回调 */
	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/** 头部/底部被拉动时另外收到onXScrolling */
	public interface OnXScrollListener extends OnScrollListener {
		public void onXScrolling(View view);
	}
}
