// Stand-in for the WeChat SDK (com.tencent.mm.sdk): WeChat's answer to a request, back in the app's WXEntryActivity.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseResp {
    public int errCode;
    public String transaction;

    /** 1 = sign-in (SendAuth), 2 = message (SendMessageToWX). */
    public abstract int getType();
}
