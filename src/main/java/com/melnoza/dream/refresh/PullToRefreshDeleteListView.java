/*
 * Pull-to-refresh wrapper whose list is a SwipeMenuListView, so rows can swipe open a menu. The
 * XML attributes reach that list through createRefreshableView.
 */
package com.melnoza.dream.refresh;

import android.content.Context;
import android.util.AttributeSet;

import com.baoyz.swipemenulistview.SwipeMenuListView;

/**
 * 可下拉刷新、上拉加载的列表，行可左滑出删除等菜单
 */
public class PullToRefreshDeleteListView extends PullToRefreshBase<SwipeMenuListView> {

	public PullToRefreshDeleteListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected SwipeMenuListView createRefreshableView(Context context, AttributeSet attrs) {
		return new SwipeMenuListView(context, attrs);
	}
}
