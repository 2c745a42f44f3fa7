/*
 * Shows the splash screen and, on each resume, waits 2 seconds and then opens the guide screen for
 * a current advert, the tutorial on first run, or the main screen. It also parses the city list,
 * and parses the search tag list if it has not been updated yet. Both navigation paths finish the
 * splash before starting the next activity.
 */
package com.drameto.snack;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.androidquery.AQuery;
import com.pelrinor.util._AbstractHomeActivity;
import com.drameto.snack.db.Advert;
import com.drameto.snack.taker.ResourceTaker;
import com.drameto.snack.tools.Utils;

public class SplashActivity extends _AbstractHomeActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences from the private "DishCamera" file; toMain reads the tutorial flag from it.
		sharedPreferences = getSharedPreferences("DishCamera", Context.MODE_PRIVATE);
		aQuery = new AQuery(this);
		setContentView(R.layout.activity_splash);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// init runs on every resume, so coming back here schedules navigation again.
		init();
	}

	private void init() {
		// The advert is looked up for the current time in seconds.
		Advert ad = new ResourceTaker(this).getAdvert(System.currentTimeMillis() / 1000);
		
		if (ad.version != null) {
			// Versions are compared as numbers after removing dots and "beta"; e.g. app "2.4.1"
			// becomes 241 and advert "2.3.0" becomes 230, and since 241 >= 230 the guide is shown
			// if the advert has a path.
			String adversion = ad.version.replace(".", "").replace("beta", "");
			String appversion = this.getResources().getString(R.string.app_version).replace(".", "").replace("beta", "");
			// parseDouble throws NumberFormatException on text that is not numeric, and this
			// comparison is outside the try block.
			if (Double.parseDouble(appversion) >= Double.parseDouble(adversion)) {
				if (ad.path == null || ad.path.equals(""))
					toMain();
				else
					toGuide(ad);
			}else {
				toMain();
			}
		} else {
			toMain();
		}

		//production city list
		try {	
			Log.d("parse city","start to get city");	
			Utils.parseCityList(this);				
			// The search tag list is parsed only while "update_search_tag" is 0 or unset.
			if (sharedPreferences.getLong("update_search_tag", 0) == 0){
				Log.d("parse city","start to get city");	
				Utils.parseSearchTagList(this);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void toGuide(final Advert ad) {
		// The Handler posts to the UI thread's looper because onResume creates it there; the 2000
		// ms delay keeps the splash on screen.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
				startActivity(new Intent(SplashActivity.this, GuideActivity.class).putExtra("path", ad.path).putExtra("keep_time", ad.keep_time));
			}
		}, 2000);
	}

	private void toMain() {
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				finish();

				// show the tutorial until it has been seen once
				if(sharedPreferences.getBoolean("show_240512_tutorials", true))
					startActivity(new Intent(SplashActivity.this, TutorialActivity.class));
				else
					startActivity(new Intent(SplashActivity.this, MainFragmentActivity.class));
			}
		}, 2000);
	}
	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}
}
