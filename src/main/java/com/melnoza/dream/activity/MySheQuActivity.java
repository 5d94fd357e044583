/*
 * Shows a paged, pull-to-refresh list of the current user's community posts loaded from the
 * server, with an image grid for each post and actions to share, comment or open the post in a
 * detail screen. onCreate builds the views and starts a getList task for page 1. Each getList task
 * sends userId, pageSize and pageIndex in the background, appends the parsed SheQuEntity items to
 * the shared entities list on the main thread, and then signals the handler, which installs the
 * ListAdapter the first time and refreshes it after that. When the detail screen returns result
 * 200, the post at the position it reports is removed from the list.
 */
package com.melnoza.dream.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.SheQuEntity;
import com.melnoza.dream.refresh.PullToRefreshBase;
import com.melnoza.dream.refresh.PullToRefreshDeleteListView;
import com.melnoza.dream.ui.CircleImageView;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class MySheQuActivity  extends FragmentActivity{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private PullToRefreshDeleteListView pull_list_view;
	private ImageView common_progress_iv;
	private AnimationDrawable animationDrawable;
	private TextView  common_progress_tv;
	private LinearLayout  common_progressbar,no_data;
	private ListAdapter adapter;
	/**
	 * pageIndex is 1-based and names the last page requested; pageTotal is overwritten by
	 * PageTotal from each successful response, so it stays 1 until the first load succeeds.
	 */
	private int pageIndex  = 1,pageSize = 10,pageTotal= 1;
	DisplayImageOptions options,faceoptions;			//图片处理类
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	/**
	 * Backing list for ListAdapter, where row positions index straight into it; it is cleared when
	 * page 1 is requested and appended to after each successful load.
	 */
	private ArrayList<SheQuEntity>  entities = new ArrayList<SheQuEntity>();
	/**
	 * Built with no Looper argument, so it runs on the thread that creates the activity, which is
	 * the main thread; what 1 is the only message handled.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The adapter is created on first use so setAdapter runs once; later signals only
				// call notifyDataSetChanged.
				if(adapter==null){
					adapter = new ListAdapter();
					((ListView)pull_list_view.getRefreshableView()).setAdapter(adapter);
				}else{
					adapter.notifyDataSetChanged();
				}
				break;

			default:
				break;
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mymusic);
		initTitleBar();
		initView();
		// pageIndex starts at 1, so this first load clears the list and shows the full-screen
		// progress indicator.
		new getList().execute();
	}
	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				// Uses the same back slide animation as onBackPressed, so both ways of leaving
				// look the same.
				overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
			}
		});
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("我的社区");
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back,R.anim.translate_in_back);
	}
	private void initView() {
		pull_list_view = (PullToRefreshDeleteListView) findViewById(R.id.pull_list_view_0);
		pull_list_view.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// A pull from the top resets to page 1, which getList turns into clearing the
				// list. A pull from the bottom loads the next page only while it exists: with
				// pageIndex 2 and pageTotal 3 it loads page 3, and at 3 of 3 it shows the
				// last-page toast and ends the refresh here, because no task will run to end it.
				if(pull_list_view.hasPullFromTop()){
					pageIndex = 1;
				new getList().execute();
				}else{
					if((pageIndex+1)<= pageTotal){
						pageIndex++;
						new getList().execute();
					}else{
						MyToast.show(MySheQuActivity.this, "已经是最后一页", Toast.LENGTH_SHORT);
						pull_list_view.onRefreshComplete();
					}
				}
			}
		});
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		// The frame animation is set as the background and kept in animationDrawable; getList
		// starts it for page-1 loads and stops it when the load finishes.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();
		no_data = (LinearLayout) findViewById(R.id.no_data);
		// options is used for post thumbnails and faceoptions for avatars. The two differ only in
		// their placeholder drawable and both cache in memory and on disc.
		options = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_img_small) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_img_small) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_img_small) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();// 构建完成

		faceoptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.default_head) // 设置图片下载期间显示的图片
		.showImageForEmptyUri(R.drawable.default_head) // 设置图片Uri为空或是错误的时候显示的图片
		.showImageOnFail(R.drawable.default_head) // 设置图片加载或解码过程中发生错误显示的图片
		.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
		.cacheInMemory(true) // 设置下载的图片是否缓存在内存中
		.cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565)
		.imageScaleType(ImageScaleType.IN_SAMPLE_INT).build();// 构建完成
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 20 is the one ItemClickListener uses to open the detail screen. The
		// position extra is the post index sent with that request, and -1 means no position came
		// back.
		if(requestCode==20&&resultCode==200){
			int p = data.getIntExtra("position", -1);
			if(p!=-1){
				entities.remove(p);
				if(entities.size() == 0){
					no_data.setVisibility(View.VISIBLE);
				}else{
					no_data.setVisibility(View.GONE);
				}
				handler.sendEmptyMessage(1);
			}
		}
	}
	/**
	 * Each row is bound from entities at the same position; getItem returns the position itself,
	 * not the entity.
	 */
	private  class ListAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			return entities.size();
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
			// A new row is inflated only when there is no recycled view to reuse. Recycled rows
			// keep whatever the previous post set, which is why every image slot is reset further
			// down.
			if(convertView==null){
				convertView = View.inflate(MySheQuActivity.this, R.layout.fragment_shequ_item, null);
				convertView.setTag(1);
			}
			// Listeners are replaced on every bind so that each one captures this row's current
			// position.
			convertView.setOnClickListener(new ItemClickListener(position));
			ImageView head = null ;
			ImageView tag[] = new ImageView[9];
			TextView discover_item_title_tv = null,discover_item_content_tv = null,time = null;
			LinearLayout  oneLine = null,twoLine = null,threeLine = null;
			 head = (CircleImageView) convertView.findViewById(R.id.circleImageView);
		     discover_item_title_tv = (TextView) convertView.findViewById(R.id.discover_item_title_tv);
			 discover_item_content_tv = (TextView) convertView.findViewById(R.id.discover_item_content_tv);
			 time = (TextView) convertView.findViewById(R.id.tv_discover_fragment_item_time);
			 oneLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_oneline);
			 twoLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_twoline);
			 threeLine = (LinearLayout) convertView.findViewById(R.id.ll_discover_fragment_item_threeline);
			TextView shequ = (TextView) convertView.findViewById(R.id.tv_shequ);
			LinearLayout fenxiang = (LinearLayout) convertView.findViewById(R.id.ll_fenxiang);
			fenxiang.setOnClickListener(new FenXiangClickListener(position));
			LinearLayout pinglun = (LinearLayout) convertView.findViewById(R.id.ll_pinglun);
			pinglun.setOnClickListener(new PingLunClickListener(position));
			// Slot ids are listed in order, so index i here and tag[i] below refer to the same
			// image slot.
			int[] taguri = {R.id.iv_dicover_fragment_item_tag0,R.id.iv_dicover_fragment_item_tag1,R.id.iv_dicover_fragment_item_tag2,R.id.iv_dicover_fragment_item_tag3,
					R.id.iv_dicover_fragment_item_tag4,R.id.iv_dicover_fragment_item_tag5,R.id.iv_dicover_fragment_item_tag6,R.id.iv_dicover_fragment_item_tag7,R.id.iv_dicover_fragment_item_tag8};
			 for(int i=0;i<taguri.length;i++){
					 tag[i] = (ImageView) convertView.findViewById(taguri[i]);
			 }
			SheQuEntity entity = entities.get(position);
			shequ.setText(entity.getAreaName());
			imageLoader.displayImage(Common.HOST+entity.getUserFace(), head, faceoptions);
			discover_item_title_tv.setText(entity.getUserName());
			LinearLayout ll_discover_content = (LinearLayout) convertView.findViewById(R.id.ll_discover_content);
			// An empty or null content hides the whole content block instead of showing an empty
			// text view.
			if(TextUtils.isEmpty(entity.getContent())){
				ll_discover_content.setVisibility(View.GONE);
			}else{
				ll_discover_content.setVisibility(View.VISIBLE);
			}
			discover_item_content_tv.setText(entity.getContent());
			// addDate must match yyyy-MM-dd HH:mm:ss, and Utils.getLastTime receives the parsed
			// date and the current time. If parsing fails, the time text is not set and keeps any
			// value left from a recycled row.
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time.setText(Utils.getLastTime(sdf.parse(entity.getAddDate()), new Date()));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			 // All nine slots are hidden first, and the loop below then shows only the slots this
			 // post uses.
			 for(int i=0;i<tag.length;i++){
				 tag[i].setVisibility(View.GONE);
			 }	
			 ArrayList<SheQuEntity.Image> images = entity.getImgList();
			 if(images!=null){
				 // imgPath collects the large-image URLs in display order. Every listener in the
				 // row gets this same list object and it keeps filling during the loop, so at
				 // click time each listener sees all of the post's images.
				 ArrayList<String> imgPath = new ArrayList<String>();
				 for(int i=0;i<images.size();i++){
					 // The layout follows the image count. One to three images fill slots 0 to n-1
					 // in the first line, four use the special 2 + 2 layout, five or six also show
					 // the second line, and seven or more show all three lines.
					 if(images.size()==1){
						 oneLine.setVisibility(View.VISIBLE);
						 tag[i].setVisibility(View.VISIBLE);
						 imageLoader.displayImage(Common.HOST+images.get(i).getSmallImg(), tag[i], options);
						 imgPath.add(Common.HOST+images.get(i).getBigImg());
						 tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					 }else  if(images.size()==4){
						 // four images are laid out 2 + 2, skipping the third slot of the first row
						 oneLine.setVisibility(View.VISIBLE);
						 twoLine.setVisibility(View.VISIBLE);
						 // Images 2 and 3 move one slot to the right, into slots 3 and 4, and slot
						 // 2 stays hidden.
						 if(i>=2){
							 tag[i+1].setVisibility(View.VISIBLE);
							 imageLoader.displayImage(Common.HOST+images.get(i).getSmallImg(), tag[i+1], options);
							 imgPath.add(Common.HOST+images.get(i).getBigImg());
							 tag[i+1].setOnClickListener(new ImgOnClickListener(imgPath));
						 }else{
							 tag[i].setVisibility(View.VISIBLE);
							 imageLoader.displayImage(Common.HOST+images.get(i).getSmallImg(), tag[i], options);
							 imgPath.add(Common.HOST+images.get(i).getBigImg());
							 tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
						 }
					 }else if(images.size()<=3){
						 oneLine.setVisibility(View.VISIBLE);
						 tag[i].setVisibility(View.VISIBLE);
						 imageLoader.displayImage(Common.HOST+images.get(i).getSmallImg(), tag[i], options);
						 imgPath.add(Common.HOST+images.get(i).getBigImg());
						 tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					 }else if(images.size()>3&&images.size()<=6){
						 oneLine.setVisibility(View.VISIBLE);
						 twoLine.setVisibility(View.VISIBLE);
						 tag[i].setVisibility(View.VISIBLE);
						 imageLoader.displayImage(Common.HOST+images.get(i).getSmallImg(), tag[i], options);
						 imgPath.add(Common.HOST+images.get(i).getBigImg());
						 tag[i].setOnClickListener(new ImgOnClickListener(imgPath));

					 }
					 else{
						 // Seven or more images show all three lines, and image i goes into slot
						 // i.
						 oneLine.setVisibility(View.VISIBLE);
						 twoLine.setVisibility(View.VISIBLE);
						 threeLine.setVisibility(View.VISIBLE);
						 tag[i].setVisibility(View.VISIBLE);
						 imageLoader.displayImage(Common.HOST+images.get(i).getSmallImg(), tag[i], options);
						 imgPath.add(Common.HOST+images.get(i).getBigImg());
						 tag[i].setOnClickListener(new ImgOnClickListener(imgPath));
					 }
				 }
				 
			 }
			 return convertView;
		}
		
	}
	/**
	 * Opens the detail screen with the serialized entity and its list position under request code
	 * 20, so onActivityResult can remove that row later.
	 */
	private class ItemClickListener implements OnClickListener{
		private int position;
		public ItemClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MySheQuActivity.this, SheQuListDetailActivity.class);
			intent.putExtra("entity", (Serializable) entities.get(position));
			intent.putExtra("position", position);
			startActivityForResult(intent, 20);
			overridePendingTransition(R.anim.translate_in,R.anim.translate_out);
		}
		
	}
	
	/**
	 * Opens the full-screen viewer for one post's images, starting at the image that was clicked.
	 */
	private class ImgOnClickListener implements OnClickListener{
		private ArrayList<String> imgPath;
		public ImgOnClickListener(ArrayList<String> path){
			this.imgPath = path;
		}
		@Override
		public void onClick(View v) {
			// The clicked view's tag is parsed as an int slot number.
			int tag = Integer.parseInt(v.getTag().toString());
			// The viewer's data is handed over through static fields in Common, not intent extras.
			// The list is cleared first so it holds only this post's images.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imgPath.size(); i++) {
				Common.imageToSeeList.add(imgPath.get(i));
			}
			// With four images, slots 3 and 4 hold list images 2 and 3, so tags above 1 are
			// shifted down by one. For example, tag 4 gives selectIndex 3, while tags 0 and 1 are
			// used as they are.
			if(imgPath.size()==4){
				if(tag>1){
					Common.selectIndex = tag-1;
				}else{
					Common.selectIndex = tag;
				}
			}else{
				Common.selectIndex = tag;
			}
			Common.imageToSeeIshowSave = true;
			Intent intent = new Intent(MySheQuActivity.this, ImageToSeeActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
	}
	
	private  class FenXiangClickListener implements OnClickListener{
		private int position;
		public FenXiangClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			// The share text is the post content. The shared picture is the post's first
			// thumbnail, or a fixed icon path on Common.HOST when the post has no images.
			OnekeyShare oks = new OnekeyShare();
			oks.disableSSOWhenAuthorize();
			oks.setTitle("美梦在线");
			oks.setTitleUrl("http://www.share-site.example");
			oks.setText(entities.get(position).getContent());
			if(entities.get(position).getImgList().size()!=0){
				oks.setImageUrl(Common.HOST+entities.get(position).getImgList().get(0).getSmallImg());
			}else{
				oks.setImageUrl(Common.HOST+"/lib/img/icon.png");
			}
			oks.setUrl("http://www.share-site.example");
			oks.show(MySheQuActivity.this);
		}
		
	}
	
	
	private  class PingLunClickListener implements OnClickListener{
		private int position;
		public PingLunClickListener(int position){
			this.position = position;
		}
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(MySheQuActivity.this, CommActivity.class);
			// The comment screen receives the post's say id as CaseId and a fixed Types value of
			// 3.
			intent.putExtra("CaseId", entities.get(position).getSayId());
			intent.putExtra("Types", 3);
			startActivity(intent);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
		}
		
	}
	
	
	/**
	 * Loads page pageIndex. It runs its setup and its result handling on the main thread and the
	 * HTTP request and JSON parsing in the background.
	 */
	private class getList extends AsyncTask<String, String, String>{
		/**
		 * flag is set in onPreExecute when there is no network, and doInBackground then returns
		 * NET_WORK without making a request.
		 */
		private boolean flag;
		private String msg = "加载失败",NET_WORK="network";
		/**
		 * Parsed items are kept here in the background and merged into entities only in
		 * onPostExecute, so the adapter's list is changed on the main thread only.
		 */
		private ArrayList<SheQuEntity> loaded = new ArrayList<SheQuEntity>();
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(!Utils.isOpenNetwork(MySheQuActivity.this)){
				flag = true;
			}
			// Only a page-1 load shows the full-screen progress and empties the list, so paging
			// further appends rows below the existing ones.
			if(pageIndex == 1){
				common_progressbar.setVisibility(View.VISIBLE);
				common_progress_tv.setText("正在加载...");
				animationDrawable.start();
				entities.clear();
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}		
		}
		@Override
		protected String doInBackground(String... params) {
			if(flag){								//验证网络是否可用
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("userId", Common.currUser.getID()+"");
			map.put("pageSize", pageSize+"");
			map.put("pageIndex", pageIndex+"");
			try {
				String json = HttpTool.postHttp("AppApi/Say/SelectSayData", map);
				LogUtil.i(json);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				// A Status of y means success, and the data and PageTotal are read from the
				// response. Any other status puts the server's Msg into msg for the toast.
				if("y".equals(status)){
					JSONArray array = ob.getJSONArray("Data");
					for(int i=0;i<array.length();i++){
						loaded.add(SheQuEntity.getInstance(array.getJSONObject(i)));
					}
					pageTotal = ob.getInt("PageTotal");
					return "y";
				}else{
					msg = ob.getString("Msg");
					return "n";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// An exception from the request or the JSON parsing also ends here as n, and the toast
			// then shows the default load-failed text.
			return "n";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if("y".equals(result)){
				entities.addAll(loaded);
				if(adapter!=null){
					adapter.notifyDataSetChanged();
				}
			}else if(pageIndex > 1){
				pageIndex--;
			}
			// The animation runs only for page-1 loads, so the progress overlay is hidden only
			// when it was shown.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			if(pull_list_view.isRefreshing()){
				pull_list_view.onRefreshComplete();
			}
			// The signal is sent for every result, so even a failed first load installs the
			// adapter.
			handler.sendEmptyMessage(1);
			if(NET_WORK.equals(result)){

				MyToast.show(MySheQuActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			}else if("y".equals(result)){
				if(entities.size()==0){
					no_data.setVisibility(View.VISIBLE);		
				}else{
					no_data.setVisibility(View.GONE);
				}
			}else if("n".equals(result)){
				MyToast.show(MySheQuActivity.this, msg, Toast.LENGTH_SHORT);
				if(entities.size()==0){
					no_data.setVisibility(View.VISIBLE);
				}
			}

		}
		
	}
}
