/*
 * Shows the current user's paged point records from AppApi/UserCenter/GetPointList, requested with
 * option 0. Paging works the same way: pull down to reload page 1, pull up to fetch the next page.
 * A getList task shows progress, clears shangChengList for page 1, then merges the parsed rows in
 * onPostExecute. In this file, rows are merged only when the response succeeds. A result with code
 * 111 for request 11 removes one row locally instead of reloading. Each row shows the summary, the
 * points and the add date.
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
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.JiFenEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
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

public class XiaoFeiJiFenFragment extends Fragment {
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private LinearLayout no_data;

	private View rootView;
	private PullToRefreshListView pull_list_view;// 下拉刷新控件
	private int pageIndex = 1;// 页码
	private int pageSize = 10;// 每页返回的条数
	/**
	 * Starts at 1, so a pull-up before any successful load is refused as the last page.
	 */
	private int pageTotal = 1;// 总页数
	private ListAdapter adapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Backing list for ListAdapter. It is cleared on every page-1 load and grows only on
	 * successful loads.
	 */
	private ArrayList<JiFenEntity> shangChengList = new ArrayList<JiFenEntity>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		new getList().execute();
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull-down resets to page 1. A pull-up loads pageIndex + 1 only while that is
				// within pageTotal; otherwise it shows the toast and ends the spinner itself,
				// since no task runs.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if ((pageIndex + 1) <= pageTotal) {
						pageIndex += 1;
						new getList().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		// 设置progressbar
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_img_small)
				.showImageForEmptyUri(R.drawable.default_img_small).showImageOnFail(R.drawable.default_img_small)
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 11 && resultCode == 111) {
			// The returned intent's "position" extra is an index into shangChengList; a missing
			// extra gives -1, and no row is removed.
			int position = data.getIntExtra("position", -1);
			if (position != -1) {
				shangChengList.remove(position);
				if (shangChengList.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
				}
				// Refreshes the adapter after the removal, or creates it if no load has finished
				// yet.
				handler.sendEmptyMessage(0);
			}
		}

	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		/**
		 * Rows parsed by this request only; they reach shangChengList in onPostExecute only when
		 * the result is "y".
		 */
		private ArrayList<JiFenEntity> loaded = new ArrayList<JiFenEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// Only a page-1 load shows the progress panel and clears the rows; next-page loads
			// append below them.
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
			String result = "n";
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageSize", (pageSize) + "");
				map.put("pageIndex", pageIndex + "");
				// Reads Common.currUser, so a current user must be set before this fragment loads.
				map.put("userId", Common.currUser.getID() + "");
				map.put("option", "0");
				try {
					String json = HttpTool.postHttp("AppApi/UserCenter/GetPointList", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// 加载成功
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							loaded.add(JiFenEntity.getInstance(array.getJSONObject(i)));
						}
						// Read after the rows are collected. On failure, pageTotal keeps its
						// previous value.
						pageTotal = ob.getInt("PageTotal");
						result = "y";
					} else {
						msg = ob.getString("Msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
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
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// On any failure the rows are dropped and pageIndex steps back one. Example: a failed
			// load of page 3 leaves pageIndex at 2, so the next pull-up asks for page 3 again.
			if ("y".equals(result)) {
				shangChengList.addAll(loaded);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (pageIndex > 1) {
				pageIndex -= 1;
			}
			// Sent on every result, so the adapter is created even when the first load fails.
			handler.sendEmptyMessage(0);
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				if (shangChengList.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
				}
			} else if ("n".equals(result)) {
				// On "n", no_data is hidden whatever the list size, and the server's Msg, or the
				// default text, is toasted.
				no_data.setVisibility(View.GONE);
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}

	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shangChengList.size();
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
				convertView = View.inflate(getActivity(), R.layout.activity_myjifen_item, null);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				convertView.setTag(holder);
			}
			// The holder was stored as the tag when the view was inflated above, or on an earlier
			// bind of this recycled view.
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(shangChengList.get(position).getSummary());
			holder.content.setText("消费积分：" + shangChengList.get(position).getPoint());
			// Utils.getTimeMonthAndDay receives AddDate together with the patterns "yyyy-MM-dd
			// HH:mm:ss" and "yyyy-MM-dd".
			holder.date.setText("日期："
					+ Utils.getTimeMonthAndDay(shangChengList.get(position).getAddDate(), "yyyy-MM-dd HH:mm:ss",
							"yyyy-MM-dd"));
			convertView.setOnClickListener(new ItemClickListener(position));
			return convertView;
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
		}
	}

	private class ViewHolder {
		TextView title, content, date;
	}
}
