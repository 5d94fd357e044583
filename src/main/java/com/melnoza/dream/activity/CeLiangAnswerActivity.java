/*
 * Shows a test result screen with three link rows and three paged lists of people, each list
 * loaded from the same server endpoint. onCreate wires the views, then starts one background task
 * per list. Each task fills a private buffer off the main thread and appends it to its shared list
 * in onPostExecute. It then posts a message whose code (0, 1 or 2) tells the handler to attach or
 * refresh the matching adapter. Three radio buttons act as tabs that show one list panel at a
 * time, and tapping a row opens a detail screen keyed by that row's ID.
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.XinLiZiXunListEntity;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most members come in three copies (suffix 0, 1, 2 or 1, 2, 3), one per list, so a change to one
 * list's loading or display usually has to be repeated in the other two.
 */
public class CeLiangAnswerActivity extends Activity {
	
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private PullToRefreshListView pull_list_view0;
	private PullToRefreshListView pull_list_view1;
	private PullToRefreshListView pull_list_view2;
	/**
	 * Read once from the launching intent in initTitleBar and reused by the three link URLs and by
	 * every list request.
	 */
	private String pid;
	
	/**
	 * Sent as the score query parameter of the result page URL; it is 0 when the intent carries no
	 * NUMBER extra.
	 */
	private int number;
	
	private LinearLayout jieguo;
	private LinearLayout jiejuecelue;
	private LinearLayout yanzhanyuedu;
	
	private RadioButton title_01;
	private RadioButton title_02;
	private RadioButton title_03;
	
	/**
	 * Panels wrapping the three lists; ll1 to ll3 map to layout ids ll0 to ll2, and only one is
	 * VISIBLE at a time.
	 */
	private LinearLayout ll1;
	private LinearLayout ll2;
	private LinearLayout ll3;
	
	/**
	 * One loading overlay shared by all three lists; any task that starts on page 1 shows it, and
	 * the first task to finish while the animation runs hides it.
	 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	private ListAdapter0 adapter0;
	private ListAdapter1 adapter1;
	private ListAdapter2 adapter2;

	/**
	 * Page counters for list 0: the index is 1-based and is the page the next request asks for,
	 * and the total comes from the last successful response's PageTotal.
	 */
	private int page0index = 1;
	private int page0size = 10;
	/**
	 * Starts at 1 so no bottom pull can load more until a response has set the real total.
	 */
	private int page0total = 1;
	
	private int page1index = 1;
	private int page1size = 10;
	private int page1total = 1;
	
	private int page2index = 1;
	private int page2size = 10;
	private int page2total = 1;
	
	/**
	 * Only changed on the main thread, in onPreExecute (clear) and onPostExecute (addAll), so the
	 * adapters never see a list that a background thread is changing.
	 */
	private ArrayList<XinLiZiXunListEntity> entities0 = new ArrayList<XinLiZiXunListEntity>();
	private ArrayList<XinLiZiXunListEntity> entities1 = new ArrayList<XinLiZiXunListEntity>();
	private ArrayList<XinLiZiXunListEntity> entities2 = new ArrayList<XinLiZiXunListEntity>();
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	/**
	 * Built in initView and used by every adapter's displayImage call, so it must exist before any
	 * list row is bound.
	 */
	DisplayImageOptions options;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_celiang_answer);
		// Order matters: initTitleBar sets pid and initView sets the overlay and list views, and
		// the tasks started next read all of these.
		initTitleBar();
		initView();
		// The three lists load independently; each one's success or failure touches only its own
		// list, counters and adapter, apart from the shared overlay.
		new ExpertListTask0().execute();
		new ExpertListTask1().execute();
		new ExpertListTask2().execute();
	}
	
	

	/**
	 * 
	 * 初始化顶部
	 */
	private void initTitleBar()
	{
		dock_left_iv = (ImageView) this.findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) this.findViewById(R.id.dock_center_tv);
		
		dock_center_tv.setText("测试结果");
		
		pid = this.getIntent().getStringExtra("PID");
		number = this.getIntent().getIntExtra("NUMBER", 0);
		jieguo = (LinearLayout) this.findViewById(R.id.jieguo);
		jiejuecelue = (LinearLayout) this.findViewById(R.id.jiejuecelue);
		yanzhanyuedu = (LinearLayout) this.findViewById(R.id.yanzhenyuedu);
		// The three link rows differ only in title and URL: the first builds a result URL with the
		// score, the other two use type 1 and type 2 on the index path.
		jieguo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CeLiangAnswerActivity.this,WebViewContantTitleActivity.class);
				intent.putExtra("title", "测评结果");
				intent.putExtra("url", Common.HOST+"/QuArticle/Result/"+pid+"?type=3&score="+number);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		jiejuecelue.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CeLiangAnswerActivity.this,WebViewContantTitleActivity.class);
				intent.putExtra("title", "解决策略");
				intent.putExtra("url", Common.HOST+"/QuArticle/index/"+pid+"?type=1");
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		yanzhanyuedu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(CeLiangAnswerActivity.this,WebViewContantTitleActivity.class);
				intent.putExtra("title", "延展阅读");
				intent.putExtra("url", Common.HOST+"/QuArticle/index/"+pid+"?type=2");
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
	}
	
	private void initView()
	{
		  // Looks up the shared overlay, starts the three panels with only the first visible, and
		  // installs pull handlers, image options and tab listeners.
		  common_progressbar = (LinearLayout) this.findViewById(R.id.common_progressbar);
		  common_progress_iv = (ImageView) this.findViewById(R.id.common_progress_iv);
		  common_progress_tv = (TextView) this.findViewById(R.id.common_progress_tv);
		  common_progress_iv.setBackgroundResource(R.anim.loading_image); ;
		  // The background must be set from the animation resource first, or this cast would not
		  // yield an AnimationDrawable.
		  animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		  ll1 = (LinearLayout) this.findViewById(R.id.ll0);
		  ll2 = (LinearLayout) this.findViewById(R.id.ll1);
		  ll3 = (LinearLayout) this.findViewById(R.id.ll2);
		  ll1.setVisibility(View.VISIBLE);
		  ll2.setVisibility(View.GONE);
		  ll3.setVisibility(View.GONE);
		  pull_list_view0 = (PullToRefreshListView) this.findViewById(R.id.pull_list_view_0);
		  pull_list_view1 = (PullToRefreshListView) this.findViewById(R.id.pull_list_view_1);
		  pull_list_view2 = (PullToRefreshListView) this.findViewById(R.id.pull_list_view_2);
		  pull_list_view0.setOnRefreshListener(new OnRefreshListener() {

			  @Override
			  public void onRefresh() {
				// A pull from the top reloads from page 1, which also clears the list in
				// onPreExecute; a pull from the bottom asks for the next page.
				if (pull_list_view0.hasPullFromTop()) {
					page0index = 1;
					new ExpertListTask0().execute();
				}else {
					// 加载更多
					if(page0index+1<=page0total)
					{
						// The index moves forward before the request; onPostExecute moves it back
						// if the load fails. Example: index 2, total 3, so page 3 is requested; on
						// failure the index returns to 2.
						page0index++;
						new ExpertListTask0().execute();
					}else {
						MyToast.show(CeLiangAnswerActivity.this, "已经是最后一页", android.widget.Toast.LENGTH_SHORT);
						// No task runs on this path, so the pull indicator has to be closed here
						// or it would keep spinning.
						pull_list_view0.onRefreshComplete();
					}
				}		
			  }
		  });
		  pull_list_view1.setOnRefreshListener(new OnRefreshListener() {

			  @Override
			  public void onRefresh() {
				if (pull_list_view1.hasPullFromTop()) {
					page1index = 1;
					new ExpertListTask1().execute();
				}else {
					// 加载更多
					if(page1index+1<=page1total)
					{
						page1index++;
						new ExpertListTask1().execute();
					}else {
						MyToast.show(CeLiangAnswerActivity.this, "已经是最后一页", android.widget.Toast.LENGTH_SHORT);
						pull_list_view1.onRefreshComplete();
					}
				}		
			  }
		  });
		  pull_list_view2.setOnRefreshListener(new OnRefreshListener() {

			  @Override
			  public void onRefresh() {
				if (pull_list_view2.hasPullFromTop()) {
					page2index = 1;
					new ExpertListTask2().execute();
				}else {
					// 加载更多
					if(page2index+1<=page2total)
					{
						page2index++;
						new ExpertListTask2().execute();
					}else {
						MyToast.show(CeLiangAnswerActivity.this, "已经是最后一页", android.widget.Toast.LENGTH_SHORT);
						pull_list_view2.onRefreshComplete();
					}
				}		
			  }
		  });
		  // Every failure case falls back to the same small default image; decoded bitmaps use
		  // RGB_565 and are cached in memory and on disc.
		  options = new DisplayImageOptions.Builder()
	      .showStubImage(R.drawable.default_img_small)          // 设置图片下载期间显示的图片
	      .showImageForEmptyUri(R.drawable.default_img_small)  // 设置图片Uri为空或是错误的时候显示的图片
	      .showImageOnFail(R.drawable.default_img_small)       // 设置图片加载或解码过程中发生错误显示的图片
	      .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
	      .cacheInMemory(true)                        // 设置下载的图片是否缓存在内存中
	      .cacheOnDisc(true)                          // 设置下载的图片是否缓存在SD卡中
	      .bitmapConfig(Bitmap.Config.RGB_565)        // 设置图片的解码类型
	      .imageScaleType(ImageScaleType.IN_SAMPLE_INT) //设置图片的缩放方式。
	      .build();
	      
	      
          title_01 = (RadioButton) this.findViewById(R.id.tv_fragment_shouye_title01);
          title_02 = (RadioButton) this.findViewById(R.id.tv_fragment_shouye_title02);
          title_03 = (RadioButton) this.findViewById(R.id.tv_fragment_shouye_title03);
          // Each tab listener only acts when its button becomes checked. Unchecking the other two
          // calls their listeners with false, which do nothing, so this does not recurse.
          title_01.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					title_01.setTextColor(getResources().getColor(R.color.common_whiter));
					// The buttons are unchecked by hand, so the tab code does not rely on any
					// RadioGroup.
					title_02.setChecked(false);
					title_03.setChecked(false);
					title_02.setTextColor(getResources().getColor(R.color.common_black));
					title_03.setTextColor(getResources().getColor(R.color.common_black));
					ll1.setVisibility(View.VISIBLE);
					ll2.setVisibility(View.GONE);
					ll3.setVisibility(View.GONE);
				}
				
			}
		});
          title_02.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					title_02.setTextColor(getResources().getColor(R.color.common_whiter));
					title_01.setChecked(false);
					title_03.setChecked(false);
					title_01.setTextColor(getResources().getColor(R.color.common_black));
					title_03.setTextColor(getResources().getColor(R.color.common_black));
					ll2.setVisibility(View.VISIBLE);
					ll1.setVisibility(View.GONE);
					ll3.setVisibility(View.GONE);
				}
				
			}
		});
          title_03.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					title_03.setTextColor(getResources().getColor(R.color.common_whiter));
					title_01.setChecked(false);
					title_02.setChecked(false);
					title_01.setTextColor(getResources().getColor(R.color.common_black));
					title_02.setTextColor(getResources().getColor(R.color.common_black));
					ll3.setVisibility(View.VISIBLE);
					ll1.setVisibility(View.GONE);
					ll2.setVisibility(View.GONE);
				}
				
			}
		});
	      
	}
	
	/**
	 * Created as a field of the activity, so it is bound to the main thread's looper and
	 * handleMessage runs on the UI thread. The what code picks the list. The first message for a
	 * list creates its adapter and attaches it, and later messages only refresh it.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// Adapters are created lazily here, so every task's adapter checks must allow for
				// null until its first onPostExecute has run.
				if (adapter0==null) {
					adapter0 = new ListAdapter0();
					pull_list_view0.getRefreshableView().setAdapter(adapter0);
				}else {
					adapter0.notifyDataSetChanged();
				}
				break;
			case 1:
				if (adapter1==null) {
					adapter1 = new ListAdapter1();
					pull_list_view1.getRefreshableView().setAdapter(adapter1);
				}else {
					adapter1.notifyDataSetChanged();
				}
				break;
			case 2:
				if (adapter2==null) {
					adapter2 = new ListAdapter2();
					pull_list_view2.getRefreshableView().setAdapter(adapter2);
				}else {
					adapter2.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		};
	};
	
	
	/**
	 *
	 * 顶部导航栏左侧返回按钮点击事件
	 *
	 * @param v
	 */
	public void clickLeft(View v)
	{
		// Closes the screen with the reverse slide animation; the back key also reaches here
		// through onBackPressed.
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}
	
	/**
	 * Loads one page of list 0. The instance holds its own result buffer and error message, so a
	 * new instance is created for each request.
	 */
	private class ExpertListTask0 extends AsyncTask<String, String, String>
	{
		/**
		 * Set on the UI thread in onPreExecute when Utils.isOpenNetwork reports no network;
		 * doInBackground then returns at once without a request.
		 */
		private boolean flag;
		/**
		 * Filled off the main thread and handed to entities0 only after a successful parse, so a
		 * failed or partial parse leaves the visible list as it was.
		 */
		private ArrayList<XinLiZiXunListEntity> loaded = new ArrayList<XinLiZiXunListEntity>();
		/**
		 * Default toast text for failures with no server message, such as an exception while
		 * posting or parsing.
		 */
		private  String msg = "加载失败";
		private  String NET_WORK = "network";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CeLiangAnswerActivity.this)) {
				flag = true;
			}
			// Only a first-page load shows the overlay and clears the list, so loading more keeps
			// the rows already shown.
			if (page0index==1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				// The clear is followed by notify so the list view does not keep showing rows that
				// are gone.
				entities0.clear();
				if (adapter0 != null) {
					adapter0.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected String doInBackground(String... params) {
			// The result strings are "y" for success, "network" when there is no connection, and
			// "n" for anything else.
			String result = "n";
			
			if (flag) {
				return NET_WORK;
			}
			
			// The request carries pid, type and the page to load. Page 1 clears the list first;
			// a bottom pull asks for the next page while one exists.
			Map<String ,String > map = new HashMap<String, String>();
			map.put("pid", pid);
			// The three tasks differ only in this type value ("zj", "xlzxs", "cms") and in which
			// list, page counters and handler code they use.
			map.put("type", "zj");
			map.put("pageIndex", page0index + "");
			try {
				// The JSON must hold Status; when Status is "y" it must also hold Data and
				// PageTotal, otherwise Msg. A missing key or invalid JSON throws, is caught below,
				// and the result stays "n".
				String json = HttpTool.postHttp("AppApi/XlTest/GetTopExpert", map);
				LogUtil.i(json);
				JSONObject object = new JSONObject(json);
				String status = object.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = object.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(XinLiZiXunListEntity.getInstance(array.getJSONObject(i)));
					}
					// Only a successful response updates the total; after a failure the earlier
					// total still limits loading more.
					page0total = object.getInt("PageTotal");
					result = "y";
					return result;
				}else {
					// Keeps the server's Msg for the failure toast in onPostExecute.
					msg = object.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {
				// Runs on the main thread, so the shared list only changes here and in
				// onPreExecute.
				entities0.addAll(loaded);
				if (adapter0 != null) {
					adapter0.notifyDataSetChanged();
				}
			}
			// Sent on every result, including failures, so the adapter is attached even when the
			// first load fails and the list stays empty.
			handler.sendEmptyMessage(0);
			 // Stops the shared overlay; because it is checked only through isRunning, one list
			 // finishing also hides the overlay for lists still loading.
			 if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view0.isRefreshing()) {
				pull_list_view0.onRefreshComplete();
			}
			// Undoes the increment made by a bottom pull when that page failed. Page 1 is never
			// decremented, so the index stays at least 1.
			if (!"y".equals(result) && page0index > 1) {
				page0index--;
			}
			// A network failure gets its own toast below; any other failure shows the server Msg
			// or the default text.
			if (!NET_WORK.equals(result) && !"y".equals(result)) {
				MyToast.show(CeLiangAnswerActivity.this, msg, android.widget.Toast.LENGTH_SHORT);
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(CeLiangAnswerActivity.this, "当前网络不可用", android.widget.Toast.LENGTH_SHORT);
			}else if("y".equals(result))
			{
				
			}else {
				
			}
		}
	}
	
	
	/**
	 * Same steps as the list 0 task, applied to list 1, its page counters and handler code 1.
	 */
	private class ExpertListTask1 extends AsyncTask<String, String, String>
		{
			private boolean flag;
			private ArrayList<XinLiZiXunListEntity> loaded = new ArrayList<XinLiZiXunListEntity>();
			private  String msg = "加载失败";
			private  String NET_WORK = "network";
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				if (!Utils.isOpenNetwork(CeLiangAnswerActivity.this)) {
					flag = true;
				}
				if (page1index==1) {
					common_progressbar.setVisibility(View.VISIBLE);
					common_progress_tv.setText("正在加载...");
					animationDrawable.start();
					entities1.clear();
					if (adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				}
			}
			@Override
			protected String doInBackground(String... params) {
				String result = "n";
				
				if (flag) {
					return NET_WORK;
				}
				
				Map<String ,String > map = new HashMap<String, String>();
				map.put("pid", pid);
				map.put("type", "xlzxs");
				map.put("pageIndex", page1index + "");
				try {
					String json = HttpTool.postHttp("AppApi/XlTest/GetTopExpert", map);
					LogUtil.i(json);
					JSONObject object = new JSONObject(json);
					String status = object.getString("Status");
					if ("y".equals(status)) {
						JSONArray array = object.getJSONArray("Data");
						for (int i = 0; i < array.length(); i++) {
							loaded.add(XinLiZiXunListEntity.getInstance(array.getJSONObject(i)));
						}
						page1total = object.getInt("PageTotal");
						result = "y";
						return result;
					}else {
						msg = object.getString("Msg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				if ("y".equals(result)) {
					entities1.addAll(loaded);
					if (adapter1 != null) {
						adapter1.notifyDataSetChanged();
					}
				}
				handler.sendEmptyMessage(1);
				 if (animationDrawable.isRunning()) {
					animationDrawable.stop();
					common_progressbar.setVisibility(View.GONE);
				}
				if (pull_list_view1.isRefreshing()) {
					pull_list_view1.onRefreshComplete();
				}
				// The failed-page rollback works as in the list 0 task: index 3 becomes 2 again,
				// and index 1 is left alone.
				if (!"y".equals(result) && page1index > 1) {
					page1index--;
				}
				// This if-else chain gives the same toasts as the two checks in the list 0 task:
				// one toast for no network and the Msg for other failures.
				if (NET_WORK.equals(result)) {
					MyToast.show(CeLiangAnswerActivity.this, "当前网络不可用", android.widget.Toast.LENGTH_SHORT);
				}else if("y".equals(result))
				{
					
				}else {
					MyToast.show(CeLiangAnswerActivity.this, msg, android.widget.Toast.LENGTH_SHORT);
				}
			}
		}
	/**
	 * Same steps as the list 0 task, applied to list 2, its page counters and handler code 2.
	 */
	private class ExpertListTask2 extends AsyncTask<String, String, String>
	{
		private boolean flag;
		private ArrayList<XinLiZiXunListEntity> loaded = new ArrayList<XinLiZiXunListEntity>();
		private  String msg = "加载失败";
		private  String NET_WORK = "network";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (!Utils.isOpenNetwork(CeLiangAnswerActivity.this)) {
				flag = true;
			}
			if (page2index==1) {
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities2.clear();
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			}
		}
		@Override
		protected String doInBackground(String... params) {
			String result = "n";
			
			if (flag) {
				return NET_WORK;
			}
			
			Map<String ,String > map = new HashMap<String, String>();
			map.put("pid", pid);
			map.put("type", "cms");
			map.put("pageIndex", page2index + "");
			try {
				String json = HttpTool.postHttp("AppApi/XlTest/GetTopExpert", map);
				LogUtil.i(json);
				JSONObject object = new JSONObject(json);
				String status = object.getString("Status");
				if ("y".equals(status)) {
					JSONArray array = object.getJSONArray("Data");
					for (int i = 0; i < array.length(); i++) {
						loaded.add(XinLiZiXunListEntity.getInstance(array.getJSONObject(i)));
					}
					page2total = object.getInt("PageTotal");
					result = "y";
					return result;
				}else {
					msg = object.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if ("y".equals(result)) {
				entities2.addAll(loaded);
				if (adapter2 != null) {
					adapter2.notifyDataSetChanged();
				}
			}
			handler.sendEmptyMessage(2);
			 if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if (pull_list_view2.isRefreshing()) {
				pull_list_view2.onRefreshComplete();
			}
			// Restores list 2's page index after a failed load so the next bottom pull asks for
			// the same page again.
			if (!"y".equals(result) && page2index > 1) {
				page2index--;
			}
			if (NET_WORK.equals(result)) {
				MyToast.show(CeLiangAnswerActivity.this, "当前网络不可用", android.widget.Toast.LENGTH_SHORT);
			}else if("y".equals(result))
			{
				
			}else {
				MyToast.show(CeLiangAnswerActivity.this, msg, android.widget.Toast.LENGTH_SHORT);
			}
		}
	}
	
	
	/**
	 * Binds list 0 rows; the row count follows entities0 directly, so any change to it needs a
	 * notify before the view redraws.
	 */
	private class ListAdapter0 extends BaseAdapter
	{

		@Override
		public int getCount() {
			return entities0.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the entity; row data is read straight from entities0 in
			// getView and in ItemClickListener.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// New rows inflate the shared item layout once and keep their child views in a
			// ViewHolder tag, which recycled rows reuse.
			if (convertView==null) {
				convertView = View.inflate(CeLiangAnswerActivity.this, R.layout.activity_xinlizixun_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView) convertView.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_summary);
				convertView.setTag(holder);
			}
			// A new listener is set on every bind because recycled views move between positions,
			// and each listener carries its row position and list number.
			convertView.setOnClickListener(new ItemClickListener(position, 0));
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// Image paths are appended to Common.HOST; the loader shows the default image while it
			// loads and when it fails.
			imageLoader.displayImage(Common.HOST+entities0.get(position).getHeadImg(), holder.civ, options);
			holder.name.setText(entities0.get(position).getName());
			holder.zhiwei.setText(entities0.get(position).getDoctorLevel());
			holder.summary.setText(entities0.get(position).getSummary());
			return convertView;
		}
		
	}
	
	/**
	 * Same as ListAdapter0 but reads entities1 and tags clicks with list number 1.
	 */
	private class ListAdapter1 extends BaseAdapter
	{

		@Override
		public int getCount() {
			return entities1.size();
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
			if (convertView==null) {
				convertView = View.inflate(CeLiangAnswerActivity.this, R.layout.activity_xinlizixun_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView) convertView.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_summary);
				convertView.setTag(holder);
			}
			convertView.setOnClickListener(new ItemClickListener(position, 1));
			ViewHolder holder = (ViewHolder) convertView.getTag();
			imageLoader.displayImage(Common.HOST+entities1.get(position).getHeadImg(), holder.civ, options);
			holder.name.setText(entities1.get(position).getName());
			holder.zhiwei.setText(entities1.get(position).getDoctorLevel());
			holder.summary.setText(entities1.get(position).getSummary());
			return convertView;
		}
		
	}
	
	/**
	 * Same as ListAdapter0 but reads entities2 and tags clicks with list number 2.
	 */
	private class ListAdapter2 extends BaseAdapter
	{

		@Override
		public int getCount() {
			return entities2.size();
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
			if (convertView==null) {
				convertView = View.inflate(CeLiangAnswerActivity.this, R.layout.activity_xinlizixun_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.civ = (CircleImageView) convertView.findViewById(R.id.civ_activity_xinlizixun);
				holder.name = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_name);
				holder.zhiwei = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_zhiwei);
				holder.summary = (TextView) convertView.findViewById(R.id.tv_activity_xinlizixun_summary);
				convertView.setTag(holder);
			}
			convertView.setOnClickListener(new ItemClickListener(position, 2));
			ViewHolder holder = (ViewHolder) convertView.getTag();
			imageLoader.displayImage(Common.HOST+entities2.get(position).getHeadImg(), holder.civ, options);
			holder.name.setText(entities2.get(position).getName());
			holder.zhiwei.setText(entities2.get(position).getDoctorLevel());
			holder.summary.setText(entities2.get(position).getSummary());
			return convertView;
		}
		
	}
	
	
	/**
	 * One holder type serves all three adapters because they inflate the same item layout.
	 */
	private class ViewHolder
	{
		 CircleImageView civ;
		 TextView name;
		 TextView zhiwei;
		 TextView summary;
	}
	
	/**
	 * Captures the position and list number at bind time and looks up the entity only on click, so
	 * it sees the list as it is at that moment.
	 */
	private class ItemClickListener implements OnClickListener
	{

		private int position;
		private int index;
		
		public ItemClickListener(int position,int index)
		{
			this.position = position;
			this.index = index;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(CeLiangAnswerActivity.this, DoctorDetailActivity.class);
			// The list number picks which list's ID to pass; any other number starts the detail
			// screen without an ID extra.
			if (index==0) {
				intent.putExtra("ID", entities0.get(position).getID());
			}else if(index==1){
				intent.putExtra("ID", entities1.get(position).getID());
			}else if(index==2){
				intent.putExtra("ID", entities2.get(position).getID());
			}
			// Starts the detail screen with the forward slide animation used by the other
			// navigation in this activity.
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
		
	}
}
