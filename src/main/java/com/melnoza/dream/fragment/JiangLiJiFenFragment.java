/*
 * Lists the current user's point records in a pull-to-refresh list, fetched page by page from a
 * server API. A getList task checks the network and posts the page number, page size and user id.
 * On the main thread it merges the parsed rows into shangChengList and sends message 0, which
 * creates the adapter the first time and refreshes it afterwards. pageIndex tracks the last
 * requested page and pageTotal the server's page count. A result from a started activity can
 * remove a single row.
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

public class JiangLiJiFenFragment extends Fragment{
	
	
	private View rootView;
	
	private PullToRefreshListView pull_list_view;
	private ListAdapter adapter;
	/**
	 * Last requested page, starting at 1; each getList run copies it into its own page field
	 * before the request.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Page count reported by the server, updated on each successful fetch. Starting at 1 means a
	 * bottom pull before any load gives 1 + 1 > 1 and shows the last-page toast.
	 */
	private int pageTotal = 1;
	
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;
	
	private LinearLayout no_data;
	
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Rows read directly by the adapter; cleared when a page-1 load finishes and extended by each
	 * later page.
	 */
	private ArrayList<JiFenEntity> shangChengList = new ArrayList<JiFenEntity>();
	
	/**
	 * Only what 0 is acted on. It is sent from onPostExecute and onActivityResult, both on the
	 * main thread, and binds the adapter lazily after the first load.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(adapter == null){
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue, null);
		return rootView;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initView();
		// The first load starts as soon as the views are bound, with pageIndex still 1.
		new getList().execute();
	}
	
	private void initView(){
		
		pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view_0);
		//下拉刷新，上拉加载下一页
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			public void onRefresh() {
				// A pull from the top reloads page 1, which clears the list in onPostExecute. A
				// pull from the bottom appends the next page only while one remains. For example,
				// with pageTotal 3 and pageIndex 3 it shows the toast instead.
				if(pull_list_view.hasPullFromTop()){
					pageIndex = 1;
					new getList().execute();
				}else{
					if(pageIndex + 1 <= pageTotal){
						pageIndex ++;
						new getList().execute();
					}else{
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		// The loading frames are set as the background so that getBackground returns the
		// AnimationDrawable that getList starts and stops.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
		
		//封面显示图片设置
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_img_small)//在ImageView加载过程中显示图片
				.showImageForEmptyUri(R.drawable.default_img_small)//image连接地址为空时
				.showImageOnFail(R.drawable.default_img_small)//image加载失败
				.cacheOnDisc(true)//加载图片时会在磁盘中加载缓存
				.cacheInMemory(true)//加载图片时会在内存中加载缓存
				.cacheOnDisc(true)//磁盘缓存
				.bitmapConfig(Bitmap.Config.RGB_565 ) //防止内存溢出的
				.imageScaleType( ImageScaleType.IN_SAMPLE_INT)
				.build();
		
	}
	
	/**
	 * Each run loads one page and returns "network", "y" or "n". Its rows and msg fields belong to
	 * that run, so overlapping runs keep their results apart.
	 */
	private class getList extends AsyncTask<String, String, String>{

		private boolean flag;
		private int page;
		private ArrayList<JiFenEntity> rows = new ArrayList<JiFenEntity>();
		private String msg = "加载失败";
		private String NET_WORK = "network";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) { 
				// With no network the request is skipped and doInBackground returns the network
				// marker.
				flag = true;
			}
			// Captured because pageIndex can change while the request is in flight; onPostExecute
			// compares the two values to decide whether to roll back.
			page = pageIndex;
			// Only page 1 shows the full-screen loader and replaces old rows when it finishes.
			// Later pages are appended below the existing ones.
			if(pageIndex == 1){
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
			map.put("pageSize", pageSize + "");
			map.put("pageIndex", page + "");
			// Requires Common.currUser to be set. This line runs before the try block, so its
			// failures are not turned into "n".
			map.put("userId", Common.currUser.getID() + "");
			map.put("option", "1");
			try {
				String json = HttpTool.postHttp("AppApi/UserCenter/GetPointList", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// On status "y" the rows in Data are collected and PageTotal is refreshed. Any
				// other status keeps the server's Msg and returns "n". Any exception also yields
				// "n".
				if("y".equals(status)){
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						rows.add(JiFenEntity.getInstance(array.getJSONObject(i)));
					}
					// Read after the rows are parsed. If this key is missing, the exception makes
					// the whole page count as failed and the parsed rows are dropped.
					pageTotal = ob.getInt("PageTotal");
				}else{
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
				return "n";
			}
			return "y";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The loader only runs for page 1, so only that load hides it here.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if(pull_list_view.isRefreshing()){
				pull_list_view.onRefreshComplete();
			}
			// Page 1 is cleared even when it fails, so a failed reload leaves the list empty and
			// the "n" branch then shows the empty view.
			if(page == 1){
				shangChengList.clear();
			}
			if("y".equals(result)){
				shangChengList.addAll(rows);
			}else if(page > 1 && pageIndex == page){
				pageIndex--;
			}
			// Sent on every outcome so the adapter also reflects a cleared or unchanged list.
			handler.sendEmptyMessage(0);
			// The network case only shows a toast and leaves the empty view as it was.
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				if(shangChengList.size() == 0){
					no_data.setVisibility(View.VISIBLE);
				}else{
					no_data.setVisibility(View.GONE);
				}
			}else if("n".equals(result)){
				// On failure the empty view is shown only when no rows are listed.
				if(shangChengList.size() == 0){
					no_data.setVisibility(View.VISIBLE);
				}
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 11 returning 111, the row at the position extra is removed locally without
		// refetching. A value of -1, the default when the extra is absent, leaves the list
		// unchanged.
		if(requestCode == 11 && resultCode == 111){
			int position = data.getIntExtra("position", -1);
			if(position != -1){
				shangChengList.remove(position);
				if(shangChengList.size() == 0){
					no_data.setVisibility(View.VISIBLE);
				}else{
					no_data.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(0);
			}
		}
	}
	
	/**
	 * Reads shangChengList on every call, so every change to that list must be followed by message
	 * 0.
	 */
	private class ListAdapter extends BaseAdapter{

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
			// Recycled rows reuse the holder stored in the tag, so the three view lookups happen
			// only once per inflated row.
			if(convertView == null){
				convertView = View.inflate(getActivity(), R.layout.activity_myjifen_item, null);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.title.setText(shangChengList.get(position).getSummary());
			holder.content.setText("获得积分：" + shangChengList.get(position).getPoint());
			// The add date is converted from the full date-time pattern to the date-only pattern
			// before it is shown.
			holder.date.setText("日期：" + Utils.getTimeMonthAndDay(shangChengList.get(position).getAddDate(), "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"));
			// A fresh listener is attached on every bind, because a recycled view can show a
			// different position than the one it was created for.
			convertView.setOnClickListener(new ItemClickListener(position));
			return convertView;
		}
		
		
		
	}
	
	private class ItemClickListener implements View.OnClickListener{

		/**
		 * Row position captured when the listener was built.
		 */
		int position;
		
		public ItemClickListener(int position){
			this.position = position;
			
		}
		
		@Override
		public void onClick(View v) {
		}
		
	}
	
	private class ViewHolder{
		TextView title;
		TextView content;
		TextView date;
	}
}
