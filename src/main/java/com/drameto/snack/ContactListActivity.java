/*
 * Shows the logged-in user's imported phone contacts from a local ORMLite table and acts on a
 * tapped row by its state. A contact with no userid gets an SMS invite; a registered one not yet
 * added or requested gets a friend request; other rows do nothing. Each action sets a flag on the
 * Contact, writes it through update and re-reads the whole list in showContacts, so the row labels
 * and the contacts list are refreshed together. Without login or an import the screen closes at
 * once, opening the import screen when a user is logged in.
 */
package com.drameto.snack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

import org.json.JSONObject;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 通讯录好友：导入的联系人中，已注册的可加为好友，未注册的可短信邀请；还没导入时先去导入
 */
public class ContactListActivity extends _AbstractActivity {

	/**
	 * Stays null when opening the DAO fails.
	 */
	private Dao<Contact, Object> dao;
	/**
	 * Kept in the same order as the adapter rows, so a tap position indexes it directly.
	 */
	private List<Contact> contacts = new ArrayList<Contact>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_contact_list);
		// checkLogin runs first; after either check fails, a non-null userInfo decides whether the
		// import screen opens.
		if (!checkLogin() || !new ResourceTaker(this).checkContactListImported()) {
			if (ResourceTaker.userInfo != null)
				startActivity(new Intent(this, ImportContactActivity.class));
			finish();
			return;
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
		cQuery.id(R.id.scr3_contact_list).adapter(adapter).itemClicked(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Contact contact = contacts.get(position);
				if (contact.userid == null)
					invite(contact);
				else if (!contact.added && !contact.requested)
					requestFriend(contact);
			}
		});
		cQuery.id(R.id.scr3_contact_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		cQuery.id(R.id.scr3_contact_reimport).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(ContactListActivity.this, ImportContactActivity.class));
				finish();
			}
		});
		try {
			dao = OpenHelperManager.getHelper(this, DatabaseHelper.class).getContactsDataDao();
		} catch (SQLException e) {
			Log.e(getClass().getName(), "can't open contacts", e);
		}
		showContacts();
	}

	/** 已注册的排在前面 */
	private void showContacts() {
		try {
			// Only rows whose ownerid is the current user; after the userid ordering, names sort
			// ascending.
			contacts = dao.queryBuilder().orderBy("userid", false).orderBy("contact_name", true).where()
					.eq("ownerid", ResourceTaker.userInfo.userId).query();
		} catch (SQLException e) {
			// On a read failure the previous contacts list is redisplayed.
			Log.e(getClass().getName(), "can't read contacts", e);
		}
		adapter.clear();
		for (Contact contact : contacts) {
			// Unregistered contacts show invited or invite; registered ones show added, else
			// requested, else add, so added takes precedence over requested.
			int state = contact.userid == null ? (contact.invited ? R.string.scr3_contact_invited : R.string.scr3_contact_invite)
					: contact.added ? R.string.scr3_contact_added
					: contact.requested ? R.string.scr3_contact_requested : R.string.scr3_contact_add;
			adapter.add(contact.contact_name + "  " + contact.phone
					+ (contact.nickname != null ? "（" + contact.nickname + "）" : "") + "\n" + getString(state));
		}
	}

	private void update(Contact contact) {
		try {
			dao.update(contact);
		} catch (SQLException e) {
			Log.e(getClass().getName(), "can't update contact", e);
		}
		showContacts();
	}

	private void invite(Contact contact) {
		// Opens the SMS app addressed to the contact's phone with the invite text naming the
		// current user.
		startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + contact.phone)).putExtra("sms_body",
				getString(R.string.scr3_invite_text, ResourceTaker.userInfo.nickname)));
		// The flag is set as soon as the SMS screen is started.
		contact.invited = true;
		update(contact);
	}

	private void requestFriend(final Contact contact) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("user_id", contact.userid);
		params.put("req_msg", getString(R.string.scr3_contact_req_msg, contact.contact_name));
		params.put("app", "yy");
		cQuery.ajax(ResourceTaker.getRequestAddFriendURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				// On failure requested stays false, so the row can be tapped again.
				if (json == null || json.optInt("result_code") != 1) {
					Toast.makeText(ContactListActivity.this, json == null ? getString(R.string.scr3_network_error)
							: json.optString("error_msg"), Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(ContactListActivity.this, R.string.scr3_contact_requested, Toast.LENGTH_SHORT).show();
				contact.requested = true;
				update(contact);
			}
		});
	}
}
