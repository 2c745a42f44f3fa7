// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): single sign-on through a platform's app.
// The stand-in's sign-in answers without leaving the app, so no activity result ever needs handling.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    public final int requestCode;

    protected UMSsoHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public void addToSocialSDK() {
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
