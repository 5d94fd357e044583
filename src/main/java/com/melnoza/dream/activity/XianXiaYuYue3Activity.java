/*
 * Shows the amount and appointment date taken from the entity in the intent. Back, the left title
 * icon and the submit button all close the screen with the same reverse slide animation.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.XianXiaYuYueEntity;

public class XianXiaYuYue3Activity extends Activity
{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private XianXiaYuYueEntity entity;
	private TextView money, time;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xianxiayuyue_3);
		// The caller must supply this extra, because initView reads it to fill the amount and the
		// date.
		entity = (XianXiaYuYueEntity) getIntent().getSerializableExtra(
				"XianXiaYuYueEntity");
		initTitleBar();
		initView();
	}

	private void initTitleBar()
	{
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("线下预约");
	}

	private void initView()
	{
		money = (TextView) findViewById(R.id.money);
		time = (TextView) findViewById(R.id.time);
		money.setText("￥" + entity.getMoney());
		time.setText(entity.getAddDate());
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void clickLeft(View v)
	{
		this.finish();
		this.overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	public void onSubmit(View v)
	{
		// clickLeft ignores its argument, so passing null is fine.
		clickLeft(null);
	}
}
