package com.melnoza.dream.mainscreen;

import static com.melnoza.dream.AppTestCase.idleFor;
import static com.melnoza.dream.AppTestCase.start;
import static com.melnoza.dream.AppTestCase.waitFor;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.MainActivity;
import com.melnoza.dream.refresh.PullToRefreshBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Reaching the main screen's tabs and reading their lists. */
final class Tabs {
	private Tabs() {
	}

	/** The main screen, once the home tab shows its goods. */
	static MainActivity openMain() {
		final MainActivity main = start(MainActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list(page(main, R.id.mViewPager, 0)).getCount() > 1;
			}
		});
		return main;
	}

	/** The root view of page i of a FragmentPagerAdapter on the given pager, or null before it exists. */
	static View page(FragmentActivity activity, int pagerId, int i) {
		Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + pagerId + ":" + i);
		return f == null ? null : f.getView();
	}

	static PullToRefreshBase<?> pull(View root) {
		return (PullToRefreshBase<?>) root.findViewById(R.id.pull_list_view_0);
	}

	static AdapterView<?> list(View root) {
		if (root == null || pull(root) == null) {
			return new ListView(root == null ? null : root.getContext());
		}
		return (AdapterView<?>) pull(root).getRefreshableView();
	}

	/** Each row's text of the given view, rows from..count-1, built by the list's own adapter. */
	static List<String> rows(AdapterView<?> list, int from, int textId) {
		List<String> out = new ArrayList<String>();
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = from; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			out.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return out;
	}

	/** Pulls the list up from its bottom, as a finger does. */
	static void pullUp(PullToRefreshBase<?> ptr) {
		AdapterView<?> list = (AdapterView<?>) ptr.getRefreshableView();
		list.setSelection(list.getCount() - 1);
		idleFor(100);
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
	}
}
