/*
 * Shows a web page inside the app under a title bar, taking both from the starting Intent's "url"
 * and "title" extras. A WebViewClient keeps clicked links inside the WebView and drives a loading
 * animation: it starts the animation when a page starts loading and stops it and hides the
 * progress bar when a page finishes. clickLeft, on the back icon, closes the screen with a reverse
 * slide.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.dream.R;

public class WebViewContantTitleActivity extends Activity {

	private ImageView dock_left_iv; // 第一个图标
	private TextView dock_center_tv;// 中间标题
	private WebView webview;
	private AnimationDrawable animationDrawable;// 加载动画
	private ImageView common_progress_iv; 
	private TextView common_progress_tv;
	private LinearLayout common_progressbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_view_content_title);
		// 初始化进度条
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv=  (TextView) findViewById(R.id.common_progress_tv);
		// The frame animation is set as the background and read back, so the page callbacks can
		// start and stop it.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		// 初始化标题
		// 第一个图标
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		// 标题
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		// 获取由上一页传递的参数
		dock_center_tv.setText(getIntent().getStringExtra("title"));
		
		webview = (WebView) findViewById(R.id.webView1);
		// JavaScript stays enabled for every page, including pages reached through links.
		webview.getSettings().setJavaScriptEnabled(true);
		webview.loadUrl(getIntent().getStringExtra("url"));
		// 防止跳出浏览器
		// 设置在本应用中打开网页
		webview.setWebViewClient(new WebViewClient() {

			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				// 开启动画
				animationDrawable.start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The bar is hidden only while the animation runs; later finish calls, after it
				// has stopped, leave the bar as it is.
				if (animationDrawable.isRunning()) {
					// 停止动画
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
				// Returning false lets this WebView load the clicked url itself instead of passing
				// it to another app.
				return false;
			}
		});

	}

	/**
	 * 返回上一页
	 * 
	 * @param view
	 */
	public void clickLeft(View view) {
		this.finish();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

}
