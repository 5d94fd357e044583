/*
 * Shows the confirmation screen after a paid phone appointment, with the price and date taken from
 * the DianHuaYuYueEntity in the intent. The back button, the system back key and the submit button
 * all close it with the same back animation.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.DianHuaYuYueEntity;

public class DianHuaYuYue3Activity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private DianHuaYuYueEntity entity;
	private TextView money;
	private TextView time;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dianhuayuyue_3);
		
		// Loaded before initView, which reads the price and date from it.
		entity =	(DianHuaYuYueEntity) getIntent().getSerializableExtra("DianHuaYuYueEntity");
		initTitleBar();
		initView();
	}
	
	/**
	 * 初始化头部栏
	 */
	private void initTitleBar(){
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("电话预约");
		
		
	}
	
	private void initView(){
		money = (TextView) findViewById(R.id.money);
		time = (TextView) findViewById(R.id.time);
		money.setText("￥"+entity.getMoney());
		time.setText(entity.getAddDate());
	}
	
	/**
	 * 返回上一页
	 * @param view
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}

	/**
	 * 提交
	 * @param view
	 */
	public void onSubmit(View view) {
		// Passes null because clickLeft never uses its view argument.
		clickLeft(null);
	}
	
	/**
	 * 重写系统返回事件
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Uses the same exit animation as clickLeft, so both ways out look the same.
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
}
