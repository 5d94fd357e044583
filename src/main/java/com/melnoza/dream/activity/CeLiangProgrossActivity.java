/*
 * Runs a scored questionnaire: it fetches the questions for the "PID" extra from the server, shows
 * them one at a time, and adds up the score of each chosen answer. A background task fills the
 * question list. Its result sets the per-question progress width and shows the first question.
 * Each answer choice posts a delayed message that either renders the next question or, after the
 * last one, offers to submit. Submitting posts the total score, then opens the result screen with
 * the score and pid and closes this one.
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
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.QuestionEntity;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @description:	测量答题
 */
public class CeLiangProgrossActivity extends Activity {
	private TextView progress1,content;
	private LinearLayout progrossTotal,content_ll;
	private ImageView dock_left_iv;
	private TextView dock_center_tv,number_tv;
	//记录总长度
	private int totalLen,oneLen;
	//当前题目下标
	private int currIndex;
	/**
	 * Ten answer slots. The tag of each button is parsed as an index into the current question's
	 * answer list, and tag 9 is the hidden reset button.
	 */
	private RadioButton[] radios;
	private RadioGroup radioGroup;
	private Animation trans_out;
	/**
	 * Filled on the background thread by getContent and read only on the UI thread after
	 * onPostExecute.
	 */
	private ArrayList<QuestionEntity> entities = new ArrayList<QuestionEntity>();
	
	//正在加载框
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	//记录答题成绩
	private int number = 0;
	
	//记录PID
	private String pid,className;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_celiang_dati);
		initTitleBar();
		initView();
		// The pid must be read before the task starts because doInBackground sends it as the query
		// parameter.
		pid = getIntent().getStringExtra("PID");
		className = getIntent().getStringExtra("className");
		new getContent().execute();
	}
	
	private void initTitleBar(){
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("测试中心");
		number_tv = (TextView) findViewById(R.id.number);
	}
	
	public void clickLeft(View v){
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}
	
	private void showAlterDialog(){
		final Dialog dialog = new Dialog(this,R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queren = (TextView) view.findViewById(R.id.alert_dialog_queding);
		title.setText("题目已全部答完，点击提交获取测试结果！");
		queren.setText("提交");
		// Cancelling leaves the screen without sending anything, so the accumulated score is lost.
		quxiao.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				clickLeft(null);
			}
		});
		queren.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				//提交
				new saveResult().execute();
				
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * @description:	初始化视图
	*/
	private void initView(){
		content = (TextView) findViewById(R.id.content);
		progress1 = (TextView) findViewById(R.id.progross1);
		progrossTotal = (LinearLayout) findViewById(R.id.progrossTotal);
		content_ll = (LinearLayout) findViewById(R.id.ll_content);
		// totalLen is the full bar width in px (screen width minus 43dp). For example, 1080px on a
		// density-3 screen gives 1080 - 129 = 951, and ten questions then give an oneLen of 951 /
		// 10 = 95 by integer division.
		totalLen = (int) Utils.getScreenWidth(this) - Utils.dip2px(this, 43);
		radios = new RadioButton[] {
				(RadioButton)findViewById(R.id.radio0),
				(RadioButton)findViewById(R.id.radio1),
				(RadioButton)findViewById(R.id.radio2),
				(RadioButton)findViewById(R.id.radio3),
				(RadioButton)findViewById(R.id.radio4),
				(RadioButton)findViewById(R.id.radio5),
				(RadioButton)findViewById(R.id.radio6),
				(RadioButton)findViewById(R.id.radio7),
				(RadioButton)findViewById(R.id.radio8),
				(RadioButton)findViewById(R.id.radio9)};
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		
		trans_out = AnimationUtils.loadAnimation(this, R.anim.translate_out);
		radioGroup = (RadioGroup) findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Checking the hidden reset button also fires this listener, which is why tag 9 is
				// ignored below.
				RadioButton radioButton = (RadioButton) findViewById(checkedId);
				if(radioButton.isChecked()){
					if(currIndex<entities.size()){
						int i = Integer.parseInt(radioButton.getTag().toString());
						//tag为9的是用于重置选择的隐藏按钮
						if(i!=9 && !handler.hasMessages(0) && !handler.hasMessages(1)){
							// Adds the chosen answer's score. For example, picking the answer with
							// index 2 worth 3 points raises number from 5 to 8.
							number += entities.get(currIndex).getAnswerList().get(i).getScore();
							// The 500ms delay lets the selection stay visible before moving on.
							handler.sendEmptyMessageDelayed(0, 500);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Message 0 advances to the next question or ends the quiz. Message 1 fills in the question at
	 * currIndex, and setContent posts it after the slide-out animation starts.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				currIndex += 1;
				if(currIndex<entities.size()){
					setContent();
				}else{
					//全部答完，弹出提交对话框
					progress1.setWidth(oneLen*currIndex);
					showAlterDialog();
					LogUtil.i(number+"");
				}
				break;
			case 1:
				// Selecting the hidden button clears the previous visible choice, so the new
				// question starts unselected.
				radios[9].setChecked(true);
				for(int i=0;i<radios.length;i++){
					radios[i].setVisibility(View.GONE);
				}
				
				content.setText(entities.get(currIndex).getTitle());
				
				//为Radio赋值
				ArrayList<QuestionEntity.Answer> answers = entities.get(currIndex).getAnswerList();
				// Only as many buttons as the question has answers become visible; the rest stay
				// hidden.
				for(int i=0;i<answers.size();i++){
					radios[i].setVisibility(View.VISIBLE);
					radios[i].setText(answers.get(i).getTitle());
				}
				
				break;
			}
		}
	};
	
	private void setContent(){
		// Counter is 1-based; currIndex 2 of ten questions shows "3/10".
		number_tv.setText((currIndex+1)+"/"+entities.size());
		// No bar is shown for the first question because its width would be zero.
		if(currIndex==0){
			progress1.setVisibility(View.INVISIBLE);
		}else{
			//动画
			content_ll.startAnimation(trans_out);
			progress1.setVisibility(View.VISIBLE);
			progress1.setWidth(oneLen*currIndex);
		}
		// The 300ms delay lets the slide-out animation run before the text and answers are
		// replaced.
		handler.sendEmptyMessageDelayed(1, 300);
	}
	
	 /**
	 * @description:	获取测试题目
	*/
	private class getContent extends AsyncTask<String, String, String>{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Set on the UI thread in onPreExecute and read in doInBackground, so an offline state
		 * skips the request entirely.
		 */
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			super.onPreExecute();
			if(!Utils.isOpenNetwork(CeLiangProgrossActivity.this)){
				flag = true;
			}
		}

		@Override
		protected String doInBackground(String... params) {
			if(flag){
				return NET_WORK;
			}else{
				String status = "n";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pid", pid);
				try{
					String json = HttpTool.postHttp("AppApi/XlTest/GetQuestion", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					status = ob.getString("Status");
					if("y".equals(status)){
						JSONArray array = ob.getJSONArray("Data");
						for(int i=0;i<array.length();i++){
							entities.add(QuestionEntity.getInstance(array.getJSONObject(i)));
						}
						// An empty list is treated as a failure, so onPostExecute never divides
						// totalLen by zero.
						if(array.length()==0) status = "n";
					}else{
						msg = ob.getString("Msg");
						status = "n";
					}
				}catch(Exception e){e.printStackTrace(); status = "n";}
				return status;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			// The spinner is hidden only if its animation was still running, then the result picks
			// a toast or the first question.
			if(NET_WORK.equals(result)){
				MyToast.show(CeLiangProgrossActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				//计算每题进度长度并显示第一题
				oneLen = totalLen/entities.size();
				// Starts at the first question; the handler increments from here.
				currIndex = 0;
				setContent();
			}else if("n".equals(result)){
				MyToast.show(CeLiangProgrossActivity.this, msg, Toast.LENGTH_SHORT);
				
			}
		}
	}
	
	/**
	 * @description:	保存测试结果
	*/
	private class saveResult extends AsyncTask<String, String, String>{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			super.onPreExecute();
			if(!Utils.isOpenNetwork(CeLiangProgrossActivity.this)){
				flag = true;
			}
		}
	
		@Override
		protected String doInBackground(String... params) {
			if(flag){
				return NET_WORK;
			}else{
				String status = "n";
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pid", pid);
				map.put("className", className);
				// Sends the logged-in user's ID, so Common.currUser must already be set.
				map.put("userId", Common.currUser.getID()+"");
				// Sends the score summed across all answered questions.
				map.put("Score", number+"");
				try{
					String json = HttpTool.postHttp("AppApi/XlTest/SaveTestResult", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					status = ob.getString("Status");
					// On success nothing is parsed and the "y" status is passed through unchanged.
					if("y".equals(status)){
						
					}else{
						msg = ob.getString("Msg");
						status = "n";
					}
				}catch(Exception e){e.printStackTrace(); status = "n";}
				return status;
			}
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if(NET_WORK.equals(result)){
				MyToast.show(CeLiangProgrossActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				//跳转至测试结果页面
				Intent intent = new Intent(CeLiangProgrossActivity.this,CeLiangAnswerActivity.class);
				intent.putExtra("PID", pid);
				// The result screen receives the raw total score under "NUMBER".
				intent.putExtra("NUMBER", number);
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				
				// Finishing removes the quiz from the back stack, so Back from the result screen
				// does not return to the answered questions.
				finish();
				
			}else if("n".equals(result)){
				// Shows the server's Msg, or the default text if the request or parsing failed.
				MyToast.show(CeLiangProgrossActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
}
