// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the app's line to WeChat. There is no WeChat app here, so the
// stand-in plays it: a request comes straight back to the app's WXEntryActivity (the activity of the app's package
// whose name ends in ".wxapi.WXEntryActivity"), a sign-in as granted with the code "wx-<n>-<k>" (<n> stands for this
// install's WeChat user, the time of its first sign-in; <k> counts the sign-ins), a share as sent.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

public class WXAPIFactory {

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new WXApi(context);
    }

    private static class WXApi implements IWXAPI {
        private final Context context;
        private boolean registered;

        WXApi(Context context) {
            this.context = context;
        }

        @Override
        public boolean registerApp(String appId) {
            registered = appId != null;
            return registered;
        }

        @Override
        public boolean isWXAppInstalled() {
            return true;
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (!registered)
                return false;
            Intent intent = new Intent().setClassName(context.getPackageName(), entryActivity())
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .putExtra("wx_type", req.getType())
                    .putExtra("wx_transaction", req.transaction);
            if (req instanceof SendAuth.Req) {
                SharedPreferences prefs = context.getSharedPreferences("wechat", Context.MODE_PRIVATE);
                long user = prefs.getLong("user", System.currentTimeMillis());
                int signIns = prefs.getInt("sign_ins", 0) + 1;
                prefs.edit().putLong("user", user).putInt("sign_ins", signIns).commit();
                intent.putExtra("wx_code", "wx-" + user + "-" + signIns).putExtra("wx_state", ((SendAuth.Req) req).state);
            }
            context.startActivity(intent);
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            BaseResp resp;
            int type = intent.getIntExtra("wx_type", 0);
            if (type == 1) {
                SendAuth.Resp auth = new SendAuth.Resp();
                auth.code = intent.getStringExtra("wx_code");
                auth.state = intent.getStringExtra("wx_state");
                resp = auth;
            } else if (type == 2) {
                resp = new SendMessageToWX.Resp();
            } else {
                return false;
            }
            resp.transaction = intent.getStringExtra("wx_transaction");
            handler.onResp(resp);
            return true;
        }

        private String entryActivity() {
            try {
                ActivityInfo[] activities = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
                if (activities != null)
                    for (ActivityInfo activity : activities)
                        if (activity.name.endsWith(".wxapi.WXEntryActivity"))
                            return activity.name;
            } catch (PackageManager.NameNotFoundException e) {
                // the app's own package is always there
            }
            return context.getPackageName() + ".wxapi.WXEntryActivity";
        }
    }
}
