/*
 * Registers an account from a mobile number, a password and an SMS verification code. getCode
 * checks the number, starts a 60-second countdown on the code button through the handler, creates
 * a code with Utils.getCodeNum and sends it with Utils.sendMsg. clickRegiste requires the typed
 * code to equal that code and the number to equal the one it was sent to, then starts Registe.
 * Registe posts the login name and the MD5 of the password to "AppApi/User/Register"; on success
 * it stores a UserEntity locally and closes the screen.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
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

import cn.smssdk.EventHandler;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MD5;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

public class RegisteActivity extends Activity
{

	private EditText username_et, password_et, code_et;
	private TextView code_button, dock_right_tv, dock_center_tv;
	private ImageView dock_left_iv;
	private EventHandler eh;

	// 加载进度
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	private Animation shake;
	/**
	 * Stays -1 when the "type" extra is absent; only then are the "name" and "id" extras left
	 * unread.
	 */
	private int type = -1;
	/**
	 * getcode and codeMobile record the last code sent and the number it went to. clickRegiste
	 * compares against both, so a code cannot be used with a different number.
	 */
	private String assetname, assetid, getcode, codeMobile;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registe);
		type = getIntent().getIntExtra("type", -1);
		if (type != -1)
		{
			assetname = getIntent().getStringExtra("name");
			assetid = getIntent().getStringExtra("id");
		}
		initTitleBar();
		initView();
	}

	private void initTitleBar()
	{
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("注册");

		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setText("登录");
		dock_right_tv.setVisibility(View.VISIBLE);
	}

	private void initView()
	{
		username_et = (EditText) findViewById(R.id.et_activity_registe_username);
		password_et = (EditText) findViewById(R.id.et_activity_registe_password);
		code_et = (EditText) findViewById(R.id.et_activity_registe_code);
		code_button = (TextView) findViewById(R.id.code_button);

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);// 设置动画的文件
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		shake = AnimationUtils.loadAnimation(this, R.anim.edittext_null_anim);
	}

	@Override
	protected void onDestroy()
	{
		// Drops pending countdown ticks so the handler does not update views after the activity is
		// gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	public void getCode(View view)
	{
		String mobile = username_et.getText().toString().trim();
		if (TextUtils.isEmpty(mobile))
		{
			username_et.startAnimation(shake);
		} else if (!Utils.isMobileNO(mobile))
		{
			MyToast.show(this, "请输入正确的手机号", Toast.LENGTH_SHORT);
		} else if (Utils.isOpenNetwork(getApplicationContext()))
		{
			// 倒计时相关
			time = 60;
			// Blocks further requests until the countdown reaches 0 and re-enables the button.
			code_button.setClickable(false);
			// The first tick is handled right away and shows 59; later ticks arrive every 1000 ms.
			handler.sendEmptyMessage(1);

			// The code is created on the device and kept in getcode so clickRegiste can compare it
			// without asking the server.
			getcode = Utils.getCodeNum();
			codeMobile = mobile;
			new Utils.sendMsg(this).execute(mobile, getcode);
		} else
		{
			MyToast.show(this, "当前网络不可用", Toast.LENGTH_SHORT);
		}
	}

	public void clickRegiste(View view)
	{
		String username = username_et.getText().toString();
		if (TextUtils.isEmpty(username))
		{
			username_et.startAnimation(shake);
		} else if (!Utils.isMobileNO(username))
		{
			MyToast.show(this, "请输入正确的手机号", Toast.LENGTH_SHORT);
		} else
		{
			String password = password_et.getText().toString();
			if (TextUtils.isEmpty(password))
			{
				password_et.startAnimation(shake);
			} else
			{
				String code = code_et.getText().toString();
				if (TextUtils.isEmpty(code))
				{
					code_et.startAnimation(shake);
				} else if (code.trim().equals(getcode) && username.equals(codeMobile))
				{
					Utils.hindKey(this, code_et);

					new Registe().execute(username_et.getText().toString(), password_et.getText().toString());
				} else
				{
					MyToast.show(this, "验证码错误", Toast.LENGTH_SHORT);
				}
			}
		}
	}

	public void clickLeft(View view)
	{
		finish();
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	public void clickRight(View view)
	{
		clickLeft(null);
	}

	private int SEND_CODE = 10;
	private int BIJIAO_CODE = 11;
	/**
	 * Seconds left in the countdown; getCode resets it to 60 before the first tick.
	 */
	private int time = 60;
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each tick subtracts one and schedules the next while the count is above 0. Starting
			// from 60, the button reads 59 down to 1, and at 0 it is reset.
			if (msg.what == 1)
			{
				time--;
				if (time > 0)
				{
					code_button.setText(time + "秒后重新获取");
					handler.sendEmptyMessageDelayed(1, 1000);
				} else if (time == 0)
				{
					// Clearing the code makes it expire: empty input is rejected before the
					// comparison, so no typed code can match "".
					getcode = "";
					code_button.setText("获取验证码");
					code_button.setClickable(true);
				}
			}
		}
	};

	/**
	 * Runs the register request and reports NET_WORK when offline, "y" on success and "n"
	 * otherwise, with msg holding the text to show.
	 */
	private class Registe extends AsyncTask<String, String, String>
	{

		private boolean flag;
		private String msg = "注册失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在注册...");
			animationDrawable.start();

			if (!Utils.isOpenNetwork(RegisteActivity.this))
			{
				flag = true;
			}

		}

		@Override
		protected String doInBackground(String... params)
		{
			if (flag)
			{
				return NET_WORK;
			} else
			{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("loginName", params[0]);
				// The server receives only the MD5 of the password.
				map.put("loginPwd", MD5.getMD5(params[1]));

				try
				{
					String json = HttpTool.postHttp("AppApi/User/Register", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status))
					{
						msg = "注册成功";
						UserEntity user = new UserEntity();
						user.setLoginName(params[0]);
						user.setLoginPwd(params[1]);
						// Stores the login name and the password as typed, so the stored entity
						// holds the plain password rather than the hash.
						UserEntity.saveToLocal(user);
						return "y";
					} else
					{
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					return "n";
				}
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if (NET_WORK.equals(result))
			{
				MyToast.show(RegisteActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result))
			{
				MyToast.show(RegisteActivity.this, msg, Toast.LENGTH_SHORT);
				// On success the toast is shown and the screen closes, returning to the previous
				// screen.
				clickLeft(null);
			} else if ("n".equals(result))
			{
				MyToast.show(RegisteActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}
}
