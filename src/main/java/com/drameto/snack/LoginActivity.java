/*
 * Signs the user in through WeChat or Sina Weibo, exchanges the third-party credentials for an
 * account on the app's API server, and saves the resulting session both in the "DishCamera" shared
 * preferences and in static fields of ResourceTaker. The WeChat path has two phases: the login
 * button sends a SendAuth request and finishes, and a later launch whose intent carries a "code"
 * extra trades that code for an access token in init(), after which checkProfile() fetches the
 * WeChat profile and posts it to the server. The Weibo path runs inside this activity through the
 * Umeng social SDK: OAuth, then platform info, then the server login call. Both successful paths
 * upload the JPush registration ID, set ResourceTaker flags, finish this activity and open
 * UserInfoActivity when the server reports a new user. init() is called from onResume, so
 * listeners are bound and the "code" extra is checked again each time the activity comes to the
 * front.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.dev.wxapi.WXEntryActivity;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited state from _AbstractActivity: cQuery for view lookup and ajax calls,
 * sharedPreferences (assigned in onCreate) and UmengLog. Every failure path in the flows below
 * ends by hiding the loading animation and making layoutLogin visible again, so the user can
 * retry.
 */
public class LoginActivity extends _AbstractActivity {
    /**
     * Created and registered in onCreate, then read by init's click handlers, by checkProfile's
     * rebound handler and by the refresh-failure branch, so it must exist before the first
     * onResume.
     */
    private IWXAPI iwxapi;
    /**
     * Its config holds the Sina SSO handler set in the Weibo click handler; onActivityResult looks
     * that handler up through the same config, so both must use this one instance.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");
    /**
     * Shared between the asynchronous callbacks. In the Weibo flow it holds the Weibo token taken
     * from platform info; in the WeChat flow checkProfile reloads it from preferences before each
     * profile request.
     */
    private String accessToken;
    /**
     * Holds the Weibo uid in the Weibo flow and the WeChat openid in the WeChat flow; because it
     * is an instance field, a flow that starts later overwrites the value left by an earlier one.
     */
    private String openId;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The preferences must be open before init() runs, because init() reads "auth_token" from
        // them; onCreate always runs before the first onResume, which guarantees that order.
        sharedPreferences = getSharedPreferences("DishCamera", Context.MODE_PRIVATE);

        setContentView(R.layout.activity_login_v5);
        // The same string resource serves as the app id here and as the appid parameter in the
        // token and refresh URLs built further down, so all of these calls refer to one
        // registration.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));

        // The back button only finishes the activity; it does not cancel any request already in
        // flight, and those callbacks may still run later.
        cQuery.id(R.id.btnBack).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, not only on creation, so the layout choice follows whether WeChat
        // was installed or removed while the user was away, and the "code" extra of the launching
        // intent is checked again.
        init();
    }

    private void init() {
        // layour_login holds the WeChat entry and layout_weibo_only is its alternative; exactly
        // one of the two is visible, depending on whether the WeChat app is present right now.
        if (iwxapi.isWXAppInstalled()) {
            cQuery.id(R.id.layour_login).visible();
            cQuery.id(R.id.layout_weibo_only).gone();
        } else {
            cQuery.id(R.id.layour_login).gone();
            cQuery.id(R.id.layout_weibo_only).visible();
        }

        cQuery.id(R.id.btnLogin).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                MobclickAgent.onEvent(LoginActivity.this, "login_wechat_btn");
                // The install state is checked again at click time, because the app can be removed
                // between the last resume and the tap.
                if (iwxapi.isWXAppInstalled()) {
                    SendAuth.Req req = new SendAuth.Req();
                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                    // The state value comes from WXEntryActivity and is tagged "login", so the
                    // returned authorization can be matched to this request.
                    req.state = WXEntryActivity.state(LoginActivity.this, "login");
                    iwxapi.sendReq(req);

                    // The activity finishes right after sending and does not wait for the
                    // authorization; the code exchange below runs only when an intent brings a
                    // "code" extra.
                    finish();
                } else {
                    // Shown when WeChat is missing at tap time. Cancel only dismisses the dialog
                    // (its listener is empty); the second button opens a browser at a fixed
                    // download page.
                    new CustomPopupDialog(LoginActivity.this).
                            setContent(getString(R.string.login_wechat_popup_hint)).
                            setFirstButton(getString(R.string.text_cancel), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {

                                }
                            }).setSecondButton(getString(R.string.login_wechat_popup_install), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wechat.com/cgi-bin/readtemplate?t=market_redirect"));
                            startActivity(browserIntent);
                        }
                    }).show();
                }
            }
        });

        cQuery.id(R.id.btnWeiboLogin).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                MobclickAgent.onEvent(LoginActivity.this, "login_weibo_btn");
                // The Sina SSO handler must be set before doOauthVerify, because onActivityResult
                // later fetches it by request code from this same config to pass the SSO result
                // back to the SDK.
                mController.getConfig().setSsoHandler(new SinaSsoHandler());
                final SocializeConfig config = mController.getConfig();
                // Adds a follow entry for SINA with a fixed account id to the shared config before
                // authorization begins.
                config.addFollow(SHARE_MEDIA.SINA, "3905022805");
                mController.doOauthVerify(LoginActivity.this, SHARE_MEDIA.SINA,
                        new SocializeListeners.UMAuthListener() {

                            @Override
                            public void onError(
                                    SocializeException e,
                                    SHARE_MEDIA platform) {
                                // On an OAuth error the login buttons come back; no loading
                                // animation has been shown at this stage, so nothing has to be
                                // hidden.
                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                            }

                            @Override
                            public void onComplete(Bundle value,
                                                   SHARE_MEDIA platform) {
                                // Authorization counts as successful only when the result bundle
                                // carries a non-empty "uid"; a null bundle or an empty uid takes
                                // the else branch, which shows the buttons again.
                                if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                                    cQuery.id(R.id.layoutLogin).visibility(View.GONE);
                                    // The buttons are hidden and the spinner started before the
                                    // profile request, so the user cannot start a second login
                                    // while this one is running.
                                    showLoadingChrysanthemum();

                                    mController.getPlatformInfo(LoginActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

                                        @Override
                                        public void onStart() {

                                        }

                                        @Override
                                        public void onComplete(int status, Map<String, Object> info) {
                                            // Only HTTP-style status 200 with a non-null map is
                                            // accepted; any other status is logged, and the UI is
                                            // reset at the else branch.
                                            if (status == 200 && info != null) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                                final UserInfo userInfo = new UserInfo();

                                                // Picks known keys out of the Weibo profile map and
                                                // ignores all others. If "access_token" or "uid" is
                                                // absent, the fields keep their earlier values. For
                                                // gender, the string "1" gives 1 and anything else
                                                // gives 0, so "2" or "0" both store 0.
                                                Set<String> keys = info.keySet();
                                                for (String key : keys) {
                                                    if (key.equals("access_token")) {
                                                        accessToken = info.get(key).toString();
                                                        editor.putString("weibo_token", info.get(key).toString());
                                                    } else if (key.equals("uid")) {
                                                        openId = info.get(key).toString();
                                                        editor.putString("weibo_uid", info.get(key).toString());
                                                    } else if (key.equals("screen_name")) {
                                                        userInfo.nickname = info.get(key).toString();
                                                    } else if (key.equals("profile_image_url")) {
                                                        userInfo.avatar = info.get(key).toString();
                                                    } else if (key.equals("gender")) {
                                                        userInfo.gender = info.get(key).toString().equals("1") ? 1 : 0;
                                                    } else if (key.equals("screen_name")) {
                                                        userInfo.nickname = info.get(key).toString();
                                                    }
                                                }

                                                // The Weibo token and uid are committed before the
                                                // server call, so they remain in preferences even
                                                // when the server login fails afterwards.
                                                editor.commit();

                                                // The server login request carries the Weibo token
                                                // and uid together with the app version, the flavor
                                                // name and fixed platform and app tags.
                                                Map<String, Object> params = new HashMap<String, Object>();

                                                params.put("access_token", accessToken);
                                                params.put("weibo_uid", openId);
                                                params.put("version", getString(R.string.app_version));
                                                params.put("platform", "android");
                                                params.put("app_source", getString(R.string.productFlavors));
                                                params.put("app", "yy");

                                                Log.i(this.getClass().getName(), "do login to API server: openid=" + openId);
                                                Log.i(this.getClass().getName(), "api server : " + ResourceTaker.getWeiboLoginURL());
                                                // Because a params map is passed, the request goes
                                                // out with those fields as its form body, and the
                                                // server response is parsed as a JSONObject.
                                                cQuery.ajax(ResourceTaker.getWeiboLoginURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){

                                                    @Override
                                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                                        Log.i(this.getClass().getName(), "result from Login, status: " + status.getCode());

                                                        // A null object means the request failed or the body
                                                        // was not valid JSON; that case resets the UI at the
                                                        // else branch.
                                                        if(object != null){
                                                            // Any missing required key makes getString or getInt
                                                            // throw; the broad catch below then hides the
                                                            // spinner and shows the buttons, with no session
                                                            // stored.
                                                            try {
                                                                ResourceTaker.UPYUN_KEY = object.getString("upyun_key");
                                                                ResourceTaker.PAGE_SIZE = object.getInt("page_size");
                                                                userInfo.authToken = object.getString("auth_token");
                                                                userInfo.userId = object.getInt("id");
                                                                // "phone" is the only optional field here; when it
                                                                // is absent an empty string is stored, never null.
                                                                userInfo.phone = object.has("phone")? object.getString("phone"):"";
                                                                userInfo.isOpenPhone = object.getInt("is_open_phone");
                                                                userInfo.isOpenPosts = object.getInt("is_open_posts");
                                                                userInfo.userExperience = object.getInt("user_exp");
                                                                userInfo.wechatLogin = false;
                                                                userInfo.weiboLogin = true;

                                                                // From this point on, the rest of the app sees the
                                                                // new user through the static
                                                                // ResourceTaker.userInfo, even before the
                                                                // preferences are written.
                                                                ResourceTaker.userInfo = userInfo;

                                                                // Writes the whole session to preferences so it
                                                                // survives a restart. The key names, "gemder"
                                                                // included, must match whatever code reads them
                                                                // back.
                                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                                editor.putString("upyun_key", ResourceTaker.UPYUN_KEY);
                                                                editor.putInt("page_size", ResourceTaker.PAGE_SIZE);
                                                                editor.putString("auth_token", ResourceTaker.userInfo.authToken);
                                                                editor.putInt("user_id", userInfo.userId);
                                                                editor.putString("nickname", userInfo.nickname);
                                                                editor.putInt("gemder", userInfo.gender);
                                                                editor.putString("avatar", userInfo.avatar);
                                                                editor.putString("phone", userInfo.phone);
                                                                editor.putInt("is_open_phone", userInfo.isOpenPhone);
                                                                editor.putInt("is_open_posts", userInfo.isOpenPosts);
                                                                editor.putBoolean("wechat_login", true);
                                                                editor.putInt("mine_exp", ResourceTaker.userInfo.userExperience);
                                                                editor.commit();
                                                                // Set only after the commit, so a reader that sees
                                                                // this flag also finds the stored session.
                                                                ResourceTaker.BACK_FROM_LOGIN = true;

                                                                // When the server reports a bound WeChat account,
                                                                // "open_id" gets a placeholder value. getBoolean
                                                                // throws if the key is missing, and because this
                                                                // happens after the commit above, the saved session
                                                                // stays in place even though the catch block shows
                                                                // the buttons again.
                                                                if(object.getBoolean("weixin_bound")) {
                                                                    editor.putString("open_id", "weibo_login");
                                                                    editor.commit();
                                                                }

                                                                // The second request links the new auth token to
                                                                // this device's JPush registration ID and device id.
                                                                // getDeviceId needs phone-state permission; a
                                                                // SecurityException from it is caught by the
                                                                // Exception handler below.
                                                                Map<String, Object> params = new HashMap<String, Object>();
                                                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                                                params.put("push_token", JPushInterface.getRegistrationID(LoginActivity.this));
                                                                params.put("udid", ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                                                                params.put("platform", "android");
                                                                params.put("app", "yy");

                                                                Log.i(this.getClass().getName(), "reg ID = " + JPushInterface.getRegistrationID(LoginActivity.this));

                                                                // Nothing waits for the push-token upload and its
                                                                // response is ignored; the login counts as done
                                                                // whether or not this call succeeds.
                                                                cQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){

                                                                    @Override
                                                                    public void callback(String url, JSONObject object, AjaxStatus status) {
                                                                    }
                                                                });

                                                                // finish() comes before startActivity, and that
                                                                // still works: the new activity is launched and this
                                                                // one is removed once it is finished.
                                                                hideLoadingChrysanthemum();
                                                                finish();

                                                                ResourceTaker.DO_LOG_IN = true;

                                                                // is_new_user is required. New users go to
                                                                // UserInfoActivity with "from_weibo" and get the
                                                                // register event; returning users get only the login
                                                                // event.
                                                                if(object.getBoolean("is_new_user")) {
                                                                    ResourceTaker.IS_NEW_USER = true;
                                                                    startActivity(new Intent(LoginActivity.this, UserInfoActivity.class).putExtra("from_weibo", true));
                                                                    UmengLog("register_weibo_btn");
                                                                } else {
                                                                    UmengLog("login_weibo_btn");
                                                                }
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                                hideLoadingChrysanthemum();
                                                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                                            }
                                                        } else {
                                                            hideLoadingChrysanthemum();
                                                            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                                        }

                                                    }});
                                            } else {
                                                // Logs the failing status code before resetting the
                                                // UI.
                                                Log.d("TestData", "发生错误：" + status);
                                                hideLoadingChrysanthemum();
                                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                } else {
                                    cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                }
                            }

                            // A cancelled authorization changes nothing; layoutLogin keeps
                            // whatever visibility it had.
                            @Override
                            public void onCancel(SHARE_MEDIA platform) {

                            }

                            @Override
                            public void onStart(SHARE_MEDIA platform) {
                            }
                        });
            }
        });

        // A non-null "code" extra means WeChat authorization has already happened and this launch
        // must finish it. Without the extra, the buttons are simply shown.
        String code = getIntent().getStringExtra("code");
        // Logs only whether an auth token is stored, never the token itself.
        Log.d("login", "get auth token " + (sharedPreferences.getString("auth_token", null) != null));

        if(code != null) {
            showLoadingChrysanthemum();
            // Builds the authorization-code exchange URL from the WeChat API base, the app id, the
            // app key and the received code; grant_type is fixed to authorization_code.
            String url = getString(R.string.wechat_api) + "/sns/oauth2/access_token?appid=" + getString(R.string.wechat_id) +
                    "&secret=" + getString(R.string.wechat_key) +
                    "&code=" + code +
                    "&grant_type=authorization_code";

            Log.i(this.getClass().getName(), "do wx accesstoken");

            // No params map is passed, so this is a plain GET; the JSON reply either has token
            // fields or an "errcode".
            cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
                @Override
                public void callback(String url, JSONObject json, AjaxStatus status) {
                    Log.i(this.getClass().getName(), "get result :" + status.getError() + ", " + status.getCode());
                    if(json != null) {
                        Log.i(this.getClass().getName(), "wx auth result received");

                        // The presence of "errcode" alone separates an error reply from a success
                        // reply; the value of that code is not looked at here.
                        if (!json.has("errcode")) {
                            try {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("access_token", json.getString("access_token"));
                                editor.putString("refresh_token", json.getString("refresh_token"));
                                editor.putString("open_id", json.getString("openid"));
                                // Stores an absolute expiry in milliseconds: an expires_in of 7200
                                // adds 7,200,000 ms to the current time. The multiplication is
                                // done in int, so it stays exact only up to 2,147,483 seconds.
                                editor.putLong("expire_time", (new Date().getTime()) + (json.getInt("expires_in") * 1000));
                                editor.commit();

                                // checkProfile reads the token and openid back from preferences,
                                // so the commit on the line above must come first.
                                checkProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                hideLoadingChrysanthemum();
                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                            }

                        } else {
                            // On an errcode reply, Retry only shows the login buttons again so the
                            // user can start over, and Cancel finishes the activity.
                            new CustomPopupDialog(LoginActivity.this).
                                    setContent(R.string.login_no_network).
                                    setFirstButton(R.string.text_retry, new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view) {
                                            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                        }
                                    }).setSecondButton(R.string.text_cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            }).show();
                        }
                    } else {
                        // A null reply, such as a network failure or an unparseable body, stops
                        // the spinner and shows the buttons.
                        hideLoadingChrysanthemum();
                        cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // No code was passed, so this is an ordinary launch and the login buttons are shown
            // right away.
            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
        }

        // Phone login hands off to PhoneLoginActivity and finishes this activity, so going back
        // from there does not return here.
        cQuery.id(R.id.btnPhoneLogin).clicked(new View.OnClickListener() {
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, PhoneLoginActivity.class));
                finish();
            }
        });

        // The city list is parsed again on every resume; any exception is only printed, so a
        // failure here never blocks login.
        try {
            Log.d("parse city", "start to get city");
            Utils.parseCityList(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling, which would also finish the
        // activity, so pressing back always closes the login screen.
        finish();

        super.onBackPressed();
    }

    /**
     * Fetches the WeChat user profile with the stored token and posts it to the API server. It may
     * call itself again once a token refresh succeeds, and it also covers the server's result
     * codes: success, a server-side refusal, and any other code.
     */
    private void checkProfile() {
        showLoadingChrysanthemum();

        // Reads the token and openid from preferences instead of taking parameters; the exchange
        // in init() and the refresh path below must therefore commit them before calling here.
        accessToken = sharedPreferences.getString("access_token", null);
        openId =sharedPreferences.getString("open_id", null);

        final String url = getString(R.string.wechat_api) + "/sns/userinfo?access_token=" + accessToken + "&openid=" + openId;

        Log.i(this.getClass().getName(), "wx profile request: openid=" + openId);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>(){
            @Override
            public void callback(String url, JSONObject json, AjaxStatus status) {
                if(json != null) {
                    Log.i(this.getClass().getName(), "wx profile result : " + json.toString());

                    try {
                        // Without "errcode" the reply counts as a profile. "unionid", "sex",
                        // "headimgurl" and "nickname" are all required, and a missing one throws
                        // into the outer catch, which resets the UI.
                        if(!json.has("errcode")) {
                            Map<String, Object> params = new HashMap<String, Object>();

                            params.put("access_token", accessToken);
                            params.put("openid", openId);
                            params.put("unionid", json.getString("unionid"));
                            // WeChat's numeric "sex" value goes to the server unchanged; it is
                            // only mapped to 1 or 0 later, for the local UserInfo.
                            params.put("gender", json.getInt("sex"));
                            params.put("avatar", json.getString("headimgurl"));
                            params.put("nickname", json.getString("nickname"));
                            params.put("version", getString(R.string.app_version));
                            params.put("app_source", getString(R.string.productFlavors));
                            params.put("platform", "android");
                            params.put("app", "yy");

                            Log.i(this.getClass().getName(), "do login to API server: openid=" + openId + ", unionid=" + json.getString("unionid"));
                            Log.i(this.getClass().getName(), "do login to API server: gender=" + json.getString("sex") + ", avatar=" + json.getString("headimgurl") + ", nickname=" + json.getString("nickname"));
                            Log.i(this.getClass().getName(), "api server : " + ResourceTaker.getWeiXinLoginURL());
                            // The server login carries the WeChat token, openid, unionid and
                            // profile data, and the response is dispatched on its "result_code".
                            cQuery.ajax(ResourceTaker.getWeiXinLoginURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){

                                @Override
                                public void callback(String url, JSONObject object, AjaxStatus status) {
                                    Log.i(this.getClass().getName(), "result from Login, status: " + status.getCode());

                                    if(object != null){
                                        try {
                                            // A result_code of 1 means success. -2 shows the
                                            // server's error_msg and finishes on OK. Any other
                                            // value rebinds the WeChat button and shows the
                                            // buttons again.
                                            if(object.getInt("result_code") == 1) {
                                                ResourceTaker.UPYUN_KEY = object.getString("upyun_key");
                                                ResourceTaker.PAGE_SIZE = object.getInt("page_size");

                                                final UserInfo userInfo = new UserInfo();
                                                userInfo.authToken = object.getString("auth_token");
                                                userInfo.userId = object.getInt("id");
                                                // The nickname, gender and avatar come from the
                                                // WeChat profile reply (json), not from the server
                                                // reply (object); the outer json stays reachable in
                                                // this nested callback.
                                                userInfo.nickname = json.getString("nickname");
                                                // A sex of 1 maps to 1, and every other value, 2 or
                                                // 0 for example, maps to 0, the same encoding the
                                                // Weibo path uses.
                                                userInfo.gender = json.getInt("sex") == 1 ? 1 : 0;
                                                userInfo.avatar = json.getString("headimgurl");
                                                userInfo.phone = object.has("phone")? object.getString("phone"):"";
                                                userInfo.isOpenPhone = object.getInt("is_open_phone");
                                                userInfo.isOpenPosts = object.getInt("is_open_posts");
                                                userInfo.wechatLogin = true;
                                                userInfo.weiboLogin = false;
                                                userInfo.userExperience = object.getInt("user_exp");

                                                ResourceTaker.userInfo = userInfo;

                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                editor.putString("upyun_key", ResourceTaker.UPYUN_KEY);
                                                editor.putInt("page_size", ResourceTaker.PAGE_SIZE);
                                                editor.putString("auth_token", ResourceTaker.userInfo.authToken);
                                                editor.putInt("user_id", userInfo.userId);
                                                editor.putString("nickname", userInfo.nickname);
                                                editor.putInt("gemder", userInfo.gender);
                                                editor.putString("avatar", userInfo.avatar);
                                                editor.putString("phone", userInfo.phone);
                                                editor.putInt("is_open_phone", userInfo.isOpenPhone);
                                                editor.putInt("is_open_posts", userInfo.isOpenPosts);
                                                editor.putBoolean("wechat_login", true);

                                                // Analytics attributes for the WeChat login event:
                                                // the server user id and the stored openid, with an
                                                // empty string when no openid is stored.
                                                HashMap<String, String> umengValue = new HashMap<String, String>();
                                                umengValue.put("userid", userInfo.userId + "");
                                                umengValue.put("openid", sharedPreferences.getString("open_id", ""));

                                                ResourceTaker.BACK_FROM_LOGIN = true;

                                                // weibo_id is required. A non-blank value means a
                                                // Weibo account is bound, and "weibo_uid" gets a
                                                // placeholder. If the key is missing the
                                                // JSONException lands before the commit below, so
                                                // ResourceTaker already holds the user while
                                                // preferences stay unchanged.
                                                if(!object.getString("weibo_id").trim().equals("")) {
                                                    editor.putString("weibo_uid", "weixin_login");
                                                }

                                                editor.putInt("mine_exp", ResourceTaker.userInfo.userExperience);

                                                // One commit writes the whole WeChat session, unlike
                                                // the Weibo path, which commits in several steps.
                                                editor.commit();

                                                // This event fires only after a successful server
                                                // login, and it is separate from the register and
                                                // login events logged through UmengLog below.
                                                MobclickAgent.onEvent(LoginActivity.this, "WeChatLogin", umengValue);

                                                Map<String, Object> params = new HashMap<String, Object>();
                                                params.put("auth_token", ResourceTaker.userInfo.authToken);
                                                params.put("push_token", JPushInterface.getRegistrationID(LoginActivity.this));
                                                params.put("udid", ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId());
                                                params.put("platform", "android");
                                                params.put("app", "yy");

                                                Log.i(this.getClass().getName(), "reg ID = " + JPushInterface.getRegistrationID(LoginActivity.this));

                                                // Same fire-and-forget push-token upload as in the
                                                // Weibo path; its response is ignored.
                                                cQuery.ajax(ResourceTaker.getUploadPushTokenURL(), params, JSONObject.class, new AjaxCallback<JSONObject>(){

                                                    @Override
                                                    public void callback(String url, JSONObject object, AjaxStatus status) {

                                                    }
                                                });

                                                hideLoadingChrysanthemum();
                                                finish();

                                                ResourceTaker.DO_LOG_IN = true;

                                                // is_new_user decides the next screen:
                                                // UserInfoActivity with "from_wechat" for new users,
                                                // or nothing more than the analytics event for
                                                // returning ones.
                                                if(object.getBoolean("is_new_user")) {
                                                    ResourceTaker.IS_NEW_USER = true;
                                                    startActivity(new Intent(LoginActivity.this, UserInfoActivity.class).putExtra("from_wechat", true));

                                                    UmengLog("register_wechat_btn");
                                                } else {
                                                    UmengLog("login_wechat_btn");
                                                }
                                            } else if(object.getInt("result_code") == -2) {
                                                // The dialog text comes from the server's error_msg,
                                                // and its only button closes the login screen.
                                                new CustomPopupDialog(LoginActivity.this).
                                                        setContent(object.getString("error_msg")).
                                                        setFirstButton(R.string.ok, new View.OnClickListener() {

                                                            @Override
                                                            public void onClick(View view) {
                                                                finish();
                                                            }
                                                        }).show();
                                            } else {
                                                // For any other result code, the WeChat button gets
                                                // a handler that matches the one from init() but
                                                // does not log the analytics event, and the buttons
                                                // are shown so the user can retry.
                                                cQuery.id(R.id.btnLogin).clicked(new View.OnClickListener() {
                                                    public void onClick(View view) {
                                                        if (iwxapi.isWXAppInstalled()) {
                                                            SendAuth.Req req = new SendAuth.Req();
                                                            req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                                                            req.state = WXEntryActivity.state(LoginActivity.this, "login");
                                                            iwxapi.sendReq(req);

                                                            finish();
                                                        } else {
                                                            new CustomPopupDialog(LoginActivity.this).
                                                                    setContent(getString(R.string.login_wechat_popup_hint)).
                                                                    setFirstButton(getString(R.string.text_cancel), new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View view) {

                                                                        }
                                                                    }).setSecondButton(getString(R.string.login_wechat_popup_install), new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View view) {
                                                                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.wechat.com/cgi-bin/readtemplate?t=market_redirect"));
                                                                    startActivity(browserIntent);
                                                                }
                                                            }).show();
                                                        }
                                                    }
                                                });

                                                hideLoadingChrysanthemum();
                                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            hideLoadingChrysanthemum();
                                            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                        }
                                    } else {
                                        hideLoadingChrysanthemum();
                                        cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                    }
                                }});
                        } else {
                            // An errcode in the profile reply is logged in full. Only the two
                            // codes checked next start a token refresh; any other errcode stops
                            // here.
                            Log.w(this.getClass().getName(), "wx error: " + json.toString());
                            // refresh access token
                            if(json.getInt("errcode") == 42001 || json.getInt("errcode") == 40001) {
                                // Uses the stored refresh token; if none is stored, the
                                // concatenation inserts the text "null".
                                String refreshUrl = getString(R.string.wechat_api) + "/sns/oauth2/refresh_token?appid=" + getString(R.string.wechat_id) +
                                        "&refresh_token=" + sharedPreferences.getString("refresh_token", null) +
                                        "&grant_type=refresh_token";
                                // A null reply to the refresh request falls through silently; only
                                // a JSON reply is handled.
                                cQuery.ajax(refreshUrl, JSONObject.class, new AjaxCallback<JSONObject>(){
                                    public void callback(String url, JSONObject json, AjaxStatus status) {
                                        if(json != null) {
                                            Log.i(this.getClass().getName(), "wx refresh result received");
                                            try {
                                                // A successful refresh stores the new tokens and
                                                // expiry just like the first exchange, then calls
                                                // checkProfile again with the fresh token.
                                                if (!json.has("errcode")) {
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString("access_token", json.getString("access_token"));
                                                    editor.putString("refresh_token", json.getString("refresh_token"));
                                                    editor.putString("open_id", json.getString("openid"));
                                                    editor.putLong("expire_time", (new Date().getTime()) + (json.getInt("expires_in") * 1000));
                                                    editor.commit();

                                                    checkProfile();
                                                } else {
                                                    // A failed refresh clears the stored auth token and
                                                    // starts a new WeChat authorization from scratch,
                                                    // finishing this activity just as the login button
                                                    // does.
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString("auth_token", null);
                                                    editor.commit();

                                                    SendAuth.Req req = new SendAuth.Req();
                                                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                                                    req.state = WXEntryActivity.state(LoginActivity.this, "login");
                                                    iwxapi.sendReq(req);

                                                    finish();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                hideLoadingChrysanthemum();
                                                cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                                            }
                                        }

                                    }
                                });
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        hideLoadingChrysanthemum();
                        cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                    }
                } else {
                    hideLoadingChrysanthemum();
                    cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                }

            }
        });
    }

    /**
     * The loading indicator is the background of imgChrysanthemum, which must be an
     * AnimationDrawable; any other drawable makes the cast throw ClassCastException.
     */
    public void showLoadingChrysanthemum() {
        ImageView image = (ImageView) findViewById(R.id.imgChrysanthemum);
        image.setVisibility(View.VISIBLE);
        // Starting the animation is what makes the frames run; making the view visible alone would
        // show a single static frame.
        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
        assert anim != null;
        anim.start();
    }

    /**
     * The counterpart of showLoadingChrysanthemum: it hides the view and stops the frame
     * animation. Calling it while the indicator is already hidden has no further visible effect.
     */
    public void hideLoadingChrysanthemum() {
        ImageView image = (ImageView) findViewById(R.id.imgChrysanthemum);
        image.setVisibility(View.GONE);
        AnimationDrawable anim = (AnimationDrawable) image.getBackground();
        assert anim != null;
        anim.stop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Sina SSO login returns its result through this activity. The handler registered
        // under this request code receives it, which completes doOauthVerify; for other request
        // codes the lookup gives null and nothing is forwarded.
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(
                requestCode);
        if (ssoHandler != null) {
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }
}
