/*
 * Keeps horizontal swipes inside this pager when it sits in a vertically scrolling parent. On
 * touch-down it asks the parent not to intercept. It hands the gesture back once the finger has
 * moved past the touch slop more vertically than horizontally, or when the gesture ends.
 */
package com.melnoza.dream.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

/**
 * 放在列表或 ScrollView 里的轮播图：横向滑动不让父视图抢走，竖向滑动才交还给父视图
 */
public class MyViewPager extends ViewPager {
	private float downX, downY;
	private int touchSlop;

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Scaled touch slop: how far in pixels a finger may move before the move counts as a drag.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		ViewParent parent = getParent();
		if (parent != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = ev.getX();
				downY = ev.getY();
				parent.requestDisallowInterceptTouchEvent(true);
				break;
			case MotionEvent.ACTION_MOVE:
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// 明显是竖向滑动：让列表滚动或下拉刷新
				if (dy > touchSlop && dy > dx) {
					// Example with a slop of 16 px: a move of dx 5, dy 20 releases the parent,
					// while dx 30, dy 20 keeps it blocked. Once released, later moves do not block
					// it again; only the next down does.
					parent.requestDisallowInterceptTouchEvent(false);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				parent.requestDisallowInterceptTouchEvent(false);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
