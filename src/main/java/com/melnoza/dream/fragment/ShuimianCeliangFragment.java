/*
 * Shows two tabs of server-provided HTML text with a sliding underline, and opens a measurement
 * screen, an archive-creation screen or the login screen depending on the current user. currIndex
 * records the selected tab, and content1 and content2 cache each tab's text once it has loaded.
 * The two AsyncTask classes share one loading indicator and write their cache field from the
 * background thread. Each task renders its text only if its tab is still selected when it
 * finishes. initView must run before any task starts, because the tasks use the views it looks up.
 */
package com.melnoza.dream.fragment;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangProgrossActivity;
import com.melnoza.dream.activity.JianLiDangAnActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * @description  睡眠测量
 */
public class ShuimianCeliangFragment extends Fragment {
	
	/**
	 * Set in onCreateView, so every findViewById in initView depends on onCreateView having run
	 * first.
	 */
	private View rootView;
	
	/**
	 * Their view tags must be integer strings, because onClickTab parses them. A tag of 0 selects
	 * the first tab and any other value takes the second branch.
	 */
	private TextView shuimian_tv, meimeng_tv;
	private View square_slider;
	
	/** 公共组件进度条 */
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView common_progress_tv;
	
	/** 滑块每次移动的距离（半个屏幕宽） */
	private int offset = 0;
	/** 上次滑动的位置 */
	private int currIndex = 0;
	
	/**
	 * Cached HTML for each tab. Null means not loaded yet, so switching to that tab starts a new
	 * request instead of reusing text.
	 */
	private String content1 = null;
	private String content2 = null;
	
	private TextView content;
	
	private TextView onNext;
	private LinearLayout ll_jianlidangan;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = View.inflate(getActivity(), R.layout.fragment_shuimianceliang, null);
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Must come before the task, whose onPreExecute shows common_progressbar and starts
		// animationDrawable.
		initView();
		
		new getContent1().execute(); 
	}
	
	private void initView(){
		shuimian_tv = (TextView) rootView.findViewById(R.id.tv_fragment_shuimianceliang);
		meimeng_tv = (TextView) rootView.findViewById(R.id.tv_fragment_meimengceliang);
		shuimian_tv.setOnClickListener(new onClickTab());
		meimeng_tv.setOnClickListener(new onClickTab());
		
		square_slider = rootView.findViewById(R.id.square_slider);
		// The slider is half the screen wide, for example 540 px on a 1080 px screen. It is 3 dp
		// tall.
		offset = (int) (Utils.getScreenWidth(getActivity()) / 2f);
		square_slider.setLayoutParams(new FrameLayout.LayoutParams(offset, Utils.dip2px(getActivity(), 3f)));
		
		content = (TextView) rootView.findViewById(R.id.tv_content);	
		
		common_progressbar = (LinearLayout) rootView.findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) rootView.findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) rootView.findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		// The background must be set on the line above before it can be cast here. Both tasks
		// start and stop this one drawable.
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		onNext = (TextView) rootView.findViewById(R.id.onNext);
		onNext.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(Common.currUser != null && Common.currUser.isLogin()){
					// A birthday that is empty or the literal text "null" counts as having no
					// archive, so measurement is blocked.
					if("null".equals(Common.currUser.getBirthday()) || TextUtils.isEmpty(Common.currUser.getBirthday())){
						MyToast.show(getActivity(), "请先建立档案", Toast.LENGTH_SHORT);
						return;
					}
					String pid = null;
					String className = null;
					// The pid sent to the measurement screen matches the pid the selected tab's
					// task requested. If currIndex were neither 0 nor 1, both extras would stay
					// null.
					if(currIndex == 0){
						pid = "1079";
						className = "睡眠测量";
					}else if(currIndex == 1){
						pid = "1080";
						className = "美梦测量";
					}
					
					Intent intent = new Intent(getActivity(), CeLiangProgrossActivity.class);
					intent.putExtra("PID", pid);
					intent.putExtra("className", className);
					startActivity(intent);
					// overridePendingTransition is called right after startActivity so the custom
					// slide replaces the default transition.
					getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}else{
					Intent intent = new Intent(getActivity(), LoginActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				}
			}
		});
		
		ll_jianlidangan = (LinearLayout) rootView.findViewById(R.id.ll_jianlidangan);
		ll_jianlidangan.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				if(Common.currUser != null && Common.currUser.isLogin()){
					// The inverse of the onNext check: a non-empty birthday that is not "null"
					// means an archive already exists.
					if(!"null".equals(Common.currUser.getBirthday()) && !TextUtils.isEmpty(Common.currUser.getBirthday())){
						MyToast.show(getActivity(), "已有档案", Toast.LENGTH_SHORT);
						return;
					}
					Intent intent = new Intent(getActivity(), JianLiDangAnActivity.class);
					startActivity(intent);
					getActivity().overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				}else{
					Intent intent = new Intent(getActivity(), LoginActivity.class);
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
	
	private class onClickTab implements View.OnClickListener{		
		@Override
		public void onClick(View v) {
			int tag = Integer.parseInt(v.getTag().toString());
			// Clicking the tab that is already selected does nothing, so no request or animation
			// is repeated.
			if(tag != currIndex){
				if(tag == 0){
					shuimian_tv.setTextColor(getResources().getColor(R.color.dock_background));
					meimeng_tv.setTextColor(getResources().getColor(R.color.common_black));
					if(content1 == null){
						new getContent1().execute();
					}else{
						content.setText(Html.fromHtml(content1));
					}
				}else{
					meimeng_tv.setTextColor(getResources().getColor(R.color.dock_background));
					shuimian_tv.setTextColor(getResources().getColor(R.color.common_black));
					if(content2 == null){
						new getContent2().execute();
					}else{
						content.setText(Html.fromHtml(content2));
					}
				}
			
				// Slides from the old tab's position to the new one, for example from 0 to 540 px
				// when going from tab 0 to tab 1. currIndex is updated only afterwards, because
				// the start position needs the old index.
				Animation animation = new TranslateAnimation(offset*currIndex, offset*tag, 0, 0);
				animation.setFillAfter(true);// True:图片停在动画结束位置
				animation.setDuration(300);
				square_slider.startAnimation(animation);
				currIndex = tag;
			}
		}
	}
	
	/**
	 * Loads the first tab's text. The result string is "network", "y" or "n", and onPostExecute
	 * acts on it.
	 */
	private class getContent1 extends AsyncTask<String, String, String>{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Set on the UI thread in onPreExecute when there is no network. doInBackground then
		 * returns at once without sending a request.
		 */
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			super.onPreExecute();
			
			if(!Utils.isOpenNetwork(getActivity())){
				this.flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			// Starts as "n" and becomes "y" only after a "y" Status. Any exception while posting
			// or parsing therefore leaves "n" with the default msg.
			String flag = "n";
			if(this.flag){
				flag = NET_WORK;
				return flag;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pid", "1079");
			try {
				String str = HttpTool.postHttp("AppApi/XlTest/GetTestContent", map);
				LogUtil.i(str);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				if("y".equals(status)){
					// Written from the background thread, so a later tab switch can show the cache
					// without fetching again.
					content1 = ob.getString("Data");
					flag = "y";
				}else{
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The shared indicator is hidden only while its animation is running. When both tasks
			// overlap, the first to finish hides it.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result) && currIndex == 0){
				content.setText(Html.fromHtml(content1));
			}else if("n".equals(result) && currIndex == 0){
				content.setText("");
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}			
	}
	
	/**
	 * Same flow as getContent1, but for the second tab: it uses its own pid, fills content2, and
	 * renders only while currIndex is 1.
	 */
	private class getContent2 extends AsyncTask<String, String, String>{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			super.onPreExecute();
			
			if(!Utils.isOpenNetwork(getActivity())){
				this.flag = true;
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			String flag = "n";
			if(this.flag){
				flag = NET_WORK;
				return flag;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("pid", "1080");
			try {
				String str = HttpTool.postHttp("AppApi/XlTest/GetTestContent", map);
				LogUtil.i(str);
				JSONObject ob = new JSONObject(str);
				String status = ob.getString("Status");
				if("y".equals(status)){
					content2 = ob.getString("Data");
					flag = "y";
				}else{
					msg = ob.getString("Msg");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return flag;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The same indicator is shared with getContent1, so whichever task finishes first
			// stops it.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if(NET_WORK.equals(result)){
				MyToast.show(getActivity(), "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result) && currIndex == 1){
				content.setText(Html.fromHtml(content2));
			}else if("n".equals(result) && currIndex == 1){
				content.setText("");
				MyToast.show(getActivity(), msg, Toast.LENGTH_SHORT);
			}
		}			
	}
}
