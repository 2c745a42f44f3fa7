/*
 * Signs a user in with a phone number and an SMS verification code. The code button posts the
 * number to the SMS endpoint, and once the confirmation popup closes a background thread counts
 * the button down from 59 and then re-enables it. Submitting, by button or the keyboard's Done
 * key, needs the privacy checkbox ticked; doLogin then posts the phone and code, copies the
 * returned profile into ResourceTaker static fields and the "DishCamera" preferences, uploads the
 * push registration ID, and finishes. New or nameless users are sent on to WechatBindingActivity.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.taker.ResourceTaker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLoginActivity extends _AbstractActivity {

	/**
	 * True while the countdown thread runs; it is both the thread's loop condition and the guard
	 * that keeps a second countdown from starting.
	 */
	private boolean cooldown = false;
	/**
	 * Epoch milliseconds when the countdown began; the thread derives the remaining seconds from
	 * it on each pass, so late wake-ups from sleep do not add up.
	 */
	private long lastGetSMSTime = 0;
	private InputMethodManager imm;
	// IWXAPI 是第三方app和微信通信的openapi接口
    private IWXAPI iwxapi;
    private String openId;
    private String accessToken;
    
    /**
     * Umeng social service under the "com.umeng.login" descriptor; onActivityResult asks its
     * config for the SSO handler matching a request code.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigns the inherited preferences field; doLogin writes the session into this same
		// private "DishCamera" file.
		sharedPreferences = getSharedPreferences("DishCamera", MODE_PRIVATE);
		setContentView(R.layout.activity_phone_login);
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// Creates the WeChat API handle and registers the app id taken from string resources.
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));
		
		// The on-screen back button only closes this screen, unlike onBackPressed, which also
		// opens LoginActivity.
		cQuery.id(R.id.back_btn).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhoneLoginActivity.this.finish();
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// init runs on every resume, so all listeners are bound again and the privacy box is
		// ticked again each time the screen returns to the foreground.
		init();
	}
	
	private void init() {
		cQuery.id(R.id.txtPrivacy).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				startActivity(new Intent(PhoneLoginActivity.this, YeyePrivacyActivity.class));
			}
		});
		
		WindowManager wm = getWindowManager();  
		int width = wm.getDefaultDisplay().getWidth();
		
		cQuery.id(R.id.cbPrivacy).checked(true);
		// Above API 16 the checkbox gets a fixed 7 px left padding; otherwise the padding scales
		// with screen width, e.g. 480 px gives 30 and 720 px gives 45.
		if(Build.VERSION.SDK_INT > 16) {
			cQuery.id(R.id.cbPrivacy).getCheckBox().setPadding(7, 0, 0, 0);
		} else {
			cQuery.id(R.id.cbPrivacy).getCheckBox().setPadding(width * 30 / 480, 0, 0, 0);
		}
		cQuery.id(R.id.btnGetSMSCode).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(PhoneLoginActivity.this, "login_get_sms_code");
				// An empty number shows a dialog whose OK button does nothing, and no request is
				// sent.
				if(cQuery.id(R.id.edPhoneNumber).getText().length() == 0) {
					new CustomPopupDialog(PhoneLoginActivity.this).setContent(getString(R.string.login_input_null)).
                    setFirstButton(R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    }).show();	
				} else {
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
					params.put("exist_check", 0);
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
						
						@Override
						public void callback(String url, JSONObject json, AjaxStatus status) {
							// The loading dialog is hidden first, so it closes on every outcome,
							// including a null response.
							hideLoadingDialog();
							if(json != null) {
								try {
									// A result_code of 1 means the SMS was sent; any other code
									// shows the server's error_msg for 1.5 seconds.
									if(json.getInt("result_code") == 1) {
										CustomPopupNoButton message = new CustomPopupNoButton(PhoneLoginActivity.this).setListener(new CustomPopupNoButton.CustomPopupListener() {
											
											@Override
											public void onDismiss() {
												// The countdown starts only after the success popup
												// is dismissed, and only if none is running; the
												// button stays disabled until it ends.
												if(!cooldown) {
													cooldown = true;
													lastGetSMSTime = new Date().getTime();
													cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
													// counts the resend button down from 59 seconds
													new Thread() {
														@Override
														public void run() {
															while(cooldown) {
																// The cast applies to the elapsed milliseconds
																// before dividing, e.g. 4300 ms elapsed gives 4300 /
																// 1000 = 4 and shows 55; at 60000 ms it gives -1 and
																// takes the else branch.
																final int second = 59 - (int) (new Date().getTime() - lastGetSMSTime) / 1000;
																if(second > -1) {
																	runOnUiThread(new Runnable() {
																		
																		@Override
																		public void run() {
																			cQuery.id(R.id.btnGetSMSCode).text(second + "");
																			
																		}
																	});
																	try {
																		// Polling every 200 ms keeps the shown second at
																		// most 0.2 s behind the clock.
																		sleep(200);
																	} catch (InterruptedException e) {
																		e.printStackTrace();
																	}
																} else {
																	// Clearing the flag ends the loop after this pass;
																	// the label reset and re-enable are posted to the UI
																	// thread because views cannot be changed from this
																	// thread.
																	cooldown = false;
																	runOnUiThread(new Runnable() {
																		
																		@Override
																		public void run() {
																			cQuery.id(R.id.btnGetSMSCode).text(R.string.login_get_sms_code).enabled(true);
																			
																		}
																	});
																}
															}
														}
						                    		}.start();
												}
												
											}
										}).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick);
										
										message.show(1500);
									} else {
										// If error_msg is missing, getString throws, the exception
										// below is only printed, and no popup appears.
										new CustomPopupNoButton(PhoneLoginActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
									}
									
								} catch (JSONException e) {
									e.printStackTrace();
								}
							} else {
								// A null result covers a failed request or a body that could not
								// be parsed as JSON.
								new CustomPopupNoButton(PhoneLoginActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
							} 
						}
					});
				}
				
			}
		});
		
		cQuery.id(R.id.edSMSCode).getEditText().setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Done with a non-empty code hides the keyboard and logs in, or, if the box is
				// unticked, clicks the login button to reuse its warning dialog. Any Done returns
				// true so the editor does not act on it again; other actions return false.
				if(actionId == EditorInfo.IME_ACTION_DONE) {
					if(cQuery.id(R.id.edSMSCode).getText().length() > 0) {
						imm.hideSoftInputFromWindow(cQuery.id(R.id.edSMSCode).getEditText().getWindowToken(), 0);
						if(cQuery.id(R.id.cbPrivacy).isChecked()) {
							doLogin();
						} else {
							cQuery.id(R.id.btnPhoneLogin).getView().performClick();	// 登录按钮提示须同意服务条款
						}
					}

					return true;
				}
				
				return false;
			}
		});
		
		cQuery.id(R.id.btnPhoneLogin).clicked(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// The analytics event is recorded only when the terms are accepted and a login
				// request follows.
				if(cQuery.id(R.id.cbPrivacy).isChecked()) {
					MobclickAgent.onEvent(PhoneLoginActivity.this, "login_login_btn");
					doLogin();
				} else {
					new CustomPopupDialog(PhoneLoginActivity.this).setContent("你需要同意夜夜服务条款才能够登录").
	                setFirstButton("确定", new OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    }
	                }).show();
				}
			}
			
		});
	}
	
	
	private void doLogin() {
		// Both fields must be non-empty; otherwise the branch below picks which error dialog to
		// show.
		if(cQuery.id(R.id.edPhoneNumber).getText().length() != 0 && cQuery.id(R.id.edSMSCode).getText().length() != 0) {
			// The form is hidden for the whole request; every failure path except result_code -2
			// makes it visible again.
			cQuery.id(R.id.layoutLogin).gone();
			showLoadingDialog();
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
			params.put("valid_code", cQuery.id(R.id.edSMSCode).getText().toString());
			params.put("version", getString(R.string.app_version));
			params.put("platform", "android");
			params.put("app_source", getString(R.string.productFlavors));
			params.put("app", "yy");
			
			Log.i(this.getClass().getName(), "do login to API server: openid=" + openId + ", access_token=" + accessToken);
			Log.i(this.getClass().getName(), "api server : " + ResourceTaker.getLoginURL());
			cQuery.ajax(ResourceTaker.getLoginURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					Log.i(this.getClass().getName(), "result from Login, status: " + status.getCode());
					try {
						if(object != null) {
							if(object.getInt("result_code") == 1) {
								ResourceTaker.UPYUN_KEY = object.getString("upyun_key");
								ResourceTaker.PAGE_SIZE = object.getInt("page_size");
								UserInfo userInfo = new UserInfo();
								userInfo.authToken = object.getString("auth_token");
								userInfo.userId = object.getInt("id");
								userInfo.nickname = object.getString("nickname");
								// Gender is reduced to 1 or 0, so any server value other than 1,
								// e.g. 2, is stored as 0.
								userInfo.gender = object.getInt("gender") == 1 ? 1 : 0;
								userInfo.avatar = object.getString("avatar");
								// The phone key is optional in the response; an empty string is
								// kept instead so the stored value is never null.
								if(object.has("phone")) {
									userInfo.phone = object.getString("phone");
								} else {
									userInfo.phone = "";
								}
								
								userInfo.isOpenPhone = object.getInt("is_open_phone");
								userInfo.isOpenPosts = object.getInt("is_open_posts");
								userInfo.userExperience = object.getInt("user_exp");
								userInfo.wechatLogin = false;
								userInfo.weiboLogin = false;
								// The profile becomes the static ResourceTaker.userInfo and is
								// mirrored into preferences below so it can be read back later.
								ResourceTaker.userInfo = userInfo;
								SharedPreferences.Editor editor = sharedPreferences.edit();
								editor.putString("upyun_key", ResourceTaker.UPYUN_KEY);
								editor.putInt("page_size", ResourceTaker.PAGE_SIZE);
								editor.putString("auth_token", ResourceTaker.userInfo.authToken);
								editor.putInt("user_id", userInfo.userId);
								editor.putString("nickname", userInfo.nickname);
								editor.putInt("gemder", userInfo.gender);
								editor.putString("avatar", userInfo.avatar);
								editor.putString("phone", userInfo.phone);
								editor.putInt("is_open_phone", userInfo.isOpenPhone);
								editor.putInt("is_open_posts", userInfo.isOpenPosts);
								editor.putBoolean("wechat_login", false);
								ResourceTaker.BACK_FROM_LOGIN = true;
								// Only the marker "phone_login" or null is stored for WeChat and
								// Weibo binding, not the real ids; a whitespace-only weibo_id
								// counts as unbound because it is trimmed first.
								if(object.getBoolean("weixin_bound")) {
									editor.putString("open_id", "phone_login");
								}  else {
									editor.putString("open_id", null);
								}
								if(!object.getString("weibo_id").trim().equals("")) {
									editor.putString("weibo_uid", "phone_login");
								} else {
									editor.putString("weibo_uid", null);
								}
								// apply writes all the edits above in one asynchronous batch.
								editor.apply();
								// upload push token
								Map<String, Object> params2 = new HashMap<String, Object>();
								params2.put("auth_token", ResourceTaker.userInfo.authToken);
								// The JPush registration ID and the device ID from
								// TelephonyManager are sent with the new auth token; the reply is
								// ignored.
								params2.put("push_token", JPushInterface.getRegistrationID(PhoneLoginActivity.this));
								TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
								params2.put("udid", tm.getDeviceId());
								params2.put("platform", "android");
								params2.put("app", "yy");
								cQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params2, JSONObject.class, new AjaxCallback<JSONObject>() {

									@Override
									public void callback(String url, JSONObject object, AjaxStatus status) {
										
									}
								});
								// upload push token finish
								hideLoadingDialog();
								// The screen finishes before the next one opens, and DO_LOG_IN is
								// set for whatever screen is shown next.
								finish();
								ResourceTaker.DO_LOG_IN = true;
								// A user flagged new by the server or with an empty or null
								// nickname goes to WechatBindingActivity; each branch records a
								// different analytics event.
								if(object.getBoolean("is_new_user") || userInfo.nickname == null || userInfo.nickname.equals("")) {
									ResourceTaker.IS_NEW_USER = true;
									startActivity(new Intent(PhoneLoginActivity.this, WechatBindingActivity.class));
									UmengLog("login_login_btn");
								} else {
									UmengLog("register_login_btn");
								}
							} else if(object.getInt("result_code") == -2) {
								new CustomPopupDialog(PhoneLoginActivity.this).setContent(object.getString("error_msg")).
				                setFirstButton(R.string.ok, new OnClickListener() {
				                    @Override
				                    public void onClick(View v) {
				                    	finish();
				                    }
				                }).show();
							} else {
								hideLoadingDialog();
								new CustomPopupDialog(PhoneLoginActivity.this).setContent(object.getString("error_msg")).
				                setFirstButton(R.string.ok, new OnClickListener() {
				                    @Override
				                    public void onClick(View v) {
				                    	cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
				                    }
				                }).show();	
							}
						} else {
							// A null response restores the form silently, with no message.
							hideLoadingDialog();
							cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						hideLoadingDialog();
						cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
					}
					
				}
			});
			
		} else {
			// An empty phone gets the login_input_null message; a filled phone with an empty code
			// gets login_input_error.
			if(cQuery.id(R.id.edPhoneNumber).getText().length() == 0) {
				new CustomPopupDialog(PhoneLoginActivity.this).setContent(getString(R.string.login_input_null)).
                setFirstButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();	
			} else {
				new CustomPopupDialog(PhoneLoginActivity.this).setContent(getString(R.string.login_input_error)).
                setFirstButton(R.string.ok, new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                }).show();	
			}
			
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes this screen and explicitly opens LoginActivity, rather than only returning
		// to the previous screen on the stack.
		finish();
		startActivity(new Intent(PhoneLoginActivity.this, LoginActivity.class));
	}
	
	
	/**
	 * 根据requestCode获取对应的SsoHandler
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// The result is handed to the Umeng SSO handler registered for this request code and is
		// ignored when there is none.
		UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
		if(ssoHandler != null){
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}

}
