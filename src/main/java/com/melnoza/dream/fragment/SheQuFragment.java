/*
 * Shows a paged, pull-to-refresh feed of community posts, headed by a horizontal strip of
 * community areas. When the activity is created, getTypeList fetches the areas, and its completion
 * starts getList for page 1. getList posts pageIndex and pageSize to the server and appends the
 * parsed posts to the shared entities list. It then messages the handler, which creates or
 * refreshes ListAdapter. ListAdapter reserves position 0 for the header, so post rows read
 * entities at position - 1, and every click listener it attaches carries that index.
 */
package com.melnoza.dream.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sharesdk.ShareModel;
import com.example.sharesdk.SharePopupWindow;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.CommActivity;
import com.melnoza.dream.activity.ImageToSeeActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.SheQuActivity;
import com.melnoza.dream.activity.SheQuListDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.SheQuEntity;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.ui.HorizontalListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SheQuFragment extends Fragment {
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Frame animation taken from the loading overlay's background. Both tasks start it in
	 * onPreExecute, and whether it is still running decides if onPostExecute hides the overlay.
	 */
	private AnimationDrawable animationDrawable;

	private View rootView;
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private ImageView dock_right_iv;
	private ProgressBar progressBar1;
	private PullToRefreshListView pull_list_view;
	private ListAdapter adapter;
	/**
	 * 1-based page being requested. A pull from the top resets it to 1, and a pull from the bottom
	 * advances it only while the next page exists. A failed load of a later page steps it back.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Overwritten from the server's PageTotal after each successful load. Starting at 1 means no
	 * pull-up can advance the page until the first response arrives.
	 */
	private int pageTotal = 1;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private SharePopupWindow share;
	/**
	 * Replaced as a whole by getTypeList on its background thread, then read by listViewAdapter01
	 * and TopItemClickListener by index.
	 */
	private ArrayList<TypeEntity> typeEntities = new ArrayList<TypeEntity>();

	DisplayImageOptions faceoptions;
	/**
	 * Post list behind ListAdapter. It is cleared before a page-1 load, appended after each load
	 * and shrunk by onActivityResult. Every listener index refers into it.
	 */
	private ArrayList<SheQuEntity> entities = new ArrayList<SheQuEntity>();
	/**
	 * Message 1 creates ListAdapter and attaches it on first use and only notifies it after that,
	 * so the adapter exists only once some load or removal has completed.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;

			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_shequ, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Both init calls must run before the task starts, because its onPreExecute uses the
		// overlay views and animationDrawable assigned in initView.
		initTitleBar();
		initView();
		new getTypeList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) rootView.findViewById(R.id.dock_left_iv);
		dock_center_tv = (TextView) rootView.findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("社区");
		dock_right_iv = (ImageView) rootView.findViewById(R.id.dock_right_iv);
		dock_right_iv.setVisibility(View.VISIBLE);
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull from the top reloads page 1. A pull from the bottom loads the next page,
				// e.g. with pageTotal 3 a pull at pageIndex 2 requests page 3, while one at
				// pageIndex 3 hits the last-page toast.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if (pageIndex + 1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						// No task is started on this path, so the refresh indicator has to be
						// ended here or it would keep spinning.
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		// 加载
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The cast holds only because the resource set just above inflates as an
		// AnimationDrawable.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		// Used for post thumbnails and area icons, while faceoptions below differs only in using
		// default_head for avatars. RGB_565 decodes at 2 bytes per pixel, and IN_SAMPLE_INT
		// downsamples by an integer factor.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_img_small) // 在ImageView加载过程中显示图片
				.showImageForEmptyUri(R.drawable.default_img_small) // image连接地址为空时
				.showImageOnFail(R.drawable.default_img_small) // image加载失败
				.cacheInMemory(true) // 加载图片时会在内存中加载缓存
				.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
				.cacheInMemory(true)// 加载图片时会在内存中加载缓存
				.cacheOnDisc(true)// 加载图片时会在磁盘中加载缓存
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		faceoptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head).cacheInMemory(true) // 加载图片时会在内存中加载缓存
				.cacheOnDisc(true) // 加载图片时会在磁盘中加载缓存
				.cacheInMemory(true)// 加载图片时会在内存中加载缓存
				.cacheOnDisc(true)// 加载图片时会在磁盘中加载缓存
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		// Handed to SharePopupWindow on each share tap. onStop and onResume hide it if it was left
		// visible.
		progressBar1 = (ProgressBar) rootView.findViewById(R.id.progressBar1);

	}

	@Override
	public void onStop() {
		super.onStop();
		if (progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE) {
			progressBar1.setVisibility(View.GONE);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE) {
			progressBar1.setVisibility(View.GONE);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 20 matches startActivityForResult in ItemClickListener. The returned
		// position is an index into entities, and -1 (absent) leaves the list untouched.
		if (requestCode == 20 && resultCode == 200) {
			int p = data.getIntExtra("position", -1);
			if (p != -1) {
				entities.remove(p);
				handler.sendEmptyMessage(1);
			}

		}
	}

	private class ViewHolder {
		int index;
		LinearLayout oneLine, twoLine, threeLine;
		ImageView[] tag = new ImageView[9];
		TextView shequ, discover_item_content_tv, discover_item_title_tv;
		TextView time;
		LinearLayout fenxiang, pinglun;
		CircleImageView head;
	}

	/**
	 * getCount adds one row for the header, so an empty feed still shows the area strip. getItem
	 * and getItemId return the position itself, not an entity.
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entities.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The one header view. It is kept so that a recycled post row offered for position 0 can
		 * be swapped back to it. listView is wired only once.
		 */
		private View topview;
		private HorizontalListView listView;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The tag records the row kind, 0 for the header and 1 for a post, and is read back
			// below. A mismatched recycled view is replaced: topview for position 0, a freshly
			// inflated post row otherwise.
			if (convertView == null) {
				if (position == 0) {// 第一行？position==0
					topview = View.inflate(getActivity(), R.layout.fragment_shequ_item_top, null);
					convertView = topview;
					convertView.setTag(0);
				} else {
					convertView = View.inflate(getActivity(), R.layout.fragment_shequ_item, null);
					convertView.setTag(1);
				}
			} else {
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0) {// 第一行？
					if (tag != 0) {
						convertView = topview;
						convertView.setTag(0);
					}
				} else {
					if (tag != 1) {
						convertView = View.inflate(getActivity(), R.layout.fragment_shequ_item, null);
						convertView.setTag(1);
					}
				}
			}
			// Post rows look up their views and build new listeners on every bind. position - 1
			// converts the adapter position to the entities index.
			if (position != 0) {
				convertView.setOnClickListener(new ItemClickListener(position - 1));
				final ImageView[] tag = new ImageView[9];

				CircleImageView head = (CircleImageView) convertView.findViewById(R.id.circleImageView);
				TextView discover_item_title_tv = (TextView) convertView.findViewById(R.id.discover_item_title_tv);
				TextView discover_item_content_tv = (TextView) convertView.findViewById(R.id.discover_item_content_tv);
				TextView time = (TextView) convertView.findViewById(R.id.tv_discover_fragment_item_time);
				LinearLayout oneLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_oneline);
				LinearLayout twoLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_twoline);
				LinearLayout threeLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_threeline);

				TextView shequ = (TextView) convertView.findViewById(R.id.tv_shequ);
				LinearLayout fenxiang = (LinearLayout) convertView.findViewById(R.id.ll_fenxiang);
				fenxiang.setOnClickListener(new FenXiangClickListener(position - 1));
				LinearLayout pinglun = (LinearLayout) convertView.findViewById(R.id.ll_pinglun);
				pinglun.setOnClickListener(new PingLunClickListener(position - 1));
				// The nine thumbnail slot ids, in slot order. tag[i] below is the ImageView for
				// slot i.
				int[] taguri = new int[9];
				taguri[0] = R.id.iv_dicover_fragment_item_tag0;
				taguri[1] = R.id.iv_dicover_fragment_item_tag1;
				taguri[2] = R.id.iv_dicover_fragment_item_tag2;
				taguri[3] = R.id.iv_dicover_fragment_item_tag3;
				taguri[4] = R.id.iv_dicover_fragment_item_tag4;
				taguri[5] = R.id.iv_dicover_fragment_item_tag5;
				taguri[6] = R.id.iv_dicover_fragment_item_tag6;
				taguri[7] = R.id.iv_dicover_fragment_item_tag7;
				taguri[8] = R.id.iv_dicover_fragment_item_tag8;
				for (int i = 0; i < taguri.length; i++) {
					tag[i] = (ImageView) convertView.findViewById(taguri[i]);
				}

				SheQuEntity entity = entities.get(position - 1);
				shequ.setText(entity.getAreaName());
				imageLoader.displayImage(Common.HOST + entity.getUserFace(), head, faceoptions);
				if (Utils.isMobileNO(entity.getUserName())) {
					// Masks the middle four digits of a phone number used as a user name. For
					// example, "13812345678" keeps substring(0, 3) and substring(7) and shows
					// "138****5678".
					discover_item_title_tv.setText(entity.getUserName().substring(0, 3) + "****" + entity.getUserName().substring(7));
				} else {
					discover_item_title_tv.setText(entity.getUserName());
				}
				LinearLayout ll_discover_content = (LinearLayout) convertView.findViewById(R.id.ll_discover_content);
				// Hides the content block for an empty or null text, so image-only posts take no
				// space for it.
				if (TextUtils.isEmpty(entity.getContent())) {
					ll_discover_content.setVisibility(View.GONE);
				} else {
					ll_discover_content.setVisibility(View.VISIBLE);
				}
				discover_item_content_tv.setText(entity.getContent());
				// AddDate is parsed as "yyyy-MM-dd HH:mm:ss" and handed, with the current time, to
				// Utils.getLastTime for a relative label. On a ParseException the time text is
				// left unchanged.
				try {
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					time.setText(Utils.getLastTime(sdf.parse(entity.getAddDate()), new Date()));
				} catch (ParseException e) {
					e.printStackTrace();
				}
				// Every slot is hidden first, so a recycled row shows only the current post's
				// images.
				for (int i = 0; i < tag.length; i++) {
					tag[i].setVisibility(View.GONE);
				}
				ArrayList<SheQuEntity.Image> images = entity.getImgList();
				if (images != null) {
					// A single list is shared by all of this row's image listeners and keeps
					// growing in the loop. By the time any image is tapped, it therefore holds
					// every big-image URL of the post in order.
					ArrayList<String> imgPath = new ArrayList<String>();
					for (int i = 0; i < images.size(); i++) {
						// The layout depends on the count. One image uses slot 0. Four use slots
						// 0, 1, 3 and 4, because images 2 and 3 shift by one. Two or three use
						// slots 0 to n-1 with oneLine. Five or six also show twoLine, and any
						// larger count shows all three lines.
						if (images.size() == 1) {
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST + images.get(i).getSmallImg(), tag[i], options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
						} else if (images.size() == 4) {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							if (i >= 2) {
								tag[i + 1].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST + images.get(i).getSmallImg(), tag[i + 1], options);
								imgPath.add(Common.HOST + images.get(i).getBigImg());
								tag[i + 1].setOnClickListener(new ImgOnClickListener(imgPath));
							} else {
								tag[i].setVisibility(View.VISIBLE);
								imageLoader.displayImage(Common.HOST + images.get(i).getSmallImg(), tag[i], options);
								imgPath.add(Common.HOST + images.get(i).getBigImg());
								tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
							}
						} else if (images.size() <= 3) {
							oneLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST + images.get(i).getSmallImg(), tag[i], options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
						} else if (images.size() > 3 && images.size() <= 6) {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST + images.get(i).getSmallImg(), tag[i], options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
						} else {
							oneLine.setVisibility(View.VISIBLE);
							twoLine.setVisibility(View.VISIBLE);
							threeLine.setVisibility(View.VISIBLE);
							tag[i].setVisibility(View.VISIBLE);
							imageLoader.displayImage(Common.HOST + images.get(i).getSmallImg(), tag[i], options);
							imgPath.add(Common.HOST + images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
						}
					}
				}
			} else {
				// The area strip's adapter is attached on the first header bind. By then
				// typeEntities is already set, because getList, whose completion creates
				// ListAdapter, starts only after getTypeList finishes.
				if (listView == null) {
					listView = (HorizontalListView) convertView.findViewById(R.id.lv_fragment_shequ_listview);
					listView.setAdapter(new listViewAdapter01());
				}
			}
			return convertView;
		}

	}

	/**
	 * Area strip adapter. Each cell is one third of the screen width, so three areas fill the
	 * screen, e.g. 1080 px wide gives 360 px cells.
	 */
	private class listViewAdapter01 extends BaseAdapter {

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
				convertView = View.inflate(getActivity(), R.layout.fragment_shequ_listview_item, null);
			}
			LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.ll);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) Utils.getScreenWidth(getActivity()) / 3,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			ll.setLayoutParams(lp);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv);
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			imageLoader.displayImage(Common.HOST + typeEntities.get(position).getImgUrl(), iv, options);
			tv.setText(typeEntities.get(position).getTitle());
			convertView.setOnClickListener(new TopItemClickListener(position));
			return convertView;
		}

	}

	/**
	 * Only a logged-in user opens the area screen; anyone else is sent to LoginActivity with the
	 * reverse animation. A title extra is set only for strip positions 0 to 2, while the
	 * TypeEntity itself always travels as the "area" extra.
	 */
	private class TopItemClickListener implements View.OnClickListener {

		private int position;

		public TopItemClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser != null && Common.currUser.isLogin()) {
				Intent intent = new Intent(getActivity(), SheQuActivity.class);
				if (position == 0) {
					intent.putExtra("title", "催眠社区");
				} else if (position == 1) {
					intent.putExtra("title", "释梦社区");
				} else if (position == 2) {
					intent.putExtra("title", "专家社区");
				}
				intent.putExtra("area", typeEntities.get(position));
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}

		}

	}

	/**
	 * Opens the full-size viewer for one post's images. The paths are copied into the shared
	 * Common.imageToSeeList, and the start index goes in Common.selectIndex.
	 */
	private class ImgOnClickListener implements View.OnClickListener {

		private ArrayList<String> imgPath;

		public ImgOnClickListener(ArrayList<String> imgPath) {
			super();
			this.imgPath = imgPath;
		}

		@Override
		public void onClick(View v) {
			// The tapped view's tag is parsed as its slot number. A missing or non-numeric tag
			// makes parseInt throw.
			int tag = Integer.parseInt(v.getTag().toString());
			Common.imageToSeeList.clear();
			for (int i = 0; i < imgPath.size(); i++) {
				Common.imageToSeeList.add(imgPath.get(i));
			}
			// Undoes the four-image slot shift: slots 3 and 4 become indexes 2 and 3, while slots
			// 0 and 1 stay as they are.
			if (imgPath.size() == 4) {
				if (tag > 1) {
					Common.selectIndex = tag - 1;
				} else {
					Common.selectIndex = tag;
				}
			} else {
				Common.selectIndex = tag;
			}
			Common.imageToSeeIshowSave = true;
			Intent intent = new Intent(getActivity(), ImageToSeeActivity.class);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}

	/**
	 * Loads one page of posts. Parsed posts collect in loaded on the background thread and are
	 * merged into entities only in onPostExecute, so the adapter's list is changed only on the
	 * main thread.
	 */
	private class getList extends AsyncTask<String, String, String> {

		private String msg = "加载失败";
		private boolean flag;
		private String NET_WORK = "network";
		private ArrayList<SheQuEntity> loaded = new ArrayList<SheQuEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// With no network, flag makes doInBackground return NET_WORK at once, without a
			// request.
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// A page-1 load shows the overlay and empties the list right away, so stale posts
			// vanish while the reload runs.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			String result = "";

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pageSize", pageSize + "");
			map.put("pageIndex", pageIndex + "");
			try {
				String json = HttpTool.postHttp("AppApi/Say/SelectSayData", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// Status "y" means success; Data is parsed item by item and PageTotal is stored.
				// Any other status takes the server's Msg. Any exception, network or JSON, yields
				// "n" with the default message.
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(SheQuEntity.getInstance(array.getJSONObject(i)));
					}
					pageTotal = ob.getInt("PageTotal");
					result = "y";
				} else {
					msg = ob.getString("Msg");
					result = "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "n";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			entities.addAll(loaded);
			// A failed later page steps pageIndex back, so the next pull-up requests the same page
			// again. For example, a failed request for page 3 returns the index to 2. This also
			// applies to the NET_WORK result.
			if (!"y".equals(result) && pageIndex > 1) {
				pageIndex--;
			}
			handler.sendEmptyMessage(1);

			// The overlay is hidden only while the animation is running. A later-page load never
			// starts it, so that path leaves the overlay alone.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {

			} else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}

	/**
	 * Loads the community areas for the header strip. Its completion always chains into the first
	 * feed load.
	 */
	private class getTypeList extends AsyncTask<String, String, String> {

		private String msg = "加载失败";
		private boolean flag;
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
			}
			String result = "";

			HashMap<String, String> map = new HashMap<String, String>();
			try {
				String json = HttpTool.postHttp("AppApi/Say/GetArea", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = null;
					try {
						// A missing or malformed Data field leaves array null, and that null is
						// still passed on to getSheQuTypeList below.
						array = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					typeEntities = TypeEntity.getSheQuTypeList(array);
					result = "y";
				} else {
					msg = ob.getString("Msg");
					result = "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				result = "n";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The feed load starts whatever the outcome, so posts are still fetched when the area
			// request fails or there is no network.
			new getList().execute();

			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {

			} else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}

	// ---------------------------------底部功能按钮----------------------------------
	private class FenXiangClickListener implements View.OnClickListener {

		private int position;

		public FenXiangClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {

			// Builds a new share popup on each tap. The model is filled only from Common values
			// and fixed strings, so every post shares the same content. The popup is shown at the
			// bottom centre of the R.id.main view.
			share = new SharePopupWindow(getActivity(), progressBar1);
			ShareModel model = new ShareModel();
			model.setImageUrl(Common.HOST + "/lib/img/icon.png");
			model.setText(Common.ShareText);
			model.setTitle("美梦在线");
			model.setUrl(Common.ShareURL);
			share.initShareParams(model);
			share.showShareWindow();
			share.showAtLocation(rootView.findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

		}
	}

	/**
	 * Opens the comment screen for one post. It passes the post's SayId as "CaseId" and the fixed
	 * Types value 3.
	 */
	private class PingLunClickListener implements View.OnClickListener {

		private int position;

		public PingLunClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), CommActivity.class);
			intent.putExtra("CaseId", entities.get(position).getSayId());
			intent.putExtra("Types", 3);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/**
	 * Opens the post detail screen with the entity and its entities index, using request code 20.
	 * onActivityResult removes that index when the screen returns result 200.
	 */
	private class ItemClickListener implements View.OnClickListener {

		private int position;

		public ItemClickListener(int position) {
			super();
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), SheQuListDetailActivity.class);
			intent.putExtra("entity", entities.get(position));
			intent.putExtra("position", position);
			startActivityForResult(intent, 20);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

}
