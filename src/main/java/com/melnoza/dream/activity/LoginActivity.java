/*
 * Runs the sign-in screen, with account and password login and third-party login through ShareSDK
 * for Sina Weibo, QQ and WeChat. The password path goes from clickLogin to the Login task, which
 * posts the MD5-hashed password, stores the returned UserEntity locally and in Common.currUser,
 * and closes the screen. The third-party path starts in otherOther: a platform callback stores the
 * profile in username and userid, then posts a message whose handler starts AssistLogin. On an "n"
 * reply, AssistLogin opens RegisteActivity with that profile. Those two fields are shared state,
 * so each callback writes them before its message is sent.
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
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MD5;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.mob.tools.utils.UIHandler;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.HashMap;

import org.json.JSONObject;

public class LoginActivity extends Activity implements Handler.Callback,PlatformActionListener {
	private EditText username_et,password_et;
	
	private ImageView dock_left_iv;

	private TextView dock_center_tv; 
	
	/**
	 * Filled by the platform onComplete callbacks; AssistLogin sends userid as openId and passes
	 * both values to registration.
	 */
	private String username = "",userid = "";
	
	private LinearLayout common_progressbar;
	
	private TextView common_progress_tv;
	
	private ImageView common_progress_iv;
	
	private AnimationDrawable animationDrawable;
	
	private Animation shake;
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// Both helpers look up views in the layout, so they must run after setContentView.
		initTitleBar();
		initView();
	}
	
	private void initTitleBar() {	
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);	
		dock_center_tv.setText("登录");
	}
	private void initView() {
		username_et = (EditText) findViewById(R.id.et_activity_login_username);	
		password_et = (EditText) findViewById(R.id.et_activity_login_password);
		
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The view's background becomes the loading animation, and the cast on the next line
		// succeeds only if that resource inflates to an AnimationDrawable.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		// Played on whichever field clickLogin finds empty.
		shake = AnimationUtils.loadAnimation(this, R.anim.edittext_null_anim);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns, so a user saved by a login task refills the fields;
		// Login saves the password as typed, while only the sent copy is hashed.
		UserEntity userEntity = UserEntity.toRead();
		if(userEntity != null){
			username_et.setText(userEntity.getLoginName());
			username_et.setSelection(username_et.getText().length());
			password_et.setText(userEntity.getLoginPwd());
		}
	}
	
	/**
	 * Username is checked before password, so with both empty only the username field shakes. The
	 * values reach Login as params[0] and params[1].
	 */
	public void clickLogin(View view){
		String username = username_et.getText().toString();
		if(TextUtils.isEmpty(username)){
			username_et.startAnimation(shake);
			return;
		}else{
			String password = password_et.getText().toString();
			if(TextUtils.isEmpty(password)){
				password_et.startAnimation(shake);
				return;
			}else{
				Utils.hindKey(this, password_et);
				new Login().execute(username,password);
			}
		}
	}
	
	public void clickRegist(View view){
		Intent intent = new Intent(this, RegisteActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
	
	public void WangJiMiMa(View view)
	{
		Intent intent = new Intent(this, BackPwdActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Passing null works because clickLeft never reads its view; this adds the same exit
		// transition as the title-bar back button.
		clickLeft(null);
	}
	
	/**
	 * Receives codes 11 and 12 from the Weibo and QQ listeners and starts AssistLogin from here,
	 * on the thread that created the activity. The other cases do nothing.
	 */
	private Handler Handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case MSG_USERID_FOUND:
				break;
			case MSG_LOGIN:
				
				break;
			case MSG_AUTH_CANCEL:
				break;
			case MSG_AUTH_ERROR:
				break;
			case MSG_AUTH_COMPLETE:
				break;
			case 11:
				new AssistLogin().execute("sina",userid);
				break;
			case 12:
				new AssistLogin().execute("qq",userid);
				break;
			default:
				break;
			}
		};
	};
	public void otherOther(View view)
	{
		// The button's tag picks the platform: 0 is Weibo, 1 is QQ and 2 is WeChat, and any other
		// number is ignored. A missing tag or one that is not a number throws.
		int tag = Integer.parseInt(view.getTag().toString());
		switch (tag) {
		case 0://新浪微博认证
			ShareSDK.initSDK(this);
	        Platform sina = ShareSDK.getPlatform(SinaWeibo.NAME);
			// Removing an account that is still valid makes authorize go through the full flow
			// again, so onComplete gets the profile now signed in.
			if (sina.isAuthValid()) {
				sina.removeAccount(true);
			}
	        //authorize与showUser单独调用一个即可
	        sina.SSOSetting(true);
	        sina.setPlatformActionListener(new PlatFormListener());
	        sina.authorize();
			break;
		case 1://QQ认证
			ShareSDK.initSDK(this);
			QQ qq = new QQ(this);
			if(qq.isAuthValid()){
				qq.removeAccount(true);
			}
				qq.SSOSetting(true);
				qq.setPlatformActionListener(new QQPlatFormListener());
				qq.authorize();
			break;
		case 2://微信认证	
			// Checks that the WeChat app is present before ShareSDK is touched, and stops with a
			// toast if it is not.
			IWXAPI api = WXAPIFactory.createWXAPI(this, "");
		    if(!api.isWXAppInstalled()){
		    	MyToast.show(this,"目前您的微信版本过低或未安装微信，需要安装微信才能使用", Toast.LENGTH_SHORT);
		        return;
		    }
			ShareSDK.initSDK(this);   
			Wechat wechat = new Wechat(this);
    		if(wechat.isAuthValid()){
			    wechat.removeAccount(true);
			}
			// WeChat reports to the activity itself, and it calls showUser rather than authorize,
			// so the result arrives in onComplete with ACTION_USER_INFOR.
			wechat.setPlatformActionListener(this);
			wechat.SSOSetting(true);
			wechat.showUser(null);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Codes sent through UIHandler to handleMessage; the inner Handler uses 11 and 12 so they stay
	 * apart from these.
	 */
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_CANCEL;
			UIHandler.sendEmptyMessage(msg.what, this);
		}
	}

	@Override
	public void onComplete(Platform plat, int action,
			HashMap<String, Object> res) {
		// Name and id are stored for every action, but only a user-info result posts
		// MSG_AUTH_COMPLETE, which handleMessage then receives.
		this.username = plat.getDb().getUserName();
		this.userid = plat.getDb().getUserId();
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_COMPLETE;
			UIHandler.sendEmptyMessage(msg.what, this);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (action == Platform.ACTION_USER_INFOR) {
			Message msg = new Message();
			msg.what = MSG_AUTH_ERROR;
			UIHandler.sendEmptyMessage(msg.what, this);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_USERID_FOUND:
			break;
		case MSG_LOGIN:
			String text = getString(R.string.logining, msg.obj);
			break;
		case MSG_AUTH_CANCEL:
			break;
		case MSG_AUTH_ERROR:
			break;
		// Only a finished WeChat user-info request leads anywhere, starting AssistLogin with key
		// "weixin". Cancel and error do nothing.
		case MSG_AUTH_COMPLETE:
			new AssistLogin().execute("weixin",userid);
			break;
		}
		return false;
	}
	
	
	/**
	 * Takes the platform key and openId. It returns "y" when logged in, "n" when the server status
	 * is not "y", and "e" when the request or parsing throws.
	 */
	private class AssistLogin extends AsyncTask<String, String, String>{
		private String msg = "登录失败";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在登陆中...");
			animationDrawable.start();
		}
		
		private String type;
		
		@Override
		protected String doInBackground(String... params) {
			String result = "n";
			HashMap<String, String> map = new HashMap<String, String>();
			type = params[0];
			map.put("oauthKey", params[0]);
			map.put("openId",params[1]);
			map.put("isDevice", "Android");
			try {
				String str = HttpTool.postHttp("AppApi/User/OauthLogin",map);
				LogUtil.i(str);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				// Msg is read before the status is checked, so an exception thrown later still
				// shows the server's message. If it throws earlier, the default text is shown.
				msg = ob.getString("Msg");
				if("y".equals(status)){
					UserEntity userEntity = UserEntity.getInstance(ob.getJSONObject("Data"), ob.getJSONObject("DataA"), ob.getJSONArray("DataB"));
					// Keeps the name and password from an earlier password login so onResume can
					// still fill the fields. With no saved user, the password is set to empty.
					UserEntity getEntity = UserEntity.toRead();
					if(getEntity != null){
						userEntity.setLoginName(getEntity.getLoginName());
						userEntity.setLoginPwd(getEntity.getLoginPwd());
					}else{
						userEntity.setLoginPwd("");
					}
					userEntity.setLogin(true);
					UserEntity.saveToLocal(userEntity);
					Common.currUser = userEntity;
					result = "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "e";
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			animationDrawable.stop();
			common_progressbar.setVisibility(View.GONE);
			if("y".equals(result)){
				finish();
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}else if("n".equals(result)){
				// "n" means the server knows no account for this openId. Registration opens with
				// type 1 for "sina" and type 2 for any other key, such as "qq" or "weixin".
				Intent intent = new Intent(LoginActivity.this, RegisteActivity.class);
				if("sina".equals(type)){
					intent.putExtra("type", 1);
				}else{
					intent.putExtra("type", 2);
				}
				intent.putExtra("name", username);
				intent.putExtra("id", userid);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}else{
				MyToast.show(LoginActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
	private class PlatFormListener implements PlatformActionListener{
		@Override
		public void onCancel(Platform plat, int action) {
		}

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			username = plat.getDb().getUserName();
			userid = plat.getDb().getUserId();
			Handler.sendEmptyMessage(11);
		}

		@Override
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
		}
	}
	
	private class QQPlatFormListener implements PlatformActionListener{
		@Override
		public void onCancel(Platform plat, int action) {
		}

		@Override
		public void onComplete(Platform plat, int action,
				HashMap<String, Object> res) {
			username = plat.getDb().getUserName();
			userid = plat.getDb().getUserId();
			Handler.sendEmptyMessage(12);
		}

		@Override
		public void onError(Platform plat, int action, Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * Returns "network" when offline, "y" on success, and "n" for a rejected login or any
	 * exception.
	 */
	private class Login extends AsyncTask<String, String, String> {
		private String msg = "登陆失败";
		private boolean flag;
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在登陆...");
			animationDrawable.start();
			// The network check runs here on the UI thread, and flag makes doInBackground return
			// before any request is made.
			if(!Utils.isOpenNetwork(LoginActivity.this)){
				flag=true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if(flag)
				return NET_WORK;
			String result = "n";
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("loginName", params[0]);
			// Only the MD5 of the password is sent; the typed password is kept for the saved
			// entity below.
			map.put("loginPwd",MD5.getMD5(params[1]));
			map.put("isDevice", "1");
			try {
				String str = HttpTool.postHttp("AppApi/User/Login",map);
				LogUtil.i(str);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				if("y".equals(status)){
					UserEntity userEntity = UserEntity.getInstance(ob.getJSONObject("Data"), ob.getJSONObject("DataA"), ob.getJSONArray("DataB"));
					userEntity.setLoginName(params[0]);
					userEntity.setLoginPwd(params[1]);
					userEntity.setLogin(true);
					UserEntity.saveToLocal(userEntity);
					Common.currUser = userEntity;
					result = "y";
				}else{
					// The server message is read only when the status is not "y". If the request
					// or JSON parsing throws, the result stays "n" and the default message is
					// shown.
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress view is hidden only when the animation is running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}	
			if(NET_WORK.equals(result)){
				MyToast.show(LoginActivity.this,"当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				finish();
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}else if("n".equals(result)){
				MyToast.show(LoginActivity.this,msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
