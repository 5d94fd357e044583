/*
 * Shows three fragments in a ViewPager, with a row of three tab labels above them and a slider bar
 * one third of the screen wide under the selected tab. A tab tap and a page swipe run the same
 * steps: they recolor the tabs, slide the bar from the old slot to the new one and store the new
 * index in currIndex. That shared index keeps the two paths in step. A tap sets currIndex before
 * it changes the page, so the onPageSelected call that follows sees no change and does not animate
 * a second time.
 */
package com.melnoza.dream.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.fragment.MyShouCangShangChengFragment;
import com.melnoza.dream.fragment.MyShouCangYinYueFragment;
import com.melnoza.dream.fragment.MyShouCangYinYueZhiShiFragment;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;

public class MyShouCangActivity extends FragmentActivity {
	private TextView dock_right_tv, dock_center_tv;
	private ImageView dock_left_iv, dock_right_iv;

	private View square_slider;
	private ViewPager viewPager;

	private TextView[] top_tv;
	/**
	 * Width of one tab slot in pixels, set in initView; the slider's x position is offset times
	 * the tab index.
	 */
	private int offset = 0;
	/**
	 * Index of the tab that is highlighted now; read and written by both the tab listener and the
	 * page listener.
	 */
	private int currIndex = 0;

	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myshoucang);
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("我的收藏");
	}

	/**
	 * Ends the screen with the back slide transition; the View argument is not read, so
	 * onBackPressed can pass null.
	 */
	public void clickLeft(View view) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.yinyueViewPager);
		top_tv = new TextView[] { (TextView) findViewById(R.id.tv_fragment_yinyue_top01),
				(TextView) findViewById(R.id.tv_fragment_yinyue_top02),
				(TextView) findViewById(R.id.tv_fragment_yinyue_top03) };

		for (int i = 0; i < top_tv.length; i++) {
			top_tv[i].setOnClickListener(new onClickTab());
		}

		square_slider = findViewById(R.id.square_slider);
		// One third of the screen width, truncated; for example, a 1080 px screen gives 360 px per
		// tab.
		offset = (int) (Utils.getScreenWidth(this) / 3.0f);
		// The bar is one slot wide and 3 dp tall, so it covers exactly one tab label.
		square_slider.setLayoutParams(new FrameLayout.LayoutParams(offset, Utils.dip2px(this, 3f)));

		fragments.add(new MyShouCangShangChengFragment());
		fragments.add(new MyShouCangYinYueFragment());
		fragments.add(new MyShouCangYinYueZhiShiFragment());

		// A limit of 3 is more than the two neighbours the three pages need, so every fragment
		// stays alive while the user switches tabs.
		viewPager.setOffscreenPageLimit(3);
		viewPager.setAdapter(new pageAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new pageChangeListener());
	}

	private class onClickTab implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tab index comes from the view's tag, so each label's tag must parse as an
			// integer from 0 to 2 in the same order as top_tv and fragments; any other tag throws
			// NumberFormatException.
			int tag = Integer.parseInt(v.getTag().toString());
			if (tag != currIndex) {
				for (int i = 0; i < top_tv.length; i++) {
					if (tag == i) {
						top_tv[i].setTextColor(getResources().getColor(R.color.dock_background));
					} else {
						top_tv[i].setTextColor(getResources().getColor(R.color.common_black));
					}
				}
				// Moves from the old slot to the new one; with offset 360, going from tab 0 to tab
				// 2 moves x from 0 to 720, and fillAfter holds the bar there because its layout
				// position never changes.
				Animation animation = new TranslateAnimation(offset * currIndex, offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(300);
				square_slider.startAnimation(animation);
				// Updated before setCurrentItem so that the onPageSelected callback this triggers
				// finds tag equal to currIndex and skips its work.
				currIndex = tag;
				viewPager.setCurrentItem(tag);
			}
		}
	}

	private class pageAdapter extends FragmentPagerAdapter {

		public pageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instances built in initView; the pager uses the list position as the
			// page position.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	private class pageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int tag) {
			// Only a real change of page recolors the tabs and moves the bar, which filters out
			// the echo from a tab tap.
			if (tag != currIndex) {
				for (int i = 0; i < top_tv.length; i++) {
					if (tag == i) {
						top_tv[i].setTextColor(getResources().getColor(R.color.dock_background));
					} else {
						top_tv[i].setTextColor(getResources().getColor(R.color.common_black));
					}
				}
				Animation animation = new TranslateAnimation(offset * currIndex, offset * tag, 0, 0);
				animation.setFillAfter(true);
				animation.setDuration(300);
				square_slider.startAnimation(animation);
				currIndex = tag;
			}
		}

	}
}
