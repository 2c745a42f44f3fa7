/*
 * Base activity that restores the signed-in user from the "DishCamera" preferences into the static
 * ResourceTaker.userInfo, points ResourceTaker's URLs at string resources, and wires lifecycle
 * callbacks to MobclickAgent, JPushInterface, TestinAgent and EMChatManager. onCreate and onResume
 * both run the same restore, so the user comes back even if the static field was cleared while the
 * activity lived. onResume also logs into chat on a worker thread, with a password from
 * getChatPassword and getMD5Str. Subclasses get loading-dialog helpers, a login gate that opens
 * LoginActivity, an experience-to-level mapping and event logging.
 */
package com.pelrinor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.drameto.snack.LoginActivity;
import com.drameto.snack.R;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.taker.ResourceTaker;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Activity基类，所有Activity需继承此类. 完成每个Activity所用到的页面统计、测试、JPUSH、友盟统计
 */
public class _AbstractActivity extends Activity
{
    public AQuery aQuery;

    private CustomLoadingPopup loadingDialog;

    private CustomContactLoadingPopup contactLoadingDialog;

    public PelrinorQuery cQuery;

    /**
     * Opened in onCreate, so subclasses may use it only after calling super.onCreate.
     */
    public SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sharedPreferences = this.getSharedPreferences("DishCamera", MODE_PRIVATE);

        // Restores the user only when no user is in memory and an auth token was saved; a missing
        // key falls back to the default given here, e.g. is_open_phone becomes 1.
        if (ResourceTaker.userInfo == null && sharedPreferences.getString("auth_token", null) != null)
        {
            UserInfo userInfo = new UserInfo();
            userInfo.userId = sharedPreferences.getInt("user_id", 0);
            userInfo.nickname = sharedPreferences.getString("nickname", null);
            userInfo.gender = sharedPreferences.getInt("gemder", 0);
            userInfo.avatar = sharedPreferences.getString("avatar", null);
            userInfo.phone = sharedPreferences.getString("phone", null);
            userInfo.isOpenPhone = sharedPreferences.getInt("is_open_phone", 1);
            userInfo.isOpenPosts = sharedPreferences.getInt("is_open_posts", 1);
            userInfo.authToken = sharedPreferences.getString("auth_token", null);
            userInfo.wechatLogin = sharedPreferences.getBoolean("wechat_login", true);
            ResourceTaker.userInfo = userInfo;
        }
        
        // Set on every create so the endpoints always come from the resources.
        ResourceTaker.HTTP_ROOT = getString(R.string.url);
        ResourceTaker.HTTP_WEIXIN_LOGIN = getString(R.string.login_suffix);
    }

    /**
     * Hashes userId followed by the saved upyun_key, e.g. user 42 with key "k" hashes "42k". It
     * needs ResourceTaker.userInfo to be non-null. If hashing throws, it returns "" and the login
     * goes ahead with that password.
     */
    private String getChatPassword()
    {
        String result = "";
        try
        {
            result = getMD5Str(ResourceTaker.userInfo.userId + sharedPreferences.getString("upyun_key", "")).toLowerCase();
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps experience to a level from 1 to 10 by closed ranges. For example, 2500 falls in
     * 1000–2999 and gives 4, 0 or any negative value gives 1, and 200000 or more gives 10. Every
     * branch assigns level, so the initial 1 is never what is returned.
     */
    public int checkUserLevel(int exp)
    {
        int level = 1;

        if (exp <= 49)
        {
            level = 1;
        }
        else if (50 <= exp && exp <= 299)
        {
            level = 2;
        }
        else if (300 <= exp && exp <= 999)
        {
            level = 3;
        }
        else if (1000 <= exp && exp <= 2999)
        {
            level = 4;
        }
        else if (3000 <= exp && exp <= 9999)
        {
            level = 5;
        }
        else if (10000 <= exp && exp <= 19999)
        {
            level = 6;
        }
        else if (20000 <= exp && exp <= 39999)
        {
            level = 7;
        }
        else if (40000 <= exp && exp <= 99999)
        {
            level = 8;
        }
        else if (100000 <= exp && exp <= 199999)
        {
            level = 9;
        }
        else
        {
            level = 10;
        }

        return level;
    }

    /**
     * MD5加密
     * 
     * @param str
     *            未加密的原文
     * @return String 小写十六进制的MD5值
     * @throws NoSuchAlgorithmException 
     * @throws UnsupportedEncodingException 
     */
    public String getMD5Str(String str) throws NoSuchAlgorithmException, UnsupportedEncodingException
    {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.reset();
        messageDigest.update(str.getBytes("UTF-8"));
        byte[] digestBytes = messageDigest.digest();
        StringBuffer hexString = new StringBuffer();
        // Has no loop condition; the check below ends the loop after the 16 MD5 bytes, giving 32
        // hex characters.
        for (int i = 0;; i++)
        {
            if (i >= digestBytes.length)
                return hexString.toString();
            // Masking with 0xFF reads the byte as unsigned, so byte -1 becomes "ff" and not
            // "ffffffff".
            String hex = Integer.toHexString(0xFF & digestBytes[i]);
            // Pads single digits so every byte takes two characters, e.g. 0x0a becomes "0a".
            if (hex.length() == 1)
                hexString.append('0');
            hexString.append(hex);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Starts page tracking keyed by the concrete subclass name; onPause ends it under the same
        // key.
        MobclickAgent.onPageStart(getClass().getName()); 
        MobclickAgent.onResume(this);
        JPushInterface.clearAllNotifications(this);
        EMChatManager.getInstance().activityResumed();
        
        // Same restore as onCreate, for when the static user was cleared after this activity was
        // created.
        if (ResourceTaker.userInfo == null && sharedPreferences.getString("auth_token", null) != null)
        {
            UserInfo userInfo = new UserInfo();
            userInfo.userId = sharedPreferences.getInt("user_id", 0);
            userInfo.nickname = sharedPreferences.getString("nickname", null);
            userInfo.gender = sharedPreferences.getInt("gemder", 0);
            userInfo.avatar = sharedPreferences.getString("avatar", null);
            userInfo.phone = sharedPreferences.getString("phone", null);
            userInfo.isOpenPhone = sharedPreferences.getInt("is_open_phone", 1);
            userInfo.isOpenPosts = sharedPreferences.getInt("is_open_posts", 1);
            userInfo.authToken = sharedPreferences.getString("auth_token", null);
            userInfo.wechatLogin = sharedPreferences.getBoolean("wechat_login", true);
            ResourceTaker.userInfo = userInfo;
        }
        
        ResourceTaker.HTTP_ROOT = getString(R.string.url);
        ResourceTaker.HTTP_WEIXIN_LOGIN = getString(R.string.login_suffix);
        
        // Chat login runs only for a known user whose chat connection is down. It runs off the UI
        // thread, and its password hashing reads preferences.
        if (ResourceTaker.userInfo != null && (!EMChatManager.getInstance().isConnected())) {
            new Thread(){
                @Override
                public void run() {
                    EMChatManager.getInstance().login(ResourceTaker.userInfo.userId + "", getChatPassword(), new EMCallBack() {
                        
                        @Override
                        public void onSuccess() {
                            // The callback may arrive on a chat worker thread, so the log is
                            // posted to the UI thread.
                            runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    Log.i("chat", "login succeed");
                                }
                            });
                        }
                        
                        @Override
                        public void onProgress(int progress, String status) {
                            
                        }
                        
                        @Override
                        public void onError(int code, String message) {
                            // The user is re-checked because the static field may have been
                            // cleared before the error arrived.
                            if(ResourceTaker.userInfo != null) Log.i("chat", "login failed : " + code + " " + message + " " + ResourceTaker.userInfo.userId);
                        }
                    });
                }
            }.start();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPageEnd(getClass().getName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Paired with TestinAgent.onStop in onStop.
        TestinAgent.onStart(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        TestinAgent.onStop(this);
    }

    public void showLoadingDialog()
    {
        // If a dialog is still showing, nothing happens, so repeated calls never stack dialogs. A
        // dismissed dialog is replaced with a new one.
        if (loadingDialog != null)
        {
            if (!loadingDialog.isShowing())
            {
                loadingDialog = null;
                loadingDialog = new CustomLoadingPopup(this);
                loadingDialog.show();
            }
        }
        else
        {
            loadingDialog = new CustomLoadingPopup(this);
            loadingDialog.show();
        }
    }

    /**
     * Works like showLoadingDialog(), but when cancelling is allowed, a cancel triggers
     * onBackPressed, so Back on the dialog also leaves the screen.
     */
    public void showLoadingDialog(boolean isCancelable)
    {
        if (loadingDialog != null)
        {
            if (!loadingDialog.isShowing())
            {
                loadingDialog = null;
                loadingDialog = new CustomLoadingPopup(this);
                loadingDialog.setCancelable(isCancelable);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        _AbstractActivity.this.onBackPressed();
                    }
                });
                loadingDialog.show();
            }
        }
        else
        {
            loadingDialog = new CustomLoadingPopup(this);
            loadingDialog.setCancelable(isCancelable);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {

                @Override
                public void onCancel(DialogInterface dialog)
                {
                    _AbstractActivity.this.onBackPressed();
                }
            });
            loadingDialog.show();
        }
    }
    
    /**
     * Always builds a new contact dialog. setContactLoadingPercentage needs this to have run
     * first, or contactLoadingDialog is null.
     */
    public void showContactLoadingDialog()
    {
        if (contactLoadingDialog != null)
        {
            contactLoadingDialog = null;
        }
        contactLoadingDialog = new CustomContactLoadingPopup(this);
        contactLoadingDialog.show();
    }
    
    public void setContactLoadingPercentage(String percentage)
    {
        contactLoadingDialog.setPercentage(percentage);
    }

    /**
     * Unlike the no-argument version, this always builds a new dialog, here with the text resource
     * textID.
     */
    public void showLoadingDialog(int textID)
    {
        if (loadingDialog != null)
        {
            loadingDialog = null;
        }
        loadingDialog = new CustomLoadingPopup(this);
        loadingDialog.setContent(textID);
        loadingDialog.show();
    }

    /**
     * Does nothing when no loading dialog has been created yet.
     */
    public void setLoadingText(String content)
    {
        if (loadingDialog != null)
        {
            loadingDialog.setContent(content);
        }
    }

    /**
     * Dismisses both dialogs but keeps their references. A later showLoadingDialog() sees the
     * dismissed one as not showing and replaces it.
     */
    public void hideLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
        if (contactLoadingDialog != null)
        {
            contactLoadingDialog.dismiss();
        }
    }

    public void showGPSLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog = null;
        }

        loadingDialog = new CustomLoadingPopup(this);
        loadingDialog.setContent(this.getString(R.string.getting_gps));
        loadingDialog.show();
    }

    /**
     * Hooked here so cQuery is built once the layout exists. It also sets the request timeout to
     * 20000 ms for every AjaxCallback, not only this screen.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        cQuery = new PelrinorQuery(this);
        AjaxCallback.setTimeout(20000);
    }

    /**
     * 判断是否已登录，未登录时打开登录页
     * 
     * 已登录：真
     * 未登录：假
     */
    public boolean checkLogin()
    {
        boolean result = true;
        // A user counts as signed in only with a nickname that is not blank; a nickname of "  "
        // trims to "" and fails.
        if (ResourceTaker.userInfo == null || !(ResourceTaker.userInfo.nickname != null && !ResourceTaker.userInfo.nickname.trim().equals("")))
        {
            // When the check fails, the login page opens and false is returned, so the caller
            // should stop the action it was guarding.
            result = false;
            UmengLog("login_page_show");
            Intent intent = new Intent(_AbstractActivity.this, LoginActivity.class);
            startActivity(intent);
        }

        return result;
    }

    /**
     * Records a named custom event with MobclickAgent, e.g. "login_page_show" from checkLogin.
     */
    public void UmengLog(String eventName)
    {
        MobclickAgent.onEvent(this, eventName);
    }
}
