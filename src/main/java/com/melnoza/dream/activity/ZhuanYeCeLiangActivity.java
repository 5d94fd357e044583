/*
 * Shows a test's description fetched from the server by pid. It also sends the user either to the
 * test progress screen or to profile creation, depending on whether the current user has a
 * birthday on record. onCreate reads pid and className from the launching Intent, sets the title,
 * wires the views, then starts the getContent task. The task shows a looping loading animation,
 * posts pid to the content endpoint off the main thread, and renders the returned HTML into the
 * content view. Each birthday check treats both an empty value and the literal text "null" as no
 * profile.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class ZhuanYeCeLiangActivity extends Activity {

	private TextView content, onNext ;
	private LinearLayout common_progressbar, ll_jianlidangan;
	private ImageView common_progress_iv, dock_left_iv;;
	private TextView common_progress_tv, dock_center_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Both values come from Intent extras and are null if the caller omits them; pid is passed on
	 * under the uppercase key "PID".
	 */
	String pid;
	String className;
	/**
	 * Written on the background thread in doInBackground and read on the UI thread in
	 * onPostExecute once the task finishes.
	 */
	private String content1 = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zhuanyeceliang);
		pid = getIntent().getStringExtra("pid");
		className = getIntent().getStringExtra("className");

		initTitleBar();

		initView();
		// Must run after initView, because onPreExecute uses the progress views and the animation
		// assigned there.
		new getContent().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(className);
	}

	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	private void initView() {
		content = (TextView) findViewById(R.id.tv_content);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The cast relies on loading_image producing an AnimationDrawable background; any other
		// drawable type makes this line throw.
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		onNext = (TextView) findViewById(R.id.onNext);
		onNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only a real birthday lets the test start; finish then drops this screen, so
				// going back from the progress screen skips it.
				if (!"null".equals(Common.currUser.getBirthday())
						&& !TextUtils.isEmpty(Common.currUser.getBirthday())) {
					Intent it = new Intent(ZhuanYeCeLiangActivity.this,
							CeLiangProgrossActivity.class);
					it.putExtra("PID", pid);
					it.putExtra("className", className);
					startActivity(it);

					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
					finish();
				} else {
					MyToast.show(ZhuanYeCeLiangActivity.this, "请先建立档案", Toast.LENGTH_SHORT);
				}
			}
		});

		ll_jianlidangan = (LinearLayout) findViewById(R.id.ll_jianlidangan);
		ll_jianlidangan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Mirrors the check on onNext, so profile creation opens only when no usable
				// birthday exists.
				if (!"null".equals(Common.currUser.getBirthday())
						&& !TextUtils.isEmpty(Common.currUser.getBirthday())) {
					MyToast.show(ZhuanYeCeLiangActivity.this, "已有档案", Toast.LENGTH_SHORT);
				} else {
					Intent it = new Intent(ZhuanYeCeLiangActivity.this,
							JianLiDangAnActivity.class);

					startActivity(it);

					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			}
		});
	}

	/**
	 * 获取当前内容
	 * 
	 */
	private class getContent extends AsyncTask<String, String, String> {
		/**
		 * Set on the UI thread before the background work starts; when true, doInBackground
		 * returns NET_WORK without sending a request.
		 */
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {// 显示动画
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ZhuanYeCeLiangActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}

			HashMap<String, String> paraMap = new HashMap<String, String>();
			paraMap.put("pid", pid);
			try {
				String json = HttpTool.postHttp(
						"AppApi/XlTest/GetTestContent", paraMap);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// Status "y" stores Data as HTML for display; any other status reads Msg and
				// returns "n", and any parsing or network exception also ends in "n".
				if ("y".equals(status)) {
					content1 = ob.getString("Data");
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Stops the animation and hides the loader before any result is shown.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(ZhuanYeCeLiangActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// A "y" result whose Data is empty or the text "null" clears the view instead of
				// rendering it.
				if (!"null".equals(content1)
						&& !TextUtils.isEmpty(content1)) {
					content.setText(Html.fromHtml(content1));
				} else {
					content.setText("");
				}
			} else if ("n".equals(result)) {
				content.setText("");
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
