// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): the QQ Zone handler, made with the app's QQ id and key.
package com.umeng.socialize.sso;

import android.app.Activity;

public class QZoneSsoHandler extends UMSsoHandler {
    public final String appId;
    public final String appKey;

    public QZoneSsoHandler(Activity activity, String appId, String appKey) {
        super(5652);
        this.appId = appId;
        this.appKey = appKey;
    }
}
