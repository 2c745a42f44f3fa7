/*
 * Base FragmentActivity that restores the saved user from the "DishCamera" preferences into
 * ResourceTaker and sets ResourceTaker.HTTP_ROOT from resources. refreshUserInfo runs in onCreate
 * and again in onResume, and it also restores the upload key and the page size. Lifecycle
 * callbacks report to MobclickAgent and TestinAgent and clear JPush notifications. Subclasses can
 * show one loading dialog at a time. When the subclass is MainFragmentActivity, Back moves the
 * task to the background.
 */
package com.pelrinor.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.drameto.snack.MainFragmentActivity;
import com.drameto.snack.R;
import com.drameto.snack.data.UserInfo;
import com.drameto.snack.taker.ResourceTaker;
import com.testin.agent.TestinAgent;
import com.umeng.analytics.MobclickAgent;

/**
 * Activity基类，所有Activity需继承此类. 完成每个Activity所用到的页面统计、测试、JPUSH、友盟统计
 */
public class _AbstractFragmentActivity extends FragmentActivity
{
    public AQuery aQuery;

    private CustomLoadingPopup loadingDialog;

    public PelrinorQuery cQuery;

    public SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Same preferences file as _AbstractActivity, so both activity bases see the same saved
        // login.
        sharedPreferences = this.getSharedPreferences("DishCamera", MODE_PRIVATE);
        refreshUserInfo();

        ResourceTaker.HTTP_ROOT = getString(R.string.url);
    }

    /**
     * Acts only when no user is in memory and a token was saved, so an existing
     * ResourceTaker.userInfo is never overwritten. UPYUN_KEY and PAGE_SIZE are restored only in
     * that same case, and PAGE_SIZE defaults to 25.
     */
    private void refreshUserInfo()
    {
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
            ResourceTaker.UPYUN_KEY = sharedPreferences.getString("upyun_key", null);
            ResourceTaker.PAGE_SIZE = sharedPreferences.getInt("page_size", 25);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Unlike _AbstractActivity, this records no per-page start or end, only the session resume
        // and pause.
        MobclickAgent.onResume(this);
        JPushInterface.clearAllNotifications(this);
        refreshUserInfo();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        TestinAgent.onStart(this);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        TestinAgent.onStop(this);
    }

    public void showLoadingDialog()
    {
        // The current dialog is dismissed and replaced on every call, so at most one stays on
        // screen.
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        loadingDialog = new CustomLoadingPopup(this);
        loadingDialog.show();
    }

    public void hideLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
        }
    }

    /**
     * Replaces any current dialog with one showing the getting_gps text.
     */
    public void showGPSLoadingDialog()
    {
        if (loadingDialog != null)
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        loadingDialog = new CustomLoadingPopup(this);
        loadingDialog.setContent(this.getString(R.string.getting_gps));
        loadingDialog.show();
    }

    /**
     * cQuery is built after the layout is set. The 20000 ms timeout applies to every AjaxCallback
     * in the app.
     */
    @Override
    public void setContentView(int layoutResID)
    {
        super.setContentView(layoutResID);
        cQuery = new PelrinorQuery(this);
        AjaxCallback.setTimeout(20000);
    }
    
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// On the main screen, back sends the app to the background instead of closing it
    	if (keyCode == KeyEvent.KEYCODE_BACK && this instanceof MainFragmentActivity) {  
            moveTaskToBack(true);  
            return true;  
        }
    	return super.onKeyDown(keyCode, event);
    }
    

    /**
     * Records a named custom event with MobclickAgent.
     */
    public void UmengLog(String eventName)
    {
        MobclickAgent.onEvent(this, eventName);
    }
}
