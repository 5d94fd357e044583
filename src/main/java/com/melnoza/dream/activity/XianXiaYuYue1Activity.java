/*
 * First step of an offline booking. It collects name, phone, date and notes, and bundles them with
 * the doctor ID and the chosen service's price into an XianXiaYuYueEntity. It then hands that to
 * XianXiaYuYue2Activity and closes itself. The date field accepts no typing and is filled only by
 * the date picker.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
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
import com.melnoza.dream.entity.DoctorDetailEntity;
import com.melnoza.dream.entity.XianXiaYuYueEntity;
import com.melnoza.dream.util.MyToast;

import java.util.Calendar;

import mirko.android.datetimepicker.date.DatePickerDialog;

/**
 * 线下预约1：姓名、手机号、预约时间、预约内容
 */
public class XianXiaYuYue1Activity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private EditText name_et;
	private EditText summary_et;
	private EditText phone_et;
	private EditText time_et;
	private DoctorDetailEntity.Service service;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xianxiayuyue_1);
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("线下预约");
		// The service extra must be present; submit reads its price when building the entity.
		service = (DoctorDetailEntity.Service) getIntent().getSerializableExtra("service");
	}

	private void initView() {
		name_et = (EditText) findViewById(R.id.name);
		summary_et = (EditText) findViewById(R.id.summary);
		phone_et = (EditText) findViewById(R.id.phone);
		time_et = (EditText) findViewById(R.id.time);
		// 预约时间只能从日期选择器填
		time_et.setInputType(InputType.TYPE_NULL);
		time_et.setFocusable(false);
		time_et.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDatePicker();
			}
		});
	}

	/**
	 * 依次检查姓名、手机号、预约时间，预约内容可以为空
	 */
	public void submit(View view) {
		// Values are not trimmed, so a field holding only spaces passes the empty checks.
		String name = name_et.getText().toString();
		String phone = phone_et.getText().toString();
		String time = time_et.getText().toString();
		if (TextUtils.isEmpty(name)) {
			MyToast.show(this, "请输入您的姓名", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(phone)) {
			MyToast.show(this, "请输入您的手机号", Toast.LENGTH_SHORT);
		} else if (TextUtils.isEmpty(time)) {
			MyToast.show(this, "请输入您的预约时间", Toast.LENGTH_SHORT);
		} else {
			XianXiaYuYueEntity entity = new XianXiaYuYueEntity();
			// Defaults to 0 when the caller passed no doctorId.
			entity.setDoctorId(getIntent().getIntExtra("doctorId", 0));
			entity.setUserName(name);
			entity.setSummary(summary_et.getText().toString());
			entity.setPhone(phone);
			entity.setAddDate(time);
			entity.setMoney(service.getMoney());
			Intent intent = new Intent(this, XianXiaYuYue2Activity.class);
			intent.putExtra("XianXiaYuYueEntity", entity);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			// Finishing after starting step two means going back from step two skips this form.
			finish();
		}
	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * Captured when the activity is created and never updated, so the picker opens on that day
	 * rather than on the last picked date.
	 */
	private final Calendar mCalendar = Calendar.getInstance();

	/**
	 * 选择预约日期，yyyy-MM-dd（月份从0开始，所以加1）
	 */
	public void showDatePicker() {
		DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int year, int monthOfYear, int dayOfMonth) {
				// Example: monthOfYear 2 and dayOfMonth 7 give "-03-07" after the year.
				time_et.setText(year + "-" + pad(monthOfYear + 1) + "-" + pad(dayOfMonth));
			}
		}, mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH), mCalendar.get(Calendar.DAY_OF_MONTH));
		// Shown through the framework fragment manager under the tag "1".
		dialog.show(getFragmentManager(), "1");
	}

	/**
	 * Left-pads one-digit values to two digits: 9 gives "09", 12 gives "12".
	 */
	private static String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}
}
