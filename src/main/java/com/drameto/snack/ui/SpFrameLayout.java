/*
 * A FrameLayout that passes each onSizeChanged, after the parent's own handling, to the one
 * listener set, if any; layout calls it whenever the view gets new dimensions, including the first
 * layout from zero.
 */
package com.drameto.snack.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * 尺寸变化(如软键盘弹出/收起)时通知监听者的FrameLayout
 */
public class SpFrameLayout extends FrameLayout {

	private OnSizeChangedListener listener;

	public SpFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnSizeChangedListener(OnSizeChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (listener != null)
			listener.onSizeChanged(w, h, oldw, oldh);
	}

	public interface OnSizeChangedListener {
		public void onSizeChanged(int w, int h, int oldw, int oldh);
	}
}
