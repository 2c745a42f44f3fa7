/*
 * A real 100x200 bitmap is drawn and handed to a CropImageView laid out at the same size. The
 * view's crop numbers and its cropped bitmap are checked before and after a touch drag. Native
 * graphics mode makes the canvas draw real pixels that getPixel can read back.
 */
package com.drameto.snack.tools.crop;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CropImageViewTest {

	@Test
	public void theCropIsWhatTheFrameCoversAfterADrag() {
		Context context = RuntimeEnvironment.getApplication();
		CropImageView view = new CropImageView(context, null);
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
		// The view is measured and laid out before setDrawable, so it already has its 100x200 size
		// when the picture is placed.
		view.layout(0, 0, 100, 200);
		// a 100x200 picture, red above and blue below: the 100x100 frame sits over its middle
		Bitmap picture = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.RED);
		// Clipping to the lower half before the second drawColor leaves rows 0 to 99 red and rows
		// 100 to 199 blue.
		canvas.clipRect(0, 100, 100, 200);
		canvas.drawColor(Color.BLUE);
		view.setDrawable(new BitmapDrawable(context.getResources(), picture), 100, 200);
		Float[] data = view.getCropImageDate();
		assertEquals(1f, data[0], 0f);
		// Index 2 starts at 50 because a 100-high frame centred on a 200-high picture leaves 50 px
		// above it.
		assertEquals(50f, data[2], 0.01f);

		// dragged up further than it goes, the picture stops with its bottom on the frame's bottom
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 150, 0));
		// The finger moves 250 px up, more than the 50 px the picture can still move, so index 2
		// stops at 100, which is 200 minus the frame's 100.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 50, -100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 50, -100, 0));
		data = view.getCropImageDate();
		assertEquals(1f, data[0], 0f);
		assertEquals(100f, data[2], 0.01f);
		Bitmap crop = view.getCropImage();
		assertEquals(100, crop.getWidth());
		assertEquals(100, crop.getHeight());
		// Both ends of the crop are blue, so it covers only the lower half.
		assertEquals(Color.BLUE, crop.getPixel(50, 1));
		assertEquals(Color.BLUE, crop.getPixel(50, 98));
	}
}
