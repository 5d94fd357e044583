/*
 * Shows a two-page history screen: a ViewPager holding two fragments, a row of two tab labels and
 * a slider bar that sits under the selected tab. Tab taps and page swipes share one path: both
 * recolour the labels, slide the bar from the old slot to the new one and record the new index in
 * currIndex. Since both paths check currIndex first, whichever runs second for the same change
 * returns at once. The back arrow and the system back key both close the screen with the same exit
 * transition.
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
import com.melnoza.dream.fragment.ShiRenYiShengFenFragment;
import com.melnoza.dream.fragment.XianXiaYuYueFragment;
import com.melnoza.dream.util.Utils;

import java.util.ArrayList;

/**
 * 服务历史
 */
public class MyFuWuHistoryActivity extends FragmentActivity {

	private ImageView dock_left_iv;
	private TextView dock_center_tv;
	private View square_slider;
	private ViewPager viewPager;// 手势滑动区
	/**
	 * Tab labels in page order; a label's position here must match the page it selects.
	 */
	private TextView[] top_tv;// 缓存标题
	/**
	 * Width in pixels of one tab slot, which is also the slider's width and its step per page.
	 */
	private int offset = 0;// 动画图片偏移量
	/**
	 * Index of the page the labels and slider currently show; onClickTab and onPageSelected both
	 * read and update it.
	 */
	private int currIndex = 0;// 当前页卡编号
	/**
	 * Pages in display order; pageAdapter serves these instances directly.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fuwuhistory);
		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setVisibility(View.VISIBLE);
		dock_left_iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
			}
		});
		dock_center_tv = (TextView) findViewById(R.id.dock_center_tv);
		dock_center_tv.setText("服务历史");
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(R.anim.translate_out_back, R.anim.translate_in_back);
	}

	private void initView() {
		viewPager = (ViewPager) findViewById(R.id.yinyueViewPager);
		// Each label's view tag must parse as an integer equal to its index here, because
		// onClickTab reads the page number from the tag.
		top_tv = new TextView[] { (TextView) findViewById(R.id.tv_fragment_yinyue_top01), (TextView) findViewById(R.id.tv_fragment_yinyue_top02) };
		for (int i = 0; i < top_tv.length; i++) {
			top_tv[i].setOnClickListener(new onClickTab());
		}
		square_slider = findViewById(R.id.square_slider);
		// With two tabs each slot is half the screen, e.g. a 1080 px wide screen gives offset 540.
		offset = (int) (Utils.getScreenWidth(this) / 2.0F);
		// The slider is one slot wide and 3 dp tall, so it covers exactly one tab label.
		square_slider.setLayoutParams(new FrameLayout.LayoutParams(offset, Utils.dip2px(this, 3.0F)));

		fragments.add(new ShiRenYiShengFenFragment());
		fragments.add(new XianXiaYuYueFragment());
		// A limit of 2 is more than the page count, so both fragments stay alive while the user
		// switches between them.
		viewPager.setOffscreenPageLimit(2);// 加载所有
		viewPager.setAdapter(new pageAdapter(getSupportFragmentManager()));
		viewPager.setCurrentItem(0);
		// Registered after setCurrentItem(0), so the initial selection does not trigger the
		// listener.
		viewPager.setOnPageChangeListener(new pageChangeListener());
	}

	private class onClickTab implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A tag that is not numeric makes parseInt throw.
			int tag = Integer.parseInt(v.getTag().toString());
			if (tag == currIndex) {
				return;
			} else {

				for (int i = 0; i < top_tv.length; i++) {
					if (tag == i) {
						top_tv[i].setTextColor(getResources().getColor(R.color.dock_background));
					} else {
						top_tv[i].setTextColor(getResources().getColor(R.color.common_black));
					}
				}
				// Moves from the old slot to the new one, e.g. from page 0 to 1 with offset 540
				// the bar slides from x=0 to x=540.
				Animation animation = new TranslateAnimation(currIndex * offset, tag * offset, 0, 0);// 平移动画
				// The animation does not move the view's layout, so fill-after is what keeps the
				// bar at its end slot.
				animation.setFillAfter(true);
				animation.setDuration(300);
				square_slider.startAnimation(animation);// 动画开始
				currIndex = tag;
				// currIndex is already updated, so the onPageSelected call this causes returns
				// without animating again.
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
			// Returns the prebuilt fragment for the position instead of creating a new one.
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
			// A page change started by a tab tap arrives here with currIndex already set to it, so
			// it is ignored.
			if (tag == currIndex) {
				return;
			} else {
				for (int i = 0; i < top_tv.length; i++) {
					if (tag == i) {
						top_tv[i].setTextColor(getResources().getColor(R.color.dock_background));
					} else {
						top_tv[i].setTextColor(getResources().getColor(R.color.common_black));
					}
				}
				Animation animation = new TranslateAnimation(currIndex * offset, tag * offset, 0, 0);// 平移动画
				animation.setFillAfter(true);
				animation.setDuration(300);
				square_slider.startAnimation(animation);// 动画开始
				// The ViewPager is already on this page after a swipe, so only the index needs
				// recording.
				currIndex = tag;
			}
		}
	}
}
