// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): the service settings (single sign-on handlers, accounts to follow).
package com.umeng.socialize.bean;

import android.util.SparseArray;

import com.umeng.socialize.sso.UMSsoHandler;

public class SocializeConfig {
    private final SparseArray<UMSsoHandler> ssoHandlers = new SparseArray<UMSsoHandler>();

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.put(handler.requestCode, handler);
    }

    /** The handler that waits for the activity result with this request code, or null. */
    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }

    /** Whom to follow on the platform after signing in; the stand-in's sign-in follows no one. */
    public void addFollow(SHARE_MEDIA platform, String uid) {
    }
}
