/*
 * Shows the current user's addresses in a pull-to-refresh list loaded page by page from the
 * server, with add, edit, delete and set-default actions. getList fills the shared entities list
 * and, through the handler, creates or refreshes ListAdapter, which binds rows and attaches click
 * listeners. DelTask and SetupTask each post one change and, on success, reload from page 1. All
 * three tasks share the loader overlay, and pageIndex and pageTotal carry the paging state between
 * onRefresh, onResume and getList. When the "index" extra is 0, tapping a row returns that address
 * to the caller.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShouHuoAddressEntity;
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

/**
 * 收货地址
 * 
 */
public class ShouHuoAddressActivity extends Activity {
	private TextView dock_center_tv, dock_right_tv;
	private ImageView dock_left_iv;
	private PullToRefreshListView pull_list_view;
	/**
	 * pageIndex is the 1-based page last requested, and pageSize is 10 rows per request. pageTotal
	 * is the page count the server last reported; it starts at 1 so no second page is asked for
	 * before the first load. index holds the caller's "index" extra, and 0 makes rows selectable.
	 */
	private int pageIndex = 1, pageSize = 10, pageTotal = 1, index;
	private LinearLayout common_progressbar, no_data;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Rows read by ListAdapter. getList clears this list for page 1 and appends to it for later
	 * pages, and every listener looks up its entry here by position.
	 */
	private ArrayList<ShouHuoAddressEntity> entities = new ArrayList<>();

	private ListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shouhuodizhi);

		initTitleBar();
		initView();
	}

	/**
	 * 初始化标题栏
	 */
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("收货地址");
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setText("添加");
		dock_right_tv.setVisibility(View.VISIBLE);
		// Read before any row is bound. A missing extra gives 0, which turns on row selection in
		// getView.
		index = getIntent().getIntExtra("index", 0);
	}

	/**
	 * 点击左边按钮
	 * 
	 * @param v
	 */
	public void clickLeft(View v) {
		// Plays the back-slide animation after finish so the exit matches onBackPressed.
		// ItemClickListener also calls this with a null view.
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);

	}

	/**
	 * 点击右边按钮
	 * 
	 * @param v
	 */
	public void clickRight(View v) {
		// Opens the add screen without an "entity" extra. The edit action opens the same activity
		// with one, and onResume reloads the list on return.
		Intent intent = new Intent(this, AddShouHuoAddressActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}

	/**
	 * 初始化界面
	 */
	private void initView() {
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull from the top restarts at page 1. A pull from the bottom asks for the next
				// page only while one remains. For example, with pageTotal 3 and pageIndex 3, 3 +
				// 1 > 3, so the toast shows and the spinner is closed here, since no task will
				// close it.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if (pageIndex + 1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(ShouHuoAddressActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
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
		no_data = (LinearLayout) findViewById(R.id.ll_no_data);

	}

	protected void onResume() {
		super.onResume();
		// Also runs right after onCreate, so this is both the first load and the reload after
		// returning from the add or edit screen.
		pageIndex = 1;
		new getList().execute();
	}

	/**
	 * 加载数据
	 * 
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		/**
		 * Holds only this page. It is merged into entities in onPostExecute on the UI thread, so
		 * doInBackground never writes to the list the adapter reads.
		 */
		private ArrayList<ShouHuoAddressEntity> loaded = new ArrayList<>();
		/**
		 * A sentinel result alongside "y" and "n". flag is set by the network check on the UI
		 * thread, and doInBackground then returns this sentinel without sending a request.
		 */
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(ShouHuoAddressActivity.this)) {
				flag = true;
			}
			// Only a page-1 load shows the full-screen loader. onPostExecute empties the list for
			// page 1, so a refresh replaces the rows instead of appending to them.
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
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("UserId", Common.currUser.getID() + "");
				map.put("pageSize", pageSize + "");
				map.put("pageIndex", pageIndex + "");
				try {
					String json = HttpTool.postHttp("AppApi/UserCenter/GetAddressList", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					// Any status other than "y", and any parse or network exception, yields "n".
					// If PageTotal is missing, getInt throws after loaded was filled, and
					// onPostExecute then ignores those rows.
					if ("y".equals(status)) {
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							loaded.add(ShouHuoAddressEntity.getInstance(array.getJSONObject(i)));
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
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// A later-page load never starts the loader, so this check leaves the overlay alone in
			// that case.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// The list is cleared before the result is checked, so a failed page-1 load leaves the
			// list empty, and the "n" branch below shows the no-data panel.
			if (pageIndex == 1) {
				entities.clear();
			}
			if ("y".equals(result)) {
				entities.addAll(loaded);
			} else if (pageIndex > 1) {
				pageIndex--;
			}
			// dispatchMessage calls handleMessage directly on this thread instead of queuing the
			// message, so the adapter is created or notified before the status views below change.
			handler.dispatchMessage(handler.obtainMessage(0));
			if (NET_WORK.equals(result)) {
				MyToast.show(ShouHuoAddressActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				no_data.setVisibility(View.GONE);
			} else if ("n".equals(result)) {
				// A failed load shows the empty-data panel when no rows are listed. The server's
				// Msg is not displayed here.
				if (entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * The first message 0 attaches a new ListAdapter to the inner list view. Each later one only
	 * redraws from entities.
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
			}
		}

	};

	/**
	 * 用于填充数据适配器
	 * 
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

		/**
		 * Views are looked up and listeners reset on every bind, because recycled rows keep the
		 * state of the last entry they showed.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(ShouHuoAddressActivity.this, R.layout.activity_shouhuodizhi_item, null);
			}
			LinearLayout top = (LinearLayout) convertView.findViewById(R.id.top);
			TextView name = (TextView) convertView.findViewById(R.id.name);
			TextView phone = (TextView) convertView.findViewById(R.id.phone);
			TextView address = (TextView) convertView.findViewById(R.id.address);
			LinearLayout setup = (LinearLayout) convertView.findViewById(R.id.setup);
			LinearLayout modify = (LinearLayout) convertView.findViewById(R.id.modify);
			LinearLayout delete = (LinearLayout) convertView.findViewById(R.id.delete);
			CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.checkBox1);
			name.setText("收货人：" + entities.get(position).getUserName());
			// The mobile number must be at least 7 characters long, or substring throws. Characters
			// 3–6 are masked. For example, "13812345678" becomes "138****5678".
			String mobile = entities.get(position).getMobile().substring(0, 3) + "****"
					+ entities.get(position).getMobile().substring(7);
			phone.setText("手机号：" + mobile);
			address.setText("地址：" + entities.get(position).getCity() + entities.get(position).getAddress());
			// Only row 0 can show as default, and only if its IsDefault flag is set. Every other
			// row is unchecked explicitly so that a reused row does not keep a stale tick.
			if (position == 0 && entities.get(0).isIsDefault()) {
				checkBox.setChecked(true);
			} else {
				checkBox.setChecked(false);
			}
			// The current default gets no set-default listener. Setting it to null clears one a
			// recycled row may still carry, so tapping it sends no request.
			if (!checkBox.isChecked()) {
				setup.setOnClickListener(new ClickListener(position,1));
			} else {
				setup.setOnClickListener(null);
			}
			modify.setOnClickListener(new ClickListener(position,2));
			delete.setOnClickListener(new ClickListener(position,3));
			if(index==0){
				convertView.setOnClickListener(new ItemClickListener(position));
			}
			return convertView;
		}
	}
	
	/**
	 * Used in selection mode only. It puts the tapped entity under "entity", sets result code 10
	 * and closes with the back animation. The cast requires ShouHuoAddressEntity to be
	 * Serializable, or it throws ClassCastException.
	 */
	private class ItemClickListener implements View.OnClickListener{
		private int position;
		public ItemClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("entity", (Serializable) entities.get(position));
			setResult(10, intent);
			clickLeft(null);
		}

	}
	
	/**
	 * Its own index field is the action code (1 set default, 2 edit, 3 delete). Inside this class
	 * it shadows the activity's index.
	 */
	private class ClickListener implements View.OnClickListener{
		private int position,index;
		public ClickListener(int position,int index){
			this.position = position;
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			switch (index) {
			case 1:
				new SetupTask().execute(entities.get(position).getID()+"");
				break;
			case 2:
				Intent intent = new Intent(ShouHuoAddressActivity.this, AddShouHuoAddressActivity.class);
				intent.putExtra("entity", (Serializable) entities.get(position));
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				break;
			case 3:
				showAlterDialog(position);
				break;
			}
		}
		
	}
	/**
	 * 删除Item
	 * 
	 * @param p
	 */
	private void showAlterDialog(final int p) {
		final Dialog dialog = new Dialog(ShouHuoAddressActivity.this, R.style.Theme_dialog);
		View view = View.inflate(ShouHuoAddressActivity.this, R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.alert_dialog_queding);
		title.setText("确认要删除吗？");
		quxiao.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
				new DelTask().execute(entities.get(p).getID()+"");
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Posts one deletion by ID. Unlike getList, it always shows the loader and reports a failure
	 * in a toast with the server's Msg, or with the default text when the request or parsing
	 * threw.
	 */
	private class DelTask extends AsyncTask<String, String, String>{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在删除...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(ShouHuoAddressActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if(flag){
				return NET_WORK;
			}else{
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("UserId", Common.currUser.getID()+"");
				map.put("id", params[0]);
				try {
					String json = HttpTool.postHttp("AppApi/UserCenter/DeleteAddress", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if("y".equals(status)){
						return "y";
					}else{
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "n";
				}
			}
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
			if (NET_WORK.equals(result)) {
				MyToast.show(ShouHuoAddressActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				// Reloads from page 1.
				pageIndex = 1;
				new getList().execute();
			}else if("n".equals(result)){
				MyToast.show(ShouHuoAddressActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
	
	/**
	 * Marks one address as default, with the same loader and result handling as DelTask. A success
	 * reloads page 1, so each row's checkbox is rebound from fresh IsDefault flags.
	 */
	private class SetupTask extends AsyncTask<String, String, String>{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(ShouHuoAddressActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if(flag){
				return NET_WORK;
			}else{
				HashMap<String,String> map = new HashMap<String, String>();
				map.put("UserId", Common.currUser.getID()+"");
				map.put("id", params[0]);
				try {
					String json = HttpTool.postHttp("AppApi/UserCenter/SetDefaultAddress", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if("y".equals(status)){
						return "y";
					}else{
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "n";
				}
			}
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
			if (NET_WORK.equals(result)) {
				MyToast.show(ShouHuoAddressActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				pageIndex = 1;
				new getList().execute();
			}else if("n".equals(result)){
				MyToast.show(ShouHuoAddressActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
