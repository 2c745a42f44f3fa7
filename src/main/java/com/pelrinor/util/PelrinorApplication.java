/*
 * Process-wide setup run once at app start. It turns off Umeng's automatic activity timing, limits
 * AQuery to 12 network calls at a time, installs a socket factory for HTTPS, caps image pixel
 * sizes, and starts JPush and EMChat. JPush debug mode follows the environment string resource.
 */
package com.pelrinor.util;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.BitmapAjaxCallback;
import com.easemob.chat.EMChat;
import com.drameto.snack.R;
import com.umeng.analytics.MobclickAgent;

public class PelrinorApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        MobclickAgent.openActivityDurationTrack(false);
        AjaxCallback.setNetworkLimit(12);
        AjaxCallback.setSSF(SelfSignedCertsSSLSocketFactory.getSocketFactory());
        BitmapAjaxCallback.setPixelLimit(400*400);
        BitmapAjaxCallback.setMaxPixelLimit(1000000);
        
        if (getString(R.string.environment).equals(("debug")))
        	JPushInterface.setDebugMode(true);
        else
        	JPushInterface.setDebugMode(false);
        JPushInterface.init(this);
        EMChat.getInstance().init(getApplicationContext());
    }
    
    @Override
    public void onLowMemory() {
    	// Drops AQuery's bitmap memory cache when the system reports low memory.
    	BitmapAjaxCallback.clearCache();
    }

}
