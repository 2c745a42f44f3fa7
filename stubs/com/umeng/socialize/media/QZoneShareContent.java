// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): a share to QQ Zone.
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
