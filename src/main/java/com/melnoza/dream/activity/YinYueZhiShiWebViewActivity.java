/*
 * Shows one hypnosis-knowledge article in a WebView and offers share, comment and collect actions
 * for it. The caller passes the page url, the article's CaseId, its current collected state IsColl
 * and a list position. CollectTask toggles the collection on the server and updates IsColl and the
 * button from the reply text, and on leaving, both back paths return IsColl and position with
 * result code 100 so the caller can refresh that item. progressBar1 is handed to the share popup
 * and hidden again in onStop and onResume.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sharesdk.ShareModel;
import com.example.sharesdk.SharePopupWindow;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class YinYueZhiShiWebViewActivity extends Activity {
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;	
	private WebView webview;
	private LinearLayout fenxiang;
	private LinearLayout pinglun;
	private LinearLayout shouchang;
	private ProgressBar progressBar1;
	
	private SharePopupWindow share; // 分享框

	private ImageView shouchang_iv;
	private TextView shouchang_tv;
	/**
	 * Article id from the caller, -1 when absent; used for both commenting and collecting.
	 */
	private int CaseId;
	/**
	 * 0 means not collected, any other value collected; kept in step with the button and returned
	 * to the caller.
	 */
	private int IsColl;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.yinyue_zhishi_web_view);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("催眠知识");
		
		CaseId = getIntent().getIntExtra("CaseId", -1);
		IsColl = getIntent().getIntExtra("IsColl", 0);
		
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)findViewById(R.id.common_progress_tv);
		
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable)common_progress_iv.getBackground();
		
		webview = (WebView) findViewById(R.id.webView1);
		// JavaScript is enabled so scripted pages render.
		webview.getSettings().setJavaScriptEnabled(true);		
		webview.loadUrl(getIntent().getStringExtra("url"));
		webview.setWebViewClient(new WebViewClient(){

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				super.onPageStarted(view, url, favicon);
				// Each page load shows the shared loading overlay, which onPageFinished hides
				// again.
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {				
				super.onPageFinished(view, url);
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				
			}
		
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {				
				// Links open inside this WebView instead of an external browser; returning true
				// marks the URL as handled here.
				view.loadUrl(url);
				return true;
			}
		});
		
		
		fenxiang=(LinearLayout) findViewById(R.id.ll_fenxiang);
		fenxiang.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Share();
			}
		});
		pinglun=(LinearLayout) findViewById(R.id.ll_pinglun);
		pinglun.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(YinYueZhiShiWebViewActivity.this, CommActivity.class);
				intent.putExtra("CaseId", CaseId);
				// Types 2 tells the comment screen which kind of item CaseId refers to.
				intent.putExtra("Types", 2);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		
		shouchang_iv = (ImageView) findViewById(R.id.iv_shouchang);
		shouchang_tv = (TextView) findViewById(R.id.tv_shouchang);
		// Initial button state comes only from the IsColl extra; afterwards CollectTask updates
		// it.
		if (IsColl == 0) {
			shouchang_iv.setImageResource(R.drawable.white_shouchangunselect);
			shouchang_tv.setText("收藏");
		} else {
			shouchang_iv.setImageResource(R.drawable.white_shouchangselect);
			shouchang_tv.setText("已收藏");
		}
		shouchang = (LinearLayout) findViewById(R.id.ll_shouchang);
		shouchang.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Collecting needs a logged-in user, since CollectTask reads Common.currUser's ID;
				// otherwise the login screen opens instead.
				if (Common.currUser== null || !Common.currUser.isLogin()) {
					Intent intent = new Intent(YinYueZhiShiWebViewActivity.this, LoginActivity.class);					
					startActivity(intent);
					overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				}else {
					new CollectTask().execute();
				}
			}
		});
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar2);
	}
	@Override
	public void onStop() {
		super.onStop();
		// Hides the share popup's progress bar if it was left visible, for example after leaving
		// for a share target.
		if ( progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE)
		{
			progressBar1.setVisibility(View.GONE);
		}
		
	}

		
	@Override
	public void onResume() {
		super.onResume();
		if (progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE)
		{
			progressBar1.setVisibility(View.GONE);
		}
		
	}
	/**
	 * 分享
	 */
	public void Share() {
		// A new popup is built on every tap, with the app icon under Common.HOST, fixed text,
		// title and link; it is anchored at the bottom centre of the main layout.
		share = new SharePopupWindow(this, progressBar1);

		ShareModel model = new ShareModel();
		model.setImageUrl(Common.HOST + "/lib/img/icon.png");
		model.setText(Common.ShareText);
		model.setTitle("美梦在线");
		model.setUrl(Common.ShareURL);
		share.initShareParams(model);
		share.showShareWindow();
		share.showAtLocation(this.findViewById(R.id.main), Gravity.BOTTOM
				| Gravity.CENTER, 0, 0);
	}
	public void clickLeft(View view)
	{
		Intent intent = new Intent();
		intent.putExtra("IsColl", IsColl);
		intent.putExtra("position", getIntent().getIntExtra("position", 0));
		// Result code 100 carries the possibly changed IsColl and the caller's original position
		// (default 0) back to the opening screen.
		setResult(100, intent);
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
		
	@Override
	public void onBackPressed() {
		Intent intent = new Intent();
		intent.putExtra("IsColl", IsColl);
		intent.putExtra("position", getIntent().getIntExtra("position", 0));
		setResult(100, intent);
		// The result is set before super.onBackPressed finishes the activity, so it reaches the
		// caller.
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
		
	}
	/*
	 * 收藏/取消收藏，Json数据交互，解析
	 * */
	private class CollectTask extends AsyncTask<String, String, String>
	{
		private String msg = "收藏失败";
		private String NET_WORK = "network";
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(YinYueZhiShiWebViewActivity.this)) {
				flag = true;
			}			
		}
		
		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			Map<String, String> params1 = new HashMap<String, String>();
			params1.put("UserId", Common.currUser.getID()+"");
			params1.put("CollectId", CaseId+"");
			// The same request both adds and removes: the server decides the direction and reports
			// it in Msg; CollectType 0 gives the kind of item CaseId refers to.
			params1.put("CollectType", "0");
			try {
				// The cast holds because params1 was created as a HashMap.
				String uploadURL = HttpTool.postHttp("AppApi/AppCollection/CollectOperat", (HashMap<String, String>) params1);
				LogUtil.i(uploadURL);
				JSONObject ob = new JSONObject(uploadURL);
				String s = ob.getString("Status");
				if ("y".equals(s)) {
					// On success Msg is kept, because onPostExecute decides the new state from its
					// exact text.
					msg = ob.getString("Msg");
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if (NET_WORK.equals(result)) {
				MyToast.show(YinYueZhiShiWebViewActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {				
				// Only the two known messages change the state: the first sets IsColl to 1, the
				// second to 0; any other success text leaves the button and IsColl as they were,
				// with no toast.
				if ("收藏成功".equals(msg)) {
					shouchang_iv.setImageResource(R.drawable.white_shouchangselect);
					shouchang_tv.setText("已收藏");
					IsColl = 1;
				} else if ("已取消收藏".equals(msg)) {
					shouchang_iv.setImageResource(R.drawable.white_shouchangunselect);
					shouchang_tv.setText("收藏");
					IsColl = 0;
				}
				
			} else if ("n".equals(result)) {
				// On failure, or when an exception keeps the default text, the message is shown
				// and the collected state is unchanged.
				MyToast.show(YinYueZhiShiWebViewActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}
	
}
