/*
 * Web page screen that keeps its title bar in step with the loaded page: each title the WebView
 * reports replaces the dock_center_tv text.
 */
package com.melnoza.dream.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import com.melnoza.dream.R;

/**
 * 网页：显示"url"，标题取网页的标题
 */
public class WebViewActivity extends TitleWebViewActivity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final TextView dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		((WebView) findViewById(R.id.webView1)).setWebChromeClient(new WebChromeClient() {
			public void onReceivedTitle(WebView view, String title) {
				dock_center_tv.setText(title);
			}
		});
	}
}
