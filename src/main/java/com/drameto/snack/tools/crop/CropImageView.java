/*
 * Lets the user pan and zoom a picture under a fixed square frame and returns or describes the
 * framed part. The frame's side and offset and the drawing matrix come from PhotoView. setDrawable
 * must be called first, because getCropImageDate divides by the pixel size it stores.
 */
package com.drameto.snack.tools.crop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.drameto.snack.ui.photo.PhotoView;

/**
 * 裁剪图片: 居中的正方形裁剪框(边长为View宽高中较小者)盖在可拖动、缩放的图片上(缩放拖动来自PhotoView).
 */
public class CropImageView extends PhotoView {

	private int srcWidth;
	private int srcHeight;
	private Paint paint = new Paint();

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** width/height: 图片应有的像素尺寸(BitmapDrawable的固有尺寸会随屏幕密度变化) */
	public void setDrawable(Drawable drawable, int width, int height) {
		srcWidth = width;
		srcHeight = height;
		setImageDrawable(drawable);
	}

	/**
	 * {比例, x, y}: 比例以图片按width/height显示、短边等于裁剪框为1; x/y是裁剪框左上角在按此比例显示的图片中的位置
	 */
	public Float[] getCropImageDate() {
		float[] v = new float[9];
		getDrawMatrix().getValues(v);
		// Example: with MSCALE_X at twice getMinScale(), a side of 300 and a 600x800 picture, the
		// scale is 2 * 300 / 600 = 1.
		float scale = v[Matrix.MSCALE_X] / getMinScale() * getSide() / Math.min(srcWidth, srcHeight);
		// The frame offset minus the image translation gives the frame corner's position within
		// the drawn image.
		return new Float[] { scale, getLeftPadding() - v[Matrix.MTRANS_X], getTopPadding() - v[Matrix.MTRANS_Y] };
	}

	/** 裁剪框里的图像(屏幕分辨率) */
	public Bitmap getCropImage() {
		int side = getSide();
		Bitmap bitmap = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Shifting by the frame offset puts the frame corner at the bitmap origin, so drawing
		// through the screen matrix keeps only what lies inside the frame.
		canvas.translate(-getLeftPadding(), -getTopPadding());
		canvas.concat(getDrawMatrix());
		getDrawable().draw(canvas);
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float left = getLeftPadding(), top = getTopPadding(), side = getSide();
		paint.setStyle(Paint.Style.FILL);
		// Four translucent rectangles darken everything outside the frame: above, below, left and
		// right.
		paint.setColor(0x99000000);
		canvas.drawRect(0, 0, getWidth(), top, paint);
		canvas.drawRect(0, top + side, getWidth(), getHeight(), paint);
		canvas.drawRect(0, top, left, top + side, paint);
		canvas.drawRect(left + side, top, getWidth(), top + side, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(2);
		paint.setColor(Color.WHITE);
		canvas.drawRect(left, top, left + side, top + side, paint);
	}
}
