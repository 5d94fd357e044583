/*
 * Shows a grid of entries fetched from the server five per page, with pull-to-refresh at both
 * ends. Pulling from the top resets to page 1 and replaces the list. Pulling at the bottom
 * requests the next page while it does not pass pageTotal, and that page is appended. Each request
 * goes through getList: a network check and a loading animation on the main thread, then the HTTP
 * post and JSON parse in the background, then the list update, which is handed to the handler to
 * create or refresh the adapter. Tapping a cell opens a detail screen for that entry.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.YinYueJiaDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.YinYueJiaEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshGridView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YinYueJiaFragment extends Fragment {

	private View rootView;
	private PullToRefreshGridView pull_list_view;
	private ListAdapter adapter;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Null until the first successful load; a page 1 result replaces it and a later page is
	 * appended to it.
	 */
	private ArrayList<YinYueJiaEntity> entities;

	/**
	 * pageIndex counts from 1, and pageTotal is overwritten by each successful response's
	 * PageTotal.
	 */
	private int pageIndex = 1;
	private int pageSize = 5;
	private int pageTotal = 1;
	private LinearLayout no_data;

	/**
	 * Message 0 creates and attaches the adapter on the first success, and only notifies it after
	 * that; all other codes are ignored.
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
		}

	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_yinyuejia,
				null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		new getList().execute();
	}

	private void initView() {
		pull_list_view = (PullToRefreshGridView) rootView
				.findViewById(R.id.pull_list_view_0);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh() {
						if (pull_list_view.hasPullFromTop()) { // 下拉刷新
							pageIndex = 1;
							new getList().execute();
						} else { // 加载更多
							// For example, with pageIndex 2 and pageTotal 3, page 3 is requested;
							// at pageIndex 3 no task starts, so the refresh indicator must be
							// ended here.
							if ((pageIndex + 1) <= pageTotal) {
								pageIndex = pageIndex + 1;
								new getList().execute();
							} else {
								MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});

		common_progressbar = (LinearLayout) rootView
				.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView
				.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView
				.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		no_data = (LinearLayout) rootView
				.findViewById(R.id.no_data);
		
		// The same placeholder covers loading, empty URLs and failures; images are cached in
		// memory and on disk and decoded as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_img_small)
		.showImageForEmptyUri(R.drawable.default_img_small)
		.showImageOnFail(R.drawable.default_img_small).cacheOnDisc(true)
		.cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return entities.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(),
						R.layout.fragment_yinyuejia_item, null);
				ViewHolder holder = new ViewHolder();
				holder.ll1 = (LinearLayout) convertView
						.findViewById(R.id.ll_yinyuejia_1);
				holder.iv1 = (ImageView) convertView
						.findViewById(R.id.iv_yinyuejia_1);
				holder.tv1 = (TextView) convertView
						.findViewById(R.id.tv_yinyuejia_1);
				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			// The image URL is Common.HOST followed by the entity's relative image path.
			imageLoader.displayImage(Common.HOST + entities.get(position).getImgUrl(),
					holder.iv1, options);
			holder.tv1.setText(entities.get(position).getTitle());
			// A new listener on each bind captures the current position, so a recycled cell opens
			// the entry it now shows.
			convertView.setOnClickListener(new ItemClickListener(position));
			return convertView;
		}

	}
	
	protected ImageLoader imageLoader = ImageLoader.getInstance(); 
	DisplayImageOptions options;

	/**
	 * Only ll1, iv1 and tv1 are assigned in getView.
	 */
	private class ViewHolder {
		// LinearLayout
		LinearLayout ll1, ll2;

		// ImageView
		ImageView iv1, iv2;

		// TextView
		TextView tv1, tv2;
	}

	private class getList extends AsyncTask<String, String, String> {

		private boolean flag;
		private boolean append;
		private ArrayList<YinYueJiaEntity> page;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) { // 无网络
				flag = true;
			}
			// The full-screen spinner appears only for page 1; a load-more request relies on the
			// pull view's own indicator.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start(); // 开始播放
			}
		}

		@Override
		protected String doInBackground(String... params) {

			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Treats a page index of 0 as page 1 before the request is built.
			if (pageIndex == 0) {
				pageIndex = 1;
			}
			map.put("pageIndex", pageIndex + "");
			map.put("pageSize", pageSize + "");
			try {
				String json = HttpTool.postHttp("AppApi/AppMusic/GetMusician", map);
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
					// Whether to append is decided from the page actually requested, so it stays
					// correct even if pageIndex changes later.
					append = pageIndex != 1;
					page = YinYueJiaEntity.getYinYueJiaList(array);
					// A response without PageTotal throws here, and the task then returns "n"
					// without touching entities.
					pageTotal = ob.getInt("PageTotal");
					return "y";
				} else {
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The animation runs only for page 1 loads, so this stop-and-hide happens only for
			// those.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Undoes the increment made before a failed load-more; for example, if a move from
			// page 2 to 3 fails, pageIndex returns to 2 and the next pull asks for page 3 again.
			if (!"y".equals(result) && pageIndex > 1) {
				pageIndex = pageIndex - 1;
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				if (append) {
					// Appending relies on entities having been set by an earlier page 1 success.
					entities.addAll(page);
				} else {
					entities = page;
				}
				no_data.setVisibility(View.GONE);
				// The adapter is created or notified through the handler rather than directly
				// here.
				handler.sendEmptyMessage(0);
			} else if ("n".equals(result)) {
				// An "n" result shows the empty-data view only when no entries are listed.
				if (entities == null || entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}

	}

	private class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					YinYueJiaDetailActivity.class);
			// The entity is passed by casting it to Serializable, so YinYueJiaEntity must
			// implement that interface or the cast throws.
			intent.putExtra("yinYueJiaEntity", (Serializable) entities.get(position));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in,
					R.anim.translate_out);
		}
	}

}
