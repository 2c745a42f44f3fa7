// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): a share to the WeChat timeline.
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
