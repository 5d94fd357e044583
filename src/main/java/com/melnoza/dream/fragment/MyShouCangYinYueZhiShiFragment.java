/*
 * Shows the current user's collected items of type "0", fetched page by page from the collection
 * endpoint, in a pull-to-refresh list. Each load is a fresh getList task: onPreExecute checks the
 * network and, for the first page, shows the spinner and clears the rows; doInBackground posts the
 * request and parses rows into a task-local list; onPostExecute merges them and sends message 0 to
 * the handler, which creates or refreshes the adapter. A pull from the top reloads page 1, and a
 * pull from the bottom fetches the next page while pages remain. Tapping a row opens the web view
 * with request code 10, and a reply of 100 with IsColl 0 drops that row locally.
 */
package com.melnoza.dream.fragment;

import android.content.Intent;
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
import com.melnoza.dream.activity.YinYueZhiShiWebViewActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.YinYueZhiShiEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyShouCangYinYueZhiShiFragment extends Fragment {
	private View rootView;
	private PullToRefreshListView pull_list_view;
	/**
	 * 1-based page last requested, starting at 0 before the first load; it is stepped back by one
	 * when a later page fails.
	 */
	private int pageIndex = 0;
	private int pageSize = 10;
	/**
	 * Taken from the server's PageTotal; starting at 1 lets a bottom pull before any reply still
	 * load page 1 (0 + 1 <= 1).
	 */
	private int pageTotal = 1;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;//动画
	private LinearLayout no_data;
	/**
	 * Rows shared by the tasks, the adapter and the click listener; they are changed only in
	 * onPreExecute, onPostExecute and onActivityResult, all on the UI thread.
	 */
	private ArrayList<YinYueZhiShiEntity> entities = new ArrayList<YinYueZhiShiEntity>();
	private ListAdapter adapter;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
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
				// A pull from the top restarts at page 1; a pull from the bottom moves on one
				// page. Example: pageIndex 2, pageTotal 3 loads page 3; at pageIndex 3 the
				// last-page toast shows instead.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if (pageIndex + 1 <= pageTotal) {
						pageIndex = pageIndex + 1;
						new getList().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						// No task runs on this branch, so the pull indicator has to be closed
						// here.
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		
		common_progressbar = (LinearLayout)rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)rootView.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The background set from the animation resource is the AnimationDrawable that each
		// first-page load starts and stops.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		no_data = (LinearLayout)rootView.findViewById(R.id.no_data);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 10 is the one ItemClickListener uses; 100 is the result code the web view sends
		// back with position and IsColl.
		if (requestCode == 10 && resultCode == 100) {
			int position = data.getIntExtra("position", -1);
			if (position != -1) {
				int IsColl = data.getIntExtra("IsColl", -1);
				if (IsColl != -1) {
					// Only IsColl 0 removes the row, by the index it had when ItemClickListener
					// opened the activity, with no new request.
					if (IsColl == 0) {
						entities.remove(position);
						if (entities.size() == 0) {
							no_data.setVisibility(View.VISIBLE);
						} else {
							no_data.setVisibility(View.GONE);
						}
						handler.sendEmptyMessage(0);
					}
				}
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
	}
	//异步任务
	private class getList extends AsyncTask<String, String, String>{
		private String msg = "加载失败"; //提示
		private String NET_WORK = "network";
		/**
		 * Set in onPreExecute when no network is open, so doInBackground returns NET_WORK without
		 * sending a request.
		 */
		private boolean flag;
		/**
		 * Filled on the background thread and merged into entities only in onPostExecute, so the
		 * shared list is not touched off the UI thread.
		 */
		private ArrayList<YinYueZhiShiEntity> loaded = new ArrayList<YinYueZhiShiEntity>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// Page 0 or 1 is a full reload: the rows are cleared and the adapter told at once, so
			// old rows are not shown while the spinner runs.
			if (pageIndex <= 1) {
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
			if (flag)
				return NET_WORK;
			HashMap<String, String> map = new HashMap<String, String>();
			// The first load runs with pageIndex 0, which onPreExecute treats as page 1. The index
			// becomes 1 here, before the request is built, and later pulls count on from page 1.
			if (pageIndex == 0) {
				pageIndex = 1;
			}
			map.put("pageIndex", new StringBuilder(pageIndex+"").toString()); 
			map.put("pageSize", new StringBuilder(pageSize+"").toString()); 
			map.put("userId", new StringBuilder(Common.currUser.getID()+"").toString()); 
			map.put("Types", "0");
			try {
				String src = HttpTool.postHttp("AppApi/AppCollection/GetMyCollection", map);
				LogUtil.i(src);
				// A Status of "y" carries Data and PageTotal, and anything else carries Msg; any
				// network or JSON exception also yields "n".
				JSONObject ob = new JSONObject(src);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(YinYueZhiShiEntity.getMyInstance(array.getJSONObject(i)));
					}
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
			// The animation runs only for first-page loads, so the progress view is hidden only
			// when one of those ends.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				entities.addAll(loaded);
			} else if (pageIndex > 1) {
				pageIndex = pageIndex - 1;
			}
			// Sent whatever the result, so the adapter is attached after the first load even if it
			// failed.
			handler .sendEmptyMessage(0);
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else {
				if ("y".equals(result)) {
					if (entities.size() == 0) {
						no_data.setVisibility(View.VISIBLE);
					} else {
						no_data.setVisibility(View.GONE);
					}
				} else if ("n".equals(result)) {
					// A failure shows the empty view only when no rows are listed.
					if (entities.size() == 0) {
						no_data.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entities == null?0: entities.size();
		}
		@Override
		public Object getItem(int position) {
			// Returns the position, not the entity; rows are read from entities by index.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.fragment_yinyuezhishi_item, null);
			}
			TextView p = (TextView)convertView.findViewById(R.id.tv_position);
			TextView content = (TextView)convertView.findViewById(R.id.tv_content);
			// Row numbers are 1-based: position 0 shows "1".
			p.setText(new StringBuilder((position + 1) + "").toString());
			content.setText(entities.get(position).getTitle());
			// A new listener on each bind keeps a recycled view opening the row it now shows.
			convertView.setOnClickListener(new ItemClickListener(position));
			
			return convertView;
		}
	}
	private class ItemClickListener implements View.OnClickListener{
		private int position;
		public ItemClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), YinYueZhiShiWebViewActivity.class);
			// Detail URL is Common.HOST + "/articledetail/index/" + the item ID; the position and
			// IsColl extras are what the web view hands back to onActivityResult.
			intent.putExtra("url", new StringBuilder(String.valueOf(Common.HOST)).append("/articledetail/index/").append(entities.get(position).getID()).toString());
			intent.putExtra("CaseId", entities.get(position).getID());
			intent.putExtra("IsColl", entities.get(position).getIsColl());
			intent.putExtra("position", position);
			startActivityForResult(intent, 10);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	/**
	 * Message 0 attaches a new adapter to the inner ListView the first time and only notifies it
	 * afterwards.
	 */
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
		};
	};
}
