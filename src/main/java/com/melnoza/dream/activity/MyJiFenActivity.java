/*
 * Shows a screen with a title bar and two tabs over a ViewPager that holds two fragments. Tapping
 * a tab or swiping a page highlights the chosen tab and slides an indicator bar under it. The
 * indicator moves half a screen width for each tab index. The tab click handler and the page
 * listener share currIndex, so each one knows where the bar currently sits and skips work when
 * nothing changes.
 */
package com.melnoza.dream.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.fragment.JiangLiJiFenFragment;
import com.melnoza.dream.fragment.XiaoFeiJiFenFragment;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;

public class MyJiFenActivity extends FragmentActivity{
	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	
	private ViewPager viewPager;
	private TextView[] top_tv;
	private View square_slider;
	/**
	 * Width of one tab in pixels, which is half the screen width. The indicator's x position for a
	 * tab is offset times its index.
	 */
	private int offset = 0;
	/**
	 * Index of the highlighted tab. Both handlers compare against it and update it only after
	 * starting the animation.
	 */
	private int currIndex = 0;
	private ArrayList<Fragment> fragments = new ArrayList<>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myjifen);
		initTitleBar();
		initView();
	}
	private void initTitleBar(){
		dock_left_iv=(ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyJiFenActivity.this.finish();
				MyJiFenActivity.this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		});
		dock_center_tv=(TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("我的积分");
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// The back key uses the same reverse slide transition as the title bar's back icon.
		MyJiFenActivity.this.overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}
	private void initView() {
		viewPager=(ViewPager) findViewById(R.id.yinyueViewPager);
		top_tv = new TextView[2];
		top_tv[0]=(TextView) findViewById(R.id.tv_fragment_yinyue_top01);
		top_tv[1]=(TextView) findViewById(R.id.tv_fragment_yinyue_top02);
		
		// The click handler reads each tab's position from its view tag, so each tag must parse to
		// 0 or 1.
		for(int i=0;i<top_tv.length;i++){
			top_tv[i].setOnClickListener(new onClickTab());
		}
		
		square_slider = findViewById(R.id.square_slider);
		// For example, a 1080 px wide screen gives offset 540, so the indicator is 540 px wide and
		// 3 dp tall and covers exactly one tab.
		offset = (int) (Utils.getScreenWidth(this)/2f);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(offset, Utils.dip2px(this, 3f));
		square_slider.setLayoutParams(params);
		
		fragments.add(new JiangLiJiFenFragment());
		fragments.add(new XiaoFeiJiFenFragment());
		
		// A limit of 2 keeps both pages alive while the other one is showing.
		viewPager.setOffscreenPageLimit(2);
		viewPager.setAdapter(new pageAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		// 根据viewpager的滑动看状态更改tv的颜色
		viewPager.setOnPageChangeListener(new pageChangeListener());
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
			if(position==currIndex){
				return;
			}
			for(int i=0;i<top_tv.length;i++){
				if(position==i){
					top_tv[i].setTextColor(getResources().getColor(R.color.dock_background));
				}else{
					top_tv[i].setTextColor(getResources().getColor(R.color.common_black));
				}
			}
			// The bar moves from the old tab's x to the new tab's x, for example from 0 to 540
			// when moving to the second tab. FillAfter keeps it there, because the animation does
			// not change the layout position.
			TranslateAnimation animation = new TranslateAnimation(offset * currIndex, offset * position, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			square_slider.startAnimation(animation);
			currIndex = position;
		}
	}
	
	private class pageAdapter extends FragmentPagerAdapter{
		public pageAdapter(FragmentManager fm) {
			super(fm);
		}
		@Override
		public Fragment getItem(int position) {
			// Returns the same fragment instances that initView created, in tab order.
			return fragments.get(position);
		}
		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
	
	private class onClickTab implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			// A tag that is not numeric throws NumberFormatException, and a missing tag fails on
			// toString.
			int position = Integer.parseInt(v.getTag().toString());
			if(position==currIndex){
				return;
			}
			for(int i=0;i<top_tv.length;i++){
				if(position==i){
					top_tv[i].setTextColor(getResources().getColor(R.color.dock_background));
				}else{
					top_tv[i].setTextColor(getResources().getColor(R.color.common_black));
				}
			}
			TranslateAnimation animation = new TranslateAnimation(offset * currIndex, offset * position, 0, 0);
			animation.setFillAfter(true);
			animation.setDuration(300);
			square_slider.startAnimation(animation);
			currIndex = position;
			// currIndex is updated first, so the onPageSelected call this triggers returns early
			// instead of animating a second time.
			viewPager.setCurrentItem(position);
		}
	}
}
