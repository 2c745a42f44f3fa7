/*
 * Lets the user find another user by phone number: pressing the keyboard's search action in
 * edSearch sends the typed text, URL-encoded, with the stored auth token to the friend-search URL.
 * A reply with result_code 1 opens DiaryActivity for that user with id, nickname and friend flag;
 * any other code shows the server's error_msg, and no reply shows the no-network message. init
 * must create aQuery before performSearch can run.
 */
package com.drameto.snack;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchPhoneActivity extends _AbstractActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_phone);
        findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        init();
    }

    private void init() {
        // aQuery is created here, before the editor listener can call performSearch.
        aQuery = new AQuery(this);
        aQuery.id(R.id.edSearch).getEditText().setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Only the search action is consumed; returning false for other actions
                        // leaves them to the default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            performSearch();
                            return true;
                        }
                        return false;
                    }
                });
    }

    private void performSearch() {
        MobclickAgent.onEvent(SearchPhoneActivity.this, "friend_list_add_friend_search");
        showLoadingDialog();
        // Uri.encode keeps spaces, & or similar characters in the input from breaking the query
        // string.
        aQuery.ajax(ResourceTaker.getSearchFriendByPhoneURL()
                        + "?auth_token=" + (sharedPreferences.getString("auth_token", null))
                        + "&input=" + Uri.encode(String.valueOf(aQuery.id(R.id.edSearch).getText()))
                , JSONObject.class, new AjaxCallback<JSONObject>() {
                    @Override
                    public void callback(String url, JSONObject json, AjaxStatus status) {
                        // The loading dialog is hidden before any branch, so it closes on success,
                        // on an error code and on no reply.
                        hideLoadingDialog();

                        if (json != null) {
                            try {
                                if (json.getInt("result_code") == 1) { // 搜索成功
                                    startActivity(new Intent(SearchPhoneActivity.this, DiaryActivity.class)
                                            .putExtra("user_id", json.getInt("id"))
                                            .putExtra("user_name", json.getString("nickname"))
                                            .putExtra("is_friend", json.getBoolean("is_friend"))
                                    );
                                }
                                else {
                                    // 显示错误信息
                                    CustomPopupDialog cpd = new CustomPopupDialog(SearchPhoneActivity.this);
                                    cpd.setContent(json.getString("error_msg"));
                                    cpd.setFirstButton(getString(R.string.ok), null);
                                    cpd.show();
                                }
                            } catch (JSONException e) {
                                // A reply missing an expected key is only printed; no dialog
                                // appears.
                                e.printStackTrace();
                            }
                        } else {
                            CustomPopupDialog cpd = new CustomPopupDialog(SearchPhoneActivity.this);
                            cpd.setContent(getString(R.string.no_network));
                            cpd.setFirstButton(getString(R.string.ok), null);
                            cpd.show();
                        }
                    }
                });
    }

}
