/*
 * Shows a swipeable full-screen gallery of the image URIs in Common.imageToSeeList, where each
 * page is loaded by the shared ImageLoader and can be panned or pinch-zoomed through its own touch
 * listener. onCreate reads the static Common flags to decide whether delete and save are offered,
 * clears the loader caches, builds the display options and then calls initLoop. initLoop inflates
 * one page view per URI into mImageListViews, which backs the pager adapter. selectIndex tracks
 * the shown page and is the index that save and delete act on, and page changes are mirrored into
 * Common.selectIndex. A single tap, back, or deleting the last image all go through clickLeft,
 * which returns a result and closes the screen.
 */
package com.melnoza.dream.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melnoza.dream.R;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.util.ImageTool;
import com.melnoza.dream.util.MyToast;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 图片查看Activity
 */
public class ImageToSeeActivity extends Activity{
	private List<View> mImageListViews = new ArrayList<View>();		// 滑动的图片集合
	private MyImagePageAdapter imagePageAdapter;
	private GestureDetector mGesture;
	private ViewPager mViewPager; 				// 滑动的图片
	int selectIndex = 0;				// 选中的页数
	private TextView imagetosee_tv_page;
	private TextView imagetosee_tv_save;
	private TextView imagetosee_tv_delete;
	private TextView imagetosee_tv_face;
	private TextView imagetosee_tv_comm;
	private ProgressBar progressBar1;
	boolean onclick = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_to_see);
		imagetosee_tv_page = (TextView) findViewById(R.id.imagetosee_tv_page);
		imagetosee_tv_save = (TextView) findViewById(R.id.imagetosee_tv_save);
		imagetosee_tv_delete = (TextView) findViewById(R.id.imagetosee_tv_delete);
		
		progressBar1 = (ProgressBar) findViewById(R.id.progressBar1);
		progressBar1.setVisibility(View.GONE);
		mViewPager = (ViewPager) findViewById(R.id.mViewPager);
		// Callers set these static flags before starting this screen; onDestroy resets both to
		// false, so each launch must set them again.
		if(Common.imageToSeeIshowDetele){
			imagetosee_tv_delete.setVisibility(View.VISIBLE);
		}else{
			imagetosee_tv_delete.setVisibility(View.GONE);
		}
		if(Common.imageToSeeIshowSave){
			imagetosee_tv_save.setVisibility(View.VISIBLE);
			imagetosee_tv_save.setClickable(true); 
		}else{
			// Without save, the same view reads "返回" and is made non-clickable.
			imagetosee_tv_save.setText("返回");
			imagetosee_tv_save.setClickable(false);
		}
		
		//清除所有缓存
		imageLoader.clearDiscCache();
		imageLoader.clearMemoryCache();
		
		// Bitmaps are decoded as RGB_565 and subsampled by an integer factor to limit memory for
		// large images; memory caching is off and disk caching is on.
		options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(R.drawable.default_img_loop)
				.cacheOnDisc(true)
				.cacheInMemory(false)
				.cacheOnDisc(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.build();
		// initLoop needs options and progressBar1 set up above, because it starts the loads at
		// once.
		initLoop();
		// Created after initLoop but only read when a touch arrives, so the touch listeners
		// already attached can use it.
		mGesture = new GestureDetector(this, new MyGestureListener());
	}
	
	/**
	 * 保存当前图片
	 */
	public void clickSave(View view){
		// The button stays disabled until one of the load callbacks runs, so a second tap cannot
		// start another save while one is in progress; each callback re-enables it.
		imagetosee_tv_save.setClickable(false);  
		// The image is loaded into a throwaway ImageView only to get its Bitmap back in
		// onLoadingComplete; no DisplayImageOptions are passed here, so the loader's defaults
		// apply.
		imageLoader.displayImage(Common.imageToSeeList.get(selectIndex), new ImageView(ImageToSeeActivity.this),  
				new ImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override  
			public void onLoadingFailed(String imageUri, View view,  
					FailReason failReason) { 
				imagetosee_tv_save.setClickable(true); 
				MyToast.show(ImageToSeeActivity.this, "保存失败", Toast.LENGTH_SHORT);
			}  
			@Override  
			public void onLoadingComplete(String imageUri, View view,  
					Bitmap loadedImage) {  
				// saveImageToGallery's boolean picks the toast text.
				if(ImageTool.saveImageToGallery(ImageToSeeActivity.this, loadedImage)){
					MyToast.show(ImageToSeeActivity.this, "保存成功", Toast.LENGTH_SHORT);
				}else{
					MyToast.show(ImageToSeeActivity.this, "保存失败", Toast.LENGTH_SHORT);
				}
				imagetosee_tv_save.setClickable(true); 
			}  
			@Override  
			public void onLoadingCancelled(String imageUri, View view) { 
				imagetosee_tv_save.setClickable(true); 
				MyToast.show(ImageToSeeActivity.this, "保存失败", Toast.LENGTH_SHORT);
			}  
		});  
	}
	
	/**
	 * 返回点击事件
	 */
	public void clickLeft(){
		// Reports back to the caller with result code 100 and the onclick flag under "click".
		Intent intent = new Intent();  
		intent.putExtra("click", onclick);  
		setResult(100, intent);
		finish();
		// 切换动画
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	
	@Override
	public void onBackPressed() {
		// clickLeft sets the result and finishes before the default back handling runs.
		clickLeft();
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Common.imageToSeeIshowDetele = false;
		Common.imageToSeeIshowSave = false;
	}
	
	/**
	 * 图片删除事件
	 */
	public void clickDelete(View view){
		// The URI and the page view are removed at the same index, which keeps
		// Common.imageToSeeList and mImageListViews aligned position for position; the view then
		// jumps to the first page. Example: with 3 images and page 2 showing, both lists drop
		// index 1 and the label reads "1/2".
		Common.imageToSeeList.remove(selectIndex);
		mImageListViews.remove(selectIndex);
		selectIndex = 0;
		// Deleting the last remaining image closes the screen instead of leaving an empty pager.
		if(Common.imageToSeeList.size()<=0){
			clickLeft();
		}else{
			// This works because getItemPosition returns POSITION_NONE, which makes the pager drop
			// and re-instantiate every page against the shortened list.
			imagePageAdapter.notifyDataSetChanged();
			mViewPager.setCurrentItem(0);
	    	imagetosee_tv_page.setText((selectIndex+1)+"/"+Common.imageToSeeList.size());
		}
	}
	
	/**
	 * 初始化滑动图片列表
	 */
	public void initLoop() {
		// The list is rebuilt from scratch, so repeated calls do not append duplicate pages.
		mImageListViews.clear();
		selectIndex = 0;
		for (int i = 0; i < Common.imageToSeeList.size(); i++) {
			View view = View.inflate(this, R.layout.image_to_see_item, null);
			ImageView loop_item_iv = (ImageView) view.findViewById(R.id.loop_item_iv);
			// Each image gets its own touch listener, so pan and zoom state is kept per page.
			loop_item_iv.setOnTouchListener(new MyTouchListener(loop_item_iv));
			imageLoader.displayImage(Common.imageToSeeList.get(i),
					loop_item_iv, options, new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							// One progress bar serves all pages: a load that starts shows it, and
							// a load that finishes, fails or is cancelled hides it.
							progressBar1.setVisibility(View.VISIBLE);
						}
						
						@Override  
						public void onLoadingFailed(String imageUri, View view,  
								FailReason failReason) {  
							progressBar1.setVisibility(View.GONE);
						}  
						@Override  
						public void onLoadingComplete(String imageUri, View view,  
								Bitmap loadedImage) { 
							progressBar1.setVisibility(View.GONE);
						}  
						@Override  
						public void onLoadingCancelled(String imageUri, View view) {  
							progressBar1.setVisibility(View.GONE);
						}  
					});
			mImageListViews.add(view);
		}
		imagePageAdapter = new MyImagePageAdapter();
		mViewPager.setAdapter(imagePageAdapter);
		mViewPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// The starting page comes from Common.selectIndex, which the caller sets.
		mViewPager.setCurrentItem(Common.selectIndex);
		imagetosee_tv_page.setText((selectIndex+1)+"/"+Common.imageToSeeList.size());
	}
	
	
	
	/**
	 * 滑动图片适配器
	 */
	private class MyImagePageAdapter extends PagerAdapter{
		@Override
		public int getCount() {
			// The pages are the prebuilt views themselves, so the count and the page objects come
			// straight from mImageListViews.
			return mImageListViews.size();
		}
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the view itself as the key, so an identity comparison is
			// enough.
			return (view == object);
		}
		
		
		@Override
        public void destroyItem(View container, int position, Object object){
			((ViewPager)container).removeView((View)object);    
		}
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View iv = mImageListViews.get(position);     
			container.addView(iv);  
			return iv;     
		}
		
		/*** 
		 * 当适配器中的数据改变的时候调用 
		 * * @return 返回POSITION_NONE 
		 */
		@Override  
		public int getItemPosition(Object object) {  
			// Reporting POSITION_NONE for every object marks all existing pages as gone, so
			// notifyDataSetChanged rebuilds every page instead of keeping stale ones after a
			// delete.
			return POSITION_NONE;  
		}  
	}
	
	/**
	 * 图片滑动事件
	 */
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}
		@Override
		public void onPageSelected(int position) {
			// Acts only on a real change: it stores the index both locally and in
			// Common.selectIndex and refreshes the label, so position 2 of 5 shows "3/5".
			if (selectIndex != position) {
				selectIndex = position;
				Common.selectIndex = selectIndex;
				imagetosee_tv_page.setText((selectIndex+1)+"/"+Common.imageToSeeList.size());
			}
		}
	}
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	DisplayImageOptions options;
	private static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {
		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null) {
				ImageView imageView = (ImageView) view;
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate(imageView, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
	
	/**
	 *  手势监听
	 */
	private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
		// 单击
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A single tap anywhere on an image closes the viewer through the same path as back.
			clickLeft();
			return super.onSingleTapUp(e);
		}
	}
	
	/**
	 *  触摸监听 --图像放大
	 */
	private final class MyTouchListener implements View.OnTouchListener {
        // 缩放
        private static final int MODE_ZOOM = 2;
        // 平移
        private static final int MODE_DRAG = 1;
        // 用于记录开始时候的坐标位置  
        private PointF startPoint = new PointF();
        // 用于记录拖拉图片移动的坐标位置  
        private Matrix matrix = new Matrix();
        // 用于记录图片要进行拖拉时候的坐标位置  
        private Matrix currentMatrix = new Matrix();
        // 两个手指的开始距离  
        private float startDis;
        private ImageView imageView;
        // 记录模式  
        private int mode = 0;
        // 两个手指的中间点  
        private PointF midPoint;

        public MyTouchListener(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Masking strips the pointer index from the action code, so ACTION_POINTER_DOWN and
            // ACTION_POINTER_UP match for any finger.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
            // 主点按下
            case MotionEvent.ACTION_DOWN:
                // 设置拖动模式
                mode = MODE_DRAG;
                // Snapshots the current image matrix; each move rebuilds the transform from this
                // snapshot instead of adding onto the previous move.
                this.currentMatrix.set(imageView.getImageMatrix());
                startPoint.set(event.getX(), event.getY());
                break;
            // 副点按下
            case MotionEvent.ACTION_POINTER_DOWN:

                // A start distance of 10 px or less is ignored, so a near-zero divisor cannot blow
                // up the scale ratio, and the mode stays as it was.
                this.startDis = distance(event);
                if (startDis > 10f) {// 两个手指的距离大于10
                    mode = MODE_ZOOM;
                    this.midPoint = mid(event);
                    currentMatrix.set(imageView.getImageMatrix());
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
                // Lifting any finger ends the gesture, and a new finger down is needed to resume.
                mode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mode == MODE_DRAG) {
                    // Example: a finger that went down at (100, 200) and is now at (130, 180)
                    // gives a translation of (30, -20) on top of the snapshot.
                    float dx = event.getX() - startPoint.x,
                            dy = event.getY() - startPoint.y;
                    matrix.set(currentMatrix);
                    matrix.postTranslate(dx, dy);
                } else if (mode == MODE_ZOOM) {
                    float endDis = distance(event);
                    if (endDis > 10f) {
                        // Example: fingers that started 100 px apart and are now 150 px apart give
                        // a scale of 1.5 about the midpoint recorded when the second finger
                        // touched.
                        float scale = endDis / startDis;
                        matrix.set(currentMatrix);
                        matrix.postScale(scale, scale, this.midPoint.x,
                                this.midPoint.y);
                    }
                }
                break;
            }
            // Applied after every event; between moves, matrix keeps the last transform built, and
            // it starts out as the identity.
            imageView.setImageMatrix(matrix);
            // Every event is also fed to the gesture detector so that a single tap reaches
            // MyGestureListener, and the detector's return value becomes this listener's.
            return mGesture.onTouchEvent(event);
        }

        // 计算两个触摸点之间的距离  
        private float distance(MotionEvent event) {
            // Uses pointer indices 0 and 1, so it is called only while at least two fingers are
            // down.
            float x = event.getX(1) - event.getX(0);
            float y = event.getY(1) - event.getY(0);
            return FloatMath.sqrt(x * x + y * y);
        }

        // 计算两个触摸点的中点参数  
        private PointF mid(MotionEvent event) {

            // The midpoint is the average of the two pointers' coordinates, so (100, 300) and
            // (200, 500) give (150, 400).
            float x = (event.getX(1) + event.getX(0)) / 2;
            float y = (event.getY(1) + event.getY(0)) / 2;
            return new PointF(x, y);
        }

    }
}
