/*
 * Shows an HTML fragment, passed in the launching intent's "memo" extra, inside a WebView with
 * pinch zoom on and the on-screen zoom buttons hidden. initData uses the WebView that initView
 * looks up, so initView must run first.
 */
package com.dordetor.app.mall.product;

import android.annotation.SuppressLint;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.dordetor.app.mall.R;
import com.dordetor.app.mall.base.BaseActivity;

public class ProductComment extends BaseActivity {
	private WebView webView = null;
	
	public ProductComment() {
		super(R.layout.activity_product_comment);
	}

	@Override
	@SuppressLint("NewApi")
	public void initView() {
		super.initView();
		webView = (WebView) findViewById(R.id.webView1);
		WebSettings settings = webView.getSettings();
		settings.setSupportZoom(true); 
		settings.setBuiltInZoomControls(true);
		// Zoom gestures stay on while the on-screen buttons are hidden; this call needs API 11,
		// which is why NewApi is suppressed.
		settings.setDisplayZoomControls(false);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setLoadsImagesAutomatically(true);
	}

	@Override
	public void initData() {
		super.initData();
		// Relative links and image paths in the fragment resolve against this base URL.
		webView.loadDataWithBaseURL("http://www.shop.example", 
				getIntent().getStringExtra("memo"), "text/html", "UTF-8", null);
	}
}
