/*
 * Both touch hooks return false, so the pager neither intercepts nor consumes touches. Swipes
 * never turn its pages and pass on to the views beneath, and only code changes the page.
 */
package com.melnoza.dream.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 不能滑动的 ViewPager：只能用 setCurrentItem 换页
 */
public class NoTouchViewPager extends ViewPager {

	public NoTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return false;
	}
}
