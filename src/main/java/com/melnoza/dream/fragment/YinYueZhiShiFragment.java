/*
 * Shows a paged list of music news titles: onActivityCreated starts a getList task that posts
 * pageIndex, pageSize and, for a logged-in user, the user id, then parses the reply off the main
 * thread. onPostExecute applies the page to entities and messages the handler, which binds or
 * refreshes the adapter. The pull-to-refresh listener reloads page 1 on a top pull, or moves
 * pageIndex forward on a bottom pull while pageTotal allows. Tapping a row opens a web view for
 * request code 10, and its result writes the collection flag back into the entity at the returned
 * position.
 */
package com.melnoza.dream.fragment;

import android.annotation.SuppressLint;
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

@SuppressLint("HandlerLeak")
public class YinYueZhiShiFragment extends Fragment {
	private View rootView;
	private PullToRefreshListView pull_list_view;
	private ArrayList<YinYueZhiShiEntity> entities;
	private ListAdapter adapter;
	private int pageIndex = 1;
	private int pageSize = 10;
	private int pageTotal = 1;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private LinearLayout no_data;
	private LinearLayout bottom;

	/**
	 * The first load attaches a new adapter and later loads only notify it, which is enough
	 * because the adapter reads the entities field on each call, even after onPostExecute swaps in
	 * a new list.
	 */
	private Handler handler = new Handler() {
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

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue,
				null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// pageIndex is still 1 here, so this first load shows the full-screen progress overlay.
		new getList().execute();
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) rootView
				.findViewById(R.id.pull_list_view_0);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A bottom pull only loads while a next page exists: with pageIndex 3 and
						// pageTotal 3, 4 > 3 takes the else branch, which must end the refresh
						// itself because no task will run to do it.
						if (pull_list_view.hasPullFromTop()) {
							pageIndex = 1;
							new getList().execute();
						} else {
							if ((pageIndex + 1) <= pageTotal) {
								pageIndex++;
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
		common_progress_tv = (TextView)rootView.findViewById(R.id.common_progress_tv);
		// The frames come from the background just set, and onPostExecute checks whether they are
		// running to decide whether to hide the overlay.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
		bottom = (LinearLayout) rootView.findViewById(R.id.ll_vip);
		bottom.setVisibility(View.GONE);
	}

	/**
	 * Holds the row position from bind time and reads entities at click time, so the click uses
	 * whatever list is current then.
	 */
	private class ItemClickListener implements View.OnClickListener {
		private int p;

		public ItemClickListener(int position) {
			this.p = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),
					YinYueZhiShiWebViewActivity.class);
			intent.putExtra("url", Common.HOST + "/articledetail/index/"
					+ entities.get(p).getID());
			intent.putExtra("CaseId", entities.get(p).getID());
			intent.putExtra("IsColl", entities.get(p).getIsColl());
			intent.putExtra("position", p);
			// Request code 10 is the one onActivityResult matches.
			startActivityForResult(intent, 10);

			// 动画 在start后面调用
			getActivity().overridePendingTransition(R.anim.translate_in,
					R.anim.translate_out);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 100 writes back; missing extras fall back to position 0 and IsColl 0.
		if (requestCode == 10 && resultCode == 100) {
			entities.get((data.getIntExtra("position", 0))).setIsColl(
					data.getIntExtra("IsColl", 0));
		}
	}

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null list yields zero rows, so the adapter works before any load succeeds.
			return (entities == null ? 0 : entities.size());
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
				convertView = View.inflate(getActivity(),
						R.layout.fragment_yinyuezhishi_item, null);
			}
			TextView p = ((TextView) convertView.findViewById(R.id.tv_position));
			TextView content = ((TextView) convertView
					.findViewById(R.id.tv_content));

			// Rows show a one-based rank: position 0 shows "1".
			p.setText(position + 1 + "");
			content.setText(entities.get(position).getTitle());

			// A new listener is set on every bind because recycled views come back for other
			// positions.
			convertView.setOnClickListener(new ItemClickListener(position));

			return convertView;
		}
	}

	private class getList extends AsyncTask<String, String, String> {
		/**
		 * Set in onPreExecute when there is no network, making doInBackground return NET_WORK
		 * without a request.
		 */
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private ArrayList<YinYueZhiShiEntity> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// Only the first page uses the overlay; later pages rely on the list's own refresh
			// indicator.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}

		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			} else {

				String mURL = "AppApi/AppMusic/GetMusicNewsList";
				String result = "n";
				HashMap<String, String> map = new HashMap<String, String>();

				if (pageIndex == 0)
					pageIndex = 1;

				map.put("pageIndex", pageIndex + "");
				map.put("pageSize", pageSize + "");
				if (Common.currUser != null && Common.currUser.isLogin()) {
					map.put("userId", Common.currUser.getID() + "");
				}
				try {
					String json = HttpTool.postHttp(mURL, map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");

					// pageTotal is refreshed from every successful reply and bounds later bottom
					// pulls.
					if ("y".equals(status)) {
						JSONArray array = null;
						try {
							array = ob.getJSONArray("Data");
						} catch (Exception e) {
							e.printStackTrace();
						}
						pageTotal = ob.getInt("PageTotal");
						// The page is parsed here and applied to entities in onPostExecute.
						loaded = YinYueZhiShiEntity.getYinYueZhiShiList(array);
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
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only runs when the overlay was started, i.e. for page 1.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Page 1 replaces the list and later pages append to it. A failed later page steps
			// pageIndex back, e.g. 2 to 1, so the next bottom pull retries that page; a NET_WORK
			// result does the same.
			if ("y".equals(result) && loaded != null) {
				if (pageIndex != 1) {
					entities.addAll(loaded);
				} else {
					entities = loaded;
				}
			} else if (!"y".equals(result) && pageIndex > 1) {
				pageIndex--;
			}
			// Sent for every result, so the adapter exists even after a failed first load.
			handler.sendEmptyMessage(0);

			// Without network only a toast appears; the empty view shows only for "n" with no rows
			// at all.
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				no_data.setVisibility(View.GONE);
			} else if ("n".equals(result)) {
				if (entities == null || entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
