/*
 * Builds a shop screen: a pull-to-refresh list whose first row is a header and whose other rows
 * are goods. The header holds an auto-advancing banner pager and a grid of up to eight category
 * buttons. On start it fetches banners and categories in two background tasks. When the category
 * task ends it starts the first goods page, and the goods task posts a message to the handler,
 * which attaches or refreshes the list adapter. Pulling from the bottom loads further pages up to
 * the server's page total, and each resume refreshes the cart badge.
 */
package com.melnoza.dream.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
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
import com.melnoza.dream.activity.ShangChengDetailActivity;
import com.melnoza.dream.activity.ShangChengListActivity;
import com.melnoza.dream.activity.ShangChengShopCarActivity;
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

public class ShangChengFragment extends Fragment{
	private View rootView;
	private ImageView dock_left_iv,dock_right_iv;
	private TextView dock_center_tv,gouwuche;
	/**
	 * Paging state sent with each goods request; pageIndex is one-based and is stepped back when a
	 * later page fails to load.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Frame animation of the shared loading overlay, started by the category task and the first
	 * goods page and stopped by whichever task finishes while it is running.
	 */
	private AnimationDrawable animationDrawable;
	private LinearLayout common_progressbar;
	private PullToRefreshListView pull_list_view;
	private PullListViewAdapter pullListAdapter;
	private MyViewPager viewPager;
	private RadioGroup loop_ll;
	private LinearLayout type_line_1,type_line_2;
	private TextView loop_tv;
	protected ImageLoader imageLoader=ImageLoader.getInstance();
	/**
	 * Built in initView and used for banner and goods images; category icons are loaded without
	 * these options.
	 */
	DisplayImageOptions options;
	/**
	 * Categories from the type request; the header grid shows at most eight slots from this list.
	 */
	private ArrayList<TypeEntity> typeEntities = new ArrayList<TypeEntity>();
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Inflated without a parent; every later view lookup goes through rootView.
		rootView = View.inflate(getActivity(), R.layout.fragment_shangcheng, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be looked up before the tasks start, because their onPreExecute methods touch
		// common_progressbar and animationDrawable.
		initTitleBar();
		initView();
		// Banners and categories are requested together, but goods are requested only from
		// getTypeList.onPostExecute, so the adapter first appears after the category request has
		// finished.
		new LoadLoopImg().execute();
		new getTypeList().execute();
	}
/**
 * 初始化界面
 */
	private void initTitleBar(){
		dock_left_iv = (ImageView)rootView.findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv=(TextView)rootView.findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("商城");
		gouwuche = (TextView)rootView.findViewById(R.id.tv_gouwuche);
		dock_right_iv=(ImageView)rootView.findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.activity_shangcheng_gouwuche);
		dock_right_iv.setVisibility(View.VISIBLE);
		// The cart icon opens the cart activity with the shared slide transition.
		dock_right_iv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), ShangChengShopCarActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(
						R.anim.translate_in,
						R.anim.translate_out);
			}
		});
	}
	/**
	 * Banner page views filled by initLoop; entry i matches imageResources entry i and radio child
	 * i of loop_ll.
	 */
	private ArrayList<ImageView> imageViews;
	private void initView() {
		imageViews = new ArrayList<ImageView>();
		pull_list_view = (PullToRefreshListView)rootView.findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Only a pull from the bottom is handled, and it asks for the next page if one
				// remains. For example, with pageIndex 2 and pageTotal 2, 3 exceeds 2, so the
				// last-page toast shows and the indicator is closed here because no task will
				// close it.
				if (!pull_list_view.hasPullFromTop()) {
					if (pageIndex+1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});

		common_progressbar = (LinearLayout)rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)rootView.findViewById(R.id.common_progress_tv);
		// The background is set first so that getBackground returns the animation built from the
		// loading_image resource.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable=(AnimationDrawable)common_progress_iv.getBackground();
		options=new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_img_small)                                             //加载时默认图片
		.showImageForEmptyUri(R.drawable.default_img_small)                                    //url为空时显示图片
		.showImageOnFail(R.drawable.default_img_small)                                            //加载失败显示图片
		.cacheInMemory(true)
		.cacheOnDisc(true)                                                   //缓存sd卡
		.cacheOnDisc(true)                                                   //缓存sd卡
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)                        //设置图片的缩放类型,该方法可以有效减少内存的占用
		.build();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The badge shows the cart size and is hidden when the cart list is null or empty.
		if(Common.shopCar2 != null && Common.shopCar2.size() != 0){
			gouwuche.setVisibility(View.VISIBLE);
			gouwuche.setText(Common.shopCar2.size()+"");
		}else{
			gouwuche.setVisibility(View.GONE);
		}
	}
	/**
	 * Row 0 is the header and rows 1 to n are goods at shangChengList index position - 1. The
	 * header is inflated once and kept in topView. View tag 0 marks the header and tag 1 a goods
	 * row, so a recycled view of the wrong kind is swapped.
	 */
	private class PullListViewAdapter extends BaseAdapter {
		private View topView;

		@Override
		public int getCount() {
			// One extra row for the header, so an empty goods list still shows the header.
			return shangChengList.size()+1;
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than a goods entity.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				if (position == 0) {
					topView = View.inflate(getActivity(), R.layout.activity_shangcheng_top, null);
					convertView = topView;
					type_line_1 = (LinearLayout)convertView.findViewById(R.id.ll_activity_tehuizhongxin_top_type_line1);
					type_line_2 = (LinearLayout)convertView.findViewById(R.id.ll_activity_tehuizhongxin_top_type_line2);
					int[] id_ll = { R.id.ll_activity_tehuizhongxin_top_type_01,
							R.id.ll_activity_tehuizhongxin_top_type_02,
							R.id.ll_activity_tehuizhongxin_top_type_03,
							R.id.ll_activity_tehuizhongxin_top_type_04,
							R.id.ll_activity_tehuizhongxin_top_type_05,
							R.id.ll_activity_tehuizhongxin_top_type_06,
							R.id.ll_activity_tehuizhongxin_top_type_07,
							R.id.ll_activity_tehuizhongxin_top_type_08, R.id.ll_activity_tehuizhongxin_top_type_08 };
					int[] id_iv = { R.id.iv_activity_tehuizhongxin_top_type_01,
							R.id.iv_activity_tehuizhongxin_top_type_02,
							R.id.iv_activity_tehuizhongxin_top_type_03,
							R.id.iv_activity_tehuizhongxin_top_type_04,
							R.id.iv_activity_tehuizhongxin_top_type_05,
							R.id.iv_activity_tehuizhongxin_top_type_06,
							R.id.iv_activity_tehuizhongxin_top_type_07,
							R.id.iv_activity_tehuizhongxin_top_type_08, R.id.iv_activity_tehuizhongxin_top_type_08 };
					int[] id_tv = { R.id.tv_activity_tehuizhongxin_top_type_01,
							R.id.tv_activity_tehuizhongxin_top_type_02,
							R.id.tv_activity_tehuizhongxin_top_type_03,
							R.id.tv_activity_tehuizhongxin_top_type_04,
							R.id.tv_activity_tehuizhongxin_top_type_05,
							R.id.tv_activity_tehuizhongxin_top_type_06,
							R.id.tv_activity_tehuizhongxin_top_type_07,
							R.id.tv_activity_tehuizhongxin_top_type_08, R.id.tv_activity_tehuizhongxin_top_type_08 };
					// The loop bound is the length of type_ll (8), so indexes 0 to 7 of each id
					// array are read, and the slot views are cached in the fragment's arrays for
					// later binds.
					for (int i = 0; i < type_ll.length; i++) {
						type_ll[i] = (LinearLayout)convertView.findViewById(id_ll[i]);
						type_iv[i] = (ImageView)convertView.findViewById(id_iv[i]);
						type_tv[i] = (TextView)convertView.findViewById(id_tv[i]);
					}
					convertView.setTag(0);
				} else {
					convertView = View.inflate(getActivity(), R.layout.activity_shangcheng_bottom, null);
					convertView.setTag(1);
				}
			} else {
				// The tag written at inflation is parsed back from its string form.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					// The header row always reuses the single topView, whose slot views stay
					// cached in type_ll, type_iv and type_tv.
					convertView = topView;
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(getActivity(), R.layout.activity_shangcheng_bottom, null);
					convertView.setTag(1);
				}
			}
			if (position == 0) {
				FrameLayout main_item = (FrameLayout)convertView.findViewById(R.id.main_item_fl);
				// Sizes the banner frame to 16:9 of the screen width; a width of 1080 gives a
				// height of 1080*9/16 = 607 under integer division.
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)Utils.getScreenWidth(getActivity()),(int) Utils.getScreenWidth(getActivity())*9/16);
				main_item.setLayoutParams(lp);
				if (imageResources == null || imageResources.isEmpty()) {
					main_item.setVisibility(View.GONE);
				} else {
					main_item.setVisibility(View.VISIBLE);
				}
				// The pager is wired only on the first header bind, and only if banners are
				// already loaded then; afterwards viewPager is non-null, so this block is skipped.
				if (viewPager == null) {
					viewPager = (MyViewPager) convertView.findViewById(R.id.mViewPager);
					loop_ll = (RadioGroup) convertView.findViewById(R.id.loop_ll);
					loop_tv = (TextView) convertView.findViewById(R.id.tv_fragment_yongche_loop_text);
					if (imageResources != null && !imageResources.isEmpty()) {
						initLoop();
						viewPager.setAdapter(new LoopImageAdapter());
						viewPager.setOnPageChangeListener(new pageChangeListener());
						viewPager.setCurrentItem(0);
						((RadioButton) loop_ll.getChildAt(0)).setChecked(true);
						loop_tv.setText(imageResources.get(0).getGoodsName());
						// Starts the three-second auto-advance chain handled by message 0.
						handler.sendEmptyMessageDelayed(0, 3000);
					}
				}
				// The first row holds slots 0 to 3 and the second holds slots 4 to 7; with four or
				// fewer categories the second row is hidden.
				if (typeEntities.size() <= 4) {
					type_line_1.setVisibility(View.VISIBLE);
					type_line_2.setVisibility(View.GONE);
				} else {
					type_line_1.setVisibility(View.VISIBLE);
					type_line_2.setVisibility(View.VISIBLE);
				}
				// Slot i shows category i while i is below the count; beyond it the slot is
				// INVISIBLE so the row keeps its spacing. With more than eight categories slot 7
				// becomes a "more" entry: 10 categories show 0 to 6 plus "more".
				for (int i = 0; i < 8; i++) {
					if (i < typeEntities.size()) {
						type_ll[i].setVisibility(View.VISIBLE);
						if (typeEntities.size() > 8 && i == 7) {
							type_iv[7].setImageResource(R.drawable.gengduo);
							type_tv[7].setText("更多");
						} else {
							imageLoader.displayImage(
									Common.HOST + typeEntities.get(i).getImgUrl(), type_iv[i]);
							type_tv[i].setText(typeEntities.get(i).getTitle());
						}
					} else {
						type_ll[i].setVisibility(View.INVISIBLE);
					}
					// Each bind sets a fresh listener, which finds the category from the clicked
					// view's tag.
					type_ll[i].setOnClickListener(new typeClickListener());
				}
				TextView phone = (TextView)convertView.findViewById(R.id.phone);
				phone.setText("客服电话："+Common.phone);
			} else {
				ImageView iv = (ImageView)convertView.findViewById(R.id.iv_activity_shangcheng_item);
				TextView name = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_name);
				TextView content = (TextView)convertView.findViewById(R.id.tv_activity_shangcheng_item_dizhi);
				TextView money = (TextView)convertView.findViewById(R.id.tv_activity_shangcheng_money);
				TextView yuanjia = (TextView)convertView.findViewById(R.id.tv_activity_shangcheng_yuanjia);
				// Goods rows read the list at position - 1 because row 0 is the header.
				imageLoader.displayImage(Common.HOST + shangChengList.get(position - 1).getImgSmall(), iv, options);
				name.setText(shangChengList.get(position - 1).getGoodsName());
				content.setText(shangChengList.get(position - 1).getSubTitle());
				money.setText("现价：￥"+shangChengList.get(position - 1).getPrice());
				yuanjia.setText("原价：￥"+shangChengList.get(position - 1).getOriginalPrice());
				// The listener keeps the list index from bind time and looks up the entity only
				// when clicked.
				convertView.setOnClickListener(new ItemClickListener(position - 1));
			}
			return convertView;
		}

	}

	private class ItemClickListener implements View.OnClickListener {
		int position;
		
		public ItemClickListener(int position) {
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ShangChengDetailActivity.class);
			// Passes the goods ID to the detail screen under the "goodId" extra.
			intent.putExtra("goodId", shangChengList.get(position).getID());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
		
	}
	/**
	 * Loads one goods page. onPreExecute checks the network and, for page 1, clears the list and
	 * shows the overlay. doInBackground posts the paging values and parses the reply, and
	 * onPostExecute merges the page and refreshes through the handler.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private boolean flag;
		private ArrayList<ShangChengEntity> pageList;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the UI thread; flag makes doInBackground skip the request
			// and return the "network" sentinel.
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				// On page 1 the visible list is cleared at once, so only the header shows while
				// the first page loads.
				shangChengList.clear();
				if (pullListAdapter != null) {
					pullListAdapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageSize", pageSize+"");
				map.put("pageIndex", pageIndex+"");
				// Fixed flags isShop and isTop are sent as "1" alongside the paging values.
				map.put("isShop", "1");
				map.put("isTop", "1");
				try {
					String json = HttpTool.postHttp(
							"AppApi/ShopCenter/GoodsSearchList", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// If Data is missing, the exception is logged and a null array is passed
						// to the parser.
						JSONArray array = null;
						try {
							array = ob.getJSONArray("Data");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The page's goods are merged into the goods list in onPostExecute.
						pageList = ShangChengEntity.getShangChengList(array);
						// pageTotal is updated on every successful reply and bounds the next-page
						// check in onRefresh.
						pageTotal = ob.getInt("PageTotal");
						return "y";
					} else {
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					// Any network or parse exception ends in "n" with the default message.
					e.printStackTrace();
				}
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {
				if (pageIndex == 1) {
					// Page 1 replaces the list reference with the parsed page; later pages are
					// appended.
					shangChengList = pageList;
				} else {
					shangChengList.addAll(pageList);
				}
			} else if (pageIndex > 1) {
				// After a later page fails the index steps back, so the next pull asks for the
				// same page; a failed page 3 leaves pageIndex at 2.
				pageIndex--;
			}
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Message 1 creates the adapter on the first load or notifies it afterwards, on
			// failure as well as on success.
			handler.sendEmptyMessage(1);
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}
	/**
	 * Goods shown below the header; replaced on page 1 and extended on later pages.
	 */
	private ArrayList<ShangChengEntity> shangChengList = new ArrayList<ShangChengEntity>();
	private int pageTotal = 1;
	/**
	 * Views of the header's eight category cells, filled when the header is first inflated.
	 */
	private LinearLayout[] type_ll = new LinearLayout[8];
	private ImageView[] type_iv = new ImageView[8];
	private TextView[] type_tv = new TextView[8];
	private class typeClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The tag is parsed as the slot index 0 to 7 and used as an index into typeEntities.
			int tag = Integer.valueOf(v.getTag().toString());
			Intent intent = new Intent(getActivity(),ShangChengListActivity.class);
			// the "more" slot opens the list without a class filter
			if (typeEntities.size() <= 8 || tag != 7) {
				intent.putExtra("classId", typeEntities.get(tag).getID());
				intent.putExtra("topName", typeEntities.get(tag).getTitle());
			}
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
		
	}
	/**
	 * Loads the categories while showing the overlay; when it finishes it starts the first goods
	 * page, whatever the result.
	 */
	private class getTypeList extends AsyncTask<String, String, String> {
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(getActivity())) {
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
					String json = HttpTool.postHttp(
							"AppApi/ShopCenter/TypeList", map);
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
						// typeEntities is replaced on the background thread; the header reads it
						// only when it is bound.
						typeEntities = TypeEntity.getTypeList(array);
						return "y";
					} else {
						msg = ob.getString("Msg");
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
			// Goods loading starts regardless of the result, so the list still appears when
			// categories fail.
			new getList().execute();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Main-thread handler: what 0 advances the banner and what 1 attaches or refreshes the list
	 * adapter.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (isLoop) {
					// The next page wraps around; with 3 banners, page 2 goes to (2+1)%3 = 0. The
					// caption follows the new page, and the message reposts itself every 3000 ms
					// while isLoop holds.
					viewPager.setCurrentItem((viewPager.getCurrentItem() + 1)
							% imageViews.size());
					loop_tv.setText(imageResources.get(viewPager.getCurrentItem()
							% imageViews.size()).getGoodsName());
					handler.sendEmptyMessageDelayed(0, 3000);
				}
				break;
			case 1:
				if (pullListAdapter == null) {
					pullListAdapter = new PullListViewAdapter();
					pull_list_view.getRefreshableView().setAdapter(pullListAdapter);
				} else {
					pullListAdapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};
	/**
	 * Cleared in onDestroy so the next banner tick does not repost itself.
	 */
	private boolean isLoop = true;
	/**
	 * Banners from LoadLoopImg; null until that request succeeds.
	 */
	private ArrayList<ShangChengLoopEntity.LoopImage> imageResources;
	/**
	 * One page per ImageView in imageViews; the same view instance is added to the container when
	 * shown and removed when destroyed.
	 */
	public class LoopImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Pages are the views themselves, so an identity check matches them.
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

	private class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		/**
		 * Keeps the indicator and caption in step with the page, whether it was swiped or
		 * auto-advanced.
		 */
		@Override
		public void onPageSelected(int position) {
			((RadioButton) loop_ll.getChildAt(position)).setChecked(true);
			loop_tv.setText(imageResources.get(position).getGoodsName());
		}

	}

	private class ViewPagerClick implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),ShangChengDetailActivity.class);
			// Opens the detail screen for the banner on the current page.
			intent.putExtra("goodId", imageResources.get(viewPager.getCurrentItem()).getID());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}

	/**
	 * For each banner, builds an image page and a non-clickable radio indicator with 10 dp left
	 * padding. Both are added in the same order, so index i lines up across imageViews, loop_ll
	 * and imageResources.
	 */
	private void initLoop() {
		for (int i = 0; i < imageResources.size(); i++) {
			ImageView iv = new ImageView(getActivity());
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.displayImage(Common.HOST+imageResources.get(i).getGoodsImage(), iv,options);
			iv.setOnClickListener(new ViewPagerClick());
			imageViews.add(iv);
			RadioButton view = new RadioButton(getActivity());
			view.setButtonDrawable(getResources().getDrawable(R.drawable.loop_point_select));
			view.setClickable(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
			view.setPadding(Utils.dip2px(getActivity(), 10), 0, 0, 0);
			loop_ll.addView(view);
		}
	}
	// 加载轮播
		private class LoadLoopImg extends AsyncTask<String, String, String> {
			/**
			 * Set in onPreExecute when the network is down, so no request is made.
			 */
			private boolean flag;
			private String msg = "轮播图获取失败";
			private String NET_WORK = "network";

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!Utils.isOpenNetwork(getActivity())) {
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
						String json = HttpTool.postHttp(
								"AppApi/ShopCenter/Banner", map);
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
							// imageResources is assigned on the background thread and read only
							// when the header is bound.
							imageResources = ShangChengLoopEntity.getLoopImages(array);
							return "y";
						} else {
							msg = ob.getString("Msg");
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
				// Success refreshes nothing here; the banner is wired only when the header row is
				// bound.
				if (NET_WORK.equals(result)) {
					MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
				} else if ("n".equals(result)) {
					MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
				}
			}

		}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the banner tick chain at its next message.
		isLoop = false;
	}
}
