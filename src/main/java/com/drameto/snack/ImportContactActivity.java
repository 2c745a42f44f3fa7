/*
 * Reads the phone numbers in the device contacts and uploads them as name and number pairs to the
 * contact endpoint. On a successful reply it rewrites the current user's local contact table and
 * opens ContactListActivity. readContacts builds the map. importContacts sends it and waits for
 * the reply. save joins the reply's list of registered users into the rows it writes, using the
 * same map that was uploaded.
 */
package com.drameto.snack;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 导入手机通讯录：读出联系人，上传到通讯录接口，记下哪些号码已是用户，然后打开通讯录好友列表
 */
public class ImportContactActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_import_contact);
		cQuery.id(R.id.scr3_import_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr3_import_start).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				importContacts();
			}
		});
	}

	/** 通讯录里的号码 → 姓名（号码只留数字，去掉 86 国家码） */
	private Map<String, String> readContacts() {
		// The map is keyed by the normalized number, so a number listed under two names keeps the
		// later row's name but stays where it first appeared; LinkedHashMap keeps the upload order
		// equal to the cursor order.
		Map<String, String> contacts = new LinkedHashMap<String, String>();
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone.DISPLAY_NAME, Phone.NUMBER },
				null, null, null);
		if (cursor == null)
			return contacts;
		// The count is only the divisor for the progress text; when the cursor is empty the loop
		// body never runs, so zero never reaches the division.
		int count = cursor.getCount();
		while (cursor.moveToNext()) {
			// Every non-digit is stripped, e.g. "+86 138-0013-8000" becomes "8613800138000"; a
			// null number becomes "" and is skipped below.
			String phone = cursor.getString(1) == null ? "" : cursor.getString(1).replaceAll("[^0-9]", "");
			// Only a 13-digit number starting with 86 loses the prefix, so the example above
			// becomes "13800138000", while shorter numbers that begin with 86 are kept whole.
			if (phone.length() == 13 && phone.startsWith("86"))
				phone = phone.substring(2);
			if (!phone.equals(""))
				contacts.put(phone, cursor.getString(0));
			// Progress is shown as a whole percentage of rows read: the 10th of 50 rows sits at
			// position 9, giving 10 * 100 / 50 = 20, shown as "20%".
			setContactLoadingPercentage((cursor.getPosition() + 1) * 100 / count + "%");
		}
		cursor.close();
		return contacts;
	}

	private void importContacts() {
		// The upload URL and the saved rows both read ResourceTaker.userInfo, so nothing runs
		// until checkLogin passes.
		if (!checkLogin())
			return;
		// The dialog opens before the contacts are read so readContacts can update its percentage;
		// the empty case and the ajax callback both hide it again.
		showContactLoadingDialog();
		final Map<String, String> contacts = readContacts();
		if (contacts.size() == 0) {
			hideLoadingDialog();
			Toast.makeText(this, R.string.scr3_import_none, Toast.LENGTH_SHORT).show();
			return;
		}
		JSONArray array = new JSONArray();
		try {
			// Each entry becomes {"name", "phone"}; a JSONException only ends the loop early, and
			// the array built so far is still sent.
			for (Map.Entry<String, String> contact : contacts.entrySet())
				array.put(new JSONObject().put("name", contact.getValue()).put("phone", contact.getKey()));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("contacts", array.toString());
		params.put("app", "yy");
		// The auth token is formatted into ResourceTaker's URL template, while the contacts travel
		// as a JSON string in the "contacts" form field.
		cQuery.ajax(String.format(ResourceTaker.getGetContactURL(), ResourceTaker.userInfo.authToken), params, JSONObject.class,
				new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						hideLoadingDialog();
						// Any result_code other than 1 counts as failure; a null body shows the
						// generic network message instead of the server's error_msg.
						if (json == null || json.optInt("result_code") != 1) {
							Toast.makeText(ImportContactActivity.this, json == null ? getString(R.string.scr3_network_error)
									: json.optString("error_msg"), Toast.LENGTH_SHORT).show();
							return;
						}
						save(contacts, json.optJSONArray("contacts"));
						startActivity(new Intent(ImportContactActivity.this, ContactListActivity.class));
						finish();
					}
				});
	}

	/** 重写本人的通讯录表；"contacts" 是其中已注册的用户（phone、id、nickname、avatar、is_friend） */
	private void save(Map<String, String> contacts, JSONArray users) {
		// This indexes the registered users by phone; a null array leaves it empty, so contacts
		// are stored without user details.
		Map<String, JSONObject> byPhone = new HashMap<String, JSONObject>();
		for (int i = 0; users != null && i < users.length(); i++)
			byPhone.put(users.optJSONObject(i).optString("phone"), users.optJSONObject(i));
		try {
			Dao<Contact, Object> dao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getContactsDataDao();
			// Only the current owner's rows are deleted before inserting, so contacts imported
			// under another account on this device stay.
			DeleteBuilder<Contact, Object> delete = dao.deleteBuilder();
			delete.where().eq("ownerid", ResourceTaker.userInfo.userId);
			delete.delete();
			for (Map.Entry<String, String> entry : contacts.entrySet()) {
				Contact contact = new Contact();
				contact.phone = entry.getKey();
				contact.contact_name = entry.getValue();
				contact.ownerid = ResourceTaker.userInfo.userId;
				contact.uploaded = true;
				JSONObject user = byPhone.get(entry.getKey());
				if (user != null) {
					contact.userid = user.optInt("id");
					contact.nickname = user.optString("nickname");
					contact.avatar = user.optString("avatar");
					// is_friend may arrive as a JSON boolean or as the number 1; optBoolean alone
					// reads 1 as false, so both forms are accepted.
					contact.added = user.optBoolean("is_friend") || user.optInt("is_friend") == 1;
				}
				dao.create(contact);
			}
		} catch (SQLException e) {
			// After an SQLException the remaining contacts are not written; the caller still opens
			// the contact list.
			Log.e(getClass().getName(), "can't save contacts", e);
		}
	}
}
