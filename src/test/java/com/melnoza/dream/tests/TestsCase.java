package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangAnswerActivity;
import com.melnoza.dream.activity.CeLiangProgrossActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;

/** Helpers of the test-area tests: users with an archive, answering a test, pulling a list, fetching a page. */
public abstract class TestsCase extends AppTestCase {

	/** A fresh logged-in user who has an archive (on the server and in Common.currUser). */
	static UserEntity archivedUser() throws Exception {
		UserEntity u = loginNewUser();
		JSONObject ob = post("AppApi/XlTest/GetArchives", params("userId", u.getID() + "", "Birthday", "1990-5-6", "Sex", "女", "IsMarried", "未婚"));
		assertEquals("y", ob.getString("Status"));
		u.setBirthday("1990-5-6");
		return u;
	}

	/**
	 * Answers every question on the running CeLiangProgrossActivity, the i-th with answer choice[i % n] (or its last
	 * answer), checking the counter; returns the expected score from the server's questions. Leaves the submit dialog open.
	 */
	static int answerAll(final CeLiangProgrossActivity a, String pid, int... choice) throws Exception {
		JSONArray qs = post("AppApi/XlTest/GetQuestion", params("pid", pid)).getJSONArray("Data");
		final TextView number = (TextView) a.findViewById(R.id.number);
		final TextView content = (TextView) a.findViewById(R.id.content);
		int sum = 0;
		for (int i = 0; i < qs.length(); i++) {
			final String title = qs.getJSONObject(i).getString("Title");
			final String counter = (i + 1) + "/" + qs.length();
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					idleFor(100);
					return counter.equals(number.getText().toString()) && title.equals(content.getText().toString());
				}
			});
			JSONArray answers = qs.getJSONObject(i).getJSONArray("Answer");
			int c = Math.min(choice[i % choice.length], answers.length() - 1);
			RadioButton rb = (RadioButton) a.findViewById(new int[] {R.id.radio0, R.id.radio1, R.id.radio2, R.id.radio3,
					R.id.radio4, R.id.radio5, R.id.radio6, R.id.radio7, R.id.radio8}[c]);
			assertEquals(View.VISIBLE, rb.getVisibility());
			assertEquals(answers.getJSONObject(c).getString("Title"), rb.getText().toString());
			click(rb);
			sum += answers.getJSONObject(c).getInt("Score");
		}
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(100);
				return latestDialog() != null && latestDialog().isShowing();
			}
		});
		assertNotNull(findText(latestDialog().getWindow().getDecorView(), "题目已全部答完，点击提交获取测试结果！"));
		return sum;
	}

	/** Taps the dialog's 提交 and waits for the result screen to be started; returns its intent. */
	static Intent submit(final Activity a) {
		Dialog d = latestDialog();
		click(findText(d.getWindow().getDecorView(), "提交"));
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = nextStarted(a);
				return next[0] != null;
			}
		});
		assertEquals(CeLiangAnswerActivity.class.getName(), next[0].getComponent().getClassName());
		return next[0];
	}

	/** The user's stored results as {ClassId, Title, Score} rows, newest first. */
	static JSONArray results(UserEntity u, String ctitle) throws Exception {
		return post("AppApi/UserCenter/TestResultList", params("userId", u.getID() + "", "ctitle", ctitle, "pageIndex", "1", "pageSize", "50"))
				.getJSONArray("Data");
	}

	/** Pulls the list down from the top (as a finger does), which reloads page 1. */
	static void pullDown(PullToRefreshListView ptr) {
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 400, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 400, 0));
	}

	/** Pulls the list up at its bottom, which loads the next page. */
	static void pullUp(PullToRefreshListView ptr) {
		long t = SystemClock.uptimeMillis();
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 400, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 50, 100, 0));
		ptr.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 50, 100, 0));
	}

	/** Waits until the ListView shows at least n rows. */
	static void waitForRows(final ListView list, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() >= n;
			}
		});
	}

	/** The web page the app would load (HOST-relative URL), as text. */
	static String page(String url) throws Exception {
		assertEquals(Common.HOST, url.substring(0, Common.HOST.length()));
		Scanner s = new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A");
		try {
			return s.next();
		} finally {
			s.close();
		}
	}
}
