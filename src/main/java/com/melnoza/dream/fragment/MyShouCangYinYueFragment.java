/*
 * Shows the signed-in user's collected music as a paged pull-to-refresh list, loaded by the
 * getList task into the entities list that the adapter reads. Pulling from the top reloads page 1
 * and replaces the list, while pulling from the bottom fetches the next page and appends it,
 * bounded by the server's PageTotal. Each row's buttons run the IsGouMai purchase check, which
 * then opens a confirmation dialog leading to payment or adds the item to the app-wide
 * Common.shopCar cart. The main-thread handler attaches or refreshes the adapter and opens the
 * cart screen after an add.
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

public class MyShouCangYinYueFragment extends Fragment {

	private View rootView;

	private AnimationDrawable animationDrawable;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private LinearLayout common_progressbar;
	private LinearLayout no_data;

	private PullToRefreshListView pull_list_view;
	private ListAdapter adapter;

	/**
	 * pageIndex 0 means nothing has been requested yet, and doInBackground turns it into 1.
	 * pageTotal starts at 1, so load-more is refused until a successful response sets it.
	 */
	private int pageIndex = 0, pageSize = 10, pageTotal = 1;

	/**
	 * Rows shown by the adapter: replaced by a page-1 load, extended by later pages and shrunk by
	 * onActivityResult.
	 */
	private ArrayList<YinYueEntity> entities = new ArrayList<YinYueEntity>();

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
		// The first load must follow initView because the task's onPreExecute uses the progress
		// views bound there.
		new getList().execute();
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) rootView
				.findViewById(R.id.pull_list_view_0);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// Example: with pageIndex 2 and pageTotal 3, a bottom pull requests page
						// 3. A further pull finds 4 > 3 and only shows the last-page toast.
						if (pull_list_view.hasPullFromTop()) {
							pageIndex = 1;
							new getList().execute();
						} else {
							if (pageIndex + 1 <= pageTotal) {
								pageIndex++;
								new getList().execute();
							} else {
								MyToast.show(getActivity(), "已经是最后一页",
										Toast.LENGTH_SHORT);
								// No task runs on this branch, so the refresh is completed here;
								// otherwise the list would stay in its refreshing state.
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});

		common_progressbar = (LinearLayout) rootView
				.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView
				.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView
				.findViewById(R.id.common_progress_tv);
		// The loading animation is the view's background drawable, kept in a field so both tasks
		// can start and stop it.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		no_data = (LinearLayout) rootView.findViewById(R.id.no_data);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 22 is the request code ItemClickListener uses for the detail screen. With result code
		// 222 it returns the position of the row to drop.
		if (requestCode == 22 && resultCode == 222) {
			int position = data.getIntExtra("position", -1);
			if (position != -1) {// 删除该收藏项
				entities.remove(position);
				if (entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
				}
				// Queues an adapter refresh so the list redraws without the removed row.
				handler.sendEmptyMessage(0);
			}
		}
	}

	/**
	 * Loads one page of collections and reports "y" on success, "n" on a server or parse failure,
	 * or NET_WORK when offline.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		private boolean append;
		private ArrayList<YinYueEntity> list;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the UI thread; flag makes doInBackground return NET_WORK
			// without sending a request.
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
			// The full-screen spinner appears only for the first load or a pull from the top;
			// load-more relies on the list's own pull indicator.
			if (pageIndex <= 1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}
		}

		@Override
		protected String doInBackground(String... param) {
			if (flag) {
				return NET_WORK;
			} else {
				String result;
				String data;
				HashMap<String, String> map = new HashMap<String, String>();
				if (pageIndex == 0)
					pageIndex = 1;
				map.put("pageIndex", String.valueOf(pageIndex));
				map.put("pageSize", String.valueOf(pageSize));
				map.put("userId", String.valueOf(Common.currUser.getID()));
				map.put("Types", "4");
				try {
					result = HttpTool.postHttp(
							"AppApi/AppCollection/GetMyCollection", map);
					LogUtil.i(result);
					JSONObject ob = new JSONObject(result);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// If Data is missing or not an array, the exception is caught here and
						// null is passed on to getYinYueList.
						JSONArray array = null;
						try {
							array = ob.getJSONArray("Data");
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Decided against the page just requested: page 1 replaces the list, any
						// later page appends to it.
						append = pageIndex != 1;
						list = YinYueEntity.getYinYueList(array);
						// PageTotal is refreshed on every success and bounds the next load-more.
						// If it is absent, getInt throws and the outer catch returns "n".
						pageTotal = ob.getInt("PageTotal");
						data = "y";
					} else {
						msg = ob.getString("Msg");
						data = "n";
					}
					return data;
				} catch (Exception e) {
					e.printStackTrace();
				}
				return "n";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The spinner is stopped and hidden only if some task started it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing())
				pull_list_view.onRefreshComplete();
			// The message is handled after this method returns, so the refresh sees the entities
			// changes made below. The first completed load creates the adapter even if the load
			// failed.
			handler.sendEmptyMessage(0);

			// Page 1 is never decremented, so a failed first load leaves pageIndex at 1 rather
			// than 0.
			if (!"y".equals(result) && pageIndex > 1) {
				// A failed load-more leaves the same page to be requested again.
				pageIndex--;
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				if (append) {
					entities.addAll(list);
				} else {
					// The adapter reads the entities field directly, so reassigning it is enough
					// for the queued refresh.
					entities = list;
				}
				if (entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				} else {
					no_data.setVisibility(View.GONE);
				}
			} else if ("n".equals(result)) {
				// On failure, rows already shown are kept; the empty view appears only when there
				// are none.
				if (entities.size() == 0) {
					no_data.setVisibility(View.VISIBLE);
				}
			}
		}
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
				convertView = View.inflate(getActivity(),
						R.layout.fragment_zuixinyinyue_item, null);
				ViewHolder holder = new ViewHolder();
				holder.position = (TextView) convertView
						.findViewById(R.id.tv_position);
				holder.musicName = (TextView) convertView
						.findViewById(R.id.tv_music_name);
				holder.peopleName = (TextView) convertView
						.findViewById(R.id.tv_people_name);
				holder.money = (TextView) convertView
						.findViewById(R.id.tv_money);
				holder.shopCar = (TextView) convertView
						.findViewById(R.id.tv_add_shopCar);
				holder.pay = (TextView) convertView.findViewById(R.id.tv_pay);
				convertView.setTag(holder);
			}
			// Rows are recycled for other positions, so every listener is rebuilt with the current
			// position on each bind.
			convertView.setOnClickListener(new ItemClickListener(position));
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Shows a 1-based rank: position 0 displays "1".
			holder.position.setText(position + 1 + "");
			holder.musicName.setText(entities.get(position).getTitle());
			holder.peopleName.setText(entities.get(position).getcTitle());
			holder.money.setText("￥" + entities.get(position).getMoney());
			holder.shopCar.setOnClickListener(new ShopCarClickListener(position));
			holder.pay.setOnClickListener(new PayClickListener(position));

			return convertView;
		}
	}

	private class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(getActivity(), YinYueDetailActivity.class);
			// The position goes to the detail screen and comes back in onActivityResult to
			// identify the row to remove.
			intent.putExtra("MUSIC", (Serializable) entities.get(position));
			intent.putExtra("position", position);
			startActivityForResult(intent, 22);
			getActivity().overridePendingTransition(R.anim.translate_in,
					R.anim.translate_out);
		}
	}

	private class ShopCarClickListener implements View.OnClickListener {
		private int position;

		public ShopCarClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser != null && Common.currUser.isLogin()) {
				if ("1".equals(Common.currUser.getGroupId())) {// 非VIP
					// Index 2 tells IsGouMai to add the item to the cart if it has not been
					// bought.
					new IsGouMai(position, 2).execute(entities.get(position)
							.getID()
							+ "");
				} else {// VIP
					MyToast.show(getActivity(), "您已是VIP，进入音乐详情可直接听音乐！",
							Toast.LENGTH_SHORT);
				}
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		}
	}

	private class PayClickListener implements View.OnClickListener {
		private int position;

		public PayClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			if (Common.currUser != null && Common.currUser.isLogin()) {
				if ("1".equals(Common.currUser.getGroupId())) {// 非VIP
					// Index 1 tells IsGouMai to show the purchase dialog if the item has not been
					// bought.
					new IsGouMai(position, 1).execute(entities.get(position).getID()+"");
				} else {// VIP
					MyToast.show(getActivity(), "您已是VIP，进入音乐详情可直接听音乐！", Toast.LENGTH_SHORT);
				}
			} else {
				Intent intent = new Intent(getActivity(), LoginActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		}
	}

	private String toastMsg;

	/**
	 * Message 0 creates the adapter on first use and refreshes it afterwards. Message 1 ends the
	 * "adding" spinner and opens the cart screen.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView()
							.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				Intent intent = new Intent(getActivity(), ShopCarActivity.class);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
				break;
			}
		};
	};

	private class ViewHolder {
		TextView position, musicName, peopleName, money, pay, shopCar;
	}

	/**
	 * Asks IsPayMusic whether the user owns the given music id. position selects the row in
	 * entities, and index selects the action taken when it is not owned.
	 */
	private class IsGouMai extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private int position;
		private int index;
		private boolean flag;
		private int data;

		public IsGouMai(int position, int index) {
			this.position = position;
			this.index = index;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			// The spinner starts before the network check, so the offline path still stops it in
			// onPostExecute.
			if (!Utils.isOpenNetwork(getActivity())) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			String result;
			if (flag) {
				return NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userId", Common.currUser.getID() + "");
				map.put("musicId", params[0]);
				try {
					result = HttpTool.postHttp(
							"AppApi/AppMusic/IsPayMusic", map);
					LogUtil.i(result);
					JSONObject ob = new JSONObject(result);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// Data 0 leads to the dialog or the cart add below, and 1 to the
						// already-bought toast. Any other value shows nothing.
						data = ob.getInt("Data");
						return "y";
					} else {
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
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
			} else if ("y".equals(result)) {
				if (data == 0) {
					if (index == 1) {
						showAlertDialog(position);
					} else if (index == 2) {
						// A second spinner phase for the add. Handler message 1 stops it before
						// opening the cart.
						common_progressbar.setVisibility(View.VISIBLE);
						common_progress_tv.setText("正在添加...");
						animationDrawable.start();
						YinYueEntity entity = entities.get(position);
						// A newly created cart is empty, so only an existing cart is checked for a
						// duplicate.
						if (Common.shopCar == null) {
							Common.shopCar = new ArrayList<YinYueEntity>();
						} else {// 判断购物车中是否有当前商品
							if (Common.shopCar.contains(entity)) {
								toastMsg = "该商品已存着您的购物车中";
								handler.sendEmptyMessage(1);
								// A duplicate is neither added nor saved, but the cart screen
								// still opens through message 1.
								return;
							}
						}
						Common.shopCar.add(entity);
						// The whole cart is persisted after each add.
						YinYueEntity.saveToLocal(Common.shopCar);
						toastMsg = "该商品已加入您的购物车中";
						handler.sendEmptyMessage(1);
					}
				} else if (data == 1){
					MyToast.show(getActivity(), "您已购买过该音乐，请去个人中心听音乐",
							Toast.LENGTH_SHORT);
				}
			} else if ("n".equals(result)) {
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}

	private void showAlertDialog(int position) {
		// The position is copied into a final local so the anonymous confirm listener can capture
		// it.
		final int p = position;
		final Dialog dialog = new Dialog(getActivity(), R.style.Theme_dialog);
		View view = View.inflate(getActivity(), R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		title.setText("用户点开后出现这样的提示：请用注册和分享获得的20积分试听，试听后欢迎购买，半年套餐有优惠！");
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queding = (TextView) view
				.findViewById(R.id.alert_dialog_queding);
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
				YinYueEntity entity = entities.get(p);
				if (Common.shopCar == null) {
					Common.shopCar = new ArrayList<YinYueEntity>();
				}
				double money = Double.parseDouble(entity.getMoney());
				ArrayList<Integer> choseEntity = new ArrayList<Integer>();
				// The payment screen gets the item's cart index. Example: if the cart holds two
				// other items, the entity is appended at index 2 and choseEntity is [2]. If it is
				// already present, its existing index is used without saving again.
				if (Common.shopCar.contains(entity)) {
					choseEntity.add(Common.shopCar.indexOf(entity));
				} else {
					Common.shopCar.add(entity);
					YinYueEntity.saveToLocal(Common.shopCar);
					choseEntity.add(Common.shopCar.size()-1);
				}
				Intent intent = new Intent(getActivity(),
						OrderPaymentActivity.class);
				// The chosen cart indexes and this item's price, parsed from its money string, are
				// passed to the order payment screen.
				intent.putExtra("chose", choseEntity);
				intent.putExtra("money", money);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.translate_in,
						R.anim.translate_out);
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

}
