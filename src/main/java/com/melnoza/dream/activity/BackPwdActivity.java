/*
 * Lets a user confirm a phone number before resetting a password. getCode checks the number and
 * the network, makes a code with Utils.getCodeNum, sends it through Utils.sendMsg and starts a
 * countdown on the handler that locks the resend button. submit compares the typed code and number
 * with the stored getcode and codeMobile, and on a match runs FindPwdTask. That task asks the
 * server whether the number exists and, if it does, opens ResetPwdActivity with the number.
 * getcode is shared by getCode, submit, the handler and Code, so its value depends on which of
 * them ran last.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;

import com.melnoza.dream.R;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class BackPwdActivity extends Activity {

	private LinearLayout common_progressbar;
	private ImageView common_progress_iv, dock_left_iv;
	private TextView common_progress_tv, dock_center_tv;
	private AnimationDrawable animationDrawable;
	private EditText mobile_et;
	private EditText code_et;
	private TextView code_but;
	/**
	 * Code that submit expects: set by getCode, replaced by the server's Data when Code succeeds,
	 * and set to "" when the countdown reaches zero.
	 */
	private String getcode;
	/**
	 * Number the current code was sent to, so submit fails if the number field is changed after
	 * requesting a code.
	 */
	private String codeMobile;
	private EventHandler eh;
	private int SEND_CODE = 10;
	private int BIJIAO_CODE = 11;
	/**
	 * Seconds left on the resend countdown; getCode resets it to 60 before each countdown.
	 */
	private int time = 60;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.back_pwd);

		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("找回密码");

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv
				.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		mobile_et = (EditText) findViewById(R.id.et_mobile_authentication_mobile);
		code_et = (EditText) findViewById(R.id.et_mobile_authentication_code);
		code_but = (TextView) findViewById(R.id.but_mobile_authentication);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops any pending countdown message so handleMessage cannot touch this activity's views
		// after it is destroyed.
		handler.removeCallbacksAndMessages(null);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(code_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);  
	}

	public void clickLeft(View view) {
		this.finish();
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	public void submit(View view) {
		String mob = mobile_et.getText().toString();
		if(TextUtils.isEmpty(mob)){
			MyToast.show(this, "请输入手机号", Toast.LENGTH_SHORT);
		}else if(!Utils.isMobileNO(mob)){
			MyToast.show(this, "请输入正确的手机号", Toast.LENGTH_SHORT);
		}else{
			String code = code_et.getText().toString();
			if(TextUtils.isEmpty(code)){
				MyToast.show(this, "验证码不能为空", Toast.LENGTH_SHORT);
			}else if(code.trim().equals(getcode) && mob.equals(codeMobile)){
				Utils.hindKey(BackPwdActivity.this, code_et);
				new FindPwdTask().execute(
						mobile_et.getText().toString().trim());
			}else{
				MyToast.show(this, "验证码错误", Toast.LENGTH_SHORT);
			}
		}
	}
	public void getCode(View view){
		String mob = mobile_et.getText().toString();
		if(TextUtils.isEmpty(mob)){
			MyToast.show(this, "请输入手机号", Toast.LENGTH_SHORT);
		}else if(!Utils.isMobileNO(mob)){
			MyToast.show(this, "请输入正确的手机号", Toast.LENGTH_SHORT);
		}else if (!Utils.isOpenNetwork(getApplicationContext())){
			MyToast.show(this, "当前网络不可用", Toast.LENGTH_SHORT);
		}else{
			time = 60;
			// The button stays unclickable until the countdown ends, so a second tap cannot start
			// another chain of 0x01 messages.
			code_but.setClickable(false);
			// The first tick runs at once, so the button shows 59 right away rather than 60.
			handler.sendEmptyMessage(0x01);
			getcode = Utils.getCodeNum();
			codeMobile = mob;
			Utils.sendMsg send = new Utils.sendMsg(this);
			send.execute(mob,getcode);
		}
	}
	
	// Counts down the resend button once per second
	private Handler handler = new Handler(){
		// Each 0x01 message takes one second off time and posts the next tick 1000 ms later.
		// Starting from 60, the button counts down to 1; the tick that reaches 0 clears getcode
		// and makes the button usable again.
		public void handleMessage(android.os.Message msg) {
			if(msg.what ==0x01){
				time--;
				if (time > 0) {
					code_but.setText(time + "秒后重新获取");			
					handler.sendEmptyMessageDelayed(0x01, 1000);		
				}else if(time == 0){
					getcode = "";
					code_but.setText("获取验证码");
					code_but.setClickable(true);
				}
		 	}
		};
		};
	
	/**
	 * Asks the server to send a code to the number in params[0]. When Status is "y", getcode is
	 * replaced with the returned Data; on any failure the result stays "n".
	 */
	private class Code extends AsyncTask<String, String, String>{
		private String msg = "获取验证码失败";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String... params) {
			HashMap<String,String> p = new HashMap<>();
			p.put("mobile", params[0]);
			String result = "n";
			try {
				String res = HttpTool.postHttp("API/User/SendCodeMessage",p);
				JSONObject ob = new JSONObject(res);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if("y".equals(status)){
					getcode = ob.getString("Data");
					result = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("y".equals(result)){
				
			}
		}
	}

	private class FindPwdTask extends AsyncTask<String, String, String> {
		private String mobile;
		/**
		 * Set to false in onPreExecute when there is no network, so doInBackground returns "n"
		 * without a request and the toast shows the offline message.
		 */
		private boolean flag = true;
		private String msg;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(BackPwdActivity.this)) {
				msg = "当前网络不可用";
				flag = false;
			}
			// The loading overlay is shown even when offline; onPostExecute hides it again.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "n";
			if (!flag) {
				return result;
			}
			HashMap<String, String> params_map = new HashMap<String, String>();
			params_map.put("mobile", params[0]);
			mobile = params[0];
			try {
				String res = HttpTool.postHttp("AppApi/User/CheckMobileExist",
						params_map);
				LogUtil.i(res);
				// Expects JSON with Status and Msg. If parsing fails, the catch replaces msg with
				// a generic network error.
				JSONObject ob = new JSONObject(res);
				String status = ob.getString("Status");
				msg = ob.getString("Msg");
				if ("y".equals(status)) {
					result = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg = "网络异常，请稍后重试";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden only while the animation is still running, which is the state
			// onPreExecute left it in.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if ("y".equals(result)) {
				// The number is passed under the "mobile" key, and this screen finishes so that
				// back from the reset screen does not return here.
				Intent intent = new Intent(BackPwdActivity.this,ResetPwdActivity.class);
				intent.putExtra("mobile", mobile);
				startActivity(intent);
				BackPwdActivity.this.finish();
				overridePendingTransition(R.anim.translate_in_back,R.anim.translate_out_back);
			} else {
				MyToast.show(BackPwdActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
