/*
 * Shows a paged, pull-to-refresh list of music items from the AppMusic list endpoint, and lets the
 * user open an item, add it to the shared shopping cart or go to payment. Loading runs through the
 * getList task, which clears the shared entities list when loading page 1, appends each fetched
 * page, and then posts message 0 to the handler, which attaches the adapter on the first result.
 * The pay and cart buttons first require a logged-in user. They then run IsGouMai to ask the
 * server whether the item was bought, and its answer leads either to the confirm dialog and
 * OrderPaymentActivity or to adding the item to Common.shopCar and opening ShopCarActivity.
 * initView looks up every view and must run before any task starts.
 */
package com.melnoza.dream.fragment;

import android.app.Dialog;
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
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.OrderPaymentActivity;
import com.melnoza.dream.activity.ShopCarActivity;
import com.melnoza.dream.activity.YinYueDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.YinYueEntity;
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

public class ZuiXinYinYueFragment extends Fragment{
	
	/**
	 * The 1-based page requested next. A pull-up increments it up to pageTotal, and a pull from
	 * the top or reflush resets it to 1.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Page count from the last successful list response. It starts at 1, so a pull-up before any
	 * load shows the last-page toast.
	 */
	private int pageTotal = 1;
	private ListAdapter adapter;
	private PullToRefreshListView pull_list_view;
	/**
	 * Rows shown by the adapter. getList clears it on a page-1 load and appends each loaded page,
	 * always on the UI thread.
	 */
	private ArrayList<YinYueEntity> entities = new ArrayList<YinYueEntity>();
	private LinearLayout bottom;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	private LinearLayout no_data;
	/**
	 * Optional category filter; -1 means no type parameter is sent.
	 */
	private int type = -1;
	private View rootView;
	private String toastMsg;
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		 // initView runs first because getList.onPreExecute already uses the progress views, and
		 // the first load always starts from page 1.
		 initView();
		 pageIndex = 1;
		 new getList().execute();
		
	}
	
	private void initView(){
		pull_list_view = (PullToRefreshListView) rootView.findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull from the top reloads page 1. A pull from the bottom requests the next
				// page only while pageIndex + 1 <= pageTotal. For example, on page 3 of 3 it only
				// shows a toast and ends the refresh state itself, since no task will end it.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				}else {
					if (pageIndex + 1 <= pageTotal) {
						pageIndex += 1;
						new getList().execute();
					}else {
						MyToast.show(getActivity(), "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}	
			}
		});
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		// The background is an animation resource, and its AnimationDrawable is kept so tasks can
		// start and stop it. Its running state is what tasks check to decide whether to hide the
		// progress overlay.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
		bottom = (LinearLayout) rootView.findViewById(R.id.ll_vip);
		bottom.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Switches the filter type and reloads from page 1, which clears the current rows in
	 * onPreExecute.
	 */
	public void reflush(int type){
		this.type = type;
		pageIndex = 1;
		new getList().execute();
	}

	/**
	 * Fetches the page at pageIndex for the current type and merges it into entities. The network
	 * check runs in onPreExecute on the UI thread, and doInBackground then returns the network
	 * marker without calling the server. Results are y, n or network.
	 */
	private class getList extends AsyncTask<String, String, String>{
		
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Parsed items are collected here off the UI thread and only added to entities in
		 * onPostExecute, so the adapter's list is changed only on the UI thread.
		 */
		private ArrayList<YinYueEntity> loaded = new ArrayList<YinYueEntity>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// Only page-1 loads show the progress overlay and empty the list first; appended pages
			// keep the existing rows visible.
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
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// A page index of 0 is sent as 1.
			if (pageIndex == 0) {
				pageIndex = 1;
			}
			map.put("pageIndex", pageIndex+"");
			map.put("pageSize", pageSize+"");
			if (type != -1) {
				map.put("type", type+"");
			}
			try {
				String json = HttpTool.postHttp("AppApi/AppMusic/GetMusicList", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// On status y, each Data element becomes an entity and PageTotal is stored. Any
				// other status returns n with the server's Msg, and a parse or network exception
				// returns n with the default message.
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(YinYueEntity.getInstance(array.getJSONObject(i)));
					}
					pageTotal = ob.getInt("PageTotal");
					return "y";
				}else {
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
			entities.addAll(loaded);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// A failed page fetch rolls pageIndex back. For example, a pull-up from 2 to 3 that
			// fails leaves pageIndex at 2, so the next pull-up asks for page 3 again.
			if (!"y".equals(result) && loaded.isEmpty() && pageIndex > 1) {
				pageIndex--;
			}
			handler.sendEmptyMessage(0);
			// The animation is running only if a page-1 load or another task started it, so an
			// appended-page load leaves the overlay alone.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if ("y".equals(result)) {
				no_data.setVisibility(View.GONE);
			}else if ("n".equals(result)) {
				// The empty view appears only when a failure leaves no rows at all; a failed later
				// page keeps the current rows.
				if (entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
			}
		}
		
	}
	
	/**
	 * Binds entities to rows. getItem and getItemId both return the position itself.
	 */
	private class ListAdapter extends BaseAdapter{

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
				holder = new ViewHolder();
				convertView = View.inflate(getActivity(), R.layout.fragment_zuixinyinyue_item, null);
				holder.position = (TextView) convertView.findViewById(R.id.tv_position);
				holder.musicName = (TextView) convertView.findViewById(R.id.tv_music_name);
				holder.peopleName = (TextView) convertView.findViewById(R.id.tv_people_name);
				holder.money = (TextView) convertView.findViewById(R.id.tv_money);
				holder.shopCar = (TextView) convertView.findViewById(R.id.tv_add_shopCar);
				holder.pay = (TextView) convertView.findViewById(R.id.tv_pay);
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Listeners are recreated on every bind because recycled rows move to new positions;
			// old listeners would act on the wrong entity.
			convertView.setVisibility(View.VISIBLE);
			convertView.setOnClickListener(new ItemClickListener(position));
			// Rows are numbered from 1, so position 0 shows 1.
			holder.position.setText(String.valueOf(position + 1));
			holder.musicName.setText(entities.get(position).getTitle());
			holder.peopleName.setText(entities.get(position).getcTitle());
			holder.money.setText("￥"+entities.get(position).getMoney());
			holder.shopCar.setOnClickListener(new ShopCarClickListener(position));
			holder.pay.setOnClickListener(new PayClickListener(position));
			return convertView;
		}
		
	}
	
	private class ViewHolder{
		int tag;
		TextView position;
		TextView musicName;
		TextView peopleName;
		TextView money;
		TextView shopCar;
		TextView pay;
	}
	
	/**
	 * A missing or logged-out user goes to LoginActivity. A user in group 1 starts a purchase
	 * check with index 1 (payment path), and any other group only gets a toast.
	 */
	private class PayClickListener implements View.OnClickListener{

		private int position;
		
		public PayClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			if (Common.currUser == null || !Common.currUser.isLogin()) {
				Intent intent = new Intent(getActivity(),LoginActivity.class);
				ZuiXinYinYueFragment.this.startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}else {
				if("1".equals(Common.currUser.getGroupId())){
					new IsGouMai(position, 1).execute(String.valueOf(entities.get(position).getID()));
				}else {
					MyToast.show(getActivity(), "您已是VIP，进入音乐详情可直接听音乐！", Toast.LENGTH_SHORT);
				}
			}
		}
		
	}
	
	private class ItemClickListener implements View.OnClickListener{
		private int position;
		
		public ItemClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(),YinYueDetailActivity.class);
			intent.putExtra("MUSIC", (Serializable) entities.get(position));
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
		}
		
	}
	
	/**
	 * Uses the same login and group checks as the pay button, but starts the purchase check with
	 * index 2 for the cart path.
	 */
	private class ShopCarClickListener implements View.OnClickListener{
		
		private int position;
		
		public ShopCarClickListener(int position){
			this.position = position;
		}

		@Override
		public void onClick(View v) {
				if (Common.currUser == null || !Common.currUser.isLogin()) {
					Intent intent = new Intent(getActivity(),LoginActivity.class);
					ZuiXinYinYueFragment.this.startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				}else {
					if("1".equals(Common.currUser.getGroupId())){
						new IsGouMai(position, 2).execute(String.valueOf(entities.get(position).getID()));
					}else {
						MyToast.show(getActivity(), "您已是VIP，进入音乐详情可直接听音乐！", Toast.LENGTH_SHORT);
					}
				}
		}
		
	}
	
	/**
	 * Asks the server whether the current user bought the music ID passed as the first parameter,
	 * then acts on index: 1 opens the payment dialog and 2 adds to the cart. Data 0 leads to these
	 * actions and 1 shows an already-bought toast; any other value does nothing.
	 */
	private class IsGouMai extends AsyncTask<String, String, String>{

		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		private int position;
		private int index;
		private int data;
		
		public IsGouMai(int position, int index){
			this.position = position;
			this.index = index;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Common.currUser is non-null here because both click listeners check login before
			// starting this task.
			map.put("userId", Common.currUser.getID()+"");
			map.put("musicId", params[0]);
			try {
				String json = HttpTool.postHttp("AppApi/AppMusic/IsPayMusic", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					data = ob.getInt("Data");
					return "y";
				}else {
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if ("y".equals(result)) {
				if (data == 0) {
					if (index == 1) {
						showAlertDialog(position);
					}else if (index == 2) {
						// The overlay was just stopped above. It is restarted to show the adding
						// state and is stopped again by handler message 1.
						common_progressbar.setVisibility(View.VISIBLE);
						common_progress_tv.setText("正在添加...");
						animationDrawable.start();
						YinYueEntity entity = entities.get(position);
						// A new cart can't hold the entity, so the duplicate check, which uses the
						// entity's equals, only runs on an existing cart. Both a duplicate and a
						// new add end in message 1, which opens the cart screen; only a new add
						// saves the cart locally.
						if (Common.shopCar == null) {
							Common.shopCar = new ArrayList<YinYueEntity>();
						}else {
							if (Common.shopCar.contains(entity)) {
								toastMsg = "该商品已存着您的购物车中";
								handler.sendEmptyMessage(1);
								return;
							}
						}
						Common.shopCar.add(entity);
						YinYueEntity.saveToLocal(Common.shopCar);
						toastMsg = "该商品已加入您的购物车中";
						handler.sendEmptyMessage(1);
					}
				}else if (data == 1) {
					MyToast.show(getActivity(), "您已购买过该音乐，请去个人中心听音乐", Toast.LENGTH_SHORT);
				}
			}else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Confirm dialog for the pay path. Confirming makes sure the entity is in Common.shopCar, then
	 * passes OrderPaymentActivity a one-element list with its cart index plus its price. For
	 * example, with three items in the cart and this entity absent, it is added and saved, and
	 * chose is [3].
	 */
	private void showAlertDialog(final int position) {
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		View view = View.inflate(getActivity(), R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		title.setText("请用注册和分享获得的20积分试听，试听后欢迎购买，半年套餐有优惠！");
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queding = (TextView) view.findViewById(R.id.alert_dialog_queding);
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queding.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				YinYueEntity entity = entities.get(position);
				if (Common.shopCar == null) {
					Common.shopCar = new ArrayList<YinYueEntity>();
				}
				// getMoney must parse as a double; a non-numeric price throws here before the
				// payment screen opens.
				double money = Double.parseDouble(entity.getMoney());
				ArrayList<Integer> choseEntity = new ArrayList<Integer>();
				if (Common.shopCar.contains(entity)) {
					choseEntity.add(Common.shopCar.indexOf(entity));
				}else {
					Common.shopCar.add(entity);
					YinYueEntity.saveToLocal(Common.shopCar);
					choseEntity.add(Common.shopCar.size() - 1);
				}
				Intent intent = new Intent(getActivity(),OrderPaymentActivity.class);
				intent.putExtra("chose", choseEntity);
				intent.putExtra("money", money);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Message 0 follows each list load. Message 1 follows an add-to-cart attempt, hides the
	 * overlay and opens ShopCarActivity.
	 */
	private Handler handler = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:			
				// The adapter is created on the first result and attached once. After that it is
				// only notified of a change, both for a reload from page 1 and for an appended
				// page.
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				}else {
					if (pageIndex == 1) {
						adapter.notifyDataSetChanged();
					}else {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			case 1:
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				Intent intent = new Intent(getActivity(),ShopCarActivity.class);
				ZuiXinYinYueFragment.this.startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in,R.anim.translate_out);	
				break;
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
	}

}
