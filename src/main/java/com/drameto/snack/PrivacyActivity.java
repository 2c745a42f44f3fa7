/*
 * Shows two privacy switches and keeps them in step with the server and with the static
 * ResourceTaker.userInfo. Each switch starts from its stored flag, where 1 means selected. A click
 * sends the opposite value to the update-profile URL, and only a response with result_code 1 flips
 * both the flag and the switch. Any other response shows its error_msg, a null response shows a
 * network-error popup, and in both cases the switch keeps its old state.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivacyActivity extends _AbstractActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_privacy);

		this.findViewById(R.id.back_btn).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// init works through cQuery from the parent class, so it runs only after setContentView
		// has created the views it looks up.
		init();
	}

	/**
	 * Each userInfo flag sets a selected state. Only the value 1 selects the switch, so 0 or any
	 * other number shows it off.
	 */
	private void init() {
		// 初始化View
		if (ResourceTaker.userInfo.isOpenPhone == 1) {
			cQuery.id(R.id.btnSwitchHide).selected(true);
		} else {
			cQuery.id(R.id.btnSwitchHide).selected(false);
		}
		if (ResourceTaker.userInfo.isOpenPosts == 1) {
			cQuery.id(R.id.btnSwitchLimit).selected(true);
		} else {
			cQuery.id(R.id.btnSwitchLimit).selected(false);
		}

		// 隐藏手机号
		cQuery.id(R.id.btnSwitchHide).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Selected means the phone number is currently open, so this branch asks the
				// server to set is_open_phone to 0.
				if (cQuery.id(R.id.btnSwitchHide).getSelected()) {
					// The MobclickAgent event is logged before the request is sent, so it is
					// recorded whether or not the update succeeds.
					MobclickAgent.onEvent(PrivacyActivity.this, "mine_privacy_open_off");
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					// The request carries the session token and the new flag. app_source is read
					// from the productFlavors string resource.
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("is_open_phone", 0);
					params.put("app_source", getString(R.string.productFlavors));
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							// The loading dialog is closed first, so it disappears on every
							// outcome, including the null and JSONException paths.
							hideLoadingDialog();
							if (object != null) {
								try {
									// Local state is written only after result_code 1, so userInfo
									// and the switch never show a value the server rejected.
									if (object.getInt("result_code") == 1) {
										ResourceTaker.userInfo.isOpenPhone = 0;
										cQuery.id(R.id.btnSwitchHide).selected(false);
									} else {
										new CustomPopupNoButton(PrivacyActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// A null object means no JSON body arrived, for example on a
								// network failure. The popup closes itself after 1500 ms.
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
							}
						}
					});
				} else {
					// This branch matches the one above but sends 1. On success, isOpenPhone
					// becomes 1 and the switch becomes selected.
					MobclickAgent.onEvent(PrivacyActivity.this, "mine_privacy_open_on");
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("is_open_phone", 1);
					params.put("app_source", getString(R.string.productFlavors));
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							if (object != null) {
								try {
									if (object.getInt("result_code") == 1) {
										ResourceTaker.userInfo.isOpenPhone = 1;
										cQuery.id(R.id.btnSwitchHide).selected(true);
									} else {
										new CustomPopupNoButton(PrivacyActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
							}
						}
					});
				}
			}
		});

		// 限制陌生人留言
		cQuery.id(R.id.btnSwitchLimit).clicked(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// This uses the same request and callback pattern as the phone switch, applied to
				// the is_open_posts parameter and the isOpenPosts field.
				if (cQuery.id(R.id.btnSwitchLimit).getSelected()) {
					MobclickAgent.onEvent(PrivacyActivity.this, "mine_privacy_stranger_off");
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("is_open_posts", 0);
					params.put("app_source", getString(R.string.productFlavors));
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							if (object != null) {
								try {
									if (object.getInt("result_code") == 1) {
										ResourceTaker.userInfo.isOpenPosts = 0;
										cQuery.id(R.id.btnSwitchLimit).selected(false);
									} else {
										new CustomPopupNoButton(PrivacyActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
							}
						}
					});
				} else {
					MobclickAgent.onEvent(PrivacyActivity.this, "mine_privacy_stranger_on");
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("auth_token", ResourceTaker.userInfo.authToken);
					params.put("is_open_posts", 1);
					params.put("app_source", getString(R.string.productFlavors));
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getUpdateProfileURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						@Override
						public void callback(String url, JSONObject object, AjaxStatus status) {
							hideLoadingDialog();
							if (object != null) {
								try {
									if (object.getInt("result_code") == 1) {
										ResourceTaker.userInfo.isOpenPosts = 1;
										cQuery.id(R.id.btnSwitchLimit).selected(true);
									} else {
										new CustomPopupNoButton(PrivacyActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								new CustomPopupNoButton(PrivacyActivity.this).setContent(R.string.popup_network_error).setIcon(R.drawable.warning).show(1500);
							}
						}
					});
				}
			}
		});
	}
}
