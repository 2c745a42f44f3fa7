/*
 * Lets the user mark which of a card's name, phone and address are wrong, add free text, and post
 * the report to the error-report endpoint. Tapping a field runs correctCheck, which flips its
 * check mark and shows the send button only while at least one field is checked; onResume applies
 * the same rule. Sending joins the checked kinds through getErrorKind, posts them with the card id
 * from the launching intent and the user's token, and closes the screen after a success popup.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckedTextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorCorrectActivity extends _AbstractActivity {
	private AQuery aQuery;
	private CheckedTextView name, tel, address;

	/**
	 * Read from the "card_id" extra; it is -1 when the intent has none, and that value is posted
	 * as it stands.
	 */
	private int cardId;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_error_correct);

		cardId = getIntent().getIntExtra("card_id", -1);

		aQuery = new AQuery(this);

		name = (CheckedTextView) findViewById(R.id.correct_name_check);
		tel = (CheckedTextView) findViewById(R.id.correct_tel_check);
		address = (CheckedTextView) findViewById(R.id.correct_location_check);

		aQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UmengLog("yeye_post_detail_correction_back");
				onBackPressed();
			}
		});

		aQuery.id(R.id.next_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UmengLog("yeye_post_detail_correction_send");

				// The callback hides this dialog before anything else, so it closes on success, on
				// failure and on a null response alike.
				showLoadingDialog(R.string.report_sending_text);

				String error_kind = getErrorKind();
				String correctContent = aQuery.id(R.id.correct_text_input).getText().toString();

				HashMap<String, Object> paramrs = new HashMap<>();
				paramrs.put("auth_token", ResourceTaker.userInfo.authToken);
				paramrs.put("card_id", cardId);
				paramrs.put("error_kind", error_kind);
				paramrs.put("error_content", correctContent);

				aQuery.ajax(ResourceTaker.getErrorReportURL(), paramrs, JSONObject.class, new AjaxCallback<JSONObject>() {
					@Override
					public void callback(String url, JSONObject json, AjaxStatus status) {
						super.callback(url, json, status);

						Log.d("", "json is " + json);

						hideLoadingDialog();

						if (json != null) {
							try {
								// Only result_code 1 counts as success; the early return skips the
								// warning popup below, and the activity finishes when the success
								// popup is dismissed after 1.5 seconds. Other codes, a missing key
								// (JSONException) or null json fall through to the warning.
								if(json.getInt("result_code") == 1) {
									new CustomPopupNoButton(ErrorCorrectActivity.this)
											.setContent(R.string.register_update_successful)
											.setIcon(R.drawable.tick)
											.setListener(new CustomPopupNoButton.CustomPopupListener() {
												@Override
												public void onDismiss() {
													finish();
												}
											}).show(1500);
									return;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// Any missing or unsuccessful response ends up here
						new CustomPopupNoButton(ErrorCorrectActivity.this)
								.setContent(R.string.no_network)
								.setIcon(R.drawable.warning)
								.show(1500);
					}
				});
			}
		});
	}

	protected void onResume() {
		super.onResume();

		if(isErrorCheck()) {
			aQuery.id(R.id.next_btn).visibility(View.VISIBLE);
		} else {
			aQuery.id(R.id.next_btn).visibility(View.INVISIBLE);
		}
	}

	/**
	 * True when any of the three fields is checked; it decides whether the send button is shown.
	 */
	private boolean isErrorCheck() {
		return name.isChecked() || tel.isChecked() || address.isChecked();
	}

	// Comma-separated list of the checked error kinds
	private String getErrorKind() {
		StringBuilder sb = new StringBuilder();

		if(name.isChecked()) sb.append("rest_name,");
		if(tel.isChecked()) sb.append("phone,");
		if(address.isChecked()) sb.append("address,");

		// Drops the trailing comma: with name and address checked the builder holds
		// "rest_name,address," and the result is "rest_name,address". With nothing checked it
		// returns an empty string.
		return sb.length() > 0 ? sb.subSequence(0, sb.length() - 1).toString() : "";
	}

	public void correctCheck(View v) {
		// The tapped view must be a CheckedTextView or the cast fails; after toggling it, the tag
		// icon appears on its right only when checked, and all compound drawables are cleared
		// otherwise.
		boolean checked = ((CheckedTextView)v).isChecked();
		((CheckedTextView)v).setChecked(!checked);

		if(((CheckedTextView)v).isChecked()) {
			((CheckedTextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.location_tag_success, 0);
		} else {
			((CheckedTextView)v).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		if(isErrorCheck()) {
			aQuery.id(R.id.next_btn).visibility(View.VISIBLE);
		} else {
			aQuery.id(R.id.next_btn).visibility(View.INVISIBLE);
		}
	}
}
