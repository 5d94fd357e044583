/*
 * Edits the logged-in user's birthday, sex and marital status, and lists entries loaded from the
 * server. The three fields start from Common.currUser and can only be changed through a date
 * picker or two-choice dialogs. submit checks the fields and the login, then runs submitTask; on
 * success that task copies the values back into Common.currUser, saves them locally and closes the
 * screen. When the activity opens, getList fills entities in the background and then posts message
 * 0 to the handler, which builds or refreshes the list adapter. Both tasks share loadingCount, so
 * the loading animation stays up until the last running task finishes.
 */
package com.melnoza.dream.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueZhiShiEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** 个人资料 **/
@SuppressLint("InflateParams")
public class MyZhiLiaoActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	private EditText birthday, sex, isHun;
	DatePickerDialog birthday_dialog;
	private LinearLayout common_progressbar, birthday_ll, sex_ll, IsHun_ll;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Number of tasks running now; each onPreExecute adds one and each onPostExecute subtracts
	 * one.
	 */
	private int loadingCount;

	private ListView pull_list_view;
	private ListAdapter adapter;
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Filled by getList on its background thread and read by ListAdapter and ItemClickListener
	 * after message 0.
	 */
	private ArrayList<YinYueZhiShiEntity> entities = new ArrayList<YinYueZhiShiEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myzhiliao);
		initTitleBar();
		initView();
		// The list request starts right after the views are bound, because its callbacks use the
		// progress views and pull_list_view.
		new getList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("我的资料");
	}

	public void clickLeft(View view) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	@SuppressLint("NewApi")
	private void initView() {
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		birthday_ll = (LinearLayout) findViewById(R.id.ll_birthday);
		sex_ll = (LinearLayout) findViewById(R.id.ll_sex);
		IsHun_ll = (LinearLayout) findViewById(R.id.ll_isHun);

		birthday = (EditText) findViewById(R.id.birthday);
		// No input type and no focus means no keyboard appears, so a tap only reaches the click
		// listener that opens the picker.
		birthday.setInputType(InputType.TYPE_NULL);
		birthday.setFocusable(false);
		birthday.setFocusableInTouchMode(false);
		birthday.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				birthday_dialog.show();
			}
		});
		sex = (EditText) findViewById(R.id.sex);
		sex.setInputType(InputType.TYPE_NULL);
		sex.setFocusable(false);
		sex.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSexDialog();
			}
		});
		sex_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showSexDialog();
			}
		});
		isHun = (EditText) findViewById(R.id.isHun);
		isHun.setInputType(InputType.TYPE_NULL);
		isHun.setFocusable(false);
		isHun.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showYiHunDialog();
			}
		});
		IsHun_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showYiHunDialog();
			}
		});

		// The picker opens on today's date.
		Calendar calendar = Calendar.getInstance();
		final int mYear = calendar.get(Calendar.YEAR);
		final int mMonth = calendar.get(Calendar.MONTH);
		final int mDay = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.get(Calendar.DAY_OF_WEEK);
		calendar.get(Calendar.HOUR_OF_DAY);
		calendar.get(Calendar.MINUTE);
		// The date listener is left empty; the chosen date is read from the picker in the button
		// handler below.
		birthday_dialog = new DatePickerDialog(this, DatePickerDialog.THEME_HOLO_LIGHT,
				new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

					}
				}, mYear, mMonth, mDay);
		birthday_dialog.setButton("完成", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DatePicker view = birthday_dialog.getDatePicker();
				// DatePicker months are zero-based, so the month is shifted by one; for example, a
				// month index of 0 is written as 1, giving year-1-day.
				birthday.setText(new StringBuilder().append(view.getYear()).append("-").append((view.getMonth() + 1))
						.append("-").append(view.getDayOfMonth()).toString());
			}
		});
		birthday_dialog.setCanceledOnTouchOutside(true);
		birthday_dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {

			}
		});
		birthday_ll.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				birthday_dialog.show();
			}
		});
		pull_list_view = (ListView) findViewById(R.id.pull_list_view_0);

		// Both a literal "null" and an empty birthday count as no saved profile, and then all
		// three fields are cleared even if sex or marital status has a value; this line reads
		// Common.currUser without a null check, so a user must already be set.
		if ("null".equals(Common.currUser.getBirthday()) || TextUtils.isEmpty(Common.currUser.getBirthday())) {
			birthday.setText("");
			sex.setText("");
			isHun.setText("");
		} else {
			birthday.setText(Common.currUser.getBirthday());
			sex.setText(Common.currUser.getSex());
			isHun.setText(Common.currUser.getIsMarried());
		}
	}

	/**
	 * Builds a new dialog on every call; each of its two labels writes a fixed value into the sex
	 * field and then closes the dialog.
	 */
	private void showSexDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_sex, null);
		TextView tv1 = (TextView) view.findViewById(R.id.dialog_image_tv_0);
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sex.setText("男");
				dialog.dismiss();
			}
		});
		TextView tv2 = (TextView) view.findViewById(R.id.dialog_image_tv_1);
		tv2.setOnClickListener(new View.OnClickListener() {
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
	 * Works the same way as showSexDialog, but for the marital-status field.
	 */
	private void showYiHunDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.dialog_yihun, null);
		TextView tv1 = (TextView) view.findViewById(R.id.dialog_image_tv_0);
		tv1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isHun.setText("未婚");
				dialog.dismiss();
			}
		});
		TextView tv2 = (TextView) view.findViewById(R.id.dialog_image_tv_1);
		tv2.setOnClickListener(new View.OnClickListener() {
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

	// 提交档案
	public void submit(View view) {
		String bir = birthday.getText().toString();
		if (TextUtils.isEmpty(bir)) {
			MyToast.show(MyZhiLiaoActivity.this, "生日不能为空", Toast.LENGTH_SHORT);
		} else {
			String s = sex.getText().toString();
			if (TextUtils.isEmpty(s)) {
				MyToast.show(MyZhiLiaoActivity.this, "性别不能为空", Toast.LENGTH_SHORT);
			} else {
				String h = isHun.getText().toString();
				if (TextUtils.isEmpty(h)) {
					MyToast.show(MyZhiLiaoActivity.this, "请选择是否已婚", Toast.LENGTH_SHORT);
				} else {
					if (Common.currUser == null || !Common.currUser.isLogin()) {
						Intent intent = new Intent(this, LoginActivity.class);
						startActivity(intent);
						overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
					} else {
						new submitTask().execute(bir, s, h);
					}
				}
			}
		}
	}

	/**
	 * The result codes are "network" when the device is offline, "y" on success and "n" on
	 * failure; msg holds the text shown on failure.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败", NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the UI thread, and doInBackground reads the flag to return
			// early.
			if (!Utils.isOpenNetwork(MyZhiLiaoActivity.this)) {
				flag = true;
			}
			loadingCount++;
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// The userId is sent only for a logged-in user; otherwise the request goes out with an
			// empty map.
			if (Common.currUser != null && Common.currUser.isLogin()) {
				map.put("userId", new StringBuilder().append(Common.currUser.getID()).toString());
			}
			try {
				// The response must be a JSON object whose Status is "y" with a Data array; any
				// other status is read with its Msg text, and a parse or network error counts as
				// "n".
				String json = HttpTool.postHttp("AppApi/UserCenter/TestColumn", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						// Each item is appended to entities; the list is not cleared before the
						// items are added.
						entities.add(YinYueZhiShiEntity.getZiLiaoInstance(array.getJSONObject(i)));
					}
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The animation stops only when the last task ends; for example, if both tasks overlap
			// the count goes 2, then 1 with the spinner still showing, then 0 with it hidden.
			if (--loadingCount == 0 && animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// The message is sent for every result, so the adapter is set even when the list is
			// empty or the load failed.
			handler.sendEmptyMessage(0);
			if (NET_WORK.equals(result)) {
				MyToast.show(MyZhiLiaoActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("n".equals(result)) {
				MyToast.show(MyZhiLiaoActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	};

	@SuppressWarnings("rawtypes")
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// An empty list gives zero rows.
			return entities == null ? 0 : entities.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// Recycled row views are reused, so the number, the title and the click listener
				// are set again for each position.
				convertView = View.inflate(MyZhiLiaoActivity.this, R.layout.fragment_yinyuezhishi_item, null);
			}
			TextView p = (TextView) convertView.findViewById(R.id.tv_position);
			TextView content = (TextView) convertView.findViewById(R.id.tv_content);
			// Rows are numbered from 1; position 0 shows "1".
			p.setText(new StringBuilder().append(position + 1).toString());
			content.setText(entities.get(position).getTitle());
			convertView.setOnClickListener(new ItemClickListener(position));
			return convertView;
		}

	}

	/**
	 * Holds the row position so the click can look up that entity's title and pass it as the
	 * "className" extra.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private int p;

		public ItemClickListener(int position) {
			this.p = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyZhiLiaoActivity.this, MyPingCeActivity.class);
			intent.putExtra("className", entities.get(p).getTitle());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * Uses the same result codes and loadingCount steps as getList, but raises the count before it
	 * checks the network.
	 */
	private class submitTask extends AsyncTask<String, String, String> {
		private String msg = "加载失败", NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingCount++;
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(MyZhiLiaoActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Common.currUser is not null here because submit only starts this task for a
			// logged-in user; the sent values are read from the three fields.
			map.put("userId", new StringBuilder().append(Common.currUser.getID()).toString());
			map.put("Birthday", new StringBuilder().append(birthday.getText().toString()).toString());
			map.put("Sex", new StringBuilder().append(sex.getText().toString()).toString());
			map.put("IsMarried", new StringBuilder().append(isHun.getText().toString()).toString());
			try {
				String json = HttpTool.postHttp("AppApi/XlTest/GetArchives", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (--loadingCount == 0 && animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(MyZhiLiaoActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// On success the submitted values go into Common.currUser, are saved through
				// UserEntity.saveToLocal, and the screen closes, so the next launch starts from
				// the saved profile.
				MyToast.show(MyZhiLiaoActivity.this, "档案建立成功", Toast.LENGTH_SHORT);
				Common.currUser.setBirthday(birthday.getText().toString());
				Common.currUser.setSex(sex.getText().toString());
				Common.currUser.setIsMarried(isHun.getText().toString());
				UserEntity.saveToLocal(Common.currUser);
				clickLeft(null);
			} else if ("n".equals(result)) {
				MyToast.show(MyZhiLiaoActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
