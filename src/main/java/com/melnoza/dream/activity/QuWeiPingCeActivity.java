/*
 * Shows a paged, pull-to-refresh list of questions for the "pid" passed in the Intent, titled with
 * the "className" extra, and opens a detail screen for a tapped row. onCreate reads the extras,
 * builds the title bar and views, then starts a getList task. getList works in three steps: it
 * checks the network and clears the rows for page 1 on the UI thread, posts to
 * "AppApi/XlTest/GetQuestion" in the background, then hides the spinner, ends the refresh and
 * merges the parsed rows back on the UI thread. The handler creates ListAdapter on the first load
 * and refreshes it after that; entities is the list the adapter and the click listeners read.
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
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.entity.QuestionEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class QuWeiPingCeActivity extends Activity
{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;

	// 加载进度
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private PullToRefreshListView pull_list_view;

	/**
	 * Page cursor that starts at 1. A pull from the top resets it to 1, a pull from the bottom
	 * advances it, and getList steps it back when a later page fails.
	 */
	private int pageIndex = 1;// 当前页码
	private int pageSize = 10;// 每页显示条数
	/**
	 * Upper bound checked in onRefresh. Nothing in this class changes it from 1, so a pull from
	 * the bottom finds 1 + 1 = 2 > 1 and shows the last-page toast.
	 */
	private int pageTotal = 1;

	String pid;
	String className;

	/**
	 * Rows shown by ListAdapter. They are cleared only when a page-1 load starts and appended only
	 * in onPostExecute, so both changes happen on the UI thread.
	 */
	private ArrayList<QuestionEntity> entities = new ArrayList<QuestionEntity>();
	private ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quweiceliang);
		pid = getIntent().getStringExtra("pid");
		className = getIntent().getStringExtra("className");
		initTitleBar();
		initView();
		// Runs after initView because getList uses the progress views and the list view that
		// initView looks up.
		new getList().execute();
	}

	private void initTitleBar()
	{
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(className);
	}

	public void clickLeft(View view)
	{
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	private void initView()
	{
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);// 设置动画的文件
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// A pull from the top reloads from page 1; getList's onPreExecute then clears the
				// old rows.
				if (pull_list_view.hasPullFromTop())
				{
					pageIndex = 1;
					new getList().execute();
				} else
				{
					if (pageIndex + 1 <= pageTotal)
					{
						pageIndex++;
						new getList().execute();
					} else
					{
						MyToast.show(QuWeiPingCeActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});

	}

	/**
	 * Loads one page and reports its outcome as a string: NET_WORK when offline, "y" on success,
	 * "n" on a server or parse failure.
	 */
	private class getList extends AsyncTask<String, String, String>
	{

		/**
		 * Set on the UI thread in onPreExecute, so doInBackground can skip the request without
		 * checking the network itself.
		 */
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Filled on the background thread and merged into entities only in onPostExecute, so the
		 * background thread never touches the adapter's list.
		 */
		private ArrayList<QuestionEntity> loaded = new ArrayList<QuestionEntity>();

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			if (!Utils.isOpenNetwork(QuWeiPingCeActivity.this))
			{
				flag = true;
			}

			// Only a first-page load shows the spinner and drops the current rows. Notifying the
			// adapter right away stops the list from drawing rows that are already gone.
			if (pageIndex == 1)
			{
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities.clear();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			if (flag)
			{
				return NET_WORK;
			} else
			{
				HashMap<String, String> map = new HashMap<String, String>();
				// The request body carries only pid.
				map.put("pid", pid);

				try
				{
					String json = HttpTool.postHttp("AppApi/XlTest/GetQuestion", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status))
					{
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++)
						{
							loaded.add(QuestionEntity.getInstance(array.getJSONObject(i)));
						}
						return "y";
					} else
					{
						// On a non-"y" status the server's Msg replaces the default text. If an
						// exception is thrown first, the default text stays.
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e)
				{
					e.printStackTrace();
					return "n";
				}
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			// The animation is only started for page-1 loads, so this check also limits hiding the
			// progress bar to those loads.
			if (animationDrawable.isRunning())
			{
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}

			if (pull_list_view.isRefreshing())
			{
				pull_list_view.onRefreshComplete();
			}

			// The message is handled only after onPostExecute returns, so the adapter sees the
			// rows appended below.
			handler.sendEmptyMessage(0);

			if (NET_WORK.equals(result))
			{
				MyToast.show(QuWeiPingCeActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result))
			{
				entities.addAll(loaded);
			} else if ("n".equals(result))
			{
				MyToast.show(QuWeiPingCeActivity.this, msg, Toast.LENGTH_SHORT);
			}
			// Rolls back the increment from onRefresh. For example, if page 2 fails, the cursor
			// returns to 1 and the next pull from the bottom asks for page 2 again.
			if (!"y".equals(result) && pageIndex > 1)
			{
				pageIndex--;
			}
		}

	}

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case 0:
				// The adapter is created on the first completed load, after the layout exists, and
				// later loads only notify it.
				if (adapter == null)
				{
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				} else
				{
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};
	};

	private class ListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return entities.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position rather than the entity; the click listener reads entities
			// directly instead.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder holder = null;
			if (convertView == null)
			{
				convertView = View.inflate(QuWeiPingCeActivity.this, R.layout.activity_quweiceliang_item, null);
				holder = new ViewHolder();

				holder.index = (TextView) convertView.findViewById(R.id.tv_position);
				holder.content = (TextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else
			{
				holder = (ViewHolder) convertView.getTag();
			}

			// Shows a 1-based index, so position 0 is shown as "1".
			holder.index.setText(position + 1 + "");
			holder.content.setText(entities.get(position).getTitle());

			// A new listener is set on every bind, so a recycled view always opens the row it
			// currently shows.
			convertView.setOnClickListener(new ItemClickListener(position));
			return convertView;
		}
	}

	private class ItemClickListener implements View.OnClickListener
	{
		int position;

		public ItemClickListener(int position)
		{
			this.position = position;
		}

		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(QuWeiPingCeActivity.this, QuWeiCePingDetailActivity.class);
			intent.putExtra("className", className);
			// The cast needs QuestionEntity to implement Serializable at runtime; otherwise it
			// throws ClassCastException.
			intent.putExtra("question", (Serializable) entities.get(position));
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	private class ViewHolder
	{
		TextView index, content;
	}

}
