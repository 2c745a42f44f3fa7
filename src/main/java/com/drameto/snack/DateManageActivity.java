/*
 * Lets the publisher of a date review its applicants. loadApplicants fetches the date detail,
 * parses it with ResourceTaker, and picks the confirmed list or the full applicant list by the
 * "AllRegistration" extra; the inner adapter reads the users field directly. Accept and refuse
 * open popups whose send callbacks call confirm with status 1 or -1, and each successful confirm
 * sets result 120 and reloads the list. Row buttons appear only while canManage holds, which needs
 * the loaded date.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.data.User;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util.CustomDateApplyPopup;
import com.pelrinor.util.CustomRefuseApplyDateDialog;
import com.pelrinor.util.CustomRejectApplyPopup;
import com.pelrinor.util._AbstractActivity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 约局的报名管理："DateId" 的报名者（"AllRegistration" 0 = 全部报名，1 = 已确认），
 * 发起人可通过（留下联系电话）或拒绝（选择/填写理由）；有改动时返回 120
 */
public class DateManageActivity extends _AbstractActivity {

	/**
	 * 0 when the "DateId" extra is missing.
	 */
	private int dateId;
	/**
	 * Null until the first successful load; canManage and accept read it.
	 */
	private DateDetail date;
	/**
	 * Replaced by reference on each load; notifyDataSetChanged then redraws from the new list.
	 */
	private List<User> users = new ArrayList<User>();
	private UserAdapter adapter = new UserAdapter();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_date_manage);
		dateId = getIntent().getIntExtra("DateId", 0);
		cQuery.id(R.id.scr3_manage_title).text(getIntent().getIntExtra("AllRegistration", 0) == 1
				? R.string.scr3_manage_confirmed : R.string.scr3_manage_all);
		cQuery.id(R.id.scr3_manage_list).adapter(adapter);
		cQuery.id(R.id.scr3_manage_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		loadApplicants();
	}

	private void loadApplicants() {
		String url = ResourceTaker.getDateDetail() + "?id=" + dateId
				+ (ResourceTaker.userInfo != null ? "&auth_token=" + ResourceTaker.userInfo.authToken : "");
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				if (json == null || json.optInt("result_code") != 1) {
					showError(json);
					return;
				}
				date = new ResourceTaker(DateManageActivity.this).getDateDetailInJSON(json);
				// Whichever list the parsed detail holds becomes the adapter's data.
				users = getIntent().getIntExtra("AllRegistration", 0) == 1 ? date.confirmlist : date.applicants;
				cQuery.id(R.id.scr3_manage_empty).visibility(users.size() == 0 ? View.VISIBLE : View.GONE);
				adapter.notifyDataSetChanged();
			}
		});
	}

	private void showError(JSONObject json) {
		Toast.makeText(this, json == null ? getString(R.string.scr3_network_error) : json.optString("error_msg"),
				Toast.LENGTH_SHORT).show();
	}

	/** 发起人且约局未结束/取消时可处理报名 */
	private boolean canManage() {
		// Needs a loaded date with status 0 or above, a logged-in user, and that user being the
		// publisher.
		return date != null && date.status >= 0 && ResourceTaker.userInfo != null
				&& date.publisherId == ResourceTaker.userInfo.userId;
	}

	/** 通过（status 1，附发起人的联系电话）或拒绝（-1，附理由）一位报名者 */
	private void confirm(User user, int status, String key, String value) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("id", dateId);
		params.put("user_id", user.id);
		params.put("status", status);
		// The extra field is "phone" when accepting and "message" when refusing.
		params.put(key, value);
		params.put("app", "yy");
		// The loading dialog is hidden in the callback whatever the outcome.
		showLoadingDialog();
		cQuery.ajax(ResourceTaker.HTTP_ROOT + "/confirm_apply", params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				hideLoadingDialog();
				if (json == null || json.optInt("result_code") != 1) {
					showError(json);
					return;
				}
				// Result 120 tells the caller that some applicant changed state.
				setResult(120);
				loadApplicants();
			}
		});
	}

	private void accept(final User user) {
		// The popup is prefilled with the date's own phone when non-empty, else the logged-in
		// user's phone.
		new CustomDateApplyPopup(this, new CustomDateApplyPopup.onSendClickListener() {
			@Override
			public void onSendClick(String text) {
				// A blank phone is rejected with a toast; otherwise the trimmed number is sent.
				if (text.trim().equals(""))
					Toast.makeText(DateManageActivity.this, R.string.scr3_manage_no_phone, Toast.LENGTH_SHORT).show();
				else
					confirm(user, 1, "phone", text.trim());
			}
		}).setPhone(date.userPhone != null && !date.userPhone.equals("") ? date.userPhone : ResourceTaker.userInfo.phone).show();
	}

	private void refuse(final User user) {
		if (user.status == 1) {	// 已确认的成员：填写理由
			new CustomRefuseApplyDateDialog(this, new CustomRefuseApplyDateDialog.onSendClickListener() {
				@Override
				public void onSendClick(String message) {
					confirm(user, -1, "message", message);
				}
			}).show();
		} else {	// 待确认的报名：选择理由
			new CustomRejectApplyPopup(this, new CustomRejectApplyPopup.onSendClickListener() {
				@Override
				public void onSendClick(String message) {
					confirm(user, -1, "message", message);
				}
			}).show();
		}
	}

	/**
	 * Adapter over the activity's users field; every getView reads the current list.
	 */
	class UserAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public Object getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = getLayoutInflater().inflate(R.layout.scr3_date_manage_item, parent, false);
			final User user = users.get(position);
			// The remark is looked up each time a row is drawn and wins over the nickname when
			// non-empty.
			String remark = new ResourceTaker(DateManageActivity.this).checkUsersRemark(user.id);
			((TextView) convertView.findViewById(R.id.scr3_manage_item_name))
					.setText(remark != null && !remark.equals("") ? remark : user.nickname);
			((TextView) convertView.findViewById(R.id.scr3_manage_item_info)).setText(getString(
					user.status == 1 ? R.string.scr3_manage_state_confirmed : R.string.scr3_manage_state_pending)
					+ (user.phone != null && !user.phone.equals("") ? "  " + user.phone : ""));
			// Accept shows only for pending users (status 0); refuse shows for every user while
			// canManage holds, including confirmed ones.
			convertView.findViewById(R.id.scr3_manage_item_accept).setVisibility(canManage() && user.status == 0 ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.scr3_manage_item_refuse).setVisibility(canManage() ? View.VISIBLE : View.GONE);
			// Listeners are rebound on every call because a recycled view may have belonged to
			// another row.
			convertView.findViewById(R.id.scr3_manage_item_accept).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					accept(user);
				}
			});
			convertView.findViewById(R.id.scr3_manage_item_refuse).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					refuse(user);
				}
			});
			return convertView;
		}
	}
}
