// Stand-in for the JPush SDK (cn.jpush.android.api): how a pushed notification looks (icon, flags, sound/vibration/lights).
package cn.jpush.android.api;

import android.content.Context;

public class BasicPushNotificationBuilder {
    public int statusBarDrawable;
    public int notificationFlags;
    public int notificationDefaults;

    public BasicPushNotificationBuilder(Context context) {
    }
}
