/*
 * Shows a paged list of the current user's records from AppApi/UserCenter/GetMyServer, requested
 * with types set to 2. Pulling down reloads from page 1, and pulling up appends the next page.
 * Each load runs a getList task in three steps. onPreExecute shows the loading animation and, for
 * page 1, empties entities. doInBackground posts the request and parses rows into the task's own
 * list. onPostExecute merges those rows into entities and posts message 0, so the handler creates
 * or refreshes the adapter. pageIndex and pageTotal are shared by the refresh listener, the task
 * and onActivityResult. A row with status 0 shows a pay button that opens MyOrderPayActivity with
 * request code 11, and a matching result reloads page 1.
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
import com.melnoza.dream.activity.MyOrderPayActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.MyServerEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.CircleImageView;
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

public class XianXiaYuYueFragment extends Fragment {
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private LinearLayout no_data;

	private View rootView;
	private PullToRefreshListView pull_list_view;// 下拉刷新控件
	/**
	 * One-based page counter. It is raised before a next-page load and lowered again in
	 * onPostExecute if that load fails, so it points back at the last page whose rows were merged.
	 */
	private int pageIndex = 1;// 页码
	private int pageSize = 10;// 每页返回的条数
	/**
	 * Starts at 1, so a pull-up before any successful response finds 1 + 1 > 1 and shows the
	 * last-page toast instead of loading. Only a successful response overwrites it.
	 */
	private int pageTotal = 1;// 总页数
	private ListAdapter adapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	/**
	 * Backing list for ListAdapter. It is cleared at the start of every page-1 load and appended
	 * to after each load, so it holds pages 1 up to pageIndex in order.
	 */
	private ArrayList<MyServerEntity> entities = new ArrayList<MyServerEntity>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initView must run before the first task, because onPreExecute uses the progress views
		// and animationDrawable that it assigns.
		initView();
		new getList().execute();
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// hasPullFromTop tells a pull-down (reload page 1) from a pull-up (next page).
				// Example: with pageIndex 2 and pageTotal 3, a pull-up sets pageIndex to 3 and
				// loads. At pageIndex 3 the check 4 <= 3 fails, so the toast appears and
				// onRefreshComplete stops the spinner, because no task will.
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
		// The cast relies on the loading_image resource set on the line above being an animation
		// list, so that getBackground yields an AnimationDrawable.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
		// Shared by every row's avatar load. The small default image is shown while loading, for
		// an empty URI and on failure. RGB_565 and IN_SAMPLE_INT keep decoded bitmaps smaller.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_img_small)
				.showImageForEmptyUri(R.drawable.default_img_small).showImageOnFail(R.drawable.default_img_small)
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 11 is the one ItemClickListener passes to startActivityForResult. Only
		// result code 111 triggers a reload from page 1, which discards the rows loaded so far.
		if (requestCode == 11 && resultCode == 111) {
			pageIndex = 1;
			new getList().execute();
		}

	}

	/**
	 * Message 0 is the only case handled. The first time, it builds the adapter and attaches it to
	 * the list inside pull_list_view; later times, it only notifies the existing adapter.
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
		}
	};

	/**
	 * One instance runs per load. Its fields are per request, so loaded starts empty each time.
	 * The result is "network" when offline, "y" on success, and "n" otherwise.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		private ArrayList<MyServerEntity> loaded = new ArrayList<MyServerEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the UI thread before the background step; flag then makes
			// doInBackground skip the request.
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// Only a page-1 load shows the progress panel and clears the existing rows. Next-page
			// loads rely on the pull-up spinner and keep the rows already shown.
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
			// Starts as "n", so an exception during the request or parsing ends as a failure, and
			// msg keeps its default text.
			String result = "n";
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageSize", (pageSize) + "");
				map.put("pageIndex", pageIndex + "");
				// Reads Common.currUser, so a current user must be set before this fragment loads.
				map.put("userId", Common.currUser.getID() + "");
				map.put("types", "2");
				try {
					String json = HttpTool.postHttp("AppApi/UserCenter/GetMyServer", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// 加载成功
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							loaded.add(MyServerEntity.getInstance(array.getJSONObject(i)));
						}
						// Read only after every row is parsed. If the key is absent, getInt
						// throws, result stays "n" and pageTotal keeps its old value.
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
			// The animation only starts for page-1 loads, so the progress panel is hidden only
			// after those loads.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Undoes the increment from a failed pull-up, so the next pull-up retries the same
			// page. Example: a failed load of page 2 puts pageIndex back to 1.
			if (!"y".equals(result) && pageIndex > 1) {
				pageIndex -= 1;
			}
			entities.addAll(loaded);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// Needed on the first load, when adapter is still null: the handler then creates the
			// adapter and attaches it.
			handler.sendEmptyMessage(0);
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// no_data depends on the size of the whole list, not just this page.
				if (entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
				}
			} else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
				no_data.setVisibility(entities.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * getItem and getItemId both return the position itself; getView reads entities directly by
	 * position.
	 */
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are recycled. A holder is built once per inflated view and stored as its
			// tag, and later binds reuse it.
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.activity_fuwulishi_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView) convertView.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_summary);
				holder.money = (TextView) convertView.findViewById(R.id.tv_money);
				holder.tab = (TextView) convertView.findViewById(R.id.tv_tab);
				holder.pay = (TextView) convertView.findViewById(R.id.tv_qufukuan);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			imageLoader.displayImage(Common.HOST + entities.get(position).getHeadImg(), holder.civ, options);
			holder.name.setText(entities.get(position).getName());
			holder.zhiwei.setText(entities.get(position).getDoctorLevel());
			holder.summary.setText(entities.get(position).getSummary());
			holder.money.setText("￥" + entities.get(position).getMoney());
			// Status 0 shows the pay button and hides tab; any other status does the reverse.
			if (entities.get(position).getStatus() == 0) {
				holder.pay.setVisibility(View.VISIBLE);
				holder.tab.setVisibility(View.GONE);
			} else {
				holder.pay.setVisibility(View.GONE);
				holder.tab.setVisibility(View.VISIBLE);
			}
			// A new listener on every bind keeps the captured position matched to the row a
			// recycled view now shows.
			holder.pay.setOnClickListener(new ItemClickListener(position));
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
			Intent intent = new Intent(getActivity(), MyOrderPayActivity.class);
			// Passes the row under the key "MyServer"; the cast requires MyServerEntity to be
			// Serializable.
			intent.putExtra("MyServer", (Serializable) entities.get(position));
			startActivityForResult(intent, 11);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	private class ViewHolder {
		CircleImageView civ;
		TextView name, zhiwei, summary, money, tab, pay;
	}

}
