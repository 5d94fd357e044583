/*
 * Shows the user center for Common.currUser. It sets up the title bar, the header area, the logout
 * button and two order shortcuts, and onClickTab sends the other entries to their screens by each
 * view's numeric tag. onResume reloads the head picture and the points label every time the screen
 * comes back, using the image options built in initView. Logout clears the login flag on the
 * shared user, saves it locally and closes the screen. Each forward navigation uses the same
 * slide-in transition.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public class GeRenZhongXinActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv,exit;

	private CircleImageView head;
	private TextView name;
	private FrameLayout main_item_fl;

	/**
	 * Built in initView during onCreate and used in onResume, which always runs after onCreate.
	 */
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView contentOrder,successOrder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_me_normal);
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("个人中心");
	}

	// 左侧按钮响应事件
	public void clickLeft(View v) {
		finish();
		this.overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	public void initView() {
		// A missing or failed URL falls back to default_head; images are cached on disk but not in
		// memory, decoded as RGB_565 (2 bytes per pixel) and subsampled by an integer factor.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheOnDisc(true)
				.cacheInMemory(false).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		main_item_fl = (FrameLayout) findViewById(R.id.main_item_fl);
		// The header height is screen width × 10/16 with integer division, so a 1080 px wide
		// screen gives 10800/16 = 675 px and a 720 px screen gives 450 px.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, (int) Utils.getScreenWidth(this)*10/16);
		main_item_fl.setLayoutParams(lp);
		
		exit = (TextView) findViewById(R.id.btn_me_normal_fragment_exit);
		exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login flag is saved to local storage before the screen closes, so the
				// logged-out state persists.
				Common.currUser.setLogin(false);
				UserEntity.saveToLocal(Common.currUser);
				GeRenZhongXinActivity.this.finish();
				GeRenZhongXinActivity.this.overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		
		head = (CircleImageView) findViewById(R.id.civ_me_normal_fragment);
		name = (TextView) findViewById(R.id.tv_me_normal_fragment_name);
		contentOrder=(TextView)findViewById(R.id.me_normal_fragment_conduct_order);
		successOrder=(TextView) findViewById(R.id.me_normal_fragment_success_order);
		
		// This shortcut opens the order screen on its default tab; the one below passes currIndex
		// 2 to choose another tab.
		contentOrder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(GeRenZhongXinActivity.this,ShangChengOrderActivity.class);
				startActivity(i);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		
		successOrder.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i=new Intent(GeRenZhongXinActivity.this,ShangChengOrderActivity.class);
				i.putExtra("currIndex", 2);
				startActivity(i);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The head URL is Common.HOST plus the user's relative picture path; reloading here on
		// each resume keeps the picture and points in line with Common.currUser.
		imageLoader.displayImage(Common.HOST+ Common.currUser.getHeadPic(), head,
				options);
		name.setText("可用积分：" + Common.currUser.getPoint());
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		this.overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	public void onClickTab(View view) {
		// The tag must be a numeric string; a non-numeric tag throws NumberFormatException, and a
		// number outside 1–10 leaves intent null, so nothing opens.
		int tag = Integer.parseInt(view.getTag().toString());
		Intent intent = null;
		switch (tag) {
		case 1:
			// 我的治疗
			intent = new Intent(this, MyZhiLiaoActivity.class);
			break;
		case 2:
			// 我的服务
			intent = new Intent(this, MyFuWuHistoryActivity.class);
			break;
		case 3:
			// 我的音乐
			intent = new Intent(this, MyMusicActivity.class);
			break;
		case 4:
			// 我的社群
			intent = new Intent(this, MySheQuActivity.class);
			break;
		case 5:
			// 我的关注
			intent = new Intent(this, MyGuanZhuActivity.class);
			break;
		case 6:
			// 我的收藏
			intent = new Intent(this, MyShouCangActivity.class);
			break;
		case 7:
			// 意见反馈
			intent = new Intent(this, FeedbackActivity.class);
			break;
		case 8:
			// 系统设置
			intent = new Intent(this, SetupActivity.class);
			break;
		case 9:
			// 积分商城
			intent = new Intent(this, MyJiFenActivity.class);
			break;
		case 10:
			// 升级VIP
			if (Common.currUser.getGroupId().equals("1")) {
				intent = new Intent(this, VIPActivity.class);
			} else {
				MyToast.show(this, "您已是VIP", Toast.LENGTH_SHORT);
			}
			break;
		}
		// intent stays null for case 10 when the toast is shown and for unknown tags, so both
		// cases skip navigation.
		if (intent != null) {
			startActivity(intent);
			this.overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

}
