/*
 * Runs the main screen: a content area showing one fragment at a time, and a menu panel opened and
 * closed through its visibility. Each menu button builds a fresh fragment and passes it to
 * switchContent, which records it in mContent, swaps it in and hides the menu. The message,
 * friends, diary and mine pages pass checkLogin first. Fragments call back through
 * BaseFragment.FragmentCallback, and onActivityResult forwards child-screen results to whichever
 * fragment mContent holds.
 */
package com.drameto.snack;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;

import com.drameto.snack.data.Restaurant;
import com.drameto.snack.db.Post;
import com.drameto.snack.fragments.DateFragment;
import com.drameto.snack.fragments.DiaryFragment;
import com.drameto.snack.fragments.DiscoverV3Fragment;
import com.drameto.snack.fragments.FriendListFragment;
import com.drameto.snack.fragments.MessageBoxFragment;
import com.drameto.snack.fragments.MineFragment;
import com.drameto.snack.fragments.SearchFragmentV2;
import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util.BaseFragment;
import com.pelrinor.util._AbstractFragmentActivity;

/**
 * 主页：内容区 + 侧边菜单，菜单切换发现、搜索、约饭、消息、好友、日记、我的
 */
public class MainFragmentActivity extends _AbstractFragmentActivity implements BaseFragment.FragmentCallback {

	/**
	 * This is the fragment now in the content area; onActivityResult and refreshMessages route by
	 * its type.
	 */
	private Fragment mContent;
	/**
	 * The menu panel counts as open when VISIBLE; switching content or pressing back closes it.
	 */
	private View menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_main);
		menu = findViewById(R.id.scr_main_menu);

		cQuery.id(R.id.scr_main_menu_toggle).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleSlidingMenu();
			}
		});
		cQuery.id(R.id.scr_menu_discover).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchContent(new DiscoverV3Fragment());
			}
		});
		cQuery.id(R.id.scr_menu_search).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchContent(new SearchFragmentV2());
			}
		});
		cQuery.id(R.id.scr_menu_date).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchContent(new DateFragment());
			}
		});
		cQuery.id(R.id.scr_menu_message).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLogin())
					switchContent(new MessageBoxFragment("History", true));
			}
		});
		cQuery.id(R.id.scr_menu_friends).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLogin())
					switchContent(new FriendListFragment());
			}
		});
		cQuery.id(R.id.scr_menu_diary).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLogin())
					switchContent(new DiaryFragment());
			}
		});
		cQuery.id(R.id.scr_menu_mine).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkLogin())
					switchContent(new MineFragment());
			}
		});

		// When the intent is not from a push, or the user was sent to login instead, the discover
		// page is shown.
		if (!openFromPush(getIntent()))
			switchContent(new DiscoverV3Fragment());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The intent is stored so later getIntent calls see the push that reopened this activity,
		// not the launch intent.
		setIntent(intent);
		openFromPush(intent);
	}

	/** 推送打开时进入消息盒子（推送未带类型时用消息盒子的默认类型 History）；未登录时同菜单入口先登录 */
	private boolean openFromPush(Intent intent) {
		// Returns false without switching when the fromPush flag is missing or the login screen
		// was opened, so the caller chooses the content.
		if (!intent.getBooleanExtra("fromPush", false) || !checkLogin())
			return false;
		switchContent(new MessageBoxFragment(intent.hasExtra("push_type") ? intent.getStringExtra("push_type") : "History", true));
		return true;
	}

	@Override
	public void switchContent(Fragment fragment) {
		mContent = fragment;
		// commitAllowingStateLoss lets the switch go through even after the activity state has
		// been saved, e.g. when called from onActivityResult or onNewIntent.
		getSupportFragmentManager().beginTransaction().replace(R.id.scr_main_content, fragment).commitAllowingStateLoss();
		menu.setVisibility(View.GONE);
	}

	@Override
	public void refreshMessages() {
		// Only an open message box is refreshed; any other page ignores the call.
		if (mContent instanceof MessageBoxFragment)
			((MessageBoxFragment) mContent).refreshMessageBox();
	}

	@Override
	public void toggleSlidingMenu() {
		menu.setVisibility(menu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
	}

	/** 搜索城市或标签变了：重新显示搜索页 */
	@Override
	public void setSearchTAG() {
		switchContent(new SearchFragmentV2());
	}

	/**
	 * 判断是否已登录，未登录时打开登录页
	 */
	@Override
	public boolean checkLogin() {
		// Signed in means userInfo exists and has a non-blank nickname; a user object with an
		// empty nickname is still sent to the login page.
		if (ResourceTaker.userInfo == null || !(ResourceTaker.userInfo.nickname != null && !ResourceTaker.userInfo.nickname.trim().equals(""))) {
			UmengLog("login_page_show");
			startActivity(new Intent(this, LoginActivity.class));
			return false;
		}
		return true;
	}

	@Override
	public SharedPreferences getSharedPreferences() {
		return sharedPreferences;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every branch below reads extras, so a result with no data is ignored entirely.
		if (data == null)
			return;
		// 118 and 250 both carry a city choice; SearchTagActivity returns 250 with its city code
		// as sel_code. The branches are tried in order and each also checks the current fragment's
		// type, so a result that arrives while a different page is shown is dropped.
		if (resultCode == 118 || resultCode == 250) {	// city choice: sel_code, sel_city
			if (mContent instanceof DateFragment)
				((DateFragment) mContent).onResultFromCityList(data);
			else if (mContent instanceof SearchFragmentV2)
				((SearchFragmentV2) mContent).onResultFromCityList(data);
			else if (mContent instanceof DiscoverV3Fragment) {
				((DiscoverV3Fragment) mContent).onResultFromCityList(data.getStringExtra("sel_code"));
				switchContent(new DiscoverV3Fragment());	// its init reads the chosen city
			}
		} else if (resultCode == 190 && mContent instanceof DiscoverV3Fragment) {	// share card closed
			((DiscoverV3Fragment) mContent).onResultFromShareCard();
		} else if (resultCode == RESULT_OK && data.hasExtra("card_index") && mContent instanceof DiscoverV3Fragment) {	// card deleted
			((DiscoverV3Fragment) mContent).onResultFromDeleteCard();
		} else if (resultCode == 150 && mContent instanceof DiaryFragment && data.getSerializableExtra("post") != null) {	// back from card detail
			((DiaryFragment) mContent).onResultFromPostDetial(data.getIntExtra("card_index", -1), (Post) data.getSerializableExtra("post"));
		} else if (resultCode == 180 && mContent instanceof DiaryFragment) {	// back from restaurant
			((DiaryFragment) mContent).onResultFromRestaurantDetial(data.getIntExtra("restau_index", -1), (Restaurant) data.getSerializableExtra("restaurant"));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first closes an open menu and consumes the key; only when the menu is hidden does
		// it reach the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && menu.getVisibility() == View.VISIBLE) {
			menu.setVisibility(View.GONE);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
