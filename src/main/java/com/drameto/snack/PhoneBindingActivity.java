/*
 * Lets a logged-in user bind a phone number by requesting an SMS code and then submitting the
 * phone, code and auth token to the server. The get-code button calls the SMS endpoint. Once its
 * success popup closes, a background thread counts the button down and re-enables it; cooldown and
 * lastGetSMSTime are shared between that thread and the UI handlers. The next button calls the
 * validation endpoint, stores any returned new friends as local notifications, saves the phone and
 * moves on. Backing out discards the login and returns to the login screen.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.drameto.snack.db.Contact;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.db.FriendNotification;
import com.drameto.snack.taker.ResourceTaker;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhoneBindingActivity extends _AbstractActivity{

	/**
	 * True while a countdown thread runs. The popup dismiss handler starts a thread only when this
	 * is false, and the thread clears it once the count passes zero, which also ends its loop.
	 */
	private boolean cooldown = false;
	/**
	 * Millisecond time of the last successful code request, read by the countdown thread to
	 * compute the remaining seconds.
	 */
	private long lastGetSMSTime = 0;
	private IWXAPI iwxapi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_binding);
		// Sends a login analytics event tagged with the user id; ResourceTaker.userInfo must
		// already be set when this screen opens.
		HashMap<String, String> umengValue = new HashMap<String, String>();
		umengValue.put("userid", ResourceTaker.userInfo.userId+"");
		MobclickAgent.onEvent(this, "NewUserLogin", umengValue);
		cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Sends the on-screen back button through the same logout path as the hardware
				// back key.
				PhoneBindingActivity.this.onBackPressed();				
			}
		});
		init();
	}
	
	private void init(){
		// Creates the IWXAPI handle and registers it with the app id from R.string.wechat_id.
		iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
		iwxapi.registerApp(getString(R.string.wechat_id));
		
		cQuery.id(R.id.edSMSCode).getEditText().addTextChangedListener(new TextWatcher(){
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Enables next and turns it green only when both the code and phone fields hold
				// text; this is rechecked on each edit of the SMS code field.
				if(s.length()>0&&cQuery.id(R.id.edPhoneNumber).getText().length()>0){
					cQuery.id(R.id.btnNext).enabled(true).background(R.drawable.green_button);
				}
				else{
					cQuery.id(R.id.btnNext).enabled(false).background(R.drawable.grey_button);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		
		});
		
		ImageOptions options = new ImageOptions();
		if(getIntent().getBooleanExtra("fromWeibo", false)){
			// The avatar corner radius is half the avatar size: 90 when the fromWeibo extra is
			// set, 66 otherwise.
			options.round = 180/2;
		}else{
			options.round = 132/2;
		}
		String avatar = ResourceTaker.userInfo.avatar;
		// Asks for a 132-sized avatar variant. A URL ending in "/0" has its last "0" replaced, so
		// ".../0" becomes ".../132"; any other URL gets "!132" appended.
		if(avatar.endsWith("/0")){
			avatar = avatar.substring(0, avatar.length()-1)+"132";
		}
		else{
			avatar += "!132";
		}
		Log.i(getClass().getName(), "menu avatar link: "+avatar);
		cQuery.id(R.id.imgAvatar).image(avatar, options);
		cQuery.id(R.id.txtNickName).text(ResourceTaker.userInfo.nickname);
		
		// When opened from settings, the next button shows the update-successful label instead.
		if(getIntent().getBooleanExtra("fromSetting", false)){
			cQuery.id(R.id.btnNext).text(R.string.register_update_successful);
		}		
		// Starts disabled; the text watcher above enables it.
		cQuery.id(R.id.btnNext).enabled(false).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(PhoneBindingActivity.this, "phone_binding_btn");
				// Rechecks both fields at click time and shows a 1.5-second warning if either is
				// empty.
				if(cQuery.id(R.id.edPhoneNumber).getText().length()==0
						||cQuery.id(R.id.edSMSCode).getText().length()==0){
					new CustomPopupNoButton(PhoneBindingActivity.this).setContent(R.string.login_input_null).setIcon(R.drawable.warning).show(1500);
				}
				else{
					showLoadingDialog();
					Map<String, String> params = new HashMap<String, String>();
					params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString()); 
					params.put("auth_token", ResourceTaker.userInfo.authToken); 
					params.put("valid_code", cQuery.id(R.id.edSMSCode).getText().toString());
					// Posts phone, auth token and code; the callback hides the loading dialog
					// first on every path.
					cQuery.ajax(ResourceTaker.getValidPhoneURL(), params, JSONObject.class, 
								new AjaxCallback<JSONObject>(){
									@Override
									public void callback(String url, JSONObject object, AjaxStatus status) {
										hideLoadingDialog();
										// A null object means no parsed JSON reply, which is shown
										// as the code-not-sent warning.
										if(object!=null){
											try {
												// A result_code of 1 is the only value treated as
												// success; any other value shows the server's
												// error_msg.
												if(object.getInt("result_code") == 1){
													JSONArray newFriends = object.getJSONArray("new_friends");
													// Each returned friend becomes a FriendNotification
													// stamped with the current time; gender defaults to
													// 0 and user_exp to 1 when absent.
													for(int i=0;i<newFriends.length();i++){
														JSONObject friend = newFriends.getJSONObject(i);
														FriendNotification friendNotification = new FriendNotification();
														friendNotification.uid = friend.getInt("id");
														friendNotification.avatar = friend.getString("avatar");
														friendNotification.nickname = friend.getString("nickname");
														friendNotification.phone = friend.getString("phone");
														friendNotification.gender = friend.has("gender") ? friend.getInt("gender") :0;
														friendNotification.userExp = friend.has("user_exp") ? friend.getInt("user_exp") : 1;
														friendNotification.time = new Date().getTime();
														
														// Looks up the current user's saved contact with the
														// same phone, so the message can carry that
														// contact's name after a fixed prefix. With no
														// match, the name part is empty.
														DatabaseHelper helper = OpenHelperManager.getHelper(PhoneBindingActivity.this, DatabaseHelper.class);
														Dao<Contact, Object> dao = helper.getContactsDataDao();
														QueryBuilder<Contact, Object> queryBuilder = dao.queryBuilder();
														queryBuilder.where().eq("phone", friend.getString("phone")).and().eq("ownerid", ResourceTaker.userInfo.userId);
														List<Contact> contact = dao.query(queryBuilder.prepare());
														friendNotification.msg = "【新好友】手机联系人："+(contact.size()>0?contact.get(0).contact_name:"");
														
														// A JSONException or SQLException thrown in this
														// loop is caught below. Friends already stored stay
														// stored, while the remaining friends and the
														// success popup are skipped.
														new ResourceTaker(PhoneBindingActivity.this).addFriendNotification(friendNotification);
													}
													// need_recommend is set only when at least one new
													// friend came back.
													if(newFriends.length() > 0){
														SharedPreferences.Editor editor = sharedPreferences.edit();
														editor.putBoolean("need_recommend", true);
														editor.commit();
													}
													MobclickAgent.onEvent(PhoneBindingActivity.this, "PhoneBindingSuccess");
													new CustomPopupNoButton(PhoneBindingActivity.this).setContent(getString(R.string.operation_successful)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener(){
														@Override
														public void onDismiss() {
															ResourceTaker.userInfo.phone = cQuery.id(R.id.edPhoneNumber).getText().toString();
															SharedPreferences.Editor editor = sharedPreferences.edit();
															editor.putString("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
															editor.commit();
															finish();
															if(!getIntent().getBooleanExtra("fromSetting", false))
																startActivity(new Intent(PhoneBindingActivity.this, ContactListActivity.class));
														}
													}).show(1500);
												} else {
													new CustomPopupNoButton(PhoneBindingActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (SQLException e) {
												e.printStackTrace();
											}
										} else{
											new CustomPopupNoButton(PhoneBindingActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
										}
									}
							}
					);
				}
			}
		});

		cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty phone field stops the request with a warning before any network call.
				if(cQuery.id(R.id.edPhoneNumber).getText().length()==0){
					new CustomPopupNoButton(PhoneBindingActivity.this).setContent(R.string.phone_binding_phone_null).setIcon(R.drawable.warning).show(1500);
				}
				else{
					showLoadingDialog();
					Map<String, Object> params = new HashMap<String, Object>();
					params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString()); 
					// exist_check and app are sent as fixed values alongside the phone.
					params.put("exist_check", 1);
					params.put("app", "yy");
					cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, 
								new AjaxCallback<JSONObject>(){
									@Override
									public void callback(String url, JSONObject json, AjaxStatus status) {
										hideLoadingDialog();
										if(json!=null){
											try {
												if(json.getInt("result_code")==1){
													new CustomPopupNoButton(PhoneBindingActivity.this).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener(){
														public void onDismiss(){
															// Checking cooldown stops a second countdown thread
															// from starting while one is still running.
															if(!cooldown){
																cooldown = true;
																lastGetSMSTime = new Date().getTime();
																// The label is set to 59 at once, so a count shows
																// before the thread's first tick.
																cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
																// counts the resend button down from 59 seconds, then re-enables it
																new Thread(){
																	@Override
																	public void run(){
																		while(cooldown){
																			// Remaining seconds are 59 minus whole seconds
																			// elapsed. For example, after 2,500 ms, 2500/1000
																			// gives 2 and the label reads 57. At 60,000 ms the
																			// value reaches -1 and the else branch ends the
																			// loop.
																			final int second = 59-(int)(new Date().getTime()-lastGetSMSTime)/1000;
																			if(second > -1){
																				// Label updates must happen on the UI thread, so
																				// each tick posts a Runnable. Polling every 200 ms
																				// keeps the label within a fifth of a second of each
																				// second boundary.
																				runOnUiThread(new Runnable(){
																					public void run(){
																						cQuery.id(R.id.btnGetSMSCode).text(second+"");
																					}
																				});
																				try {
																					sleep(200);
																				} catch (InterruptedException e) {
																					e.printStackTrace();
																				}
																			}
																			else{
																				// Clearing cooldown exits the while loop and lets
																				// the next successful request start a fresh
																				// countdown.
																				cooldown = false;
																				runOnUiThread(new Runnable(){
																					public void run(){
																						cQuery.id(R.id.btnGetSMSCode).text(R.string.login_get_sms_code).enabled(true);
																					}
																				});
																			}
																		}
																	}
																}.start();										
															}
														}
													}).show(1500);
												} else{
													new CustomPopupNoButton(PhoneBindingActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}
										} else{
											new CustomPopupNoButton(PhoneBindingActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
										}
									}
							}
					);
				}
			}
		});
		// The skip button is hidden when opened from settings; otherwise it closes this screen and
		// opens the contact list without binding.
		if(getIntent().getBooleanExtra("fromSetting", false)){
			cQuery.id(R.id.btnSkip).visibility(View.GONE);
		}else{
			cQuery.id(R.id.btnSkip).clicked(new View.OnClickListener(){
				@Override
				public void onClick(View view) {
					MobclickAgent.onEvent(PhoneBindingActivity.this, "phone_binding_skip");
					finish();
					startActivity(new Intent(PhoneBindingActivity.this, ContactListActivity.class));
				}
			});
		}
	}

	@Override
	public void onBackPressed() {
		SharedPreferences.Editor editor = getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit();
		editor.putString("auth_token", null);
		editor.commit();
		ResourceTaker.userInfo = null;
		ResourceTaker.DO_LOG_IN = false;
		finish();
		startActivity(new Intent(PhoneBindingActivity.this, LoginActivity.class));
		MobclickAgent.onEvent(PhoneBindingActivity.this, "phone_binding_back");
	}
}
