/*
 * Shows the counselling doctor categories as a grid of icons with titles, fetched from the server,
 * and opens the matching list screen when one is tapped. onCreate binds the title bar and views,
 * then starts getList; that task shows the loading animation, posts the request off the UI thread
 * and fills entities. Only after a successful fetch is gridViewAdapter attached, so the adapter
 * and the click listener both read entities only once it has been filled.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.DoctorTypeEntity;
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

public class XinLiZiXunActivity extends Activity {
	private TextView dock_center_tv;
	private ImageView dock_left_iv;
	private GridView gridView;	
	private String[] names;
	private int[] images;
	private ArrayList<DoctorTypeEntity> entities;
	private ImageView common_progress_iv;
	private TextView common_progress_tv;
	private LinearLayout common_progressbar;
	private AnimationDrawable animationDrawable;
	/**
	 * Shared loader; options below controls how each grid icon is decoded and cached.
	 */
	protected ImageLoader imageLoader = ImageLoader.getInstance();

	DisplayImageOptions options; // DisplayImageOptions是用于设置图片显示的类

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xinlizhixun);
		initTitleBar();
		
		// Must run before getList is started, because the task's onPreExecute uses the progress
		// views and animationDrawable that initView looks up.
		initView();
		new getList().execute();
				
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
		
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("心理咨询");
	}	
	
	private void initView() {
		gridView = (GridView) findViewById(R.id.gridView1);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				// The tapped position indexes entities directly, since the adapter shows entities
				// in the same order; the list screen receives that category's ID and Title.
				Intent intent = new Intent(XinLiZiXunActivity.this,XinLiZiXunListActivity.class);
				intent.putExtra("ID", entities.get(position).getID());
				intent.putExtra("Title", entities.get(position).getTitle());
				startActivity(intent);
				overridePendingTransition(R.anim.translate_in, R.anim.translate_out);
			}
		});
		
		common_progressbar = (LinearLayout)findViewById(R.id.common_progressbar);
		common_progress_iv = (ImageView)findViewById(R.id.common_progress_iv);
		common_progress_tv = (TextView)findViewById(R.id.common_progress_tv);
		
		// The loading_image animation is set as the background so getBackground can be cast to
		// AnimationDrawable and started or stopped by the task.
		common_progress_iv.setBackgroundResource(R.anim.loading_image);
		animationDrawable = (AnimationDrawable)common_progress_iv.getBackground();
		
		// The same default image covers loading, an empty URI and a failed load; RGB_565 stores 2
		// bytes per pixel instead of 4 for ARGB_8888, and IN_SAMPLE_INT decodes large images at a
		// whole-number reduction factor.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.default_img_small)
			.showImageForEmptyUri(R.drawable.default_img_small)
			.showImageOnFail(R.drawable.default_img_small) 		
			.cacheOnDisc(true) // 设置下载的图片是否缓存在SD卡中
			.cacheInMemory(true)//设置图片是否缓存到内存中
			.cacheOnDisc(true)//设置图片是否缓存到磁盘中
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
		.build();	
	}

	/**
	 * Bound to the title bar's back icon; finishes with the reverse slide animation.
	 */
	public void clickLeft(View view)
	{
		finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
		
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// super.onBackPressed finishes the activity; clickLeft then applies the back slide
		// transition.
		clickLeft(null);
	}
	/*
	 * Json数据交互，解析
	 * */
	private class getList extends AsyncTask<String, String, String>
	{
		private String msg = "加载失败";
		private String NET_WORK = "network";
		/**
		 * Set on the UI thread in onPreExecute when there is no network, so doInBackground returns
		 * at once without a request.
		 */
		private boolean flag;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			common_progressbar.setVisibility(View.VISIBLE);
			common_progress_tv.setText("正在加载...");
			animationDrawable.start();
			if (!Utils.isOpenNetwork(XinLiZiXunActivity.this)) {
				flag = true;
			}			
		}
		
		@Override
		protected String doInBackground(String... params) {
			if (flag) {
				return NET_WORK;
			}
			HashMap<String, String> map = new HashMap<String, String>();
			// type 2 selects the category set requested from GetDoctorType.
			map.put("type", "2");
			try {
				String uploadURL = HttpTool.postHttp("AppApi/Doctor/GetDoctorType", map);
				LogUtil.i(uploadURL);
				JSONObject ob = new JSONObject(uploadURL);
				String s = ob.getString("Status");
				if ("y".equals(s)) {
					//此处为图片数组信息存储，包括图片名字与ID
					JSONArray jarray = null;
					try {
						jarray = ob.getJSONArray("Data");
					} catch (Exception e) {
						e.printStackTrace();
					}

					// Only on Status "y" is entities replaced; every other path returns "n" and
					// leaves it unchanged, so the grid is never attached with missing data.
					entities = DoctorTypeEntity.getTypeList(jarray);
					return "y";
				} else {
					// A server-side failure shows the server's Msg; an exception instead keeps the
					// default failure text.
					msg = ob.getString("Msg");
					return "n";
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return "n";
		}
		
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The overlay is hidden only when the animation is still running.
			if (animationDrawable.isRunning()) {
				animationDrawable.stop();
				common_progressbar.setVisibility(View.GONE);
			}
			
			if (NET_WORK.equals(result)) {
				MyToast.show(XinLiZiXunActivity.this, "当前网络不可用", Toast.LENGTH_SHORT);
			} else if ("y".equals(result)) {				
				gridView.setAdapter(new gridViewAdapter());
			} else if ("n".equals(result)) {
				MyToast.show(XinLiZiXunActivity.this, msg, Toast.LENGTH_SHORT);
			}
		}

	}
	
	/*
	 * 适配器所需类，用于缓存列表项视图
	 * */
	private class  ViewHolder{
		ImageView iv;
		TextView tv;
	}

	
	private class gridViewAdapter extends BaseAdapter
	{

		@Override
		public int getCount() {			
			return entities.size();
		}

		@Override
		public Object getItem(int position) {			
			// Items are looked up by position in entities, so the position itself serves as item
			// and id.
			return position;
		}

		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			ViewHolder viewHolder;
			// A new cell is inflated only when there is no recycled view; the ViewHolder stored as
			// its tag avoids repeated findViewById calls on reuse.
			if (view==null)
			{
				viewHolder = new ViewHolder();
				view = View.inflate(XinLiZiXunActivity.this, R.layout.activity_xinlizixun_item, null);				
				viewHolder.iv = (ImageView) view.findViewById(R.id.imageView1);
				viewHolder.tv = (TextView) view.findViewById(R.id.textView1);
				view.setTag(viewHolder);
			}
			viewHolder = (ViewHolder) view.getTag();
			// The icon path from the entity is appended to Common.HOST to form the full image URL.
			imageLoader.displayImage(Common.HOST+entities.get(position).getIcon(), viewHolder.iv, options);
			viewHolder.tv.setText(entities.get(position).getTitle());
			return view;
		}
		
		

	}
	@Override
	public void onResume() {
		super.onResume();
	}
	
}
