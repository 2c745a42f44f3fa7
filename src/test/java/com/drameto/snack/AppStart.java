package com.drameto.snack;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start, as Android would run it (README: the start command): the backend replacement starts on this
 * machine, then Robolectric creates the application of the manifest and launches its launcher activity, following
 * each activity that a screen starts and printing what each screen shows. The app is launched twice: a first start
 * and a returning user's start.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	public static void main(String[] args) {
		// The backend must be listening before JUnit runs the test, because the app calls it as
		// soon as its first screen opens.
		snack.backend.Backend.start();
		Result result = JUnitCore.runClasses(AppStart.class);
		for (org.junit.runner.notification.Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		// The exit code is 0 only when every test passed.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws Exception {
		// Both passes run in the same application, so the second start finds whatever the first
		// one left behind.
		for (int i = 1; i <= 2; i++) {
			System.out.println("== launch " + i);
			Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
					.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
			// This follows each screen the last one started and ends when a screen starts none.
			while (intent != null) {
				Activity activity = Robolectric.buildActivity(
						Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
				settle();
				System.out.println("-- " + activity.getClass().getSimpleName());
				print(activity.getWindow().getDecorView());
				intent = shadowOf(activity).getNextStartedActivity();
			}
		}
	}

	/** Lets the screen's timers run and its backend answers arrive. */
	static void settle() throws InterruptedException {
		// Ten rounds of 1 s of main-looper time each, with 100 ms of real sleep between them, give
		// backend threads about 1 s to answer.
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			Thread.sleep(100);
		}
	}

	static void print(View view) {
		// A hidden view's whole subtree is skipped, so only what the user sees is printed.
		if (!view.isShown())
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("   " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
