/*
 * Lets the user pick a contact phone number, which is handed back to the calling screen as the
 * "phone" extra with RESULT_OK. Previously used numbers are kept as one comma-separated string in
 * sharedPreferences under publish_date_phones. They are listed with the login number added if
 * absent, and the first one is preselected. Choosing the new-number option instead requires an SMS
 * code: fetching one starts a 60-second cooldown on the fetch button, and then the finish button
 * sends the number and code to the validation URL. On success the number is prepended to the
 * stored list and returned. currentSelectedView and isNewPhone together record which option is
 * chosen.
 */
package com.drameto.snack;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PublishDatePhoneActivity extends _AbstractActivity {
	// 用户选中的手机号码
	private String selectPhone;
	// 是否是新输入的手机号码（没出现在之前的手机号中）
	private boolean isNewPhone = false;
	/**
	 * Screen width in pixels. Row sizes below are scaled from a 720-pixel-wide layout.
	 */
	private int screenWidth;
	/**
	 * Comma-separated numbers, with the most recently verified one first. The same string is saved
	 * back to preferences after a new number is verified.
	 */
	private String phones;
	/**
	 * The option view currently marked selected. Every selection handler deselects it before
	 * selecting another, so at most one option shows as chosen.
	 */
	private View currentSelectedView;

	// 短信验证码冷却是否开始计时
	private boolean cooldown = false;
	// 上次请求验证码的时间
	private long lastGetSMSTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_publish_date_phone);

		this.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		init();
	}

	private void init() {
		screenWidth = getWindowManager().getDefaultDisplay().getWidth();

		// 初始化原来的手机号码
		phones = sharedPreferences.getString("publish_date_phones",
				null);
		// With nothing saved yet, the list starts as just the login number.
		if (phones == null) {
			phones = ResourceTaker.userInfo.phone;
		}
		// 判断是否有当前登录号
		if (!phones.contains(ResourceTaker.userInfo.phone)) {
			phones = ResourceTaker.userInfo.phone + "," + phones;
		}

		Log.i(getClass().getName(), "phone count: " + phones.split(",").length);

		// 如果有以前用过的手机号码，则显示以前用过的手机号
		if (phones.split(",").length > 0 && !phones.split(",")[0].trim().equals("")) {
			for (int i = 0; i < phones.split(",").length; ++i) {
				String phone = phones.split(",")[i];
				TextView tv = new TextView(this);
				tv.setText(phone);
				// Row height and icon padding scale with screen width. On a 1080-pixel screen, the
				// row is 1080*100/720 = 150 px and the padding is 1080*18/720 = 27 px.
				tv.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, screenWidth * 100
						/ 720));
				tv.setCompoundDrawablePadding(screenWidth * 18 / 720);
				tv.setCompoundDrawablesWithIntrinsicBounds(
						R.drawable.phone_tick_btn, 0, 0, 0);
				tv.setTextSize(16f);
				tv.setTextColor(Color.parseColor("#373737"));
				tv.setGravity(Gravity.CENTER_VERTICAL);
				// The first number starts selected, so finishing without a tap returns it.
				if (i == 0) {
					selectPhone = phone;
					tv.setSelected(true);
					currentSelectedView = tv;
				}
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						UmengLog("appointment_publish_phone");
						currentSelectedView.setSelected(false);
						v.setSelected(true);
						currentSelectedView = v;
						// The row's own text becomes the returned number. Clearing isNewPhone
						// makes finish return it without SMS verification.
						selectPhone = ((TextView) v).getText().toString();
						isNewPhone = false;
					}
				});
				((LinearLayout) cQuery.id(R.id.layoutPhones)
						.getView()).addView(tv);

				// A 1-pixel divider follows each row.
				View v = new View(this);
				v.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, 1));
				v.setBackgroundColor(Color.parseColor("#DADADA"));
				((LinearLayout) cQuery.id(R.id.layoutPhones)
						.getView()).addView(v);
			}
		} else {
			// 如果没有以前用过的手机号码，则选中新手机号码
			cQuery.id(R.id.layoutPhones).gone();
			cQuery.id(R.id.txtPhonesHint).gone();
			cQuery.id(R.id.txtNewPhone).selected(true);
			isNewPhone = true;
			currentSelectedView = cQuery.id(R.id.txtNewPhone).getView();
		}

		// 点击输入其他号码时
		cQuery.id(R.id.txtNewPhone).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengLog("appointment_publish_phone_new_phone_code");
				currentSelectedView.setSelected(false);
				v.setSelected(true);
				isNewPhone = true;
				currentSelectedView = v;
			}
		});
		// Tapping the input field also selects the new-number option, so typing a number there
		// switches finish to the verification path.
		cQuery.id(R.id.etPhone).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				UmengLog("appointment_publish_phone_new_phone_code");
				currentSelectedView.setSelected(false);
				cQuery.id(R.id.txtNewPhone).selected(true);
				isNewPhone = true;
				currentSelectedView = cQuery.id(R.id.txtNewPhone).getView();
			}
		});

		// 点击 完成 时
		cQuery.id(R.id.btnFinish).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// 如果选择了已有手机号，即结束
				if (!isNewPhone) {
					setResult(
							Activity.RESULT_OK,
							new Intent().putExtra("phone",
									selectPhone));
					finish();
				} else {
					// 如果选择了新手机号，即判断并提交验证码，并在验证成功后记录手机号
					if (cQuery.id(R.id.etPhone).getText() == null
							|| cQuery.id(R.id.etPhone).getText()
							.toString().equals("")
							|| cQuery.id(R.id.etVaildCode).getText() == null
							|| cQuery.id(R.id.etVaildCode).getText()
							.toString().equals("")) {
						new CustomPopupDialog(PublishDatePhoneActivity.this)
								.setContent("请输入手机号码及验证码")
								.setFirstButton("确定",
										new OnClickListener() {
											@Override
											public void onClick(
													View v) {

											}
										}).show();
					} else {
						// The validation call is a GET with the token, number and code appended as
						// query parameters, concatenated exactly as typed.
						String url = ResourceTaker.getDateValidPhoneURL() + "?auth_token="
								+ ResourceTaker.userInfo.authToken + "&phone="
								+ cQuery.id(R.id.etPhone).getText().toString() + "&valid_code="
								+ cQuery.id(R.id.etVaildCode).getText().toString();
						showLoadingDialog();
						cQuery.ajax(url, JSONObject.class,
								new AjaxCallback<JSONObject>() {
									@Override
									public void callback(String url,
														 JSONObject object, AjaxStatus status) {
										hideLoadingDialog();
										// A null response only closes the loading dialog and
										// leaves the form as it was.
										if (object != null) {
											Log.i(getClass().getName(),
													"valid code result: " + object.toString());
											try {
												// On success the verified number is prepended, so it
												// is listed first and preselected next time. apply()
												// stores the preference before the result is
												// returned.
												if (object.getInt("result_code") == 1) {
													selectPhone = cQuery
															.id(R.id.etPhone)
															.getText()
															.toString();
													phones = selectPhone
															+ "," + phones;
													sharedPreferences
															.edit()
															.putString(
																	"publish_date_phones",
																	phones)
															.apply();
													setResult(
															Activity.RESULT_OK,
															new Intent()
																	.putExtra(
																			"phone",
																			selectPhone));
													finish();
												} else {
													new CustomPopupDialog(
															PublishDatePhoneActivity.this)
															.setContent(
																	object.getString("error_msg"))
															.setFirstButton(
																	"确定",
																	new OnClickListener() {
																		@Override
																		public void onClick(
																				View view) {
																		}
																	}).show();
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										}
									}
								});
					}
				}
			}
		});

		// 获取验证码
		cQuery.id(R.id.btnGetSMSCode).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only emptiness is checked here. The number format is left to the server.
				if (cQuery.id(R.id.etPhone).getText().length() == 0) {
					new CustomPopupDialog(PublishDatePhoneActivity.this).setContent(getString(R.string.login_input_null))
							.setFirstButton(R.string.ok, new OnClickListener() {
								@Override
								public void onClick(View view) {
								}
							}).show();
				} else {
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("phone", cQuery.id(R.id.etPhone).getText().toString());
					params.put("exist_check", 0);
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							if (object != null) {
								try {
									if (object.getInt("result_code") == 1) {
										new CustomPopupNoButton(PublishDatePhoneActivity.this).setContent(
												getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick)
												.setListener(new CustomPopupNoButton.CustomPopupListener() {
													@Override
													public void onDismiss() {
														if (!cooldown) {
															cooldown = true;
															lastGetSMSTime = (new Date()).getTime();
															// The button is disabled at once, so no new code can
															// be requested during the countdown.
															cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
															new Thread() {
																@Override
																public void run() {
																	int second;
																	while (cooldown) {
																		// The cast applies to the elapsed milliseconds
																		// before the division. After 12,400 ms this gives 59
																		// - 12 = 47, and the value reaches -1 once 60
																		// seconds have passed.
																		second = 59 - (int) ((new Date()).getTime() - lastGetSMSTime) / 1000;
																		if (second > -1) {
																			final int finalSecond = second;
																			// Views may only be changed on the UI thread, so
																			// each text update is posted with runOnUiThread.
																			runOnUiThread(new Runnable() {

																				@Override
																				public void run() {
																					cQuery.id(R.id.btnGetSMSCode).text("" + finalSecond);
																				}
																			});
																		} else {
																			// Clearing the flag ends the loop and lets the next
																			// successful request start a new countdown.
																			cooldown = false;
																			runOnUiThread(new Runnable() {
																				@Override
																				public void run() {
																					cQuery.id(R.id.btnGetSMSCode).text(R.string.login_get_sms_code).enabled(true);
																				}
																			});
																		}
																		try {
																			// Polling every 200 ms updates the text within a
																			// fifth of a second of each second boundary.
																			sleep(200);
																		} catch (InterruptedException e) {
																			e.printStackTrace();
																		}
																	}
																}
															}.start();

														}
													}
												})
												.show(1500);
									} else {
										new CustomPopupNoButton(PublishDatePhoneActivity.this).setContent(
												object.getString("error_msg")).setIcon(R.drawable.warning)
												.show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// A null response means no JSON body arrived. No cooldown starts,
								// so the user can ask again at once.
								new CustomPopupNoButton(PublishDatePhoneActivity.this).setContent(
										getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning)
										.show(1500);
							}
						}
					});
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
				.hideSoftInputFromWindow(
						cQuery.id(R.id.etPhone).getEditText()
								.getWindowToken(), 2);
		finish();
	}
}
