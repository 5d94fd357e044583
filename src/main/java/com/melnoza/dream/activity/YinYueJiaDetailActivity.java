/*
 * Shows one music collection as a header plus a paged, pull-to-refresh list of its tracks, with a
 * category filter and buy or add-to-cart actions on each track. onCreate requests the category
 * list and the first page; getList builds its request from pageIndex, pageSize, the collection ID
 * and the optional type, appends rows to entities, and posts message 0 so the handler creates or
 * refreshes ListAdapter. The cart and pay buttons first check login and group, then run IsGouMai.
 * When the track is not bought, IsGouMai either opens the payment confirmation or adds the track
 * to Common.shopCar and posts message 1 to open the cart. pageIndex, pageTotal, type and entities
 * are shared between the tasks, the adapter and the refresh listener.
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
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.DoctorTypeEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.entity.YinYueJiaEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.MyDialogDefault;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class YinYueJiaDetailActivity extends Activity {
	private TextView dock_right_tv, dock_center_tv;
	private ImageView dock_left_iv, dock_right_iv;
	private YinYueJiaEntity yinYueJiaEntity;
	/**
	 * pageIndex is 1-based and pageTotal is overwritten by each successful page load. type -1
	 * means no category is chosen, and then no type parameter is sent.
	 */
	private int pageIndex = 1, pageSize = 10, pageTotal = 1, type = -1;
	/**
	 * This single list is shared by the adapter and getList. It is cleared before every page-1
	 * load, and later pages are appended to it.
	 */
	private ArrayList<YinYueEntity> entities = new ArrayList<YinYueEntity>();
	// 动画
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	// 上下拉刷新
	private PullToRefreshListView pull_list_view;
	private ListAdapter adapter;
	// dialog
	private MyDialogDefault dialog3;
	private View dialogView3;
	private ListView dialogListView03;
	/**
	 * This list stays null until getPeopleTypeList succeeds. The category dialog's ListView gets
	 * its adapter only at that point, so until then the dialog shows an empty list.
	 */
	private ArrayList<DoctorTypeEntity> peopleTypeEntities;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yinyuejia_detail);
		initTitleBar();
		initView();
		// The category list and the first page are requested independently, so their results can
		// arrive in either order.
		new getPeopleTypeList().execute();
		new getList().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("催眠音乐");
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setText("分类");
		dock_right_tv.setVisibility(View.VISIBLE);
		dock_right_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both right-hand title-bar views open the same category dialog, anchored at the
				// text view.
				dialog3.show(dock_right_tv,
						MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
			}
		});
		dock_right_iv = (ImageView) findViewById(R.id.dock_right_iv);
		dock_right_iv.setImageResource(R.drawable.xiasanjiao);
		dock_right_iv.setVisibility(View.VISIBLE);
		dock_right_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog3.show(dock_right_tv,
						MyDialogDefault.DialogAnimStyle.ANIM_GROW_FROM_BOTTOM, false, true);
			}
		});
		// 取出数据
		yinYueJiaEntity = (YinYueJiaEntity) getIntent().getSerializableExtra("yinYueJiaEntity");
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh() {
						// A pull from the top resets to page 1, and getList clears the list before
						// loading. A pull from the bottom loads the next page only while it is
						// within pageTotal. For example, with pageIndex 3 and pageTotal 3 the
						// toast is shown instead, and the refresh is ended here because no task
						// will end it.
						if (pull_list_view.hasPullFromTop()) {
							pageIndex = 1;
							new getList().execute();
						} else {
							if (pageIndex + 1 <= pageTotal) {
								pageIndex++;
								new getList().execute();
							} else {
								MyToast.show(
										YinYueJiaDetailActivity.this,
										"已经是最后一页", Toast.LENGTH_SHORT);
								pull_list_view.onRefreshComplete();
							}
						}
					}
				});
		// 动画
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		dialog3 = new MyDialogDefault(YinYueJiaDetailActivity.this);
		dialogView3 = View.inflate(YinYueJiaDetailActivity.this, R.layout.activity_xinlizixun_dialog_03, null);

		dialogListView03 = (ListView) dialogView3.findViewById(R.id.lv_activity_xinlizixun_dialog_03);
		dialogListView03.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								// The chosen category becomes the filter, its title replaces the
								// button text, and the list reloads from page 1 with the new type.
								type = peopleTypeEntities.get(position).getID();
								dock_right_tv.setText(peopleTypeEntities.get(position).getTitle());
								pageIndex = 1;
								new getList().execute();
								dialog3.dismiss();
							}
						});
		dialog3.setRootView(dialogView3);
		// A tap on the dialog's root view, outside the list, closes the dialog.
		dialogView3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog3.dismiss();
			}
		});
	}

	public void clickLeft(View view) {
		// Closes with the reverse slide animation, the same one used by onBackPressed.
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	/**
	 * Asks the user to confirm paying for the track at this index in entities. On confirm, the
	 * track is placed in the cart if it is absent there and the cart is saved. Its index in
	 * Common.shopCar goes to OrderPaymentActivity as "chose", and its price as "money". For
	 * example, with two items already in the cart and a new track, the track lands at index 2 and
	 * chose is [2].
	 */
	private void showAlertDialog(final int position) {
		final Dialog dialog = new Dialog(YinYueJiaDetailActivity.this, R.style.Theme_dialog);
		View view = View.inflate(YinYueJiaDetailActivity.this, R.layout.alert_dialog, null);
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
				// The price text is parsed as a double, so getMoney must hold numeric text.
				double money = Double.parseDouble(entity.getMoney());
				ArrayList<Integer> choseEntity = new ArrayList<Integer>();
				// contains and indexOf rely on YinYueEntity equality, so a track already in the
				// cart is reused rather than added a second time.
				if (Common.shopCar.contains(entity)) {
					choseEntity.add(Common.shopCar.indexOf(entity));
				} else {
					Common.shopCar.add(entity);
					YinYueEntity.saveToLocal(Common.shopCar);
					choseEntity.add(Common.shopCar.size() - 1);
				}
				Intent intent = new Intent(YinYueJiaDetailActivity.this, OrderPaymentActivity.class);
				intent.putExtra("chose", choseEntity);
				intent.putExtra("money", money);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	// 分类列表
	private class DialogListView03 extends BaseAdapter{

		@Override
		public int getCount() {
			// This is called only after getPeopleTypeList has filled peopleTypeEntities, since
			// that is when this adapter is created.
			return peopleTypeEntities.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entity, which is enough for the click listener
			// because it indexes peopleTypeEntities directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = View.inflate(YinYueJiaDetailActivity.this, R.layout.activity_xinlizixun_dialog_03_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.textView1);
			tv.setText(peopleTypeEntities.get(position).getTitle());
			return convertView;
		}
		
	}

	// listview Adapter
	private class ListAdapter extends BaseAdapter{
		private View topView;
		
		@Override
		public int getCount() {
			// Row 0 is the collection header and each track follows it. With no tracks the count
			// is 1, so the header is always shown.
			return entities == null ? 1 : entities.size() + 1;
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
			// Tag 0 marks the header view and tag 1 marks a track row. topView keeps the single
			// header instance so it can be handed back when a recycled view of the wrong kind
			// arrives at position 0.
			if (convertView == null) {
				if (position == 0) {
					topView = View.inflate(YinYueJiaDetailActivity.this, R.layout.activity_yinyuejia_detail_top, null);
					convertView = topView;
					convertView.setTag(0);
				} else {
					convertView = View.inflate(YinYueJiaDetailActivity.this, R.layout.fragment_zuixinyinyue_item, null);
					convertView.setTag(1);
				}
			} else {
				// When a recycled view is the wrong kind for this position, it is swapped.
				// Position 0 gets the stored header back, and any other position gets a freshly
				// inflated track row.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if (position == 0 && tag != 0) {
					convertView = topView;
					convertView.setTag(0);
				}
				if (position != 0 && tag != 1) {
					convertView = View.inflate(YinYueJiaDetailActivity.this, R.layout.fragment_zuixinyinyue_item, null);
					convertView.setTag(1);
				}
			}
			if (position == 0) {
				// The header always shows the collection title and content rendered as HTML. The
				// track-list section is hidden while entities is empty.
				TextView content = (TextView) topView.findViewById(R.id.tv_content);
				LinearLayout music_list = (LinearLayout) topView.findViewById(R.id.ll_music_list);
				if (entities == null || entities.size() == 0) {
					music_list.setVisibility(View.GONE);
				} else {
					music_list.setVisibility(View.VISIBLE);
				}
				content.setText(Html.fromHtml(yinYueJiaEntity.getTitle() + "<br>" + yinYueJiaEntity.getContent()));
			} else {
				TextView position_tv = (TextView) convertView.findViewById(R.id.tv_position);
				TextView musicName = (TextView) convertView.findViewById(R.id.tv_music_name);
				TextView peopleName = (TextView) convertView.findViewById(R.id.tv_people_name);
				TextView money = (TextView) convertView.findViewById(R.id.tv_money);
				TextView shopCar = (TextView) convertView.findViewById(R.id.tv_add_shopCar);
				TextView pay = (TextView) convertView.findViewById(R.id.tv_pay);
				
				// The row number equals the list position because the header takes position 0, so
				// the track data comes from position - 1. For example, position 1 shows "1" with
				// entities[0].
				position_tv.setText(String.valueOf(position));
				musicName.setText(entities.get(position - 1).getTitle());
				peopleName.setText(entities.get(position - 1).getClassifyName());
				money.setText("￥" + entities.get(position - 1).getMoney());

				// Fresh listeners are bound on every call, so a recycled row always acts on the
				// entity it currently shows.
				convertView.setOnClickListener(new ItemClickListener(position - 1));
				shopCar.setOnClickListener(new ShopCarClickListener(position - 1));
				pay.setOnClickListener(new PayClickListener(position - 1));
			}
			
			return convertView;
		}
		
	}
	private class ItemClickListener implements View.OnClickListener {
		private int position;

		public ItemClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(YinYueJiaDetailActivity.this, YinYueDetailActivity.class);
			// The tapped track is passed to the detail screen under the key "MUSIC".
			intent.putExtra("MUSIC", (Serializable) entities.get(position));
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}

	}
	private class ShopCarClickListener implements View.OnClickListener {
		private int position;
		
		public ShopCarClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			// Only a logged-in user in group "1" gets the purchase check. Logged-in users in other
			// groups get the VIP toast, and users who are not logged in go to the login screen.
			if (Common.currUser != null && Common.currUser.isLogin()) {
				if ("1".equals(Common.currUser.getGroupId())) {
					// Mode 2 tells IsGouMai to add the track to the cart when it is not yet
					// bought.
					new IsGouMai(position, 2).execute(String.valueOf(entities.get(position).getID()));
				} else {
					MyToast.show(YinYueJiaDetailActivity.this, "您已是VIP，进入音乐详情可直接听音乐！", Toast.LENGTH_SHORT);
				}
			} else {
				Intent intent = new Intent(YinYueJiaDetailActivity.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		}

	}
	private class PayClickListener implements View.OnClickListener {
		private int position;
		
		public PayClickListener(int position){
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			if (Common.currUser != null && Common.currUser.isLogin()) {
				if ("1".equals(Common.currUser.getGroupId())) {
					// Mode 1 tells IsGouMai to show the payment confirmation when the track is not
					// yet bought.
					new IsGouMai(position, 1).execute(String.valueOf(entities.get(position).getID()));
				} else {
					MyToast.show(YinYueJiaDetailActivity.this, "您已是VIP，进入音乐详情可直接听音乐！", Toast.LENGTH_SHORT);
				}
			} else {
				Intent intent = new Intent(YinYueJiaDetailActivity.this, LoginActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		}

	}
	
	// 0、音乐列表
	private class getList extends AsyncTask<String, String, String>{
		/**
		 * Set in onPreExecute when no network is open. doInBackground then skips the request and
		 * returns "network".
		 */
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private ArrayList<YinYueEntity> loaded = new ArrayList<YinYueEntity>();
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(YinYueJiaDetailActivity.this)) {
				flag = true;
			}
			// Only page-1 loads show the overlay and empty the list first, so a refresh or a
			// filter change replaces the rows instead of appending to them.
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
			String result;
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageIndex", String.valueOf(pageIndex));
				map.put("pageSize", String.valueOf(pageSize));
				// The collection ID comes from the entity passed in the intent, and type is added
				// only when a category has been picked.
				map.put("classId", String.valueOf(yinYueJiaEntity.getID()));
				if (type != -1) {
					map.put("type", String.valueOf(type));
				}
				try {
					String json = HttpTool.postHttp("AppApi/AppMusic/GetMusicList", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						JSONArray array = ob.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							// Rows are collected on the background thread and moved into the list
							// in onPostExecute, which tells the adapter through handler message 0.
							loaded.add(YinYueEntity.getInstance(array.getJSONObject(i)));
						}
						// The server's page count sets the limit for bottom pulls.
						pageTotal = ob.getInt("PageTotal");
						result = "y";
					} else {
						msg = ob.getString("Msg");
						result = "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "n";
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay runs only for page-1 loads, hence this check before stopping it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			entities.addAll(loaded);
			// A failed later page rolls pageIndex back so the next bottom pull asks for the same
			// page again. For example, a failed request for page 2 leaves pageIndex at 1, and the
			// next pull requests page 2.
			if (!"y".equals(result) && loaded.isEmpty() && pageIndex > 1) {
				pageIndex--;
			}
			// Posted after every load, including a failed one, so the adapter and header are in
			// place even when no tracks arrived.
			handler.sendEmptyMessage(0);
			if (NET_WORK.equals(result)) {
				MyToast.show(YinYueJiaDetailActivity.this, "当前网络不可用",Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {

			} else if ("n".equals(result)) {

			}
		}
	}
	
	// 1、是否购买
	private class IsGouMai extends AsyncTask<String, String, String>{
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * position is the track's index in entities. index is the mode, 1 for pay and 2 for cart.
		 * data holds the server's answer, where 0 is handled as not bought and 1 as already
		 * bought.
		 */
		private int position, index, data;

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
			if (!Utils.isOpenNetwork(YinYueJiaDetailActivity.this)) {
				flag = true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			String result;
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// Common.currUser was checked as non-null and logged in by the click listener that
				// started this task.
				map.put("userId", String.valueOf(Common.currUser.getID()));
				map.put("musicId", params[0]);
				try {
					String json = HttpTool.postHttp("AppApi/AppMusic/IsPayMusic", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						data = ob.getInt("Data");
						result = "y";
					} else {
						msg = ob.getString("Msg");
						result = "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "n";
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(YinYueJiaDetailActivity.this, "当前网络不可用",Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// Only an answer of 0 leads on to payment or the cart. An answer of 1 shows a
				// toast, and any other value does nothing.
				if (data == 0) {
					if (index == 1) {
						showAlertDialog(position);
					} else if (index == 2) {
						// The overlay text changes to the adding message, and handler message 1
						// stops the overlay before it opens the cart.
						common_progressbar.setVisibility(View.VISIBLE);
						common_progress_tv.setText("正在添加...");
						animationDrawable.start();
						YinYueEntity entity = entities.get(position);
						// A new cart always receives the track. An existing cart that already
						// holds the track skips the add and the save and goes straight to the cart
						// screen.
						if (Common.shopCar == null) {
							Common.shopCar = new ArrayList<YinYueEntity>();
						} else if (Common.shopCar.contains(entity)) {
							handler.sendEmptyMessage(1);
							return;
						}
						Common.shopCar.add(entity);
						YinYueEntity.saveToLocal(Common.shopCar);
						handler.sendEmptyMessage(1);
					}
				} else if (data == 1) {
					MyToast.show(YinYueJiaDetailActivity.this, "您已购买过该音乐，请去个人中心听音乐", Toast.LENGTH_SHORT);
				}
			} else if ("n".equals(result)) {
				MyToast.show(YinYueJiaDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	// 2、获取分类
	private class getPeopleTypeList extends AsyncTask<String, String, String>{
		private boolean flag;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(YinYueJiaDetailActivity.this)) {
				flag = true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			String result;
			if (flag) {
				result = NET_WORK;
			} else {
				HashMap<String, String> map = new HashMap<String, String>();
				// The category request always asks for type "3".
				map.put("type", "3");
				try {
					String json = HttpTool.postHttp("AppApi/Doctor/GetDoctorType", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if ("y".equals(status)) {
						// A missing or non-array Data is only logged, and then null is passed on
						// to getTypeList.
						JSONArray array = null;
						try {
							array = ob.getJSONArray("Data");
						} catch (Exception e) {
							e.printStackTrace();
						}
						peopleTypeEntities = DoctorTypeEntity.getTypeList(array);
						result = "y";
					} else {
						msg = ob.getString("Msg");
						result = "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = "n";
				}
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (NET_WORK.equals(result)) {
			} else if ("y".equals(result)) {
				// The dialog list gets its adapter only on success. After a failure or with no
				// network, the category dialog stays empty.
				dialogListView03.setAdapter(new DialogListView03());
			} else if ("n".equals(result)) {
				
			}
		}
	}
	
	// 0: 刷新列表；1: 进入购物车
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				// The first completed load creates the adapter and attaches it to the refreshable
				// ListView, and later loads only notify it.
				if (adapter == null) {
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				// Stops the adding overlay started in IsGouMai before the cart screen opens.
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				Intent intent = new Intent(YinYueJiaDetailActivity.this, ShopCarActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				break;
			}
		}
	};
}
