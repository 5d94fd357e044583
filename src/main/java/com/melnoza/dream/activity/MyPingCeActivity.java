/*
 * Shows a paged, pull-to-refresh list of the current user's test results, filtered by the title
 * passed in the launching intent, and opens a result page when a row is tapped. onCreate sets up
 * the title bar and list, then starts getList for page 1. Pulling from the top reloads page 1, and
 * pulling from the bottom requests the next page while pages remain. getList fetches into its own
 * buffer off the UI thread and appends to the shared entities list on the UI thread. The handler
 * then creates the adapter on first use, or notifies it on later loads.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.QuestionEntity;
import com.melnoza.dream.refresh.PullToRefreshBase.OnRefreshListener;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyPingCeActivity extends Activity {
	// Title bar
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	// Loading indicator
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;

	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;
	
	private PullToRefreshListView pull_list_view;
	/**
	 * pageIndex is 1-based. It is advanced before a next-page request, and onPostExecute steps it
	 * back when that request does not succeed.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Starts at 1, so no next page can be requested until a successful response has reported
	 * PageTotal.
	 */
	private int pageTotal = 1;

	/**
	 * Backs the adapter. It is cleared in onPreExecute and filled in onPostExecute, both of which
	 * run on the UI thread.
	 */
	private ArrayList<QuestionEntity> entities = new ArrayList<QuestionEntity>();
	ListAdapter adapter;

	String className;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quweiceliang);
		// The same extra is used as the title text and as the ctitle filter sent with every
		// request.
		className = getIntent().getStringExtra("className");
		initTitleBar();
		initView();
		new getList().execute();
	}

	/**
	 * Sets up the title bar with a back button and the class name.
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(className);
	}

	/**
	 * Closes this screen with the back animation.
	 */
	public void clickLeft(View v) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	private void initView() {
		// Loading indicator
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		// List
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Example: with pageIndex 2 and pageTotal 3, a bottom pull loads page 3; the next
				// bottom pull sees 4 > 3 and only shows a toast.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if (pageIndex + 1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(MyPingCeActivity.this, "\u5df2\u7ecf\u662f\u6700\u540e\u4e00\u9875",
								Toast.LENGTH_SHORT);
						// No task runs in this branch to end the refresh, so the refresh indicator
						// has to be stopped here.
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
	}

	// Loads one page of the user's test results
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "\u52a0\u8f7d\u5931\u8d25";
		private boolean flag = false;
		private String NET_WORK = "network";
		/**
		 * A per-task buffer filled on the background thread. It is merged into entities only on
		 * success, so a failed page leaves the rows already shown as they are.
		 */
		private ArrayList<QuestionEntity> loaded = new ArrayList<QuestionEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Check network availability
			if (!Utils.isOpenNetwork(MyPingCeActivity.this)) {
				// Set on the UI thread before doInBackground runs; when set, doInBackground skips
				// the request and returns NET_WORK.
				flag = true;
			}

			// Only a page-1 load shows the indicator and clears the rows, so a top refresh
			// replaces the list while later pages append to it.
			if (pageIndex == 1) {
				// Show loading indicator
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("\u6b63\u5728\u52a0\u8f7d...");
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
			} else {
				HashMap<String, String> hashMap = new HashMap<String, String>();
				hashMap.put("pageIndex", pageIndex + "");
				hashMap.put("pageSize", pageSize + "");
				hashMap.put("userId", Common.currUser.getID() + "");
				hashMap.put("ctitle", className);
				try {
					String json = HttpTool.postHttp("AppApi/UserCenter/TestResultList", hashMap);
					LogUtil.i(json);
					// A "y" Status means Data and PageTotal are read; any other status sends back
					// Msg as the toast text. A network or parse exception falls through to "n"
					// with the default msg.
					JSONObject jt = new JSONObject(json);
					String status = jt.getString("Status");
					if ("y".equals(status)) {
						JSONArray jsonArray = jt.getJSONArray("Data");
						for (int i = 0; i < jsonArray.length(); i++)
							loaded.add(QuestionEntity.getMyInstance(jsonArray.getJSONObject(i)));
						// Written on the background thread and read later by the refresh listener
						// to decide whether another page exists.
						pageTotal = jt.getInt("PageTotal");
						return "y";
					} else {
						msg = jt.getString("Msg");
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
			// Hide loading indicator
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}

			if ("y".equals(result)) {
				entities.addAll(loaded);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if (pageIndex > 1) {
				pageIndex--;
			}

			// Refresh the ListView
			handler.sendEmptyMessage(0);

			// NET_WORK shows the network toast, and "n" shows msg, which is either the server's
			// text or the default.
			if (NET_WORK.equals(result)) {
				// Network unavailable
				MyToast.show(MyPingCeActivity.this, "\u5f53\u524d\u7f51\u7edc\u4e0d\u53ef\u7528", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
			} else if ("n".equals(result)) {
				MyToast.show(MyPingCeActivity.this, msg, Toast.LENGTH_SHORT);
			}

		}

	}

	/**
	 * Caches the two text views of a recycled row, so getView does not look them up again.
	 */
	private class ViewHolder {
		TextView index;
		TextView content;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = View.inflate(MyPingCeActivity.this,
						R.layout.activity_quweiceliang_item, null);
				holder = new ViewHolder();
				holder.index = (TextView) convertView
						.findViewById(R.id.tv_position);
				holder.content = (TextView) convertView
						.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Shows a one-based row number; position 0 displays "1".
			holder.index.setText((position + 1) + "");
			holder.content.setText(entities.get(position).getTitle());
			// A new listener is set on each bind, so a recycled row opens the entity at its
			// current position.
			convertView.setOnClickListener(new ItemClickListener(position));

			return convertView;
		}

	}

	private class ItemClickListener implements OnClickListener {
		int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MyPingCeActivity.this,
					WebViewContantTitleActivity.class);
			intent.putExtra("title", "\u6d4b\u8bc4\u7ed3\u679c");
			// Example: id 7 and score 85 give HOST + "/QuArticle/Result/7?type=3&score=85".
			intent.putExtra(
					"url",
					Common.HOST + "/QuArticle/Result/"
							+ entities.get(position).getId()
							+ "?type=3&score=" + entities.get(position).getScore());
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in,
					R.anim.translate_out);
		}

	}

	/**
	 * Created during construction on the main thread, so handleMessage runs on the UI thread; 0 is
	 * the only message code handled.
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
			}
		}
	};

}
