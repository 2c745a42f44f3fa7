/*
 * Shows the signed-in user's account page, where WeChat and Weibo accounts can be bound or unbound
 * and the phone, profile and avatar screens can be opened. init reads the stored open_id and
 * weibo_uid preferences to choose each row's label, icon and click action, and it runs again with
 * reload true after each successful bind or unbind so the rows match the new preference values. A
 * WeChat bind sends the SDK auth request and closes this screen. When the activity is created with
 * a "code" extra, init exchanges that code for tokens and stores them, then checkProfile fetches
 * the WeChat profile and posts the binding to the app server. Weibo binding goes through the Umeng
 * social SDK, and onResume refreshes the phone, avatar and nickname views from the shared
 * ResourceTaker.userInfo object.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.ImageOptions;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util.CustomPopupDialog;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.dev.wxapi.WXEntryActivity;
import com.drameto.snack.taker.ResourceTaker;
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
 * Relies on the sharedPreferences and cQuery members inherited from the base activity, which
 * nearly every method here reads or writes.
 */
public class PersonalInfoActivity extends _AbstractActivity {
	
    /**
     * Created again and re-registered with the app id on every init call; used both by the WeChat
     * row's bind action and by the re-authorization path in checkProfile.
     */
    private IWXAPI iwxapi;
    /**
     * Umeng social controller; its config holds the Sina SSO handler that onActivityResult looks
     * up by request code.
     */
    private UMSocialService mController = UMServiceFactory.getUMSocialService("com.umeng.login");

    /**
     * Set by init from whether open_id is stored; together with hasWeibo and the phone number it
     * decides, at the end of init, whether an unbind action is withdrawn.
     */
    private boolean hasWechat = false;
    private boolean hasWeibo = false;
    /**
     * Filled from the Weibo platform info map and sent to the Weibo binding endpoint; keeps its
     * earlier value, or null, if the map has no access_token key.
     */
    private String accessToken;
    /**
     * Holds the Weibo uid despite its name; checkProfile declares its own local openId, which
     * shadows this field.
     */
    private String openId;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_info);
		
		// The back button only closes the screen; no result is set.
		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		
        // reload false lets init handle a "code" intent extra, which happens only here on
        // creation.
        init(false);
	}

    /**
     * Builds both binding rows from preferences and wires their click actions. reload true skips
     * the "code" exchange, so re-running init after a bind or unbind does not resend the same
     * authorization code. Each call replaces the row listeners set by the previous call.
     */
    private void init(boolean reload) {
        // The third argument turns on the SDK's signature check; the app id must be registered
        // before sendReq is used.
        iwxapi = WXAPIFactory.createWXAPI(this, getString(R.string.wechat_id), true);
        iwxapi.registerApp(getString(R.string.wechat_id));

        // A missing open_id preference means WeChat is not bound, so the row shows the unbound
        // text and icon and a click starts authorization.
        if (sharedPreferences.getString("open_id", null) == null) {
            hasWechat = false;
            cQuery.id(R.id.txtWechatBindingStatus).text("未绑定");
            cQuery.id(R.id.txtWechatBinding).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.wechat_unbound, 0, 0, 0);
            cQuery.id(R.id.layoutWechatBinding).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // No auth request can be sent without the WeChat app installed, so a dialog
                    // offers a link to install it instead.
                    if (iwxapi.isWXAppInstalled()) {
                        SendAuth.Req req = new SendAuth.Req();
                        // Same scope and state as the re-authorization request in checkProfile;
                        // the state string comes from WXEntryActivity.state with a "binding" tag.
                        req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                        req.state = WXEntryActivity.state(PersonalInfoActivity.this, "binding");
                        iwxapi.sendReq(req);
                        // This screen closes right after sending the request; init only uses an
                        // authorization code that arrives as the "code" extra of a new launch.
                        finish();
                    } else {
                        new CustomPopupDialog(PersonalInfoActivity.this)
                                .setContent(getString(R.string.login_wechat_popup_hint))
                                .setFirstButton(getString(R.string.text_cancel), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Cancel does nothing beyond whatever the dialog itself
                                        // does when a button is clicked.
                                        return;
                                    }
                                }).setSecondButton(getString(R.string.login_wechat_popup_install), new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String url = "http://www.wechat.com/cgi-bin/readtemplate?t=market_redirect";
                                // Opens the download redirect page in whichever app handles
                                // ACTION_VIEW for that URL.
                                Intent browserIntent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url));
                                startActivity(browserIntent);
                            }
                        }).show();


                    }
                }
            });
        } else {
            // A stored open_id means WeChat is bound, so the row offers unbinding behind a
            // confirmation dialog.
            hasWechat = true;
            cQuery.id(R.id.txtWechatBindingStatus).text("解绑");
            cQuery.id(R.id.txtWechatBinding).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.binding_wechat_logo, 0, 0, 0);
            cQuery.id(R.id.layoutWechatBinding).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CustomPopupDialog(PersonalInfoActivity.this)
                            .setContent("点击确定解绑你的微信帐号")
                            .setFirstButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    return;
                                }
                            }).setSecondButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Records the unbind event for analytics before the request is sent.
                            UmengLog("mine_info_wechat_unbind");
                            showLoadingDialog();

                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("auth_token", ResourceTaker.userInfo.authToken);

                            // The server identifies the WeChat account by the stored open_id,
                            // which was non-null when this row was built.
                            params.put("openid", sharedPreferences.getString("open_id", null));

                            // The endpoint comes from ResourceTaker; the user's auth_token is
                            // posted with the open_id.
                            cQuery.ajax(ResourceTaker.getUnbundlingWechatURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

                                @Override
                                public void callback(String url, JSONObject object,
                                                     AjaxStatus status) {
                                    // status.getCode() is the HTTP status from AQuery, and object
                                    // is null when the request or the JSON parse fails.
                                    Log.i(getClass().getName(),
                                            "result from Login: " + object
                                                    + ", status: " + status.getCode());
                                    // The loading dialog is hidden before the result is checked,
                                    // so every outcome, including a null body, stops the spinner.
                                    hideLoadingDialog();
                                    // A null body is ignored: the row keeps its bound state and no
                                    // error is shown.
                                    if (object != null) {
                                        try {
                                            // result_code 1 counts as success; any other value
                                            // shows the server's error_msg and closes the screen
                                            // on OK.
                                            if (object.getInt("result_code") == 1) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                                // All WeChat token preferences are cleared. open_id
                                                // becoming null is what makes the next init show the
                                                // unbound state.
                                                editor.putString("access_token", null);
                                                editor.putString("refresh_token", null);
                                                editor.putString("open_id", null);
                                                editor.putLong("expire_time", 0);
                                                editor.commit();

                                                // Brings the in-memory user in line with the cleared
                                                // preferences before the rows are rebuilt.
                                                ResourceTaker.userInfo.wechatLogin = false;
                                                init(true);
                                            } else {
                                                new CustomPopupDialog(PersonalInfoActivity.this)
                                                        .setContent(object.getString("error_msg"))
                                                        .setFirstButton(R.string.ok, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                finish();
                                                            }
                                                        }).show();
                                            }

                                        } catch (JSONException e) {
                                            // A missing result_code or error_msg only prints the
                                            // stack trace and leaves the screen as it is.
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        }
                    }).show();

                }
            });


        }
        // Runs only on creation with a "code" extra. The code is exchanged for tokens directly
        // against the WeChat API, using the app id and key from resources.
        if (getIntent().getStringExtra("code") != null && !reload) {
            showLoadingDialog();
            String url = getString(R.string.wechat_api) + "/sns/oauth2/access_token?appid=" + getString(R.string.wechat_id) +
                    "&secret=" + getString(R.string.wechat_key) + "&code=" + getIntent().getStringExtra("code") + "&grant_type=authorization_code";
            Log.i(getClass().getName(), "do wx accesstoken");
            // The loading dialog shown above stays up through this request, the profile request
            // and the server binding until one of them hides it.
            cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

                @Override
                public void callback(String url, JSONObject json,
                                     AjaxStatus status) {
                    Log.i(getClass().getName(), "get result :"
                            + status.getError() + ", " + status.getCode());
                    if (json != null) {
                        Log.i(getClass().getName(), "wx auth result received");
                        // The WeChat API reports failures with an errcode field, so the absence of
                        // that field is the success test.
                        if (!json.has("errcode")) {
                            try {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("access_token", json.getString("access_token"));
                                editor.putString("refresh_token", json.getString("refresh_token"));
                                editor.putString("open_id", json.getString("openid"));
                                // expire_time is an absolute epoch time in milliseconds; for
                                // example, expires_in 7200 at a current time of 1,000,000 ms gives
                                // 1,000,000 + 7,200,000 = 8,200,000.
                                editor.putLong("expire_time", new Date().getTime() + json.getInt("expires_in") * 1000);
                                // The commit must come before checkProfile, which reads
                                // access_token and open_id back from preferences.
                                editor.commit();

                                // Continues the bind: fetch the profile, then register the binding
                                // on the app server.
                                checkProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // Any errcode shows the no-network dialog. Retry makes the
                            // btnWeChatBinding view visible, and cancel closes the screen.
                            new CustomPopupDialog(PersonalInfoActivity.this)
                                    .setContent(R.string.login_no_network)
                                    .setFirstButton(R.string.text_retry, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            cQuery.id(R.id.btnWeChatBinding).visibility(View.VISIBLE);
                                        }
                                    }).setSecondButton(R.string.text_cancel, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    finish();
                                }
                            }).show();
                        }
                    }

                }
            });
        }

        // A missing weibo_uid means Weibo is unbound; a click runs Umeng OAuth for Sina and then
        // fetches the platform profile.
        if (sharedPreferences.getString("weibo_uid", null) == null) {
            hasWeibo = false;
            cQuery.id(R.id.txtWeiboBindingStatus).text("未绑定");
            cQuery.id(R.id.txtWeiboBinding).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.weibo_unbound, 0, 0, 0);
            cQuery.id(R.id.layoutWeiboBinding).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The SSO handler has to be set before doOauthVerify so that onActivityResult
                    // can find it by request code.
                    mController.getConfig().setSsoHandler(new SinaSsoHandler());

                    showLoadingDialog();
                    SocializeConfig config = mController.getConfig();  
                    // Adds a follow entry for the Sina platform to the same shared config.
                    config.addFollow(SHARE_MEDIA.SINA, "WEIBO_FOLLOW_UID");
                    mController.doOauthVerify(PersonalInfoActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMAuthListener() {

                        @Override
                        public void onStart(SHARE_MEDIA platform) {
                        }

                        @Override
                        public void onError(SocializeException e, SHARE_MEDIA platform) {
                            // On an auth error the spinner is hidden and layoutLogin is shown
                            // again; onComplete hides that view once a uid arrives.
                            hideLoadingDialog();
                            cQuery.id(R.id.layoutLogin).visibility(View.VISIBLE);
                        }

                        @Override
                        public void onComplete(Bundle value, SHARE_MEDIA platform) {
                            // A null bundle or an empty uid counts as failure and only hides the
                            // spinner.
                            if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
                                // uid不为空，获取用户信息
                                cQuery.id(R.id.layoutLogin).visibility(View.GONE);
                                // The second step asks the SDK for the Sina profile; all further
                                // work happens in its onComplete.
                                mController.getPlatformInfo(PersonalInfoActivity.this, SHARE_MEDIA.SINA, new SocializeListeners.UMDataListener() {

                                    @Override
                                    public void onStart() {

                                    }

                                    @Override
                                    public void onComplete(int status, Map<String, Object> info) {

                                        // Only status 200 with a non-null map goes on; anything
                                        // else logs the status and hides the spinner.
                                        if (status == 200 && info != null) {

                                            SharedPreferences.Editor editor = sharedPreferences.edit();

                                            Set<String> keys = info.keySet();
                                            // Each recognized key is copied either to preferences
                                            // (token, uid) or to the shared userInfo (name,
                                            // avatar, gender); other keys are ignored.
                                            for (final String key : keys) {
                                                if (key.equals("access_token")) {
                                                    accessToken = info.get(key).toString();
                                                    editor.putString("weibo_token", info.get(key).toString());
                                                } else if (key.equals("uid")) {
                                                    openId = info.get(key).toString();
                                                    editor.putString("weibo_uid", info.get(key).toString());
                                                } else if (key.equals("screen_name")) {
                                                    ResourceTaker.userInfo.nickname = info.get(key).toString();
                                                } else if (key.equals("profile_image_url")) {
                                                    ResourceTaker.userInfo.avatar = info.get(key).toString();
                                                } else if (key.equals("gender")) {
                                                    // A gender string of "1" maps to 1; any other value,
                                                    // for example "0" or "2", maps to 0.
                                                    ResourceTaker.userInfo.gender = info.get(key).toString().equals("1") ? 1 : 0;
                                                } else if (key.equals("screen_name")) {
                                                    ResourceTaker.userInfo.nickname = info.get(key).toString();
                                                }
                                            }
                                            // weibo_token and weibo_uid are committed here, before
                                            // the server replies, and the code below does not
                                            // clear them when the reply is a failure.
                                            editor.commit();

                                            Map<String, Object> params = new HashMap<String, Object>();
                                            params.put("access_token", accessToken);
                                            params.put("weibo_uid", openId);
                                            params.put("auth_token", ResourceTaker.userInfo.authToken);
                                            // The WeChat binding in checkProfile sends the same
                                            // app value.
                                            params.put("app", "yy");

                                            Log.i(getClass().getName(), "uid=" + openId);

                                            // Posts the Weibo token and uid together with the
                                            // user's auth_token to the binding endpoint.
                                            cQuery.ajax(ResourceTaker.getWeiboBindingURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

                                                @Override
                                                public void callback(String url, JSONObject object,
                                                                     AjaxStatus status) {
                                                    Log.i(getClass().getName(),
                                                            "result from Login: " + object
                                                                    + ", status: " + status.getCode());
                                                    if (object != null) {
                                                        try {
                                                            // On success, the Weibo profile values copied into
                                                            // userInfo above are saved, then the rows are
                                                            // rebuilt.
                                                            if (object.getInt("result_code") == 1) {
                                                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                                                editor.putString("nickname", ResourceTaker.userInfo.nickname);
                                                                // Gender is stored under the key "gemder", the same
                                                                // key the WeChat path writes.
                                                                editor.putInt("gemder", ResourceTaker.userInfo.gender);
                                                                editor.putString("avatar", ResourceTaker.userInfo.avatar);
                                                                editor.commit();
                                                                hideLoadingDialog();
                                                                init(true);
                                                            } else if (object.getInt("result_code") == -2) {
                                                                new CustomPopupDialog(PersonalInfoActivity.this)
                                                                        .setContent(object.getString("error_msg"))
                                                                        .setFirstButton(R.string.ok, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                init(true);
                                                                            }
                                                                        }).show();

                                                            } else {
                                                                // Any other code hides the spinner, shows error_msg,
                                                                // and on retry rebuilds the rows instead of
                                                                // repeating the OAuth step.
                                                                hideLoadingDialog();
                                                                new CustomPopupDialog(PersonalInfoActivity.this)
                                                                        .setContent(object.getString("error_msg"))
                                                                        .setFirstButton(R.string.text_retry, new View.OnClickListener() {
                                                                            @Override
                                                                            public void onClick(View view) {
                                                                                init(true);
                                                                            }
                                                                        }).show();

                                                            }

                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                    }

                                                }
                                            });


                                        } else {
                                            Log.d("TestData", "发生错误：" + status);
                                            hideLoadingDialog();
                                        }
                                    }
                                });
                            } else {
                                hideLoadingDialog();
                            }
                        }

                        @Override
                        public void onCancel(SHARE_MEDIA platform) {
                            // Cancelling the Weibo authorization only hides the spinner.
                            hideLoadingDialog();
                        }
                    });


                }
            });
        } else {
            // A bound Weibo account: a click asks for confirmation, then asks the server to remove
            // the binding for the stored uid.
            hasWeibo = true;
            cQuery.id(R.id.txtWeiboBindingStatus).text("解绑");
            cQuery.id(R.id.txtWeiboBinding).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.binding_weibo_logo, 0, 0, 0);
            cQuery.id(R.id.layoutWeiboBinding).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new CustomPopupDialog(PersonalInfoActivity.this)
                            .setContent("点击确定解绑你的微博帐号")
                            .setFirstButton("取消", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    return;
                                }
                            }).setSecondButton("确定", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            UmengLog("mine_info_weibo_unbind");
                            showLoadingDialog();

                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("auth_token", ResourceTaker.userInfo.authToken);

                            // The uid goes out under the key weibo_id here, while the binding
                            // request sends it as weibo_uid.
                            params.put("weibo_id", sharedPreferences.getString("weibo_uid", null));

                            cQuery.ajax(ResourceTaker.getUnbundlingWeiboURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

                                @Override
                                public void callback(String url, JSONObject object,
                                                     AjaxStatus status) {
                                    Log.i(getClass().getName(), "unbundling back");
                                    // As with the WeChat unbind, the spinner is hidden before the
                                    // reply is inspected.
                                    hideLoadingDialog();
                                    if (object != null) {
                                        try {
                                            // On success both Weibo preferences are cleared, so
                                            // the next init shows the row as unbound; other codes
                                            // show error_msg and close the screen on OK.
                                            if (object.getInt("result_code") == 1) {
                                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                                editor.putString("weibo_token", null);
                                                editor.putString("weibo_uid", null);
                                                editor.commit();

                                                init(true);
                                            } else {
                                                new CustomPopupDialog(PersonalInfoActivity.this)
                                                        .setContent(object.getString("error_msg"))
                                                        .setFirstButton(R.string.ok, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                finish();
                                                            }
                                                        }).show();
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        }
                    }).show();

                }
            });
        }

        // Bound again on each init; the profile screen is told through from_mine where it was
        // opened from.
        cQuery.id(R.id.layoutUserInfo).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PersonalInfoActivity.this, UserInfoActivity.class).putExtra("from_mine", true));
            }
        });
        // When exactly one of WeChat or Weibo is bound and the phone is null or blank, that
        // account's status text is hidden and its click listener removed, so it cannot be unbound.
        // Example: WeChat bound, Weibo not, phone "  " trims to empty, so the WeChat row stops
        // responding to clicks.
        if (hasWechat && !hasWeibo && (ResourceTaker.userInfo.phone == null || ResourceTaker.userInfo.phone.trim().equals(""))) {
            cQuery.id(R.id.txtWechatBindingStatus).invisible();
            // Passing null replaces the listener set earlier in this same call.
            cQuery.id(R.id.layoutWechatBinding).clicked(null);
        } else if (!hasWechat && hasWeibo && (ResourceTaker.userInfo.phone == null || ResourceTaker.userInfo.phone.trim().equals(""))) {
            cQuery.id(R.id.txtWeiboBindingStatus).invisible();
            cQuery.id(R.id.layoutWeiboBinding).clicked(null);
        }
    }
    
    /**
     * Umeng's Sina SSO delivers its result here. It is passed to the handler registered for that
     * request code; if none is registered, nothing is forwarded.
     */
    @Override  
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
        super.onActivityResult(requestCode, resultCode, data);  
        UMSsoHandler ssoHandler = mController.getConfig().getSsoHandler(requestCode) ;
        if(ssoHandler != null){
            ssoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    /**
     * Runs after onCreate and on every return, so changes made in the phone, profile or photo
     * screens show up here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // A non-blank phone shows the number with a change-number action; otherwise the row shows
        // a placeholder and opens phone binding.
        if (ResourceTaker.userInfo.phone != null && !ResourceTaker.userInfo.phone.trim().equals("")) {
            cQuery.id(R.id.txtPhone_hint1).text(ResourceTaker.userInfo.phone).getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_bounded, 0, 0, 0);
            cQuery.id(R.id.btnChange).text(getString(R.string.setting_change_phone_number)).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(PersonalInfoActivity.this, ChangeNumberStepOneActivity.class));
                }
            });
        } else {
            cQuery.id(R.id.txtPhone_hint1).text("手机帐号").getTextView().setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_unbound, 0, 0, 0);
            cQuery.id(R.id.btnChange).text("未绑定").clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // fromSetting tells the phone binding screen where it was opened from.
                    startActivity(new Intent(PersonalInfoActivity.this, PhoneBindingSimpleActivity.class).putExtra("fromSetting", true));
                }
            });
        }

        // A null avatar leaves the image view and its click action as they were.
        if (ResourceTaker.userInfo.avatar != null) {
            ImageOptions options = new ImageOptions();
            // round 66 asks AQuery to draw the image with a corner radius of 66.
            options.round = 66;
            String avatar = ResourceTaker.userInfo.avatar;
            // Asks for a sized variant of the URL. A URL ending in "/0" has its final 0 replaced
            // by 132, so ".../abc/0" becomes ".../abc/132"; any other URL gets "!132" appended, so
            // ".../a.jpg" becomes ".../a.jpg!132".
            if (avatar.endsWith("/0")) {
                avatar = avatar.substring(0, avatar.length() - 1) + "132";
            } else {
                avatar += "!132";
            }
            cQuery.id(R.id.imgAvatar).image(avatar, options).clicked(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The photo viewer gets the unmodified avatar URL, not the sized one shown
                    // here.
                    startActivity(new Intent(PersonalInfoActivity.this, PhotoViewActivity.class).putExtra("isAvatar", true)
                            .putExtra("avatar", ResourceTaker.userInfo.avatar));
                }
            });
        }

        // The nickname is refreshed on every resume, which picks up values set by the binding
        // flows.
        cQuery.id(R.id.txtNickName).text(ResourceTaker.userInfo.nickname);
    }

    /**
     * Second step of WeChat binding: reads the tokens stored by the code exchange, fetches the
     * WeChat profile, then posts access_token and openid to the app server. Only after the server
     * accepts do the profile's nickname, sex and headimgurl become the user's. Errcodes 42001 and
     * 40001 start a token refresh and a new checkProfile call; if the refresh fails, a new
     * authorization request is sent.
     */
    private void checkProfile() {
        // These locals shadow the accessToken and openId fields, so the Weibo values stored there
        // are left alone.
        final String accessToken = sharedPreferences.getString("access_token", null);
        final String openId = sharedPreferences.getString("open_id", null);

        String url = getString(R.string.wechat_api) + "/sns/userinfo?access_token=" + accessToken +
                "&openid=" + openId;

        Log.i(getClass().getName(), "wx profile request, openid: " + openId);
        cQuery.ajax(url, JSONObject.class, new AjaxCallback<JSONObject>() {

            @Override
            public void callback(String url, final JSONObject json,
                                 AjaxStatus status) {
                if (json != null) {

                    Log.i(getClass().getName(), "wx profile result : " + json.toString());
                    try {
                        // No errcode means the profile arrived; the analytics event is sent before
                        // the server binding is attempted.
                        if (!json.has("errcode")) {

                            HashMap<String, String> umengValue = new HashMap<String, String>();
                            umengValue.put("userid", ResourceTaker.userInfo.userId + "");
                            umengValue.put("openid", sharedPreferences.getString("open_id", ""));
                            // The openid sent to analytics is read again from preferences, with ""
                            // as the fallback.
                            MobclickAgent.onEvent(PersonalInfoActivity.this, "WeChatBinding", umengValue);

                            // bind the WeChat account on the API server
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("access_token", accessToken);
                            params.put("openid", openId);
                            params.put("auth_token", ResourceTaker.userInfo.authToken);
                            params.put("app", "yy");
                            Log.i(getClass().getName(), "do binding to API server: openid=" + openId);
                            // json, the outer profile reply, is final so this nested callback can
                            // read its fields once the server answers.
                            cQuery.ajax(ResourceTaker.getWeixinBindingURL(), params, JSONObject.class, new AjaxCallback<JSONObject>() {

                                @Override
                                public void callback(String url, JSONObject object,
                                                     AjaxStatus status) {
                                    Log.i(getClass().getName(),
                                            "result from Login: " + object
                                                    + ", status: " + status.getCode());
                                    if (object != null) {
                                        try {
                                            // Profile fields are applied only after the server
                                            // accepts the binding; then they are saved and the
                                            // rows are rebuilt.
                                            if (object.getInt("result_code") == 1) {
                                                ResourceTaker.userInfo.nickname = json.getString("nickname");
                                                // WeChat sex 1 maps to 1 and any other value, such
                                                // as 2 or 0, maps to 0, matching the Weibo gender
                                                // rule.
                                                ResourceTaker.userInfo.gender = (json.getInt("sex") == 1 ? 1 : 0);
                                                ResourceTaker.userInfo.avatar = json.getString("headimgurl");

                                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                                editor.putString("nickname", ResourceTaker.userInfo.nickname);
                                                editor.putInt("gemder", ResourceTaker.userInfo.gender);
                                                editor.putString("avatar", ResourceTaker.userInfo.avatar);
                                                editor.commit();
                                                hideLoadingDialog();
                                                init(true);
                                            } else if (object.getInt("result_code") == -2) {
                                                new CustomPopupDialog(PersonalInfoActivity.this)
                                                        .setContent(object.getString("error_msg"))
                                                        .setFirstButton(R.string.ok, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                finish();
                                                            }
                                                        }).show();

                                            } else {
                                                // Other codes hide the spinner and show error_msg;
                                                // retry only makes btnWeChatBinding visible and
                                                // sends nothing again.
                                                hideLoadingDialog();
                                                new CustomPopupDialog(PersonalInfoActivity.this)
                                                        .setContent(object.getString("error_msg"))
                                                        .setFirstButton(R.string.text_retry, new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View view) {
                                                                cQuery.id(R.id.btnWeChatBinding).visibility(View.VISIBLE);
                                                            }
                                                        }).show();

                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                }
                            });

                        } else {
                            Log.w(getClass().getName(), "wx error: " + json.toString());
                            // Only these two errcodes start a token refresh; any other errcode is
                            // logged and the flow stops there.
                            if (json.getInt("errcode") == 42001 || json.getInt("errcode") == 40001) {
                                // refresh
                                String refreshUrl = getString(R.string.wechat_api) + "/sns/oauth2/refresh_token?appid=" + getString(R.string.wechat_id)
                                        + "&refresh_token=" + sharedPreferences.getString("refresh_token", null) +
                                        "&grant_type=refresh_token";
                                // The refresh uses the stored refresh_token; a successful reply
                                // overwrites the four token preferences the same way the code
                                // exchange does.
                                cQuery.ajax(refreshUrl, JSONObject.class, new AjaxCallback<JSONObject>() {

                                    @Override
                                    public void callback(String url, JSONObject json,
                                                         AjaxStatus status) {
                                        if (json != null) {
                                            Log.i(getClass().getName(), "wx refresh result received");
                                            try {
                                                if (!json.has("errcode")) {

                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString("access_token", json.getString("access_token"));
                                                    editor.putString("refresh_token", json.getString("refresh_token"));
                                                    editor.putString("open_id", json.getString("openid"));
                                                    editor.putLong("expire_time", new Date().getTime() + json.getInt("expires_in") * 1000);
                                                    editor.commit();

                                                    // The profile request is sent again with the new
                                                    // access_token, which this call reads back from
                                                    // preferences.
                                                    checkProfile();
                                                } else {
                                                    // When the refresh fails, the auth_token preference
                                                    // is cleared, a new WeChat authorization is sent
                                                    // with the binding state, and the screen closes.
                                                    SharedPreferences.Editor editor = sharedPreferences.edit();
                                                    editor.putString("auth_token", null);
                                                    editor.commit();

                                                    SendAuth.Req req = new SendAuth.Req();
                                                    req.scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact";
                                                    req.state = WXEntryActivity.state(PersonalInfoActivity.this, "binding");
                                                    iwxapi.sendReq(req);

                                                    finish();
                                                }
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }

                                    }

                                });
                            }
                        }
                    } catch (JSONException e) {
                        // A missing field in the profile reply, or a non-numeric errcode, ends the
                        // flow with only a stack trace.
                        e.printStackTrace();
                    }
                }

            }
        });
    }
}
