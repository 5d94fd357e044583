/*
 * Shows the school page from Common.HOST in a WebView, with a loading overlay whose frame
 * animation runs while a page loads. onCreateView only inflates the layout and keeps it in
 * rootView. onActivityCreated then finds the views, sets the title, installs the WebViewClient and
 * starts the load, so it depends on rootView already being set. Links clicked inside the page stay
 * in this WebView.
 */
package com.melnoza.dream.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;

/**
 * 学堂
 */
public class XueTangFragment extends Fragment {
	private View rootView;
	private WebView webview;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_xuetang, container, false);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		TextView dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("学堂");
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		// The drawable is read back from the background after setting it, so animationDrawable is
		// the instance that common_progress_iv actually shows. The cast fails if loading_image is
		// not an animation list.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		webview = (WebView) rootView.findViewById(R.id.webView1);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebViewClient(new WebViewClient() {
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}

			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// The overlay is hidden only while the animation runs. A finish callback with no
				// matching start, such as a second finish after a redirect, leaves the overlay as
				// it was.
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
			}

			// Loading the URL here and returning true keeps every followed link inside this
			// WebView instead of handing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		// The load starts after the client is set, so the first page also fires onPageStarted and
		// shows the overlay.
		webview.loadUrl(Common.HOST + "/XueTang/Index");
	}
}
