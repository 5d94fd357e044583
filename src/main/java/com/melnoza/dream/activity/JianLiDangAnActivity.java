/*
 * Collects a birthday, sex and marital status through read-only fields that open pickers, checks
 * that all three are filled and that a user is logged in, then posts them in the background. On
 * success it copies the values into the current user and saves that user locally. initView wires
 * each field and its surrounding row to the same picker, and the pickers only write text into the
 * fields. submit validates and starts submitTask: onPreExecute checks the network, doInBackground
 * calls the server and turns the JSON reply into a result code, and onPostExecute reacts to that
 * code on the UI thread.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 完善资料
 */
public class JianLiDangAnActivity extends Activity {

	private TextView dock_center_tv;
	private ImageView dock_left_iv;

	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;

	private LinearLayout IsHun_ll;
	private LinearLayout sex_ll;
	private LinearLayout birthday_ll;
	DatePickerDialog birthday_dialog;
	private EditText birthday;
	private EditText sex;
	private EditText isHun;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_jianlidangan);
		// initTitleBar and initView look up views, so setContentView must run first.
		initTitleBar();
		initView();
	}

	/**
	 * 设置标题栏
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("建立档案");
	}

	/**
	 * The view argument is not read, which lets onPostExecute call this with null.
	 */
	public void clickLeft(View view) {
		finish();
		// 切换动画
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
	
	private void initView() {
		
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading animation is the image view's background; it is started in onPreExecute and
		// stopped in onPostExecute.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		birthday_ll = (LinearLayout) findViewById(R.id.ll_birthday);
		sex_ll = (LinearLayout) findViewById(R.id.ll_sex);
		IsHun_ll = (LinearLayout) findViewById(R.id.ll_isHun);
		birthday = (EditText) findViewById(R.id.birthday);
		// With no input type and no focus, taps bring up no keyboard and go to the click listener
		// instead, so the field changes only through its picker; sex and isHun are set up the same
		// way.
		birthday.setInputType(InputType.TYPE_NULL); 
		birthday.setFocusable(false); 
		birthday.setFocusableInTouchMode(false);
		
		birthday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// birthday_dialog is assigned later in initView, which works because a click can
				// only arrive after initView has returned.
				birthday_dialog.show();
			}
		});
		sex = (EditText) findViewById(R.id.sex);
		sex.setInputType(InputType.TYPE_NULL); 
		sex.setFocusable(false); 
		sex.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexDialog();
			}
		});
		// The field and its row open the same picker, so a tap anywhere on the row works.
		sex_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSexDialog();
			}
		});
		isHun = (EditText) findViewById(R.id.isHun);
		isHun.setInputType(InputType.TYPE_NULL); 
		isHun.setFocusable(false);
		isHun.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showYiHunDialog();
			}
		});
		IsHun_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showYiHunDialog();
			}
		});
		
		//实现DatePickerDialog控件
		final Calendar c = Calendar.getInstance();
		// The picker opens on today's date.
		int mYear = c.get(Calendar.YEAR);
		int mMonth = c.get(Calendar.MONTH);
		int mDay = c.get(Calendar.DAY_OF_MONTH);
		c.get(Calendar.DAY_OF_WEEK);
		c.get(Calendar.HOUR_OF_DAY);
		c.get(Calendar.MINUTE);
	
		birthday_dialog = new DatePickerDialog(
				this, android.app.AlertDialog.THEME_HOLO_LIGHT,
			new DatePickerDialog.OnDateSetListener() {
			// Picking a date does nothing by itself; the field is filled only by the "完成" button
			// below.
			@Override
			public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
			} 
		}, mYear, mMonth, mDay);
		birthday_dialog.setCanceledOnTouchOutside(true);
		birthday_dialog.setButton("完成",new DialogInterface.OnClickListener() { 
			 @Override  
			 public void onClick(DialogInterface dialog, int which) {  
				// DatePicker months are zero-based, hence the +1, so 7 May 1990 becomes "1990-5-7"
				// with no zero padding.
				DatePicker dp = birthday_dialog.getDatePicker(); 
				birthday.setText(new StringBuilder().append(dp.getYear())
						.append("-").append(dp.getMonth() + 1)
						.append("-").append(dp.getDayOfMonth()));
			 }     
		}); 
		
		birthday_ll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				birthday_dialog.show();
			}
		});
	}
	
	/**
	 * 性别选择器
	 */
	private void showSexDialog(){
		// A new dialog is built on every call; each option sets the field and dismisses the
		// dialog, and a tap outside cancels without changing the field.
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog); 
		View view = View.inflate(this, R.layout.dialog_sex, null);
		
		TextView tv1 = (TextView) view.findViewById(R.id.dialog_image_tv_0);
		tv1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sex.setText("男");
				dialog.dismiss();
			}
		});
		
		TextView tv2 = (TextView) view.findViewById(R.id.dialog_image_tv_1);
		tv2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sex.setText("女");
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view); 
		dialog.setCanceledOnTouchOutside(true); 
		dialog.show();
	}
	
	/**
	 * 已婚、未婚选择器
	 */
	private void showYiHunDialog(){
		// Same pattern as showSexDialog: the first option writes "未婚" and the second "已婚".
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog); 
		View view = View.inflate(this, R.layout.dialog_yihun, null);
		
		TextView tv1 = (TextView) view.findViewById(R.id.dialog_image_tv_0);
		tv1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isHun.setText("未婚");
				dialog.dismiss();
			}
		});
		
		TextView tv2 = (TextView) view.findViewById(R.id.dialog_image_tv_1);
		tv2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				isHun.setText("已婚");
				dialog.dismiss();
			}
		});
		
		dialog.setContentView(view); 
		dialog.setCanceledOnTouchOutside(true); 
		dialog.show();
	}
	
	/**
	 * 提交
	 */
	public void submit(View view){
		// Checks run in the order birthday, sex, marital status; the first empty field shows its
		// toast and stops, so later fields are not checked.
		String bir = birthday.getText().toString();
		if(TextUtils.isEmpty(bir)){
			MyToast.show(JianLiDangAnActivity.this, "生日不能为空", Toast.LENGTH_SHORT);
			return;
		}
		String s = sex.getText().toString();
		if(TextUtils.isEmpty(s)){
			MyToast.show(JianLiDangAnActivity.this, "性别不能为空", Toast.LENGTH_SHORT);
			return;
		}
		String h = isHun.getText().toString();
		if(TextUtils.isEmpty(h)){
			MyToast.show(JianLiDangAnActivity.this, "请选择是否已婚", Toast.LENGTH_SHORT);
			return;
		}
		// Without a logged-in user, the login screen opens instead, the values stay in the form,
		// and nothing is sent.
		if(Common.currUser == null || !Common.currUser.isLogin()){
			//未登录账号，跳转登录页面
			Intent intent = new Intent(JianLiDangAnActivity.this, LoginActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			return;
		}
		// The arguments go in the order that doInBackground and onPostExecute read them: birthday,
		// sex, marital status.
		new submitTask().execute(bir,s,h);
	}
	
	/**
	 * 提交档案任务
	 */
	private class submitTask extends AsyncTask<String, String, String> {
		/**
		 * Shown when the server reports failure; it is replaced by the reply's Msg field when one
		 * comes back, so it keeps this text when the request or parsing fails.
		 */
		private String msg = "加载失败";
		/**
		 * Sentinel result meaning no network, compared in onPostExecute.
		 */
		private String NET_WORK = "network";
		/**
		 * Set on the UI thread in onPreExecute before doInBackground runs, so the background step
		 * can skip the request.
		 */
		private boolean flag = false;
		/**
		 * The birthday, sex and marital status passed to execute, in that order.
		 */
		private String[] sent;

		/**
		 * 任务执行前调用
		*/
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(LinearLayout.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if(!Utils.isOpenNetwork(JianLiDangAnActivity.this)){
				flag = true;
			}
			
		}

		/**
		 * 后台执行提交
		*/
		@Override
		protected String doInBackground(String... params) {
			// Result codes: NET_WORK for no network, "y" for success, "n" for any failure.
			if(flag){
				return NET_WORK;
			}else{
				// Kept for onPostExecute, which copies these same values into the current user.
				sent = params;
				HashMap<String, String> map = new HashMap<String, String>();
				// The server receives the form fields userId, Birthday, Sex and IsMarried.
				map.put("userId", Common.currUser.getID()+"");
				map.put("Birthday", params[0]+"");
				map.put("Sex", params[1]+"");
				map.put("IsMarried", params[2]+"");
				String url;
				try {
					url = HttpTool.postHttp("AppApi/XlTest/GetArchives", map);
					LogUtil.i(url);
					// The reply must be JSON with a Status field, where "y" means success.
					JSONObject ob = new JSONObject(url);
					String status = ob.getString("Status");
					if("y".equals(status)){
						return "y";
					}else{
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					// An exception from the request, JSON parsing or a missing key lands here and
					// falls through to "n", leaving msg at its default.
					e.printStackTrace();
				}
				return "n";
			}
		}
		
		/**
		 * 后台任务执行完调用
		 */
		@Override 
		protected void onPostExecute(String result) { 
			super.onPostExecute(result); 
			// The progress overlay is hidden only while its animation is running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(LinearLayout.GONE);
			}
			if(NET_WORK.equals(result)){
				MyToast.show(JianLiDangAnActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				MyToast.show(JianLiDangAnActivity.this, "档案建立成功", Toast.LENGTH_SHORT);
				// The user is updated only after the server has accepted the values; the user is
				// then saved locally and the screen closes.
				Common.currUser.setBirthday(sent[0]);
				Common.currUser.setSex(sent[1]);
				Common.currUser.setIsMarried(sent[2]);
				UserEntity.saveToLocal(Common.currUser);
				clickLeft(null);
				
			}else if("n".equals(result)){
				MyToast.show(JianLiDangAnActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
