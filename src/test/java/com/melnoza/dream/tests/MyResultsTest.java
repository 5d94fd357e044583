/*
 * Seeds results through SaveTestResult, then checks the two screens that list them.
 * MyZhiLiaoActivity shows one row per class name, MyPingCeActivity that class's results, and a row
 * opens its web result page. The second test saves eleven results to check that ten show first,
 * that a pull at the bottom loads the eleventh, and that the next pull reports the last page.
 */
package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.MyPingCeActivity;
import com.melnoza.dream.activity.MyZhiLiaoActivity;
import com.melnoza.dream.activity.WebViewContantTitleActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import org.junit.Test;

/** Job 48: my past results: the columns I have results in (MyZhiLiaoActivity's list), then one column's results. */
public class MyResultsTest extends TestsCase {

	/**
	 * Each save is asserted, so the row counts below rest on it.
	 */
	private static void save(UserEntity u, String pid, String className, int score) throws Exception {
		assertEquals("y", post("AppApi/XlTest/SaveTestResult",
				params("pid", pid, "className", className, "userId", u.getID() + "", "Score", score + "")).getString("Status"));
	}

	@Test
	public void theColumnsThenTheResultsOfOneEachOpeningItsResultPage() throws Exception {
		UserEntity u = archivedUser();
		// Two saves under 睡眠测量 and one under 焦虑自评 make two column rows, not three.
		save(u, "1079", "睡眠测量", 5);
		save(u, "2101", "焦虑自评", 14);
		save(u, "1079", "睡眠测量", 20);

		MyZhiLiaoActivity me = start(MyZhiLiaoActivity.class);
		ListView columns = (ListView) me.findViewById(R.id.pull_list_view_0);
		waitForRows(columns, 2);
		assertEquals(2, columns.getAdapter().getCount());
		assertEquals("焦虑自评", ((TextView) columns.getAdapter().getView(1, null, columns).findViewById(R.id.tv_content)).getText().toString());
		// Tapping the first column row opens the results of that class name.
		columns.getAdapter().getView(0, null, columns).performClick();
		Intent go = nextStarted(me);
		assertEquals(MyPingCeActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("睡眠测量", go.getStringExtra("className"));

		MyPingCeActivity a = start(MyPingCeActivity.class, go);
		assertEquals("睡眠测量", ((TextView) a.findViewById(R.id.dock_center_tv)).getText().toString());
		ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		// The class has two results; row 0 is the newest, score 20, numbered 1.
		waitForRows(list, 2);
		assertEquals(2, list.getAdapter().getCount());
		View newest = list.getAdapter().getView(0, null, list);
		assertEquals("1", ((TextView) newest.findViewById(R.id.tv_position)).getText().toString());
		assertEquals("睡眠测量", ((TextView) newest.findViewById(R.id.tv_content)).getText().toString());

		newest.performClick();
		Intent web = nextStarted(a);
		assertEquals(WebViewContantTitleActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("测评结果", web.getStringExtra("title"));
		// The URL carries the pid, type=3 and that result's score; the page puts 20 in the band
		// 需要关注.
		assertEquals(Common.HOST + "/QuArticle/Result/1079?type=3&score=20", web.getStringExtra("url"));
		assertTrue(page(web.getStringExtra("url")).contains("需要关注"));
	}

	@Test
	public void aPullAtTheBottomLoadsTheNextPageUntilTheLast() throws Exception {
		UserEntity u = archivedUser();
		// Scores 0 to 10 make eleven results, saved with the lowest score first.
		for (int i = 0; i <= 10; i++) {
			save(u, "2102", "抑郁自评", i);
		}
		MyPingCeActivity a = start(MyPingCeActivity.class, new Intent().putExtra("className", "抑郁自评"));
		PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_list_view_0);
		ListView list = ptr.getRefreshableView();
		// The first page shows ten rows.
		waitForRows(list, 10);
		assertEquals(10, list.getAdapter().getCount());
		// Selecting the last row and idling leaves the list at its bottom, so the pull asks for
		// the next page.
		list.setSelection(9);
		idleFor(100);
		pullUp(ptr);
		waitForRows(list, 11);
		// Row 10 is the oldest save, score 0, which shows the pages run newest first.
		list.getAdapter().getView(10, null, list).performClick();
		assertEquals(Common.HOST + "/QuArticle/Result/2102?type=3&score=0", nextStarted(a).getStringExtra("url"));
		// With all eleven shown, the next pull only gives the toast and adds no rows.
		list.setSelection(10);
		idleFor(100);
		pullUp(ptr);
		waitForToast("已经是最后一页");
		assertEquals(11, list.getAdapter().getCount());
	}
}
