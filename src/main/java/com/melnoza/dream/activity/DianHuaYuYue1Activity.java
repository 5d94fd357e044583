/*
 * Collects the first step of a phone appointment: name, an optional summary, phone and a date
 * picked from a dialog. It packs these, together with the "doctorId" extra and the price from the
 * "service" extra, into a DianHuaYuYueEntity passed to DianHuaYuYue2Activity. The date field
 * cannot be typed into; only the date picker fills it. This screen finishes once the next one
 * starts, so going back from step two skips it.
 */
package com.melnoza.dream.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.DianHuaYuYueEntity;
import com.melnoza.dream.entity.DoctorDetailEntity;
import com.melnoza.dream.util.MyToast;
import com.mrwujay.cascade.activity.BaseActivity;

import java.util.Calendar;

import mirko.android.datetimepicker.date.DatePickerDialog;

/**
 * 电话预约1
 */
public class DianHuaYuYue1Activity extends BaseActivity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private EditText name_et;
	private EditText summary_et;
	private EditText phone_et;
	private EditText time_et;
	/**
	 * Read from the "service" extra in initTitleBar. submit reads its money, so the extra must be
	 * present.
	 */
	private DoctorDetailEntity.Service service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dianhuayuyue_1);
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("电话预约");
		service = (DoctorDetailEntity.Service) getIntent().getSerializableExtra("service");
	}

	private void initView() {
		name_et = (EditText) findViewById(R.id.name);
		summary_et = (EditText) findViewById(R.id.summary);
		phone_et = (EditText) findViewById(R.id.phone);
		time_et = (EditText) findViewById(R.id.time);
		// With no input type and no focus, the keyboard never opens; a click shows the date picker
		// instead.
		time_et.setInputType(InputType.TYPE_NULL);
		time_et.setFocusable(false);
		time_et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker(1);
			}
		});
	}

	/**
	 * Checks the fields in order: name, phone, time. The first empty one shows a toast and stops;
	 * summary may be empty.
	 */
	public void submit(View view) {
		String name = name_et.getText().toString();
		if (TextUtils.isEmpty(name)) {
			MyToast.show(this, "请输入您的姓名", Toast.LENGTH_SHORT);
		} else {
			String summary = summary_et.getText().toString();
			String phone = phone_et.getText().toString();
			if (TextUtils.isEmpty(phone)) {
				MyToast.show(this, "请输入您的手机号", Toast.LENGTH_SHORT);
			} else {
				String time = time_et.getText().toString();
				if (TextUtils.isEmpty(time)) {
					MyToast.show(this, "请输入您的预约时间", Toast.LENGTH_SHORT);
				} else {
					DianHuaYuYueEntity dhEntity = new DianHuaYuYueEntity();
					// The doctor ID defaults to 0 when the extra is missing.
					dhEntity.setDoctorId(getIntent().getIntExtra("doctorId", 0));
					dhEntity.setUserName(name);
					dhEntity.setSummary(summary);
					dhEntity.setPhone(phone);
					dhEntity.setAddDate(time);
					dhEntity.setMoney(service.getMoney());
					Intent intent = new Intent(this, DianHuaYuYue2Activity.class);
					intent.putExtra("DianHuaYuYueEntity", dhEntity);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					finish();
				}
			}
		}
	}

	// 返回
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	};

	// 时间选择
	private final Calendar mCalendar = Calendar.getInstance();

	/**
	 * index selects the field to fill; only 1, the appointment time, is handled.
	 */
	public void showDatePicker(final int index) {
		DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
				if (index == 1) {
					// monthOfYear is zero-based, hence the +1. Month index 2 becomes "03" and day
					// 5 becomes "05", giving a year-MM-DD string.
					time_et.setText(
							new StringBuilder().append(pad(year)).append("-").append(pad(monthOfYear + 1)).append("-")
									.append(pad(dayOfMonth)));
				}
			}
		}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		dialog.show(getFragmentManager(), "1");
	}

	/**
	 * Adds a leading zero below 10, so 7 becomes "07" and 12 stays "12".
	 */
	private static String pad(int c) {
		if (c >= 10) {
			return String.valueOf(c);
		} else {
			return "0" + String.valueOf(c);
		}
	}
}
