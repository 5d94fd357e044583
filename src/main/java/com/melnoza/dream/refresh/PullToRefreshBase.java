/*
 * Wraps an AbsListView in a vertical layout between a header and a footer, which negative margins
 * push out of view, and shows them by scrolling the whole layout. The two touch handlers watch
 * vertical moves. checkStartDrag decides whether a pull starts and from which end, and pullEvent
 * scrolls by half the finger distance and updates the label. On release, startRefresh holds the
 * header or footer open and calls OnRefreshListener; otherwise everything snaps back. Only
 * onRefreshComplete takes the state out of REFRESHING, so the caller must call it after loading or
 * no further pull can start.
 */
package com.melnoza.dream.refresh;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melnoza.dream.R;

/**
 * 下拉刷新 / 上拉加载：头部、可刷新的列表、底部竖排在一个 LinearLayout 里。
 * 列表在顶部时向下拉过一定距离松手，从顶部刷新；在底部时向上拉，从底部加载。
 * 头部和底部放在可见区域之外，拉动时整体滚动把它们露出来。
 */
public abstract class PullToRefreshBase<T extends AbsListView> extends LinearLayout {

	// mode1 属性的取值
	private static final int MODE_PULL_DOWN_FROM_TOP = 0x1;
	private static final int MODE_PULL_UP_FROM_BOTTOM = 0x2;
	/**
	 * MODE_BOTH is the bitwise OR of the two single-direction flags, and checkStartDrag tests each
	 * direction with a bitwise AND.
	 */
	private static final int MODE_BOTH = 0x3;

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULLING = 1;
	/**
	 * state is IDLE between gestures, PULLING during a drag, and REFRESHING from a release past
	 * the threshold until onRefreshComplete.
	 */
	private static final int STATE_REFRESHING = 2;

	// 拉动距离和滚动距离之比（阻尼）
	private static final float FRICTION = 2.0f;

	private T refreshableView;
	private LinearLayout headerLayout, footerLayout;
	private TextView headerText, footerText;
	private ProgressBar headerProgress, footerProgress;
	/**
	 * The header and footer share this pixel height, and it is also the release threshold for both
	 * directions.
	 */
	private int headerHeight;
	private int mode = MODE_BOTH;
	private int state = STATE_IDLE;
	// 当前（或最近一次）刷新是否来自顶部下拉
	private boolean pullFromTop = true;
	// 拖动中：true 从顶部下拉，false 从底部上拉
	private boolean draggingFromTop;
	private boolean isBeingDragged;
	/**
	 * These hold the position of the last ACTION_DOWN. pullEvent measures every drag from this
	 * point, not from the previous move.
	 */
	private float initX, initY;
	private int touchSlop;
	private OnRefreshListener onRefreshListener;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * 创建可刷新的列表（XML 的属性如 divider、numColumns 也传给它）
	 */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	private void init(Context context, AttributeSet attrs) {
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 50 dp rounded to pixels. At density 2.0 that is 50*2+0.5 = 100.5, which truncates to 100
		// px.
		headerHeight = (int) (50 * context.getResources().getDisplayMetrics().density + 0.5f);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
		// An unset mode1 attribute falls back to MODE_BOTH, while a value of 0 turns off both
		// directions.
		mode = a.getInteger(R.styleable.PullToRefresh_mode1, MODE_BOTH);
		a.recycle();

		// This runs inside the base constructor, before any subclass constructor body, so an
		// implementation must not read subclass fields.
		refreshableView = createRefreshableView(context, attrs);
		// 属性里的 id、可见性、内边距只属于外层
		refreshableView.setId(View.NO_ID);
		refreshableView.setVisibility(View.VISIBLE);
		// The list keeps the XML padding it read from attrs. Only the outer layout's copy is
		// cleared, so the header and footer margins line up with its edges.
		setPadding(0, 0, 0, 0);

		headerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		headerText = new TextView(context);
		headerLayout = makeLoadingLayout(context, headerProgress, headerText);
		footerProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		footerText = new TextView(context);
		footerLayout = makeLoadingLayout(context, footerProgress, footerText);
		resetLabels();

		// 头部在顶部之外，底部在底部之外
		LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// A negative top margin equal to the header height puts the header just above the visible
		// area, and a scrollY of -headerHeight shows it fully.
		headerParams.topMargin = -headerHeight;
		addView(headerLayout, headerParams);
		// Height 0 with weight 1 gives the list all of the layout's height, so the header and
		// footer take no visible space at scroll 0.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));
		LayoutParams footerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
		// The mirror of the header: the footer sits just below the visible area and appears at a
		// scrollY of +headerHeight.
		footerParams.bottomMargin = -headerHeight;
		addView(footerLayout, footerParams);
	}

	private LinearLayout makeLoadingLayout(Context context, ProgressBar progress, TextView text) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		progress.setIndeterminate(true);
		progress.setVisibility(View.GONE);
		// A 20 dp square spinner with half its size as its right gap, for example 40 px and 20 px
		// at density 2.
		int size = (int) (20 * context.getResources().getDisplayMetrics().density + 0.5f);
		LayoutParams progressParams = new LayoutParams(size, size);
		progressParams.rightMargin = size / 2;
		layout.addView(progress, progressParams);
		text.setTextColor(Color.GRAY);
		text.setTextSize(14);
		layout.addView(text, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		return layout;
	}

	private void resetLabels() {
		headerText.setText("下拉刷新");
		footerText.setText("上拉加载更多");
		headerProgress.setVisibility(View.GONE);
		footerProgress.setVisibility(View.GONE);
	}

	public final T getRefreshableView() {
		return refreshableView;
	}

	/**
	 * true：当前刷新来自顶部下拉；false：来自底部上拉
	 */
	public boolean hasPullFromTop() {
		return pullFromTop;
	}

	public boolean isRefreshing() {
		return state == STATE_REFRESHING;
	}

	/**
	 * 刷新结束，收起头部或底部
	 */
	public void onRefreshComplete() {
		state = STATE_IDLE;
		isBeingDragged = false;
		// Scrolling back to 0 hides whichever end was open. pullFromTop keeps its value, so
		// hasPullFromTop still tells the caller which end has just finished.
		scrollTo(0, 0);
		resetLabels();
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	/**
	 * 列表是否在顶部：没有子项，或第一项可见且没有被滚上去
	 */
	private boolean isReadyForPullDown() {
		AbsListView list = refreshableView;
		Adapter adapter = list.getAdapter();
		// An empty list, or one with no adapter or no children, counts as being at the top, so a
		// pull can start with no rows.
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		if (list.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = list.getChildAt(0);
		// The list is at the top when the first row has not moved above the list's top padding; a
		// getTop equal to the padding counts as exactly at the top.
		return first == null || first.getTop() >= list.getPaddingTop();
	}

	/**
	 * 列表是否在底部：没有子项，或最后一项可见且底边没有超出列表
	 */
	private boolean isReadyForPullUp() {
		AbsListView list = refreshableView;
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		int lastPosition = list.getLastVisiblePosition();
		// getCount()-1 is the last adapter position. If it is not yet on screen, the list is not
		// at the bottom.
		if (lastPosition < list.getCount() - 1) {
			return false;
		}
		// Child indices count from the first visible position. For example, with first 10 and last
		// 14 the last row is child 4.
		View last = list.getChildAt(lastPosition - list.getFirstVisiblePosition());
		return last == null || last.getBottom() <= list.getHeight();
	}

	/**
	 * 判断这次移动是否开始拉动；开始时记下方向
	 */
	private boolean checkStartDrag(MotionEvent ev) {
		if (state == STATE_REFRESHING || !isEnabled()) {
			return false;
		}
		float dy = ev.getY() - initY;
		float dx = ev.getX() - initX;
		// A pull starts only past the touch slop and when the move is more vertical than
		// horizontal. For example, with a slop of 16, dy 20 and dx 25 is rejected as sideways.
		if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return false;
		}
		// The direction is fixed once, from the sign of dy. Afterwards pullEvent clamps the
		// scroll, so moving the finger back past its start only closes the header; it does not
		// switch to the footer.
		if (dy > 0 && (mode & MODE_PULL_DOWN_FROM_TOP) != 0 && isReadyForPullDown()) {
			draggingFromTop = true;
		} else if (dy < 0 && (mode & MODE_PULL_UP_FROM_BOTTOM) != 0 && isReadyForPullUp()) {
			draggingFromTop = false;
		} else {
			return false;
		}
		isBeingDragged = true;
		state = STATE_PULLING;
		return true;
	}

	/**
	 * 按拉动的距离滚动，露出头部或底部
	 */
	private void pullEvent(MotionEvent ev) {
		// With FRICTION 2, a finger 160 px below initY gives a distance of 80 and a scrollY of
		// -80. With a 100 px header that keeps the pull label, and 200 px reaches -100 and shows
		// the release label.
		float distance = (ev.getY() - initY) / FRICTION;
		int scroll;
		if (draggingFromTop) {
			// Math.max stops a top pull from scrolling the other way when the finger moves back
			// above initY. The bottom branch clamps the same way.
			scroll = (int) -Math.max(0, distance);
			headerText.setText(-scroll >= headerHeight ? "松开刷新" : "下拉刷新");
		} else {
			scroll = (int) Math.max(0, -distance);
			footerText.setText(scroll >= headerHeight ? "松开加载" : "上拉加载更多");
		}
		scrollTo(0, scroll);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			initX = ev.getX();
			initY = ev.getY();
			isBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The move that starts the pull is scrolled here, because once interception begins
			// that event goes to the child as a cancel and not to onTouchEvent.
			if (!isBeingDragged && checkStartDrag(ev)) {
				pullEvent(ev);
			}
			break;
		}
		// Returning true once a drag starts takes the rest of the gesture away from the list,
		// whose child then receives ACTION_CANCEL from the framework.
		return isBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// 没有子视图接下按下事件时（如空列表）由这里接着处理
			initX = ev.getX();
			initY = ev.getY();
			isBeingDragged = false;
			// Returning true claims the rest of the gesture. During a refresh, or when the view is
			// disabled, it returns false and later events skip this view.
			return state != STATE_REFRESHING && isEnabled();
		case MotionEvent.ACTION_MOVE:
			if (!isBeingDragged) {
				if (checkStartDrag(ev)) {
					pullEvent(ev);
				}
				// This returns true even before a pull starts, so later moves keep arriving here
				// and can still start one.
				return true;
			}
			pullEvent(ev);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (isBeingDragged) {
				isBeingDragged = false;
				// getScrollY is negative for the header and positive for the footer, hence the
				// absolute value. Only a real ACTION_UP past the threshold refreshes; a cancel at
				// full pull snaps back instead.
				if (Math.abs(getScrollY()) >= headerHeight && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					startRefresh();
				} else {
					state = STATE_IDLE;
					scrollTo(0, 0);
					resetLabels();
				}
				return true;
			}
			// A release with no drag in progress is left unconsumed.
			return false;
		}
		return false;
	}

	/**
	 * 松手后开始刷新：露出整个头部（或底部），通知监听者一次
	 */
	private void startRefresh() {
		state = STATE_REFRESHING;
		// pullFromTop changes only when a refresh starts, so a drag that snaps back leaves the
		// previous value.
		pullFromTop = draggingFromTop;
		if (pullFromTop) {
			headerText.setText("正在刷新...");
			headerProgress.setVisibility(View.VISIBLE);
			// Scrolling exactly headerHeight shows the whole header and shifts the list down by
			// the same amount, and it stays so until onRefreshComplete.
			scrollTo(0, -headerHeight);
		} else {
			footerText.setText("正在加载...");
			footerProgress.setVisibility(View.VISIBLE);
			scrollTo(0, headerHeight);
		}
		if (onRefreshListener != null) {
			// The listener is called on the touch thread with state already REFRESHING, so new
			// pulls are refused until onRefreshComplete. Calling that method inside onRefresh
			// closes the header at once.
			onRefreshListener.onRefresh();
		}
	}

	public static interface OnRefreshListener {
		void onRefresh();
	}
}
