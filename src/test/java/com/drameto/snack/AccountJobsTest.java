package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.drameto.snack.fragments.DateFragment;
import com.drameto.snack.fragments.DiaryFragment;
import com.drameto.snack.fragments.DiscoverV3Fragment;
import com.drameto.snack.fragments.FriendListFragment;
import com.drameto.snack.fragments.MessageBoxFragment;
import com.drameto.snack.fragments.MineFragment;
import com.drameto.snack.fragments.SearchFragmentV2;
import com.drameto.snack.taker.ResourceTaker;

/** The main screen's menu, a push opening the message box, sign-in (phone, WeChat), the account and settings. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final int[] MENU = {R.id.scr_menu_discover, R.id.scr_menu_search, R.id.scr_menu_date,
			R.id.scr_menu_message, R.id.scr_menu_friends, R.id.scr_menu_diary, R.id.scr_menu_mine};

	/** The side menu opened (unless the login left it open) and one of its entries chosen: the section shown then. */
	private static Fragment section(MainFragmentActivity home, int entry) {
		if (!home.findViewById(R.id.scr_main_menu).isShown())
			Flow.click(home, R.id.scr_main_menu_toggle);
		Flow.click(home, entry);
		return home.getSupportFragmentManager().findFragmentById(R.id.scr_main_content);
	}

	/** Menu -> 我的 -> 设置 -> one of the settings' entries: the screen it opens. */
	private static Activity setting(MainFragmentActivity home, int entry) {
		section(home, R.id.scr_menu_mine);
		Flow.click(home, R.id.scr_mine_settings);
		Activity settings = Flow.next(home);
		Flow.click(settings, entry);
		return entry == R.id.scr_settings_logout ? settings : Flow.next(settings);
	}

	/** Menu -> 我的, signed out: the login screen. */
	private static Activity loginScreen(MainFragmentActivity home) {
		section(home, R.id.scr_menu_mine);
		Activity login = Flow.next(home);
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	@Test
	public void theMenuOpensEachSectionAndAsksASignedOutUserToSignIn() throws Exception {
		MainFragmentActivity home = Flow.home();
		for (int entry : new int[] {R.id.scr_menu_message, R.id.scr_menu_friends, R.id.scr_menu_diary, R.id.scr_menu_mine}) {
			assertTrue(section(home, entry) instanceof DiscoverV3Fragment);
			assertTrue(Flow.next(home) instanceof LoginActivity);
		}
		home = Flow.signedIn("13811000001", "一号");
		Class<?>[] sections = {DiscoverV3Fragment.class, SearchFragmentV2.class, DateFragment.class, MessageBoxFragment.class,
				FriendListFragment.class, DiaryFragment.class, MineFragment.class};
		for (int i = 0; i < MENU.length; i++) {
			assertEquals(sections[i], section(home, MENU[i]).getClass());
			assertFalse(home.findViewById(R.id.scr_main_menu).isShown());
		}
		assertEquals("一号\n", Flow.texts(home.findViewById(R.id.scr_mine_name)));
	}

	@Test
	public void anOpenedPushShowsTheMessageBoxWithOrWithoutAType() throws Exception {
		Flow.signedIn("13811000002", "二号");
		Application app = RuntimeEnvironment.getApplication();
		// a friend request's push carries no type (the box opens on its default tab); a comment's opens its tab
		String[] types = {"req", "comment"};
		int[] tabs = {R.id.btn_Interactive, R.id.btn_comment};
		for (int i = 0; i < types.length; i++) {
			int tab = tabs[i];
			app.sendBroadcast(new Intent(JPushInterface.ACTION_NOTIFICATION_OPENED).setPackage(app.getPackageName())
					.putExtra(JPushInterface.EXTRA_EXTRA, "{\"msg_type\":\"" + types[i] + "\"}"));
			Flow.settle();
			Intent opened = shadowOf(app).getNextStartedActivity();
			assertEquals(MainFragmentActivity.class.getName(), opened.getComponent().getClassName());
			MainFragmentActivity home = Flow.open(opened);
			assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.scr_main_content) instanceof MessageBoxFragment);
			Flow.waitFor(() -> ((TextView) home.findViewById(tab)).getCurrentTextColor() == Color.parseColor("#fcfcfc"));
		}
	}

	@Test
	public void phoneSignInRefusesAWrongCodeAndSignsInWithTheRightOne() throws Exception {
		Flow.account("13811000003", "三号");
		MainFragmentActivity home = Flow.home();
		Activity login = loginScreen(home);
		Flow.click(login, R.id.btnPhoneLogin);
		Activity phoneLogin = Flow.next(login);
		Flow.click(phoneLogin, R.id.txtPrivacy);	// the terms: a page the backend serves
		Activity terms = Flow.next(phoneLogin);
		String page = shadowOf((WebView) terms.findViewById(R.id.web_privacy)).getLastLoadedUrl();
		assertTrue(new String(Flow.read(page), "UTF-8").contains("请文明发布美食卡片"));
		Flow.click(terms, R.id.back_btn);
		assertTrue(terms.isFinishing());
		Flow.type(phoneLogin, R.id.edPhoneNumber, "13811000003");
		String code = Flow.smsCode(phoneLogin, "13811000003");
		Flow.type(phoneLogin, R.id.edSMSCode, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		Flow.click(phoneLogin, R.id.btnPhoneLogin);
		assertTrue(Flow.dialog(), Flow.dialog().contains("验证码错误"));
		assertNull(ResourceTaker.userInfo);
		Flow.tap("确定");

		Flow.type(phoneLogin, R.id.edSMSCode, code);
		Flow.click(phoneLogin, R.id.cbPrivacy);	// the terms not agreed: the done key asks for them
		Flow.keyboardAction(phoneLogin, R.id.edSMSCode);
		assertTrue(Flow.dialog(), Flow.dialog().contains("服务条款"));
		assertNull(ResourceTaker.userInfo);
		Flow.tap("确定");
		Flow.click(phoneLogin, R.id.cbPrivacy);
		Flow.keyboardAction(phoneLogin, R.id.edSMSCode);	// the keyboard's done key
		Flow.waitFor(phoneLogin::isFinishing);
		assertTrue(section(home, R.id.scr_menu_mine) instanceof MineFragment);
		assertEquals("三号\n", Flow.texts(home.findViewById(R.id.scr_mine_name)));
	}

	@Test
	public void aSessionTheBackendNoLongerKnowsLogsOutToTheLoginScreen() throws Exception {
		// the app kept a session from an earlier run of the backend, which holds its sessions in memory
		RuntimeEnvironment.getApplication().getSharedPreferences("DishCamera", Context.MODE_PRIVATE).edit()
				.putString("auth_token", "a-session-of-an-earlier-backend").putString("nickname", "四号").commit();
		MainFragmentActivity home = Flow.home();	// the discover feed asks the backend with it
		Flow.waitFor(() -> Flow.dialog().contains("登录已过期"));
		assertNull(ResourceTaker.userInfo);
		Flow.click(ShadowDialog.getLatestDialog().findViewById(R.id.btnOnlyOne));
		assertTrue(Flow.next(home) instanceof LoginActivity);
	}

	@Test
	public void weChatSignInThroughTheStandInsSignsTheUserIn() throws Exception {
		Activity login = loginScreen(Flow.home());
		Flow.click(login, R.id.btnLogin);
		Activity wechat = Flow.next(login);
		Activity signIn = Flow.next(wechat);
		assertTrue(signIn instanceof LoginActivity);
		Flow.waitFor(() -> ResourceTaker.userInfo != null);
		assertTrue(ResourceTaker.userInfo.nickname, ResourceTaker.userInfo.nickname.startsWith("微信用户"));
		Flow.api("background", "auth_token", ResourceTaker.userInfo.authToken);
		Activity profile = Flow.next(signIn);
		assertTrue(profile instanceof UserInfoActivity);	// a new user completes the profile, WeChat's picture the avatar
		Flow.click(profile, R.id.btn_save);
		Flow.waitFor(profile::isFinishing);
		assertTrue(new URL(ResourceTaker.userInfo.avatar).openStream().readAllBytes().length > 0);
		Activity binding = Flow.next(profile);	// then binds a phone: the phone is asked first
		assertEquals(R.id.edPhoneNumber, binding.getWindow().getDecorView().findFocus().getId());
	}

	@Test
	public void weChatBoundInPersonalInfoSignsInToTheSameAccount() throws Exception {
		MainFragmentActivity home = Flow.signedIn("13811000005", "五号");
		int id = ResourceTaker.userInfo.userId;
		Activity personal = setting(home, R.id.scr_settings_personal);
		Flow.click(personal, R.id.layoutWechatBinding);
		Activity binding = Flow.next(Flow.next(personal));
		assertTrue(binding instanceof WechatBindingActivity);
		Flow.waitFor(binding::isFinishing);
		String openid = binding.getSharedPreferences("DishCamera", Context.MODE_PRIVATE).getString("open_id", "");
		assertEquals(id, Flow.api("weixin_login", "access_token", "t", "openid", openid).getInt("id"));
	}

	@Test
	public void aNicknameChangeReachesTheBackendAndAnEmptyOneIsRefused() throws Exception {
		MainFragmentActivity home = Flow.signedIn("13811000006", "六号");
		String token = ResourceTaker.userInfo.authToken;
		Activity personal = setting(home, R.id.scr_settings_personal);
		Flow.click(personal, R.id.layoutUserInfo);
		Activity info = Flow.next(personal);
		Flow.type(info, R.id.edit_name, " ");
		Flow.click(info, R.id.btn_save);
		assertTrue(Flow.dialog().contains("用户名不能为空"));
		Flow.tap("确定");
		Flow.type(info, R.id.edit_name, "六号新名");
		Flow.click(info, R.id.btn_save);
		Flow.waitFor(info::isFinishing);
		JSONObject user = Flow.api("diary", "auth_token", token).getJSONObject("user");
		assertEquals("六号新名", user.getString("nickname"));
		assertEquals(1, user.getInt("gender"));	// 男, as it was and as the screen showed it
	}

	@Test
	public void theNumberChangesToAFreeOneWithTheCodesOfBoth() throws Exception {
		Flow.account("13811000008", "八号");
		MainFragmentActivity home = Flow.signedIn("13811000007", "七号");
		int id = ResourceTaker.userInfo.userId;
		Activity personal = setting(home, R.id.scr_settings_personal);
		Flow.click(personal, R.id.btnChange);
		Activity step1 = Flow.next(personal);
		assertFalse(step1.findViewById(R.id.btnNext).isEnabled());
		Flow.type(step1, R.id.edSMSCode, Flow.smsCode(step1, "13811000007"));
		Flow.click(step1, R.id.btnNext);
		Activity step2 = Flow.next(step1);
		for (String phone : new String[] {"13811000008", "13811000009"}) {	// the first is taken
			System.clearProperty("snack.sms." + phone);
			Flow.type(step2, R.id.edPhoneNumber, phone);
			Flow.click(step2.findViewById(R.id.btnGetSMSCode));
			Flow.waitFor(() -> Flow.dialog().contains(phone.endsWith("8") ? "已被其他账号绑定" : "已发送"));
		}
		Flow.type(step2, R.id.edSMSCode, System.getProperty("snack.sms.13811000009"));
		Flow.click(step2, R.id.btnFinish);
		Flow.waitFor(step2::isFinishing);
		assertEquals("13811000009", ResourceTaker.userInfo.phone);
		Flow.api("sms_code", "phone", "13811000009");
		assertEquals(id, Flow.api("login", "phone", "13811000009", "valid_code", System.getProperty("snack.sms.13811000009")).getInt("id"));
	}

	@Test
	public void feedbackReachesTheBackendAndAnEmptyOneIsRefused() throws Exception {
		Activity feedback = setting(Flow.signedIn("13811000010", "十号"), R.id.scr_settings_feedback);
		Flow.click(feedback, R.id.btnSend);
		assertTrue(Flow.dialog().contains("请输入反馈内容"));
		Flow.tap("是");
		Flow.type(feedback, R.id.edFeedback, "搜索页的城市列表太长");
		Flow.type(feedback, R.id.edPhoneNumber, "13811000010");
		Flow.click(feedback.findViewById(R.id.btnSend));
		Flow.waitFor(() -> Flow.dialog().equals("已发送\n"));	// the backend accepted it
		Flow.waitFor(feedback::isFinishing);
	}

	@Test
	public void aPushSwitchIsStoredAndLogOutClearsTheUser() throws Exception {
		MainFragmentActivity home = Flow.signedIn("13811000011", "十一号");
		Activity push = setting(home, R.id.scr_settings_push);
		assertTrue(push.findViewById(R.id.btnSwitchSound).isSelected());
		Flow.click(push, R.id.btnSwitchSound);
		push.finish();
		push = setting(home, R.id.scr_settings_push);
		assertFalse(push.findViewById(R.id.btnSwitchSound).isSelected());
		assertTrue(push.findViewById(R.id.btnSwitchVibrate).isSelected());

		Activity settings = setting(home, R.id.scr_settings_logout);
		assertTrue(Flow.next(settings) instanceof LoginActivity);
		assertNull(ResourceTaker.userInfo);
		assertNull(settings.getSharedPreferences("DishCamera", Context.MODE_PRIVATE).getString("auth_token", null));
		loginScreen(home);
	}
}
