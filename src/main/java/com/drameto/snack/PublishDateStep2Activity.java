/*
 * Collects the party size and contact phone for a meal date, then sends them with the fields step
 * one passed as intent extras to the publish_date endpoint. A "draft" extra means a restaurant was
 * chosen; an "EditDate" extra means an existing date is being edited, which supplies fallbacks and
 * the id. publish builds the parameters and first uploads a local cover image when there is one.
 * It then calls post, which reports the outcome through the result code.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.data.DateDetail;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * 发布约局第二步：人数、联系电话，然后发布（或保存修改）。
 * 返回 PublishDateActivity：141 = 退回第一步（带回本页的选择），RESULT_OK = 新约局 "id"，150 = 修改完成 "id"
 */
public class PublishDateStep2Activity extends _AbstractActivity {

	/**
	 * This is the restaurant chosen in step one; it is null when none was chosen.
	 */
	private CheckDraft draft;
	/**
	 * This is the date being edited; it is null when a new one is being published.
	 */
	private DateDetail date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr3_publish_date2);

		draft = (CheckDraft) getIntent().getSerializableExtra("draft");
		date = (DateDetail) getIntent().getSerializableExtra("EditDate");

		int limitNumber = getIntent().getIntExtra("limitNumber", 0);
		String phone = getIntent().getStringExtra("phone");
		// A non-zero limitNumber from step one wins; 0 falls back to the edited date's invitee
		// count.
		if (date != null && limitNumber == 0)
			limitNumber = date.inviteeCount;
		if (phone == null || phone.equals(""))
			phone = date != null ? date.userPhone : ResourceTaker.userInfo != null ? ResourceTaker.userInfo.phone : "";
		cQuery.id(R.id.scr3_publish_date2_title).text(getIntent().getStringExtra("title"));
		// 0 shows as an empty field, which getLimitNumber reads back as 0.
		cQuery.id(R.id.scr3_publish_date2_number).text(limitNumber > 0 ? limitNumber + "" : "");
		cQuery.id(R.id.scr3_publish_date2_phone).text(phone);

		cQuery.id(R.id.scr3_publish_date2_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		cQuery.id(R.id.scr3_publish_date2_publish).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				publish();
			}
		});
	}

	private int getLimitNumber() {
		String number = cQuery.id(R.id.scr3_publish_date2_number).getText().toString().trim();
		// A blank field counts as 0; otherwise the text is parsed as an integer.
		return number.equals("") ? 0 : Integer.parseInt(number);
	}

	/** 退回第一步，带回本页的选择 */
	@Override
	public void onBackPressed() {
		// Choices this page does not edit are passed back unchanged, with the same defaults (2, 0,
		// 1) applied when they were never given.
		setResult(141, new Intent().putExtra("limitNumber", getLimitNumber())
				.putExtra("limitation", getIntent().getIntExtra("limitation", 2))
				.putExtra("payment", getIntent().getIntExtra("payment", 0))
				.putExtra("isopen", getIntent().getIntExtra("isopen", 1))
				.putExtra("phone", cQuery.id(R.id.scr3_publish_date2_phone).getText().toString().trim()));
		finish();
	}

	private void publish() {
		String phone = cQuery.id(R.id.scr3_publish_date2_phone).getText().toString().trim();
		if (phone.equals("")) {
			Toast.makeText(this, R.string.scr3_publish_date2_no_phone, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!checkLogin())
			return;
		final Map<String, Object> params = new HashMap<String, Object>();
		params.put("auth_token", ResourceTaker.userInfo.authToken);
		params.put("title", getIntent().getStringExtra("title"));
		params.put("time", getIntent().getLongExtra("time", 0));
		params.put("is_open", getIntent().getIntExtra("is_open", 1));
		params.put("remark", getIntent().getStringExtra("remark"));
		params.put("cover", getIntent().getStringExtra("path"));
		params.put("invitee_number", getLimitNumber());
		params.put("limitation", getIntent().getIntExtra("limitation", 2));
		params.put("payment", getIntent().getIntExtra("payment", 0));
		params.put("phone", phone);
		params.put("app", "yy");
		if (draft != null) {	// 选了餐厅
			// Null restaurant fields are sent as empty strings or 0, so every key is present.
			params.put("poi_id", draft.poiId == null ? "" : draft.poiId);
			params.put("rest_name", draft.shopname);
			params.put("rest_phone", draft.shoptel == null ? "" : draft.shoptel);
			params.put("address", draft.address == null ? "" : draft.address);
			params.put("lat", draft.lat == null ? 0 : draft.lat);
			params.put("lon", draft.lng == null ? 0 : draft.lng);
			// With no city code, the code is looked up from the city name through ResourceTaker.
			params.put("city_code", draft.citycode == null || draft.citycode.equals("") ? new ResourceTaker(this).searchCityCode(draft.city) : draft.citycode);
		} else if (date != null) {	// 修改时沿用原餐厅
			params.put("poi_id", date.poiId);
			params.put("rest_name", date.restName);
			params.put("city_code", date.cityCode);
		}
		// The id is sent only when editing; post also checks date to pick the result code.
		if (date != null)
			params.put("id", date.dateId);

		// The dialog stays up through the upload and the request; the upload-failure path and
		// post's callback hide it.
		showLoadingDialog();
		final String cover = getIntent().getStringExtra("path");
		if (cover == null || cover.startsWith("http")) {	// 默认封面、修改时原有的封面：照原地址发布
			post(params);
			return;
		}
		new Thread() {	// 相册或相机的封面是手机上的文件：先上传，再以其地址发布
			@Override
			public void run() {
				// This stays null when writeFile throws, and the UI-thread step below then shows
				// the network error.
				String url = null;
				try {
					url = DatePhotoPreviewActivity.writeFile(new File(cover));
				} catch (IOException e) {
					e.printStackTrace();
				}
				final String uploaded = url;
				// params is updated and the request started on the UI thread, once the upload has
				// finished.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (uploaded == null) {
							hideLoadingDialog();
							Toast.makeText(PublishDateStep2Activity.this, R.string.scr3_network_error, Toast.LENGTH_SHORT).show();
						} else {
							// The uploaded address replaces the local path put into "cover"
							// earlier.
							params.put("cover", uploaded);
							post(params);
						}
					}
				});
			}
		}.start();
	}

	private void post(Map<String, Object> params) {
		cQuery.ajax(ResourceTaker.HTTP_ROOT + "/publish_date", params, JSONObject.class, new AjaxCallback<JSONObject>() {
			@Override
			public void callback(String url, JSONObject json, AjaxStatus status) {
				hideLoadingDialog();
				if (json == null) {
					Toast.makeText(PublishDateStep2Activity.this, R.string.scr3_network_error, Toast.LENGTH_SHORT).show();
				} else if (json.optInt("result_code") != 1) {
					Toast.makeText(PublishDateStep2Activity.this, json.optString("error_msg"), Toast.LENGTH_SHORT).show();
				} else {
					// 150 tells the caller an edit was saved and RESULT_OK that a new date was
					// made; both carry the server's id, which is 0 if the reply has none.
					setResult(date != null ? 150 : RESULT_OK, new Intent().putExtra("id", json.optInt("id")));
					finish();
				}
			}
		});
	}
}
