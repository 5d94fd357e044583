/*
 * Shows one music item taken from the launching intent, streams its audio through a MediaPlayer
 * and lists its comments page by page under a header row. onCreate must set up the title bar
 * (which reads the item), then the views, then the player before preparing it. Once prepared, a
 * handler message 1 repeats every second and copies the player position into the seek bar and time
 * label. The getList task fetches comment pages and posts message 0, which creates or refreshes
 * the adapter whose row 0 is the detail header. CollectTask toggles a favourite and sets the tag
 * field that clickLeft reads when returning a result.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.sharesdk.ShareModel;
import com.example.sharesdk.SharePopupWindow;
import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.PingLunEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class YinYueDetailActivity extends  Activity{

	private ImageView dock_left_iv;

	private PullToRefreshListView pull_list_view;

	private TextView dock_center_tv;
	
	/**
	 * 1-based page of comments last requested; getList rolls it back when a later page fails.
	 */
	private int pageIndex = 1;
	
	private int pageSize = 10;
	
	/**
	 * Page count reported by the server, used by the bottom-pull handler to stop at the last page.
	 */
	private int pageTotal = 1;
	
	private ListAdapter adapter;
	
	private ArrayList<PingLunEntity> pingLunEntities;
	
	private LinearLayout common_progressbar;
	
	private ImageView common_progress_iv;
	
	private TextView common_progress_tv;
	
	private AnimationDrawable animationDrawable;
	
	private TextView music_name;
	
	private TextView music_people_name;
	
	private ImageView music_play;
	
	private ImageView music_play_top;
	
	private TextView music_time;
	
	private MediaPlayer player;
	
	private SeekBar seekBar;
	
	/**
	 * Track length in milliseconds from getDuration; it is also the seek bar maximum, so seek bar
	 * progress is in milliseconds too.
	 */
	long total;
	
	long current;
	
	private ProgressBar progressBar;
	
	private YinYueEntity yinYueEntity;
	
	private ProgressBar progressBar1;
	
	private SharePopupWindow share;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	
	DisplayImageOptions options;

	/**
	 * Created as a field, so it runs on the main thread; messages sent from onPostExecute are
	 * handled only after that callback returns.
	 */
	private Handler handler = new Handler () {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The adapter is made lazily on the first finished fetch, so the list stays empty
			// until then.
			case 0:// 刷新列表
				if(adapter==null){
					adapter = new ListAdapter();
					pull_list_view.getRefreshableView().setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;
			case 1:
				if(player!=null){
					// music_play_top exists only once the header row has been inflated and starts
					// unclickable; each tick re-enables it, including after the header is inflated
					// again.
					if(music_play_top!=null&&!music_play_top.isClickable()){
						music_play_top.setClickable(true);
					}
					if(player.isPlaying()){
						current = player.getCurrentPosition();
						updateProgress();
					}
					// Reschedules itself for as long as the player exists; onDestroy nulls the
					// player, so the next tick ends the loop.
					handler.sendEmptyMessageDelayed(1, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	/**
	 * 收藏标签
	 */
	private int tag = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yinyue_detail);
		initTitleBar();
		initView();
		// Reads yinYueEntity and the views, so it must follow initTitleBar and initView.
		new getList().execute();
		initMusic();
		try {
			// The audio URL is the item's mp3 path appended to Common.HOST; prepareAsync returns
			// at once and onPrepared finishes the setup.
			player.setDataSource(Common.HOST+yinYueEntity.getMp3Url());
			player.prepareAsync();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	private void initTitleBar(){
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("催眠音乐");
		// Must run before initView, which reads the title fields of this entity.
		yinYueEntity = (YinYueEntity) getIntent().getSerializableExtra("MUSIC");
	}
	
	private void initMusic(){
		player = new MediaPlayer();
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				MyToast.show(YinYueDetailActivity.this, "音乐播放失败", Toast.LENGTH_SHORT);
				// Returning true marks the error as handled, so MediaPlayer does not go on to call
				// the completion listener.
				return true;
			}
		});
		
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
				music_play_top.setImageResource(R.drawable.activity_yinyue_top_pause);
				
			}
		});
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The bottom play button stays unclickable and hidden behind the spinner until
				// preparation succeeds.
				music_play.setVisibility(View.VISIBLE);
				progressBar.setVisibility(View.GONE);
				music_play.setClickable(true);
				total = player.getDuration();
				updateProgress();
				// Starts the once-per-second position loop in the handler.
				handler.sendEmptyMessage(1);
			}
		});
	}
	
	private void initView(){
		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		seekBar = (SeekBar) findViewById(R.id.seekBar1);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				//如果是用户操作滑动滚动条，则让播放器跳转到进度条滑动到的位置
				if(fromUser==true){
						// Progress is already in milliseconds because the max was set to the
						// duration.
						player.seekTo(progress);
						music_time.setText(formatTime(progress) + "/" + formatTime(total));
				}
			}
		});
		
		music_name = (TextView) findViewById(R.id.tv_music_name_bottom);
		music_name.setText(yinYueEntity.getTitle());
		music_people_name = (TextView) findViewById(R.id.tv_user_name_bottom);
		music_people_name.setText(yinYueEntity.getcTitle());
		music_time = (TextView) findViewById(R.id.tv_music_time_bottom);
		// seekBar and music_time are both assigned by now; with total and current at 0 this shows
		// 00:00/00:00.
		updateProgress();
		music_play = (ImageView) findViewById(R.id.iv_play);
		music_play.setClickable(false);
		music_play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Three outcomes: logged-out users go to LoginActivity, group "1" users get the
				// upgrade dialog, and everyone else toggles play and pause, with both buttons'
				// icons kept in step.
				if(Common.currUser != null&&Common.currUser.isLogin()){
					if(Common.currUser.getGroupId().equals("1")){
						showAlertDialog("只有会员才能免费听音乐哦，请先去个人中心升级成为会员吧！");
					}else{
						if(player.isPlaying()){
							player.pause();
							music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
							music_play_top.setImageResource(R.drawable.activity_yinyue_top_pause);
						}else{
							player.start();
							music_play.setImageResource(R.drawable.activity_yinyue_bottom_play);
							music_play_top.setImageResource(R.drawable.activity_yinyue_top_play);
						}
					}
					
				}else{
					Intent intent = new Intent(YinYueDetailActivity.this,LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
				}
			}
		});
		
		pull_list_view = (PullToRefreshListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A top pull reloads page 1, which later replaces the list; a bottom pull asks for
				// the next page only if it exists, e.g. with pageTotal 3 and pageIndex 3 it just
				// shows the last-page toast and ends the refresh.
				if(pull_list_view.hasPullFromTop()){
					pageIndex = 1;
					new getList().execute();
				}else{
					if((pageIndex+1)<=pageTotal){
						pageIndex++;
						new getList().execute();
					}else{
						MyToast.show(YinYueDetailActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv
				.getBackground();
		
		// Avatar images fall back to default_head for the stub, empty and failed cases, and decode
		// as RGB_565.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_head)
		.showImageForEmptyUri(R.drawable.default_head)
		.showImageOnFail(R.drawable.default_head)
		.cacheOnDisc(true).cacheInMemory(true)
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar2);
	}
	
	/**
	 * Pushes the shared total and current values into the seek bar and time label; callers update
	 * current or total first.
	 */
	public void updateProgress(){
		seekBar.setMax((int) total);
		seekBar.setProgress((int) current);
		music_time.setText(formatTime(current) + "/" + formatTime(total));
	}
	
	/**
	 * Turns milliseconds into minutes and seconds, e.g. 125000 gives 125 seconds and "02:05";
	 * minutes are not wrapped into hours.
	 */
	private String formatTime(long ms){
		long seconds = ms / 1000;
		return String.format("%02d:%02d", seconds / 60, seconds % 60);
	}
	
	/**
	 * Fetches the comment page given by pageIndex and merges it into pingLunEntities on the main
	 * thread.
	 */
	private class getList extends AsyncTask<String, String, String>{
		
		private String msg = "加载失败";
		
		private ArrayList<PingLunEntity> loaded;
		
		private boolean flag;
		
		private String NET_WORK = "network";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The network check runs on the main thread before the background work; a false result
			// makes doInBackground return "network" without a request.
			if(!Utils.isOpenNetwork(YinYueDetailActivity.this)){
				flag = true;
			}
			// The full-screen loading overlay is shown only for page 1; later pages rely on the
			// pull-to-refresh indicator.
			if(pageIndex == 1){
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(flag){
				return NET_WORK;
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("pageIndex", pageIndex+"");
				map.put("pageSize", pageSize+"");
				map.put("classId", yinYueEntity.getID()+"");
				map.put("Types", "1");
				try {
					String json = HttpTool.postHttp("AppApi/AppComment/GetCommentList", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if("y".equals(status)){
						JSONArray array = null;
						try {
							// A missing Data array is only logged, so getPingLunList is then given
							// null.
							array = ob.getJSONArray("Data");
						} catch (Exception e) {
							e.printStackTrace();
						}
						loaded = PingLunEntity.getPingLunList(array);
						// Written from the background thread and read on the main thread by the
						// next bottom pull.
						pageTotal = ob.getInt("PageTotal");
						return "y";
					}else{
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "n";
				}
			}
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if(pull_list_view.isRefreshing()){
				pull_list_view.onRefreshComplete();
			}
			// Queued before the list is updated below, but handled only after this method returns,
			// so the adapter sees the new data.
			handler.sendEmptyMessage(0);
			// A failed load rolls the page back, e.g. a failed page 2 returns pageIndex to 1 so
			// the next bottom pull asks for page 2 again.
			if(!"y".equals(result) && pageIndex > 1){
				pageIndex--;
			}
			if(NET_WORK.equals(result)){
				MyToast.show(YinYueDetailActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				// Page 1 replaces the whole list and later pages append, so a top pull drops pages
				// loaded earlier.
				if(pageIndex != 1){
					pingLunEntities.addAll(loaded);
				}else{
					pingLunEntities = loaded;
				}
			}else if("n".equals(result)){
				MyToast.show(YinYueDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	}
	
	/**
	 * Row 0 is the item header and rows 1..n are comments, so comment i is shown at position i+1.
	 */
	private class ListAdapter extends BaseAdapter{

		private View topView;
		
		@Override
		public int getCount() {
			// The header row is counted even before any comments load.
			return pingLunEntities==null?1:pingLunEntities.size()+1;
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
			// View tags mark the kind of row, 0 for the single shared header view and 1 for a
			// comment row.
			if(convertView == null){
				if(position == 0){
					// Each new inflation replaces music_play_top, which starts unclickable until
					// the next handler tick.
					topView = View.inflate(YinYueDetailActivity.this, R.layout.activity_yinyue_detail_top, null);
					music_play_top = (ImageView) topView.findViewById(R.id.iv_play_top);
					music_play_top.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							if(Common.currUser != null&&Common.currUser.isLogin()){
								if(Common.currUser.getGroupId().equals("1")){
									showAlertDialog("只有会员才能免费听音乐哦，请先去个人中心升级成为会员吧！");
								}else{
									if(player.isPlaying()){
										player.pause();
										music_play.setImageResource(R.drawable.activity_yinyue_bottom_pause);
										music_play_top.setImageResource(R.drawable.activity_yinyue_top_pause);
									}else{
										player.start();
										music_play.setImageResource(R.drawable.activity_yinyue_bottom_play);
										music_play_top.setImageResource(R.drawable.activity_yinyue_top_play);
									}
								}
								
							}else{
								Intent intent = new Intent(YinYueDetailActivity.this,LoginActivity.class);
								startActivity(intent);
								overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
							}
						}
					});
					music_play_top.setClickable(false);
					convertView = topView;
					convertView.setTag(0);
				}else{
					convertView = View.inflate(YinYueDetailActivity.this, R.layout.shequ_detail_item, null);
					convertView.setTag(1);
				}
			}else{
				// A recycled view of the wrong kind is swapped: position 0 always takes the saved
				// topView, and any other position gets a freshly inflated comment row so the
				// header is never filled with comment data.
				int i = Integer.valueOf(convertView.getTag().toString());
				if(position == 0){
					if(i != 0){
						convertView = topView;
						convertView.setTag(0);
					}
				}
				if(position != 0){
					if(i != 1){
						convertView = View.inflate(YinYueDetailActivity.this, R.layout.shequ_detail_item, null);
						convertView.setTag(1);
					}
				}
			}
			// Header click listeners are attached again each time row 0 is bound, replacing the
			// earlier ones.
			if(position == 0){
				TextView name = (TextView) topView.findViewById(R.id.tv_music_name);
				TextView content = (TextView) topView.findViewById(R.id.tv_music_content);
				TextView pinglun = (TextView) topView.findViewById(R.id.tv_music_pinglun);
				
				LinearLayout fenxiang_ll = (LinearLayout) topView.findViewById(R.id.ll_fenxiang);
				LinearLayout pinglun_ll = (LinearLayout) topView.findViewById(R.id.ll_pinglun);
				LinearLayout shoucang_ll = (LinearLayout) topView.findViewById(R.id.ll_shoucang);
				fenxiang_ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Share();
					}
				});
				pinglun_ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(YinYueDetailActivity.this,CommActivity.class);
						intent.putExtra("CaseId", yinYueEntity.getID());
						intent.putExtra("Types", 1);
						startActivity(intent);
						overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
					}
				});
				shoucang_ll.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						new CollectTask().execute();
					}
				});
				name.setText(yinYueEntity.getTitle());
				// Labels are bold and each field goes on its own line; entity values are placed
				// into the markup as they are, without escaping.
				content.setText(Html.fromHtml("<b>催眠师：</b>"+yinYueEntity.getcTitle()+"<br><b>分类：</b>"+
						yinYueEntity.getClassifyName()+"<br><b>用途：</b>"+yinYueEntity.getUse()+"<br><b>时长：</b>"+
						yinYueEntity.getTimes()+"<br><b>内容：</b>"+yinYueEntity.getContent()+"<br><b>适用香薰：</b>"+
						yinYueEntity.getOccasion()+"<br><b>温馨提示：</b>"+yinYueEntity.getSummary()));
				// The comment heading is hidden while there are no comments.
				if((pingLunEntities == null)||(pingLunEntities.size() == 0)){
					pinglun.setVisibility(View.GONE);
				}else{
					pinglun.setVisibility(View.VISIBLE);
				}
			}else{
				CircleImageView civ = (CircleImageView) convertView.findViewById(R.id.civ_pinglun);
				TextView name = (TextView) convertView.findViewById(R.id.tv_pinglun_name);
				TextView time = (TextView) convertView.findViewById(R.id.tv_pinglun_time);
				TextView content = (TextView) convertView.findViewById(R.id.tv_pinglun_content);
				imageLoader.displayImage(Common.HOST+pingLunEntities.get(position-1).getHeadPic(), civ, options);
				name.setText(pingLunEntities.get(position-1).getNickName());
				time.setText(pingLunEntities.get(position-1).getAddDate());
				
				// A RepId of 0 marks a plain comment, shown as raw text; otherwise the quoted
				// reply is shown in blue before the comment, and both are escaped with htmlEncode
				// so characters such as < in user text appear literally under Html.fromHtml.
				if(pingLunEntities.get(position-1).getRepId()==0){
					content.setText(pingLunEntities.get(position-1).getContent());
				}else{
					String answer = "<font color='#339eff'>回复："+TextUtils.htmlEncode(pingLunEntities.get(position-1).getRepContent())+"</font>"+TextUtils.htmlEncode(pingLunEntities.get(position-1).getContent());
					content.setText(Html.fromHtml(answer));
				}
			}
			return convertView;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		player.stop();
		player.release();
		// Nulling the player ends the handler's position loop.
		player = null;
	}
	
	/**
	 * After a favourite is removed (tag 0), returns result code 222 with the list position from
	 * the launching intent, or -1 if it had none.
	 */
	public void clickLeft(View view){
		if(tag==0){
			Intent intent = new Intent();
			intent.putExtra("position", getIntent().getIntExtra("position", -1));
			setResult(222, intent);
		}
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	@Override
	public void onBackPressed(){
		// clickLeft sets the result and finishes before the default back handling runs.
		clickLeft(null);
		super.onBackPressed();
	}
	
	/**提示对话框**/
	private void showAlertDialog(String content){
		final Dialog dialog = new Dialog(this,R.style.Theme_dialog);
		View view = View.inflate(this, R.layout.alert_dialog, null);
		TextView title = (TextView) view.findViewById(R.id.alert_dialog_title);
		title.setText(content);
		TextView quxiao = (TextView) view.findViewById(R.id.alert_dialog_quxiao);
		TextView queding = (TextView) view.findViewById(R.id.alert_dialog_queding);
		quxiao.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		queding.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
	
	/**
	 * Asks the server to toggle this item as a favourite of the current user, with collect type 4.
	 */
	private class CollectTask extends AsyncTask<String, String, String>{

		private String msg = "收藏失败";
		
		private String NET_WORK = "network";
		
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Unlike getList, the loading overlay is always shown.
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if(!Utils.isOpenNetwork(YinYueDetailActivity.this)){
				flag = true;
			}
		}
		
		@Override
		protected String doInBackground(String... params) {
			if(flag){
				return NET_WORK;
			}else{
				HashMap<String, String> map = new HashMap<String, String>();
				try {
					// If no user is logged in, the failure here is caught below and reported with
					// the default failure message.
					map.put("UserId", Common.currUser.getID()+"");
					map.put("CollectId", yinYueEntity.getID()+"");
					map.put("CollectType", "4");
					String json = HttpTool.postHttp("AppApi/AppCollection/CollectOperat", map);
					LogUtil.i(json);
					JSONObject ob = new JSONObject(json);
					String status = ob.getString("Status");
					if("y".equals(status)){
						msg = ob.getString("Msg");
						return "y";
					}else{
						msg = ob.getString("Msg");
						return "n";
					}
				} catch (Exception e) {
					e.printStackTrace();
					return "n";
				}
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
				MyToast.show(YinYueDetailActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				// Only these two exact server messages change tag; any other success message is
				// shown but leaves it as it was.
				if("收藏成功".equals(msg)){
					tag = 1;//收藏
				}else if("已取消收藏".equals(msg)){
					tag = 0;//取消收藏
				}
				MyToast.show(YinYueDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}else if("n".equals(result)){
				MyToast.show(YinYueDetailActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}
	} 
	
	/**
	 * 分享
	 */
	public void Share(){
		
		// progressBar1 is handed to the popup; onStop and onResume hide it if it was left visible.
		share = new SharePopupWindow(this,progressBar1);
		ShareModel model = new ShareModel();
		// The share image is a fixed icon path under Common.HOST; the text and link come from the
		// shared Common values.
		model.setImageUrl(Common.HOST+"/lib/img/icon.png");
		model.setText(Common.ShareText);
		model.setTitle("美梦在线");
		model.setUrl(Common.ShareURL);
		
		share.initShareParams(model);
		share.showShareWindow();
		// The popup is anchored at the bottom centre of the root view with id main.
		share.showAtLocation(findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER, 0, 0);
	
	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Hides the share progress bar so it does not stay visible after leaving the screen.
		if(progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE){
			progressBar1.setVisibility(View.GONE);						
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		// Same check as onStop, so the bar is also hidden when the screen comes back after
		// sharing.
		if(progressBar1 != null && progressBar1.getVisibility() == View.VISIBLE){
			progressBar1.setVisibility(View.GONE);						
		}
	}
}
