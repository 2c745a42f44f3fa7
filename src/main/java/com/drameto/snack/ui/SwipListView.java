/*
 * ListView that lets one row at a time slide left to reveal its last child. onInterceptTouchEvent
 * records the down point and row, closes any other open row, and claims the gesture once a mostly
 * horizontal move passes the touch slop. onTouchEvent then scrolls that row and, on release, snaps
 * it open or shut. openRow is the state these steps and hidetExtra share.
 */
package com.drameto.snack.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * 可左滑露出操作区的ListView. 每行是一个横向布局, 最后一个子View(如删除按钮)是定宽的操作区,
 * 排在行宽之外; 左滑时整行(scrollTo)最多移动操作区的宽度, 松手时过半则停在露出状态.
 */
public class SwipListView extends ListView {

	private int touchSlop;
	private float downX;
	private float downY;
	private boolean swiping;
	private View touchRow;
	private View openRow; // 当前露出操作区的行

	public SwipListView(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public SwipListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/** 收起露出的操作区 */
	public void hidetExtra() {
		if (openRow != null)
			openRow.scrollTo(0, 0);
		openRow = null;
	}

	/**
	 * The action area is the row's last child; a row that is not a ViewGroup or has fewer than two
	 * children gives 0 and so cannot be swiped.
	 */
	private int extraWidth(View row) {
		if (!(row instanceof ViewGroup) || ((ViewGroup) row).getChildCount() < 2)
			return 0;
		ViewGroup group = (ViewGroup) row;
		return group.getChildAt(group.getChildCount() - 1).getWidth();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			// pointToPosition gives an adapter position, so subtracting the first visible position
			// gives the child index.
			touchRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			if (openRow != null && openRow != touchRow)
				hidetExtra();
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			// The horizontal distance must beat both the slop and the vertical distance, so
			// vertical drags still scroll the list.
			if (touchRow != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)
					&& extraWidth(touchRow) > 0) {
				swiping = true;
				return true;
			}
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!swiping || touchRow == null)
			return super.onTouchEvent(ev);
		int extra = extraWidth(touchRow);
		// A row that is already open starts at full offset, so dragging right closes it.
		int start = touchRow == openRow ? extra : 0;
		// Example: extra 200, a closed row and the finger 150 px left of the down point give x = 0
		// - (-150) = 150; on release 150 > 100, so the row snaps open.
		int x = Math.max(0, Math.min(extra, start - (int) (ev.getX() - downX)));
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			touchRow.scrollTo(x, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (x > extra / 2) {
				if (openRow != null && openRow != touchRow)
					hidetExtra();
				touchRow.scrollTo(extra, 0);
				openRow = touchRow;
			} else {
				touchRow.scrollTo(0, 0);
				if (openRow == touchRow)
					openRow = null;
			}
			swiping = false;
			break;
		}
		return true;
	}
}
