/*
 * Lists the current user's service orders (types "1") from the GetMyServer endpoint in a
 * pull-to-refresh list, using the same paging flow as the collection list: a fresh getList task
 * per load, a first-page reset in onPreExecute, parsing in doInBackground and a merge plus handler
 * message in onPostExecute. Each row shows the expert's avatar through Universal Image Loader
 * along with name, level, summary and amount, plus either a pay button when the order status is 0
 * or a tab label otherwise. The pay button opens MyOrderPayActivity with the order entity under
 * request code 11, and a reply of 111 reloads the whole list from page 1.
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

public class ShiRenYiShengFenFragment extends Fragment {
	private View rootView;
	private PullToRefreshListView pull_list_view;
	/**
	 * Starts at 1 with no page-0 state, so the first load, top pulls and reloads after payment all
	 * take the clearing branch in onPreExecute.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Overwritten by each successful reply; bottom pulls stop once pageIndex reaches it.
	 */
	private int pageTotal = 1;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;//动画
	private LinearLayout no_data;
	private ArrayList<MyServerEntity> entities = new ArrayList<MyServerEntity>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private ListAdapter adapter;
	/**
	 * Built once in initView and passed to every avatar load.
	 */
	DisplayImageOptions options;
	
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
				// Example: pageIndex 1 with pageTotal 2 loads page 2 on a bottom pull; a further
				// bottom pull finds 3 > 2 and shows the last-page toast.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if (pageIndex + 1 <= pageTotal) {
						pageIndex = pageIndex + 1;
						new getList().execute();
					} else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						// No task is started here, so the pull indicator is closed directly.
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		
		common_progressbar = (LinearLayout)rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)rootView.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		no_data = (LinearLayout)rootView.findViewById(R.id.no_data);
		// default_head is shown while loading, for an empty URI and on failure; RGB_565 stores 2
		// bytes per pixel against 4 for ARGB_8888, and IN_SAMPLE_INT scales down by whole-number
		// factors while decoding.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_head)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.cacheOnDisc(true)
		.cacheInMemory(true)
		.cacheOnDisc(true)
		.bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Code 11 comes from ItemClickListener; result 111 resets to page 1, so onPreExecute
		// clears the rows before they are fetched again.
		if (requestCode == 11 && resultCode == 111) {
			pageIndex = 1;
			new getList().execute();
		}
	}
	
	//异步任务
	private class getList extends AsyncTask<String, String, String>{
		private String msg = "加载失败"; //提示
		private String NET_WORK = "network";
		/**
		 * Set when no network is open, which makes doInBackground return NET_WORK without a
		 * request.
		 */
		private boolean flag;
		/**
		 * Per-task buffer filled off the UI thread and merged only in onPostExecute.
		 */
		private ArrayList<MyServerEntity> loaded = new ArrayList<MyServerEntity>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// Only page 1 shows the spinner and clears rows; later pages append.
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
			if (flag)
				return NET_WORK;
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pageSize", new StringBuilder(pageSize+"").toString()); 
			map.put("pageIndex", new StringBuilder(pageIndex+"").toString()); 
			map.put("userId", new StringBuilder(Common.currUser.getID()+"").toString()); 
			map.put("types", "1");
			try {
				String src = HttpTool.postHttp("AppApi/UserCenter/GetMyServer", map);
				LogUtil.i(src);
				// Status "y" brings Data and PageTotal; any other status brings Msg, and any
				// exception also returns "n".
				JSONObject ob = new JSONObject(src);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(MyServerEntity.getInstance(array.getJSONObject(i)));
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
			// The animation runs only during page-1 loads, so the progress view is hidden only
			// then.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Added whatever the result; on the network path the buffer is empty because no
			// request was made.
			entities.addAll(loaded);
			// A failed later page is given back: if page 2 fails, pageIndex returns to 1 so the
			// next bottom pull retries page 2.
			if (!"y".equals(result) && pageIndex > 1) {
				pageIndex = pageIndex - 1;
			}
			// Sent on every outcome, so the adapter exists after the first load even when it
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
					no_data.setVisibility(entities.size() == 0 ? View.VISIBLE : View.GONE);
					// Shows the server's Msg, or the default load-failed text when an exception
					// ended the task first.
					MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
				}
			}
		}
	}
	/**
	 * Caches the row's views on the tag so they are looked up only when a row is first inflated.
	 */
	private class ViewHolder {
		TextView pay,//去付款
				 tab;
		CircleImageView civ;//圆形头像
		TextView name;//咨询专家姓名
		TextView zhiwei;//专家职位
		TextView summary;//摘要
		TextView money;//订单金额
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
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.activity_fuwulishi_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView)convertView.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView)convertView.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView)convertView.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView)convertView.findViewById(R.id.tv_activity_xinlizixun_summary);
				holder.money = (TextView)convertView.findViewById(R.id.tv_money);
				holder.tab = (TextView)convertView.findViewById(R.id.tv_tab);
				holder.pay = (TextView)convertView.findViewById(R.id.tv_qufukuan);
				convertView.setTag(holder);
			}
			// Read after either branch, so fresh and recycled rows are bound the same way.
			ViewHolder holder = (ViewHolder)convertView.getTag();
			// Avatar URL is Common.HOST followed by the entity's HeadImg path.
			imageLoader.displayImage(new StringBuilder(String.valueOf(Common.HOST)).append(entities.get(position).getHeadImg()).toString(), holder.civ, options);
			holder.name.setText(entities.get(position).getName());
			holder.zhiwei.setText(entities.get(position).getDoctorLevel());
			holder.summary.setText(entities.get(position).getSummary());
			holder.money.setText("￥" + entities.get(position).getMoney());
			// Status 0 shows the pay button and hides the tab label; any other status does the
			// reverse.
			if (entities.get(position).getStatus() == 0) {
				holder.pay.setVisibility(View.VISIBLE);
				holder.tab.setVisibility(View.GONE);
			} else {
				holder.pay.setVisibility(View.GONE);
				holder.tab.setVisibility(View.VISIBLE);
			}
			// Only the pay button is clickable, and it is rebound on each bind so a recycled row
			// pays for the order it now shows.
			holder.pay.setOnClickListener(new ItemClickListener(position));
			return convertView;
		}
	}
	private class ItemClickListener implements View.OnClickListener{
		int position;
		public ItemClickListener(int position) {
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),MyOrderPayActivity.class);
			// The cast requires MyServerEntity to implement Serializable, otherwise it throws
			// ClassCastException when tapped.
			intent.putExtra("MyServer", (Serializable) entities.get(position));
			startActivityForResult(intent, 11);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	/**
	 * Message 0 attaches a new adapter to the inner ListView once and afterwards only notifies it.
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
