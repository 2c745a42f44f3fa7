/*
 * Draws a focus ring whose stroke colour follows the state given to setFocusImage, which also
 * schedules a redraw through postInvalidate. The view asks for a 70dp square and draws a circle
 * inset by the stroke width. startAnimate shrinks the ring from 1.5 times to normal size around
 * its centre over 300 ms.
 */
package com.drameto.snack.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * 对焦框: 一个圆环, 对焦中白色, 成功绿色, 失败红色; startAnimate()让它由大缩到正常大小
 */
public class FocusHudRing extends View {

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int focusState;

	public FocusHudRing(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
	}

	/** 0: 对焦中, 1: 对焦成功, -1: 对焦失败 */
	public void setFocusImage(int state) {
		focusState = state;
		postInvalidate();
	}

	public void startAnimate() {
		ScaleAnimation animation = new ScaleAnimation(1.5f, 1f, 1.5f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(300);
		startAnimation(animation);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int size = (int) (70 * getResources().getDisplayMetrics().density);
		// resolveSize keeps the 70dp size unless the parent's spec is exact or smaller, e.g. an
		// AT_MOST of 50dp yields 50dp.
		setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Any positive state shows green and any negative state red, not only 1 and -1.
		paint.setColor(focusState == 0 ? Color.WHITE : focusState > 0 ? Color.GREEN : Color.RED);
		// The radius subtracts the whole stroke width, of which only half lies outside the path,
		// so the ring stays clear of the edges: at density 2 the 140 px view with a 4 px stroke
		// gets radius 66.
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f,
				Math.min(getWidth(), getHeight()) / 2f - paint.getStrokeWidth(), paint);
	}
}
