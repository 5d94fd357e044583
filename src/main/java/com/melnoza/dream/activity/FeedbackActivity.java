/*
 * Builds the feedback form and sends it to the server. submit checks the content, then that the
 * email is present, then its format, and toasts the first problem it finds. Only when all three
 * checks pass does it start SubmitFeedBack, an AsyncTask that posts the current user's ID, the
 * email and the content while an animated loading panel is shown. On success the fields are
 * cleared, a thank-you toast appears and the screen closes through clickLeft. On failure a message
 * from the server, a network message or the task's default text is toasted. The task uses the
 * views and animation bound in onCreate, so onCreate must run before submit.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

//意见反馈
public class FeedbackActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	/**
	 * Read by submit and cleared by SubmitFeedBack after a successful post.
	 */
	private EditText content_et, email_et;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Started in SubmitFeedBack.onPreExecute and stopped in onPostExecute, which keeps the loading
	 * panel in step with the request.
	 */
	private AnimationDrawable animationDrawable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("意见反馈");
		content_et = (EditText) findViewById(R.id.et_feedback_content);
		email_et = (EditText) findViewById(R.id.et_feedback_email);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The cast below succeeds only if this background resource inflates to an
		// AnimationDrawable, so the resource must stay an animation list.
		common_progress_iv
				.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses content_et's window token to close any open soft keyboard when the screen is torn
		// down.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content_et.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Also called with null from onBackPressed and after a successful submit, so the View argument
	 * is never read.
	 */
	public void clickLeft(View v) {
		finish();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		// super already finishes the activity; clickLeft adds the backward slide transition.
		super.onBackPressed();
		clickLeft(null);
	}

	//提交反馈内容
	public void submit(View v) {
		// The checks run in a fixed order (content, email present, email format), and each failure
		// toasts and stops, so the user sees one message at a time.
		String content = content_et.getText().toString();
		if (TextUtils.isEmpty(content)) {
			MyToast.show(this, "请填写您的反馈内容", Toast.LENGTH_SHORT);
		} else {
			String email = email_et.getText().toString();
			if (TextUtils.isEmpty(email)) {
				MyToast.show(this, "请填写邮箱地址", Toast.LENGTH_SHORT);
			} else {
				if (!Utils.isEmail(email)) {
					MyToast.show(this, "请填写正确的邮箱地址", Toast.LENGTH_SHORT);
				} else {
					// Email goes first and content second; doInBackground reads them as args[0]
					// and args[1].
					new SubmitFeedBack().execute(email, content);
				}
			}
		}
	}

	private class SubmitFeedBack extends AsyncTask<String, String, String> {
		/**
		 * Shown when the result is "n": this default text, the no-network text set in
		 * onPreExecute, or the server's Msg.
		 */
		String msg = "列表获取失败";
		/**
		 * Cleared before the request when no network is detected, so doInBackground skips the
		 * post.
		 */
		boolean flag = true;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(FeedbackActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... args) {
			// With no network the task returns "n" at once, so onPostExecute toasts the no-network
			// message.
			if (!flag) {
				return "n";
			}
			Map<String, String> params = new HashMap<String, String>();
			params.put("UserId", new StringBuilder().append(
					Common.currUser.getID()).toString());
			params.put("email", args[0]);
			params.put("contents", args[1]);
			try {
				//提交反馈内容
				String jsonStr = HttpTool.postHttp("AppApi/UserCenter/FeedBack", params);
				// Msg is read before Status, so a reply that has no Status, or a Status other than
				// "y", still toasts the server's Msg; a reply that is not JSON or has no Msg
				// throws and keeps the earlier msg.
				JSONObject jo=new JSONObject(jsonStr);
				msg=jo.getString("Msg");
				String status=jo.getString("Status");
				if("y".equals(status)){
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The panel is hidden only when the animation is running, and that check also stops
			// the animation.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// doInBackground returns only "y" or "n"; on "y" the fields are cleared before the
			// screen closes.
			if ("y".equals(result)) {
				content_et.setText("");
				email_et.setText("");
				MyToast.show(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT);
				clickLeft(null);
			}else if("n".equals(result)){
				MyToast.show(FeedbackActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

}
