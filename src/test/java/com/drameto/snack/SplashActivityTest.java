/*
 * The tests start the splash with the manifest's launch intent and follow each started intent by
 * building that activity with it. Before each intent is read, the main looper is idled so delayed
 * starts fire. The first test goes splash, tutorial, main screen. The second builds the tutorial
 * once before starting the splash, and then the splash is expected to go straight to the main
 * screen.
 */
package com.drameto.snack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.drameto.snack.fragments.DiscoverV3Fragment;
import com.pelrinor.util.PelrinorApplication;

import snack.backend.Backend;

/** The app's start: the manifest's application and launcher, the splash, the tutorial once, then the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@BeforeClass
	public static void backend() {
		// Started once for the class, before either test launches the splash.
		Backend.start();
	}

	private Intent launch() {
		// The application must be the manifest's own class before its launch intent is used, so a
		// wrong application class fails here rather than in a later screen.
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof PelrinorApplication);
		return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
	}

	private Intent next(Activity activity) {
		// Two seconds of main-looper time run the posts due within that time before the started
		// intent is read.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void firstStartShowsTheTutorialThenTheDiscoverFeed() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch()).setup().get();
		Intent tutorial = next(splash);
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

		Activity activity = Robolectric.buildActivity(TutorialActivity.class, tutorial).setup().get();
		// On page 0 the entry button is hidden and the arrow shown; page 1 reverses both.
		assertFalse(activity.findViewById(R.id.btnEntry).isShown());	// page 0 points on with its arrow
		assertTrue(activity.findViewById(R.id.imgArrow).isShown());
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		assertFalse(activity.findViewById(R.id.imgArrow).isShown());
		assertEquals("开始体验", Flow.texts(activity.findViewById(R.id.btnEntry)).trim());
		Flow.click(activity.findViewById(R.id.btnEntry));
		Intent main = next(activity);
		assertEquals(MainFragmentActivity.class.getName(), main.getComponent().getClassName());

		MainFragmentActivity home = Robolectric.buildActivity(MainFragmentActivity.class, main).setup().get();
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.scr_main_content) instanceof DiscoverV3Fragment);
	}

	@Test
	public void laterStartsGoStraightToTheMainScreen() {
		// Setting up the tutorial once, without touching it, is all this test does to make the
		// next start a later one.
		Robolectric.buildActivity(TutorialActivity.class).setup();
		Activity splash = Robolectric.buildActivity(SplashActivity.class, launch()).setup().get();
		assertEquals(MainFragmentActivity.class.getName(), next(splash).getComponent().getClassName());
	}
}
