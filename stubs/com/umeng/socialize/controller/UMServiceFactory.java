// Stand-in for the Umeng social SDK (com.umeng.socialize, 4.x): hands out the share and sign-in service.
// Shares are reported as done; a sign-in answers at once with this install's account on the platform
// ("weibo-<n>", "wx-<n>" or "qq-<n>", <n> the time of the first sign-in, kept in the "umeng_socialize" preferences).
package com.umeng.socialize.controller;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.BaseShareContent;

import java.util.HashMap;
import java.util.Map;

/**
 * Nothing reaches a platform here: shares and sign-ins are answered on the spot from local
 * preferences, where Umeng contacts the chosen platform.
 */
public class UMServiceFactory {
    private static final Map<String, UMSocialService> services = new HashMap<String, UMSocialService>();

    public static UMSocialService getUMSocialService(String descriptor) {
        return getUMSocialService(descriptor, RequestType.SOCIAL);
    }

    public static synchronized UMSocialService getUMSocialService(String descriptor, RequestType type) {
        UMSocialService service = services.get(descriptor);
        if (service == null) {
            service = new Service(descriptor);
            services.put(descriptor, service);
        }
        return service;
    }

    private static class Service implements UMSocialService {
        private final String descriptor;
        private final SocializeConfig config = new SocializeConfig();
        private BaseShareContent shareContent;

        Service(String descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public SocializeConfig getConfig() {
            return config;
        }

        @Override
        public void setShareMedia(BaseShareContent content) {
            shareContent = content;
        }

        @Override
        public void postShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
            if (listener != null) {
                listener.onStart();
                // Reports 200 whenever content was set, without sending anything, where Umeng
                // posts the content and passes on the platform's answer.
                listener.onComplete(platform, shareContent != null ? 200 : 40000, new SocializeEntity(descriptor));
            }
        }

        @Override
        public void directShare(Context context, SHARE_MEDIA platform, SocializeListeners.SnsPostListener listener) {
            postShare(context, platform, listener);
        }

        @Override
        public void doOauthVerify(Context context, SHARE_MEDIA platform, SocializeListeners.UMAuthListener listener) {
            // No authorization page is shown, and the access token is made from the uid rather
            // than issued by the platform as with Umeng.
            listener.onStart(platform);
            SharedPreferences prefs = context.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE);
            String uid = prefs.getString(platform + "_uid", null);
            if (uid == null) {
                String prefix = platform == SHARE_MEDIA.SINA ? "weibo"
                        : platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE ? "wx" : "qq";
                uid = prefix + "-" + System.currentTimeMillis();
                prefs.edit().putString(platform + "_uid", uid).commit();
            }
            Bundle value = new Bundle();
            value.putString("uid", uid);
            value.putString("access_token", "token-" + uid);
            listener.onComplete(value, platform);
        }

        @Override
        public void getPlatformInfo(Context context, SHARE_MEDIA platform, SocializeListeners.UMDataListener listener) {
            listener.onStart();
            String uid = context.getSharedPreferences("umeng_socialize", Context.MODE_PRIVATE).getString(platform + "_uid", null);
            if (uid == null) {
                listener.onComplete(401, null);    // not signed in on this platform
                return;
            }
            Map<String, Object> info = new HashMap<String, Object>();
            info.put("uid", uid);
            info.put("access_token", "token-" + uid);
            info.put("screen_name", uid);
            // Fixed profile fields: an empty picture address and gender "1" for every user, where
            // Umeng passes on the platform's own profile.
            info.put("profile_image_url", "");
            info.put("gender", "1");
            listener.onComplete(200, info);
        }
    }
}
