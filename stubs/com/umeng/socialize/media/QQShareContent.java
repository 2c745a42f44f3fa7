// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): a share to QQ friends.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
