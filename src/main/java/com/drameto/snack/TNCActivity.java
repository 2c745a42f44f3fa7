/*
 * Shows the terms text as HTML in a WebView and caches it in preferences under "tnc". If nothing
 * is cached, it fetches the text with the last update time and kind=2, saves the content and its
 * updated_at value, and then renders it; otherwise it renders the cached copy at once.
 */
package com.drameto.snack;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.pelrinor.util._AbstractActivity;
import com.drameto.snack.taker.ResourceTaker;

import org.json.JSONException;
import org.json.JSONObject;

public class TNCActivity extends _AbstractActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_tnc);

		findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// The fetch happens only while the cache is empty; once content is stored, this screen
		// never fetches again.
		if (sharedPreferences.getString("tnc", "").equals("")) {
			final long lastUpdate = sharedPreferences.getLong("tnc_last_update", 0);
			cQuery.ajax(ResourceTaker.getAgreementURL() + "?updated_at=" + lastUpdate + "&kind=2", JSONObject.class, new AjaxCallback<JSONObject>() {
				@Override
				public void callback(String url, JSONObject object, AjaxStatus status) {
					// If the request fails or the reply has no "content", nothing is rendered and
					// the WebView stays empty.
					if (object != null && object.has("content")) {
						SharedPreferences.Editor edit = sharedPreferences.edit();

						// If "updated_at" is missing, the exception comes after the content is
						// put, so the content is still committed without a timestamp.
						try {
							edit.putString("tnc", object.getString("content"));
							edit.putLong("tnc_last_update", object.getLong("updated_at"));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						edit.commit();

						init();
					}
				}
			});
		} else {
			init();
		}
	}

	private void init() {
		// Color value 0 is fully transparent, so the layout background shows through.
		cQuery.id(R.id.wvContent).getWebView().setBackgroundColor(0);
		cQuery.id(R.id.wvContent).getWebView().loadDataWithBaseURL(null, sharedPreferences.getString("tnc", ""), "text/html", "UTF-8", null);
	}
}
