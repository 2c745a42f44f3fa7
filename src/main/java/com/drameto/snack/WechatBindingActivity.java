/*
 * Links a WeChat or Weibo account to the signed-in app account, or lets a first-time user skip to
 * UserInfoActivity. The WeChat path spans launches: the button sends a SendAuth request and
 * finishes, and a launch that carries a "code" extra exchanges that code for tokens kept in
 * sharedPreferences, after which checkProfile reads them back, fetches the WeChat profile and
 * posts the binding to the app server. The Weibo path runs in one launch, through the Umeng OAuth
 * and platform-info callbacks, and then posts to its own binding URL. On success, both paths copy
 * nickname, gender and avatar into ResourceTaker.userInfo and preferences.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.dev.wxapi.WXEntryActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class WechatBindingActivity extends _AbstractActivity
{

	/**
	 * Umeng social controller under the "com.umeng.login" descriptor; only the Weibo button uses
	 * it.
	 */
	private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
	private IWXAPI iwxapi;
	/**
	 * Set only from Weibo platform info and sent to the Weibo binding endpoint; checkProfile
	 * declares locals of the same name, read from preferences, that hide this field and openId.
	 */
	private String accessToken;
	private String openId;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_wechat_binding);
		// The WeChat API object is created and registered with the app id from resources before
		// init can call isWXAppInstalled or sendReq on it.
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));
		// Wires the buttons and, if this launch carries a "code" extra, starts the token exchange
		// at once.
		init();
	}

	private void init()
	{
		// A launch from settings hides Skip and, after a successful binding, only finishes instead
		// of opening UserInfoActivity.
		if (getIntent().getBooleanExtra("fromSetting", false)) {
			cQuery.id(R.id.btnSkip).gone();
			cQuery.id(R.id.back_btn).visible().clicked(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						MobclickAgent.onEvent(WechatBindingActivity.this, "account_binding_back");
						onBackPressed();
					}
				});
		} else {
			cQuery.id(R.id.back_btn).visible().clicked(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						MobclickAgent.onEvent(WechatBindingActivity.this, "account_binding_back");
						onBackPressed();
					}
				});
			cQuery.id(R.id.btnSkip).visible().clicked(new View.OnClickListener()
				{

					@Override
					public void onClick(View v)
					{
						// Skip leaves through finish rather than onBackPressed, so
						// ResourceTaker.DO_LOG_IN keeps its value on this path.
						WechatBindingActivity.this.finish();
						MobclickAgent.onEvent(WechatBindingActivity.this, "account_binding_skip");
						UmengLog("wechat_binding_skip");
						startActivity(new Intent(WechatBindingActivity.this, UserInfoActivity.class));
					}
				});
		}
		cQuery.id(R.id.btnWeChatBinding).clicked(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MobclickAgent.onEvent(WechatBindingActivity.this, "account_binding_wechat");
					UmengLog("wechat_binding_btn");
					// Without the WeChat app installed, no request is sent; a popup offers Cancel
					// or a browser link to install it.
					if (iwxapi.isWXAppInstalled()) {
						SendAuth.Req req = new SendAuth.Req();
						req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
						// The state comes from WXEntryActivity.state with the tag "login_binding";
						// the reauthorization in checkProfile uses the tag "binding" instead.
						req.state = WXEntryActivity.state(WechatBindingActivity.this, "login_binding");
						iwxapi.sendReq(req);
						// This instance finishes right after sending, so the authorization result
						// is not delivered back to it; only a later launch with a "code" extra
						// goes on with binding.
						WechatBindingActivity.this.finish();
					} else {
						new CustomPopupDialog(WechatBindingActivity.this)
								.setContent(getString(R.string.login_wechat_popup_hint))
								.setFirstButton(getString(R.string.text_cancel), new View.OnClickListener()
									{

										@Override
										public void onClick(View v)
										{
										}
									})
								.setSecondButton(getString(R.string.login_wechat_popup_install),
										new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													Intent browserIntent = new Intent(
															"android.intent.action.VIEW", Uri.parse("http://www.wechat.com/cgi-bin/readtemplate?t=market_redirect"));
													startActivity(browserIntent);
												}
											}).show();
					}
				}
			});

		cQuery.id(R.id.btnWeiboBinding).clicked(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					MobclickAgent.onEvent(WechatBindingActivity.this, "account_binding_weibo");
					mController.getConfig().setSsoHandler(new SinaSsoHandler());
					// The loading dialog shown here is hidden by onError, onCancel, an empty uid,
					// a non-200 profile status and the binding results below.
					showLoadingDialog();
					SocializeConfig config = mController.getConfig();
					config.addFollow(SHARE_MEDIA.SINA, "YOUR_WEIBO_UID");
					mController.doOauthVerify(WechatBindingActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener()
						{

							@Override
							public void onError(SocializeException e, SHARE_MEDIA platform)
							{
								hideLoadingDialog();
								cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
							}

							@Override
							public void onComplete(Bundle value, SHARE_MEDIA platform)
							{
								// 获取相关授权信息
								if (value == null || TextUtils.isEmpty(value.getString("uid"))) {
									// No bundle or an empty "uid" means authorization produced no
									// account, so the flow stops quietly with the login layout
									// still visible.
									hideLoadingDialog();
									return;
								}
								// The login layout is hidden while the profile loads; onError is
								// the callback that shows it again.
								cQuery.id(R.id.layoutLogin).visibility(View.GONE);
								mController.getPlatformInfo(WechatBindingActivity.this, SHARE_MEDIA.SINA,
										new SocializeListeners.UMDataListener()
											{

												@Override
												public void onStart()
												{
												}

												@SuppressWarnings("unchecked")
												@Override
												public void onComplete(int status, Map<String, Object> info)
												{
													// Only status 200 with a map is used; each
													// recognised key is copied, token and uid into the
													// fields and preferences, name, image and gender
													// into ResourceTaker.userInfo, and other keys are
													// ignored.
													if (status == 200 && info != null) {
														SharedPreferences.Editor editor = sharedPreferences.edit();
														Set<String> keys = info.keySet();
														for (String key : keys) {
															if (key.equals("access_token")) {
																accessToken = info.get(key).toString();
																editor.putString("weibo_token", info.get(key).toString());
															} else if (key.equals("uid")) {
																openId = info.get(key).toString();
																editor.putString("weibo_uid", info.get(key).toString());
															} else if (key.equals("screen_name")) {
																ResourceTaker.userInfo.nickname = info.get(key)
																		.toString();
															} else if (key.equals("profile_image_url")) {
																ResourceTaker.userInfo.avatar = info.get(key)
																		.toString();
															} else if (key.equals("gender")) {
																// Gender "1" maps to 1 and any other value maps to
																// 0, so "2" or "0" both give 0.
																ResourceTaker.userInfo.gender = info.get(key)
																		.toString().equals("1") ? 1 : 0;
															} else if (key.equals("screen_name")) {
																ResourceTaker.userInfo.nickname = info.get(key)
																		.toString();
															}

														}
														// Weibo token and uid are committed before the
														// binding request, so they stay stored even if the
														// server refuses the binding.
														editor.commit();
														Map<String, Object> params = new HashMap<String, Object>();
														// If the map lacked "access_token" or "uid", these
														// keep whatever the fields held before, which is
														// null on the first attempt.
														params.put("access_token", accessToken);
														params.put("weibo_uid", openId);
														params.put("auth_token", ResourceTaker.userInfo.authToken);
														params.put("app", "yy");
														Log.i(this.getClass().getName(), "uid=" + openId);
														cQuery.ajax((ResourceTaker.getWeiboBindingURL()), params,
																JSONObject.class, new AjaxCallback<JSONObject>() {

																	@Override
																	public void callback(String url, JSONObject json,
																			AjaxStatus status)
																	{
																		Log.i(this.getClass().getName(),
																				"result from Login: " + json
																						+ ", status: " + status.getCode());
																		if (json != null) {
																			try {
																				// Result code 1 means bound: the profile is written
																				// under the keys "nickname", "gemder" and "avatar",
																				// and the weiboLogin flag is set.
																				if (json.getInt("result_code") == 1) {
																					SharedPreferences.Editor editor = sharedPreferences
																							.edit();
																					editor.putString("nickname",
																							ResourceTaker.userInfo.nickname);
																					editor.putInt("gemder",
																							ResourceTaker.userInfo.gender);
																					editor.putString("avatar",
																							ResourceTaker.userInfo.avatar);
																					editor.commit();
																					ResourceTaker.userInfo.weiboLogin = true;
																					hideLoadingDialog();
																					// finish only schedules the close, so starting
																					// UserInfoActivity right after it still works.
																					finish();

																					if (!getIntent().getBooleanExtra(
																							"fromSetting", false)) {
																						startActivity(new Intent(
																								WechatBindingActivity.this,
																								UserInfoActivity.class));
																					}
																				} else if (json.getInt("result_code") == -2) {
																					// Result code -2 shows the server's error_msg, and
																					// its OK button closes this screen.
																					new CustomPopupDialog(
																							WechatBindingActivity.this)
																							.setContent(
																									json.getString("error_msg"))
																							.setFirstButton(
																									R.string.ok,
																									new View.OnClickListener()
																										{
																											@Override
																											public void onClick(
																													View v)
																											{
																												finish();
																											}
																										}).show();
																				} else {
																					// Any other code shows error_msg with a retry button
																					// whose listener is empty, so a new attempt starts
																					// from the Weibo button.
																					hideLoadingDialog();
																					new CustomPopupDialog(
																							WechatBindingActivity.this)
																							.setContent(
																									json.getString("error_msg"))
																							.setFirstButton(
																									R.string.text_retry,
																									new View.OnClickListener()
																										{
																											@Override
																											public void onClick(
																													View v)
																											{
																											}
																										}).show();
																				}
																			} catch (JSONException e) {
																				e.printStackTrace();
																			}
																		}
																	};
																});
													} else {
														// A non-200 status or missing map ends the Weibo
														// flow with only a log line and the dialog hidden.
														Log.d("TestData", "发生错误：" + status);
														hideLoadingDialog();
													}
												}
											});
							}

							@Override
							public void onCancel(SHARE_MEDIA platform)
							{
								hideLoadingDialog();
							}

							@Override
							public void onStart(SHARE_MEDIA platform)
							{
							}

						});
				}
			});

		// A "code" extra is exchanged for tokens with the authorization_code grant, using the API
		// base, app id and app key from string resources.
		if (getIntent().getStringExtra("code") != null) {
			cQuery.id(R.id.btnWeChatBinding).gone();
			showLoadingDialog();
			String url = getString(R.string.wechat_api) + "/sns/oauth2/access_token?appid=" + getString(R.string.wechat_id)
					+ "&secret=" + getString(R.string.wechat_key) + "&code=" + getIntent().getStringExtra("code")
					+ "&grant_type=authorization_code";
			Log.i(this.getClass().getName(), "do wx accesstoken");
			cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

					@Override
					public void callback(String url, JSONObject json, AjaxStatus status)
					{
						Log.i(WechatBindingActivity.this.getClass().getName(), "get result :" + status.getError()
								+ ", " + status.getCode());
						if (json != null) {
							Log.i(WechatBindingActivity.this.getClass().getName(), "wx auth result : "
									+ (json.has("errcode") ? json.toString() : "ok"));
							// A response without "errcode" counts as success; any body with that
							// key goes to the retry dialog.
							if (!json.has("errcode")) {
								try {
									// The request succeeds:
									SharedPreferences.Editor editor = sharedPreferences.edit();
									editor.putString("access_token", json.getString("access_token"));
									editor.putString("refresh_token", json.getString("refresh_token"));
									editor.putString("open_id", json.getString("openid"));
									// expire_time is an absolute time in milliseconds: now plus
									// expires_in seconds times 1000, so expires_in 7200 gives now
									// + 7,200,000.
									editor.putLong("expire_time", (new Date()).getTime() + json.getInt("expires_in")
											* 1000);

									editor.commit();

									// checkProfile reads the tokens from preferences, so it is
									// called only after this commit.
									checkProfile();
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// Retry re-shows the WeChat button for a new authorization; Cancel
								// closes the screen.
								new CustomPopupDialog(WechatBindingActivity.this)
										.setContent(R.string.login_no_network)
										.setFirstButton(R.string.text_retry, new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													cQuery.id(R.id.btnWeChatBinding)
															.visibility(View.VISIBLE);
												}
											})
										.setSecondButton(R.string.text_cancel, new View.OnClickListener()
											{

												@Override
												public void onClick(View v)
												{
													finish();
												}
											}).show();
							}
						} else {
							// A null body, such as a network failure, hides the dialog and brings
							// the WeChat button back.
							hideLoadingDialog();
							cQuery.id(R.id.btnWeChatBinding).visible();
						}
					};
				});
		} else {
			// A launch without a code is a plain visit, so the WeChat button is shown.
			hideLoadingDialog();
			cQuery.id(R.id.btnWeChatBinding).visible();
		}

	}

	/**
	 * Fetches the WeChat profile with the stored token; on success it posts the binding, and on
	 * errcode 42001 or 40001 it refreshes the token and calls itself again.
	 */
	private void checkProfile()
	{
		// Final locals so the nested callbacks can capture them; a key never stored yields null,
		// which the URL concatenation turns into the text "null".
		final String accessToken = sharedPreferences.getString("access_token", null);
		final String openId = sharedPreferences.getString("open_id", null);
		String url = getString(R.string.wechat_api) + "/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;
		Log.i(this.getClass().getName(), "wx profile openid : " + openId);
		cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, final JSONObject json, AjaxStatus status)
				{
					if (json != null) {
						Log.i(WechatBindingActivity.this.getClass().getName(), "wx profile result : " + json.toString());
						try {
							if (!json.has("errcode")) {
								// An analytics event with the app user id and stored openid is
								// sent before the binding request.
								HashMap<String, String> umengValue = new HashMap<String, String>();
								umengValue.put("userid", "" + ResourceTaker.userInfo.userId);
								umengValue.put("openid",
										WechatBindingActivity.this.sharedPreferences.getString("open_id", ""));
								MobclickAgent.onEvent(WechatBindingActivity.this, "WeChatBinding", umengValue);
								Map<String, Object> params = new HashMap<String, Object>();
								// The binding sends the token and openid read at the start of this
								// call, not values from the profile response.
								params.put("access_token", accessToken);
								params.put("openid", openId);
								params.put("auth_token", ResourceTaker.userInfo.authToken);
								params.put("app", "yy");
								Log.i(this.getClass().getName(), "do binding to API server: openid=" + openId);
								cQuery.ajax((ResourceTaker.getWeixinBindingURL()), params, JSONObject.class,
										new AjaxCallback<JSONObject>() {

											@Override
											public void callback(String url, JSONObject object, AjaxStatus status)
											{
												Log.i(WechatBindingActivity.this.getClass().getName(), "result from Login: "
														+ object + ", status: " + status.getCode());
												if (object != null) {
													try {
														// On result code 1 the profile values come from the
														// userinfo response captured as json, with sex 1
														// mapping to 1 and any other value mapping to 0.
														if (object.getInt("result_code") == 1) {
															ResourceTaker.userInfo.nickname = json
																	.getString("nickname");
															ResourceTaker.userInfo.gender = json.getInt("sex") == 1 ? 1
																	: 0;
															ResourceTaker.userInfo.avatar = json
																	.getString("headimgurl");
															SharedPreferences.Editor editor = sharedPreferences
																	.edit();
															editor.putString("nickname",
																	ResourceTaker.userInfo.nickname);
															editor.putInt("gemder",
																	ResourceTaker.userInfo.gender);
															editor.putString("avatar",
																	ResourceTaker.userInfo.avatar);
															editor.commit();
															ResourceTaker.userInfo.wechatLogin = true;
															hideLoadingDialog();
															finish();

															if (!getIntent().getBooleanExtra("fromSetting", false)) {
																startActivity(new Intent(WechatBindingActivity.this,
																		UserInfoActivity.class));
															}
														} else if (object.getInt("result_code") == -2) {
															new CustomPopupDialog(WechatBindingActivity.this)
																	.setContent(object.getString("error_msg"))
																	.setFirstButton(R.string.ok,
																			new View.OnClickListener()
																				{
																					@Override
																					public void onClick(View v)
																					{
																						finish();
																					}
																				}).show();
														} else {
															// Here retry re-shows the WeChat button so the user
															// can authorize again.
															hideLoadingDialog();
															new CustomPopupDialog(WechatBindingActivity.this)
																	.setContent(object.getString("error_msg"))
																	.setFirstButton(R.string.text_retry,
																			new View.OnClickListener()
																				{
																					@Override
																					public void onClick(View v)
																					{
																						cQuery
																								.id(R.id.btnWeChatBinding)
																								.visibility(View.VISIBLE);
																					}
																				}).show();
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											};
										});

							} else {
								Log.w(WechatBindingActivity.this.getClass().getName(), "wx error: " + json.toString());
								// Only these two error codes trigger a refresh; other codes are
								// just logged.
								if (json.getInt("errcode") == 42001 || json.getInt("errcode") == 40001) {
									String refreshUrl = WechatBindingActivity.this.getString(R.string.wechat_api) + "/sns/oauth2/refresh_token?appid="
											+ WechatBindingActivity.this.getString(R.string.wechat_id) + "&refresh_token="
											+ WechatBindingActivity.this.sharedPreferences.getString("refresh_token", null)
											+ "&grant_type=refresh_token";

									cQuery.ajax(refreshUrl, JSONObject.class, new AjaxCallback<JSONObject>() {

											@Override
											public void callback(String url, JSONObject json, AjaxStatus status)
											{
												if (json != null) {
													Log.i(WechatBindingActivity.this.getClass().getName(), "wx refresh result : "
															+ (json.has("errcode") ? json.toString() : "ok"));
													try {
														// A good refresh overwrites all four stored token
														// values exactly as the code exchange does, then
														// repeats the profile fetch with the new token.
														if (!json.has("errcode")) {
															SharedPreferences.Editor editor = sharedPreferences.edit();
															editor.putString("access_token", json.getString("access_token"));
															editor.putString("refresh_token", json.getString("refresh_token"));
															editor.putString("open_id", json.getString("openid"));
															editor.putLong("expire_time", (new Date()).getTime() + json.getInt("expires_in")
																	* 1000);

															editor.commit();

															checkProfile();
														} else {
															// A failed refresh clears the stored "auth_token",
															// sends a fresh authorization tagged "binding" and
															// closes the screen.
															SharedPreferences.Editor editor = sharedPreferences.edit();
															editor.putString("auth_token", null);
															editor.commit();

															SendAuth.Req req = new SendAuth.Req();
															req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
															req.state = WXEntryActivity.state(WechatBindingActivity.this, "binding");
															iwxapi.sendReq(req);
															WechatBindingActivity.this.finish();
														}
													} catch (JSONException e) {
														e.printStackTrace();
													}
												}
											}
										});
								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				};
			});
	}

	@Override
	public void onBackPressed()
	{
		// Both back buttons route through here, so leaving by back always clears
		// ResourceTaker.DO_LOG_IN after the default back handling.
		super.onBackPressed();
		ResourceTaker.DO_LOG_IN = false;
	}
}
