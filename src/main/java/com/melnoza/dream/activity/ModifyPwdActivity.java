/*
 * Lets the current user change the password: three fields are checked in turn, and the first
 * failing check shows a toast and stops. When all checks pass, the keyboard is hidden and a task
 * sends the user ID with MD5 hashes of the old and new passwords, showing a loading overlay
 * meanwhile. On success the screen closes with a slide transition and asks the user to log in
 * again; on failure it shows the server's message, a default text, or a network warning.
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
import com.melnoza.dream.util.MD5;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class ModifyPwdActivity extends Activity {
	
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private EditText currPwd_et,newPwd_et,againPwd_et;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("修改密码");
		
		currPwd_et = (EditText) findViewById(R.id.et_modify_pwd_currpwd);
		
		newPwd_et = (EditText) findViewById(R.id.et_modify_pwd_newpwd);
		
		againPwd_et = (EditText) findViewById(R.id.et_modify_pwd_againpwd);
		
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)findViewById(R.id.common_progress_tv);

		// The overlay's frame animation comes from this resource; it is started in onPreExecute
		// and stopped in onPostExecute.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);   
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Hides any keyboard still open for the window that holds the confirmation field.
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(againPwd_et.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);  
	}
	
	public void clickLeft(View view){
		finish();  
		// Every exit path goes through here so the same back-slide transition is used.
		overridePendingTransition(  R.anim.translate_out_back,R.anim.translate_in_back); 
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed already finishes the activity; clickLeft then applies the custom
		// transition.
		clickLeft(null);
	}
	
	/**
	 * Checks run in order: current, new, confirmation present, new differs from current,
	 * confirmation matches. Example: current "abc" and new "abc" reports "must differ" even if the
	 * confirmation is different.
	 */
	public void modifyPwd(View view){
		
		String currpwd = currPwd_et.getText().toString();
		String newpwd;
		String againpwd;
		if(TextUtils.isEmpty(currpwd)){
			MyToast.show(this, "请输入您的当前密码", Toast.LENGTH_SHORT);
		}else{
			newpwd = newPwd_et.getText().toString();
			if(TextUtils.isEmpty(newpwd)){
				MyToast.show(this, "请输入您的新密码", Toast.LENGTH_SHORT);
			}else{
				againpwd = againPwd_et.getText().toString();
				if(TextUtils.isEmpty(againpwd)){
					MyToast.show(this, "请再次输入新密码", Toast.LENGTH_SHORT);
				}else{
					if(currpwd.equals(newpwd)){
						MyToast.show(this, "新密码不能与当前密码一致", Toast.LENGTH_SHORT);
					}else{
						if(newpwd.equals(againpwd)){
							//请求网络修改密码
							Utils.hindKey(this, againPwd_et);
							// params[0] is the current password, params[1] the new one; both are
							// sent only as MD5 hashes.
							new modifyPwdTask().execute(currpwd,newpwd);
							
						}else{
							MyToast.show(this, "新密码两次不一致", Toast.LENGTH_SHORT);
						}
					}
				}
			}
		}
		
	}
	
	private class modifyPwdTask extends AsyncTask<String, String, String>{
		String msg = "修改失败";
		boolean flag = true;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// When offline the overlay still appears; doInBackground returns "n" at once and
			// onPostExecute shows the network message.
			if(!Utils.isOpenNetwork(ModifyPwdActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if(!flag){
				return "n";
			}
			
			HashMap<String, String> map = new HashMap<String, String>();
			// Common.currUser must already be set, since getID() is called on it without a null
			// check.
			map.put("UserId", Common.currUser.getID()+"");
			map.put("OldPwd", MD5.getMD5(params[0]));
			map.put("NewPwd", MD5.getMD5(params[1]));
			
			try {
				String json = HttpTool.postHttp("AppApi/UserCenter/ModifyPwd", map);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if("y".equals(status)){
					return "y";
				}else{
					// The server's Msg replaces the default failure text shown to the user.
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				// Network or JSON errors keep the default message and return "n".
				e.printStackTrace();
			}
			return "n";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			
			// The overlay is hidden only when its animation is still running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			// doInBackground returns only "y" or "n", so one of these branches always runs.
			if("y".equals(result)){
				MyToast.show(ModifyPwdActivity.this, "修改成功,请重新登陆", Toast.LENGTH_SHORT);
				clickLeft(null);
			}else if("n".equals(result)){
				MyToast.show(ModifyPwdActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
}
