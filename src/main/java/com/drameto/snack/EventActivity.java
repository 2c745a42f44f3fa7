/*
 * Opens an event's web page in a WebView with JavaScript enabled. The page comes from the "url"
 * extra or is built from "eventid"; when "need_login" is set, a logged-in user's auth token is
 * appended and a failed login closes the screen. The back key steps through the WebView's history
 * before leaving.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util._AbstractActivity;

/**
 * 活动页：在 WebView 中打开活动的 H5 页面
 */
public class EventActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scr_event);

		cQuery.id(R.id.scr_event_back).clicked(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String url = getIntent().getStringExtra("url");
		if (url == null)	// only the event id: its page on the backend's web root
			url = ResourceTaker.HTTP_ROOT.replace("/api", "") + "/events/" + getIntent().getIntExtra("eventid", 0) + ".html";
		if (getIntent().getBooleanExtra("need_login", false)) {
			if (!checkLogin()) {
				finish();
				return;
			}
			// The token is joined with "&" when the url already has a query, else with "?".
			url = url + (url.contains("?") ? "&" : "?") + "auth_token=" + ResourceTaker.userInfo.authToken;
		}

		WebView web = (WebView) findViewById(R.id.scr_event_web);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient keeps followed links inside this WebView.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		WebView web = (WebView) findViewById(R.id.scr_event_web);
		if (web.canGoBack())
			web.goBack();
		else
			super.onBackPressed();
	}
}
