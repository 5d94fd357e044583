// Small working replacement of the com.baoyz swipe menu list (not served by any registry): only the members the app calls.
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * 行可左滑的列表：左滑一行露出它的菜单（由 SwipeMenuCreator 建），点菜单项回调
 * OnMenuItemClickListener（数据适配器里的位置、菜单、菜单项序号）并收起这一行。
 * 每一行由 SwipeRow 包着原来的行视图，应用的适配器不变。
 */
public class SwipeMenuListView extends ListView {

	private SwipeMenuCreator menuCreator;
	private OnMenuItemClickListener onMenuItemClickListener;
	private int touchSlop;
	private float downX, downY;
	// 按下的那一行，和按下时它露出的宽度
	private SwipeRow touchRow;
	private int startOffset;
	private boolean swiping;
	private boolean scrollingVertically;
	// 这次触摸只用来收起打开的行
	private boolean swallowTouch;
	// 打开的行在数据里的位置
	private int openPosition = INVALID_POSITION;
	private MenuAdapter menuAdapter;

	public SwipeMenuListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setMenuCreator(SwipeMenuCreator menuCreator) {
		this.menuCreator = menuCreator;
	}

	public void setOnMenuItemClickListener(OnMenuItemClickListener onMenuItemClickListener) {
		this.onMenuItemClickListener = onMenuItemClickListener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		openPosition = INVALID_POSITION;
		if (menuAdapter != null) {
			menuAdapter.detach();
			menuAdapter = null;
		}
		if (adapter != null) {
			menuAdapter = new MenuAdapter(adapter);
		}
		super.setAdapter(menuAdapter);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			if (touchSlop == 0) {
				touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
			}
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			scrollingVertically = false;
			swallowTouch = false;
			touchRow = findRowAt(ev.getY());
			if (openPosition != INVALID_POSITION) {
				// 有打开的行：按在它的菜单上照常处理，按在别处只收起它
				if (touchRow == null || touchRow.position != openPosition || !touchRow.isOnMenu(ev.getX())) {
					closeOpenRow();
					swallowTouch = true;
					return true;
				}
			}
			startOffset = touchRow == null ? 0 : touchRow.offset;
			return super.dispatchTouchEvent(ev);
		}
		if (swallowTouch) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				swallowTouch = false;
			}
			return true;
		}
		if (action == MotionEvent.ACTION_MOVE) {
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (!swiping && !scrollingVertically) {
				if (Math.abs(dy) > touchSlop && Math.abs(dy) >= Math.abs(dx)) {
					scrollingVertically = true;
				} else if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy) && touchRow != null
						&& touchRow.menuWidth > 0 && (dx < 0 || startOffset > 0)) {
					// 开始横滑：父视图不再拦截，列表自己的按下状态取消
					swiping = true;
					ViewParent parent = getParent();
					if (parent != null) {
						parent.requestDisallowInterceptTouchEvent(true);
					}
					MotionEvent cancel = MotionEvent.obtain(ev);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.dispatchTouchEvent(cancel);
					cancel.recycle();
				}
			}
			if (swiping) {
				int offset = (int) (startOffset - dx);
				touchRow.setOffset(Math.max(0, Math.min(touchRow.menuWidth, offset)));
				return true;
			}
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && swiping) {
			swiping = false;
			float dx = ev.getX() - downX;
			boolean open;
			if (action == MotionEvent.ACTION_CANCEL) {
				open = startOffset > 0;
			} else if (dx < -touchSlop) {
				open = true;
			} else if (dx > touchSlop) {
				open = false;
			} else {
				open = touchRow.offset * 2 >= touchRow.menuWidth;
			}
			if (open) {
				openRow(touchRow);
			} else {
				closeOpenRow();
				touchRow.setOffset(0);
			}
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 找 y 处的行（只看纵向，不看横向）
	 */
	private SwipeRow findRowAt(float y) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeRow && y >= child.getTop() && y < child.getBottom()) {
				return (SwipeRow) child;
			}
		}
		return null;
	}

	private void openRow(SwipeRow row) {
		openPosition = row.position;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeRow && child != row) {
				((SwipeRow) child).setOffset(0);
			}
		}
		row.setOffset(row.menuWidth);
	}

	private void closeOpenRow() {
		openPosition = INVALID_POSITION;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child instanceof SwipeRow) {
				((SwipeRow) child).setOffset(0);
			}
		}
	}

	public static interface OnMenuItemClickListener {
		void onMenuItemClick(int position, SwipeMenu menu, int index);
	}

	/**
	 * 包装应用的适配器：每一行放进 SwipeRow，复用时把原来的行视图交还给应用的适配器
	 */
	private class MenuAdapter implements ListAdapter {
		private final ListAdapter adapter;
		// 数据变了就收起打开的行
		private final DataSetObserver observer = new DataSetObserver() {
			@Override
			public void onChanged() {
				closeOpenRow();
			}

			@Override
			public void onInvalidated() {
				closeOpenRow();
			}
		};

		MenuAdapter(ListAdapter adapter) {
			this.adapter = adapter;
			adapter.registerDataSetObserver(observer);
		}

		void detach() {
			adapter.unregisterDataSetObserver(observer);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SwipeRow row;
			if (convertView instanceof SwipeRow) {
				row = (SwipeRow) convertView;
				View content = adapter.getView(position, row.content, parent);
				row.setContent(content);
			} else {
				row = new SwipeRow(getContext());
				row.setContent(adapter.getView(position, null, parent));
			}
			// The creator runs once for each new row view, and the menu is given no view type. The
			// library sets the item's view type on each menu before it calls the creator.
			if (row.menu == null && menuCreator != null) {
				SwipeMenu menu = new SwipeMenu();
				menuCreator.create(menu);
				row.setMenu(menu);
			}
			row.position = position;
			row.setOffset(position == openPosition ? row.menuWidth : 0);
			return row;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}

	/**
	 * 一行：原来的行视图占满宽度，菜单排在它右边；offset 是菜单露出的宽度
	 */
	private class SwipeRow extends ViewGroup {
		View content;
		SwipeMenu menu;
		LinearLayout menuView;
		int menuWidth;
		int position;
		int offset;

		SwipeRow(Context context) {
			super(context);
		}

		void setContent(View view) {
			if (view == content) {
				return;
			}
			if (content != null) {
				removeView(content);
			}
			if (view.getParent() instanceof ViewGroup) {
				((ViewGroup) view.getParent()).removeView(view);
			}
			content = view;
			addView(view, 0);
		}

		@SuppressWarnings("deprecation")
		void setMenu(final SwipeMenu swipeMenu) {
			menu = swipeMenu;
			menuView = new LinearLayout(getContext());
			menuView.setOrientation(LinearLayout.HORIZONTAL);
			menuWidth = 0;
			List<SwipeMenuItem> items = swipeMenu.getMenuItems();
			for (int i = 0; i < items.size(); i++) {
				SwipeMenuItem item = items.get(i);
				TextView tv = new TextView(getContext());
				tv.setText(item.getTitle());
				tv.setContentDescription(item.getTitle());
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, item.getTitleSize());
				tv.setTextColor(item.getTitleColor());
				Drawable background = item.getBackground();
				if (background != null && background.getConstantState() != null) {
					background = background.getConstantState().newDrawable();
				}
				tv.setBackgroundDrawable(background);
				final int index = i;
				tv.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int clicked = position;
						closeOpenRow();
						setOffset(0);
						if (onMenuItemClickListener != null) {
							onMenuItemClickListener.onMenuItemClick(clicked, menu, index);
						}
					}
				});
				menuView.addView(tv, new LinearLayout.LayoutParams(item.getWidth(), LayoutParams.MATCH_PARENT));
				menuWidth += Math.max(0, item.getWidth());
			}
			addView(menuView);
		}

		/**
		 * x（列表坐标）是否落在露出的菜单上
		 */
		boolean isOnMenu(float x) {
			return offset > 0 && x >= getLeft() + getWidth() - offset;
		}

		/**
		 * The row jumps straight to the new offset, with no animation. The library's swipe layout
		 * scrolls a row open and closed smoothly.
		 */
		void setOffset(int newOffset) {
			offset = newOffset;
			layoutRow(getWidth(), getHeight());
			invalidate();
		}

		@Override
		protected LayoutParams generateDefaultLayoutParams() {
			return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			LayoutParams lp = content.getLayoutParams();
			if (lp == null) {
				lp = generateDefaultLayoutParams();
			}
			content.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
					getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
			int height = content.getMeasuredHeight();
			if (menuView != null) {
				menuView.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
			}
			setMeasuredDimension(resolveSize(content.getMeasuredWidth(), widthMeasureSpec), height);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b) {
			layoutRow(r - l, b - t);
		}

		private void layoutRow(int width, int height) {
			if (content != null) {
				content.layout(-offset, 0, width - offset, height);
			}
			if (menuView != null) {
				menuView.layout(width - offset, 0, width - offset + menuWidth, height);
			}
		}
	}
}
