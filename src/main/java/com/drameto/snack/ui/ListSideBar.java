/*
 * Index bar that draws its labels in equal vertical slots and reports the label under the finger.
 * onTouchEvent maps the touch y to a slot, stores it in choose for onDraw to highlight, and calls
 * the listener only when the slot changes; lifting or cancelling clears the highlight.
 * setSideTexts replaces the labels and resets the selection.
 */
package com.drameto.snack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 列表右侧的索引条(默认A-Z), 按下/滑动时把手指所在的字母告诉监听者
 */
public class ListSideBar extends View {

	private String[] sideTexts = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };
	private OnLetterChangedListener listener;
	/**
	 * -1 means no slot is highlighted.
	 */
	private int choose = -1;
	private Paint paint = new Paint();

	public ListSideBar(Context context) {
		super(context);
	}

	public ListSideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setSideTexts(String[] texts) {
		sideTexts = texts;
		choose = -1;
		invalidate();
	}

	public void setOnLetterChangedListener(OnLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (sideTexts.length == 0)
			return;
		float itemHeight = (float) getHeight() / sideTexts.length;
		paint.setAntiAlias(true);
		// Text is 80% of a slot's height, capped at 14dp.
		paint.setTextSize(Math.min(itemHeight * 0.8f, 14 * getResources().getDisplayMetrics().density));
		paint.setTextAlign(Paint.Align.CENTER);
		for (int i = 0; i < sideTexts.length; i++) {
			paint.setColor(i == choose ? Color.parseColor("#53D7A6") : Color.GRAY);
			// Since ascent is negative, subtracting half of ascent plus descent centres the glyphs
			// on the middle of the slot.
			canvas.drawText(sideTexts[i], getWidth() / 2f, itemHeight * (i + 0.5f) - (paint.ascent() + paint.descent()) / 2, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
			invalidate();
			return true;
		}
		// With no labels or no height there are no slots; returning true still keeps the gesture
		// for this view.
		if (sideTexts.length == 0 || getHeight() == 0)
			return true;
		// 手指的y在第几格
		int index = (int) (event.getY() / getHeight() * sideTexts.length);
		// Example: height 520 with 26 labels and y at 100 gives 100 / 520 * 26 = 5, the label F; a
		// finger above or below the view is clamped to the first or last label.
		index = Math.max(0, Math.min(sideTexts.length - 1, index));
		// Moving within the same slot sends no repeated callback.
		if (index != choose) {
			choose = index;
			invalidate();
			if (listener != null)
				listener.onTouchingLetterChanged(sideTexts[index]);
		}
		return true;
	}

	public interface OnLetterChangedListener {
		public void onTouchingLetterChanged(String s);
	}
}
