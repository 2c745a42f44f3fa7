/*
 * Static helpers for the draft card, picture files, time labels, upload keys and the bundled city
 * and tag data. Each database method borrows the ORMLite helper through getHelper and releases it
 * in a finally block. SQL errors are printed and a default result is returned, except in the two
 * parsing methods, which pass errors on. The card being edited is one Draft row with a fixed id,
 * and its pictures are DraftImage rows. Per-city tag rows come from the City table, so cities only
 * get them if parseCityList ran before parseSearchTagList.
 */
package com.drameto.snack.tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.TableUtils;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.db.City;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.Draft;
import com.drameto.snack.db.DraftImage;
import com.drameto.snack.db.SearchTag;
import com.drameto.snack.db.SearchTagsv2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/** folder on the sd card the pictures go to */
	private static final String PIC_DIR = "DishCamera";

	/** the card being edited is the only draft: one row with this id */
	private static final int DRAFT_ID = 0;

	/** cities and search tags shipped with the app */
	private static final String CITY_FILE = "cities.json";

	/**
	 * Indexed by Calendar.DAY_OF_WEEK minus one, since Calendar numbers Sunday as 1.
	 */
	private static final String[] WEEK_DAYS = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};

	/**
	 * Each call must be paired with OpenHelperManager.releaseHelper, which every caller here does
	 * in its finally block.
	 */
	private static DatabaseHelper getHelper(Context context) {
		return OpenHelperManager.getHelper(context, DatabaseHelper.class);
	}

	public static boolean checkCameraHardware(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}

	/** enough room on the sd card for size bytes? */
	public static boolean checkSavable(int size) {
		File sd = Environment.getExternalStorageDirectory();
		// Returns false when there is no external storage directory or its usable space is not
		// larger than size.
		return sd != null && sd.getUsableSpace() > size;
	}

	// ---- draft of the card being edited ----

	public static Draft getDraft(Context context) {
		Draft draft = null;
		try {
			Dao<Draft, Integer> dao = getHelper(context).getDao(Draft.class);
			draft = dao.queryForId(DRAFT_ID);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// Never returns null: a missing row or a database error yields an empty Draft.
		return draft != null ? draft : new Draft();
	}

	public static boolean hasDraft(Context context) {
		boolean has = false;
		try {
			Dao<Draft, Integer> dao = getHelper(context).getDao(Draft.class);
			has = dao.idExists(DRAFT_ID);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return has;
	}

	public static void saveDraft(Context context, Draft draft) {
		try {
			Dao<Draft, Integer> dao = getHelper(context).getDao(Draft.class);
			// Forcing the fixed id makes createOrUpdate overwrite the single draft row instead of
			// adding another.
			draft.id = DRAFT_ID;
			dao.createOrUpdate(draft);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** drops the draft and its pictures */
	public static void clearDraft(Context context) {
		try {
			DatabaseHelper helper = getHelper(context);
			// Both whole tables are emptied; the picture files on the card are left in place.
			TableUtils.clearTable(helper.getConnectionSource(), Draft.class);
			TableUtils.clearTable(helper.getConnectionSource(), DraftImage.class);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static List<DraftImage> getDraftImages(Context context) {
		List<DraftImage> images = new ArrayList<DraftImage>();
		try {
			Dao<DraftImage, Integer> dao = getHelper(context).getDao(DraftImage.class);
			// Sorted by ascending id; on an error the empty list is returned.
			images = dao.queryBuilder().orderBy("id", true).query();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return images;
	}

	public static DraftImage getDraftImage(Context context, int id) {
		DraftImage image = null;
		try {
			Dao<DraftImage, Integer> dao = getHelper(context).getDao(DraftImage.class);
			image = dao.queryForId(id);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return image;
	}

	/** id -1: a new picture; returns the row id of the picture */
	public static int saveDraftImage(Context context, DraftImage image, int id) {
		try {
			Dao<DraftImage, Integer> dao = getHelper(context).getDao(DraftImage.class);
			// -1 inserts a new row, and the id returned below is whatever image.id holds after
			// create. Any other id overwrites the row with that id, or creates it if it does not
			// exist.
			if (id == -1) {
				dao.create(image);
			} else {
				image.id = id;
				dao.createOrUpdate(image);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// An id is returned even when saving failed: the object's own id for a new picture, or the
		// given id otherwise.
		return image.id;
	}

	public static void removeDraftImage(Context context, int id) {
		try {
			Dao<DraftImage, Integer> dao = getHelper(context).getDao(DraftImage.class);
			dao.deleteById(id);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	public static void removeAllDraftImage(Context context) {
		try {
			TableUtils.clearTable(getHelper(context).getConnectionSource(), DraftImage.class);
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	// ---- picture files ----

	public static String savePicToSdCard(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality) throws IOException {
		String path = savePic(bitmap, PIC_DIR, name, format, quality);
		// The bitmap is recycled after saving, so the caller must not use it afterwards.
		bitmap.recycle();
		return path;
	}

	public static String savePicToSdCardNorecycle(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality) throws IOException {
		return savePic(bitmap, PIC_DIR, name, format, quality);
	}

	/** into a hidden folder, kept out of the gallery */
	public static String savePicToSdCardHidden(Bitmap bitmap, String name, Bitmap.CompressFormat format, int quality) throws IOException {
		// The leading dot in the folder name marks it hidden.
		return savePic(bitmap, PIC_DIR + "/.hidden", name, format, quality);
	}

	private static String savePic(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format, int quality) throws IOException {
		File folder = new File(Environment.getExternalStorageDirectory(), dir);
		// mkdirs also creates missing parent folders; if the folder cannot be created, the save
		// stops with an IOException.
		if (!folder.exists() && !folder.mkdirs()) {
			throw new IOException("can't create " + folder);
		}
		File file = new File(folder, name);
		FileOutputStream out = new FileOutputStream(file);
		try {
			if (!bitmap.compress(format, quality, out)) {
				throw new IOException("can't compress " + name);
			}
			out.flush();
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	// ---- time ----

	/** 1 breakfast, 2 lunch, 5 afternoon tea, 3 dinner, 4 late-night snack */
	public static int getTimeType(Date time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(time);
		// Hours 5-9 give 1, 10-13 give 2, 14-16 give 5, 17-20 give 3, and 21 through 4 give 4. For
		// example, 16:59 gives 5 and 17:00 gives 3.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		if (hour >= 5 && hour < 10) {
			return 1;
		} else if (hour >= 10 && hour < 14) {
			return 2;
		} else if (hour >= 14 && hour < 17) {
			return 5;
		} else if (hour >= 17 && hour < 21) {
			return 3;
		}
		return 4;
	}

	/** the day of date seen from now: 昨天, 今天, 明天, 后天, else the weekday */
	public static String getDatePlus(Date now, Date date) {
		Calendar from = Calendar.getInstance();
		from.setTime(now);
		Calendar to = Calendar.getInstance();
		to.setTime(date);
		int days = 0;
		// Within one year, the day-of-year difference counts calendar days whatever the clock
		// time. For example, 23:00 today to 01:00 tomorrow gives 1.
		if (from.get(Calendar.YEAR) == to.get(Calendar.YEAR)) {
			days = to.get(Calendar.DAY_OF_YEAR) - from.get(Calendar.DAY_OF_YEAR);
		} else {
			// Across a year boundary, both times are moved to noon before rounding the millisecond
			// gap, so a daylight-saving shift of a few hours cannot change the day count. For
			// example, Dec 31 to Jan 1 gives 1.
			from.set(Calendar.HOUR_OF_DAY, 12);
			to.set(Calendar.HOUR_OF_DAY, 12);
			days = (int) Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
		}
		switch (days) {
		case -1:
			return "昨天";
		case 0:
			return "今天";
		case 1:
			return "明天";
		case 2:
			return "后天";
		default:
			// Any other distance, including dates before yesterday, shows the weekday name.
			return WEEK_DAYS[to.get(Calendar.DAY_OF_WEEK) - 1];
		}
	}

	// ---- keys and urls ----

	/** UpYun save key of a picture of the user */
	public static String generateSaveKey(String userId) {
		// Milliseconds plus a random number below 10000 make it unlikely that two keys of one user
		// collide.
		return "/" + userId + "/" + System.currentTimeMillis() + "_" + new Random().nextInt(10000) + ".jpg";
	}

	/** UpYun save key of the user's avatar (where the default avatar url points) */
	public static String generateAvatarKey(String userId) {
		// The key depends only on the user id, so every avatar of a user gets the same key.
		return "/avatar/" + userId + ".jpg";
	}

	/** web page of a shared card */
	public static String getShareUrl(String shareId, String userId) {
		// The site root is the API root with every "/api" removed.
		return ResourceTaker.HTTP_ROOT.replace("/api", "") + "/share?share_id=" + shareId + "&user_id=" + userId;
	}

	// ---- cities and search tags ----

	/** code of the city of that name ("北京" or "北京市"); "china" (all cities) if unknown */
	public static String getCityCode(Context context, String cityName) {
		// Returned when nothing matches or the query fails.
		String code = "china";
		try {
			Dao<City, Object> dao = getHelper(context).getCitiesDataDao();
			// Matches the name as given or with the city suffix added; if several rows match, the
			// first one wins.
			List<City> cities = dao.queryBuilder().where().eq("city_name", cityName)
					.or().eq("city_name", cityName + "市").query();
			if (cities.size() > 0) {
				code = cities.get(0).city_code;
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
		return code;
	}

	/** fills the City table from the city list shipped with the app */
	public static void parseCityList(Context context) throws IOException, JSONException, SQLException {
		// The file is read and parsed before the table is cleared, so a read or parse error leaves
		// the table as it was. An error during the inserts leaves only the cities added so far.
		JSONArray array = new JSONObject(readAsset(context, CITY_FILE)).getJSONArray("cities");
		try {
			DatabaseHelper helper = getHelper(context);
			TableUtils.clearTable(helper.getConnectionSource(), City.class);
			Dao<City, Object> dao = helper.getCitiesDataDao();
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				City city = new City();
				city.city_code = object.getString("city_code");
				city.city_name = object.getString("city_name");
				city.city_pinyin = object.getString("city_pinyin");
				// Missing optional fields become -1, false and null.
				city.hot_index = object.optInt("hot_index", -1);
				city.isonline = object.optBoolean("isonline");
				city.ispre_online = object.optBoolean("ispre_online");
				city.online_image = object.optString("online_image", null);
				dao.create(city);
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}

	/** fills the SearchTag table and the tags of every online city from the list shipped with the app */
	public static void parseSearchTagList(Context context) throws IOException, JSONException, SQLException {
		JSONArray array = new JSONObject(readAsset(context, CITY_FILE)).getJSONArray("search_tags");
		ArrayList<SearchTag> tags = new ArrayList<SearchTag>();
		for (int i = 0; i < array.length(); i++) {
			SearchTag tag = new SearchTag();
			// A tag's id and order both come from its position in the bundled list.
			tag.id = i;
			tag.orderId = i;
			tag.name = array.getJSONObject(i).getString("name");
			// selected defaults to 1 when absent.
			tag.selected = array.getJSONObject(i).optInt("selected", 1);
			tag.isnew = false;
			tags.add(tag);
		}
		try {
			DatabaseHelper helper = getHelper(context);
			TableUtils.clearTable(helper.getConnectionSource(), SearchTag.class);
			Dao<SearchTag, Object> tagDao = helper.getSeaerchTagDatDao();
			for (SearchTag tag : tags) {
				tagDao.create(tag);
			}
			Dao<SearchTagsv2, Object> cityTagDao = helper.getSeaerchTagv2DatDao();
			// Only online cities with no tag row yet get one, and each new row gets the same full
			// tag list. Existing per-city tags are kept.
			for (City city : helper.getCitiesDataDao().queryForEq("isonline", true)) {
				if (cityTagDao.queryForEq("citycode", city.city_code).size() == 0) {
					SearchTagsv2 cityTags = new SearchTagsv2();
					cityTags.citycode = city.city_code;
					cityTags.searchtag = tags;
					cityTagDao.create(cityTags);
				}
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
		// Records when the tags were last loaded.
		SharedPreferences.Editor editor = context.getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit();
		editor.putLong("update_search_tag", System.currentTimeMillis());
		editor.commit();
	}

	private static String readAsset(Context context, String name) throws IOException {
		InputStream in = context.getAssets().open(name);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int length;
			// Reads 4 KB at a time until read reports the end of the stream.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
		} finally {
			in.close();
		}
		return out.toString("UTF-8");
	}
}
