/*
 * Lets the user pick one report reason for a card and send it. Tapping any of the four reason rows
 * moves the check mark to that row and sets reason to a fixed key. The send button refuses to post
 * until a reason is chosen. It then posts the auth token, the card_id from the launching intent,
 * the reason and an app tag, and handles the JSON reply.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends _AbstractActivity{

	/**
	 * Holds the row currently showing the check mark, or null before any tap. It is kept so the
	 * next tap can clear that mark, leaving at most one row marked.
	 */
	TextView selectedTV;
	/**
	 * Holds the server key of the chosen reason. It stays null until a row is tapped, and while
	 * null the send button makes no request.
	 */
	String reason;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UmengLog("yeye_post_detail_repor_back");
				finish();
			}
		});
		init();
	}
	
	private void init(){
		cQuery.id(R.id.txtPorn).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Clearing the previous row's drawable first keeps only the tapped row marked.
				// Tapping the same row again simply redraws its mark.
				if (selectedTV != null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView) v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.location_tag_success, 0);
				reason = "porn";
			}
		});
		cQuery.id(R.id.txtFraud).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedTV != null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView) v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.location_tag_success, 0);
				reason = "fraud";
			}
		});
		cQuery.id(R.id.txtSensitive).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedTV != null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView) v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.location_tag_success, 0);
				reason = "sensitive";
			}
		});
		cQuery.id(R.id.txtAD).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (selectedTV != null)
					selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				selectedTV = (TextView) v;
				selectedTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.location_tag_success, 0);
				reason = "ad";
			}
		});
		cQuery.id(R.id.btnSend).clicked(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// With no reason chosen, the user only sees a dialog whose OK button does nothing,
				// and no request is sent.
				if (reason == null) {
					new CustomPopupDialog(ReportActivity.this)
					.setContent(getString(R.string.report_no_reason_popup))
					.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
						}
					}).show();
				} else {
					UmengLog("yeye_post_detail_report_send");
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					// If the launching intent has no card_id extra, 0 is sent.
					params.put("card_id", getIntent().getIntExtra("card_id", 0));
					params.put("reason", reason);
					params.put("app", "yy");
					// Passing a params map makes AQuery send these fields as a POST.
					cQuery.ajax(ResourceTaker.getReportURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							if (object != null) {
								try {
									// A result_code of 1 opens ErrorResultActivity and closes this
									// screen. Any other code shows error_msg and closes the screen
									// once the popup is dismissed.
									if (object.getInt("result_code") == 1) {
										startActivity(new Intent(ReportActivity.this, ErrorResultActivity.class));
										finish();
									} else {
										new CustomPopupNoButton(ReportActivity.this)
										.setIcon(R.drawable.tick)
										.setContent(object.getString("error_msg"))
										.setListener(new CustomPopupNoButton.CustomPopupListener() {
											
											@Override
											public void onDismiss() {
												finish();
											}
										})
										.show(1500);
									}
								} catch (JSONException e) {
									// Here only the stack trace is printed. The loading dialog is
									// already hidden and the screen stays open.
									e.printStackTrace();
								}
							} else {
								// A null reply shows a network-failure dialog and leaves the
								// screen open, so the report can be sent again.
								new CustomPopupDialog(ReportActivity.this)
								.setContent(getString(R.string.failed_with_network_problem))
								.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
									}
								}).show();
							}
						}
					});
				}
			}
		});
	}
}
