// Stand-in for WeChat's sign-in server (https://api.weixin.qq.com, the app's `wechat_api` setting): trades the code the
// WeChat SDK stand-in hands back ("wx-<user>-<k>", stubs/com/tencent/mm/sdk) for a token once, renews tokens and
// answers the signed-in WeChat user's profile (its picture in the picture store). Served by the backend replacement
// under /sns, in memory.
package snack.backend;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

final class Wechat {

    static final int EXPIRES_IN = 7200;

    private static final Set<String> usedCodes = new HashSet<String>();
    private static final Map<String, String> accessTokens = new HashMap<String, String>(); // token -> openid
    private static final Map<String, Long> expiry = new HashMap<String, Long>();
    private static final Map<String, String> refreshTokens = new HashMap<String, String>(); // token -> openid

    private Wechat() {
    }

    static synchronized Map<String, Object> answer(String path, Map<String, String> p) {
        if (path.equals("/sns/oauth2/access_token")) {
            String code = String.valueOf(p.get("code"));
            // Only the code's form and single use are checked here, and appid and secret are
            // ignored; a code never lapses, unlike WeChat, whose codes expire after five minutes.
            if (!code.matches("wx-\\d+-\\d+") || !usedCodes.add(code)) return error(40029, "invalid code");
            Map<String, Object> m = tokens("o" + code.split("-")[1]);
            m.put("unionid", "u" + code.split("-")[1]);
            return m;
        } else if (path.equals("/sns/oauth2/refresh_token")) {
            // Refresh tokens never expire in this stub, while WeChat's last thirty days.
            String openid = refreshTokens.get(p.get("refresh_token"));
            return openid == null ? error(40030, "invalid refresh_token") : tokens(openid);
        } else if (path.equals("/sns/userinfo")) {
            String openid = accessTokens.get(p.get("access_token"));
            if (openid == null || !openid.equals(p.get("openid"))) return error(40001, "invalid credential, access_token is invalid or not latest");
            if (expiry.get(p.get("access_token")) < System.currentTimeMillis()) return error(42001, "access_token expired");
            String user = openid.substring(1);
            return Json.obj("openid", openid, "nickname", "微信用户" + user.substring(Math.max(0, user.length() - 4)), "sex", 1,
                    "province", "", "city", "", "country", "CN", "headimgurl", picture(openid), "unionid", "u" + user);
        }
        return error(40066, "invalid url");
    }

    /** The user's profile picture, kept in the picture store (a blank square, made once). */
    private static String picture(String openid) {
        String path = "wechat/" + openid + ".png";
        if (!Store.pictures.containsKey(path)) {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(new BufferedImage(132, 132, BufferedImage.TYPE_INT_RGB), "png", png);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Store.pictures.put(path, png.toByteArray());
        }
        return "http://127.0.0.1:" + Backend.PORT + "/upyun/" + path;
    }

    private static Map<String, Object> tokens(String openid) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        accessTokens.put(access, openid);
        expiry.put(access, System.currentTimeMillis() + EXPIRES_IN * 1000L);
        refreshTokens.put(refresh, openid);
        return Json.obj("access_token", access, "expires_in", EXPIRES_IN, "refresh_token", refresh, "openid", openid,
                "scope", "snsapi_userinfo");
    }

    private static Map<String, Object> error(int code, String msg) {
        return Json.obj("errcode", code, "errmsg", msg);
    }
}
