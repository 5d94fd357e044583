/*
 * Shows one community area: a header row with the area's picture, title, member count, today's
 * topic count and join and sign-in controls, followed by a paged pull-to-refresh list of posts.
 * onCreate loads the area detail first, and that task then starts the page-1 post load; joining,
 * signing in and returning from the publish screen all reset to page 1 and reload. Background
 * tasks post to the server through HttpTool, and their results are applied on the UI thread, where
 * the shared entities list and topEntity are updated and the adapter is created or notified
 * through the handler. Row, comment, share and image clicks open other screens, and two of them
 * use request codes whose results change the list.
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
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sharesdk.ShareModel;
import com.example.sharesdk.SharePopupWindow;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.SheQuDetailEnity;
import com.melnoza.dream.entity.SheQuEntity;
import com.melnoza.dream.entity.SheQuEntity.Image;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshBase.OnRefreshListener;
import com.melnoza.dream.refresh.PullToRefreshListView;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SheQuActivity extends Activity {
	private PullToRefreshListView pull_list_view;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	/**
	 * Frame animation of the shared loading view; every task starts it, and its isRunning() state
	 * decides whether onPostExecute hides the loading view.
	 */
	private AnimationDrawable animationDrawable;

	/**
	 * 1-based page last requested; onRefresh moves it before a load starts and getList steps it
	 * back when a later page fails.
	 */
	private int pageIndex = 1;
	private int pageSize = 10;
	/**
	 * Page count from the last successful list response; starting at 1 means only page 1 can be
	 * requested before any reply arrives.
	 */
	private int pageTotal = 1;
	
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private TextView dock_right_tv;
	
	private TypeEntity area;
	/**
	 * Area header data from getDetail; it stays null until that request succeeds, and until then
	 * the header row shows only the picture and title.
	 */
	private SheQuDetailEnity topEntity;
	private ListAdapter adapter;
	
	private SharePopupWindow share;
	
	/**
	 * Progress bar handed to the share popup; onStop and onResume hide it if it was left visible.
	 */
	private ProgressBar progressBar1;
	
	DisplayImageOptions options;
	 
    DisplayImageOptions faceoptions;
	
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Posts in display order; adapter row n > 0 shows entities[n-1], and every change to this list
	 * happens on the UI thread.
	 */
	private ArrayList<SheQuEntity> entities = new ArrayList<SheQuEntity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cuimian_shequ);
		initTitleBar();
		initView();
		// Only the header detail is requested here; its onPostExecute starts the first page of
		// posts, so the two requests run one after the other.
		new getDetail().execute();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText(getIntent().getStringExtra("title"));
		dock_right_tv = (TextView) findViewById(R.id.dock_right_tv);
		dock_right_tv.setText("发表");
		// Every request and the publish button use this area's ID, so the activity relies on being
		// started with this extra.
		area = (TypeEntity) getIntent().getSerializableExtra("area");
	}

	private void initView() {
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new OnRefreshListener() {

			@Override
			public void onRefresh() {
				// A pull from the top always restarts at page 1; a pull from the bottom asks for
				// the next page only while one is left. Example: with pageTotal 3 at page 3, 4 >
				// 3, so only the toast shows.
				if (pull_list_view.hasPullFromTop()) {
					pageIndex = 1;
					new getList().execute();
				} else {
					if (pageIndex + 1 <= pageTotal) {
						// The index is moved before the load so that getList sends the new page; a
						// failed load moves it back.
						pageIndex = pageIndex + 1;
						new getList().execute();
					} else {
						MyToast.show(SheQuActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						// No task runs on this path, so the refresh indicator is closed here
						// instead of in getList.
						pull_list_view.onRefreshComplete();
						return;
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		// Post and area images: the small default picture serves as stub, empty-URI and failure
		// image; RGB_565 uses two bytes per pixel, and IN_SAMPLE_INT decodes with an integer
		// sample size to shrink large images.
		options = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_img_small)
				.showImageForEmptyUri(R.drawable.default_img_small)
				.showImageOnFail(R.drawable.default_img_small).cacheInMemory(true)
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();

		 // Same settings as options but with the default head picture, used for avatars.
		 faceoptions = new DisplayImageOptions.Builder()
				.showStubImage(R.drawable.default_head)
				.showImageForEmptyUri(R.drawable.default_head)
				.showImageOnFail(R.drawable.default_head).cacheInMemory(true)
				.cacheOnDisc(true).cacheInMemory(true).cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
	}

	/** 返回 **/
	public void clickLeft(View view) {
		finish();
		// Uses the back slide pair, as onBackPressed does, so both ways of leaving look the same.
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	/** 进入发表信息页面 **/
	public void clickRight(View view) {
		// Request code 10 ties the publish screen to onActivityResult, which reloads everything
		// when that screen returns result code 100.
		Intent intent = new Intent(SheQuActivity.this, PublishMessageActiity.class);
		intent.putExtra("areaId", area.getID());
		startActivityForResult(intent, 10);
		overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
	}
	

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// After a publish (code 10, result 100) the page resets and getDetail runs, which reloads
		// the header and then page 1 of posts.
		if (requestCode == 10 && resultCode == 100) {
			pageIndex = 1;
			new getDetail().execute();
		}
		// The detail screen (code 20) returns 200 with the entity index that ItemClickListener
		// gave it; that row is removed locally and redrawn without a server reload.
		if (requestCode == 20 && resultCode == 200) {
			int p = data.getIntExtra("position", -1);
			if (p != -1) {
				entities.remove(p);
				handler.sendEmptyMessage(1);
			}
		}
	};


	/**
	 * Message 1 is the only redraw request: the first one creates the adapter and attaches it, and
	 * later ones notify it, so callers need not know whether the list has an adapter yet.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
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
	 * Row 0 is the area header built from area and topEntity; every later row shows one post, so
	 * row n maps to entities[n-1].
	 */
	private class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One extra row for the header, so the header still shows when there are no posts.
			return entities.size() + 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("null")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// Each inflated view is tagged 0 for the header layout or 1 for the post layout, and a
			// recycled view is reused only when its tag matches the row kind; otherwise a fresh
			// view of the right layout is inflated.
			if (convertView == null) {
				if(position==0){
					view = View.inflate(SheQuActivity.this, R.layout.activity_cuimian_shequ_item_top, null);
					view.setTag(0);
				}else{
					view = View.inflate(SheQuActivity.this, R.layout.fragment_shequ_item, null);
					view.setTag(1);
				}
			} else {
				// The tag was stored as an Integer and is read back through its string form.
				int tag = Integer.valueOf(convertView.getTag()+"");
				if(position==0&&tag!=0){
					view = View.inflate(SheQuActivity.this, R.layout.activity_cuimian_shequ_item_top, null);
					view.setTag(0);
				}else if(position!=0&&tag!=1){
					view = View.inflate(SheQuActivity.this, R.layout.fragment_shequ_item, null);
					view.setTag(1);
				}else{
					view = convertView;
				}
			}
			if(position!=0){
				// Listeners get position-1 so that they index entities directly.
				view.setOnClickListener(new ItemClickListener(position-1));
			CircleImageView head = null;
			TextView discover_item_title_tv = null;
			TextView discover_item_content_tv = null;
			TextView time = null;
			LinearLayout oneLine = null;
			LinearLayout twoLine = null;
			LinearLayout threeLine = null;
			TextView shequ = null;
			LinearLayout ll_pinglun = null;
			LinearLayout ll_fenxiang = null;
				ll_fenxiang = (LinearLayout) view.findViewById(R.id.ll_fenxiang);
				ll_fenxiang.setOnClickListener(new FenXiangClickListener(position-1));
				ll_pinglun = (LinearLayout) view.findViewById(R.id.ll_pinglun);
				ll_pinglun.setOnClickListener(new PingLunClickListener(position-1));
				head = (CircleImageView) view.findViewById(R.id.circleImageView);
				shequ = (TextView) view.findViewById(R.id.tv_shequ);
				discover_item_title_tv = (TextView) view.findViewById(R.id.discover_item_title_tv);
				discover_item_content_tv = (TextView) view.findViewById(R.id.discover_item_content_tv);
				time = (TextView) view.findViewById(R.id.tv_discover_fragment_item_time);
				oneLine = (LinearLayout) view.findViewById(R.id.ll_discover_fragment_item_oneline);
				twoLine = (LinearLayout) view.findViewById(R.id.ll_discover_fragment_item_twoline);
				threeLine = (LinearLayout) view.findViewById(R.id.ll_discover_fragment_item_threeline);
				// The nine image slots in order; the branches below fill slot i, or slot i+1 for
				// the four-image layout.
				int[] taguri = new int[] { R.id.iv_dicover_fragment_item_tag0,
					R.id.iv_dicover_fragment_item_tag1,
					R.id.iv_dicover_fragment_item_tag2,
					R.id.iv_dicover_fragment_item_tag3,
					R.id.iv_dicover_fragment_item_tag4,
					R.id.iv_dicover_fragment_item_tag5,
					R.id.iv_dicover_fragment_item_tag6,
					R.id.iv_dicover_fragment_item_tag7,
					R.id.iv_dicover_fragment_item_tag8 };
				ImageView[] tag = new ImageView[taguri.length];

			for (int i = 0; i < tag.length; i++) {
				tag[i] = (ImageView) view.findViewById(taguri[i]);
			}

			// The entity index is one less than the row because row 0 is the header.
			SheQuEntity entity = entities.get(position - 1);
			shequ.setText(entity.getAreaName());
			imageLoader.displayImage(Common.HOST + entity.getUserFace(), head,
					faceoptions);
			// substring(0, 3) keeps the first three characters and substring(7) keeps everything
			// from index 7, so an 11-character number shows as 3 characters, ****, then the last
			// 4.
			if (Utils.isMobileNO(entity.getUserName())) {
				// 手机号中间四位用 **** 隐藏
				discover_item_title_tv.setText(entity.getUserName().substring(0, 3) + "****" + entity.getUserName().substring(7));
			} else {
				discover_item_title_tv.setText(entity.getUserName());

			}
			LinearLayout ll_discover_content = (LinearLayout) view.findViewById(R.id.ll_discover_content);
			// Hides the whole content block when there is no text, so the block only takes space
			// when the post has text.
			if(TextUtils.isEmpty(entity.getContent())){
				ll_discover_content.setVisibility(View.GONE);
			}else{
				ll_discover_content.setVisibility(View.VISIBLE);
			}
			discover_item_content_tv.setText(entity.getContent());
			// 发布时间
			try {
				// The server time comes as yyyy-MM-dd HH:mm:ss, and Utils.getLastTime turns it,
				// together with the current time, into the shown time text; a parse failure only
				// logs and leaves the text view as it was.
				SimpleDateFormat sdf = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss");
				time.setText(Utils.getLastTime(sdf.parse(entity.getAddDate()), new Date()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			

			// All slots are hidden first because the view may be recycled from a row with a
			// different image count.
			for (int i = 0; i < tag.length; i++) {
				tag[i].setVisibility(View.GONE);
			}
			ArrayList<Image> images = entity.getImgList();
			if (images != null) {
				// One list shared by every image listener of this row; it keeps growing as the
				// loop runs, so by the time a click happens it holds every big-image URL of the
				// post.
				ArrayList<String> imgPath = new ArrayList<String>();
				for (int i = 0; i < images.size(); i++) {
					// Branches by total count, tested in order: 1, then 4, then 2 to 3, then 5 to
					// 6, then anything larger; only the four-image case puts image i in a
					// different slot.
					if (images.size() == 1) {
						oneLine.setVisibility(View.VISIBLE);
						tag[i].setVisibility(View.VISIBLE);
						imageLoader
								.displayImage(
										Common.HOST + images.get(i).getSmallImg(),
										tag[i], options);
						imgPath.add(Common.HOST + images.get(i).getBigImg());
						tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					} else if (images.size() == 4) {
						// 四张图按两行两列显示，跳过第一行的第三个位置
						oneLine.setVisibility(View.VISIBLE);
						twoLine.setVisibility(View.VISIBLE);
						// Example: images 0 and 1 go to slots 0 and 1, and images 2 and 3 go to
						// slots 3 and 4, so slot 2 stays hidden.
						if (i >= 2) {
							tag[i + 1].setVisibility(View.VISIBLE);
							imageLoader
									.displayImage(
											Common.HOST+ images.get(i).getSmallImg(),
											tag[i + 1],options);
							imgPath.add(Common.HOST+ images.get(i).getBigImg());
							tag[i+1].setOnClickListener(new ImgOnClickListener(imgPath));
						} else {
							tag[i].setVisibility(View.VISIBLE);
							imageLoader
									.displayImage(
											Common.HOST+ images.get(i).getSmallImg(),
											tag[i],options);
							imgPath.add(Common.HOST+ images.get(i).getBigImg());
							tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
						}
					} else if (images.size() <= 3) {
						oneLine.setVisibility(View.VISIBLE);
						tag[i].setVisibility(View.VISIBLE);
						imageLoader
								.displayImage(
										Common.HOST+ images.get(i).getSmallImg(),
										tag[i],options);
						imgPath.add(Common.HOST+ images.get(i).getBigImg());
						tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					} else if (images.size() > 3 && images.size() <= 6) {
						oneLine.setVisibility(View.VISIBLE);
						twoLine.setVisibility(View.VISIBLE);
						tag[i].setVisibility(View.VISIBLE);
						imageLoader
								.displayImage(
										Common.HOST + images.get(i).getSmallImg(),
										tag[i], options);
						imgPath.add(Common.HOST + images.get(i).getBigImg());
						tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					} else {
						oneLine.setVisibility(View.VISIBLE);
						twoLine.setVisibility(View.VISIBLE);
						threeLine.setVisibility(View.VISIBLE);
						tag[i].setVisibility(View.VISIBLE);
						imageLoader
								.displayImage(
										Common.HOST + images.get(i).getSmallImg(),
										tag[i], options);
						imgPath.add(Common.HOST + images.get(i).getBigImg());
						tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					}
				}
			}
			}else{
				ImageView iv = (ImageView) view.findViewById(R.id.iv);
				TextView  name = (TextView) view.findViewById(R.id.name);
				TextView  renshu = (TextView) view.findViewById(R.id.rensu);
				TextView  huati = (TextView) view.findViewById(R.id.huati);
				TextView  jiaru = (TextView) view.findViewById(R.id.in);
				TextView  qiandao = (TextView) view.findViewById(R.id.qiandao);
				// The area picture and title come from the intent extra, so they show even before
				// topEntity arrives.
				imageLoader.displayImage(Common.HOST+area.getImgUrl(), iv,options);
				name.setText(area.getTitle());
				// Without detail data, the counts and buttons keep their inflated state.
				if (topEntity == null) {
					return view;
				}
				renshu.setText("成员"+topEntity.getRCount());
				huati.setText("今日话题"+topEntity.getDaySayCount());
				// IsJiaRu 0 means the user has not joined: the join label shows, and both the
				// publish button in the title bar and the sign-in button are hidden.
				if(topEntity.getIsJiaRu()==0){
					jiaru.setText("加入");
					dock_right_tv.setVisibility(View.INVISIBLE);
					qiandao.setVisibility(View.INVISIBLE);
				}else{
					jiaru.setText("退出");
					dock_right_tv.setVisibility(View.VISIBLE);
					qiandao.setVisibility(View.VISIBLE);
					// IsQianDao 0 leaves sign-in clickable; any other value shows the signed-in
					// label and turns clicks off.
					if(topEntity.getIsQianDao()==0){
						qiandao.setText("签到");
						qiandao.setClickable(true);
						qiandao.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// Sign-in sends Common.currUser's ID, so without a logged-in user
								// the login screen opens instead.
								if (Common.currUser == null
										|| !Common.currUser.isLogin()) {
									Intent intent = new Intent(SheQuActivity.this,
											LoginActivity.class);
									startActivity(intent);
									overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
								} else {
									new qiandao().execute();
								}
							}
						});
					}else{
						qiandao.setText("已签到");
						qiandao.setClickable(false);
					}
				}
				// The same button joins or leaves; jiaru's result handler flips IsJiaRu from its
				// value at that time.
				jiaru.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (Common.currUser == null
								|| !Common.currUser.isLogin()) {
							Intent intent = new Intent(SheQuActivity.this,
									LoginActivity.class);
							startActivity(intent);
							overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
						} else {
							new jiaru().execute();
						}
					}
				});
			}
			return view;
		}

	}
	
	/**
	 * Sign-in task: posts user and area to the attendance endpoint; on success it adds 5 to the
	 * stored point count, saves the user locally, marks topEntity as signed in and reloads page 1.
	 */
	private class qiandao extends AsyncTask<String, String, String> {

		private boolean flag = false;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			// Network is checked on the UI thread here; the flag makes doInBackground return the
			// network marker without sending a request.
			if (!Utils.isOpenNetwork(SheQuActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId",Common.currUser.getID() + "");
			map.put("areaId", area.getID() + "");
			try {
				String json = HttpTool.postHttp("AppApi/Say/Attendance", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					// Points are kept as a string, so the value is parsed, raised by 5 and turned
					// back into text before saving.
					Common.currUser.setPoint((Integer.parseInt(Common.currUser.getPoint())+5)+"");
					UserEntity.saveToLocal(Common.currUser);
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Any status other than y, or any exception, ends here; msg keeps the default failure
			// text unless the server sent its own.
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// execute() runs getList's onPreExecute before it returns, so the page-1 load has
			// already shown the loading view when the lines below stop the animation and hide it.
			pageIndex = 1;
			new getList().execute();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(SheQuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// Marks the header as signed in locally so that it redraws at once, without
				// waiting for getDetail.
				topEntity.setIsQianDao(1);
				handler.sendEmptyMessage(1);
			} else if ("n".equals(result)) {
				MyToast.show(SheQuActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	
	/**
	 * Join and leave task: one endpoint serves both, and on success the header's membership flag
	 * and member count are toggled locally.
	 */
	private class jiaru extends AsyncTask<String, String, String> {

		private boolean flag = false;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(SheQuActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId",Common.currUser.getID() + "");
			map.put("areaId", area.getID() + "");
			try {
				String json = HttpTool.postHttp("AppApi/Say/AppendArea", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			pageIndex = 1;
			new getList().execute();
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(SheQuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				// Toggles from the current local state: joining sets IsJiaRu to 1 and adds one
				// member, and leaving sets it to 0 and removes one; for example, RCount 12 becomes
				// 13 on joining.
				if(topEntity.getIsJiaRu()==0){
					topEntity.setIsJiaRu(1);
					// A non-member's header has IsQianDao -1; a new member has not signed in yet.
					topEntity.setIsQianDao(0);
					topEntity.setRCount(topEntity.getRCount()+1);
				}else{
					topEntity.setIsJiaRu(0);
					topEntity.setRCount(topEntity.getRCount()-1);
				}
				handler.sendEmptyMessage(1);
			} else if ("n".equals(result)) {
				MyToast.show(SheQuActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Header loader: fetches the area's member data and always chains into the page-1 post load,
	 * whatever its own result.
	 */
	private class getDetail extends AsyncTask<String, String, String> {

		private boolean flag = false;
		private String msg = "加载失败";
		private String NET_WORK = "network";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(SheQuActivity.this)) {
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// Users who are not logged in still get the header; the user ID is added only when
			// someone is logged in.
			if (Common.currUser != null && Common.currUser.isLogin()) {
				map.put("userId", Common.currUser.getID() + "");
			}
			map.put("areaId", area.getID() + "");
			try {
				String json = HttpTool.postHttp("AppApi/Say/AreaUsers", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONObject object  = ob.getJSONObject("Data");
					// topEntity is assigned on the background thread, and getView reads it after
					// the handler message.
					topEntity = SheQuDetailEnity.getInstance(object);
					return "y";
				} else {
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Here the loading view is hidden before getList starts, so getList's own page-1
			// onPreExecute shows it again for the list request.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			new getList().execute();
			if (NET_WORK.equals(result)) {
				MyToast.show(SheQuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {
				handler.sendEmptyMessage(1);
			} else if ("n".equals(result)) {
				MyToast.show(SheQuActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}

	/**
	 * Loads one page of posts for the current pageIndex into its own list and merges that list
	 * into entities only on the UI thread.
	 */
	private class getList extends AsyncTask<String, String, String> {

		private boolean flag = false;
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Per-task buffer, so the background thread never touches entities; it stays empty when
		 * the request fails.
		 */
		private ArrayList<SheQuEntity> loaded = new ArrayList<SheQuEntity>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(SheQuActivity.this)) {
				flag = true;
			}
			// Only a page-1 load shows the full-screen loading view (and replaces the list when it
			// succeeds); later pages append to what is already there.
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
			map.put("areaId", area.getID() + "");
			map.put("pageSize", pageSize + "");
			map.put("pageIndex", pageIndex + "");
			try {
				String json = HttpTool.postHttp("AppApi/Say/SelectSayData", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = ob.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(SheQuEntity.getInstance(array.getJSONObject(i)));
					}
					// pageTotal changes only on success, so a failure keeps the last known total.
					pageTotal = ob.getInt("PageTotal");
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

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The rows change on the UI thread and the list hears of it at once, so a layout never
			// sees a count the adapter has not announced.
			if (pageIndex == 1 && "y".equals(result)) {
				// A successful first page replaces the list; a failed first page keeps the old
				// rows, because loaded is empty.
				entities.clear();
			}
			// A failed later page steps pageIndex back. Example: moving from page 2 to page 3
			// fails, so pageIndex returns to 2 and the next pull asks for page 3 again.
			if (pageIndex > 1 && !"y".equals(result)) {
				pageIndex = pageIndex - 1;
			}
			// Appending after the clear covers both cases: on page 1 the list becomes exactly this
			// page, and on later pages the new page is added at the end.
			entities.addAll(loaded);
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
			// On the first load the adapter is still null, and only this message creates and
			// attaches it.
			handler.sendEmptyMessage(1);
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			// Closes the pull indicator for loads started by onRefresh; loads started elsewhere
			// have no indicator to close.
			if (pull_list_view.isRefreshing()) {
				pull_list_view.onRefreshComplete();
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(SheQuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * Opens the comment screen for the post at entities[position], passing its say ID and the
	 * fixed Types value 3.
	 */
	private class PingLunClickListener implements OnClickListener {

		private int position;

		public PingLunClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SheQuActivity.this, CommActivity.class);
			intent.putExtra("CaseId", entities.get(position).getSayId());
			intent.putExtra("Types", 3);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	//分享
	private class FenXiangClickListener implements OnClickListener {

		private int position;

		public FenXiangClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			 // The share content is the same for every row: an image path, text, title and URL
			 // from Common. The popup is anchored at the bottom centre of the main view.
			 share = new SharePopupWindow(SheQuActivity.this, progressBar1);
				ShareModel model = new ShareModel();
				model.setImageUrl(Common.HOST+"/lib/img/icon.png");
				model.setText(Common.ShareText);
				model.setTitle("美梦在线");
				model.setUrl(Common.ShareURL);
				share.initShareParams(model);
				share.showShareWindow();
				share.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0);
		}
	}
	
	/** 跳转到SheQuListDetailActivity */
	private class ItemClickListener implements OnClickListener {

		private int position;

		public ItemClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			Intent intent = new Intent(SheQuActivity.this,
					SheQuListDetailActivity.class);
			// The entity and its index go to the detail screen; request code 20 makes
			// onActivityResult remove that index when the screen returns 200.
			intent.putExtra("entity", entities.get(position));
			intent.putExtra("position", position);
			startActivityForResult(intent, 20);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}

	/** 查看大图 */
	private class ImgOnClickListener implements OnClickListener {
		private ArrayList<String> imgPath;

		public ImgOnClickListener(ArrayList<String> imgPath) {
			this.imgPath = imgPath;
		}

		@Override
		public void onClick(View v) {
			// The clicked view's tag is read as a slot index. With four images, tags above 1 are
			// shifted down by one to undo the skipped slot in getView, so slot 3 opens image 2 and
			// slot 4 opens image 3.
			int tag = Integer.parseInt(v.getTag().toString());
			// The viewer takes its images, start index and save option from static fields in
			// Common, so these are filled before it starts.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imgPath.size(); i++) {
				Common.imageToSeeList.add(imgPath.get(i));
			}
			if (imgPath.size() == 4) {
				if (tag > 1) {
					Common.selectIndex = tag - 1;
				} else {
					Common.selectIndex = tag;
				}
			} else {
				Common.selectIndex = tag;
			}
			Common.imageToSeeIshowSave = true;
			Intent intent = new Intent(SheQuActivity.this, ImageToSeeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
		// Hides the share popup's progress bar whenever the screen stops, so it is not left
		// showing.
		if (progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE) {
			progressBar1.setVisibility(View.GONE);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// The same check on return covers a bar that became visible while the screen was away.
		if (progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE) {
			progressBar1.setVisibility(View.GONE);
		}
	
	}


}
