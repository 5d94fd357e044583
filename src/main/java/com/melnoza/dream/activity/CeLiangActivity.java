/*
 * Hosts two measurement pages in a NoTouchViewPager and uses a RadioGroup of two buttons as tabs
 * to switch between them. Picking a radio button moves the pager to the page whose index is stored
 * in that button's tag. Changing the page checks the matching radio and recolours both buttons.
 * This relies on fragments, radios and the tags all using the same order, 0 then 1.
 */
package com.melnoza.dream.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melnoza.dream.R;
import com.melnoza.dream.fragment.ShuimianCeliangFragment;
import com.melnoza.dream.fragment.XinliCeliangFragment;
import com.melnoza.dream.ui.NoTouchViewPager;

import java.util.ArrayList;

/**
 * 测量主界面
 * 
 */
public class CeLiangActivity extends FragmentActivity {
	// 界面控件
	private RadioGroup radioGroup;
	/**
	 * Kept in page order so onPageSelected can check radios[i] for page i.
	 */
	private RadioButton[] radios;
	private NoTouchViewPager viewPager;
	private ImageView dock_left_iv;// 返回上一栏

	// 数据
	private ArrayList<Fragment> fragments = new ArrayList<>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_celiang);

		initTitleBar();
		initView();
	}

	private void initTitleBar() {
		dock_left_iv = (ImageView) findViewById(R.id.dock_left_iv);
		dock_left_iv.setImageResource(R.drawable.back);
		dock_left_iv.setVisibility(View.VISIBLE);
	}

	private void initView() {
		radioGroup = (RadioGroup) findViewById(R.id.rg_activity_celiang);
		// 设置监听
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				RadioButton radioButton = (RadioButton) findViewById(checkedId);
				if (radioButton.isChecked()) {
					radioButton.setTextColor(getResources().getColor(
							R.color.dock_background));
					// The button's tag must be an integer string that is a valid page index,
					// otherwise parseInt throws or the pager goes to the wrong page.
					int p = Integer.parseInt(radioButton.getTag().toString());
					viewPager.setCurrentItem(p);
				} else {
					radioButton.setTextColor(getResources().getColor(
							R.color.common_whiter));
				}
			}
		});

		// Order must match the order of fragments: radio0 for page 0, radio1 for page 1.
		radios = new RadioButton[] { (RadioButton) findViewById(R.id.radio0),
				(RadioButton) findViewById(R.id.radio1) };

		viewPager = (NoTouchViewPager) findViewById(R.id.mViewPager);
		// 填充fragment
		fragments.add(new ShuimianCeliangFragment());
		// The order of these adds sets the page indexes: the sleep page is 0 and the psychology
		// page is 1.
		fragments.add(new XinliCeliangFragment());
		// 设置Adapter
		viewPager.setAdapter(new pageAdapter(getSupportFragmentManager()));
		// 设置默认显示第一个Fragment
		viewPager.setCurrentItem(0);
		// Registered after setCurrentItem(0), so the initial page selection does not run
		// onPageSelected.
		viewPager.setOnPageChangeListener(new pageChangeListener());
	}

	public void clickLeft(View view) {
		this.finish();
		overridePendingTransition(R.anim.translate_out_back,
				R.anim.translate_in_back);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		clickLeft(null);
	}

	// 适配器
	private class pageAdapter extends FragmentPagerAdapter {

		public pageAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the fragment instances built in initView instead of creating new ones.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
	}

	// 页面监听
	private class pageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// Checking a radio here also fires onCheckedChanged, which sets the pager to the page
			// that is already showing.
			for (int i = 0; i < radios.length; i++) {
				if (position == i) {
					radios[i].setChecked(true);
					radios[i].setTextColor(getResources().getColor(
							R.color.dock_background));
				} else {
					radios[i].setTextColor(getResources().getColor(
							R.color.common_whiter));
				}
			}
		}
	}
}
