/*
 * Shows a screen with only a back button and a title taken from the "Title" extra. The back button
 * and the system back key both close it with the same slide-out animation.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.R;

public class TempActivity extends Activity {
	private TextView dock_center_tv;
	private ImageView dock_left_iv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_temp);

		initTitleBar();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		// The key "Title" is case-sensitive. A missing extra gives null, which TextView shows as
		// an empty title.
		dock_center_tv.setText(getIntent().getStringExtra("Title"));
	}

	/**
	 * 点击左边按钮
	 * 
	 * @param v
	 */
	public void clickLeft(View v) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);

	}

}
