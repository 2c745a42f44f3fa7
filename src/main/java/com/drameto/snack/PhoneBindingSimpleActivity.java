/*
 * Lets a signed-in user bind a phone number by requesting an SMS code and then sending the phone,
 * auth token and code to the server. Requesting a code posts the phone number. On success a popup
 * is shown, and once it closes a background thread counts the request button down for about sixty
 * seconds, sharing the cooldown and lastGetSMSTime fields with the UI thread. Submitting stores
 * each returned new friend as a friend notification, labelled with a matching local contact name,
 * then saves the phone in memory and in preferences and closes. The fromSetting intent extra
 * decides how Back behaves and whether the contact import screen follows a successful binding.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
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
import com.umeng.analytics.MobclickAgent;

import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the phone binding step; it relies on the cQuery and sharedPreferences members and the
 * loading dialog helpers from its base class.
 */
public class PhoneBindingSimpleActivity extends _AbstractActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_binding);

        HashMap<String, String> data = new HashMap<String, String>();
        // The user id is turned into text by concatenation, because the event map holds only
        // strings.
        data.put("userid", ""+ResourceTaker.userInfo.userId);
        MobclickAgent.onEvent(this, "NewUserLogin", data);

        cQuery.id(R.id.back_btn).clicked(new View.OnClickListener() {

            public void onClick(View v){
                // The screen closes first; the back analytics event is still recorded afterwards
                // with this activity as its context.
                finish();
                MobclickAgent.onEvent(PhoneBindingSimpleActivity.this, "phone_binding_back");
            }
        });

        // Listeners are wired only after setContentView, since every lookup by view id needs the
        // inflated layout.
        init();
    }

    private void init() {
        cQuery.id(R.id.edSMSCode).getEditText().addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

                // The check runs whenever the code field changes, and both the code and the phone
                // field must be non-empty. For example, typing a code while the phone field is
                // empty keeps the button grey and disabled, and the hint hidden.
                if (s.length() > 0 && cQuery.id(R.id.editPhone).getText().length()>0) {
                    cQuery.id(R.id.btnNext).enabled(true).background(R.drawable.green_button);
                    cQuery.id(R.id.bing_phone_hite).visibility(View.VISIBLE);
                } else {
                    cQuery.id(R.id.btnNext).enabled(false).background(R.drawable.grey_button);
                    cQuery.id(R.id.bing_phone_hite).visibility(View.INVISIBLE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // The button starts disabled, and the watcher above enables it.
        cQuery.id(R.id.btnNext).enabled(false).clicked(new View.OnClickListener() {

            public void onClick(View v) {
                MobclickAgent.onEvent(PhoneBindingSimpleActivity.this, "phone_binding_btn");
                // The handler still checks both fields itself, so an empty field shows a warning
                // popup for 1.5 seconds and sends no request.
                if (cQuery.id(R.id.editPhone).getText().length() == 0 ||cQuery.id(R.id.edSMSCode).getText().length() == 0 ) {
                    new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(R.string.login_input_null).setIcon(R.drawable.warning).show(1500);
                }
                else {
                    showLoadingDialog();
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("phone", cQuery.id(R.id.editPhone).getText().toString());
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    params.put("valid_code", cQuery.id(R.id.edSMSCode).getText().toString());
                    // The request carries the phone and code as typed, plus the current user's
                    // auth token.
                    cQuery.ajax(ResourceTaker.getValidPhoneURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {
                            // The dialog is hidden before anything else, so it closes on success,
                            // on a server error, on a null response and when parsing throws.
                            hideLoadingDialog();
                            if (object != null) {
                                try {
                                    // A result_code of 1 means success; any other value shows the
                                    // server's error_msg text.
                                    if (object.getInt("result_code") == 1) {

                                        JSONArray newFriendsList = object.getJSONArray("new_friends");
                                        for(int i = 0; i < newFriendsList.length(); i ++){
                                            JSONObject obj = newFriendsList.getJSONObject(i);
                                            FriendNotification friendNotification = new FriendNotification();
                                            friendNotification.uid = obj.getInt("id");
                                            friendNotification.avatar = obj.getString("avatar");
                                            friendNotification.nickname = obj.getString("nickname");
                                            friendNotification.phone = obj.getString("phone");

                                            // Optional fields fall back to defaults: a missing
                                            // gender becomes 0 and a missing user_exp becomes 1.
                                            friendNotification.gender = obj.has("gender")?obj.getInt("gender"):0;
                                            friendNotification.userExp = obj.has("user_exp")?obj.getInt("user_exp"):1;
                                            // The notification is stamped with the current time in
                                            // epoch milliseconds.
                                            friendNotification.time = new Date().getTime();

                                            // Look up the local contact name for this phone number
                                            DatabaseHelper databaseHelper = OpenHelperManager.getHelper(PhoneBindingSimpleActivity.this, DatabaseHelper.class);
                                            Dao<Contact, Object> contactsDataDao	= databaseHelper.getContactsDataDao();
                                            QueryBuilder<Contact, Object> contactBuilder = contactsDataDao.queryBuilder();
                                            // The match needs both the friend's phone and the
                                            // current user as owner, so contacts saved under other
                                            // owners are ignored.
                                            contactBuilder.where().eq("phone",obj.getString("phone")).and().eq("ownerid",ResourceTaker.userInfo.userId);
                                            List<Contact> contactList = contactsDataDao.query(contactBuilder.prepare());
                                            // When no contact matches, the message is the fixed
                                            // prefix followed by an empty name; when several
                                            // match, the first one returned is used.
                                            friendNotification.msg = "【新好友】手机联系人："+(contactList.size()>0?contactList.get(0).contact_name:"");

                                            // A new ResourceTaker is created for each friend to
                                            // store that friend's notification.
                                            ResourceTaker rt = new ResourceTaker(PhoneBindingSimpleActivity.this);
                                            rt.addFriendNotification(friendNotification);
                                        }

                                        // The recommendation flag is set only when at least one
                                        // friend came back, and an empty list leaves the stored
                                        // value unchanged.
                                        if(newFriendsList.length()>0){
                                            SharedPreferences.Editor edit = sharedPreferences.edit();
                                            edit.putBoolean("need_recommend", true);
                                            edit.commit();
                                        }

                                        MobclickAgent.onEvent(PhoneBindingSimpleActivity.this, "PhoneBindingSuccess");
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.operation_successful)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                            @Override
                                            public void onDismiss() {
                                                // The phone is read from the field when the popup
                                                // closes, not when the request was sent, and is
                                                // saved both in the in-memory user info and in
                                                // preferences.
                                                ResourceTaker.userInfo.phone = cQuery.id(R.id.editPhone).getText().toString();
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("phone", cQuery.id(R.id.editPhone).getText().toString());
                                                editor.commit();
                                                finish();
                                                // Callers that set fromSetting simply return;
                                                // otherwise the flow continues to contact import.
                                                if(!getIntent().getBooleanExtra("fromSetting",false)){
                                                    Intent intent = new Intent(PhoneBindingSimpleActivity.this,ImportContactActivity.class);
                                                    startActivity(intent);
                                                }
                                            }
                                        }).show(1500);
                                    } else {
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(object.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                    }
                                } catch (JSONException e) {
                                    // Parse and database errors are only logged, and no popup
                                    // appears. Friends stored before the failure stay stored.
                                    e.printStackTrace();
                                } catch (SQLException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // A null response, such as one caused by a network failure, shows
                                // the same warning as a failed code request.
                                new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                            }
                        }

                    });
                }
            }
        });

        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An empty phone field gets its own warning and sends no request.
                if (cQuery.id(R.id.editPhone).getText().length() == 0) {

                    new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(R.string.phone_binding_phone_null).setIcon(R.drawable.warning).show(1500);
                } else {


                    showLoadingDialog();
                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("phone", cQuery.id(R.id.editPhone).getText().toString());
                    // These fixed parameters are sent with every code request alongside the phone
                    // number.
                    params.put("exist_check",1);
                    params.put("app", "yy");
                    cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

                        @Override
                        public void callback(String url, JSONObject json, AjaxStatus status) {
                            hideLoadingDialog();
                            if (json != null) {
                                try {
                                    if (json.getInt("result_code") == 1) {
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.login_sms_code_sent)).setIcon(R.drawable.tick).setListener(new CustomPopupNoButton.CustomPopupListener() {
                                            @Override
                                            public void onDismiss() {

                                                // The guard stops a second countdown thread from
                                                // starting while one is already running.
                                                if (!cooldown) {
                                                    cooldown = true;
                                                    // The start time is recorded on the UI thread before
                                                    // the thread starts, so the first computed value is
                                                    // 59.
                                                    lastGetSMSTime = new Date().getTime();

                                                    // Count the resend button down from 59 seconds
                                                    cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
                                                    new Thread() {
                                                        public void run() {
                                                            while (cooldown) {
                                                                // Integer division truncates the elapsed seconds.
                                                                // For example, 3500 ms elapsed gives 59 - 3 = 56, so
                                                                // the label shows 59 down to 0 and reaches -1 once
                                                                // 60000 ms have passed.
                                                                final int second = (int) (59 - (new Date().getTime() - lastGetSMSTime) / 1000);
                                                                if (second > -1) {
                                                                    // Views may only be touched on the UI thread, so
                                                                    // each label update is posted there.
                                                                    runOnUiThread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            cQuery.id(R.id.btnGetSMSCode).text("" + second);
                                                                        }
                                                                    });

                                                                    try {
                                                                        // The thread polls every 200 ms rather than once a
                                                                        // second, so each displayed second changes within a
                                                                        // fifth of a second of the real time.
                                                                        sleep(200);
                                                                    } catch (InterruptedException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                } else {
                                                                    // Clearing the flag ends the loop and allows a later
                                                                    // request to start a new countdown.
                                                                    cooldown = false;
                                                                    runOnUiThread(new Runnable() {

                                                                        @Override
                                                                        public void run() {
                                                                            // The button gets its original label back and is
                                                                            // enabled again.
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
                                    } else {
                                        // The server's error message is shown as is, and no
                                        // cooldown starts.
                                        new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(json.getString("error_msg")).setIcon(R.drawable.warning).show(1500);
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            } else {

                                new CustomPopupNoButton(PhoneBindingSimpleActivity.this).setContent(getString(R.string.login_sms_code_not_sent)).setIcon(R.drawable.warning).show(1500);
                            }

                        }
                    });


                }

            }
        });

    }

    /**
     * Written by the popup dismiss listener on the UI thread and by the countdown thread; it is
     * true only while a countdown runs.
     */
    private boolean cooldown = false;
    /**
     * Epoch milliseconds of the code request that started the current countdown.
     */
    private long lastGetSMSTime = 0;
    private IWXAPI iwxapi;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back sends the app to the background unless opened from settings
        if (keyCode == KeyEvent.KEYCODE_BACK && !getIntent().getBooleanExtra("fromSetting",false)) {
            // The task goes to the background, so this activity is kept rather than finished;
            // returning true consumes the key so the default Back handling does not run.
            moveTaskToBack(true);
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

}
