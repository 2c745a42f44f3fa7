/*
 * Shows every adapter item as a child in one row that scrolls sideways when dragged. Any adapter
 * change calls reset, which drops all children and creates one new view per item. onMeasure gives
 * the children their natural width, and onLayout clamps mScrollX and places the children shifted
 * left by it. A move past the touch slop becomes a drag that changes mScrollX, and a release
 * without a drag clicks the child under the finger.
 */
package com.drameto.snack.tools;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * 横向列表: 子项从左到右排开, 手指拖动横向滚动, 点按子项触发OnItemClickListener
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter mAdapter;
	/**
	 * Pixels the row is shifted left.
	 */
	private int mScrollX;
	/**
	 * X of the down event, compared against the touch slop; mLastX is the previous move's X and
	 * sets the size of each scroll step.
	 */
	private float mDownX;
	private float mLastX;
	private boolean mDragging;
	private int mTouchSlop;

	private DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			reset();
		}

		@Override
		public void onInvalidated() {
			reset();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null)
			mAdapter.unregisterDataSetObserver(mObserver);
		mAdapter = adapter;
		if (mAdapter != null)
			mAdapter.registerDataSetObserver(mObserver);
		mScrollX = 0;
		reset();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
		// Sums the widths of the items before position, and onLayout then clamps the result.
		mScrollX = 0;
		for (int i = 0; i < position && i < getChildCount(); i++)
			mScrollX += getChildAt(i).getMeasuredWidth();
		requestLayout();
	}

	private void reset() {
		removeAllViewsInLayout();
		if (mAdapter != null) {
			for (int i = 0; i < mAdapter.getCount(); i++) {
				// No view is reused: each reset creates every item view anew.
				View child = mAdapter.getView(i, null, this);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				if (params == null)
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				// Adds each child without a layout request of its own; the single requestLayout
				// below covers them all.
				addViewInLayout(child, -1, params, true);
			}
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// An unspecified width lets each child take its natural width, since the row may be
			// wider than the view.
			measureChild(child, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		int height = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec) : maxHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int total = 0;
		for (int i = 0; i < getChildCount(); i++)
			total += getChildAt(i).getMeasuredWidth();
		// Example: children totalling 500 px in a 300 px inner width allow offsets 0..200, and
		// content narrower than the view stays at 0.
		mScrollX = Math.max(0, Math.min(mScrollX, total - (right - left - getPaddingLeft() - getPaddingRight())));
		int x = getPaddingLeft() - mScrollX;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Takes the gesture from the children only after horizontal movement passes the slop, so
		// taps still reach them.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownX = mLastX = ev.getX();
			mDragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
			mDragging = true;
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = mLastX = ev.getX();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mDownX) > mTouchSlop)
				mDragging = true;
			if (mDragging) {
				// A finger moving left raises the offset and scrolls the content left.
				mScrollX += (int) (mLastX - ev.getX());
				mLastX = ev.getX();
				requestLayout();
			}
			break;
		case MotionEvent.ACTION_UP:
			// A tap clicks the child whose horizontal span holds the touch X, using its index as
			// the position.
			if (!mDragging) {
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (ev.getX() >= child.getLeft() && ev.getX() < child.getRight()) {
						performItemClick(child, i, mAdapter.getItemId(i));
						break;
					}
				}
			}
			break;
		}
		// Consuming every event keeps the moves and the release coming after the down.
		return true;
	}
}
