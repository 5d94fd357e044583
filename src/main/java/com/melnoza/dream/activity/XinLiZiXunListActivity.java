/*
 * Paged list of doctors in one category, whose ID and title come from the intent. getList fetches
 * one page per run. Its result replaces the list on page 1 or is appended after that, and the
 * handler then either attaches the adapter on first data or refreshes it. Pulling from the top
 * reloads page 1; pulling from the bottom asks for the next page while pageIndex is below
 * pageTotal. Tapping a row opens DoctorDetailActivity for that doctor's ID.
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.XinLiZiXunListEntity;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 心理咨询：一个分类（ID）的医生，分页；点一行打开医生详情
 */
public class XinLiZiXunListActivity extends Activity {
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private PullToRefreshListView pull_list_view;
	private int ID;
	/**
	 * pageIndex is the page shown or being requested, starting at 1; pageTotal comes from each
	 * successful response and starts at 1, so no further page is requested before the first load.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	private int pageTotal = 1;
	private ArrayList<XinLiZiXunListEntity> entities = new ArrayList<XinLiZiXunListEntity>();
	private ListAdapter adapter;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;

	/**
	 * Message 0 is the only one handled; the adapter is created lazily on the first successful
	 * load, so the list has no adapter until data arrives.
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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xinlizixun_list);
		// -1 is sent to the server as the category when the caller omitted ID.
		ID = getIntent().getIntExtra("ID", -1);
		initTitleBar();
		initView();
		new getList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(getIntent().getStringExtra("Title"));
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					// Example: with pageIndex 2 and pageTotal 3 the next request is page 3. With
					// pageIndex 3 and pageTotal 3 the toast shows and the refresh header is closed
					// at once, since no task will complete it.
					if (pageIndex + 1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(XinLiZiXunListActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		pull_list_view.getRefreshableView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(XinLiZiXunListActivity.this, DoctorDetailActivity.class);
				// position indexes entities directly, the same list the adapter reads.
				intent.putExtra("ID", entities.get(position).getID());
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// The default head image stands in while loading, for an empty URI and on failure; RGB_565
		// and IN_SAMPLE_INT keep decoded avatars small in memory.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head).showImageOnFail(R.drawable.default_head).cacheInMemory(true)
				.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
	}

	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/**
	 * 加载一页医生：第1页替换列表，之后的页追加
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * page holds only the rows of this request; it is merged into entities on the UI thread in
		 * onPostExecute, so the background step never touches the shared list.
		 */
		private boolean flag;
		private ArrayList<XinLiZiXunListEntity> page;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(XinLiZiXunListActivity.this)) {
				flag = true;
			}
			// The full-screen spinner appears only for page 1; later pages rely on the
			// pull-to-refresh indicator.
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
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ID", ID + "");
			map.put("pageIndex", pageIndex + "");
			map.put("pageSize", pageSize + "");
			try {
				String json = HttpTool.postHttp("AppApi/Doctor/DoctorList", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				if ("y".equals(ob.getString("Status"))) {
					JSONArray array = ob.getJSONArray("Data");
					page = XinLiZiXunListEntity.getList(array);
					// pageTotal is replaced by every successful response, so the limit on bottom
					// pulls follows the latest value from the server.
					pageTotal = ob.getInt("PageTotal");
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-"y" status, where msg holds the server text, or on any exception,
			// where msg keeps its default.
			return "n";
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
			// A failed or offline load of a later page rolls pageIndex back, so the next bottom
			// pull retries the same page; for example, a failed page 3 leaves pageIndex at 2.
			if (!"y".equals(result) && pageIndex > 1) {
				pageIndex--;
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(XinLiZiXunListActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// Checked after the rollback, so only a successful page-1 load clears the old
				// rows.
				if (pageIndex == 1) {
					entities.clear();
				}
				entities.addAll(page);
				handler.sendEmptyMessage(0);
			} else {
				MyToast.show(XinLiZiXunListActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Caches the row's views in the row's tag, so getView does not search the hierarchy again when
	 * a row is reused.
	 */
	private class ViewHolder {
		CircleImageView civ;
		TextView name;
		TextView zhiwei;
		TextView summary;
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
		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				view = View.inflate(XinLiZiXunListActivity.this, R.layout.activity_xinlizixun_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView) view.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView) view.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView) view.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView) view.findViewById(R.id.tv_activity_xinlizixun_summary);
				view.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) view.getTag();
			XinLiZiXunListEntity entity = entities.get(position);
			// The avatar URL is built by prefixing Common.HOST to HeadImg.
			imageLoader.displayImage(Common.HOST + entity.getHeadImg(), holder.civ, options);
			holder.name.setText(entity.getName());
			holder.zhiwei.setText(entity.getDoctorLevel());
			holder.summary.setText(entity.getSummary());
			return view;
		}
	}
}
