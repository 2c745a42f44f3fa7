package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.drameto.snack.data.CheckDraft;
import com.drameto.snack.taker.ResourceTaker;

import snack.backend.Backend;

/**
 * What a user does, for the tests: the app started from its launcher, screens followed as the app starts them,
 * text typed into fields, clicks; and a second user acting through the backend replacement's API.
 */
public final class Flow {

	private Flow() {
	}

	/** The launcher, the splash (and the tutorial on a first start), then the main screen. */
	public static MainFragmentActivity home() {
		Backend.start();
		ResourceTaker.userInfo = null;	// a new process: no one signed in, no card begun
		ResourceTaker.checkList = new CheckDraft();
		Application app = RuntimeEnvironment.getApplication();
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		while (!(screen instanceof MainFragmentActivity)) {
			if (screen instanceof TutorialActivity) {
				((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(1);	// the last page shows the entry button
				click(screen, R.id.btnEntry);
			}
			screen = next(screen);
		}
		return (MainFragmentActivity) screen;
	}

	/** The main screen with the user of this phone signed in through the login screens (the account is made first). */
	public static MainFragmentActivity signedIn(String phone, String nickname) throws Exception {
		account(phone, nickname);
		MainFragmentActivity home = home();
		click(home, R.id.scr_main_menu_toggle);
		click(home, R.id.scr_menu_mine);
		Activity login = next(home);
		click(login, R.id.btnPhoneLogin);
		Activity phoneLogin = next(login);
		signIn(phoneLogin, phone);
		waitFor(() -> phoneLogin.isFinishing());
		assertEquals(nickname, ResourceTaker.userInfo.nickname);
		click(home, R.id.scr_main_menu_toggle); // the menu, still open, closed
		return home;
	}

	/** On the phone login screen: the phone typed, a code asked for, the code the SMS brought typed, login. */
	private static void signIn(Activity phoneLogin, String phone) {
		type(phoneLogin, R.id.edPhoneNumber, phone);
		type(phoneLogin, R.id.edSMSCode, smsCode(phoneLogin, phone));
		click(phoneLogin, R.id.btnPhoneLogin);
	}

	/** Asks the screen's get-code button for an SMS code to this phone; answers the code the SMS brings. */
	public static String smsCode(Activity screen, String phone) {
		System.clearProperty("snack.sms." + phone);
		Dialog before = ShadowDialog.getLatestDialog();
		click(screen, R.id.btnGetSMSCode);
		waitFor(() -> System.getProperty("snack.sms." + phone) != null);
		// the answer's 已发送 popup closes itself after 1.5 s: the next tap waits for it, as a user does
		waitFor(() -> ShadowDialog.getLatestDialog() != before && dialog().contains("已发送")
				&& !ShadowDialog.getLatestDialog().isShowing());
		return System.getProperty("snack.sms." + phone);
	}

	/** An account with this phone and nickname on the backend; answers its auth token (the second user's). */
	public static String account(String phone, String nickname) throws Exception {
		Backend.start();
		api("sms_code", "phone", phone);
		String token = api("login", "phone", phone, "valid_code", System.getProperty("snack.sms." + phone))
				.getString("auth_token");
		api("update_profile", "auth_token", token, "nickname", nickname, "avatar", "http://127.0.0.1:8787/upyun/a.jpg");
		return token;
	}

	/** What an address answers (a picture, a page). */
	public static byte[] read(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** A call of the backend replacement's API (form parameters as name, value, ...); refused answers fail. */
	public static JSONObject api(String name, Object... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2)
			form.append(i == 0 ? "" : "&").append(params[i]).append('=')
					.append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Backend.PORT + "/api/" + name)
				.openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
		}
		JSONObject answer = new JSONObject(body.toString("UTF-8"));
		assertEquals(answer.toString(), 1, answer.getInt("result_code"));
		return answer;
	}

	/** Builds and shows the screen an intent names, as Android would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			T screen = (T) Robolectric.buildActivity(type, intent).setup().get();
			settle();
			return screen;
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** The screen that this one starts next (waiting for it), built and shown. */
	public static <T extends Activity> T next(Activity from) {
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
		return open(intent[0]);
	}

	/** Lets posted work, timers and backend answers arrive. */
	public static void settle() {
		for (int i = 0; i < 3; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits (running the main thread) until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 100; i++) {
			ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("waited 10 s in vain");
	}

	/** A finger's tap at the centre of the screen's view of this id. */
	public static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		assertNotNull(screen.getResources().getResourceEntryName(id), view);
		click(view);
	}

	/**
	 * A finger's tap (down and up) sent to the view's window at the view's centre, scrolled into the window first
	 * where a scrolling parent holds it; fails when the view is not shown, has no room, lies outside the window, or
	 * another view takes the touch (a list row's touch is its list's or its own views'). Like a finger, it does nothing
	 * on a disabled view.
	 */
	public static void click(View view) {
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); // the screen as the finger sees it, laid out
		String name = view.getId() == View.NO_ID ? view.toString() : view.getResources().getResourceEntryName(view.getId());
		assertTrue(name + " is not shown", view.isShown());
		assertTrue(name + " has no room", view.getWidth() > 0 && view.getHeight() > 0);
		view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
		View window = view.getRootView();
		assertTrue(name + " lies outside the window at " + x + "," + y,
				x >= 0 && y >= 0 && x < window.getWidth() && y < window.getHeight());
		List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
		for (View above : windows.subList(windows.indexOf(window) + 1, windows.size())) {	// a dialog of its screen over it
			WindowManager.LayoutParams params = (WindowManager.LayoutParams) above.getLayoutParams();
			assertFalse(name + " lies under a dialog: " + texts(above), above.isShown()
					&& params.type == WindowManager.LayoutParams.TYPE_APPLICATION
					&& params.token == ((WindowManager.LayoutParams) window.getLayoutParams()).token);
		}
		long now = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		View taker = window;
		for (Object target; taker instanceof ViewGroup
				&& (target = ReflectionHelpers.getField(taker, "mFirstTouchTarget")) != null;)
			taker = ReflectionHelpers.getField(target, "child");
		boolean reached = taker == view
				|| view.getParent() instanceof AdapterView && (taker == view.getParent() || inside(taker, view));
		window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, reached ? MotionEvent.ACTION_UP
				: MotionEvent.ACTION_CANCEL, x, y, 0));
		assertTrue(name + " is covered by " + taker, reached);
		settle();
	}

	private static boolean inside(View view, View parent) {
		for (ViewParent up = view.getParent(); up != null; up = up.getParent())
			if (up == parent)
				return true;
		return false;
	}

	public static void type(Activity screen, int id, String text) {
		EditText field = (EditText) screen.findViewById(id);
		field.requestFocus();
		shadowOf(screen).setCurrentFocus(field);
		field.setText(text);
	}

	/**
	 * The keyboard's action key on a field, as the field's EditorInfo asks for it: Enter, a line break, where the field
	 * takes no action (a multi-line field), else the action it names.
	 */
	public static void keyboardAction(Activity screen, int id) {
		EditorInfo asked = new EditorInfo();
		InputConnection keyboard = screen.findViewById(id).onCreateInputConnection(asked);
		if ((asked.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0)
			keyboard.commitText("\n", 1);
		else
			keyboard.performEditorAction(asked.imeOptions & EditorInfo.IME_MASK_ACTION);
		settle();
	}

	/** The texts the newest dialog shows or showed (its message and buttons; some close themselves), or "" without one. */
	public static String dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? "" : texts(dialog.getWindow().getDecorView());
	}

	/** The texts a view and its children show (or showed, in a closed window), one a line. */
	public static String texts(View view) {
		if (view.getVisibility() != View.VISIBLE || view.isAttachedToWindow() && !view.isShown())
			return "";
		StringBuilder out = new StringBuilder();
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			out.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				out.append(texts(((ViewGroup) view).getChildAt(i)));
		return out.toString();
	}

	/** A card the token's user posts at a Shanghai restaurant of this name (the caption too), with these tags; answers its id. */
	public static int card(String token, String restaurant, String... tags) throws Exception {
		StringBuilder json = new StringBuilder("[");
		for (String tag : tags)
			json.append(json.length() > 1 ? "," : "").append("{\"name\":\"").append(tag).append("\"}");
		return api("post_card", "auth_token", token, "kind", 1, "comment", restaurant, "rest_name", restaurant,
				"city_code", "021", "lat", 31.2304, "lon", 121.4737, "tags", json.append(']'),
				"dishes", "[{\"url\":\"http://127.0.0.1:8787/upyun/a.jpg\"}]").getInt("id");
	}

	/** The row of a list at this position (header rows count), scrolled into view. */
	public static View row(ListView list, int position) {
		list.setSelection(position);
		settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The texts of every row of a list, one a line. */
	public static String rows(ListView list) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			out.append(texts(row(list, i)));
		return out.toString();
	}

	/** The result of a screen that finished, delivered to the screen that started it for one. */
	public static void back(Activity screen, Activity to) {
		waitFor(screen::isFinishing);
		shadowOf(to).receiveResult(screen.getIntent(), shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		settle();
	}

	/** The notification on the phone that shows this text (waiting for it to arrive). */
	public static Notification notified(String text) {
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification[] found = new Notification[1];
		waitFor(() -> {
			for (Notification n : shadowOf(manager).getAllNotifications())
				if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text))
					found[0] = n;
			return found[0] != null;
		});
		return found[0];
	}

	/** Taps the first row of the list that shows the text, scrolling down to it (waiting for the list to show it). */
	public static void pick(AbsListView list, String text) {
		assertTrue("the list is off the screen", list.getHeight() > 0);
		waitFor(() -> {
			for (int i = 0; i < list.getCount(); i++) {
				list.setSelection(i);
				ShadowLooper.idleMainLooper();
				View row = list.getChildAt(i - list.getFirstVisiblePosition());
				if (row != null && texts(row).contains(text)) {
					click(row);
					return true;
				}
			}
			return false;
		});
		settle();
	}

	/** Taps what shows the text in the newest dialog (a button, a list entry). */
	public static void tap(String text) {
		View found = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		assertNotNull(text, found);
		click(found);
	}

	private static View find(View view, String text) {
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text) && view.isShown())
			return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = find(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}
}
