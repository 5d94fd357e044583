/*
 * Shows a paged product list fetched from the server, with a search box, a category popup, and
 * toggles for sales and price order, plus a cart-count badge. onCreate wires up the views and
 * starts two AsyncTasks: getTypeList fills the category popup, and getList requests one page using
 * the current pageIndex, classId, key and order fields. getList then replaces or extends
 * shangChengList and sends message 0 to the handler, which creates or refreshes the list adapter.
 * Every control that changes a filter sets pageIndex back to 1 before it starts a new getList.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangChengEntity;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.MyDialogDefault;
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

public class ShangChengListActivity extends Activity {
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv, dock_left_iv, dock_right_iv;
	private TextView common_progress_tv, dock_center_tv, gouwuche;
	private AnimationDrawable animationDrawable; // 进度条动画
	private LinearLayout no_data;
	/**
	 * pageIndex counts from 1. pageTotal comes from the server's "PageTotal" and starts at 1, so
	 * load-more does nothing until a response arrives; it loads only while pageIndex + 1 <=
	 * pageTotal.
	 */
	private int pageIndex = 1, pageSize = 10, pageTotal = 1;
	/**
	 * -1 means no category, and the request then sends isTop=0 instead of classId. The value comes
	 * first from the intent extra and later from a pick in the category popup.
	 */
	private int classId;
	// 列表控件
	private EditText search_et;
	private TextView search_tv;
	private PullToRefreshListView pull_list_view;
	private LinearLayout top_fl_01, top_fl_02, top_fl_03;
	/**
	 * Index 0 is the category tab, 1 the sales-order tab and 2 the price-order tab; the click
	 * handlers and onRefresh reach them by these indexes.
	 */
	private ArrayList<TextView> top_tvs = new ArrayList<TextView>();
	private ArrayList<ImageView> top_ivs = new ArrayList<ImageView>();
	
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	// 弹窗控件
	private MyDialogDefault dialog1;
	private View dialogView1;
	private ListView dialogListView01;

	/**
	 * Null means no keyword, so the "key" parameter is left out of the request.
	 */
	private String key = null; // 关键字
	/**
	 * xlOrder and priceOrder each flip between "desc" and "asc", and both are sent with every list
	 * request.
	 */
	private String xlOrder = "desc"; // 销量
	private String priceOrder = "asc"; // 价格排序

	// 数据
	private ArrayList<TypeEntity> typeEntities; // 商品类型
	/**
	 * A successful page-1 load replaces this reference rather than clearing it, so the adapter
	 * reads the field on every call instead of holding its own copy.
	 */
	private ArrayList<ShangChengEntity> shangChengList = new ArrayList<ShangChengEntity>(); // 商品列表

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangcheng);
		initTitleBar(); // 标题

		// Has to run after initTitleBar, because initView checks classId to decide the first tab's
		// label.
		initView(); // 初始化控件
		// Both tasks start and stop the same loading animation, so whichever finishes first hides
		// the loader.
		new getTypeList().execute(); // 请求商品类型
		new getList().execute(); // 商品列表
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("商城");
		
		gouwuche = (TextView) findViewById(R.id.tv_gouwuche);
		
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.activity_shangcheng_gouwuche);
		dock_right_iv.setVisibility(View.VISIBLE);
		
		// Defaults to -1 when the intent has no "classId" extra, which means no category filter.
		classId = getIntent().getIntExtra("classId", -1);
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Runs in onResume so the badge count is updated after coming back from the cart screen;
		// an empty or null cart hides it.
		if(Common.shopCar2 != null && Common.shopCar2.size() != 0){
			gouwuche.setVisibility(View.VISIBLE);
			gouwuche.setText(new StringBuilder(String.valueOf(Common.shopCar2.size())).toString());
		}else {
			gouwuche.setVisibility(View.GONE);
		}
	}
	private void initView() {
		search_et = (EditText) findViewById(R.id.et_search);
		search_tv = (TextView) findViewById(R.id.tv_search_submit);
		search_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.hindKey(ShangChengListActivity.this, search_et);
				key = search_et.getText().toString();
				// An empty search box becomes null so the keyword parameter is dropped and all
				// products match.
				if (TextUtils.isEmpty(key)) {
					key = null;
				}
				pageIndex = 1;
				new getList().execute();
			}
		});
		top_tvs.add((TextView) findViewById(R.id.tv_activity_jishi_top_01));
		// When the screen is opened for a category, the first tab shows the "topName" extra in
		// place of its layout text.
		if(classId != -1){
			top_tvs.get(0).setText(getIntent().getStringExtra("topName"));
		}
		top_tvs.add((TextView) findViewById(R.id.tv_activity_jishi_top_02));
		top_tvs.add((TextView) findViewById(R.id.tv_activity_jishi_top_03));
		top_ivs.add((ImageView) findViewById(R.id.iv_activity_jishi_top_01));
		top_ivs.add((ImageView) findViewById(R.id.iv_activity_jishi_top_02));
		top_ivs.add((ImageView) findViewById(R.id.iv_activity_jishi_top_03));
		// The starting icons match the starting values: sales "desc" shows the up icon and price
		// "asc" shows the bottom icon. onRefresh restores this same pairing.
		top_ivs.get(1).setImageResource(R.drawable.activity_shangcheng_up);
		top_ivs.get(2).setImageResource(R.drawable.activity_shangcheng_bottom);

		top_fl_01 = (LinearLayout) findViewById(R.id.fl_activity_jishi_top_01);
		top_fl_02 = (LinearLayout) findViewById(R.id.fl_activity_jishi_top_02);
		top_fl_03 = (LinearLayout) findViewById(R.id.fl_activity_jishi_top_03);

		top_fl_01.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup is anchored to the category tab and lists typeEntities once
				// getTypeList has set its adapter.
				dialog1.show(top_fl_01, MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM,
						false, true);
			}
		});
		top_fl_02.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips the order. For example, "desc" becomes "asc" with the bottom
				// icon, and a second tap returns to "desc" with the up icon. The list then reloads
				// from page 1.
				if (xlOrder.equals("desc")) {
					xlOrder = "asc";
					top_ivs.get(1).setImageResource(R.drawable.activity_shangcheng_bottom);
				} else {
					xlOrder = "desc";
					top_ivs.get(1).setImageResource(R.drawable.activity_shangcheng_up);
				}
				pageIndex = 1;
				new getList().execute();
			}
		});

		top_fl_03.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (priceOrder.equals("desc")) {
					priceOrder = "asc";
					top_ivs.get(2).setImageResource(R.drawable.activity_shangcheng_bottom);
				} else {
					priceOrder = "desc";
					top_ivs.get(2).setImageResource(R.drawable.activity_shangcheng_up);
				}
				pageIndex = 1;
				new getList().execute();
			}
		});

		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull from the top resets page, keyword and both orders to their starting
				// values. classId, the category label and the text in the search box are kept.
				if (pull_list_view.hasPullFromTop()) { // 刷新
					pageIndex = 1;
					key = null;
					xlOrder = "desc";
					priceOrder = "asc";
					top_ivs.get(1).setImageResource(R.drawable.activity_shangcheng_up);
					top_ivs.get(2).setImageResource(R.drawable.activity_shangcheng_bottom);
					new getList().execute();

				} else if ((pageIndex + 1) <= pageTotal) { // 加载
					pageIndex++;
					new getList().execute(); // 获取列表信息
				} else {
					MyToast.show(ShangChengListActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
					// No task is started on this branch, so the pull indicator has to be finished
					// here.
					pull_list_view.onRefreshComplete();
				}
			}
		});

		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The cast depends on the loading_image resource being an animation-list, which is set as
		// the background on the line above.
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		no_data = (LinearLayout) findViewById(R.id.ll_no_data);

		// The same small default image is shown while loading, for an empty URI and on failure.
		// Images are cached in memory and on disk, and RGB_565 uses 2 bytes per pixel instead of
		// 4.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_img_small)
		.showImageForEmptyUri(R.drawable.default_img_small)
		.showImageOnFail(R.drawable.default_img_small)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();

		// 弹窗初始化
		dialog1 = new MyDialogDefault(this);
		dialogView1 = View.inflate(this, R.layout.activity_jishi_dialog_01,
				null);
		dialog1.setRootView(dialogView1);
		// A tap on the popup's root view, outside the list rows, closes it.
		dialogView1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog1.dismiss();
			}
		});
		dialogListView01 = (ListView) dialogView1
				.findViewById(R.id.lv_activity_jishi_dialog_01);
		dialogListView01.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row position indexes typeEntities directly, because the popup adapter is
				// built from the same list in the same order.
				classId = typeEntities.get(position).getID();
				top_tvs.get(0).setText(typeEntities.get(position).getTitle());
				dialog1.dismiss();
				pageIndex = 1;
				new getList().execute();
			}
		});
	}

	/**
	 * Takes a View so it can serve as a click handler. The view is never read, and onBackPressed
	 * passes null.
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}
	public void clickRight(View view) {
		Intent intent = new Intent(this, ShangChengShopCarActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	/**
	 * Message 0 is sent after every getList, including failures. The first one creates the adapter
	 * and attaches it, and later ones only notify it of changes.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};

	private ListAdapter adapter;

	// 商品列表
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return shangChengList.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position instead of the entity; rows read shangChengList by position.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A row's views are looked up once when it is inflated and stored in its tag, so
			// recycled rows skip findViewById.
			if (convertView == null) {
				convertView = View.inflate(ShangChengListActivity.this,
						R.layout.activity_shangcheng_bottom, null);
				ViewHolder holder = new ViewHolder();
				holder.iv = (ImageView) convertView.findViewById(R.id.iv_activity_shangcheng_item);
				holder.name = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_name);
				holder.content = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_dizhi);
				holder.money = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_money);
				holder.yuanjia = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_yuanjia);
				holder.xiaoliang = (TextView) convertView.findViewById(R.id.xiaoliang);
				convertView.setTag(holder);
			}
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			// Image paths from the server are relative, so Common.HOST is prefixed to form the
			// URL.
			imageLoader.displayImage(Common.HOST+ shangChengList.get(position).getImgSmall(), holder.iv, options);
			
			holder.name.setText(shangChengList.get(position).getGoodsName());
			holder.content.setText(shangChengList.get(position).getSubTitle()); 
			holder.money.setText("现价：￥"+ shangChengList.get(position).getPrice());
			holder.yuanjia.setText("原价：￥"+ shangChengList.get(position).getOriginalPrice());
			
			holder.xiaoliang.setVisibility(View.VISIBLE);
			holder.xiaoliang.setText("销量"+ shangChengList.get(position).getSoldNum());
			
			// A new listener is set on every bind so a recycled row opens the product now shown at
			// this position.
			convertView.setOnClickListener(new ItemClickListener(position));

			return convertView;
		}
	}
	private class ItemClickListener implements View.OnClickListener{
		int position;
		public ItemClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ShangChengListActivity.this, ShangChengDetailActivity.class); 
			intent.putExtra("goodId", shangChengList.get(position).getID());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	private class ViewHolder{
		ImageView iv;
		TextView name,content,money,yuanjia,xiaoliang;
	}
	// 商品类型
	private class dialogListViewAdapter01 extends BaseAdapter {
		@Override
		public int getCount() {
			return typeEntities.size();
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
				convertView = View
						.inflate(ShangChengListActivity.this,
								R.layout.activity_jishi_dialog_01_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			tv.setText(typeEntities.get(position).getTitle());
			return convertView;
		}
	}

	// 商品列表
	private class getList extends AsyncTask<String, String, String> {
		private ArrayList<ShangChengEntity> pageList;
		private String msg = "加载失败";
		private boolean flag;
		/**
		 * A sentinel result that tells a missing network apart from a failed request, so only this
		 * case shows the network toast.
		 */
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Connectivity is checked on the UI thread before the background step, and flag then
			// makes doInBackground skip the request.
			if (!Utils.isOpenNetwork(ShangChengListActivity.this)) {
				flag = true;
			}
			// Only a first-page load clears the list and shows the full-screen loader. Later pages
			// keep the loaded items, and the new page is appended to them in onPostExecute.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				shangChengList.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			} else {
				// Example for page 2 with no category or keyword: pageSize=10, pageIndex=2,
				// isShop=1, isTop=0, xlOrder=desc, priceOrder=asc.
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageSize", pageSize + "");
				map.put("pageIndex", pageIndex + "");
				map.put("isShop", "1");
				if (classId == -1) {
					map.put("isTop", "0");
				} else {
					map.put("classId", classId + "");
				}
				if (key != null) {
					map.put("key", key);
				}
				map.put("xlOrder", xlOrder);
				map.put("priceOrder", priceOrder);
				
				try {
					String json = HttpTool.postHttp("AppApi/ShopCenter/GoodsSearchList", map);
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
						// Page 1 replaces the whole list and later pages append to it in
						// onPostExecute. pageTotal is updated on every successful response and
						// sets the limit for loading more pages.
						pageList = ShangChengEntity.getShangChengList(array);
						pageTotal = ob.getInt("PageTotal"); // 总页数
						return "y";
					} else {
						msg = ob.getString("Msg"); // 错误信息
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The isRunning check means only the first task to finish hides the shared loader.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}

			if ("y".equals(result)) {
				if (pageIndex == 1) {
					shangChengList = pageList;
				} else {
					shangChengList.addAll(pageList);
				}
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (pageIndex > 1) {
				pageIndex--;
			}
			// Sent on every outcome, so the adapter is created even when the first load fails.
			handler.sendEmptyMessage(0);
			if(NET_WORK.equals(result)){
				MyToast.show(ShangChengListActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				no_data.setVisibility(View.GONE);
			} else if ("n".equals(result)) {
				// The no-data view shows only if nothing is loaded. A failed later page keeps the
				// rows already on screen.
				if (shangChengList.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// 商品类型
	private class getTypeList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private boolean flag;
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Shares the loader and animation with getList, so both tasks show the same overlay.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(ShangChengListActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				try {
					String json = HttpTool.postHttp("AppApi/ShopCenter/TypeList", map);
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
						typeEntities = TypeEntity.getTypeList(array);
						return "y";
					} else {
						msg = ob.getString("Msg"); // 错误信息
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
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
			if(NET_WORK.equals(result)){
				
			} else if ("y".equals(result)) {
				dialogListView01.setAdapter(new dialogListViewAdapter01());
			} else if ("n".equals(result)) {
				
			}
		}
	}

	// 重写返回键点击事件
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity, and clickLeft then applies the reverse slide
		// transition.
		clickLeft(null);
	}
}
