/*
 * Shows the cart list held in Common.shopCar, tracks which rows are chosen, and keeps a running
 * price total for them. The chosen rows can be deleted (and the list saved locally) or passed to
 * the payment screen. onCreate sets up the title bar and then the views; the select-all box starts
 * checked, which chooses every item. The shared state is choseEntity (chosen list positions) and
 * money. The select-all listener, each row's CheckedChange, the delete dialog and the payment
 * result all update them. List redraws go through handler messages 0 (refresh) and 1 (end the
 * delete progress, then refresh).
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.util.MyToast;

import java.math.BigDecimal;
import java.util.ArrayList;

public class ShopCarActivity extends Activity {

	private LinearLayout common_progressbar, no_data; // 进度提示
	private ImageView common_progress_iv // 加载图片
			, dock_left_iv; // 左侧图片
	private TextView common_progress_tv, // 进度文字提示
			dock_center_tv, // 中间标题
			dock_right_tv, // 右侧按钮
			gotoPay, all_money; // 去结算按钮

	private CheckBox all_chose; // 全选框

	private ListView listview; // 列表控件

	private ListViewAdapter adapter; // 列表适配器

	private AnimationDrawable animationDrawable; // 进度条动画

	/**
	 * Kept equal to the sum of the prices at the positions in choseEntity; each change to the
	 * chosen set adjusts it through addPrice.
	 */
	private double money = 0; // 需要支付金额
	/**
	 * Holds indexes into Common.shopCar, not entities; the contains checks in CheckedChange keep
	 * each position in it at most once.
	 */
	private ArrayList<Integer> choseEntity = new ArrayList<Integer>();; // 选中商品的位置集合

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gouwuche);
		initTitleBar();
		initView();
	}

	// 初始化标题栏
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);

		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("购物车");

		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setText("删除");
		dock_right_tv.setVisibility(View.VISIBLE);

	}

	// 初始化视图
	private void initView() {
		// 初始化进度条控件
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();

		// 去结算按钮
		gotoPay = (TextView) findViewById(R.id.tv_bottom_add_gouwuche);
		// 跳转结算页面
		gotoPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (choseEntity.size() == 0) {
					MyToast.show(ShopCarActivity.this, "请选择要购买的商品",
							Toast.LENGTH_SHORT);
				} else {
					Intent intent = new Intent(ShopCarActivity.this,
							OrderPaymentActivity.class);
					// The positions go as a Serializable ArrayList extra, alongside the total
					// computed here.
					intent.putExtra("chose", choseEntity);
					intent.putExtra("money", money);
					// Request code 66 is what onActivityResult matches before clearing the
					// selection.
					startActivityForResult(intent, 66);
					overridePendingTransition(R.anim.translate_in,
							R.anim.translate_out);
				}
			}
		});

		// 控制总金额
		all_money = (TextView) findViewById(R.id.tv_all_money);

		// 全选或取消全选
		all_chose = (CheckBox) findViewById(R.id.cb_all_chose);
		all_chose
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Starts from an empty selection and zero so that checking rebuilds the
						// total from scratch and unchecking leaves nothing chosen.
						choseEntity.clear();
						money = 0;
						if (isChecked && Common.shopCar != null) {
							for (int i = 0; i < Common.shopCar.size(); i++) {
								// Prices are strings parsed as doubles, so a non-numeric price
								// throws NumberFormatException. Sums are added as decimals, so 0.1 +
								// 0.2 shows as 0.3.
								money = addPrice(money, Common.shopCar.get(
										i).getMoney(), true);
								choseEntity.add(i);
							}
						}
						all_money.setText("合计：￥" + money);
						if (Common.shopCar != null) {
							// Only refreshes when the list exists, since the adapter's getCount
							// reads Common.shopCar directly.
							handler.sendEmptyMessage(0);
						}
					}
				});
		// When the box starts unchecked, this fires the listener above, so every item starts
		// chosen with its total shown. The refresh it posts runs after initView returns, by which
		// time listview has been assigned.
		all_chose.setChecked(true);

		// 初始化listview
		listview = (ListView) findViewById(R.id.gouowuche_listview);

		// 初始化数据控件
		no_data = (LinearLayout) findViewById(R.id.ll_no_data);

		// 判断购物车是否有数据
		if (Common.shopCar == null || Common.shopCar.size() == 0) {
			// 没数据显示提示
			no_data.setVisibility(View.VISIBLE);
		} else {
			// 有数据，初始化页面
			no_data.setVisibility(View.GONE);
			handler.sendEmptyMessage(0);
		}
	}

	// 跳转返回结果
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the pair 66 and 666 resets the selection and total and redraws the list; any other
		// result leaves them unchanged.
		if (requestCode == 66 && resultCode == 666) {
			handler.sendEmptyMessage(0);
			choseEntity.clear();
			money = 0;
			all_money.setText("合计：￥" + money);
		}

	}

	// 按十进制累加或扣减金额
	private static double addPrice(double total, String price, boolean add) {
		// Going through BigDecimal avoids binary rounding drift. For example, total 10.5 with
		// price "3.2" and add false gives 7.3.
		BigDecimal p = BigDecimal.valueOf(Double.parseDouble(price));
		BigDecimal t = BigDecimal.valueOf(total);
		return (add ? t.add(p) : t.subtract(p)).doubleValue();
	}

	// 左侧点击事件
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	// 右侧点击事件
	public void clickRight(View view) {
		showAlterDialog();
	}

	// 提示dialog
	private void showAlterDialog() {
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View v = View.inflate(this, R.layout.alert_dialog, null);
		TextView title = (TextView) v.findViewById(R.id.alert_dialog_title);
		TextView quxiao = (TextView) v.findViewById(R.id.alert_dialog_quxiao);
		TextView queren = (TextView) v.findViewById(R.id.alert_dialog_queding);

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
				// 显示等待页面
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在删除...");
				animationDrawable.start();
				// 开始删除选择数据
				ArrayList<YinYueEntity> list = new ArrayList<YinYueEntity>();
				for (int i = 0; i < choseEntity.size(); i++) {
					list.add(Common.shopCar.get(choseEntity.get(i)));
				}
				all_money.setText("合计：￥0.0");
				Common.shopCar.removeAll(list);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				money = 0;
				choseEntity.clear();

				// Persists the shortened list so the deletion survives beyond this screen.
				YinYueEntity.saveToLocal(Common.shopCar);
				// Keeps the progress animation on screen for one second before message 1 hides it
				// and redraws the list.
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		});

		dialog.setContentView(v);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return Common.shopCar.size();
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			if (convertView == null) {
				convertView = View.inflate(ShopCarActivity.this,
						R.layout.activity_gouwuche_item, null);
			}

			CheckBox isCheckBox = (CheckBox) convertView
					.findViewById(R.id.cb_chose);
			// The listener is attached before setChecked, so the setChecked below calls it too.
			// The contains guards in CheckedChange make that call a no-op when the box already
			// matches choseEntity, including on recycled rows.
			isCheckBox.setOnCheckedChangeListener(new CheckedChange(position));
			if (choseEntity.contains(position)) {
				isCheckBox.setChecked(true);
			} else {
				isCheckBox.setChecked(false);
			}

			TextView position_tv = (TextView) convertView
					.findViewById(R.id.tv_position);
			TextView music_name = (TextView) convertView
					.findViewById(R.id.tv_music_name);
			TextView music_people = (TextView) convertView
					.findViewById(R.id.tv_people_name);
			TextView music_money = (TextView) convertView
					.findViewById(R.id.tv_money);

			// Shows a 1-based row number.
			position_tv.setText((position + 1) + "");
			music_name.setText(Common.shopCar.get(position).getTitle());
			music_people.setText(Common.shopCar.get(position).getcTitle());
			music_money.setText("￥" + Common.shopCar.get(position).getMoney());
			// A fresh listener per bind makes a recycled row open the entity at its current
			// position.
			convertView.setOnClickListener(new ItemClickListener(position));

			return convertView;
		}

	}

	// 列表点击事件 进入详情
	private class ItemClickListener implements View.OnClickListener {

		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(ShopCarActivity.this,
					YinYueDetailActivity.class);
			// Passes the entity itself as an extra, so the detail screen receives a copy rather
			// than a position.
			intent.putExtra("MUSIC", Common.shopCar.get(position));
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in,
					R.anim.translate_out);
		}
	}

	// 列表选择事件 金钱计算加减
	private class CheckedChange implements CompoundButton.OnCheckedChangeListener {

		private int position;

		public CheckedChange(int position) {
			this.position = position;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			// When a box is set to the state it already has in choseEntity, the guards below
			// return early. This prevents adding or subtracting a price twice during list redraws.
			if (isChecked == true) {

				if (choseEntity.contains(position)) {
					return;
				}

				money = addPrice(money, Common.shopCar.get(position)
						.getMoney(), true);
				choseEntity.add(position);

			} else {

				if (!choseEntity.contains(position)) {
					return;
				}

				money = addPrice(money, Common.shopCar.get(position)
						.getMoney(), false);
				// The cast selects remove(Object), which removes the value. With chosen positions
				// [0, 3], remove(3) would instead try index 3 and throw.
				choseEntity.remove((Integer) position);
			}

			all_money.setText("合计：￥" + money);
		}
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 界面数据刷新
			case 0:
				// The adapter is created lazily on the first refresh and only notified afterwards.
				if (adapter == null) {
					adapter = new ListViewAdapter();
					listview.setAdapter(adapter);
				} else {
					adapter.notifyDataSetChanged();
				}
				// The empty-data panel follows the adapter's count, so it reappears after every
				// item is deleted.
				no_data.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				break;
			case 1:
				// Only hides the progress panel if the delete animation is still running; the list
				// is refreshed in either case.
				if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(0);
				break;
			default:
				break;
			}
		};
	};
}
