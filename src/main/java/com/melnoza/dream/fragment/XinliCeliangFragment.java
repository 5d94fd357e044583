/*
 * Shows two switchable tabs, each with an auto-rotating banner carousel above a grid of test
 * entries, all loaded from the server. onActivityCreated first binds the views, then starts four
 * AsyncTasks: two fill the banner lists and two fill the grid lists. Each task posts a form in the
 * background, appends parsed entries to its own shared list, and on the UI thread either builds
 * pager pages and indicator dots or sizes and binds a grid. A Handler advances each carousel every
 * 3000 ms while isLoop is true, and onDestroy clears it. Tab taps swap the visible container and
 * slide an indicator bar by half the screen width.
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
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.QuWeiPingCeActivity;
import com.melnoza.dream.activity.TitleWebViewActivity;
import com.melnoza.dream.activity.ZhuanYeCeLiangActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.HomeLoopEntity;
import com.melnoza.dream.ui.MyViewPager;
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

/**
 * 首页-心理测量页面
 */
public class XinliCeliangFragment extends Fragment{
	/**
	 * Inflated in onCreateView; every lookup in initView goes through it, so initView can only run
	 * after onCreateView.
	 */
	private View rootView;
	private TextView zhuanye_tv;
	private TextView quwei_tv;
	private LinearLayout zhuanyepingce_ll;
	private LinearLayout quweipingce_ll;
	private MyViewPager viewPager2;
	private MyViewPager viewPager1;
	private RadioGroup loop_ll1;
	private RadioGroup loop_ll2;
	private View square_slider;
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	/**
	 * Width of one tab in pixels, half the screen width; the slider bar is moved by offset times
	 * the tab index.
	 */
	private int offset=0;
	/**
	 * Index of the visible tab, 0 or 1, compared against the integer tags parsed from the tab
	 * views in onClickTab.
	 */
	private int currIndex=0;
	private GridView gridView1;
	private GridView gridView2;					//图片组件
	/**
	 * One ImageView per banner entry, kept in the same order as imageResources1, so a single index
	 * addresses the page, its dot and its link.
	 */
	private ArrayList<ImageView> imageViews1=new ArrayList<ImageView>();
	private ArrayList<ImageView> imageViews2=new ArrayList<ImageView>();
	/**
	 * Filled on a background thread by LoadLoopImg1 and read on the UI thread only after that task
	 * reports success.
	 */
	private ArrayList<HomeLoopEntity.LoopImage> imageResources1=new ArrayList<HomeLoopEntity.LoopImage>();
	private ArrayList<HomeLoopEntity.LoopImage> imageResources2=new ArrayList<HomeLoopEntity.LoopImage>();
	DisplayImageOptions options;								//显示图片的配置类
	protected ImageLoader imageLoader=ImageLoader.getInstance();		//图片加载器
	/**
	 * Filled by LoadDate1 in doInBackground; the adapter and the item click listener index into it
	 * by grid position.
	 */
	private ArrayList<HomeLoopEntity.LoopImage> gridResource1=new ArrayList<HomeLoopEntity.LoopImage>();			//gridView1的图片资源
	private ArrayList<HomeLoopEntity.LoopImage> gridResource2=new ArrayList<HomeLoopEntity.LoopImage>();
	/**
	 * Checked by the handler before each page advance; once false, a pending message does nothing
	 * and schedules no next one.
	 */
	private boolean isLoop=true;							//是否轮播
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView=View.inflate(getActivity(), R.layout.fragment_xinliceliang, null);
		return rootView;
	}
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must be bound before the tasks start, because every onPostExecute touches the
		// pagers, dot groups or grids.
		initView();
		// The four tasks run independently and may finish in any order; each writes only its own
		// list and its own views.
		new LoadLoopImg1().execute();
		new LoadLoopImg2().execute();
		new LoadDate1().execute();
		new LoadDate2().execute();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops both carousels: a message already queued is still delivered once but no longer
		// reschedules.
		isLoop=false;
	}
	/**
	 * 初始化控件
	 */
	private void initView() {
		FrameLayout main_item=(FrameLayout) rootView.findViewById(R.id.main_item_fl);
		FrameLayout main_item2=(FrameLayout) rootView.findViewById(R.id.main_item_fl2);
		// A full-width 16:9 box in integer pixels, for example a width of 1080 gives a height of
		// 1080*9/16 = 607.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams((int)Utils.getScreenWidth(getActivity()), ((int)Utils.getScreenWidth(getActivity())*9/16));
		main_item.setLayoutParams(lp);
		main_item2.setLayoutParams(lp);
		
		zhuanye_tv=(TextView) rootView.findViewById(R.id.tv_fragment_zhuanyepingce);
		quwei_tv=(TextView) rootView.findViewById(R.id.tv_fragment_quweipingce);
		zhuanye_tv.setOnClickListener(new onClickTab());
		quwei_tv.setOnClickListener(new onClickTab());
		
		square_slider=rootView.findViewById(R.id.square_slider);				//动画层
		// Half the screen width, for example 1080 gives 540, which is also the width given to the
		// slider bar.
		offset=(int)(Utils.getScreenWidth(getActivity())/2.0f);			
		// The slider bar is 3dp tall and exactly one tab wide.
		square_slider.setLayoutParams(new FrameLayout.LayoutParams(offset, Utils.dip2px(getActivity(), 3)));		//设置动画层的宽度
		
		
		//初始化ll容器
		zhuanyepingce_ll=(LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_zhuanyepingce);
		// Only one of the two containers is visible at a time; onClickTab toggles them.
		quweipingce_ll=(LinearLayout) rootView.findViewById(R.id.ll_fragment_shouye_quweipingce);
		
		
		
		//初始化viewpager
		viewPager2=(MyViewPager) rootView.findViewById(R.id.mViewPager);
		loop_ll2=(RadioGroup) rootView.findViewById(R.id.loop_ll);
		viewPager1=(MyViewPager) rootView.findViewById(R.id.mViewPager2);
		loop_ll1=(RadioGroup) rootView.findViewById(R.id.loop_ll2);
		
		common_progressbar=(LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv=(ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv=(TextView) rootView.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable=(AnimationDrawable) common_progress_iv.getBackground();
	  //设置显示图片的配置，可忽略  
        options = new DisplayImageOptions.Builder()  
        .showStubImage(R.drawable.default_img_small)          //设置图片下载期间显示的图片  
        .showImageForEmptyUri(R.drawable.default_img_small)  //设置图片Uri为空或是错误的时候显示的图片  
        .showImageOnFail(R.drawable.default_img_small)       //设置图片加载或解码过程中发生错误显示的图片    
        .cacheInMemory(true)                        //设置下载的图片是否缓存在内存中  
        .cacheOnDisc(true)                          //设置下载的图片是否缓存在SD卡中  
         .cacheOnDisc(true)
         .bitmapConfig(Bitmap.Config.RGB_565) 
         .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
         .build();
		// Both grids are made non-focusable so they do not take focus away from the rest of the
		// page.
		gridView1=(GridView) rootView.findViewById(R.id.gridView1);
		gridView1.clearFocus();
		gridView1.setFocusable(false);
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {	//设置项点击监听器 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// A test opens only when a user object exists and reports being logged in;
				// otherwise the login screen opens with the reversed slide animation.
				if(Common.currUser!=null && Common.currUser.isLogin()){
					Intent intent=new Intent(getActivity(),ZhuanYeCeLiangActivity.class);
					// The id is sent as a string by appending an empty string, and the item title
					// is sent as the class name.
					intent.putExtra("pid", gridResource1.get(position).getID()+"");
					intent.putExtra("className", gridResource1.get(position).getTitle());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}else{
					Intent intent=new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				}
			}
		});
		// Set up the same way as gridView1, but it reads gridResource2 and opens
		// QuWeiPingCeActivity.
		gridView2=(GridView) rootView.findViewById(R.id.gridView2);
		gridView2.clearFocus();
		gridView2.setFocusable(false);
		gridView2.setOnItemClickListener(new AdapterView.OnItemClickListener() {	//设置项点击监听器 
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				if(Common.currUser!=null && Common.currUser.isLogin()){
					Intent intent=new Intent(getActivity(),QuWeiPingCeActivity.class);
					intent.putExtra("pid", gridResource2.get(position).getID()+"");
					intent.putExtra("className", gridResource2.get(position).getTitle());
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}else{
					Intent intent=new Intent(getActivity(),LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				}
			}
		});
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}
	/**
	 * 初始化圆点指示器1
	 */
	private void initLoop1(){
		// Builds the carousel pages and the dots together, so index i matches in imageViews1,
		// imageResources1 and loop_ll1. It runs only after LoadLoopImg1 succeeds. When the
		// fragment is detached, the entries for those indexes are skipped.
		for(int i=0;i<imageResources1.size();i++){
			if(getActivity()!=null){
				ImageView iv=new ImageView(getActivity());
				// Each listener keeps its own index, fixed when the page is built.
				iv.setOnClickListener(new ImageView1ClickListener(i));
				iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
				// Image paths from the server are relative, and Common.HOST is prefixed to them
				// here.
				imageLoader.displayImage(Common.HOST+imageResources1.get(i).getImgUrl(), iv, options);
				imageViews1.add(iv);
				RadioButton view=new RadioButton(getActivity());
				// The dots are RadioButtons in a RadioGroup, so checking one unchecks the previous
				// one, and the selector drawable shows which is current.
				view.setButtonDrawable(getResources().getDrawable(R.drawable.loop_point_select));
				// Dots only follow the pager; they cannot be tapped to change the page.
				view.setClickable(false);
				LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				view.setLayoutParams(lp);
				// 10dp of left padding spaces the dots apart.
				view.setPadding(Utils.dip2px(getActivity(), 10), 0, 0, 0);
				loop_ll1.addView(view);
			}
		}
	}
	/**
	 * 初始化圆点指示器2
	 */
	private void initLoop2(){
		// Unlike initLoop1, the attachment check is done once before the loop rather than on each
		// entry.
		if(getActivity()==null) return;
		for(int i=0;i<imageResources2.size();i++){
			ImageView iv=new ImageView(getActivity());
			iv.setOnClickListener(new ImageView2ClickListener(i));
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageLoader.displayImage(Common.HOST+imageResources2.get(i).getImgUrl(), iv, options);
			imageViews2.add(iv);
			RadioButton view=new RadioButton(getActivity());
			view.setButtonDrawable(getResources().getDrawable(R.drawable.loop_point_select));
			view.setClickable(false);
			LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			view.setLayoutParams(lp);
			view.setPadding(Utils.dip2px(getActivity(), 10), 0, 0, 0);
			loop_ll2.addView(view);
		}
	}
	/**
	 * 轮播图1的ImageView点击监听器
	 *
	 */
	private class ImageView1ClickListener implements View.OnClickListener{
		/**
		 * Index into imageResources1, matching the page this listener is attached to.
		 */
		private int position;
		public ImageView1ClickListener(int position) {
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(getActivity(),TitleWebViewActivity.class);
			intent.putExtra("title", "导航");
			// Opens the banner's link URL in the web view screen with a fixed title.
			intent.putExtra("url", imageResources1.get(position).getLinkUrl());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
		
	}
	/**
	 * 轮播图2的ImageView点击监听器
	 *
	 */
	private class ImageView2ClickListener implements View.OnClickListener{
		private int position;
		public ImageView2ClickListener(int position) {
			this.position=position;
		}
		@Override
		public void onClick(View v) {
			Intent intent=new Intent(getActivity(),TitleWebViewActivity.class);
			intent.putExtra("title", "导航");
			intent.putExtra("url", imageResources2.get(position).getLinkUrl());
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
		
	}
	/**
	 * 加载gridView1的项
	 */
	private class LoadDate1 extends AsyncTask<String, String, String>{
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground; AsyncTask runs
		 * onPreExecute to completion before the background step starts.
		 */
		private boolean flag;				//判断网络状态
		private String msg="数据加载失败";
		/**
		 * Sentinel result that separates "no network" from a failed request, so each case gets its
		 * own toast.
		 */
		private String NET_WORK="network";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){			//如果网络不可用
				flag=true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			// With no network, no request is made and onPostExecute shows the network toast.
			if(flag) return NET_WORK;
			HashMap<String, String> map=new HashMap<String, String>();
			// The pid value selects which set of grid items the server returns; LoadDate2 sends a
			// different value to the same path.
			map.put("pid", "2074");
			try {
				String json=HttpTool.postHttp("AppApi/XlTest/GetXlTestIcon", map);
				LogUtil.i(json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				// Only a Status of "y" counts as success; every entry in Data is converted with
				// getCeLiangItem and appended.
				if("y".equals(status)){
					JSONArray array=ob.getJSONArray("Data");
					for(int i=0;i<array.length();i++){
						gridResource1.add(HomeLoopEntity.LoopImage.getCeLiangItem(array.getJSONObject(i)));
					}
					return "y";
				}else{
					// The server's Msg replaces the default text, so the failure toast shows the
					// server's reason.
					msg=ob.getString("Msg");
				}
			} catch (Exception e) {
				// Any network or JSON exception falls through to "n", and the toast then shows the
				// current msg.
				e.printStackTrace();
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				// Row count is the item count divided by 3, rounded up: 7 items gives 7/3+1 = 3
				// rows and a height of 375dp, while 6 items gives 2 rows and 250dp.
				int row=gridResource1.size()%3==0?gridResource1.size()/3:gridResource1.size()/3+1;
				// dip2px needs a Context, so nothing is resized or bound once the fragment has
				// been detached.
				if(getActivity()!=null){
					// The grid gets a fixed height of 125dp per row plus a 10dp top margin, so
					// every row is laid out at full height.
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(getActivity(), row*125));
					lp.setMargins(0, Utils.dip2px(getActivity(), 10), 0, 0);
					gridView1.setLayoutParams(lp);
					gridView1.setAdapter(new gridView1Adapter());
				}
			}else if("n".equals(result)){
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * 加载gridView2的项
	 */
	private class LoadDate2 extends AsyncTask<String, String, String>{
		private boolean flag;				//判断网络状态
		private String msg="数据加载失败";
		private String NET_WORK="network";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){			//如果网络不可用
				flag=true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if(flag) return NET_WORK;
			HashMap<String, String> map=new HashMap<String, String>();
			// Same request as LoadDate1, but with a different pid; the results go into
			// gridResource2.
			map.put("pid", "2075");
			try {
				String json=HttpTool.postHttp("AppApi/XlTest/GetXlTestIcon", map);
				LogUtil.i(json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				if("y".equals(status)){
					JSONArray array=ob.getJSONArray("Data");
					for(int i=0;i<array.length();i++){
						gridResource2.add(HomeLoopEntity.LoopImage.getCeLiangItem(array.getJSONObject(i)));
					}
					return "y";
				}else{
					msg=ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				int _height=gridView2.getLayoutParams().height;
				int row=gridResource2.size()%3==0?gridResource2.size()/3:gridResource2.size()/3+1;
				if(getActivity()!=null){
					LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Utils.dip2px(getActivity(), row*125));
					lp.setMargins(0, Utils.dip2px(getActivity(), 10), 0, 0);
					gridView2.setLayoutParams(lp);
					gridView2.setAdapter(new gridView2Adapter());
				}
			}else if("n".equals(result)){
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
		
	}
	/**
	 * 加载轮播图1的Item
	 */
	private class LoadLoopImg1 extends AsyncTask<String, String, String>{
		private boolean flag;				//判断网络状态
		private String msg="轮播图获取失败";
		private String NET_WORK="network";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){			//如果网络不可用
				flag=true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if(flag) return NET_WORK;
			HashMap<String, String> map=new HashMap<String, String>();
			// The type value picks which banner set the server returns; LoadLoopImg2 sends a
			// different one.
			map.put("type", "zy");
			try {
				String json=HttpTool.postHttp("AppApi/XlTest/TestBanner", map);
				LogUtil.i(json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				if("y".equals(status)){
					JSONArray array=null;
					// If Data cannot be read, the inner catch only logs it. The null array then
					// throws at length(), and the outer catch turns this into "n".
					try {
						array=ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					for(int i=0;i<array.length();i++){
						imageResources1.add(HomeLoopEntity.LoopImage.getCeLiangInstance(array.getJSONObject(i)));
					}
					return "y";
				}else{
					msg=ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				// initLoop1 must fill imageViews1 before the adapter is attached, because getCount
				// and instantiateItem read that list.
				initLoop1();
				viewPager1.setAdapter(new LoopImageAdapter1());
				viewPager1.setOnPageChangeListener(new pageChangeListener1());			//给ViewPager设置翻页监听
				// Starts on the first page to match the first dot, which is checked below.
				viewPager1.setCurrentItem(0);
				// The first dot is checked and rotation starts only when there is at least one
				// entry, so the handler never computes a modulo by zero.
				if(loop_ll1.getChildCount()>0){
					((RadioButton)loop_ll1.getChildAt(0)).setChecked(true);
					// Message 0 drives viewPager1; the handler keeps rescheduling it every 3000
					// ms.
					handler.sendEmptyMessageDelayed(0, 3000);
				}
			}else if("n".equals(result)){
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * 加载轮播图2的Item
	 */
	private class LoadLoopImg2 extends AsyncTask<String, String, String>{
		private boolean flag;				//判断网络状态
		private String msg="轮播图获取失败";
		private String NET_WORK="network";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(getActivity())){			//如果网络不可用
				flag=true;
			}
		}
		@Override
		protected String doInBackground(String... params) {
			if(flag) return NET_WORK;
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("type", "qw");
			try {
				String json=HttpTool.postHttp("AppApi/XlTest/TestBanner", map);
				LogUtil.i(json);
				JSONObject ob=new JSONObject(json);
				String status=ob.getString("Status");
				if("y".equals(status)){
					JSONArray array=null;
					try {
						array=ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}
					for(int i=0;i<array.length();i++){
						imageResources2.add(HomeLoopEntity.LoopImage.getCeLiangInstance(array.getJSONObject(i)));
					}
					return "y";
				}else{
					msg=ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				initLoop2();
				viewPager2.setAdapter(new LoopImageAdapter2());
				viewPager2.setOnPageChangeListener(new pageChangeListener2());			//给ViewPager设置翻页监听
				viewPager2.setCurrentItem(0);
				if(loop_ll2.getChildCount()>0){
					((RadioButton)loop_ll2.getChildAt(0)).setChecked(true);
					// Message 1 drives viewPager2 on the same 3000 ms cycle.
					handler.sendEmptyMessageDelayed(1, 3000);
				}
			}else if("n".equals(result)){
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}
	}
	/**
	 * viewPager1监听器
	 */
	private class pageChangeListener1 implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * Checks the dot at the selected index, both for swipes and for handler advances; the
		 * RadioGroup unchecks the previous dot.
		 */
		@Override
		public void onPageSelected(int position) {
			((RadioButton)loop_ll1.getChildAt(position)).setChecked(true);
		}
		
	}
	/**
	 * viewPager2监听器
	 */
	private class pageChangeListener2 implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {
			
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			
		}

		/**
		 * Same as pageChangeListener1, but for loop_ll2.
		 */
		@Override
		public void onPageSelected(int position) {
			((RadioButton)loop_ll2.getChildAt(position)).setChecked(true);
		}
		
	}
	/**
	 * gridView1适配器
	 */
	private class gridView1Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			// One cell per loaded entry; the adapter is attached only after the load task has
			// succeeded.
			return gridResource1.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the entry; the click listeners index gridResource1
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder=null;
			// A holder is created only when a new cell is inflated; recycled cells reuse the
			// holder stored in their tag.
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(getActivity(), R.layout.fragment_xinliceliang_item, null);
				holder.iv=(ImageView) convertView.findViewById(R.id.imageview);
				holder.tv=(TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);
			}
			holder=(ViewHolder) convertView.getTag();
			// Image and title are rebound on every call, so a recycled cell never shows the
			// previous item.
			imageLoader.displayImage(Common.HOST+gridResource1.get(position).getImgUrl(), holder.iv, options);
			holder.tv.setText(gridResource1.get(position).getTitle());
			
			return convertView;
		}
		
	}
	
	/**
	 * gridView2适配器
	 */
	private class gridView2Adapter extends BaseAdapter{

		@Override
		public int getCount() {
			// Same as gridView1Adapter, but backed by gridResource2.
			return gridResource2.size();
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
			ViewHolder holder=null;
			if(convertView==null){
				holder=new ViewHolder();
				convertView=View.inflate(getActivity(), R.layout.fragment_xinliceliang_item, null);
				holder.iv=(ImageView) convertView.findViewById(R.id.imageview);
				holder.tv=(TextView) convertView.findViewById(R.id.textview);
				convertView.setTag(holder);
			}
			holder=(ViewHolder) convertView.getTag();
			imageLoader.displayImage(Common.HOST+gridResource2.get(position).getImgUrl(), holder.iv, options);
			holder.tv.setText(gridResource2.get(position).getTitle());
			
			return convertView;
		}
		
	}
	
	/**
	 * Caches a cell's image and text views so getView avoids repeated findViewById calls.
	 */
	private class ViewHolder{
		ImageView iv;
		TextView tv;
	}
	/**
	 * viewpager1适配器
	 *
	 */
	public class LoopImageAdapter1 extends PagerAdapter{

		@Override
		public int getCount() {
			// One page per prebuilt ImageView; the list is complete before this adapter is
			// attached.
			return imageViews1.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page key is the ImageView itself, as returned by instantiateItem.
			return view==object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Pages are prebuilt and reused: the same instance is removed here and added again
			// when it is instantiated, so each view sits in at most one container at a time.
			container.removeView(imageViews1.get(position));
		};
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews1.get(position));
			return imageViews1.get(position);
		}
		
	}
	/**
	 * viewpager2适配器
	 *
	 */
	public class LoopImageAdapter2 extends PagerAdapter{

		@Override
		public int getCount() {
			// Same as LoopImageAdapter1, but backed by imageViews2.
			return imageViews2.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view==object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(imageViews2.get(position));
		};
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(imageViews2.get(position));
			return imageViews2.get(position);
		}
		
	}
	/**
	 * Created without an explicit Looper, so it runs on the thread that constructs the fragment.
	 * Message codes 0 and 1 select the carousel to advance.
	 */
	private Handler handler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if(isLoop){
					int max=imageViews1.size();
					// Wraps around to the start: with 4 pages, current page 3 becomes (3+1)%4 = 0.
					viewPager1.setCurrentItem((viewPager1.getCurrentItem()+1)%max);
					// Each message schedules the next one, so one message per carousel keeps the
					// loop going until isLoop is cleared.
					handler.sendEmptyMessageDelayed(0, 3000);
				}
				break;
			case 1:
				if(isLoop){
					int max=imageViews2.size();
					viewPager2.setCurrentItem((viewPager2.getCurrentItem()+1)%max);
					handler.sendEmptyMessageDelayed(1, 3000);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 点击事件
	 *
	 */
	private class onClickTab implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// The tab views carry integer tags: 0 selects the zhuanye tab, and any other value
			// selects the quwei tab.
			int tag=Integer.parseInt(v.getTag().toString());
			// Tapping the tab that is already selected does nothing.
			if(tag!=currIndex){
				if(tag==0){
					zhuanyepingce_ll.setVisibility(View.VISIBLE);
					quweipingce_ll.setVisibility(View.GONE);
					zhuanye_tv.setTextColor(getResources().getColor(R.color.dock_background));
					quwei_tv.setTextColor(getResources().getColor(R.color.common_black));
				}else{
					quweipingce_ll.setVisibility(View.VISIBLE);
					zhuanyepingce_ll.setVisibility(View.GONE);
					quwei_tv.setTextColor(getResources().getColor(R.color.dock_background));
					zhuanye_tv.setTextColor(getResources().getColor(R.color.common_black));
				}
				// Slides from the old tab's x to the new one, for example from 0 to 540 when
				// offset is 540. The start point is computed because the view's real position
				// never changes.
				Animation animation=new TranslateAnimation(offset*currIndex, offset*tag, 0, 0);	//平移动画						
				// Fill-after keeps the bar drawn at its end point, although its layout position
				// stays at 0.
				animation.setFillAfter(true);												//动画终止后停留在最后一帧
				animation.setDuration(300);													//动画持续时间300毫秒
				square_slider.startAnimation(animation);									//开始动画
				// Updated only after the animation is built, because the start x uses the previous
				// index.
				currIndex=tag;
			}
		}
		
	}

}
