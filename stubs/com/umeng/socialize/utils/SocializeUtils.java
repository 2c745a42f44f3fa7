// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): share statistics sent to Umeng; there is no Umeng server here.
package com.umeng.socialize.utils;

import android.content.Context;
import android.util.Log;

import com.umeng.socialize.media.UMImage;

public class SocializeUtils {
    public static void sendAnalytic(Context context, String descriptor, String content, UMImage image, String platform) {
        Log.i("SocializeUtils", "share to " + platform + " (" + descriptor + ")");
    }
}
