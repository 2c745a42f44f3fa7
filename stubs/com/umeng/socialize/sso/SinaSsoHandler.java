// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): single sign-on with Sina Weibo.
package com.umeng.socialize.sso;

public class SinaSsoHandler extends UMSsoHandler {
    public SinaSsoHandler() {
        super(5650);
    }
}
