/*
 * Wraps a PopupWindow that shows a caller-supplied view full width below an anchor, sized to reach
 * the bottom of the visible window area. setRootView must come before show, which does nothing
 * while already showing or before the anchor is attached. dismiss does nothing when the popup is
 * hidden.
 */
package com.melnoza.dream.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

/**
 * 下拉弹窗：在锚点下方显示 setRootView 给的视图，占满屏宽，高度到屏幕底部
 */
public class MyDialogDefault {

	public enum DialogAnimStyle {
		ANIM_GROW_FROM_BOTTOM
	}

	private final PopupWindow popupWindow;

	public MyDialogDefault(Context context) {
		popupWindow = new PopupWindow(context);
		popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 透明背景：点外面关闭需要有背景
		popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	public void setRootView(View rootView) {
		popupWindow.setContentView(rootView);
	}

	/**
	 * 在 anchor 下方弹出。focusable：弹窗是否取得焦点（true 时返回键关闭它，弹窗外的界面点不到）；
	 * outsideTouchable：点弹窗外面是否关闭它（这次点击仍传给下面的界面）。调用方都传 (false, true)。
	 */
	public void show(View anchor, DialogAnimStyle style, boolean focusable, boolean outsideTouchable) {
		// show returns silently when there is no content, when the anchor has no window token yet
		// (for example before it is attached), or when the popup is already open.
		if (popupWindow.getContentView() == null || anchor.getWindowToken() == null || popupWindow.isShowing()) {
			return;
		}
		if (style == DialogAnimStyle.ANIM_GROW_FROM_BOTTOM) {
			// Only this style sets an animation; any other value, including null, keeps whatever
			// animation was set before.
			popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
		}
		popupWindow.setFocusable(focusable);
		popupWindow.setOutsideTouchable(outsideTouchable);
		// 高度：从锚点底边到可见区域底边
		Rect frame = new Rect();
		anchor.getWindowVisibleDisplayFrame(frame);
		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		// For example, with a frame bottom of 1800, an anchor top of 200 and a height of 100, the
		// popup gets 1500. An anchor at or below the bottom falls back to WRAP_CONTENT.
		int height = frame.bottom - (location[1] + anchor.getHeight());
		popupWindow.setHeight(height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT);
		popupWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
}
