/*
 * First step of changing the account's phone number: it shows the current number, asks the server
 * to text a code to that number, and checks the code the user types before opening the second
 * step. The send-code click posts a request and, once the "sent" popup is dismissed, starts a
 * background thread that rewrites the button label until a 59-second cooldown ends; the cooldown
 * flag and send time are shared by that thread and the UI thread. The Next click checks the code
 * and, on success, hands it to ChangeNumberStepTwoActivity as the "old_vc" extra.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util.CustomPopupNoButton;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeNumberStepOneActivity extends _AbstractActivity {

    /**
     * True while a countdown thread runs; it stops a second dismiss from starting another thread,
     * and the thread sets it back to false to end its own loop.
     */
    private boolean cooldown = false;
    /**
     * Wall-clock milliseconds when the current cooldown began; the countdown thread derives the
     * remaining seconds from it on each pass.
     */
    private long lastGetSMSTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_number_step_1);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ChangeNumberStepOneActivity.this, "mine_setting_change_phone_back");
                finish();
            }
        });
        init();
    }

    private void init() {

        // The number shown here is the same shared value the code is sent to below.
        cQuery.id(R.id.txtPhone).text(ResourceTaker.userInfo.phone);

        cQuery.id(R.id.edSMSCode).getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Next stays grey and disabled while the code field is empty, so validation is
                // only requested with some code typed; any non-empty text enables it, whatever its
                // length.
                if (s.length() <= 0 || s.equals(""))
                    cQuery.id(R.id.btnNext).enabled(false).background(R.drawable.grey_button);
                else
                    cQuery.id(R.id.btnNext).enabled(true).background(R.drawable.green_button);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        cQuery.id(R.id.btnGetSMSCode).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                UmengLog("mine_setting_change_phone_get_code");

                showLoadingDialog();
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("phone", ResourceTaker.userInfo.phone);
                // The current number goes with exist_check 0, while the second step sends the new
                // number with 1.
                params.put("exist_check", 0);
                params.put("app", "yy");
                cQuery.ajax(ResourceTaker.getGetSMSCodeURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        // The loading dialog is hidden first, on every outcome, including a JSON
                        // parse failure.
                        hideLoadingDialog();
                        if (json != null) {
                            try {
                                // Only result_code 1 counts as success; any other code gets a
                                // fixed "not sent" warning rather than the server's text. A
                                // missing result_code throws JSONException, which is only logged,
                                // so no popup appears.
                                if (json.getInt("result_code") == 1) {
                                    new CustomPopupNoButton(ChangeNumberStepOneActivity.this).setContent(getString(R.string.login_sms_code_sent))
                                            .setIcon(R.drawable.tick)
                                            .setListener(new CustomPopupNoButton.CustomPopupListener() {
                                                @Override
                                                public void onDismiss() {

                                                    // The countdown starts when the success popup is
                                                    // dismissed, not when the response arrives, and only
                                                    // if none is already running.
                                                    if (!cooldown) {
                                                        cooldown = true;
                                                        lastGetSMSTime = (new Date()).getTime();
                                                        cQuery.id(R.id.btnGetSMSCode).text("59").enabled(false);
                                                        // counts the resend button down until the cooldown is over
                                                        Thread t = new Thread() {
                                                            public void run() {
                                                                while (cooldown) {
                                                                    // The cast applies to the millisecond difference,
                                                                    // which is then divided as an int: after 2500 ms,
                                                                    // 2500 / 1000 = 2 and the label reads 57; at 60000
                                                                    // ms the value is -1, which ends the cooldown.
                                                                    final int second = 59 - (int) ((new Date()).getTime() - lastGetSMSTime) / 1000;
                                                                    // Time left is recomputed from the clock on each
                                                                    // pass, so the 200 ms sleeps only set how often the
                                                                    // label refreshes, not how long the cooldown lasts.
                                                                    if (second > -1) {
                                                                        // Views may only be changed on the UI thread, so
                                                                        // each label update is posted there.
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
                                                                        // Clearing the flag makes the while condition fail,
                                                                        // so this branch runs once and the thread ends
                                                                        // without sleeping again.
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
                                                        };
                                                        t.start();
                                                    }
                                                }
                                            }).show(1500);
                                } else {
                                    new CustomPopupNoButton(ChangeNumberStepOneActivity.this).setContent(getString(R.string.login_sms_code_not_sent))
                                            .setIcon(R.drawable.warning).show(1500);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            new CustomPopupNoButton(ChangeNumberStepOneActivity.this).setContent(getString(R.string.login_sms_code_not_sent))
                                    .setIcon(R.drawable.warning).show(1500);
                        }
                    }
                });
            }
        });

        cQuery.id(R.id.btnNext).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobclickAgent.onEvent(ChangeNumberStepOneActivity.this, "mine_setting_change_phone_next");
                showLoadingDialog();
                // The code is checked with a GET whose query string is built by hand from the auth
                // token and the typed code.
                String getStr = ResourceTaker.getTestValidCodeURL();
                getStr += "?";
                getStr += "auth_token=" + ResourceTaker.userInfo.authToken;
                getStr += "&";
                getStr += "valid_code=" + cQuery.id(R.id.edSMSCode).getText();

                cQuery.ajax(getStr, JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        hideLoadingDialog();
                        if (json != null) {
                            try {
                                // On success the validated code goes to the second step as
                                // "old_vc", which sends it along with the new number's code; any
                                // other result shows the server's error_msg in a dialog whose OK
                                // button only dismisses it.
                                if (json.getInt("result_code") == 1) {
                                    finish();
                                    startActivity(new Intent(ChangeNumberStepOneActivity.this, ChangeNumberStepTwoActivity.class)
                                            .putExtra("old_vc", cQuery.id(R.id.edSMSCode).getText() + ""));
                                } else {
                                    final CustomPopupDialog cpd = new CustomPopupDialog(ChangeNumberStepOneActivity.this);
                                    cpd.setContent(json.getString("error_msg"));
                                    cpd.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            cpd.dismiss();
                                        }
                                    });
                                    cpd.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A null result is reported as a network problem, and the user stays
                            // on this step to retry.
                            final CustomPopupDialog cpd = new CustomPopupDialog(ChangeNumberStepOneActivity.this);
                            cpd.setContent(getString(R.string.login_no_network));
                            cpd.setFirstButton(getString(R.string.ok), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    cpd.dismiss();
                                }
                            });
                            cpd.show();
                        }
                    }
                });
            }
        });
    }
}
