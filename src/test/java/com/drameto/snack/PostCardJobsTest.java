package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.service.UploadService;
import com.drameto.snack.taker.ResourceTaker;


/** Posting a card from a restaurant's 晒美食, with a picture from the album. */
@RunWith(RobolectricTestRunner.class)
public class PostCardJobsTest {

	/** The device's media store, which Robolectric lacks: Android's media provider keeps a table of the pictures. */
	public static class Media extends ContentProvider {
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("create table images (_id integer primary key, _data text, bucket_display_name text, date_modified integer)");
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return ContentUris.withAppendedId(uri, db.insert("images", null, values));
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return db.query("images", projection, selection, args, null, null, order);
		}

		@Override
		public String getType(Uri uri) {
			return "image/jpeg";
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}
	}

	/** A photo the camera took: a JPEG file in the external storage, registered in the media store. */
	static void photo(Activity screen, String name, int color, long time) throws Exception {
		photo(screen, name, color, time, 640, 480);
	}

	static void photo(Activity screen, String name, int color, long time, int width, int height) throws Exception {
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), name);
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		new Canvas(bitmap).drawColor(color);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getPath());
		values.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		values.put(MediaStore.Images.Media.DATE_MODIFIED, time);
		screen.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/** A finger's tap (down and up) sent to the view's window at a point of the view (scrolled into the window). */
	static void touch(View view, int x, int y) {
		view.requestRectangleOnScreen(new Rect(x - 1, y - 1, x + 1, y + 1), true);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View window = view.getRootView();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + x, at[1] + y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + x, at[1] + y, 0));
		Flow.settle();
	}

	@Test
	public void aPictureFromTheAlbumGoesThroughCropFilterTagsRestaurantAndCommentToACard() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		int first = DiscoverJobsTest.card(Flow.account("13812000021", "生煎控"), "生煎底脆", "小杨生煎(吴江路店)", "021");
		MainFragmentActivity home = Flow.signedIn("13812000020", "晒图达人");
		photo(home, "IMG_1.jpg", Color.BLUE, 1000);
		photo(home, "IMG_2.jpg", Color.RED, 2000);

		Activity restaurant = CardDetailJobsTest.restaurant(CardDetailJobsTest.detail(home, "生煎底脆"));
		Flow.click(restaurant, R.id.txtSend);
		Activity showOff = Flow.next(restaurant);
		View send = showOff.findViewById(R.id.next_btn);
		Flow.click(send); // before a picture is chosen: nothing happens
		assertFalse(showOff.isFinishing());
		Flow.click(showOff, R.id.layout_showoff_image);
		Flow.click(showOff, R.id.btnPopupAlbum);
		Activity album = Flow.next(showOff);
		GridView grid = (GridView) album.findViewById(R.id.scr2_album_v2_grid);
		assertEquals(2, grid.getCount());
		Flow.click(grid.getChildAt(0).findViewById(R.id.image)); // the newest
		assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.isselected)).getDrawable()); // marked picked
		Activity crop = Flow.next(album);
		Flow.click(crop, R.id.done_btn);
		Activity edit = Flow.next(crop);
		Flow.click(edit, R.id.layoutWarm);
		Flow.waitFor(() -> edit.findViewById(R.id.imgWarmSelected).isShown());
		Flow.click(edit, R.id.next_btn);
		Activity tags = Flow.next(edit);

		// a text tag: the picture tapped (where an edit menu's edit entry lies), the menu's text entry, the tag's text (once left empty)
		View picture = tags.findViewById(R.id.imgPhoto);
		int side = picture.getWidth(), middle = (side - 1) / 2,
				gap = (int) (70 * side / 720f) + tags.getResources().getDrawable(R.drawable.new_tag_location).getIntrinsicWidth();
		touch(picture, middle - gap, middle);
		touch(picture, middle, middle);
		Activity text = Flow.next(tags);
		Flow.click(text, R.id.scr2_text_done);
		assertFalse(text.isFinishing());
		Flow.type(text, R.id.scr2_text_input, "蟹粉小笼");
		Flow.click(text, R.id.scr2_text_done);
		Flow.back(text, tags);

		// the location tag the card starts with names the restaurant the card was begun from: its menu's edit entry; the
		// search finds DianPing's businesses where the backend knows no restaurant; nothing picked, the tag stays
		picture.draw(new Canvas(Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888)));
		touch(picture, side / 4, side / 4);
		touch(picture, side * 30 / 720, side * 660 / 720); // a tag tapped while the new-tag menu is open closes the menu
		touch(picture, side * 30 / 720, side * 660 / 720);
		touch(picture, middle - gap, middle); // the edit entry acts on the tag whose menu it is, not on the text tag beneath
		Activity places = Flow.next(tags);
		Flow.click(places, R.id.search_mode_btn);
		Activity search = Flow.next(places);
		Flow.type(search, R.id.poi_search_input, "南");
		ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
		assertFalse(search.findViewById(R.id.search_poi_list).isShown()); // the search waits for the typing to pause
		Flow.type(search, R.id.poi_search_input, "南翔");
		Flow.waitFor(() -> Flow.texts(search.findViewById(R.id.search_poi_list)).contains("南翔馒头店(豫园店)"));
		Flow.click(search, R.id.back_btn);
		Flow.back(search, places);
		Flow.click(places, R.id.back_btn);
		Flow.back(places, tags);
		Flow.click(tags, R.id.next_btn);

		// the comment (once left empty), then send: the upload service posts the card
		Activity preview = Flow.next(tags);
		Flow.click(preview, R.id.iamge_showoff_comment);
		Activity comment = Flow.next(preview);
		Flow.click(comment, R.id.scr2_text_done);
		assertFalse(comment.isFinishing());
		Flow.type(comment, R.id.scr2_text_input, "皮薄汤多");
		Flow.click(comment, R.id.scr2_text_done);
		Flow.back(comment, preview);
		Flow.click(preview.findViewById(R.id.next_btn));
		Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(UploadService.class, upload).create().startCommand(0, 1);
		Flow.waitFor(() -> preview.isFinishing());
		assertEquals(ShareCardTagActivity.class, Flow.next(preview).getClass()); // the posted card, to share

		JSONArray latest = Flow.api("discover/latest", "city_code", "021").getJSONArray("cards");
		JSONObject card = null;
		for (int i = 0; card == null; i++) {
			if (latest.getJSONObject(i).getInt("post_user_id") == ResourceTaker.userInfo.userId)
				card = latest.getJSONObject(i);
		}
		assertEquals("皮薄汤多", card.getString("comment"));
		assertEquals("小杨生煎(吴江路店)", card.getString("rest_name"));
		assertEquals(Flow.api("card", "card_id", first).getJSONObject("card").getString("poi_id"), card.getString("poi_id"));
		assertEquals("021", card.getString("city_code"));
		assertEquals("上海 · 小杨生煎(吴江路店)", card.getJSONArray("tags").getJSONObject(0).getString("name"));
		assertEquals("蟹粉小笼", card.getJSONArray("tags").getJSONObject(1).getString("name"));
		String url = card.getJSONArray("dishes").getJSONObject(0).getString("url");
		byte[] stored = Flow.read(url); // the address posted answers the uploaded picture
		Bitmap dish = BitmapFactory.decodeByteArray(stored, 0, stored.length);
		assertEquals(1080, dish.getWidth());
		assertTrue(Color.red(dish.getPixel(540, 540)) > 200 && Color.blue(dish.getPixel(540, 540)) < 50); // the red one
		DiscoverJobsTest.tab(home, "最新");
		assertTrue(DiscoverJobsTest.feed(home).contains("皮薄汤多"));
	}

	/** A square picture of the upload's size, cropped as the crop shows it first, goes on whole to the filters. */
	@Test
	public void aSquarePictureOfTheUploadSizeIsCroppedWhole() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		DiscoverJobsTest.card(Flow.account("13812000024", "面点师"), "开洋葱油拌面", "老地方面馆", "021");
		MainFragmentActivity home = Flow.signedIn("13812000023", "方图控");
		photo(home, "IMG_5.jpg", Color.GREEN, 3000, 1080, 1080);
		Activity restaurant = CardDetailJobsTest.restaurant(CardDetailJobsTest.detail(home, "开洋葱油拌面"));
		Flow.click(restaurant, R.id.txtSend);
		Activity showOff = Flow.next(restaurant);
		Flow.click(showOff, R.id.layout_showoff_image);
		Flow.click(showOff, R.id.btnPopupAlbum);
		Activity album = Flow.next(showOff);
		Flow.click(((GridView) album.findViewById(R.id.scr2_album_v2_grid)).getChildAt(0).findViewById(R.id.image));
		Activity crop = Flow.next(album);
		Flow.click(crop, R.id.done_btn);
		Activity edit = Flow.next(crop);
		Bitmap cropped = BitmapFactory.decodeFile(ResourceTaker.checkList.uesrPicPath);
		assertEquals(1080, cropped.getWidth());
		assertTrue(Color.green(cropped.getPixel(540, 540)) > 200);
		Flow.click(edit, R.id.edit_back_btn); // the card given up, its draft not kept
		Flow.tap("不保存");
		assertTrue(edit.isFinishing());
	}

	/**
	 * A date's restaurant search that fills more than the screen picks the shop tapped after scrolling; a shop that the
	 * search adds keeps the city: a card posted there is in it, so 同城 shows it.
	 */
	@Test
	public void aShopAddedBySearchForADateKeepsItsCitySoACardThereShowsInTheSameCity() throws Exception {
		String owner = Flow.account("13812000025", "面馆老板");
		for (int i = 0; i < 14; i++)
			DiscoverJobsTest.card(owner, "汤面", "J37面馆" + (char) ('A' + i), "021");
		MainFragmentActivity home = Flow.signedIn("13812000022", "约饭老饕");
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_date);
		Flow.click(home, R.id.btnCreateDate);
		Activity publish = Flow.next(home);
		Flow.click(publish, R.id.txtTitle);
		Flow.type(publish, R.id.edComment, "本帮菜小聚");
		Flow.keyboardAction(publish, R.id.edComment);	// the keyboard's done key takes the title
		Flow.click(publish, R.id.btnDate);
		((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2099, 0, 1);
		Flow.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE));
		Flow.settle();
		Flow.click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE)); // its time

		Flow.click(publish, R.id.layoutRest);
		Activity places = Flow.next(publish);
		Flow.click(places, R.id.search_mode_btn);
		Activity search = Flow.next(places);
		Flow.type(search, R.id.poi_search_input, "J37面馆");
		ListView many = (ListView) search.findViewById(R.id.search_poi_list);
		Flow.waitFor(() -> many.getCount() == 15);
		View first = Flow.row(many, 0); // the add-a-shop row
		for (int position = 1; Flow.row(many, position) != first; position++) // scrolled on until its view shows a shop
			assertTrue(position < 14);
		String shown = Flow.texts(first);
		Flow.click(first);
		Flow.back(search, places);
		assertTrue(shown.contains(((CheckDraft) shadowOf(search).getResultIntent().getSerializableExtra("draft")).shopname));
		Flow.back(places, publish);

		Flow.click(publish, R.id.layoutRest);
		places = Flow.next(publish);
		Flow.click(places, R.id.search_mode_btn);
		search = Flow.next(places);
		Flow.type(search, R.id.poi_search_input, "老正兴菜馆"); // a shop nobody knows: the list offers to add it
		ListView found = (ListView) search.findViewById(R.id.search_poi_list);
		Flow.waitFor(() -> Flow.texts(found).contains("老正兴菜馆"));
		Flow.pick(found, "老正兴菜馆");
		Activity supplement = Flow.next(search);
		Flow.click(supplement, R.id.scr2_poi_done);
		Flow.back(supplement, search);
		Flow.back(search, places);
		Flow.back(places, publish);
		Flow.click(publish, R.id.btnPrivate);
		Flow.click(publish, R.id.imgCover1);
		Flow.click(publish, R.id.imgCover1); // its mark stays, and so does the cover
		assertTrue(publish.findViewById(R.id.imgCover1Selected).isShown());
		Flow.click(publish, R.id.btnSubmit);
		Activity step2 = Flow.next(publish);
		Flow.click(step2, R.id.scr3_publish_date2_publish);
		Flow.back(step2, publish);
		Activity detail = Flow.next(publish);
		Flow.waitFor(() -> ((ImageView) detail.findViewById(R.id.coverImage)).getDrawable() != null); // the default cover
		JSONObject date = Flow.api("date_detail", "id", detail.getIntent().getIntExtra("DateId", 0),
				"auth_token", ResourceTaker.userInfo.authToken).getJSONObject("appointment");
		assertEquals("本帮菜小聚", date.getString("title"));
		assertEquals(0, date.getInt("is_open")); // published as private
		assertEquals("http://pic-dish.b0.upaiyun.com/date/private_default_cover.jpg", date.getString("cover"));
		assertEquals("021", date.getString("city_code"));
		JSONObject shop = Flow.api("restaurant", "poi_id", date.getString("poi_id")).getJSONObject("poi");
		assertEquals("上海市", shop.getString("city")); // what a card's location tag names before the shop

		// a card posted there, as the upload service sends it
		int card = Flow.api("post_card", "auth_token", ResourceTaker.userInfo.authToken, "kind", 1, "comment", "响油鳝丝",
				"poi", shop.getString("poi_id"), "rest_name", "老正兴菜馆", "city_code", "021",
				"dishes", "[{\"url\":\"http://127.0.0.1:8787/upyun/a.jpg\"}]").getInt("id");
		assertEquals("021", Flow.api("card", "card_id", card).getJSONObject("card").getString("city_code"));
		Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, R.id.scr_menu_discover);
		DiscoverJobsTest.tab(home, "同城");
		assertTrue(DiscoverJobsTest.feed(home).contains("响油鳝丝"));
	}
}
