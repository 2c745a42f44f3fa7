/*
 * A draft saved through Utils is read back with the same context until clearDraft removes it
 * together with its images. City codes come from a list that parseCityList loads before
 * getCityCode is asked.
 */
package com.drameto.snack.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drameto.snack.db.Draft;
import com.drameto.snack.db.DraftImage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void draftIsSavedRestoredAndCleared() {
		Context context = RuntimeEnvironment.getApplication();
		assertFalse(Utils.hasDraft(context));
		Draft draft = Utils.getDraft(context);
		draft.shopname = "小南国";
		draft.timetype = 3;
		Utils.saveDraft(context, draft);
		DraftImage image = new DraftImage();
		image.editpic = "/sdcard/DishCamera/a.jpg";
		// The id returned by the save is the one getDraftImage takes to read the image back.
		int id = Utils.saveDraftImage(context, image, -1);

		assertTrue(Utils.hasDraft(context));
		assertEquals("小南国", Utils.getDraft(context).shopname);
		assertEquals(3, Utils.getDraft(context).timetype);
		assertEquals("/sdcard/DishCamera/a.jpg", Utils.getDraftImage(context, id).editpic);
		assertEquals(1, Utils.getDraftImages(context).size());

		Utils.clearDraft(context);
		// Clearing the draft removes its images as well.
		assertFalse(Utils.hasDraft(context));
		assertEquals(0, Utils.getDraftImages(context).size());
	}

	@Test
	public void cityCodeIsFoundByNameFromTheShippedList() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Utils.parseCityList(context);
		// 深圳, without the 市 suffix, still finds its code; an unknown name gives china.
		assertEquals("010", Utils.getCityCode(context, "北京市"));
		assertEquals("0755", Utils.getCityCode(context, "深圳"));
		assertEquals("china", Utils.getCityCode(context, "火星"));
	}
}
