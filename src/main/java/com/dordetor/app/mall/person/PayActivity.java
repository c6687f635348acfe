/*
 * Fills the activity with a WebView that runs JavaScript and loads the "url" extra. The plain
 * WebViewClient keeps followed links inside this view rather than handing them to a browser.
 */
package com.dordetor.app.mall.person;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the web payment page given in the "url" extra. */
public class PayActivity extends Activity {
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
