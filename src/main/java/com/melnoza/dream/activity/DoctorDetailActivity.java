/*
 * Shows one doctor's profile above a paged list of user comments, with follow/unfollow and four
 * service entry points. onCreate starts two background tasks back to back. getData fills the
 * shared entity, and getList builds the next pingLunEntities list and swaps it in on the UI
 * thread. Both end by posting message 0 to the handler, which creates ListAdapter on first use and
 * refreshes it afterwards. Because either task may finish first, the adapter's header row stays
 * empty until entity exists. AtterTask flips the follow state and fan count locally from the
 * server's message and redraws through the same handler message.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.DoctorDetailEntity;
import com.melnoza.dream.entity.PingLunEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.ImageTool;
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

public class DoctorDetailActivity extends Activity{
	/**
	 * Doctor id read from the "ID" extra, -1 when absent; sent as ID to the detail call, classId
	 * to the comment list, AttrId to the follow call and CaseId to the comment screen.
	 */
	private int ID;
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private ImageView common_progress_iv;
	private LinearLayout common_progressbar;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;

	/**
	 * Pull down reloads page 1; pull up loads the next page, see initView.
	 */
	private PullToRefreshListView pull_list_view;
	/**
	 * 评论数据
	 */
	private ArrayList<PingLunEntity> pingLunEntities;
	
	/**
	 * Null until the first message 0 arrives; the handler uses that to know whether the list still
	 * needs an adapter.
	 */
	private ListAdapter adapter;

	/**
	 * One-based page of comments last requested. getList reads it in the background, and
	 * onPostExecute steps it back when a later page fails, so it names the last page actually
	 * loaded.
	 */
	private int pageIndex = 1;
	private int pageSize = 5;
	/**
	 * Replaced from the server's PageTotal after each successful page; caps how far pulling up may
	 * advance pageIndex.
	 */
	private int pageTotal = 1;

	/**
	 * Assigned inside getData's doInBackground; views and click handlers read it only after
	 * message 0, and most of them assume it is non-null.
	 */
	private DoctorDetailEntity entity;

	
	DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Message 0 is the single repaint path used by all three tasks. The first one attaches a new
	 * ListAdapter to the list's inner ListView; later ones only notify it, so the header view and
	 * recycled rows survive.
	 */
	private Handler handler = new Handler(){
		@Override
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
			}
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xinlizixun_detail);
		initTitleBar();
		initView();
		// The two requests start back to back with no ordering between them; the adapter handles
		// comments arriving before the doctor and the reverse.
		new getData().execute();
		new getList().execute();
	}
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("心理咨询");
		// Read here rather than in onCreate, so it is already set before the tasks below are
		// created.
		ID = getIntent().getIntExtra("ID", -1);
	}
	private void initView() {
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Top pull restarts at page 1, and getList then replaces the whole list instead of
				// appending.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					// Example: pageTotal 3 and pageIndex 2 gives 3 <= 3, so page 3 is fetched; at
					// pageIndex 3 the check fails, a last-page toast shows and the refresh
					// indicator is closed by hand, since no task will close it.
					if (pageIndex + 1 <= pageTotal) {
						pageIndex++;
						new getList().execute();
					} else {
						MyToast.show(DoctorDetailActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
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
		
		// Avatar and comment images use default_head while loading, for an empty URI and on
		// failure. RGB_565 halves memory per pixel compared with ARGB_8888.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_head) // 设置图片下载期间显示的图片
				.showImageForEmptyUri(R.drawable.default_head) // 设置图片Uri为空或是错误的时候显示的图片
				.showImageOnFail(R.drawable.default_head) // 设置图片加载或解码过程中发生错误显示的图片
				.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
				.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)// 设置为RGB565比起默认的ARGB_8888要节省一半内存
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)// 优化内存的
				.build();
	}
	/**
	 * Loads one page of comments. The result string is "y", "n" or "network". The new list is kept
	 * in loaded and published only in onPostExecute, so the adapter never sees a list that is
	 * still being built.
	 */
	private class getList extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private boolean flag;
		private String NET_WORK = "network";
		private ArrayList<PingLunEntity> loaded;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the UI thread before the work starts; doInBackground then
			// returns "network" without any request.
			if (!Utils.isOpenNetwork(DoctorDetailActivity.this)) {
				flag = true;
			}
			// The full-screen spinner is shown only for page 1; later pages rely on the
			// pull-to-refresh footer.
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
			map.put("pageIndex", String.valueOf(pageIndex));
			map.put("pageSize", String.valueOf(pageSize));
			map.put("classId", String.valueOf(ID));
			// Types 1 selects the same comment kind that the comment button passes to
			// CommActivity.
			map.put("Types", "1");
			String json;
			try {
				json = HttpTool.postHttp("AppApi/AppComment/GetCommentList", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");

				if ("y".equals(status)) {
					JSONArray array = null;
					try {
						array = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Later pages append to a copy of the current list. Example: 5 comments shown,
					// page 2 returns 5 more, and loaded holds 10. Page 1 discards the old list
					// entirely.
					if (pageIndex != 1) {
						ArrayList<PingLunEntity> merged = new ArrayList<PingLunEntity>(pingLunEntities);
						merged.addAll(PingLunEntity.getPingLunList(array));
						loaded = merged;
					} else {
						loaded = PingLunEntity.getPingLunList(array);
					}
					// Read after the list is built; a missing PageTotal throws, is caught below
					// and turns the whole page into "n".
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
			// The spinner may have been started by getData too; whichever task ends first stops
			// and hides it.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			// Only success repaints. A server failure shows its message; a missing network shows
			// no message here, unlike getData.
			if ("y".equals(result)) {
				pingLunEntities = loaded;
				handler.sendEmptyMessage(0);
			} else if (pageIndex > 1) {
				pageIndex--;
			}
			if ("n".equals(result)) {
				MyToast.show(DoctorDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Also the back key's handler. When the detail has loaded and the doctor is not followed
	 * (IsAtter 0), it returns result code 100 with the caller's "position" extra, or -1 if that
	 * extra is missing. Otherwise no result is set.
	 */
	public void clickLeft(View view){
		if(entity != null && entity.getIsAtter() == 0){
			Intent intent = new Intent();
			intent.putExtra("position", getIntent().getIntExtra("position", -1));
			setResult(100, intent);
		}
		finish();
		this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	/**
	 * Sends the back key through clickLeft, so the result and the back transition apply there too.
	 */
	@Override
	public void onBackPressed() {
		clickLeft(null);
		super.onBackPressed();
	}
	
	/**
	 * Loads the doctor profile. The user id is sent only for a logged-in user, and the follow
	 * state comes from that response. Results are "y", "n" or "network"; only "y" repaints.
	 */
	private class getData extends AsyncTask<String, String, String> {
		private String msg = "加载失败";
		private boolean flag;
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(DoctorDetailActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("ID", String.valueOf(ID));
			if (Common.currUser != null && Common.currUser.isLogin() == true) {
				map.put("userId", String.valueOf(Common.currUser.getID()));
			}
			String json;
			try {
				json = HttpTool.postHttp("AppApi/Doctor/DoctorDetail", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray arrayA = null;
					JSONArray arrayB = null;
					// Note the crossed names: arrayA takes DataB and arrayB takes DataA, in that
					// order into getInstance. If DataB is missing, neither array is read. The
					// profile still builds from Data.
					try {
						arrayA = ob.getJSONArray("DataB");
						arrayB = ob.getJSONArray("DataA");
					} catch (Exception e) {
						e.printStackTrace();
					}
					entity = DoctorDetailEntity.getInstance(arrayA, arrayB, ob.getJSONObject("Data"));
					// The follow state is taken from the response's PageTotal field; 0 means not
					// followed, which clickLeft and the header rely on.
					entity.setIsAtter(ob.getInt("PageTotal"));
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Unlike getList, this task reports the missing network to the user.
			if (NET_WORK.equals(result)) {
				MyToast.show(DoctorDetailActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				handler.sendEmptyMessage(0);
			} else if ("n".equals(result)) {
				MyToast.show(DoctorDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Row 0 is the doctor header and the rows after it are comments, so comment i sits at position
	 * i + 1. Example: 3 comments gives 4 rows. A single topView instance is reused for the header.
	 */
	private class ListAdapter extends BaseAdapter{
		private View topView;
		@Override
		public int getCount() {
			// The header row counts even before any comments or profile load, so the list is never
			// empty.
			return pingLunEntities == null ? 1 : pingLunEntities.size() + 1;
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
			// View types are not declared to the list, so a recycled view can be of either kind.
			// Tag 0 marks the header and tag 1 a comment row; a mismatch is corrected below.
			if(convertView == null){
				if(position == 0){
					topView = View.inflate(DoctorDetailActivity.this, R.layout.activity_xinlizixun_detail_top, null);
					convertView = topView;
					convertView.setTag(0);
				}else{
					convertView = View.inflate(DoctorDetailActivity.this, R.layout.doctor_detail_item, null);
					convertView.setTag(1);
				}
			}else{
				// A comment row handed to position 0 is swapped for the kept topView; a header
				// handed to a comment position is replaced with a fresh comment row.
				int tag = Integer.valueOf(convertView.getTag().toString());
				if(position == 0 && tag != 0){
					convertView = topView;
					convertView.setTag(0);
				}
				if(position != 0 && tag != 1){
					convertView = View.inflate(DoctorDetailActivity.this, R.layout.doctor_detail_item, null);
					convertView.setTag(1);
				}
			}
			//顶部
			if(position == 0){
				// 医生详情尚未加载完成时先不填充顶部
				if(entity == null){
					return convertView;
				}
				// From here on, every header widget is looked up on topView, and listeners and
				// texts are set again on each call to getView.
				CircleImageView civ = (CircleImageView) topView.findViewById(R.id.civ_doctor_detail);
				TextView name = (TextView) topView.findViewById(R.id.tv_doctor_detail_name);
				TextView lable = (TextView) topView.findViewById(R.id.tv_doctor_detail_lable);
				TextView fans = (TextView) topView.findViewById(R.id.tv_doctor_detail_fans);
				TextView guanzhu = (TextView) topView.findViewById(R.id.tv_doctor_detail_attr);
				TextView tuijian = (TextView) topView.findViewById(R.id.tv_doctor_detail_tuijian);
				TextView fuwu = (TextView) topView.findViewById(R.id.tv_doctor_detail_fuwu);
				TextView zixun = (TextView) topView.findViewById(R.id.tv_doctor_detail_zixun);
				TextView summary = (TextView) topView.findViewById(R.id.tv_doctor_detail_summary);
				TextView pinglun = (TextView) topView.findViewById(R.id.pinglun);
				
				pinglun.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(DoctorDetailActivity.this, CommActivity.class);
						intent.putExtra("CaseId", ID);
						intent.putExtra("Types", 1);
						startActivity(intent);
						overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					}
				});
				
				GridView gridView = (GridView) topView.findViewById(R.id.gridView1);
				LinearLayout all_line = (LinearLayout) topView.findViewById(R.id.all_line);
				LinearLayout service_1 = (LinearLayout) topView.findViewById(R.id.ll_service_01);
				LinearLayout service_2 = (LinearLayout) topView.findViewById(R.id.ll_service_02);
				LinearLayout service_3 = (LinearLayout) topView.findViewById(R.id.ll_service_03);
				LinearLayout service_4 = (LinearLayout) topView.findViewById(R.id.ll_service_04);
				service_1.setOnClickListener(new ServiceClickListener(1));
				service_2.setOnClickListener(new ServiceClickListener(2));
				service_3.setOnClickListener(new ServiceClickListener(3));
				service_4.setOnClickListener(new ServiceClickListener(4));
				
				CircleImageView service_1_iv = (CircleImageView) topView.findViewById(R.id.iv01);
				CircleImageView service_2_iv = (CircleImageView) topView.findViewById(R.id.iv02);
				CircleImageView service_3_iv = (CircleImageView) topView.findViewById(R.id.iv03);
				CircleImageView service_4_iv = (CircleImageView) topView.findViewById(R.id.iv04);
				
				TextView service_1_name = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_01_name);
				TextView service_2_name = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_02_name);
				TextView service_3_name = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_03_name);
				TextView service_4_name = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_04_name);
				
				TextView service_1_money = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_01_money);
				TextView service_2_money = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_02_money);
				TextView service_3_money = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_03_money);
				TextView service_4_money = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_04_money);
				
				TextView service_1_count = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_01_count);
				TextView service_2_count = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_02_count);
				TextView service_3_count = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_03_count);
				TextView service_4_count = (TextView) topView.findViewById(R.id.tv_doctor_detail_service_04_count);
				
				// Exactly four services are expected, in the order online consult, second consult
				// type, phone booking and offline booking; index k fills slot k + 1.
				ArrayList<DoctorDetailEntity.Service> services = entity.getServices();
				// A disabled service shows its icon grayscaled and "not yet open" instead of a
				// price; an enabled one shows the price after a yuan sign.
				if(!services.get(0).isStatus()){
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_yisheng_detail_zixun);
					service_1_iv.setImageBitmap(ImageTool.toGrayscale(bitmap));
					service_1_money.setText("暂未开通");
				}else{
					service_1_money.setText("￥"+services.get(0).getMoney());
				}
				if(!services.get(1).isStatus()){
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_yisheng_detail_baomu);
					service_2_iv.setImageBitmap(ImageTool.toGrayscale(bitmap));
					service_2_money.setText("暂未开通");
				}else{
					service_2_money.setText("￥"+services.get(1).getMoney());
				}
				if(!services.get(2).isStatus()){
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_yisheng_detail_dianhua);
					service_3_iv.setImageBitmap(ImageTool.toGrayscale(bitmap));
					service_3_money.setText("暂未开通");
				}else{
					service_3_money.setText("￥"+services.get(2).getMoney());
				}
				if(!services.get(3).isStatus()){
					Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.activity_yisheng_detail_yuyue);
					service_4_iv.setImageBitmap(ImageTool.toGrayscale(bitmap));
					service_4_money.setText("暂未开通");
				}else{
					service_4_money.setText("￥"+services.get(3).getMoney());
				}
				
				service_1_name.setText(services.get(0).getName());
				service_2_name.setText(services.get(1).getName());
				service_3_name.setText(services.get(2).getName());
				service_4_name.setText(services.get(3).getName());
				
				service_1_count.setText(services.get(0).getYyCount()+"人购买");
				service_2_count.setText(services.get(1).getYyCount()+"人购买");
				service_3_count.setText(services.get(2).getYyCount()+"人购买");
				service_4_count.setText(services.get(3).getYyCount()+"人购买");
				
				// IsAtter 0 gives the blue "+follow" style; any other value gives the filled
				// "unfollow" style.
				if(entity.getIsAtter() == 0){
					guanzhu.setBackgroundResource(R.drawable.edittext_round_blue_background);
					guanzhu.setTextColor(getResources().getColor(R.color.common_black));
					guanzhu.setText("+关注");
				}else{
					guanzhu.setBackgroundResource(R.drawable.button_round_circle_background);
					guanzhu.setTextColor(getResources().getColor(R.color.common_whiter));
					guanzhu.setText("取消关注");
				}
				
				guanzhu.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Logged-out users go to the login screen and no follow request is sent,
						// so AtterTask always finds a current user.
						if (Common.currUser == null || Common.currUser.isLogin() == false) {
							Intent intent = new Intent(DoctorDetailActivity.this, LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
							return;
						}
						new AtterTask().execute();
					}
				});
				imageLoader.displayImage(Common.HOST + entity.getHeadImg(), civ, options);
				name.setText(entity.getName());
				lable.setText(entity.getDoctorLevel());
				fans.setText("粉丝"+entity.getFsSum());
				tuijian.setText(entity.getRed());
				fuwu.setText(entity.getHots());
				zixun.setText(entity.getSkill());
				
				// The profile text is rendered as HTML from the server.
				summary.setText(Html.fromHtml(entity.getContent()));
				
				ArrayList<String> zhuanchang = entity.getZhuanchang();
				int line;
				// Grid rows are the ceiling of tags / 3, 36dp each. Example: 7 tags gives 7 / 3 +
				// 1 = 3 rows, 108dp; 0 tags gives a zero-height area.
				if(zhuanchang.size() % 3 == 0){
					line = zhuanchang.size() / 3;
				}else{
					line = zhuanchang.size() / 3 + 1;
				}
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(DoctorDetailActivity.this, line * 36));
				all_line.setLayoutParams(lp);
				gridView.setAdapter(new ServerAdapter(zhuanchang));
				// The literal text "null" means no titles. Otherwise the text is split on "|": the
				// first part goes to the blue label and each later part overwrites the red label,
				// so the last part is shown. Example: "A|B|C" shows A in blue and C in red.
				if(!"null".equals(entity.getPosition())){
					String[] labels = entity.getPosition().split("\\|");
					for(int i = 0; i < labels.length; i++){
						if(i == 0){
							TextView blue_label = (TextView) topView.findViewById(R.id.blue_label);
							blue_label.setVisibility(View.VISIBLE);
							blue_label.setText(labels[i]);
						}else{
							TextView red_label = (TextView) topView.findViewById(R.id.red_label);
							red_label.setVisibility(View.VISIBLE);
							red_label.setText(labels[i]);
						}
					}
				}
			//其他评论
			}else{
				CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_pinglun);
				TextView name = (TextView) convertView.findViewById(R.id.tv_pinglun_name);
				TextView time = (TextView) convertView.findViewById(R.id.tv_pinglun_time);
				TextView content = (TextView) convertView.findViewById(R.id.tv_pinglun_content);
				
				imageLoader.displayImage(Common.HOST + pingLunEntities.get(position-1).getHeadPic(), civ, options);
				name.setText(pingLunEntities.get(position-1).getNickName());
				time.setText(pingLunEntities.get(position-1).getAddDate());

				// RepId 0 is a plain comment. Any other value shows the replied-to text as a blue
				// "reply:" prefix. Both texts are HTML-encoded before Html.fromHtml, so markup
				// inside them shows as plain text.
				if (pingLunEntities.get(position-1).getRepId() == 0) {
					content.setText(pingLunEntities.get(position-1).getContent());
				} else {// 回复
					content.setText(Html.fromHtml("<font color='#339eff'>回复：" + TextUtils.htmlEncode(pingLunEntities.get(position-1).getRepContent())
							+ "</font>" + TextUtils.htmlEncode(pingLunEntities.get(position-1).getContent())));
				}
			}
			return convertView;
		}
	}
	/**
	 * Fills the three-column tag grid, one TextView per tag string, reusing recycled cells.
	 */
	private class ServerAdapter extends BaseAdapter{
		private ArrayList<String> zhuanchang;
		public ServerAdapter(ArrayList<String> zhuanchang) {
			this.zhuanchang = zhuanchang;
		}
		@Override
		public int getCount() {
			return zhuanchang.size();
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
			if(convertView == null){
				convertView = View.inflate(DoctorDetailActivity.this, R.layout.activity_doctor_zhuancheng_item, null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv_doctor_detail_line1_01);
			tv.setText(zhuanchang.get(position));
			return convertView;
		}
		
	}
	/**
	 * The tag is 1 to 4 and picks service tag - 1. Slots 1 and 2 open the consult screen with the
	 * tag, service and whole doctor; slots 3 and 4 open booking screens with the service and
	 * doctor id. A disabled service ignores the click.
	 */
	private class ServiceClickListener implements View.OnClickListener{
		private int tag;
		public ServiceClickListener(int tag) {
			this.tag = tag;
		}
		@Override
		public void onClick(View v) {
			switch (tag) {
			case 1://在线咨询
				if(entity.getServices().get(0).isStatus()){
					Intent intent = new Intent(DoctorDetailActivity.this, ZiXunActivity.class);
					intent.putExtra("tag", tag);
					intent.putExtra("service", (Serializable) entity.getServices().get(0));
					intent.putExtra("doctor", entity);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
				break;
			case 2:
				if(entity.getServices().get(1).isStatus()){
					Intent intent = new Intent(DoctorDetailActivity.this, ZiXunActivity.class);
					intent.putExtra("tag", tag);
					intent.putExtra("service", (Serializable) entity.getServices().get(1));
					intent.putExtra("doctor", entity);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
				break;
			case 3://电话预约
				if(entity.getServices().get(2).isStatus()){
					Intent intent = new Intent(DoctorDetailActivity.this, DianHuaYuYue1Activity.class);
					intent.putExtra("service", (Serializable) entity.getServices().get(2));
					intent.putExtra("doctorId", entity.getID());
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
				break;
			case 4://线下预约
				if(entity.getServices().get(3).isStatus()){
					Intent intent = new Intent(DoctorDetailActivity.this, XianXiaYuYue1Activity.class);
					intent.putExtra("service", (Serializable) entity.getServices().get(3));
					intent.putExtra("doctorId", entity.getID());
					startActivity(intent);
					overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}
				break;
			}
		}
		
	}

	/**
	 * Toggles follow on the server. The returned message decides the new local state, not the
	 * button's current look.
	 */
	private class AtterTask extends AsyncTask<String, String, String> {
		private String msg = "关注失败";
		private boolean flag;
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(DoctorDetailActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// The click handler has already made sure a user is logged in, so getID is read
			// without a null check.
			map.put("UserId", String.valueOf(Common.currUser.getID()));
			map.put("AttrId", String.valueOf(ID));
			map.put("AttrType", "1");
			String json;
			try {
				json = HttpTool.postHttp("AppApi/AppAttention/AttentionOperat", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// Msg is kept for both outcomes; on success it is matched against two fixed texts
				// in onPostExecute.
				if ("y".equals(status)) {
					msg = ob.getString("Msg");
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
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(DoctorDetailActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// "关注成功" marks the doctor followed and adds one fan; "已取消关注" marks it unfollowed
				// and removes one. Any other success message changes nothing and only repaints.
				// The fan count is kept as text, so it is parsed, changed and turned back into
				// text; example "12" becomes "13".
				if("关注成功".equals(msg)){
					entity.setIsAtter(1);
					entity.setFsSum(Integer.parseInt(entity.getFsSum()) + 1+"");
				}else if("已取消关注".equals(msg)){
					entity.setIsAtter(0);
					entity.setFsSum(Integer.parseInt(entity.getFsSum()) - 1 +"");
				}
				// Redraws the header so the button style, its text and the fan count match the new
				// state.
				handler.sendEmptyMessage(0);
			} else if ("n".equals(result)) {
				MyToast.show(DoctorDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
