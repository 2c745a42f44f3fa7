/*
 * Runs the settings menu: one button per sub-screen, plus logout, which clears the stored login
 * and local data and returns to the login page.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.drameto.snack.db.DatabaseHelper;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

import java.util.Set;

/**
 * 设置：个人资料、隐私、推送、意见反馈、使用条款、退出登录
 */
public class SettingsActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_settings);

		cQuery.id(R.id.scr_settings_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		open(R.id.scr_settings_personal, PersonalInfoActivity.class);
		open(R.id.scr_settings_privacy, PrivacyActivity.class);
		open(R.id.scr_settings_push, PushActivity.class);
		open(R.id.scr_settings_feedback, FeedbackActivity.class);
		open(R.id.scr_settings_terms, TNCActivity.class);
		cQuery.id(R.id.scr_settings_logout).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				logout();
			}
		});
	}

	/**
	 * Binds a button to start the given activity; screen is final so the listener can capture it.
	 */
	private void open(int id, final Class<?> screen) {
		cQuery.id(id).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingsActivity.this, screen));
			}
		});
	}

	/** 退出登录：清除登录信息（同 PelrinorQuery 的登录失效处理），回到登录页 */
	private void logout() {
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// The token is written as null rather than removed, while the other profile keys are
		// removed outright.
		editor.putString("auth_token", null);
		editor.remove("user_id").remove("nickname").remove("gemder").remove("avatar").remove("phone")
				.remove("is_open_phone").remove("is_open_posts").remove("wechat_login").remove("upyun_key").remove("page_size");
		// commit writes synchronously, so the cleared login is stored before the login screen
		// starts.
		editor.commit();
		// Clearing the in-memory user makes checks on ResourceTaker.userInfo, such as the main
		// screen's checkLogin, treat the app as signed out.
		ResourceTaker.userInfo = null;
		ResourceTaker.IS_LOGGED_OUT = true;
		DatabaseHelper db = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		db.ClearAll();

		// The alias is set to null and the callback ignores the result, so logout goes on whatever
		// the push service replies.
		JPushInterface.setAlias(this, null, new TagAliasCallback() {
			@Override
			public void gotResult(int code, String alias, Set<String> tags) {
			}
		});
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}
}
