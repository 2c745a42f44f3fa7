/*
 * Second step of changing the phone number: the user types a new number, requests a code for it,
 * and submits that code together with the code validated in the first step. The send-code click
 * follows the same request-then-countdown pattern as the first step, with a cooldown flag and
 * timestamp shared by the UI thread and a background countdown thread. The Finish click checks
 * that both fields are filled, posts the change, and on success stores the new number in shared
 * preferences and in the shared user info before closing.
 */
package com.drameto.snack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNumberStepTwoActivity extends _AbstractActivity {

    /**
     * Code validated by the first step, read from the "old_vc" extra; getStringExtra returns null
     * when the extra is absent, replacing this empty default.
     */
    private String old_vc = "";
    /**
     * True while a countdown thread runs, so a second dismiss starts no second thread; the thread
     * clears it to stop itself.
     */
    private boolean cooldown = false;
    /**
     * Milliseconds when the current cooldown began, read by the countdown thread on every pass.
     */
    private long lastGetSMSTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number_step_2);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ChangeNumberStepTwoActivity.this, "改绑页返回");
                finish();
            }
        });
        init();
    }

    private void init() {

        // Read once here; the Finish request sends it unchanged alongside the new code.
        old_vc = getIntent().getStringExtra("old_vc");

        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ChangeNumberStepTwoActivity.this, "改绑页获取验证码");
                showLoadingDialog();
                Map<String, Object> params = new HashMap<String, Object>();
                // The code goes to whatever number is in the field at click time, with exist_check
                // 1 instead of the 0 sent for the current number in the first step.
                params.put("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                params.put("exist_check", 1);
                params.put("app", "yy");
                cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        hideLoadingDialog();
                        if (json != null) {
                            try {
                                // On failure this step shows the server's error_msg, unlike the
                                // first step's fixed text; a missing result_code or error_msg
                                // throws JSONException, which is only logged.
                                if (json.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.login_sms_code_sent))
                                            .setIcon(R.drawable.tick)
                                            .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                @Override
                                                public void onDismiss() {

                                                    // The countdown begins only after the success popup
                                                    // is dismissed, and only if none is already running.
                                                    if (!cooldown) {
                                                        cooldown = true;
                                                        lastGetSMSTime = (new Date()).getTime();
                                                        cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
                                                        // counts the resend button down until the cooldown is over
                                                        Thread t = new Thread() {
                                                            public void run() {
                                                                while (cooldown) {
                                                                    // The millisecond difference is cast, then divided
                                                                    // as an int: at 59999 ms, 59999 / 1000 = 59 and the
                                                                    // label reads 0; at 60000 ms the value is -1 and the
                                                                    // cooldown ends.
                                                                    final int second = 59 - (int) ((new Date()).getTime() - lastGetSMSTime) / 1000;
                                                                    // Each pass recomputes the time left from the clock,
                                                                    // so the 200 ms sleep only sets the refresh rate.
                                                                    if (second > -1) {
                                                                        // The label is changed on the UI thread, since views
                                                                        // may not be touched from this thread.
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                cQuery.id(R.id.btnGetSMSCode).text("" + second);
                                                                            }
                                                                        });
                                                                        try {
                                                                            sleep(200);
                                                                        } catch (InterruptedException e) {
                                                                            e.printStackTrace();
                                                                        }
                                                                    } else {
                                                                        // Clearing the flag ends the while loop after this
                                                                        // pass, with no further sleep.
                                                                        cooldown = false;
                                                                        runOnUiThread(new Runnable() {
                                                                            @Override
                                                                            public void run() {
                                                                                // Restores the normal label and re-enables the
                                                                                // button so another code can be requested.
                                                                                cQuery.id(R.id.btnGetSMSCode).text(R.string.login_get_sms_code).enabled(true);
                                                                            }
                                                                        });
                                                                    }
                                                                }
                                                            }
                                                        };
                                                        t.start();
                                                    }
                                                }
                                            }).show(1500);
                                } else {
                                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(json.getString("error_msg"))
                                            .setIcon(R.drawable.warning).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.login_sms_code_not_sent))
                                    .setIcon(R.drawable.warning).show(1500);
                        }
                    }
                });
            }
        });

        cQuery.id(R.id.btnFinish).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                MobclickAgent.onEvent(ChangeNumberStepTwoActivity.this, "mine_setting_change_phone_finished");

                // Both fields must be non-empty; otherwise a warning is shown and the return skips
                // the loading dialog and the request.
                if (cQuery.id(R.id.edPhoneNumber).getText() == null || cQuery.id(R.id.edPhoneNumber).getText().toString().equals("")
                        || cQuery.id(R.id.edSMSCode).getText() == null || cQuery.id(R.id.edSMSCode).getText().toString().equals("")) {
                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(R.string.login_input_null)
                            .setIcon(R.drawable.warning).show(1500);
                    return;
                }

                showLoadingDialog();
                // All four values go as strings: the auth token from the shared user info, the new
                // number and its code from the fields, and the first step's code.
                Map<String, String> params = new HashMap<String, String>();
                params.put("auth_token", ResourceTaker.userInfo.authToken);
                params.put("new_phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                params.put("new_vc", cQuery.id(R.id.edSMSCode).getText().toString());
                params.put("old_vc", old_vc);
                cQuery.ajax(ResourceTaker.getChangePhoneURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        hideLoadingDialog();
                        if (json != null) {
                            try {
                                // Only result_code 1 counts as a completed change; anything else
                                // shows the server's error_msg.
                                if (json.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.change_number_done))
                                            .setIcon(R.drawable.tick)
                                            .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                @Override
                                                public void onDismiss() {
                                                    // On dismiss the number is read again from the
                                                    // field, saved under "phone" with commit, which
                                                    // writes synchronously, and copied into the shared
                                                    // user info, so the first step shows it when next
                                                    // opened; only then does the activity finish.
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString("phone", cQuery.id(R.id.edPhoneNumber).getText().toString());
                                                    editor.commit();
                                                    ResourceTaker.userInfo.phone = cQuery.id(R.id.edPhoneNumber).getText().toString();

                                                    finish();
                                                }
                                            }).show(1500);
                                } else {
                                    new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(json.getString("error_msg"))
                                            .setIcon(R.drawable.warning).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A null JSON result reuses the warning text shown for a failed code
                            // request.
                            new CustomPopupNoButton(ChangeNumberStepTwoActivity.this).setContent(getString(R.string.login_sms_code_not_sent))
                                    .setIcon(R.drawable.warning).show(1500);
                        }
                    }
                });
            }
        });
    }
}
