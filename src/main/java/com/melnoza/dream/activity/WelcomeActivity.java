/*
 * Shows a splash screen for two seconds. It then opens the main screen if the stored version
 * matches Common.versionCode, or the guide screen otherwise, saving the current code so the guide
 * appears once per version. Meanwhile, if a saved user is marked as logged in, Login posts the
 * stored name and password in the background. On success it replaces Common.currUser with the
 * fresh user; on a server refusal it clears the saved login flag. The delayed Runnable and Login
 * run independently, so the splash never waits for login to finish.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MD5;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 欢迎画面
 * <p>
 * 判断当前版本是否是第一次登陆此版本，进入不同的画面
 */
public class WelcomeActivity extends Activity {
	private String versionNum;
	private SharedPreferences shared;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		// Versions are kept in the private "dream" preferences under "versionNum"; getString
		// returns "0" when nothing has been stored yet.
		shared = this.getSharedPreferences("dream",
				WelcomeActivity.MODE_PRIVATE);
		// 得到当前版本
		versionNum = shared.getString("versionNum", "0");
		// 得到用户详情
		Common.currUser = UserEntity.toRead();
		// savedInstanceState is null only on a fresh start, so a recreated activity does not log
		// in a second time.
		if (savedInstanceState == null && Common.currUser != null
				&& Common.currUser.isLogin()) {
			// 自动登陆
			new Login().execute(Common.currUser.getLoginName(),
					Common.currUser.getLoginPwd());
		}
		// 2秒后进入页面
		handler = new Handler();
		// onDestroy removes this Runnable, so a destroyed splash never opens the next screen.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 进入下一页
				goToNextPage();
			}
		}, 2000);
	}

	/**
	 * 进入下一页
	 */
	private void goToNextPage() {
		if (versionNum.equals(Common.versionCode)) {
			// 此版本之前已经登陆过
			// 进入主界面
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
		} else {
			// 此版本还未登陆过
			// 进入介绍页面
			Intent intent = new Intent(this, GuideActivity.class);
			startActivity(intent);
			// The version is saved only on the guide path, so the next launch of the same version
			// goes straight to the main screen.
			SharedPreferences.Editor editor = shared.edit();
			editor.putString("versionNum", Common.versionCode);
			editor.commit();
		}
		// The splash finishes itself, so going back from the next screen does not return here.
		this.finish();
		this.overridePendingTransition(R.anim.translate_in,
				R.anim.translate_out);

	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * 屏蔽返回键
	 */
	public void onBackPressed() {
	}

	private class Login extends AsyncTask<String, String, String> {
		private boolean flag;// 是否无网络
		private String msg = "登陆失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(WelcomeActivity.this)) {
				flag = true;
			}

		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				// 网络
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();

			map.put("loginName", params[0]);
			// Only the MD5 digest of the password is sent, with isDevice set to "1".
			map.put("loginPwd", MD5.getMD5(params[1]));
			map.put("isDevice", "1");
			try {
				String json = HttpTool
						.postHttp("AppApi/User/Login", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String Status = ob.getString("Status");

				// 登陆成功的
				if ("y".equals(Status)) {
					JSONObject DataA = ob.getJSONObject("DataA");
					JSONObject Data = ob.getJSONObject("Data");
					JSONArray DataB = ob.getJSONArray("DataB");
					// getInstance builds the user from Data, DataA and DataB. Name, password and
					// the login flag are then set, so the next launch can log in automatically
					// again.
					UserEntity user = UserEntity.getInstance(Data, DataA, DataB);
					user.setLoginName(params[0]);
					user.setLoginPwd(params[1]);
					user.setLogin(true);
					// 跟新用戶
					UserEntity.saveToLocal(user);
					// 设置当前user
					Common.currUser = user;
					return "y";
				} else {
					// On a refusal the cached user is kept, but its login flag is cleared and
					// saved, so later launches skip auto-login.
					Common.currUser.setLogin(false);
					UserEntity.saveToLocal(Common.currUser);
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
			// No outcome is shown on screen; the task only updates Common.currUser and local
			// storage.
			super.onPostExecute(result);
			// 网络不可用
			if (NET_WORK.equals(result)) {

			} else if ("y".equals(result)) {
				// 登陆成功

			} else if ("n".equals(result)) {
			}
		}
	}
}
