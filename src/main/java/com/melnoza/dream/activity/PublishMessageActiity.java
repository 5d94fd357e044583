package com.melnoza.dream.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.ImageTool;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nui.multiphotopicker.model.ImageItem;
import com.nui.multiphotopicker.view.ImageBucketChooseActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * 发表消息
 */
public class PublishMessageActiity extends Activity {
	
	private GridView mGridview;
	private MyAdapter myAdapter;
	private List<String> imageToSeeList = new ArrayList<String>();
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	
	private LinearLayout common_progressbar;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private AnimationDrawable animationDrawable;
	
	private ImageView dock_left_iv; 
	private TextView dock_center_tv;
	
	private TextView submit_but;//提交
	private EditText content_et;//输入内容
	
	/**
	 * -1 when the launching intent carries no "areaId"; the value is sent to the server unchanged.
	 */
	private int areaId;//地区
	/**
	 * Set just before the camera is launched, so the request-20 result knows which file the camera
	 * wrote.
	 */
	private File captureFile;//拍照文件
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_message);
		
		areaId = getIntent().getIntExtra("areaId", -1);
		
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setVisibility(View.VISIBLE);
		dock_center_tv.setText("发表新消息");
		
		mGridview = (GridView) findViewById(R.id.mGridview);
		options = new DisplayImageOptions.Builder()
        .showStubImage(R.drawable.default_img_small)
        .showImageForEmptyUri(R.drawable.default_img_small)
        .showImageOnFail(R.drawable.default_img_small)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .build();
		// The handler creates the adapter here, so the grid shows the lone add cell before any
		// picture is chosen.
		handler.sendEmptyMessage(0);
		common_progressbar = (LinearLayout) findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView) findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView) findViewById(R.id.common_progress_tv);
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable) common_progress_iv.getBackground();

		submit_but = (TextView) findViewById(R.id.but_publish_message_submit);
		content_et = (EditText) findViewById(R.id.et_publish_message_content);
		
		//提交
		submit_but.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(content_et.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if (!Utils.isOpenNetwork(PublishMessageActiity.this)) {
					MyToast.show(PublishMessageActiity.this, "当前网络不可用", Toast.LENGTH_SHORT);
					return;
				}
				// Posting is refused only when both the text and the picture list are empty, so
				// text alone or pictures alone are accepted; the network check runs before this
				// one.
				if(TextUtils.isEmpty(content_et.getText().toString())&&imageToSeeList.isEmpty()){
					MyToast.show(PublishMessageActiity.this, "发表内容不能为空", Toast.LENGTH_SHORT);
					return;
				}
				//判定是否登录
				if (Common.currUser == null|| !Common.currUser.isLogin()) {
					// A missing or logged-out user is sent to the login screen, and nothing is
					// posted; submit must be tapped again afterwards.
					Intent intent = new Intent(PublishMessageActiity.this, LoginActivity.class);
					startActivity(intent);
					overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
					return;
				}
				new publishMessageTask().execute();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * 左上角
	 * @param view
	 */
	public void clickLeft(View view) {
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	/**
	 * 上传图片的 项目的 点击
	 * @param view
	 */
	public void clickTab(View view){
		// MyAdapter tags each picture's image view with position+1, so a non-zero tag is a picture
		// whose list index is tag-1; a tag of 0 leads to adding a picture.
		int tag = Integer.valueOf(view.getTag().toString());
		if(tag!=0){
			//查看和删除图片
			Common.imageToSeeIshowDetele = true;
			// The viewer works on this shared copy and may delete entries; on return (request 100)
			// the local list is rebuilt from it.
			Common.imageToSeeList.clear();
			for (int i = 0; i < imageToSeeList.size(); i++) {
				Common.imageToSeeList.add(imageToSeeList.get(i));
			}
			Common.selectIndex = tag-1;
			Intent intent = new Intent(this, ImageToSeeActivity.class);
			startActivityForResult(intent, 100);
			overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			return;
		}
		//添加图片
		if(imageToSeeList.size()<9){
			showImageDialog();
		}else{
			MyToast.show(this, "最多只能上传9张图片", Toast.LENGTH_SHORT);
		}
	}
	
	/**
	 * 选择添加图片的方式
	 */
	private void showImageDialog(){
		// The dialog offers two choices: dialog_image_tv_0 opens the camera and dialog_image_tv_1
		// opens the multi-photo picker.
		final Dialog dialog = new Dialog(this, R.style.Theme_dialog);
        View view = View.inflate(this, R.layout.dialog_image, null);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        view.findViewById(R.id.dialog_image_tv_0).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); 
				// The capture file is named by the first index from the current image count whose
				// file is not already listed, and is kept for use after capture. An old file with
				// that name is deleted first.
				int n = imageToSeeList.size();
				File file = new File(ImageTool.ALBUM_PATH + n + ".jpg");
				while(imageToSeeList.contains("file://" + file.getAbsolutePath())){
					n++;
					file = new File(ImageTool.ALBUM_PATH + n + ".jpg");
				}
				captureFile = file;
				if(file.exists()){
					file.delete();
				}
				// EXTRA_OUTPUT makes the camera write the full picture into this file, which the
				// request-20 branch of onActivityResult then reads back.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file)); 
				startActivityForResult(intent, 20);
				dialog.dismiss();
			}
		});
        view.findViewById(R.id.dialog_image_tv_1).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PublishMessageActiity.this, ImageBucketChooseActivity.class);
				// For example, with four pictures already chosen, the picker may add five more.
				intent.putExtra("can_add_image_size", 9-imageToSeeList.size());
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
				startActivityForResult(intent, 1000);
				dialog.dismiss();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//从照片上传
		if (requestCode == 1000 && resultCode == 500) {
			List<ImageItem> incomingDataList = (List<ImageItem>) data.getSerializableExtra("image_list");
			for (int i = 0; i < incomingDataList.size(); i++) {
				String path = "file://" + incomingDataList.get(i).sourcePath;
				imageToSeeList.add(path);
			}		
			handler.sendEmptyMessage(0);
		}
		//从相册选择
		if (10 == requestCode) {
			// This branch resolves a single content URI to a file path through the MediaStore DATA
			// column. A path already in the list only shows a toast and skips the refresh. An
			// exception during the query leaves the list unchanged.
			if (data != null) {
				Uri uri = data.getData();
				getContentResolver();
				try {
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getContentResolver().query(uri, filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String picturePath = cursor.getString(columnIndex);
					String path = "file://" + picturePath;
					boolean flag = false;
					for (int i = 0; i < imageToSeeList.size(); i++) {
						if(path.equals(imageToSeeList.get(i))){
							flag = true;
							break;
						}
					}
					if(!flag){
						imageToSeeList.add(path);
					}else{
						MyToast.show(this, "已经选择了该图片", Toast.LENGTH_SHORT);
						return ;
					}
					handler.sendEmptyMessage(0);
				} catch (Exception e) {
				}
			}
		}else if (requestCode == 100) {
			//从图片查看页面返回后
			imageToSeeList.clear();
			// The local list is replaced wholesale by the shared copy, whatever the result code,
			// so deletions made in the viewer carry over.
			for (int i = 0; i < Common.imageToSeeList.size(); i++) {
				imageToSeeList.add(Common.imageToSeeList.get(i));
			}
			handler.sendEmptyMessage(0);
		}else if (requestCode == 20 && resultCode == RESULT_OK) {
			//拍照完成后
			 try {  
				 // Capture files reuse names by index, so the disc and memory caches are cleared to
				 // stop an earlier cached picture showing for the same file URI.
				 imageLoader.clearDiscCache();
				 imageLoader.clearMemoryCache();
				 // When captureFile is null, the name is rebuilt from the current count, which
				 // matches the first candidate the camera handler tries.
				 File myCaptureFile = captureFile != null ? captureFile : new File(ImageTool.ALBUM_PATH + imageToSeeList.size() + ".jpg");  
				 ImageTool.isXuanZhuan(myCaptureFile.getAbsolutePath());
				 // The path is added before the existence check; the grid refresh is sent only if
				 // the file is present.
				 imageToSeeList.add("file://" + myCaptureFile.getAbsolutePath());
				 if (myCaptureFile.exists()) {
					 handler.sendEmptyMessage(0);
				 }
		     } catch (Exception ex) {  
		          
		     }  
		}
	}

	/**
	 * 查看或添加图片
	 * MyAdapter.
	 */
	private class MyAdapter extends BaseAdapter{
		@Override
		public int getCount() {
			// One cell per picture plus the add cell, which is always last; an empty list gives a
			// single add cell.
			return imageToSeeList.size()+1;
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
			// Two layouts share the recycling pool. The convert view's own tag (0 for add, 1 for
			// picture) tells which layout it is, and a recycled view of the wrong kind is replaced
			// by a fresh inflation.
			if (convertView == null) {
				if (position==imageToSeeList.size()) {
					convertView = View.inflate(PublishMessageActiity.this, R.layout.publish_message_item_add, null);
					convertView.setTag(0);
				}else{
					convertView = View.inflate(PublishMessageActiity.this, R.layout.publish_message_item, null);
					convertView.setTag(1);
				}
			}else{
				int tag = Integer.valueOf(convertView.getTag().toString());
				if(position==imageToSeeList.size()){
					if(tag!=0){
						convertView = View.inflate(PublishMessageActiity.this, R.layout.publish_message_item_add, null);
						convertView.setTag(0);
					}
				}
				if(position!=imageToSeeList.size()){
					if(tag!=1){
						convertView = View.inflate(PublishMessageActiity.this, R.layout.publish_message_item, null);
						convertView.setTag(1);
					}
				}
			}
			ImageView publish_message_image = (ImageView)convertView.findViewById(R.id.publish_message_image);
			// The cell side is the screen width minus dip2px of 30, divided by 4.2. For example, a
			// 1080 width with dip2px returning 90 gives (1080-90)/4.2 ≈ 235.7, cast to 235.
			float width = (Utils.getScreenWidth(PublishMessageActiity.this)-Utils.dip2px(PublishMessageActiity.this, 30))/4.2f;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams((int)width,(int)width);
			publish_message_image.setLayoutParams(params);
			if(position!=imageToSeeList.size()){
				imageLoader.displayImage(imageToSeeList.get(position), publish_message_image, options);
				// clickTab reads this position+1 tag to find which picture was tapped.
				publish_message_image.setTag(position+1);
			}
			return convertView;
		}
	}

	/**
	 * Message 0 is the only case handled. The first one attaches a new adapter to the grid, and
	 * later ones notify it of changes. The handler is built with the activity on the main thread,
	 * so it runs there.
	 */
	@SuppressLint("HandlerLeak") private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				if (myAdapter==null) {
					myAdapter = new MyAdapter();
					mGridview.setAdapter(myAdapter);
				}else{
					myAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
	};
	
	/**
	 * 发表消息任务
	 */
	private class publishMessageTask extends AsyncTask<String, String, String>{
		/**
		 * The server's "Msg" text, shown as a toast when the task ends; it stays null if the
		 * request or parsing fails before it is read.
		 */
		private String msg;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(RelativeLayout.VISIBLE);
			common_progress_tv.setText("发表中...");
			animationDrawable.start();			
		}
		
		@Override
		protected String doInBackground(String... params) {
			HashMap<String, String> map = new HashMap<String, String>();
			// currUser was checked non-null and logged in by the submit listener before this task
			// started.
			map.put("userId", Common.currUser.getID()+"");
			map.put("areaId", areaId+"");
			map.put("content", content_et.getText().toString());
			try {
				String info = null;
				if (!imageToSeeList.isEmpty()) {
					ArrayList<File> files = new ArrayList<File>();
					for (int i = 0; i < imageToSeeList.size(); i++) {
						File file = new File(imageToSeeList.get(i).substring(7));
						files.add(file);
					}
					// With at least one picture the files go with the form fields; otherwise only
					// the fields are posted.
					info = HttpTool.postHttp("AppApi/Say/SaveSay", map, files,"files");
				}else {
					info = HttpTool.postHttp("AppApi/Say/SaveSay", map);
				}
				JSONObject ob = new JSONObject(info);
				msg = ob.getString("Msg");
				String status = ob.getString("Status");
				// Only a "Status" of "y" counts as success; any other status, a missing key or a
				// network or parsing exception yields "n".
				if("y".equals(status)){
					return "y";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The progress bar is hidden only while its animation is still running.
			if(animationDrawable.isRunning()){
				animationDrawable.stop();
				common_progressbar.setVisibility(RelativeLayout.GONE);
			}
			MyToast.show(PublishMessageActiity.this, msg, Toast.LENGTH_SHORT);
			if("y".equals(result)){
				// Result code 100 tells the launching screen that a message was posted;
				// clickLeft(null) then finishes with the back transition.
				setResult(100);
				clickLeft(null);
			}
		}
	}

}
