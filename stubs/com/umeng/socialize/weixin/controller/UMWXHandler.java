// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): the WeChat handler, to a friend or to the timeline.
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    public final String appId;
    private boolean toCircle;

    public UMWXHandler(Context context, String appId) {
        super(5653);
        this.appId = appId;
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }
}
