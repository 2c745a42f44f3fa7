/*
 * Form for redeeming a gift. Name, phone and address must be non-blank before the form is posted
 * to ResourceTaker.getRedeem(). The post also carries the user's auth token, the gift id from the
 * launching intent's "id" extra and the optional note. A result_code of 1 shows a success dialog,
 * and its button saves name, phone and address to shared preferences and closes the screen. A null
 * response or any other code shows a failure dialog, and the saved values are filled back into the
 * fields when the screen next opens.
 */
package com.drameto.snack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RedeemActivity extends _AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem);

        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        init();
    }

    private void init() {
        cQuery.id(R.id.btnSubmit).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged on each tap before validation, so incomplete submissions are counted as
                // well.
                UmengLog("redeem_done");
                // Blankness is checked on trimmed text, but the parameters below send the text as
                // typed, surrounding spaces included.
                if(!cQuery.id(R.id.etName).getText().toString().trim().equals("") && !cQuery.id(R.id.etPhone).getText().toString().trim().equals("") && !cQuery.id(R.id.etAddress).getText().toString().trim().equals("")){
                    showLoadingDialog();

                    Map<String, Object> params = new HashMap<String, Object>();
                    params.put("auth_token", ResourceTaker.userInfo.authToken);
                    // Falls back to 0 when the launching intent has no "id" extra.
                    params.put("gift_id", getIntent().getIntExtra("id", 0));
                    params.put("name", cQuery.id(R.id.etName).getText().toString());
                    params.put("phone", cQuery.id(R.id.etPhone).getText().toString());
                    params.put("address", cQuery.id(R.id.etAddress).getText().toString());
                    params.put("note", cQuery.id(R.id.etNote).getText().toString());


                    if(cQuery.id(R.id.etNote).getText() != null){
                        UmengLog("redeem_mark");
                    }

                    cQuery.ajax(ResourceTaker.getRedeem(), params, JSONObject.class, new AjaxCallback<JSONObject>() {
                        @Override
                        public void callback(String url, JSONObject object, AjaxStatus status) {

                            // Runs before any branch, so the loading dialog closes on success, on
                            // failure and when parsing throws.
                            hideLoadingDialog();
                            try {
                                if(object != null){
                                    // getInt throws JSONException when result_code is missing or
                                    // not a number. The catch below only prints the trace, so no
                                    // dialog appears in that case.
                                    if(object.getInt("result_code") == 1){
                                        new CustomPopupDialog(RedeemActivity.this).setContent("兑换成功").setFirstButton("确定", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // Contact details are stored only once the user
                                                // confirms a successful redeem. commit() writes
                                                // synchronously, so the values are saved before
                                                // finish() closes the screen.
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("redeem_name", cQuery.id(R.id.etName).getText().toString());
                                                editor.putString("redeem_phone", cQuery.id(R.id.etPhone).getText().toString());
                                                editor.putString("redeem_address", cQuery.id(R.id.etAddress).getText().toString());
                                                editor.commit();
                                                finish();
                                            }
                                        }).show();
                                    } else {
                                        showRedeemFailed();
                                    }
                                } else {
                                    showRedeemFailed();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    new CustomPopupDialog(RedeemActivity.this).setContent("请输入完整用户信息").setFirstButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    }).show();
                }
            }
        });

        // Each field is filled only when a value was saved before, so a first visit leaves the
        // form empty.
        if(sharedPreferences.getString("redeem_name", null) != null) (cQuery.id(R.id.etName)).text(sharedPreferences.getString("redeem_name", null));
        if(sharedPreferences.getString("redeem_phone", null) != null) (cQuery.id(R.id.etPhone)).text(sharedPreferences.getString("redeem_phone", null));
        if(sharedPreferences.getString("redeem_address", null) != null) (cQuery.id(R.id.etAddress)).text(sharedPreferences.getString("redeem_address", null));

    }

    /**
     * Shared by the null-response path and the path where result_code is not 1. Its button
     * listener adds no action of its own.
     */
    private void showRedeemFailed() {
        new CustomPopupDialog(RedeemActivity.this).setContent("兑换失败").setFirstButton("确定", new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        }).show();
    }
}
