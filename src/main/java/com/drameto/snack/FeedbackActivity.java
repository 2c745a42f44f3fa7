/*
 * Collects feedback text and an optional contact and posts them, with the user's token and a fixed
 * "app" value, to the feedback endpoint. Blank text shows a dialog instead of sending; a reply
 * with result_code 1 shows a tick popup and closes the screen when that popup is dismissed.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logged as an analytics event before leaving.
				MobclickAgent.onEvent(FeedbackActivity.this, "mine_feedback");
				finish();
			}
		});

		init();
	}

	private void init() {
		cQuery.id(R.id.btnSend).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				MobclickAgent.onEvent(FeedbackActivity.this, "mine_feedback_send");

				// Text that is empty or only whitespace counts as blank; the dialog's button
				// listener does nothing further.
				if (cQuery.id(R.id.edFeedback).getText().toString() == null
						|| cQuery.id(R.id.edFeedback).getText().toString().trim().equals("")) {
					new CustomPopupDialog(FeedbackActivity.this)
							.setContent(getString(R.string.feedback_null_popup))
							.setFirstButton(R.string.text_yes,
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {

										}
									}).show();
				} else {
					// The content is sent untrimmed; trimming is used only for the blank check.
					Map<String, Object> params = new HashMap<>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("content", cQuery.id(R.id.edFeedback).getText().toString());
					params.put("app", "yy");

					// Contact is optional
					if (cQuery.id(R.id.edPhoneNumber).getText().toString() != null
							&& !cQuery.id(R.id.edPhoneNumber).getText().toString().trim()
									.equals("")) {
						// A blank contact leaves the key out of the request entirely instead of
						// sending an empty value.
						params.put("contact", cQuery.id(R.id.edPhoneNumber).getText()
								.toString());
					}
					cQuery.ajax(ResourceTaker.getFeedbackURL(), params, JSONObject.class,
							new AjaxCallback<JSONObject>() {
								@Override
								public void callback(String url, JSONObject object,
										AjaxStatus status) {
									if (object != null) {
										Log.i(getClass().getName(), object.toString());
										try {
											// Any other result code, a missing key or a null reply
											// ends with no popup, and the form stays as it was.
											if (object.getInt("result_code") == 1) {
												new CustomPopupNoButton(FeedbackActivity.this)
														.setContent(
																getString(R.string.login_sms_code_sent))
														.setIcon(R.drawable.tick)
														.setListener(
																new CustomPopupNoButton.CustomPopupListener() {
																	@Override
																	public void onDismiss() {
																		finish();
																	}
																}).show(1500);
											}
										} catch (JSONException je) {
											je.printStackTrace();
										}
									}
								}
							});
				}

			}
		});
	}
}
