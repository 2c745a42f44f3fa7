// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): the platforms the app shares to and signs in with.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    /**
     * Only five platforms are listed here, while Umeng's enum lists many more.
     */
    SINA, WEIXIN, WEIXIN_CIRCLE, QQ, QZONE
}
