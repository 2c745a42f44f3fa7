/*
 * Four labels over a 400 px bar give each label a 100 px band. The listener records each letter
 * the finger reaches, and the assert checks which letters were reported.
 */
package com.drameto.snack.ui;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ListSideBarTest {

	@Test
	public void theLetterIsTheOneUnderTheFinger() {
		ListSideBar bar = new ListSideBar(RuntimeEnvironment.getApplication(), null);
		bar.setSideTexts(new String[] { "热", "A", "B", "C" });
		bar.layout(0, 0, 30, 400);
		final List<String> letters = new ArrayList<String>();
		bar.setOnLetterChangedListener(new ListSideBar.OnLetterChangedListener() {
			@Override
			public void onTouchingLetterChanged(String s) {
				letters.add(s);
			}
		});
		// y 150 lies in the second band, 100 to 199, so A is reported.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 15, 150, 0));
		// y 190 is still in A's band and adds nothing, so the listener hears only changes.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 15, 190, 0));
		// y 390 falls in the last band, C.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 15, 390, 0));
		// y 600 is below the bar and adds nothing.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_MOVE, 15, 600, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 15, 600, 0));
		assertEquals(Arrays.asList("A", "C"), letters);
	}
}
