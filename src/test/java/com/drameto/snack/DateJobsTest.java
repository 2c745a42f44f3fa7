package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Calendar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

/** A date published through its steps from the side menu; another user's application confirmed by the host. */
@RunWith(RobolectricTestRunner.class)
public class DateJobsTest {

	@Test
	public void aPublishedDateIsOnTheBackendAndAnApplicationIsConfirmedInTheManagingScreen() throws Exception {
		String guest = Flow.account("13814000002", "J13客人");
		MainFragmentActivity home = Flow.signedIn("13814000001", "J13主人");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_date);
		Flow.click(home, R.id.btnCreateDate);
		Activity publish = Flow.next(home);

		// Submitting without a title shows a prompt and starts no screen.
		Flow.click(publish.findViewById(R.id.btnSubmit));
		assertTrue(Flow.dialog().contains("请输入约局主题"));
		Flow.settle();
		assertNull(shadowOf(publish).getNextStartedActivity());

		Flow.click(publish, R.id.txtTitle);
		Flow.type(publish, R.id.edComment, "周末火锅局");
		Flow.click(publish, R.id.btnComment);
		Flow.click(publish, R.id.btnDate);
		// Calendar.MONTH is zero-based, as updateDate expects.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		DatePickerDialog day = (DatePickerDialog) ShadowDialog.getLatestDialog();
		day.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DATE));
		Flow.click(day.getButton(Dialog.BUTTON_POSITIVE));
		Flow.settle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// In keyboard mode the time picker shows the hour and minute fields; their ids are
		// Android's own.
		Flow.click(time.findViewById(Resources.getSystem().getIdentifier("toggle_mode", "id", "android"))); // keyboard
		((EditText) time.findViewById(Resources.getSystem().getIdentifier("input_hour", "id", "android"))).setText("19");
		((EditText) time.findViewById(Resources.getSystem().getIdentifier("input_minute", "id", "android"))).setText("00");
		Flow.click(time.getButton(Dialog.BUTTON_POSITIVE));
		Flow.settle();
		assertTrue(Flow.texts(publish.findViewById(R.id.txtDate)).contains("明天 19:00"));
		Robolectric.buildContentProvider(PostCardJobsTest.Media.class).create("media"); // the cover from the album
		// The cover check below expects green, so IMG_4 must be the first picture in the album's
		// grid.
		PostCardJobsTest.photo(publish, "IMG_3.jpg", Color.BLUE, 1000);
		PostCardJobsTest.photo(publish, "IMG_4.jpg", Color.GREEN, 2000);
		Flow.click(publish, R.id.imgCoverCustom);
		Flow.click(publish, R.id.btnAlbum);
		Activity album = Flow.next(publish);
		Flow.click(((GridView) album.findViewById(R.id.scr2_album_v2_grid)).getChildAt(0).findViewById(R.id.image));
		Activity crop = Flow.next(album);
		Flow.click(crop, R.id.done_btn);
		Flow.back(crop, album);
		Flow.back(album, publish);
		Flow.click(publish, R.id.layoutRest);
		Activity restaurants = Flow.next(publish);
		ListView list = (ListView) restaurants.findViewById(R.id.lvPoiList);
		// The list is read only after the search's progress indicator is gone.
		Flow.waitFor(() -> !restaurants.findViewById(R.id.poi_search_progress).isShown());
		String listed = Flow.texts(list); // the backend's restaurants in the city, else DianPing's shops nearby
		// Before a city is picked, no Beijing restaurant is listed.
		assertFalse(listed, listed.contains("全聚德") || listed.contains("簋街"));
		Flow.click(restaurants, R.id.btnCity);	// the restaurants of another city
		Activity cities = Flow.next(restaurants);
		Flow.pick((ListView) cities.findViewById(R.id.city_list), "北京");
		Flow.back(cities, restaurants);
		Flow.waitFor(() -> Flow.texts(list).contains("全聚德") || Flow.texts(list).contains("簋街"));
		listed = Flow.texts(list);
		// Once Beijing is picked, the Shanghai ones are gone.
		assertFalse(listed, listed.contains("生煎") || listed.contains("南翔"));
		String[] lines = listed.split("\n");
		// If the heading is missing, indexOf gives -1 and the first line is picked instead.
		String picked = lines[java.util.Arrays.asList(lines).indexOf("推荐的餐厅") + 1]; // the first recommended one
		Flow.pick(list, picked);
		Flow.back(restaurants, publish);
		Flow.click(publish, R.id.btnSubmit);
		Activity step2 = Flow.next(publish);
		Flow.click(step2, R.id.scr3_publish_date2_publish);
		Flow.back(step2, publish);
		// The second step's result goes back to the first screen, which then opens the date's
		// detail.
		Activity detail = Flow.next(publish);
		// The id is 0 when the extra is missing.
		int id = detail.getIntent().getIntExtra("DateId", 0);
		JSONObject date = Flow.api("date_detail", "id", id).getJSONObject("appointment");
		assertEquals("周末火锅局", date.getString("title"));
		assertEquals(picked, date.getString("rest_name"));
		byte[] stored = Flow.read(date.getString("cover")); // the cover's address answers the cropped picture
		Bitmap cover = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		// The cover's centre pixel must be green (green channel above 200), which is the cropped
		// IMG_4.
		assertTrue(Color.green(cover.getPixel(cover.getWidth() / 2, cover.getHeight() / 2)) > 200);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(date.getLong("time"));
		// The hour is checked in the local zone, the same zone the picker used.
		assertEquals(19, at.get(Calendar.HOUR_OF_DAY));

		// The guest applies through the API, not through the screens.
		Flow.api("apply_date", "auth_token", guest, "id", id, "phone", "13814000002");
		Flow.click(home, R.id.minedate_btn); // my dates: the date opened again shows its applicant
		Activity mine = Flow.next(home);
		Flow.pick((ListView) mine.findViewById(R.id.lvDate), "周末火锅局");
		detail = Flow.next(mine);
		Flow.click(detail, R.id.layout_AllRegistration);
		Activity manage = Flow.next(detail);
		ListView applicants = manage.findViewById(R.id.scr3_manage_list);
		Flow.waitFor(() -> Flow.texts(applicants).contains("J13客人"));
		Flow.click(manage, R.id.scr3_manage_item_accept);
		// Accepting opens a dialog, and its send button confirms the applicant.
		Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnSend));
		Flow.waitFor(() -> Flow.texts(applicants).contains("已确认"));
		assertTrue(Flow.api("date_detail", "id", id).getJSONObject("appointment").getJSONArray("confirmed").toString()
				.contains("J13客人"));
	}
}
