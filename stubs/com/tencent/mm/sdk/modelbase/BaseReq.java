// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a request the app sends to WeChat.
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    /** 1 = sign-in (SendAuth), 2 = message (SendMessageToWX). */
    public abstract int getType();
}
