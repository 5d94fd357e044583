/*
 * Hosts five fragment tabs in a NoTouchViewPager and keeps a bottom dock of radio buttons and
 * labels in step with the selected page, whether the page changes by a dock click or by code. On
 * create it starts background tasks that store a service phone number, a share link and text, and
 * update info in static Common fields. Each time INIT_BAR reaches the first handler, it reloads
 * the stored user and carts. When the update check succeeds, a dialog offers a download on a
 * worker thread. That thread reports size, progress, completion and failure to a second handler by
 * message code, and on completion the package is checked against this app's name and signatures
 * before the installer is launched.
 */
package com.melnoza.dream.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangPinDetailEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.fragment.HomeFragment;
import com.melnoza.dream.fragment.ShangChengFragment;
import com.melnoza.dream.fragment.SheQuFragment;
import com.melnoza.dream.fragment.XueTangFragment;
import com.melnoza.dream.fragment.YinYueFragment;
import com.melnoza.dream.ui.NoTouchViewPager;
import com.melnoza.dream.util.HttpTool;
import com.melnoza.dream.util.LogUtil;
import com.melnoza.dream.util.MyToast;
import com.melnoza.dream.util.Utils;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {
	
	public NoTouchViewPager viewPager;
	/**
	 * Parallel to radioNames: index i is pager page i and the dock view whose tag is i+1.
	 */
	private RadioButton[] radios;
	private TextView[] radioNames;
	
	ArrayList<Fragment> fragments = new ArrayList<Fragment>();
	
	// 下载
	private Dialog dialog;
	private TextView dialog_textview_content;
	private ProgressBar numberProgressBar;
	private ImageView dialog_image_refresh;
	
	/**
	 * Message codes shared by both handlers; INIT_BAR means "reload user data" to handler but
	 * "size the progress bar" to handler1.
	 */
	private static final int INIT_BAR = 0x00;
	private static final int UPDATE_BAR = 0X01;
	private static final int ROTATE_IMAGE = 0x02;
	private static final int DOWNLOAD_FAIL = 0x03;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// The three network tasks run independently; none waits for another.
		new getPhone().execute();
		
		initView();
		
		// Delayed one second after creation; onResume also sends INIT_BAR immediately, so the user
		// data is read at least twice at startup.
		handler.sendEmptyMessageDelayed(INIT_BAR, 1000);
		
		new loadUpdateInfo().execute();
	}
	
	private void initView(){
		radios = new RadioButton[]{
				(RadioButton) findViewById(R.id.dock_main_iv_1),
				(RadioButton) findViewById(R.id.dock_main_iv_2),
				(RadioButton) findViewById(R.id.dock_main_iv_3),
				(RadioButton) findViewById(R.id.dock_main_iv_4),
				(RadioButton) findViewById(R.id.dock_main_iv_5)
				};
		
		radioNames = new TextView[]{
				(TextView) findViewById(R.id.dock_main_tv_1),
				(TextView) findViewById(R.id.dock_main_tv_2),
				(TextView) findViewById(R.id.dock_main_tv_3),
				(TextView) findViewById(R.id.dock_main_tv_4),
				(TextView) findViewById(R.id.dock_main_tv_5)
				};
		
		viewPager = (NoTouchViewPager) findViewById(R.id.mViewPager);
		// A limit of 5 exceeds the four neighbours any page can have, so all five fragments stay
		// attached once created.
		viewPager.setOffscreenPageLimit(5);
		fragments.add(new HomeFragment());
		fragments.add(new YinYueFragment());
		fragments.add(new ShangChengFragment());
		fragments.add(new XueTangFragment());
		fragments.add(new SheQuFragment());
		viewPager.setAdapter(new pageAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		// Set after setCurrentItem(0), so the first selection does not pass through the listener;
		// later changes, including those from back(), recolour the dock.
		viewPager.setOnPageChangeListener(new pageChangeListener());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		handler.sendEmptyMessage(INIT_BAR);
		
		// Only fetched while empty; a failed fetch leaves it empty, so the next resume tries
		// again.
		if(TextUtils.isEmpty(Common.ShareURL)){
			new getShareURL().execute();
		}
	}
	
	@SuppressLint("NewApi")
	public void clickDock(View view){
		// Dock tags are 1-based: tag "3" selects page 2 (ShangChengFragment). A missing or
		// non-numeric tag throws.
		int tag = Integer.parseInt(view.getTag().toString());
		
		// false switches pages without the scroll animation.
		viewPager.setCurrentItem( tag-1 ,false);
		
		// Same recolouring as onPageSelected: the chosen entry gets the dock colour, the rest
		// black.
		for(int i=0;i<radios.length;i++){
			if(tag-1 == i){
				radios[i].setChecked(true);
				radioNames[i].setTextColor(getResources().getColor(R.color.dock_background));
				
			}else{
				radios[i].setChecked(false);
				radioNames[i].setTextColor(getResources().getColor(R.color.common_black));
				
			}
		}
	}
	
	public void FragmentHomeClickTab(View view){
		
	}

	/**
	 * Runs on the main thread; only INIT_BAR is acted on.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case INIT_BAR:
				// Carts are reloaded only for a logged-in user; otherwise Common.shopCar and
				// shopCar2 keep their previous values.
				Common.currUser = UserEntity.toRead();
				if(Common.currUser != null){
					if(Common.currUser.isLogin()){
						Common.shopCar = YinYueEntity.toRead();
						Common.shopCar2 = ShangPinDetailEntity.toRead();
					}
				}
				
				break;

			default:
				break;
			}
		};
	};
	
	public void back(int p){
		
		// Positions above 3 fall back to home: back(4) shows page 0, back(2) shows page 2.
		if(p>3){
			viewPager.setCurrentItem(0, false);
		}else{
			viewPager.setCurrentItem(p, false);
		}
	}
	
	/**
	 * Set by the first back press; a second press while it is still true exits.
	 */
	private boolean isBack = false;
	@Override
	public void onBackPressed() {
		
		if(isBack){
			super.onBackPressed();
		}else{
			MyToast.show(this, "再按一次退出程序", Toast.LENGTH_SHORT);
			isBack = true;
			// Clears the flag after 3000 ms, so the second press must come within three seconds.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					isBack = false;
				}
			}, 3000);
		}
	}
	
	private class pageChangeListener implements ViewPager.OnPageChangeListener{

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			for(int i=0;i<radios.length;i++){
				if(position == i){
					radios[i].setChecked(true);
					radioNames[i].setTextColor(getResources().getColor(R.color.dock_background));
					
				}else{
					radios[i].setChecked(false);
					radioNames[i].setTextColor(getResources().getColor(R.color.common_black));
				}
			}
		}
		
	}
	
	private class pageAdapter extends FragmentPagerAdapter{

		public pageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in initView; FragmentPagerAdapter calls this only when
			// no fragment exists yet for that position.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
	}
	
	private class getShareURL extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {

			try {
				// Any network or JSON error is printed and leaves the share fields unchanged.
				String json = HttpTool.postHttp("AppApi/UserCenter/GetShare", null);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				 // Only Status "y" fills the fields: Data is the link and DataA the text.
				 if("y".equals(status)){
					 Common.ShareURL = ob.getString("Data");
					 Common.ShareText = ob.getString("DataA");
				 }
				
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	public class loadUpdateInfo extends AsyncTask<String, String, Boolean>{
		String msg = "获取资源失败";
		boolean flag = true;
		String summary = "";
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Checked on the UI thread before the background work; when offline, doInBackground
			// returns false at once and no dialog appears.
			if(!Utils.isOpenNetwork(MainActivity.this)){
				msg = "当前网络不可用";
				flag = false;
			}

		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			if(!flag){
				return false;
			}
			
			HashMap<String, String> map = new HashMap<String, String>();
			// The server compares this version string with its own to decide whether Status is
			// "y".
			map.put("version", Common.versionCode);
			map.put("types", "Android");
			
			try {
				String json = HttpTool.postHttp("AppApi/UserCenter/CheckUpdate", map);
				LogUtil.i(json);
				JSONObject obj = new JSONObject(json);
				String status = obj.getString("Status");
				if("y".equals(status)){
					// Relative path of the package; downloadStart prefixes it with Common.HOST.
					rootPath = obj.getString("Data");
					summary = obj.getString("DataA");
					// true only for Status "y"; other statuses and exceptions return false, so no
					// dialog is shown.
					return true;
				}else{
					msg = "已是最新版本";
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			if(result){
				// '#' in the summary marks line breaks: "Fixes#Speed" shows on two lines.
				agreementUpdate(summary.replaceAll("#", "\n"));
			}
		}
		
	}
	
	/**
	 * 更新版本
	 * */
	public void agreementUpdate(String summary){
		dialog = new Dialog(this, R.style.Theme_dialog);  
		View view = View.inflate(this, R.layout.dialog_notice_update, null);
		dialog.setContentView(view);
		// Not cancelable, so it closes only through the cancel button or handler1 on failure or
		// completion.
		dialog.setCancelable(false);
		dialog.show();
		
		TextView dialog_textview_title = (TextView) view.findViewById(R.id.dialog_textview_title);
		dialog_textview_content = (TextView) view.findViewById(R.id.dialog_textview_content);
		TextView dialog_textview_cancel = (TextView) view.findViewById(R.id.dialog_textview_cancel);
		TextView dialog_textview_enter = (TextView) view.findViewById(R.id.dialog_textview_enter);
		numberProgressBar = (ProgressBar)view.findViewById(R.id.numberProgressBar);
		dialog_image_refresh = (ImageView)view.findViewById(R.id.dialog_image_refresh);
		
		final LinearLayout dialog_bottom_ll1 = (LinearLayout)view.findViewById(R.id.dialog_bottom_ll1);
		final View dialog_bottom_line1 = view.findViewById(R.id.dialog_bottom_line1);
		final View dialog_bottom_line2 = view.findViewById(R.id.dialog_bottom_line2);
		
		dialog_textview_content.setText(summary);
		dialog_textview_title.setText("更新");
		dialog_textview_enter.setText("更新");
		dialog_textview_cancel.setText("取消");
		
		dialog_textview_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				
			}
		});
		
		// Swaps the buttons for the progress bar, starts the icon animation and the download in
		// that order.
		dialog_textview_enter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog_textview_content.setText("正在下载中...");
				numberProgressBar.setVisibility(View.VISIBLE);
				dialog_bottom_line1.setVisibility(View.INVISIBLE);
				dialog_bottom_line2.setVisibility(View.INVISIBLE);
				dialog_bottom_ll1.setVisibility(View.GONE);
				handler1.sendEmptyMessage(ROTATE_IMAGE);
				downloadStart();
			}
		});
	}
	
	/**
	 * Set in downloadStart and read again by handler1 to find the finished file.
	 */
	String downloadPath;
	private String rootPath;
	public void downloadStart(){
		
		downloadPath = Common.DIR_CACHE;

		File file = new File(downloadPath);
		if(!file.exists()){
			// mkdir creates only the last directory level and needs its parent to exist.
			file.mkdir();
		}else{
			// Removes a leftover package from an earlier run before the new one is written.
			File file2 = new File(downloadPath+"/temp.apk");
			if(file2.exists()){
				file2.delete();
			}
		}
		
		new Thread(){
			public void run() 
			{
				HttpGet httpGet = new HttpGet(Common.HOST+ rootPath);
				InputStream is = null;
				FileOutputStream fos = null;
				try {
					HttpClient client = new DefaultHttpClient();
					HttpResponse httpResponse = client.execute(httpGet);
					
					if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
						is = httpResponse.getEntity().getContent();
						// getContentLength returns -1 when the size is unknown; handler1 then
						// makes the bar indeterminate and skips percentages.
						length =  httpResponse.getEntity().getContentLength();
						// Must be sent before any UPDATE_BAR so the bar's maximum is set first.
						handler1.sendEmptyMessage(INIT_BAR);
						fos = new FileOutputStream(downloadPath+"/temp.apk");
						byte[] buffer = new byte[8192];
						int count = 0;  
						while (true) {
							count =  is.read(buffer);
							if(count == -1){
								fos.close();
								is.close();
								// arg1 = 1 marks completion; per-chunk messages leave arg1 at 0.
								handler1.obtainMessage(UPDATE_BAR, 1, 0).sendToTarget();
								break;
							}
							fos.write(buffer, 0, count);
							downloadedLength+=count;
							// One message per read of at most 8192 bytes; downloadedLength is
							// written here and read on the main thread.
							handler1.sendEmptyMessage(UPDATE_BAR);
						}
					}else{
						// Any non-200 status is treated as failure and closes the dialog.
						handler1.sendEmptyMessage(DOWNLOAD_FAIL);
					}
		       
				} catch (Exception e) {
					handler1.sendEmptyMessage(DOWNLOAD_FAIL);
				} finally {
					// On the success path the streams are already closed; this covers paths that
					// leave the loop by exception.
					closeQuietly(fos);
					closeQuietly(is);
				} 
			}
		}.start();
	}
	
	/**
	 * Null-safe, and swallows IOException so cleanup cannot mask the original outcome.
	 */
	private static void closeQuietly(Closeable c) {
		if(c == null){
			return;
		}
		try {
			c.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Doubles so the percentage division in handler1 is not integer division.
	 */
	double length ;
	double downloadedLength = 0;
	
	private Handler handler1 = new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case INIT_BAR:
				// Unknown or zero length shows a spinning, indeterminate bar.
				numberProgressBar.setIndeterminate(length <= 0);
				numberProgressBar.setMax((int) length);
				break;
			case DOWNLOAD_FAIL:
				MyToast.show(MainActivity.this, "下载失败", Toast.LENGTH_SHORT);
				dialog.dismiss();
				break;
			case UPDATE_BAR:
				// ".##" prints at most two decimals and no leading zero: 0.5 becomes ".5", 33.333
				// becomes "33.33".
				DecimalFormat df = new DecimalFormat(".##"); 
				// On completion the install check runs and the dialog closes, then the code below
				// still updates the bar once more.
				if(msg.arg1 == 1){
					MyToast.show(MainActivity.this, "下载完成", Toast.LENGTH_SHORT);
					installApk(downloadPath + "/temp.apk");
					dialog.dismiss();
				}
				
				if(length > 0){
					numberProgressBar.setProgress((int) downloadedLength);
					// Example: 1000 of 3000 bytes gives 33.333…, shown as "33.33%".
					dialog_textview_content.setText("已完成："+df.format(downloadedLength/length*100)+"%");
				}
				
				break;
			case ROTATE_IMAGE:  
				Animation rotate = AnimationUtils.loadAnimation(MainActivity.this, R.anim.rotate_update_image);  
				LinearInterpolator lin = new LinearInterpolator();  
				rotate.setInterpolator(lin); //添加旋转由于渐进呈现  
				dialog_image_refresh.setAnimation(rotate);  
				
				break;
			default:
				break;
			}
		}
	};
	
	private void installApk(String filename) {
		File file = new File(filename);

		// A package that fails the check is deleted and never handed to the installer.
		if(!isSignedLikeThisApp(filename)){
			file.delete();
			MyToast.show(MainActivity.this, "更新包无效", Toast.LENGTH_SHORT);
			return;
		}

		Intent intent = new Intent();
		// Needed to start the installer as a separate task from this activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		// The package archive MIME type makes the system route the file to its installer.
		intent.setDataAndType(Uri.fromFile(file), type);
		startActivity(intent);

	}
	
	private boolean isSignedLikeThisApp(String filename) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(filename, PackageManager.GET_SIGNATURES);
			// Rejects files the PackageManager cannot parse, files with no signatures, and
			// packages with a different name.
			if(archive == null || archive.signatures == null || archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)){
				return false;
			}
			PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element, in order, so both
			// the set and the order must match.
			return current.signatures != null && Arrays.equals(archive.signatures, current.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
	
	private class getPhone extends AsyncTask<String, String, String>{

		@Override
		protected String doInBackground(String... params) {

			try {
				// Only Status "y" updates Common.phone; errors are printed and ignored.
				String json = HttpTool.postHttp("AppApi/UserCenter/GetServerTel", null);
				JSONObject ob = new JSONObject(json);
				String status = ob.getString("Status");
				 if("y".equals(status)){
					 Common.phone = ob.getString("Data");
				 }
				
				 
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
}
