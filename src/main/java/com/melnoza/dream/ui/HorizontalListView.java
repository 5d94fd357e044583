/*
 * Lays out every adapter item side by side, all created at once with no recycling while scrolling,
 * and scrolls the whole row with scrollX. setAdapter and the data observer both go through
 * resetItems, which rebuilds the children and offers the previous view at each position as
 * convertView. onMeasure sums the child widths, and onLayout places the children left to right and
 * clamps the scroll. dispatchTouchEvent switches to dragging after a horizontal slop, cancels the
 * children's touch and scrolls, and a tap on a non-clickable child calls performItemClick.
 */
package com.melnoza.dream.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 横向列表：适配器的每一项从左到右排成一行，横向拖动滚动。
 * 子视图自己的点击照常收到；子视图不可点时，点一下回调 OnItemClickListener。
 * 手势在 dispatchTouchEvent 里处理，外面设的 OnTouchListener 不会挡住滚动。
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	private ListAdapter adapter;
	// 每个位置的视图，数据变化时当 convertView 交还给适配器
	private final List<View> itemViews = new ArrayList<View>();
	// 每个视图对应的 view type，类型相同才交还
	private final List<Integer> itemTypes = new ArrayList<Integer>();
	private int touchSlop;
	/**
	 * downX and downY mark the press. lastX moves with each drag step, so every move scrolls by
	 * its own delta.
	 */
	private float downX, downY, lastX;
	private boolean dragging;
	/**
	 * The child under the press, compared at release to decide whether the touch was an item tap.
	 */
	private View downChild;

	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			resetItems();
		}

		@Override
		public void onInvalidated() {
			resetItems();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter newAdapter) {
		if (adapter != null) {
			// Unregistering the observer first stops changes in the old adapter from rebuilding
			// this view.
			adapter.unregisterDataSetObserver(dataObserver);
		}
		adapter = newAdapter;
		// Clearing the old views before resetItems ensures a new adapter is never handed views
		// made by the previous one as convertView.
		itemViews.clear();
		itemTypes.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		scrollTo(0, 0);
		resetItems();
	}

	@Override
	public View getSelectedView() {
		// There is no selection: getSelectedView always returns null and setSelection ignores its
		// position.
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/**
	 * 按适配器重建子视图
	 */
	private void resetItems() {
		// The InLayout variants skip a layout request per child; a single requestLayout follows
		// the rebuild.
		removeAllViewsInLayout();
		int count = adapter == null ? 0 : adapter.getCount();
		List<View> old = new ArrayList<View>(itemViews);
		List<Integer> oldTypes = new ArrayList<Integer>(itemTypes);
		itemViews.clear();
		itemTypes.clear();
		for (int i = 0; i < count; i++) {
			int type = adapter.getItemViewType(i);
			// A view is reused only at the same position and with the same type, and never for
			// ITEM_VIEW_TYPE_IGNORE. For example, position 3 changing from type 1 to type 2 gets
			// null.
			View convertView = i < old.size() && type != ITEM_VIEW_TYPE_IGNORE && oldTypes.get(i) == type ? old.get(i) : null;
			View child = adapter.getView(i, convertView, this);
			LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			}
			// Index -1 appends the child, so each child's index equals its adapter position, which
			// the tap handling in ACTION_UP relies on.
			addViewInLayout(child, -1, lp, true);
			itemViews.add(child);
			itemTypes.add(type);
		}
		requestLayout();
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int maxHeight = 0;
		int totalWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			LayoutParams lp = child.getLayoutParams();
			// Only a positive fixed width is exact. Both WRAP_CONTENT and MATCH_PARENT are
			// measured unconstrained, so children are never stretched to this view's width.
			int childWidthSpec = lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			// A MATCH_PARENT child fills the content height only when this view's height is exact;
			// otherwise it is measured as WRAP_CONTENT within the parent's limit.
			if (lp.height == LayoutParams.MATCH_PARENT && MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(
						MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom(), MeasureSpec.EXACTLY);
			} else {
				childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(),
						lp.height == LayoutParams.MATCH_PARENT ? LayoutParams.WRAP_CONTENT : lp.height);
			}
			child.measure(childWidthSpec, childHeightSpec);
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
			totalWidth += child.getMeasuredWidth();
		}
		// For example, five 120 px children under an AT_MOST 400 give a total of 600 resolved to
		// 400; the rest is reached by scrolling.
		int width = resolveSize(totalWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(maxHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int left = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every child is aligned to the top padding, with no vertical centering of shorter
			// items.
			child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			left += child.getMeasuredWidth();
		}
		// 数据变少时不要停在空白处
		scrollTo(clampScroll(getScrollX()), 0);
	}

	private int getMaxScroll() {
		int contentWidth = getPaddingLeft() + getPaddingRight();
		for (int i = 0; i < getChildCount(); i++) {
			contentWidth += getChildAt(i).getWidth();
		}
		// This uses laid-out widths. For example, 600 px of content in a 400 px view gives a
		// maximum scroll of 200; before layout the children count as zero width.
		return Math.max(0, contentWidth - getWidth());
	}

	private int clampScroll(int x) {
		return Math.max(0, Math.min(getMaxScroll(), x));
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = ev.getX();
			downY = ev.getY();
			dragging = false;
			downChild = findChildAt(ev.getX(), ev.getY());
			// The press always goes to the children and is consumed, so this view receives the
			// whole gesture even if no child takes it.
			super.dispatchTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				float dx = Math.abs(ev.getX() - downX);
				float dy = Math.abs(ev.getY() - downY);
				// Horizontal dragging wins only beyond the slop and when the move is more
				// horizontal than vertical. Vertical moves keep going to the children, and the
				// parent may intercept them.
				if (dx > touchSlop && dx > dy) {
					// 开始横向拖动：父视图不拦截，子视图的按下取消
					dragging = true;
					ViewParent parent = getParent();
					if (parent != null) {
						// This stops a vertically scrolling parent from taking over the gesture
						// once the horizontal drag has begun.
						parent.requestDisallowInterceptTouchEvent(true);
					}
					// A copy of the move sent as ACTION_CANCEL clears the children's pressed
					// state. The copy is recycled right after.
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (dragging) {
				// Moving the finger left raises scrollX. For example, lastX going from 300 to 280
				// adds 20, clamped to the range 0 to the maximum scroll.
				scrollTo(clampScroll(getScrollX() + (int) (lastX - ev.getX())), 0);
				lastX = ev.getX();
				return true;
			}
			super.dispatchTouchEvent(ev);
			return true;
		case MotionEvent.ACTION_UP:
			// A release that ends a drag is not passed to the children, so it fires no click.
			if (dragging) {
				dragging = false;
				return true;
			}
			super.dispatchTouchEvent(ev);
			// 点在不可点的子视图上：当作点了这一项
			if (downChild != null && !downChild.isClickable() && downChild == findChildAt(ev.getX(), ev.getY())) {
				int position = indexOfChild(downChild);
				if (position >= 0 && adapter != null) {
					performItemClick(downChild, position, adapter.getItemId(position));
				}
			}
			downChild = null;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			downChild = null;
			super.dispatchTouchEvent(ev);
			return true;
		}
		// Other actions, such as a second pointer going down, are dispatched as usual.
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * x、y 是本视图坐标，子视图的位置要算上滚动
	 */
	private View findChildAt(float x, float y) {
		// Children sit in content coordinates, so the scroll is added. For example, with a scrollX
		// of 200, a touch at x 50 tests content x 250.
		float cx = x + getScrollX();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (cx >= child.getLeft() && cx < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
				return child;
			}
		}
		return null;
	}
}
