/*
 * Splash ad screen: shows the image from "path", loaded remotely when it starts with "http" and
 * otherwise from a local file, then after "keep_time" seconds (default 3) opens
 * MainFragmentActivity and finishes. With no path nothing is loaded but the timer still runs.
 */
package com.drameto.snack;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelrinor.util._AbstractActivity;

import java.io.File;

/**
 * 启动广告页：显示广告图片 keep_time 秒后进入主页
 */
public class GuideActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_guide);

		String path = getIntent().getStringExtra("path");
		if (path != null && path.startsWith("http"))
			cQuery.id(R.id.scr_guide_image).image(path);
		else if (path != null)
			cQuery.id(R.id.scr_guide_image).image(new File(path), 0);

		// The delay is keep_time times 1000 ms; for example 5 gives 5000 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// Skipped when the screen is already finishing, so the main screen does not open
				// after the user has left.
				if (isFinishing())
					return;
				startActivity(new Intent(GuideActivity.this, MainFragmentActivity.class));
				finish();
			}
		}, getIntent().getIntExtra("keep_time", 3) * 1000);
	}
}
