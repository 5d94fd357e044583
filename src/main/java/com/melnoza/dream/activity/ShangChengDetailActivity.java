/*
 * Shows one shop item's detail screen. onCreate looks up the views, then getDetail posts the
 * goodId (plus the user id when logged in) in the background and parses the item and its image
 * list. On success it builds the image pager with dot indicators, fills the text fields and loads
 * the item's web page. A Handler drives two delayed actions: message 0 advances the pager every 3
 * seconds in a loop, and message 1 hides the progress overlay and shows the pending toast. The
 * cart is the shared Common.shopCar2 list, saved locally on each add; collecting goes through
 * CollectTask, and both actions need a logged-in user.
 */
package com.melnoza.dream.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangPinDetailEntity;
import com.melnoza.dream.entity.ShangPinLoopEntity;
import com.melnoza.dream.ui.MyViewPager;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 商城详情页面
 */
public class ShangChengDetailActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	/**
	 * One ImageView per loop image, built by initLoop in the same order as imageResources; the
	 * pager adapter and the auto-scroll modulo both use its size.
	 */
	private ArrayList<ImageView> imageViews = new ArrayList<ImageView>();
	/**
	 * Loop image records from the detail response. getDetail replaces the whole list on the
	 * background thread; it is read on click for the full-size viewer list and for the cart
	 * thumbnail.
	 */
	private ArrayList<ShangPinLoopEntity> imageResources = new ArrayList<ShangPinLoopEntity>();

	// progressbar
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	// 动画
	private AnimationDrawable animationDrawable;

	private MyViewPager viewPager;
	private RadioGroup loop_ll;
	private EditText num_et;

	private TextView top_tv_01;
	private TextView top_tv_02;
	private TextView yuanjia_tv;
	private TextView money_tv;
	private TextView num_tv;
	private TextView content_tv;
	private TextView fuwubaozheng_tv;
	private TextView fuwubaozheng_title_tv;
	private FrameLayout top_fl;

	private WebView webView;

	private LinearLayout shouchang_ll;
	private LinearLayout gouwuche_ll;
	private TextView gouwuche_tv;
	private TextView add_gouwuche_ll;// 加入购物车
	private ImageView shouchang_iv;

	/**
	 * Item loaded by getDetail; it stays null until a successful response, so click handlers that
	 * need it check for null first.
	 */
	private ShangPinDetailEntity entity;
	/**
	 * Message for the delayed toast shown by handler message 1; it is set just before that message
	 * is queued.
	 */
	private String toastMsg;

	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Item id from the launching Intent, or -1 when the extra is absent; both getDetail and
	 * CollectTask send it.
	 */
	private int goodId;

	private LinearLayout webView_ll;
	private Animation trans_in;
	private Animation trans_out;
	// 两个tab
	private TextView shangpinxiangqing_web_tv;
	private TextView fuwubaozheng_web_tv;
	/**
	 * Tab indicator bar. initView sets its width to half the screen, and onClickTab slides it by
	 * that width per tab index, with currIndex holding the selected tab (0 or 1).
	 */
	private View square_slider;
	// 偏移量
	private int offset = 0;
	// 当前页卡编号
	private int currIndex = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangcheng_detail);
		initTitleBar();
		initView();
		// The detail load starts only after initView, because the task's callbacks use the
		// progress overlay, pager and text views that it looks up.
		new getDetail().execute();
	}

	/**
	 * 初始化TitleBar
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("商品详情");
		// Read here, before the task starts in onCreate; getDetail depends on it being set before
		// it executes.
		goodId = getIntent().getIntExtra("goodId", -1);
	}

	/**
	 * 初始化View
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		// 初始数量
		num_et = (EditText) findViewById(R.id.edittext3);
		// Puts the cursor after the existing quantity text.
		num_et.setSelection(num_et.getText().length());
		top_fl = (FrameLayout) findViewById(R.id.fl_top);
		// Makes the top image area 16:9 at full screen width; for a 1080 px screen the height is
		// 1080*9/16 = 607 px after integer division.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Utils
				.getScreenWidth(this),
				(int) Utils.getScreenWidth(this) * 9 / 16);
		top_fl.setLayoutParams(lp);
		top_tv_01 = (TextView) findViewById(R.id.tv_top_1);
		top_tv_02 = (TextView) findViewById(R.id.tv_top_2);
		yuanjia_tv = (TextView) findViewById(R.id.tv_yuanjia);
		money_tv = (TextView) findViewById(R.id.tv_money);
		num_tv = (TextView) findViewById(R.id.tv_munber);
		content_tv = (TextView) findViewById(R.id.tv_content);
		fuwubaozheng_tv = (TextView) findViewById(R.id.tv_fuwubaozheng);
		fuwubaozheng_title_tv = (TextView) findViewById(R.id.tv_fuwubaozhang_title);
		shouchang_iv = (ImageView) findViewById(R.id.iv_bottom_shouchang);
		shouchang_ll = (LinearLayout) findViewById(R.id.ll_bottom_shouchang);
		shouchang_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collecting needs a logged-in user. Otherwise the login screen opens, and
				// CollectTask, which reads Common.currUser's id, is not started.
				if (Common.currUser == null || !Common.currUser.isLogin()) {
					Intent intent = new Intent(ShangChengDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_out_back,
							R.anim.translate_in_back);
				} else {
					new CollectTask().execute();
				}
			}
		});
		gouwuche_tv = (TextView) findViewById(R.id.tv_bottom_gouwuche);
		// Hidden until the cart has items; onResume and setContent reset it from the size of
		// Common.shopCar2.
		gouwuche_tv.setVisibility(View.INVISIBLE);
		gouwuche_ll = (LinearLayout) findViewById(R.id.ll_bottom_gouwuche);
		gouwuche_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShangChengDetailActivity.this,
						ShangChengShopCarActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
		});
		add_gouwuche_ll = (TextView) findViewById(R.id.tv_bottom_add_gouwuche);
		add_gouwuche_ll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Common.currUser == null || !Common.currUser.isLogin()) {
					Intent intent = new Intent(ShangChengDetailActivity.this,
							LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_out_back,
							R.anim.translate_in_back);
				} else if (entity != null) {
					// The overlay shown here is hidden by handler message 1 one second later, on
					// both the duplicate path and the success path.
					common_progressbar.setVisibility(View.VISIBLE);
					common_progress_tv.setText("正在添加...");
					animationDrawable.start();
					// A null cart is created empty, so the duplicate check runs only when a list
					// already exists. A duplicate found by the list's contains check returns
					// before the count or image is touched.
					if (Common.shopCar2 == null) {
						Common.shopCar2 = new ArrayList<ShangPinDetailEntity>();
					} else {
						if (Common.shopCar2.contains(entity)) {
							toastMsg = "该商品已存在您的购物车中";
							handler.sendEmptyMessageDelayed(1, 1000);
							return;
						}
					}
					// The first loop image's small URL becomes the cart thumbnail; with no loop
					// images the item keeps whatever image it already has.
					if (imageResources.size() != 0) {
						entity.setGoodsImage(imageResources.get(0)
								.getImgSmall());
					}
					// The quantity is stored as the raw text of the edit box.
					entity.setCount(num_et.getText().toString());
					Common.shopCar2.add(entity);
					// Saves the whole cart list after every add, then shows the new size on the
					// badge.
					ShangPinDetailEntity.saveToLocal(Common.shopCar2);
					gouwuche_tv.setVisibility(View.VISIBLE);
					gouwuche_tv.setText(Common.shopCar2.size() + "");
					toastMsg = "该商品已加入您的购物车中";
					handler.sendEmptyMessageDelayed(1, 1000);
				}
			}
		});
		// 有关动画
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The loading frames are set as the background, so getBackground returns the
		// AnimationDrawable that the overlay starts and stops.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		// ImageLoader加载图片的参数
		options = new DisplayImageOptions.Builder()
		// 设置图片下载期间显示的图片
				.showStubImage(R.drawable.default_img_loop)
				// 设置图片Uri为空或是错误的时候显示的图片
				.showImageForEmptyUri(R.drawable.default_img_loop)
				// 设置图片加载或解码过程中发生错误显示的图片
				.showImageOnFail(R.drawable.default_img_loop)
				// 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				// 图片的解码类型
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		viewPager = (MyViewPager) findViewById(R.id.mViewPager);
		loop_ll = (RadioGroup) findViewById(R.id.loop_ll);
		webView_ll = (LinearLayout) findViewById(R.id.ll_webView);
		webView = (WebView) findViewById(R.id.webView);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// Hides the overlay only while the animation is still running, so a page that
				// finishes after another path has stopped it changes nothing.
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loads every followed link inside this WebView; returning true tells WebView the
				// load was already handled.
				view.loadUrl(url);
				return true;
			}
		});
		// trans_in plays when ShowWebView opens the web panel; trans_out plays when clickLeft or
		// back closes it.
		trans_in = AnimationUtils.loadAnimation(this, R.anim.in_from_down_2);
		trans_out = AnimationUtils.loadAnimation(this, R.anim.in_from_up_2);

		shangpinxiangqing_web_tv = (TextView) findViewById(R.id.tv_web_shangpinxiangqing);
		fuwubaozheng_web_tv = (TextView) findViewById(R.id.tv_web_fuwubaozheng);
		square_slider = findViewById(R.id.square_slider);
		// Half the screen width is the step between the two tabs. For a 1080 px screen the slider
		// is 540 px wide and moves from 0 to 540 when tab 1 is chosen.
		offset = (int) (Utils.getScreenWidth(this) / 2f);
		square_slider.setLayoutParams(new FrameLayout.LayoutParams(offset, Utils
				.dip2px(this, 3)));
	}

	/**
	 * WebView中tab点击事件
	 */
	public void onClickTab(View view) {
		// The tab index comes from the clicked view's tag, parsed as 0 or 1. Tabs do nothing until
		// the item is loaded, because the page URLs need its id.
		int index = Integer.parseInt(view.getTag().toString());
		if (index != currIndex && entity != null) {
			if (index == 0) {
				shangpinxiangqing_web_tv.setTextColor(getResources().getColor(
						R.color.dock_background));
				fuwubaozheng_web_tv.setTextColor(getResources().getColor(
						R.color.common_black));
				webView.loadUrl(Common.HOST + "/AppShop/Index/" + entity.getID());
			} else {
				fuwubaozheng_web_tv.setTextColor(getResources().getColor(
						R.color.dock_background));
				shangpinxiangqing_web_tv.setTextColor(getResources().getColor(
						R.color.common_black));
				webView.loadUrl(Common.HOST + "/AppShop/Server/" + entity.getID());
			}
			// The slide runs from the old tab's x position to the new one, and setFillAfter keeps
			// the bar at the end position after 300 ms.
			Animation animation = new TranslateAnimation(offset * currIndex,
					offset * index, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			square_slider.startAnimation(animation);
			// Saved after the animation is built, because the start position uses the previous
			// index.
			currIndex = index;
		}
	}

	/**
	 * 点击webView
	 */
	public void ShowWebView(View view) {
		// Opens the panel only when it is hidden, so repeated clicks don't restart the animation.
		if (webView_ll.getVisibility() == View.GONE) {
			webView_ll.startAnimation(trans_in);
			webView_ll.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes the cart badge on return, since the cart list may have changed while another
		// screen was in front.
		if (Common.shopCar2 == null || Common.shopCar2.size() == 0) {
			gouwuche_tv.setVisibility(View.INVISIBLE);
		} else {
			gouwuche_tv.setVisibility(View.VISIBLE);
			gouwuche_tv.setText(Common.shopCar2.size() + "");
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the 3-second auto-scroll loop of message 0.
		handler.removeMessages(0);
		super.onDestroy();
	}

	/**
	 * 左面的按钮
	 */
	public void clickLeft(View view) {
		// An open web panel is closed first; the screen finishes only when the panel is already
		// hidden.
		if (webView_ll.getVisibility() == View.VISIBLE) {
			webView_ll.startAnimation(trans_out);
			webView_ll.setVisibility(View.GONE);
		} else {
			// When the item is loaded and not collected, result code 111 carries back the position
			// extra this screen was launched with, or -1 if there was none.
			if (entity != null && entity.getIsColl() == 0) {
				Intent intent = new Intent();
				intent.putExtra("position",
						getIntent().getIntExtra("position", -1));
				setResult(111, intent);
			}
			finish();
			overridePendingTransition(R.anim.translate_out_back,
					R.anim.translate_in_back);
		}
	}

	@Override
	public void onBackPressed() {
		if (webView_ll.getVisibility() == View.VISIBLE) {
			webView_ll.startAnimation(trans_out);
			webView_ll.setVisibility(View.GONE);
		} else {
			// Reuses clickLeft to set the result and finish, then lets the default back handling
			// run.
			clickLeft(null);
			super.onBackPressed();
		}
	}

	/**
	 * 设置item
	 */
	private void setContent() {
		// Runs only after getDetail succeeds, so entity is non-null here.
		top_tv_01.setText(entity.getGoodsName());
		top_tv_02.setText(entity.getSubTitle());
		yuanjia_tv.setText("原价：￥" + entity.getOriginalPrice());
		money_tv.setText("现价：￥" + entity.getPrice());
		num_tv.setText("已出售" + entity.getSoldNum() + "份");
		content_tv.setText("商品编号：" + entity.getGoodsNum() + "\n商品名称："
				+ entity.getGoodsName() + "\n规格型号：" + entity.getSpecification()
				+ "\n库存：" + entity.getStock());
		// The service guarantee title and text views are hidden here in every case.
		fuwubaozheng_title_tv.setVisibility(View.GONE);
		fuwubaozheng_tv.setVisibility(View.GONE);
		// IsColl 0 shows the unselected favorite icon; any other value shows the selected one.
		if (entity.getIsColl() == 0) {
			shouchang_iv.setImageResource(R.drawable.white_shouchangunselect);
		} else {
			shouchang_iv.setImageResource(R.drawable.white_shouchangselect);
		}
		if (Common.shopCar2 == null || Common.shopCar2.size() == 0) {
			gouwuche_tv.setVisibility(View.INVISIBLE);
		} else {
			gouwuche_tv.setVisibility(View.VISIBLE);
			gouwuche_tv.setText(Common.shopCar2.size() + "");
		}
		// Loads the first tab's detail page into the web panel, matching currIndex 0.
		webView.loadUrl(Common.HOST + "/AppShop/Index/" + entity.getID());
	}

	/**
	 * 初始化滑动
	 */
	private void initLoop() {
		// Builds one page ImageView and one dot RadioButton per image, so each dot's index equals
		// its page index for the page-change listener.
		for (int i = 0; i < imageResources.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Each click rebuilds the shared viewer list from every loop image's full URL,
					// clearing the old list first, and passes the page currently shown as the
					// start index.
					Common.imageToSeeIshowSave = true;
					Common.imageToSeeList.clear();
					for (int i = 0; i < imageResources.size(); i++) {
						Common.imageToSeeList.add(Common.HOST
								+ imageResources.get(i).getImgUrl());
					}
					Common.selectIndex = viewPager.getCurrentItem();
					Intent intent = new Intent(ShangChengDetailActivity.this,
							ImageToSeeActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			});
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The pager shows the small image URLs, while the viewer opened on click gets the full
			// ones.
			imageLoader.displayImage(
					Common.HOST + imageResources.get(i).getImgSmall(), iv,
					options);
			imageViews.add(iv);
			RadioButton view = new RadioButton(this);
			view.setButtonDrawable(getResources().getDrawable(
					R.drawable.loop_point_select));
			// Dots are indicators only: the page listener checks them, and users cannot.
			view.setClickable(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
			// A 10 dp left padding spaces the dots apart.
			view.setPadding(Utils.dip2px(this, 10), 0, 0, 0);
			loop_ll.addView(view);
		}
	}

	/**
	 * 减数量
	 */
	public void onClickReduction(View view) {
		String s = num_et.getText().toString();
		// An empty box is left as is. Otherwise the quantity never drops below 1; for example, 5
		// becomes 4, and 2 or 1 becomes 1.
		if (!TextUtils.isEmpty(s)) {
			int count = Integer.parseInt(s);
			if (count - 1 <= 1) {
				num_et.setText("1");
			} else {
				num_et.setText((count - 1) + "");
			}
			num_et.setSelection(num_et.getText().length());
		}
	}

	/**
	 * 增数量
	 */
	public void onClickAdd(View view) {
		String s = num_et.getText().toString();
		// An empty box becomes 1; otherwise the number grows by one, so 3 becomes 4.
		if (TextUtils.isEmpty(s)) {
			num_et.setText("1");
		} else {
			int count = Integer.parseInt(s);
			num_et.setText((count + 1) + "");
		}
		// Keeps the cursor after the new text.
		num_et.setSelection(num_et.getText().length());
	}

	/**
	 * 收藏
	 */
	private class CollectTask extends AsyncTask<String, String, String> {
		/**
		 * Default failure text; it is replaced by the server's Msg whenever a response is parsed.
		 */
		private String msg = "收藏失败";
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			// The network check runs here on the UI thread. doInBackground reads the flag, then
			// skips the request and returns the network marker.
			if (!Utils.isOpenNetwork(ShangChengDetailActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// Posts the user id, item id and collect type 2; the click listener ensures a
				// logged-in user before this runs.
				map.put("UserId", Common.currUser.getID() + "");
				map.put("CollectId", goodId + "");
				map.put("CollectType", "2");
				try {
					String json = HttpTool.postHttp(
							"AppApi/AppCollection/CollectOperat", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						msg = ob.getString("Msg");
						result = "y";
					} else {
						msg = ob.getString("Msg");
						result = "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "n";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengDetailActivity.this, "当前网络不可用",
						Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// The icon and IsColl change only on an exact match of the server's Msg text. A y
				// status with any other message changes nothing and shows no toast.
				if ("收藏成功".equals(msg)) {
					shouchang_iv
							.setImageResource(R.drawable.white_shouchangselect);
					entity.setIsColl(1);
				} else if ("已取消收藏".equals(msg)) {
					shouchang_iv
							.setImageResource(R.drawable.white_shouchangunselect);
					entity.setIsColl(0);
				}
			} else if ("n".equals(result)) {
				MyToast.show(ShangChengDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 详情
	 */
	private class getDetail extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(ShangChengDetailActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// Anonymous requests send only goodId.
				if (Common.currUser != null && Common.currUser.isLogin()) {
					map.put("userId", Common.currUser.getID() + "");
				}
				map.put("goodId", goodId + "");
				try {
					String json = HttpTool.postHttp(
							"AppApi/ShopCenter/GetGoodsDetail", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// A missing key leaves its array null instead of aborting here. With Data
						// null, the getJSONObject call below throws into the outer catch and the
						// result is n.
						JSONArray array = null;
						JSONArray array2 = null;
						try {
							array = ob.getJSONArray("Data");
							array2 = ob.getJSONArray("DataA");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Both fields are assigned on the background thread and read by
						// onPostExecute on the UI thread after this returns.
						imageResources = ShangPinLoopEntity
								.getLoopImages(array2);
						entity = ShangPinDetailEntity.getInstance(array
								.getJSONObject(0));

						// IsColl from the top-level response replaces whatever value the item
						// record set.
						entity.setIsColl(ob.getInt("IsColl"));

						result = "y";
					} else {
						msg = ob.getString("Msg");
						result = "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "n";
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengDetailActivity.this, "当前网络不可用",
						Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// With no images the top frame is hidden and no auto-scroll starts; setContent
				// below still fills the text content.
				if (imageResources == null || imageResources.isEmpty()) {
					top_fl.setVisibility(View.GONE);
				} else {

					// A single image hides the dots but still builds the pager and starts the
					// auto-scroll.
					if (imageResources.size() <= 1) {
						loop_ll.setVisibility(View.GONE);
					} else {
						loop_ll.setVisibility(View.VISIBLE);
					}
					initLoop();
					viewPager.setAdapter(new LoopImageAdapter());
					viewPager
							.setOnPageChangeListener(new pageChangeListener());
					// Starts on page 0 and checks the first dot, which initLoop has created
					// because the list is non-empty here.
					viewPager.setCurrentItem(0);
					((RadioButton) loop_ll.getChildAt(0)).setChecked(true);
					// Queues the first auto-scroll step; handler message 0 then reschedules
					// itself.
					handler.sendEmptyMessageDelayed(0, 3000);
				}
				setContent();
			} else if ("n".equals(result)) {
				MyToast.show(ShangChengDetailActivity.this, msg,
						Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * 页面改变的监听
	 */
	private class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Keeps the checked dot in step with the page, whether the page changed by swipe or by
		 * auto-scroll.
		 */
		@Override
		public void onPageSelected(int position) {
			((RadioButton) loop_ll.getChildAt(position)).setChecked(true);
		}
	}

	/**
	 * Serves the prebuilt ImageViews from imageViews instead of creating pages. Each view is both
	 * the page and its key object, which is why isViewFromObject compares identity.
	 */
	public class LoopImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same instance that instantiateItem added for this position.
			container.removeView(imageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews.get(position));
			return imageViews.get(position);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Advances one page and wraps to the first; with 3 images, page 2 goes to (2+1)%3
				// = 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1)
						% imageViews.size());
				// Reschedules itself every 3000 ms until onDestroy removes message 0.
				handler.sendEmptyMessageDelayed(0, 3000);
				break;
			case 1:
				// Hides the overlay started by the add-to-cart click, then shows toastMsg.
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				MyToast.show(ShangChengDetailActivity.this, toastMsg, Toast.LENGTH_SHORT);
				break;
			default:
				break;
			}
		}
	};

}
