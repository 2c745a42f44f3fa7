// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): a share to Sina Weibo.
package com.umeng.socialize.media;

public class SinaShareContent extends BaseShareContent {
}
