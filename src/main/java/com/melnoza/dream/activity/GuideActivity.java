/*
 * Shows the three-page guide in a ViewPager backed by one fragment list. The adapter serves pages
 * from that list, and the page listener uses the same positions to index the radio buttons. Back
 * is disabled while the guide is shown.
 */
package com.melnoza.dream.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melnoza.dream.R;
import com.melnoza.dream.fragment.GuideFourFragment;
import com.melnoza.dream.fragment.GuideOneFragment;
import com.melnoza.dream.fragment.GuideTwoFragment;

import java.util.ArrayList;

public class GuideActivity extends FragmentActivity {

	private RadioGroup group;
	private RadioButton[] buttons;
	private ViewPager guid_viewpager;
	/**
	 * Page order here sets both the pager order and the positions the page listener uses, so the
	 * list and buttons must keep the same length.
	 */
	private ArrayList<Fragment> fragments = new ArrayList<Fragment>();	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_main);
		group=(RadioGroup) findViewById(R.id.radioGroup1);
		group.setVisibility(View.GONE);
		// The radio group is hidden, but these three buttons are still checked by position in
		// onPageSelected.
		buttons=new RadioButton[]{(RadioButton) findViewById(R.id.radio0),
				(RadioButton) findViewById(R.id.radio1),(RadioButton) findViewById(R.id.radio2)};
		fragments.add(new GuideOneFragment());
		fragments.add(new GuideTwoFragment());
		fragments.add(new GuideFourFragment());
		guid_viewpager = (ViewPager) findViewById(R.id.guide_viewPager);
		FragmentPagerAdapter adapter=new FragmentAdapter(getSupportFragmentManager());
		guid_viewpager.setAdapter(adapter);
		guid_viewpager.setOnPageChangeListener(new PageChangeListener());
	}
	
	/**
	 * The empty override swallows the back key, so the guide cannot be left with it.
	 */
	@Override
    public void onBackPressed() {
    	
    }

	private class PageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

		}

		@Override
		public void onPageSelected(int position) {
			// position indexes buttons directly, so a page beyond the third would go past the
			// array's end.
			buttons[position].setChecked(true);
			if (position == 0) {
				GuideOneFragment frament = (GuideOneFragment) fragments.get(position);
			} else if (position == 1) {
				GuideTwoFragment frament = (GuideTwoFragment) fragments.get(position);
			}else if (position == 2) {
				// The third page's animation is started each time that page is selected, including
				// when the user returns to it.
				GuideFourFragment four = (GuideFourFragment) fragments.get(position);
				four.anim();
			}
		}

	}
	
	private class FragmentAdapter extends FragmentPagerAdapter{

		public FragmentAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns the instance kept in fragments, so the listener's lookups reach the same
			// fragment objects the pager was given.
			return fragments.get(position);
		}

		@Override
		public int getCount() {
			return fragments.size();
		}
		
	}
}
