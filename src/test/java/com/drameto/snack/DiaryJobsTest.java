/*
 * Drives the app under Robolectric through the Flow helper: accounts, cards, wanted cards and two
 * header pictures are put in the backend through API calls first, then the user signs in and opens
 * the side menu's diary. It checks the diary's eaten and wanted tabs and a poster's avatar, then
 * goes from the mine menu into the user's own diary, its album and the introduction editor. The
 * saved introduction is read back from the backend and from the album.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrinor.util.util.UpYun;

/** The diary from the side menu lists the user's and wanted cards; an introduction is saved from my diary. */
@RunWith(RobolectricTestRunner.class)
public class DiaryJobsTest {

	@Test
	public void diaryListsMyCardsAndWantedCardsAndAnIntroductionIsSaved() throws Exception {
		String friend = Flow.account("13813000002", "小王");
		String me = Flow.account("13813000001", "小李");
		Flow.card(me, "小笼包");
		Flow.card(me, "生煎");
		// Each card the friend posts is marked wanted with my token, so the wanted tab holds two
		// cards posted by someone else.
		for (String dish : new String[] {"红烧肉", "糖醋鱼"})
			Flow.api("desire_card", "auth_token", me, "card_id", Flow.card(friend, dish));
		File picture = File.createTempFile("background", ".jpg"); // two pictures of the diary's header, in the store
		try (FileOutputStream out = new FileOutputStream(picture)) {
			// A 64×64 bitmap compressed to JPEG at quality 90 gives a real image file to upload.
			Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		for (String name : new String[] {"/13813000001/1.jpg", "/13813000001/2.jpg"})
			new UpYun("bucket", "operator", "password").writeFile(name, picture, true);
		String store = RuntimeEnvironment.getApplication().getString(R.string.UPYUN_URL);
		// The backgrounds name both uploaded files under the store's address, with priorities 2
		// and 1 in the reverse of the upload order.
		Flow.api("set_background", "auth_token", me, "backgrounds", "[{\"priority\":2,\"url\":\"" + store
				+ "/13813000001/1.jpg\"},{\"priority\":1,\"url\":\"" + store + "/13813000001/2.jpg\"}]");

		MainFragmentActivity home = Flow.signedIn("13813000001", "小李");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_diary);
		ListView list = (ListView) home.findViewById(R.id.diary_list);
		Flow.click(Flow.row(list, 2).findViewById(R.id.txtTabAte)); // the tabs row, under the list's header and my info
		String ate = Flow.rows(list);
		assertTrue(ate, ate.contains("上海 · 生煎") && ate.contains("上海 · 小笼包"));
		Flow.click(Flow.row(list, 2).findViewById(R.id.txtTabWanted));
		// The wanted rows are read only after pending work has run.
		Flow.settle();
		String wanted = Flow.rows(list);
		assertTrue(wanted, wanted.contains("上海 · 红烧肉\n") && wanted.contains("上海 · 糖醋鱼\n"));
		// Splitting on a name gives one piece more than its occurrences while the text doesn't end
		// with it, so two posters give 3 − 1 = 2.
		assertEquals(wanted, 2, wanted.split("小王").length - 1); // each shows its poster, not me
		assertEquals(wanted, 1, wanted.split("小李").length - 1);
		// Rows 0 to 2 are the header, my info and the tabs, so row 4 is a card.
		Flow.click(Flow.row(list, 4).findViewById(R.id.card_avatar)); // a wanted card's poster opens their diary
		assertEquals("小王", Flow.next(home).getIntent().getStringExtra("user_name"));

		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_mine);
		Flow.click(home, R.id.scr_mine_diary);
		Activity diary = Flow.next(home);
		// Row 1 of my own diary's list holds the edit-background button.
		Flow.click(Flow.row((ListView) diary.findViewById(R.id.diary_list), 1).findViewById(R.id.btnEditBackground));
		Activity album = Flow.next(diary);
		Flow.click(album, R.id.btnEditBackground);
		Activity edit = Flow.next(album);
		Flow.type(edit, R.id.etIntroduction, "无肉不欢");
		Flow.click(edit, R.id.btnSave);
		// The backend is read only after the editor has finished, so the save has gone through.
		Flow.waitFor(() -> edit.isFinishing());
		assertEquals("无肉不欢", Flow.api("background", "auth_token", me).getString("introduction"));
		Flow.back(edit, album);
		assertEquals("「无肉不欢」\n", Flow.texts(album.findViewById(R.id.txtIntroduction)));
		// The pager's picture must be loaded before the tap on it can close the album.
		Flow.waitFor(() -> ((ImageView) album.findViewById(R.id.pvPhoto)).getDrawable() != null);
		Flow.click(album.findViewById(R.id.pvPhoto)); // the first picture in the pager, tapped, closes the album
		assertTrue(album.isFinishing());
	}
}
