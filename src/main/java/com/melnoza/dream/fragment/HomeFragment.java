/*
 * Builds a home screen whose pull-to-refresh list shows a header (banner carousel, shortcut links
 * and a phone line) followed by pages of goods fetched from the server. On activity creation the
 * title bar and list are wired up, then LoadLoopImg fetches banners and, whatever its outcome,
 * starts getList for the first page. getList merges the page into shangChengList and posts message
 * 1, which creates or refreshes PullListViewAdapter. The adapter builds the header and carousel
 * the first time position 0 is drawn, and message 0 then advances the carousel every three
 * seconds. Pulling from the bottom loads further pages until pageTotal is reached, and
 * onDestroyView resets the carousel, adapter and page index so a recreated view repeats this
 * setup.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangActivity;
import com.melnoza.dream.activity.GeRenZhongXinActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.ShangChengDetailActivity;
import com.melnoza.dream.activity.TitleWebViewActivity;
import com.melnoza.dream.activity.WebViewActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.HomeLoopEntity;
import com.melnoza.dream.entity.ShangChengEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.MyViewPager;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

	private View rootView;
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private ImageView dock_right_iv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;
	/**
	 * One-based index of the last requested page; onRefresh raises it before a fetch and getList
	 * lowers it again when that fetch fails.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Page count reported by the server in PageTotal; starting at 1 means no next page is offered
	 * before the first response.
	 */
	private int pageTotal = 1;
	private PullToRefreshListView pull_list_view;
	private ProgressBar progressBar1;
	private MyViewPager viewPager;
	private TextView title;
	private RadioGroup loop_ll;
	private LinearLayout celiang_ll;
	private LinearLayout cuimian_ll;
	private LinearLayout guanyuwomen_ll;
	private LinearLayout shimeng_ll;
	private ScrollView scrollView;
	private ArrayList<ImageView> imageViews;
	private PullListViewAdapter pullListAdapter;
	/**
	 * Goods shown below the header; written only in getList's onPostExecute, replaced when page 1
	 * arrives and appended to for later pages.
	 */
	private ArrayList<ShangChengEntity> shangChengList = new ArrayList<ShangChengEntity>();
	/**
	 * Banner entries; LoadLoopImg swaps in a new list from its background thread, and initLoop,
	 * the page listener and the banner click listener index into it by carousel position.
	 */
	private ArrayList<HomeLoopEntity.LoopImage> imageResources = new ArrayList<HomeLoopEntity.LoopImage>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	DisplayImageOptions options2;
	/**
	 * Handler built with the fragment, so its messages run on the looper of the constructing
	 * thread; what 0 advances the carousel and what 1 publishes list data.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Wraps to the first page after the last: with 4 banners, page 3 becomes (3 + 1) %
				// 4 = 0.
				viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % imageViews.size());
				// Reschedules itself, so one initial message keeps the carousel turning until
				// onDestroyView removes pending messages.
				handler.sendEmptyMessageDelayed(0, 3000);
				break;
			case 1:
				// The adapter is created on the first list result for each view; its getView builds
				// the header, which sets up the carousel from imageResources.
				if (pullListAdapter == null) {
					pullListAdapter = new PullListViewAdapter();
					pull_list_view.getRefreshableView().setAdapter(pullListAdapter);
				} else {
					pullListAdapter.notifyDataSetChanged();
				}
				break;
			}
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated without a parent; the title bar, loading overlay and list are all looked up in
		// this view later.
		rootView = View.inflate(getActivity(), R.layout.fragment_shangcheng, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initTitleBar();
		initView();
		// Banners are fetched before the list so that imageResources is filled by the time the
		// header, built after the first list result, sets up the carousel.
		new LoadLoopImg().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.fragment_shouye_wode);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent;
				// A null user counts as logged out.
				if (Common.currUser != null && Common.currUser.isLogin()) {
					intent = new Intent(getActivity(), GeRenZhongXinActivity.class);
				} else {
					intent = new Intent(getActivity(), LoginActivity.class);
				}
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		});
		dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("美梦在线");
		dock_right_iv = (ImageView) rootView.findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.fragment_shouye_xiaoxi);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), WebViewActivity.class);
				intent.putExtra("url", Common.HOST + "/Notice/Index");
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
	}

	private void initView() {
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Only a pull from the bottom loads more; a pull from the top is not handled in
				// this listener.
				if (!pull_list_view.hasPullFromTop()) {
					// Example: with pageIndex 2 and pageTotal 3, page 3 is requested; at pageIndex
					// 3 a toast is shown and the refresh indicator is closed instead.
					if (pageIndex + 1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		// Filled by initLoop; LoopImageAdapter's page count and the auto-advance modulus both use
		// its size.
		imageViews = new ArrayList<ImageView>();
		// A default banner drawable replaces empty or failed URIs, results are cached in memory
		// and on disk, and RGB_565 uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.default_img_loop)
				.showImageOnFail(R.drawable.default_img_loop).cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// Same caching and decoding as options, with a default head drawable also shown while the
		// image loads.
		options2 = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head)
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops pending carousel ticks and list updates so they do not run against the destroyed
		// views.
		handler.removeCallbacksAndMessages(null);
		viewPager = null;
		pullListAdapter = null;
		// Together with clearing viewPager and pullListAdapter, makes the next view start from
		// page 1 and rebuild the carousel and adapter.
		pageIndex = 1;
	}

	private void initLoop() {
		// Produces one carousel page and one indicator button per banner, in the same order, so a
		// page position is also the index into loop_ll and imageResources.
		for (int i = 0; i < imageResources.size(); i++) {
			ImageView iv = new ImageView(getActivity());
			iv.setOnClickListener(new ImageViewClickListener(i));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// The banner URL is relative and is appended to the host; progressBar1 must already be
			// set, since the listener shows and hides it.
			imageLoader.displayImage(Common.HOST + imageResources.get(i).getImgUrl(), iv, options,
					new HomeLoaderListener());
			imageViews.add(iv);
			RadioButton view = new RadioButton(getActivity());
			view.setButtonDrawable(getResources().getDrawable(R.drawable.loop_point_select));
			// The indicator only reflects the current page; taps on it do nothing.
			view.setClickable(false);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
			view.setPadding(Utils.dip2px(getActivity(), 10), 0, 0, 0);
			loop_ll.addView(view);
		}
	}

	/**
	 * Shows the header's progress bar while a banner loads and hides it on success, failure or
	 * cancellation; with several banners the first to finish hides it.
	 */
	private class HomeLoaderListener implements ImageLoadingListener {

		@Override
		public void onLoadingStarted(String imageUri, View view) {
			progressBar1.setVisibility(View.VISIBLE);
		}

		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			progressBar1.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			progressBar1.setVisibility(View.GONE);
		}

		@Override
		public void onLoadingCancelled(String imageUri, View view) {
			progressBar1.setVisibility(View.GONE);
		}

	}

	/**
	 * Holds the banner index fixed when the page view is created.
	 */
	private class ImageViewClickListener implements View.OnClickListener {
		private int position;

		public ImageViewClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// Opens nothing when the link is empty or the literal text "null".
			if (!"null".equals(imageResources.get(position).getLinkUrl())
					&& !TextUtils.isEmpty(imageResources.get(position).getLinkUrl())) {
				Intent intent = new Intent(getActivity(), TitleWebViewActivity.class);
				intent.putExtra("title", "导航");
				intent.putExtra("url", imageResources.get(position).getLinkUrl());
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		}
	}

	/**
	 * Maps a tapped row to its goods entry; the index it receives is already shifted past the
	 * header.
	 */
	private class ItemClickListener implements View.OnClickListener {
		int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), ShangChengDetailActivity.class);
			// Only the goods ID is passed, under the key goodId.
			intent.putExtra("goodId", shangChengList.get(position).getID());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}

	/**
	 * Fetches the banner list; onPostExecute starts the first list page on every outcome, so a
	 * banner failure or missing network does not block the goods list.
	 */
	private class LoadLoopImg extends AsyncTask<String, String, String> {
		private String msg = "轮播图获取失败";
		private boolean flag;
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			// Checked on the UI thread before the background work; when Utils.isOpenNetwork
			// reports false, doInBackground returns the network marker without a request.
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String json = HttpTool.postHttp("AppApi/MainPage/Banner", map);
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
					// Replaces the shared banner list from the background thread; if Data was
					// missing, array is still null here.
					imageResources = HomeLoopEntity.getLoopImages(array);
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Started before the result is examined, so it runs on success, failure and the
			// offline case alike.
			new getList().execute();

			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {

			} else if ("n".equals(result) && viewPager != null) {
				// Hides the carousel only if the header has already been built; while viewPager is
				// still null nothing is hidden.
				viewPager.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Pages over the ImageViews made by initLoop, adding and removing the same instances rather
	 * than creating views per position.
	 */
	public class LoopImageAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Zero when no banners were loaded, which leaves the carousel empty.
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the cached view for this position; it stays in imageViews and is added again
			// when the pager needs it.
			container.removeView(imageViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews.get(position));
			return imageViews.get(position);
		}
	}

	/**
	 * Fetches one page of goods at pageIndex and pageSize and merges it into shangChengList on the
	 * UI thread.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private boolean firstPage;
		private ArrayList<ShangChengEntity> pageList;
		private boolean flag;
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
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pageSize", "" + pageSize);
			map.put("pageIndex", "" + pageIndex);
			map.put("isShop", "1");
			map.put("isTop", "1");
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
					// Decided from the index at request time: page 1 replaces the list, any later
					// page is appended.
					firstPage = pageIndex == 1;
					pageList = ShangChengEntity.getShangChengList(array);
					// Refreshes the page limit that onRefresh checks before asking for more.
					pageTotal = ob.getInt("PageTotal");
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {
				if (firstPage) {
					shangChengList = pageList;
				} else {
					shangChengList.addAll(pageList);
				}
			} else if (pageIndex > 1) {
				// Undoes onRefresh's increment on failure: if page 3 fails, pageIndex returns to 2
				// and the next pull asks for page 3 again.
				pageIndex--;
			}
			// The loading overlay started by LoadLoopImg is hidden by the first list result,
			// whatever that result was.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Posted on every outcome, so the adapter and header are created even when the first
			// fetch fails.
			handler.sendEmptyMessage(1);
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
			} else if ("n".equals(result)) {
			}
		}
	}

	/**
	 * Keeps the indicator and title in step with the visible banner.
	 */
	private class pageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// Child order matches page order from initLoop; checking a button in the RadioGroup
			// unchecks the previous one.
			RadioButton rb = (RadioButton) loop_ll.getChildAt(position);
			rb.setChecked(true);
			title.setText(imageResources.get(position).getTitle());
		}

	}

	/**
	 * Position 0 is the header view and later positions are goods rows; topView caches the single
	 * header so it can be reused.
	 */
	private class PullListViewAdapter extends BaseAdapter {

		private View topView;

		@Override
		public int getCount() {
			// One extra slot for the header: 10 goods give 11 positions, and position 1 shows
			// goods index 0.
			return shangChengList.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ClickableViewAccessibility")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Tag 0 marks the header view, tag 1 a goods row.
			if (convertView == null) {
				if (position == 0) {
					topView = View.inflate(getActivity(), R.layout.fragment_home, null);
					convertView = topView;
					FrameLayout main_item = (FrameLayout) topView.findViewById(R.id.main_item_fl);
					// The banner frame is full screen width with a 16:9 height; a 1080-pixel width
					// gives 1080 * 9 / 16 = 607 after integer division.
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Utils.getScreenWidth(getActivity()),
							(int) Utils.getScreenWidth(getActivity()) * 9 / 16);
					main_item.setLayoutParams(lp);
					// Assigned before initLoop runs below, because the banner loading listener
					// uses it.
					progressBar1 = (ProgressBar) topView.findViewById(R.id.progressBar1);
					celiang_ll = (LinearLayout) topView.findViewById(R.id.ll_fragment_shouye_celiang);
					celiang_ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), CeLiangActivity.class);
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
						}
					});
					cuimian_ll = (LinearLayout) topView.findViewById(R.id.ll_fragment_shouye_cuimian);
					cuimian_ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), WebViewActivity.class);
							intent.putExtra("url", Common.HOST + "/news/index/55");
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
						}
					});
					shimeng_ll = (LinearLayout) topView.findViewById(R.id.ll_fragment_shouye_shimeng);
					shimeng_ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), WebViewActivity.class);
							intent.putExtra("url", Common.HOST + "/news/index/70");
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
						}
					});
					guanyuwomen_ll = (LinearLayout) topView.findViewById(R.id.ll_fragment_shouye_xinlizixun);
					guanyuwomen_ll.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getActivity(), WebViewActivity.class);
							intent.putExtra("url", Common.HOST + "/About/Index/47");
							startActivity(intent);
							getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
						}
					});
					scrollView = (ScrollView) topView.findViewById(R.id.sv_fragment_shouye);
					title = (TextView) topView.findViewById(R.id.title);
					// The carousel is set up only once per view, with the banners loaded by
					// then.
					if (viewPager == null) {
						viewPager = (MyViewPager) topView.findViewById(R.id.mViewPager);
						loop_ll = (RadioGroup) topView.findViewById(R.id.loop_ll);
						initLoop();
						viewPager.setAdapter(new LoopImageAdapter());
						viewPager.setOnPageChangeListener(new pageChangeListener());
						viewPager.setCurrentItem(0);
						// Auto-advance, the first title and the first indicator need at least one
						// banner; with none, no ticks are posted.
						if (!imageResources.isEmpty()) {
							title.setText(imageResources.get(0).getTitle());
							((RadioButton) loop_ll.getChildAt(0)).setChecked(true);
							handler.sendEmptyMessageDelayed(0, 3000);
						}
					}
					convertView.setTag(0);
				} else {
					convertView = View.inflate(getActivity(), R.layout.activity_shangcheng_bottom, null);
					convertView.setTag(1);
				}
			} else {
				// Recycled views carry the tag set in this method, read here as 0 for the header
				// or 1 for a goods row.
				int tag = Integer.valueOf(convertView.getTag().toString());
				// A row view offered for the header is swapped for the cached header, which keeps
				// the carousel and listeners built earlier.
				if (position == 0 && tag != 0) {
					convertView = topView;
					convertView.setTag(0);
				}
				// The header is never rebound as a row; a fresh row layout is inflated instead.
				if (position != 0 && tag != 1) {
					convertView = View.inflate(getActivity(), R.layout.activity_shangcheng_bottom, null);
					convertView.setTag(1);
				}
			}

			// The header refreshes only the phone line; its other content was wired when it was
			// first built.
			if (position == 0) {
				TextView phone = (TextView) convertView.findViewById(R.id.phone);
				phone.setText("客服电话：" + Common.phone);
			} else {
				ImageView iv = (ImageView) convertView.findViewById(R.id.iv_activity_shangcheng_item);
				TextView name = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_name);
				TextView content = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_dizhi);
				TextView money = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_money);
				TextView yuanjia = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_yuanjia);
				// Goods images use the banner options, so empty or failed URLs show the default
				// banner drawable.
				imageLoader.displayImage(Common.HOST + shangChengList.get(position - 1).getImgSmall(), iv, options);
				name.setText(shangChengList.get(position - 1).getGoodsName());
				content.setText(shangChengList.get(position - 1).getSubTitle());
				money.setText("现价：￥" + shangChengList.get(position - 1).getPrice());
				yuanjia.setText("原价：￥" + shangChengList.get(position - 1).getOriginalPrice());
				// A new listener per bind keeps the click tied to the row's current position.
				convertView.setOnClickListener(new ItemClickListener(position - 1));
			}
			return convertView;
		}
	}
}
