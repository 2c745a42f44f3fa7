/*
 * ImageView that keeps its picture covering a centred square as wide as the view's shorter side,
 * and lets the user pan and pinch it. fitImage sets the smallest covering scale and centres the
 * image whenever the drawable or the size changes. onTouchEvent applies the pointer centroid's
 * movement and the spread ratio of the first two pointers to the matrix, then limitMatrix clamps
 * scale and offset before it is applied.
 */
package com.drameto.snack.ui.photo;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 可拖动、双指缩放的图片. 显示区是居中的正方形(边长为宽高中较小者), 图片始终铺满它.
 * getDrawMatrix()为图片到View的变换, getLeftPadding()/getTopPadding()为显示区的左上角.
 */
public class PhotoView extends ImageView {

	private static final float MAX_ZOOM = 4f;

	private Matrix matrix = new Matrix();
	private float minScale = 1f;
	private float lastX;
	private float lastY;
	private float lastDistance;
	private int lastPointerCount;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
	}

	public Matrix getDrawMatrix() {
		// Callers get a copy, so changing it does not move the image.
		return new Matrix(matrix);
	}

	public float getLeftPadding() {
		return (getWidth() - getSide()) / 2f;
	}

	public float getTopPadding() {
		return (getHeight() - getSide()) / 2f;
	}

	protected int getSide() {
		return Math.min(getWidth(), getHeight());
	}

	/** 图片刚好铺满显示区时的缩放比例 */
	protected float getMinScale() {
		return minScale;
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** 图片按最小比例铺满显示区并居中 */
	private void fitImage() {
		Drawable d = getDrawable();
		if (getWidth() == 0 || d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0)
			return;
		// Example: side 600 and an image of 1200x800 give max(0.5, 0.75) = 0.75, i.e. 900x600, so
		// the short edge just fills the square.
		minScale = Math.max((float) getSide() / d.getIntrinsicWidth(), (float) getSide() / d.getIntrinsicHeight());
		matrix.setScale(minScale, minScale);
		matrix.postTranslate((getWidth() - d.getIntrinsicWidth() * minScale) / 2f,
				(getHeight() - d.getIntrinsicHeight() * minScale) / 2f);
		setImageMatrix(matrix);
	}

	/** 限制比例, 并让图片盖住显示区 */
	private void limitMatrix() {
		// Only onTouchEvent calls this, after it has already returned on a null drawable.
		Drawable d = getDrawable();
		float[] v = new float[9];
		matrix.getValues(v);
		// Scale stays between minScale and four times it.
		float scale = Math.max(minScale, Math.min(minScale * MAX_ZOOM, v[Matrix.MSCALE_X]));
		float left = getLeftPadding(), top = getTopPadding(), side = getSide();
		// The offset is clamped so the image's left edge is never right of the square's left edge
		// and its right edge never left of the square's right edge; y follows the same rule with
		// the top.
		float x = Math.max(left + side - d.getIntrinsicWidth() * scale, Math.min(left, v[Matrix.MTRANS_X]));
		float y = Math.max(top + side - d.getIntrinsicHeight() * scale, Math.min(top, v[Matrix.MTRANS_Y]));
		matrix.setScale(scale, scale);
		matrix.postTranslate(x, y);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (getDrawable() == null)
			return false;
		int count = event.getPointerCount();
		float x = 0, y = 0;
		for (int i = 0; i < count; i++) {
			x += event.getX(i) / count;
			y += event.getY(i) / count;
		}
		float distance = count > 1 ? (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1)) : 0;
		int action = event.getActionMasked();
		// Moves apply only when the pointer count matches the previous event, so a finger landing
		// or lifting does not make the centroid jump.
		if (action == MotionEvent.ACTION_MOVE && count == lastPointerCount) {
			matrix.postTranslate(x - lastX, y - lastY);
			// A zero spread from the previous event would divide by zero, so scaling is skipped
			// then.
			if (count > 1 && lastDistance > 0)
				matrix.postScale(distance / lastDistance, distance / lastDistance, x, y);
			limitMatrix();
			setImageMatrix(matrix);
		}
		lastX = x;
		lastY = y;
		lastDistance = distance;
		lastPointerCount = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL ? 0 : count;
		return true;
	}
}
