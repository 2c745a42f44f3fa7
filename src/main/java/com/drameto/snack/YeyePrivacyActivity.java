/*
 * Shows the privacy page from the API host in a WebView that keeps link navigation inside itself,
 * with a back button that closes the activity.
 */
package com.drameto.snack;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.drameto.snack.taker.ResourceTaker;
import com.pelrinor.util.PelrinorQuery;
import com.pelrinor.util._AbstractActivity;

public class YeyePrivacyActivity extends _AbstractActivity
{
	WebView evebtweb;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yyprivacy);
		init();
	}
	public void init()
	{
		 cQuery.id(R.id.back_btn).clicked(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					YeyePrivacyActivity.this.finish();
				}
			});
	        // replace removes every "/api" in HTTP_ROOT, not only a trailing one, and
	        // "/privacy.htm" is then appended to the result.
	        String url = ResourceTaker.HTTP_ROOT.replace("/api", "") + "/privacy.htm";
	        evebtweb = cQuery.id(R.id.web_privacy).getWebView();
			 evebtweb.getSettings().setJavaScriptEnabled(true);
		     evebtweb.requestFocus();
	        evebtweb.loadUrl(url);  
	      
	        // The client is set after loadUrl is called; it governs the links the user follows
	        // from then on.
	        evebtweb.setWebViewClient(new HelloWebViewClient());
	}
	private class HelloWebViewClient extends WebViewClient {  
		  @Override  
		  public boolean shouldOverrideUrlLoading(WebView view, String url) {  
		   // Keep navigation inside this WebView
		   view.loadUrl(url);           
		   // Returning true marks the URL as handled after loading it in this view, so the WebView
		   // does not hand it elsewhere.
		   return true;  
		  } 
		 }
}
