// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): the QQ handler, made with the app's QQ id and key.
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {
    public final String appId;
    public final String appKey;

    public UMQQSsoHandler(Activity activity, String appId, String appKey) {
        super(5651);
        this.appId = appId;
        this.appKey = appKey;
    }
}
