/*
 * A FrameLayout that, in edit mode, turns single taps into view coordinates for a listener.
 * Touches go through onTouchEvent to the GestureDetector built in the constructor, whose
 * onSingleTapUp reports a tap only when edit mode, the clicked flag and a listener are all set.
 */
package com.drameto.snack.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * 相机预览的容器: 编辑模式下, 允许点击时把单击的位置告诉监听者(点击对焦)
 */
public class EditorPreviewFrame extends FrameLayout {

	private boolean editerModel;
	private boolean clicked;
	private OnSingleTapsListener tapListener;
	private GestureDetector detector;

	public EditorPreviewFrame(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				if (!editerModel || !clicked || tapListener == null)
					return false;
				tapListener.onSingleTap((int) e.getX(), (int) e.getY());
				return true;
			}
		});
	}

	public void setEditerModel(boolean editerModel) {
		this.editerModel = editerModel;
	}

	/** 是否响应点击 */
	public void setClicked(boolean clicked) {
		this.clicked = clicked;
	}

	public void setTapListener(OnSingleTapsListener tapListener) {
		this.tapListener = tapListener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		detector.onTouchEvent(event);
		// Returning true in edit mode keeps the rest of the gesture coming to this view so
		// onSingleTapUp can fire; otherwise the touch goes back to the parent.
		return editerModel;
	}

	public interface OnSingleTapsListener {
		public void onSingleTap(int x, int y);
	}
}
