/*
 * Receives the WeChat SDK's callback intent and checks that a sign-in answer brings back the state
 * saved when the request was made. If it does, the returned code goes to either the login or the
 * binding screen. state() must run before the request is sent, because a later call overwrites the
 * value that answers are checked against. The activity finishes after any request or response.
 */
package com.drameto.snack.dev.wxapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.drameto.snack.LoginActivity;
import com.drameto.snack.R;
import com.drameto.snack.WechatBindingActivity;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.security.SecureRandom;

public class WXEntryActivity extends Activity{

    private IWXAPI iwxapi;

    /** The state of a sign-in request sent now: where its answer goes, and a random number that the answer must bring back. */
    public static String state(Context context, String route) {
        // Example: route "login" gives "login:" plus a random long, which may be negative; this
        // prefix later picks the target screen.
        String state = route + ":" + new SecureRandom().nextLong();
        // commit() writes synchronously, so the saved state is in place before the request goes
        // out.
        context.getSharedPreferences("wechat_auth", MODE_PRIVATE).edit().putString("state", state).commit();
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("wechat","we entyr act start!!!!");
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));
        // handleIntent passes the incoming intent to onReq or onResp below.
        iwxapi.handleIntent(getIntent(), new IWXAPIEventHandler() {
            @Override
            public void onReq(BaseReq baseReq) {
                Log.i(getClass().getName(), "openid = " + baseReq.openId);
                WXEntryActivity.this.finish();
            }

            @Override
            public void onResp(BaseResp baseResp) {
                Log.i(getClass().getName(), "on baseResp");
                // type 1 is an auth (SendAuth) response
                if (baseResp.getType() == 1) {
                    String code = ((SendAuth.Resp) baseResp).code;
                    String state = ((SendAuth.Resp) baseResp).state;
                    Log.i(getClass().getName(), "code received");
                    String sent = getSharedPreferences("wechat_auth", MODE_PRIVATE).getString("state", null);
                    // A code is forwarded only if it exists, is not the text "null", and its state
                    // exactly matches the one last saved. Any matching state without the "login:"
                    // prefix goes to binding.
                    if (code != null && !code.equals("null") && sent != null && sent.equals(state))
                        if (state.startsWith("login:"))
                            startActivity((new Intent(WXEntryActivity.this, LoginActivity.class)).putExtra("code", code));
                        else
                            startActivity((new Intent(WXEntryActivity.this, WechatBindingActivity.class)).putExtra("code", code));
                    WXEntryActivity.this.finish();
                } else {
                    Log.i(getClass().getName(), "" + baseResp.getType());
                    WXEntryActivity.this.finish();
                }
            }
        });
    }
}
