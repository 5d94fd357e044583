/*
 * Shows the shopping cart held in Common.shopCar2 as a list and keeps track of which row positions
 * are chosen. It also keeps a running total rounded to cents, and lets the user delete the chosen
 * rows or pass them to the payment screen. The select-all checkbox rebuilds the choice and the
 * total from scratch, while each row's checkbox and its minus and plus views adjust them one step
 * at a time. List refreshes go through the handler: message 0 creates or refreshes the adapter and
 * shows the empty view when there are no rows, and message 1 ends the deletion spinner before
 * posting 0.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangPinDetailEntity;
import com.melnoza.dream.util.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;

public class ShangChengShopCarActivity extends Activity {
	private ImageView dock_left_iv,common_progress_iv;
	private TextView dock_center_tv,dock_right_tv,gotoPay,common_progress_tv;
	private ListView listview;
	private CheckBox all_chose;
	private LinearLayout no_data,common_progressbar;
	private TextView all_money;
	/**
	 * Sum of price times count over the chosen rows, rounded to two decimals after each change; it
	 * is sent to the payment screen as the money extra.
	 */
	private double money = 0;
	/**
	 * Positions in Common.shopCar2 of the chosen rows. Each step that adds or removes a position
	 * also moves money by that row's amount, so the two must change together.
	 */
	private ArrayList<Integer> choseEntity = new ArrayList<Integer>();
	private ListViewAdapter adapter;
	private AnimationDrawable animationDrawable;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The adapter is built on the first refresh; later refreshes only redraw the rows
				// from the current list.
				if(adapter == null){
					adapter = new ListViewAdapter();
					listview.setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				no_data.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
				break;
			case 1:
				// Hides the spinner only if the delete animation is still running, then does a
				// normal refresh by posting message 0.
				if(animationDrawable.isRunning()){
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(0);
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shangcheng_gouwuche);
		initTitleBar();
		initView();
	}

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

	private void initView() {
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The loading animation is the view's background, so it is fetched back as an
		// AnimationDrawable to start and stop it later.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		no_data = (LinearLayout) findViewById(R.id.ll_no_data);
		listview = (ListView) findViewById(R.id.gouowuche_listview); 
		listview.setFocusable(false); 
		listview.setFocusableInTouchMode(false); 
		
		gotoPay = (TextView) findViewById(R.id.tv_bottom_add_gouwuche);
		gotoPay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With nothing chosen there is nothing to pay for. Otherwise the chosen positions
				// and the total go to the payment screen under request code 10, which
				// onActivityResult checks.
				if(choseEntity.size() == 0){
					MyToast.show(ShangChengShopCarActivity.this, "请选择要购买的商品", Toast.LENGTH_SHORT);
				}else{
					Intent intent  = new Intent(ShangChengShopCarActivity.this,ShangChengOrderPaymentActivity.class);
					intent.putExtra("chose", choseEntity);
					intent.putExtra("money", money);
					startActivityForResult(intent, 10);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
			}
		});
		
		all_money = (TextView) findViewById(R.id.tv_all_money);
		all_chose= (CheckBox) findViewById(R.id.cb_all_chose);
		all_chose.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Starts from empty either way: unchecking leaves no choice and a zero total,
				// while checking re-adds every row. Example: rows priced "2.5" x "2" and "1.2" x
				// "3" give 5.0 + 3.6 = 8.6.
				choseEntity.clear();
				money = 0;
				if(isChecked && Common.shopCar2 != null){
					for(int i = 0; i < Common.shopCar2.size(); i++){
						money += Double.parseDouble(Common.shopCar2.get(i).getPrice()) * Integer.parseInt(Common.shopCar2.get(i).getCount());
						choseEntity.add(i);
					}
				}
				// Rounds to cents, e.g. 3.999 gives Math.round(399.9) = 400, then 4.0. Message 0
				// then redraws the rows so each checkbox matches choseEntity.
				money = Math.round(money * 100) / 100.0;
				all_money.setText("合计：￥" + money);
				handler.sendEmptyMessage(0);
			}
		});
		// Checks every row on open; the listener above fires only if this call changes the box's
		// state.
		all_chose.setChecked(true);
		
		// 初始化DisplayImageOptions对象
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_img_small)
			.showImageForEmptyUri(R.drawable.default_img_small)
			.showImageOnFail(R.drawable.default_img_small)
			.cacheOnDisc(true).cacheInMemory(true)
			.cacheOnDisc(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
			.build();
		
		if(Common.shopCar2 == null || Common.shopCar2.size() == 0){
			no_data.setVisibility(View.VISIBLE);
		}else{
			no_data.setVisibility(View.GONE);
			handler.sendEmptyMessage(0);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Result code 100 from the payment screen opened with request 10 ends the cart as well.
		// Any other result keeps it open, and onResume recomputes it.
		if(requestCode == 10 && resultCode == 100){
			//关闭自己
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshes rows on return, since the cart list is shared through Common. A placed order has
		// taken its goods out of it, so the choice and total are computed again by the 全选 listener.
		all_chose.setChecked(false);
		// Calling setChecked(true) alone would not notify when the box is already checked. The
		// false step clears the choice and total first, and this step rebuilds them over all rows.
		all_chose.setChecked(true);
	}

	public void clickLeft(View view){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	public void clickRight(View v){
		showAlterDialog();
	}
	
	private void showAlterDialog(){
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.alert_dialog_queding);
		title.setText("确认要删除吗？");
		
		queren.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在删除...");
				animationDrawable.start();
				
				// Entries are gathered by position before removal, because removing by index one
				// at a time would shift the later positions held in choseEntity.
				ArrayList<ShangPinDetailEntity> list = new ArrayList<ShangPinDetailEntity>();
				for(int i = 0; i < choseEntity.size(); i++){
					list.add(Common.shopCar2.get(choseEntity.get(i)));
				}
				Common.shopCar2.removeAll(list);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				money = 0;
				choseEntity.clear();
				all_money.setText("合计：￥0.0");
				// The trimmed list is written out through saveToLocal. The spinner is then held
				// for a second by the delayed message 1.
				ShangPinDetailEntity.saveToLocal(Common.shopCar2);
				handler.sendEmptyMessageDelayed(1, 1000);
			}
		});
		quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}
		
	private class ListViewAdapter extends BaseAdapter{
		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView,ViewGroup view) {
			// Rows are recycled: a reused convertView keeps its old listeners and values, so every
			// field and listener below is set again for this position.
			if(null == convertView){
				convertView = View.inflate(ShangChengShopCarActivity.this, R.layout.activity_shangcheng_gouwuche_item, null);
			}
			TextView jian = (TextView) convertView.findViewById(R.id.textView2);
			TextView jia= (TextView) convertView.findViewById(R.id.textView4);
			EditText num_et= (EditText) convertView.findViewById(R.id.edittext3);
			// TYPE_NULL keeps the keyboard from editing the count, so the count changes only
			// through the minus and plus views.
			num_et.setInputType(InputType.TYPE_NULL);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_activity_shangcheng_item);
			TextView name = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_name);
			TextView summary = (TextView) convertView.findViewById(R.id.tv_summary);
			TextView num_tv = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_item_dizhi);
			TextView yuanjia = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_yuanjia);
			TextView xianjia = (TextView) convertView.findViewById(R.id.tv_activity_shangcheng_money);
			
			CheckBox item_cb = (CheckBox) convertView.findViewById(R.id.cb_item);
			// The new listener is attached before setChecked, so the callback it triggers belongs
			// to this row. Because the state then matches choseEntity, CheckedChange returns early
			// and the total is not counted twice.
			item_cb.setOnCheckedChangeListener(new CheckedChange(position));
			if(choseEntity.contains(position)){
				item_cb.setChecked(true);
			}else{
				item_cb.setChecked(false);
			}
			jian.setOnClickListener(new ReductionClickListener(num_et, position));
			jia.setOnClickListener(new AddClickListener(num_et, position));
			num_et.setText(Common.shopCar2.get(position).getCount());
			
			// The image path is joined to Common.HOST. The options give the placeholder for
			// loading, empty or failed URIs and cache images in memory and on disc.
			imageLoader.displayImage(Common.HOST+Common.shopCar2.get(position).getGoodsImage(), iv, options);
			name.setText(Common.shopCar2.get(position).getGoodsName());
			summary.setText(Common.shopCar2.get(position).getSubTitle());
			num_tv.setText("数量"+Common.shopCar2.get(position).getSoldNum());
			yuanjia.setText("原价：￥"+Common.shopCar2.get(position).getOriginalPrice());
			xianjia.setText("现价：￥"+Common.shopCar2.get(position).getPrice());
			
			return convertView;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		@Override
		public Object getItem(int position) {
			return position;
		}
		@Override
		public int getCount() {
			// A null cart counts as no rows, which the handler turns into the empty view.
			return Common.shopCar2 == null ? 0 : Common.shopCar2.size();
		}
	}
	
	//减的点击事件方法
	private class ReductionClickListener implements View.OnClickListener{
		private EditText num_et;
		private int position;
		
		public ReductionClickListener(EditText num_et, int position){
			this.num_et = num_et;
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			String num = num_et.getText().toString();
			if(!TextUtils.isEmpty(num)){
				int number = Integer.parseInt(num);
				// The count never goes below 1: at 1 the text is reset to "1", and neither the
				// stored count nor the total changes.
				if( number - 1 < 1){
					num_et.setText("1");
				}else{
					num_et.setText((number - 1)+"");
					Common.shopCar2.get(position).setCount(num_et.getText().toString());
					//让光标显示在文本的后面
					num_et.setSelection(num_et.getText().length());
					//计算总价
					if(choseEntity.contains(position)){
						// One unit fewer takes one unit price off the total, but only when the row
						// is chosen; e.g. 29.7 with price 9.9 becomes 19.8.
						money -= Double.parseDouble(Common.shopCar2.get(position).getPrice());
						money = Math.round(money * 100) / 100.0;
						all_money.setText("合计：￥" + money);
					}
				}
			}
		}
	}
	//加的点击事件方法
	private class AddClickListener implements View.OnClickListener{
		private EditText num_et;
		private int position;
		
		public AddClickListener(EditText num_et, int position){
			this.num_et = num_et;
			this.position = position;
		}
		
		@Override
		public void onClick(View v) {
			String num = num_et.getText().toString();
			// An empty field starts at 1; otherwise the count goes up by one. The new count is
			// then written back to the cart entry.
			if(TextUtils.isEmpty(num)){
				num_et.setText("1");
			}else{
				int number = Integer.parseInt(num);
				num_et.setText((number + 1)+"");
			}
			Common.shopCar2.get(position).setCount(num_et.getText().toString());
			//让光标显示在文本的后面
			num_et.setSelection(num_et.getText().length());
			//计算总价
			if(choseEntity.contains(position)){
				// A chosen row adds one unit price. For example, 19.8 + 9.9 yields
				// 29.700000000000003 in double, and rounding turns it back into 29.7.
				money += Double.parseDouble(Common.shopCar2.get(position).getPrice());
				money = Math.round(money * 100) / 100.0;
				all_money.setText("合计：￥" + money);
			}
		}
	}
	
	private class EditTextChangeListener implements TextWatcher{
		private int position;
		
		public EditTextChangeListener(int position){
			this.position = position;
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Only non-empty text is stored as the row's count, after which message 0 redraws the
			// list.
			if(s != null &&!TextUtils.isEmpty(s.toString())){
				Common.shopCar2.get(position).setCount(s.toString());
				handler.sendEmptyMessage(0);
			}
		}
	}
		
	private class CheckedChange implements OnCheckedChangeListener{
		private int position;
		
		public CheckedChange(int position){
			this.position = position;
		}
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The choseEntity guards make this callback repeatable. Checking a chosen row or
			// unchecking an unchosen one changes nothing, so binding rows in getView does not
			// shift the total.
			if(isChecked){
				if(choseEntity.contains(position)){
					return;
				}else{
					// A newly chosen row adds its price times its count, e.g. "4.5" x "2" adds
					// 9.0.
					money += Double.parseDouble(Common.shopCar2.get(position).getPrice()) * Integer.parseInt(Common.shopCar2.get(position).getCount());
					choseEntity.add(position);
				}
			}else{
				if(choseEntity.contains(position)){
					money -= Double.parseDouble(Common.shopCar2.get(position).getPrice()) * Integer.parseInt(Common.shopCar2.get(position).getCount());
					// Integer.valueOf makes remove drop the value position rather than the element
					// at that index.
					choseEntity.remove(Integer.valueOf(position));
				}else{
					return;
				}
			}
			money = Math.round(money * 100) / 100.0;
			all_money.setText("合计：￥" + money);
		}
		
	}
}
