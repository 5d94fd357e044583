/*
 * Shows a shop screen as a pull-to-refresh list whose row 0 is a header (a banner carousel plus up
 * to eight category slots) and whose other rows are goods. onCreate starts the banner and category
 * requests. The category task, when it finishes, starts page 1 of the goods request. Each goods
 * result posts message 1 to the handler, which creates or refreshes the adapter. The header binds
 * the carousel once, and handler message 0 then advances it every 3 seconds until onDestroy clears
 * isLoop.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangChengEntity;
import com.melnoza.dream.entity.ShangChengLoopEntity;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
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

public class ShangChengActivity extends Activity {

	/**
	 * Its refreshable view holds the adapter, and a pull from the bottom requests the next goods
	 * page.
	 */
	private PullToRefreshListView pull_list_view;
	/**
	 * Pages are 1-based; getList sends pageIndex and pageSize, and pageTotal is overwritten from
	 * each successful response.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int pageTotal = 1;
	/**
	 * Stays null until the first getList result reaches handler message 1, which creates and
	 * attaches it.
	 */
	private PullListViewAdapter pullListAdapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Shared by getTypeList and getList; the progress overlay is hidden only when this animation
	 * is found running.
	 */
	private AnimationDrawable animationDrawable;
	private TextView dock_center_tv;
	/**
	 * Used for banner and goods images; category icons are loaded without these options.
	 */
	DisplayImageOptions options;
	private ImageView dock_left_iv;
	private ImageView dock_right_iv;
	private MyViewPager viewPager;
	/**
	 * Index i here and index i in imageResources refer to the same banner, because initLoop fills
	 * this list from imageResources in order.
	 */
	private ArrayList<ImageView> imageViews;
	private ArrayList<ShangChengLoopEntity.LoopImage> imageResources;
	private RadioGroup loop_ll;
	private TextView loop_tv;
	private ArrayList<TypeEntity> typeEntities = new ArrayList<TypeEntity>();
	/**
	 * The item at index i is drawn at list position i + 1, because position 0 is the header.
	 */
	private ArrayList<ShangChengEntity> shangChengList = new ArrayList<ShangChengEntity>();
	private LinearLayout type_line_1;
	private LinearLayout type_line_2;
	/**
	 * The eight header slots, four per row, bound when the header is inflated.
	 */
	private LinearLayout[] type_ll = new LinearLayout[8];
	private ImageView[] type_iv = new ImageView[8];
	private TextView[] type_tv = new TextView[8];
	private TextView gouwuche;
	/**
	 * While true, carousel message 0 keeps rescheduling itself.
	 */
	private boolean isLoop = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tehuizhongxin);
		initTitleBar();
		initView();
		// The goods list is not started here; getTypeList starts it when it finishes, whether or
		// not the category request succeeded.
		new LoadLoopImg().execute();
		new getTypeList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("商城");
		gouwuche = (TextView) findViewById(R.id.tv_gouwuche);
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv
				.setImageResource(R.drawable.activity_shangcheng_gouwuche);
		dock_right_iv.setVisibility(View.VISIBLE);

	}

	/**
	 * Runs every time the screen becomes visible, so the cart badge shows the current count after
	 * returning from the cart screen.
	 */
	protected void onResume() {
		super.onResume();
		if (Common.shopCar2 != null && Common.shopCar2.size() != 0) {
			gouwuche.setVisibility(View.VISIBLE);
			// Appending "" passes a String, since setText with an int would be read as a resource
			// id.
			gouwuche.setText(Common.shopCar2.size() + "");
		} else {
			gouwuche.setVisibility(View.GONE);
		}
	}

	private void initView() {

		imageViews = new ArrayList<ImageView>();
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						// Only a pull from the bottom pages forward; a pull from the top starts no
						// request in this listener.
						if (!pull_list_view.hasPullFromTop()) {
							// Example: with pageTotal 3, pageIndex 2 becomes 3 and is fetched; at
							// pageIndex 3 the toast is shown and the pull indicator is released.
							if (pageIndex + 1 <= pageTotal) {
								pageIndex++;
								new getList().execute();
							} else {
								MyToast.show(ShangChengActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();

							}
						}

					}
				});

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The cast works only because the background was just set to the loading animation
		// resource.
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// The stub, empty-URI and failure cases all show the same placeholder; RGB_565 and
		// IN_SAMPLE_INT reduce the memory used per bitmap.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_img_small)
				.showImageForEmptyUri(R.drawable.default_img_small)
				.showImageOnFail(R.drawable.default_img_small)
				.cacheInMemory(true).cacheOnDisc(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();

	}

	/**
	 * onBackPressed calls this with a null view, so the argument must not be used.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.in_from_up, R.anim.out_to_down);

	}

	/**
	 * Opens the cart screen; onResume updates the badge when the user comes back.
	 */
	public void clickRight(View view) {
		Intent intent = new Intent(this, ShangChengShopCarActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A carousel message still queued is delivered but does nothing once this is false.
		isLoop = false;
	}

	/**
	 * The count is goods + 1 for the header, so an empty goods list still shows the header row.
	 */
	private class PullListViewAdapter extends BaseAdapter {
		private View topView;

		public int getCount() {
			return shangChengList.size() + 1;
		}

		/**
		 * Returns the position, not an entity; rows read shangChengList directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ClickableViewAccessibility")
		public View getView(int position, View convertView, ViewGroup parent) {
			// Tag 0 marks the header view and tag 1 a goods row; on recycling, a view whose tag
			// does not match the position is swapped.
			if (null == convertView) {
				if (position == 0) {
					// Kept so a recycled goods row at position 0 can be replaced by this same
					// header instead of a new inflation, which keeps viewPager and the slot arrays
					// bound to the view on screen.
					topView = View.inflate(ShangChengActivity.this,
							R.layout.activity_shangcheng_top, null);
					convertView = topView;
					type_line_1 = (LinearLayout) convertView
							.findViewById(R.id.ll_activity_tehuizhongxin_top_type_line1);
					type_line_2 = (LinearLayout) convertView
							.findViewById(R.id.ll_activity_tehuizhongxin_top_type_line2);
					int[] id_ll = new int[] { R.id.ll_activity_tehuizhongxin_top_type_01,
							R.id.ll_activity_tehuizhongxin_top_type_02,
							R.id.ll_activity_tehuizhongxin_top_type_03,
							R.id.ll_activity_tehuizhongxin_top_type_04,
							R.id.ll_activity_tehuizhongxin_top_type_05,
							R.id.ll_activity_tehuizhongxin_top_type_06,
							R.id.ll_activity_tehuizhongxin_top_type_07,
							R.id.ll_activity_tehuizhongxin_top_type_08,
							R.id.ll_activity_tehuizhongxin_top_type_08 };
					int[] id_iv = new int[] { R.id.iv_activity_tehuizhongxin_top_type_01,
							R.id.iv_activity_tehuizhongxin_top_type_02,
							R.id.iv_activity_tehuizhongxin_top_type_03,
							R.id.iv_activity_tehuizhongxin_top_type_04,
							R.id.iv_activity_tehuizhongxin_top_type_05,
							R.id.iv_activity_tehuizhongxin_top_type_06,
							R.id.iv_activity_tehuizhongxin_top_type_07,
							R.id.iv_activity_tehuizhongxin_top_type_08,
							R.id.iv_activity_tehuizhongxin_top_type_08 };
					int[] id_tv = new int[] { R.id.tv_activity_tehuizhongxin_top_type_01,
							R.id.tv_activity_tehuizhongxin_top_type_02,
							R.id.tv_activity_tehuizhongxin_top_type_03,
							R.id.tv_activity_tehuizhongxin_top_type_04,
							R.id.tv_activity_tehuizhongxin_top_type_05,
							R.id.tv_activity_tehuizhongxin_top_type_06,
							R.id.tv_activity_tehuizhongxin_top_type_07,
							R.id.tv_activity_tehuizhongxin_top_type_08,
							R.id.tv_activity_tehuizhongxin_top_type_08 };
					// Runs for the eight slots in type_ll, binding the arrays once per header
					// inflation.
					for (int i = 0; i < type_ll.length; i++) {
						type_ll[i] = (LinearLayout) convertView
								.findViewById(id_ll[i]);
						type_iv[i] = (ImageView) convertView
								.findViewById(id_iv[i]);
						type_tv[i] = (TextView) convertView
								.findViewById(id_tv[i]);
					}
					convertView.setTag(0);
				} else {
					convertView = View.inflate(ShangChengActivity.this,
							R.layout.activity_shangcheng_bottom, null);
					convertView.setTag(1);
				}
			} else {
				// The tag was stored as an Integer and is read back through its string form.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = topView;
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(ShangChengActivity.this,
							R.layout.activity_shangcheng_bottom, null);
					convertView.setTag(1);
				}
			}

			// Goods row: every field comes from shangChengList at position - 1.
			if (position != 0) {
			
				ImageView iv = (ImageView) convertView
						.findViewById(R.id.iv_activity_shangcheng_item);
				TextView name = (TextView) convertView
						.findViewById(R.id.tv_activity_shangcheng_item_name);
				TextView content = (TextView) convertView
						.findViewById(R.id.tv_activity_shangcheng_item_dizhi);
				TextView money = (TextView) convertView
						.findViewById(R.id.tv_activity_shangcheng_money);
				
				TextView originalPrice = (TextView) convertView
						.findViewById(R.id.tv_activity_shangcheng_yuanjia);
				imageLoader.displayImage(Common.HOST
						+ shangChengList.get(position - 1).getImgSmall(), iv,
						options);
				name.setText(shangChengList.get(position - 1).getGoodsName());
				content.setText(shangChengList.get(position - 1).getSubTitle());
				money.setText("巨划算："
						+ "￥"
						+ shangChengList.get(position - 1).getPrice());
				originalPrice.setText("原价："
						+  "￥"
						+ shangChengList.get(position - 1).getOriginalPrice());
				// A new listener is set on every bind, so a recycled row opens the goods it
				// currently shows.
				convertView.setOnClickListener(new ItemClickListener(position-1));

			} else {// top 页
				FrameLayout main_item = (FrameLayout) convertView
						.findViewById(R.id.main_item_fl);
				// The banner area is screen width by width × 9/16; a 1080 px width gives 1080 × 9
				// / 16 = 607 px after integer division.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						(int) Utils.getScreenWidth(ShangChengActivity.this),
						(int) Utils.getScreenWidth(ShangChengActivity.this)
								* 9 / 16);
				main_item.setLayoutParams(lp);
				// The banner area is hidden whenever no banners are loaded.
				if (imageResources != null && !imageResources.isEmpty()) {
					main_item.setVisibility(View.VISIBLE);
				} else {
					main_item.setVisibility(View.GONE);
				}
				// loop
				if (viewPager == null) {
					viewPager = (MyViewPager) convertView
							.findViewById(R.id.mViewPager);
					loop_ll = (RadioGroup) convertView.findViewById(R.id.loop_ll);
					loop_tv = (TextView) convertView
							.findViewById(R.id.tv_fragment_yongche_loop_text);

					if (imageResources != null && !imageResources.isEmpty()) {

						initLoop();

						viewPager
								.setAdapter(new LoopImageAdapter());
						viewPager.setOnPageChangeListener(new pageChangeListener());
						viewPager.setCurrentItem(0);

						((RadioButton) loop_ll.getChildAt(0)).setChecked(true);
						loop_tv.setText(imageResources.get(0)
								.getGoodsName());
						// Schedules the first auto-advance; message 0 then reschedules itself.
						handler.sendEmptyMessageDelayed(0, 3000);
					}
				}
				// Four or fewer categories need one row; more than four show both rows.
				if (typeEntities.size() <= 4) {
					type_line_1.setVisibility(View.VISIBLE);
					type_line_2.setVisibility(View.GONE);
				} else {
					type_line_1.setVisibility(View.VISIBLE);
					type_line_2.setVisibility(View.VISIBLE);
				}
				// Unused slots become INVISIBLE so they keep their space. With 10 categories,
				// slots 0–6 show the first seven and slot 7 shows the "more" entry; with exactly
				// 8, slot 7 shows the eighth category.
				for (int i = 0; i < 8; i++) {
					if (i < typeEntities.size()) {
						type_ll[i].setVisibility(View.VISIBLE);
						if (typeEntities.size() > 8 && i == 7) {
							type_iv[7].setImageResource(R.drawable.gengduo);
							type_tv[7].setText("更多");
						} else {
							imageLoader
									.displayImage(Common.HOST
											+ typeEntities.get(i).getImgUrl(),
											type_iv[i]);
							type_tv[i].setText(typeEntities.get(i).getTitle());
						}
					} else {
						type_ll[i].setVisibility(View.INVISIBLE);
					}
				}
			}
			return convertView;
		}

	}

	private class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {

			((RadioButton) loop_ll.getChildAt(position)).setChecked(true);
			loop_tv.setText(imageResources.get(position)
					.getGoodsName());


		}

	}

	/**
	 * Pages are the ImageViews built by initLoop. instantiateItem adds the view and returns it as
	 * the key, so isViewFromObject can compare by identity.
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
			container.removeView(imageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews.get(position));
			return imageViews.get(position);
		}
	}

	/**
	 * Reads the slot index from the clicked view's tag. With more than eight categories, slot 7
	 * opens the list with no extras; any other slot passes that category's id and title.
	 */
	public void ClickType(View view) {
		int tag = Integer.valueOf(view.getTag().toString());
		Intent intent = new Intent(this, ShangChengListActivity.class);
		if (typeEntities.size() <= 8 || tag != 7) {
			intent.putExtra("classId", typeEntities.get(tag).getID());
			intent.putExtra("topName", typeEntities.get(tag).getTitle());
		}
		startActivity(intent);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	private class getTypeList extends AsyncTask<String, String, String> {

		/**
		 * Set on the UI thread in onPreExecute when there is no network; doInBackground then
		 * returns the network marker without making a request.
		 */
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(ShangChengActivity.this)) {
				flag = true;
			}
		};

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String json = HttpTool.postHttp("AppApi/ShopCenter/TypeList",
						map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = null;
					try {
						array = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Replaces the category list; if Data is missing, a null array is passed to
					// the parser.
					typeEntities = TypeEntity.getTypeList(array);
					return "y";
				}
				// Reached when the status is not "y": the server's Msg replaces the default
				// failure text, while an exception keeps the default.
				msg = ob.getString("Msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Starting the goods request here, for every result, is what makes the list load after
			// the category request.
			new getList().execute();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
			} else if ("n".equals(result)) {
				MyToast.show(ShangChengActivity.this, msg, Toast.LENGTH_SHORT);
			}

		}
	}

	private class getList extends AsyncTask<String, String, String> {

		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Holds the parsed page until onPostExecute merges it on the UI thread.
		 */
		private ArrayList<ShangChengEntity> pageList;

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ShangChengActivity.this)) {
				flag = true;
			}
			// For page 1, the list is cleared and the adapter notified before the request, so old
			// goods disappear while the progress overlay shows.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				shangChengList.clear();
				if (pullListAdapter != null) {
					pullListAdapter.notifyDataSetChanged();
				}
			}
		};

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Paging values are sent as strings, and the isShop and isTop flags are always 1.
			map.put("pageSize", pageSize + "");
			map.put("pageIndex", pageIndex + "");
			map.put("isShop", "1");
			map.put("isTop", "1");
			try {
				String json = HttpTool.postHttp(
						"AppApi/ShopCenter/GoodsSearchList", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = null;
					try {
						array = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// The page is parsed here and merged into the list on the UI thread. pageTotal
					// is taken from each successful response and limits further paging.
					pageList = ShangChengEntity.getShangChengList(array);
					pageTotal = ob.getInt("PageTotal");

					return "y";
				}
				msg = ob.getString("Msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Releases the pull indicator when this page was started by a pull.
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Page 1 replaces the list, and later pages append to it. A failed later page is
			// requested again on the next pull.
			if ("y".equals(result)) {
				if (pageIndex == 1) {
					shangChengList = pageList;
				} else {
					shangChengList.addAll(pageList);
				}
			} else if (pageIndex > 1) {
				// If page 1 fails, pageIndex stays 1 and the list stays empty, as it was cleared
				// in onPreExecute.
				pageIndex--;
			}
			// Sent for every result, so the adapter and header are created even when the first
			// goods request fails.
			handler.sendEmptyMessage(1);
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
			} else if ("n".equals(result)) {
				MyToast.show(ShangChengActivity.this, msg, Toast.LENGTH_SHORT);
				
			}
		}
	}

	/**
	 * Message 0 advances the carousel and message 1 creates or refreshes the list adapter.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (isLoop) {
					// Wraps at the end: with 4 banners, page 3 moves to (3 + 1) % 4 = 0.
					viewPager.setCurrentItem((viewPager
							.getCurrentItem() + 1)
							% imageViews.size());
					loop_tv.setText(imageResources.get(viewPager	.getCurrentItem() 
							% imageViews.size()).getGoodsName());

					handler.sendEmptyMessageDelayed(0, 3000);
				}
				break;
			case 1:
				if (pullListAdapter == null) {
					pullListAdapter = new PullListViewAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(pullListAdapter);
				} else {
					pullListAdapter.notifyDataSetChanged();
				}
			}
		};
	};

	private class LoadLoopImg extends AsyncTask<String, String, String> {

		/**
		 * The result is only stored; banners appear when the header's getView next runs with
		 * imageResources filled.
		 */
		private boolean flag;
		private String msg = "轮播图获取失败";
		private String NET_WORK = "network";


		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ShangChengActivity.this)) {
				flag = true;
			}

		};

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String json = HttpTool.postHttp("AppApi/ShopCenter/Banner",
						map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = null;
					try {
						array = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Assigned on the background thread; getView reads it on the UI thread.
					imageResources = ShangChengLoopEntity.getLoopImages(array);
				
					return "y";
				}
				 msg = ob.getString("Msg");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (NET_WORK.equals(result)) {
				MyToast.show(ShangChengActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
			} else if ("n".equals(result)) {
				MyToast.show(ShangChengActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Needs loop_ll already bound. For each banner it adds one ImageView page and one
	 * non-clickable RadioButton indicator, so page and indicator indexes match.
	 */
	private void initLoop() {
		for (int i = 0; i < imageResources.size(); i++) {
			ImageView iv = new ImageView(this);
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.displayImage(Common.HOST + imageResources.get(i).getGoodsImage(), iv, options);
			iv.setOnClickListener(new ViewPagerClick());
			imageViews.add(iv);

			RadioButton view = new RadioButton(this);
			view.setButtonDrawable(getResources().getDrawable(
					R.drawable.loop_point_select));
			view.setClickable(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
			// The 10 dp left padding spaces the indicator dots apart.
			view.setPadding(Utils.dip2px(this, 10), 0, 0, 0);
			loop_ll.addView(view);
		}
	}
	
	/**
	 * Holds an index into shangChengList, which is read when the row is clicked.
	 */
	private class ItemClickListener implements View.OnClickListener {

		int position;

		public ItemClickListener(int position) {
			this.position=position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ShangChengActivity.this,
					ShangChengDetailActivity.class);
			intent.putExtra("goodId", shangChengList.get(position).getID());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * Uses the pager's current page rather than the clicked view to find the banner; a clicked
	 * page is the one on screen.
	 */
	private class ViewPagerClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ShangChengActivity.this,
					ShangChengDetailActivity.class);
			intent.putExtra("goodId", imageResources.get(
					viewPager.getCurrentItem()
							).getID());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
}
