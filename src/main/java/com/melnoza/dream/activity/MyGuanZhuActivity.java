/*
 * Lists the experts the current user follows, in pages fetched from the server, with pull-down to
 * reload from the first page, pull-up to load the next page, and a per-row action to unfollow.
 * getList fetches one page in the background and appends its rows to the shared entites list;
 * QuXiaoTask deletes one follow and removes that row. Both tasks, and onActivityResult, refresh
 * the list by sending message 0 to handler, which creates the adapter once and afterwards only
 * notifies it. pageIndex and pageTotal are shared between the refresh listener and getList, so a
 * request always uses the page number set just before it runs.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.MyGuanZhuEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 我的关注
 */
public class MyGuanZhuActivity extends Activity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private PullToRefreshListView pull_list_view;
	private LinearLayout nocontent;
	/**
	 * One-based number of the page most recently requested.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Page count reported by the last successful response; it bounds how far pull-up paging may
	 * go.
	 */
	private int pageTotal = 1;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Every row image uses the same placeholder for loading, an empty URL and a failed load.
	 */
	DisplayImageOptions options;
	/**
	 * Created on the first message 0 to handler, not in initView.
	 */
	private ListAdapter adapter;

	/**
	 * Rows currently shown; the adapter reads this list directly, so any change must be followed
	 * by a message 0 to handler.
	 */
	private ArrayList<MyGuanZhuEntity> entites = new ArrayList<MyGuanZhuEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wodeguanzhu);
		initTitleBar();
		initView();
		new getList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("我的关注");
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// Pulling from the top restarts at page 1, which makes getList clear the list
				// first.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					// Pulling from the bottom only loads while a next page exists, e.g. with
					// pageTotal 3 and pageIndex 3 it shows the last-page toast and ends the
					// refresh without a request.
					if (pageIndex + 1 <= pageTotal) {
						pageIndex = pageIndex + 1;
						new getList().execute();
					} else {
						MyToast.show(MyGuanZhuActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}

				}

			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		nocontent = (LinearLayout) findViewById(R.id.iv_nocontent);
		// RGB_565 uses two bytes per pixel, half of ARGB_8888, and IN_SAMPLE_INT decodes images
		// downscaled by an integer factor.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_img_small)
				.showImageForEmptyUri(R.drawable.default_img_small).showImageOnFail(R.drawable.default_img_small).cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// After the default back handling, this also applies the same exit transition the back
		// arrow uses.
		clickLeft(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 10 matches the detail screen started from a row tap; result 100 tells this
		// screen to drop the row.
		if (requestCode == 10 && resultCode == 100) {
			// The position is the one sent to the detail screen, so it must still index the same
			// row when the result arrives.
			int position = data.getIntExtra("position", -1);
			if (position != -1) {
				entites.remove(position);
				if (entites.size() == 0) {
					nocontent.setVisibility(View.VISIBLE);
				} else {
					nocontent.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(0);
			}
		}
	}

	private class getList extends AsyncTask<String, String, String> {

		/**
		 * Set when no network is available, so doInBackground skips the request.
		 */
		private boolean flag;

		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Rows of this page are kept apart and only added to entites once the request succeeds.
		 */
		private ArrayList<MyGuanZhuEntity> loaded = new ArrayList<MyGuanZhuEntity>();

		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(MyGuanZhuActivity.this)) {
				flag = true;
			}
			// Only a first-page load shows the progress overlay and empties the list; later pages
			// add to what is shown.
			if (pageIndex == 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entites.clear();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected String doInBackground(String... args) {
			if (flag) {
				return NET_WORK;
			} else {
				Map<String, String> params = new HashMap<String, String>();
				params.put("pageSize", pageSize + "");
				params.put("pageIndex", pageIndex + "");
				// Requires a logged-in user in Common.currUser, which is read on the background
				// thread.
				params.put("userId", Common.currUser.getID() + "");
				params.put("Types", "1");
				try {
					String result = HttpTool.postHttp("AppApi/AppAttention/GetMyAttention", params);
					LogUtil.i(result);
					JSONObject ob = new JSONObject(result);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							// Rows are collected here and appended in onPostExecute, so each later page extends the list.
							loaded.add(MyGuanZhuEntity.getInstance(array.getJSONObject(i)));
						}
						// Each successful page refreshes the total, so the bound for pull-up
						// paging follows the server.
						pageTotal = ob.getInt("PageTotal");
						return "y";
					} else {
						msg = ob.getString("Msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is only running for page-1 loads or an unfinished unfollow, so it is
			// hidden only when it was started.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if ("y".equals(result)) {
				entites.addAll(loaded);
			} else if (pageIndex > 1) {
				pageIndex = pageIndex - 1;
			}
			// The adapter is refreshed on every outcome, so a page-1 load that cleared the list
			// also shows as empty on failure.
			handler.sendEmptyMessage(0);
			// A server "n" or any exception shows the empty view when no rows are listed. The network
			// case leaves the view as it was.
			if (NET_WORK.equals(result)) {
				MyToast.show(MyGuanZhuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				nocontent.setVisibility(View.GONE);
			} else if ("n".equals(result)) {
				nocontent.setVisibility(entites.size() == 0 ? View.VISIBLE : View.GONE);
			}
		}
	}

	/**
	 * Created as the activity is constructed on the main thread, so messages are handled on the UI
	 * thread that owns the list views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The first message attaches the adapter to the inner ListView; later messages
				// only refresh it.
				if (adapter == null) {
					adapter = new ListAdapter();
					ListView listView = pull_list_view.getRefreshableView();
					listView.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};

	private class ListAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return entites.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entity; rows are read from entites by position
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// Only a newly inflated row gets a ViewHolder; a recycled row reuses the holder stored
			// in its tag.
			if (view == null) {
				view = View.inflate(MyGuanZhuActivity.this, R.layout.activity_xinlizixun_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView) view.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView) view.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView) view.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView) view.findViewById(R.id.tv_activity_xinlizixun_summary);
				holder.quxiao = (TextView) view.findViewById(R.id.tv_quxiaoguanzhu);
				view.setTag(holder);
			}
			// Listeners are rebuilt on each bind, so a recycled row always carries the position it
			// now shows.
			view.setOnClickListener(new ItemClickListener(position));
			final ViewHolder holder = (ViewHolder) view.getTag();
			// Image paths from the server are relative and are prefixed with Common.HOST.
			imageLoader.displayImage(Common.HOST + entites.get(position).getHeadImg(), holder.civ, options);
			holder.name.setText(entites.get(position).getName());
			holder.zhiwei.setText(entites.get(position).getDoctorLevel());
			holder.summary.setText(entites.get(position).getSummary());
			holder.quxiao.setVisibility(View.VISIBLE);
			// Each row gets its own unfollow listener bound to its current position.
			holder.quxiao.setOnClickListener(new QuXiaoClickListener(position));
			return view;
		}

	}

	private class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyGuanZhuActivity.this, DoctorDetailActivity.class);
			intent.putExtra("ID", entites.get(position).getExpertId());
			// Sent so the detail screen can return it with result 100, letting onActivityResult
			// remove this row.
			intent.putExtra("position", position);
			startActivityForResult(intent, 10);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	private class ViewHolder {
		CircleImageView civ;
		TextView name;
		TextView zhiwei;
		TextView summary;
		TextView quxiao;
	}

	private class QuXiaoClickListener implements View.OnClickListener {
		private int position;

		public QuXiaoClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			// The row's entity is captured at tap time and identifies both the request id and the
			// row to remove on success.
			QuXiaoTask task = new QuXiaoTask();
			task.entity = entites.get(position);
			// The position travels as the only task argument; removal on success uses the captured
			// entity.
			task.execute(position + "");

		}
	}

	private class QuXiaoTask extends AsyncTask<String, String, String> {
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private String position;
		private MyGuanZhuEntity entity;

		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			// The overlay is shown even without a network; onPostExecute then hides it and shows
			// the network toast.
			if (!Utils.isOpenNetwork(MyGuanZhuActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... args) {
			if (flag) {
				return NET_WORK;
			} else {
				Map<String, String> params = new HashMap<String, String>();
				position = args[0];
				// entity must be assigned before execute, because its id is read here on the
				// background thread.
				params.put("id", entity.getId() + "");
				try {
					String result = HttpTool.postHttp("AppApi/AppAttention/Delete", params);
					LogUtil.i(result);
					JSONObject ob = new JSONObject(result);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						return "y";
					} else {
						msg = ob.getString("Msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return "n";
		}

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(MyGuanZhuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// Removes by object, not index, so the right row goes even if the list changed
				// while the request ran.
				entites.remove(entity);
				handler.sendEmptyMessage(0);
				if (entites.size() == 0) {
					nocontent.setVisibility(View.VISIBLE);
				} else {
					nocontent.setVisibility(View.GONE);
				}
			} else if ("n".equals(result)) {
				// Shows the server's message when one was returned, otherwise the default
				// load-failed text.
				MyToast.show(MyGuanZhuActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
