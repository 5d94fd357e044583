/*
 * Opens the result screen directly with PID 2101 and score 9, without running a test. Each of the
 * three link rows must open the titled web view with a URL built from the PID; only the result
 * link also carries the score. Those pages are then fetched from the server to check their text.
 * The expert lists follow: the first loads when the screen opens, empties and refills on a pull,
 * and opens doctor details by ID. The third tab swaps the visible containers, and its own list is
 * filled after a pull.
 */
package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangAnswerActivity;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.WebViewContantTitleActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.refresh.PullToRefreshListView;

import org.junit.Test;

/** Job 46: the result screen after a test: result, strategy and reading pages, the three expert lists. */
public class TestResultScreenTest extends TestsCase {

	/**
	 * Taps a row, asserts the started screen is the web view with the expected title, and returns
	 * its intent for the URL check.
	 */
	private static Intent open(CeLiangAnswerActivity a, int row, String title) {
		click(a.findViewById(row));
		Intent web = nextStarted(a);
		assertEquals(WebViewContantTitleActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(title, web.getStringExtra("title"));
		return web;
	}

	private static String rowName(ListView list, int i) {
		// Builds a fresh row view from the adapter (no view to recycle) and reads the name, so it
		// checks adapter data rather than what is on screen.
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.tv_activity_xinlizixun_name)).getText().toString();
	}

	@Test
	public void resultPagesAndExpertListsAfterAPull() throws Exception {
		// PID is a string and NUMBER an int, the same types the progress screen sends on submit.
		Intent in = new Intent().putExtra("PID", "2101").putExtra("NUMBER", 9);
		CeLiangAnswerActivity a = start(CeLiangAnswerActivity.class, in);
		assertEquals("测试结果", ((TextView) a.findViewById(R.id.dock_center_tv)).getText().toString());

		String url = open(a, R.id.jieguo, "测评结果").getStringExtra("url");
		// Only the result page gets type=3 and the score; the other two pages use types 1 and 2
		// and no score.
		assertEquals(Common.HOST + "/QuArticle/Result/2101?type=3&score=9", url);
		String html = page(url);
		// The page text is the assertion message, so a failure shows the whole HTML.
		assertTrue(html, html.contains("焦虑自评") && html.contains("<b>9</b>") && html.contains("轻度困扰"));
		url = open(a, R.id.jiejuecelue, "解决策略").getStringExtra("url");
		assertEquals(Common.HOST + "/QuArticle/index/2101?type=1", url);
		assertTrue(page(url).contains("焦虑自评 · 解决策略"));
		url = open(a, R.id.yanzhenyuedu, "延展阅读").getStringExtra("url");
		assertEquals(Common.HOST + "/QuArticle/index/2101?type=2", url);
		assertTrue(page(url).contains("焦虑自评 · 延展阅读"));

		// Experts: loaded when the screen opens; a pull reloads them.
		PullToRefreshListView ptr0 = (PullToRefreshListView) a.findViewById(R.id.pull_list_view_0);
		ListView list0 = ptr0.getRefreshableView();
		// Waits for the load at open first, so the pull below is tested as a reload rather than as
		// the first load.
		waitForRows(list0, 3);
		pullDown(ptr0);
		// Checked right after the pull: the list is cleared before the reloaded rows arrive.
		assertEquals(0, list0.getAdapter().getCount());
		waitForRows(list0, 3);
		assertEquals("王思远", rowName(list0, 0));
		// Still three rows after the reload, so page 1 replaced the old rows instead of being
		// appended to them.
		assertEquals(3, list0.getAdapter().getCount());
		// performClick on a freshly built row only starts a screen if the row view carries its own
		// click listener. Index 1 is the second expert, expected to be ID 502.
		list0.getAdapter().getView(1, null, list0).performClick();
		Intent doctor = nextStarted(a);
		assertEquals(DoctorDetailActivity.class.getName(), doctor.getComponent().getClassName());
		assertEquals(502, doctor.getIntExtra("ID", -1));

		// Hypnotists: the third tab shows its own list.
		click(a.findViewById(R.id.tv_fragment_shouye_title03));
		// Switching to the third tab shows its container and hides the first tab's one.
		assertEquals(View.VISIBLE, a.findViewById(R.id.ll2).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.ll0).getVisibility());
		PullToRefreshListView ptr2 = (PullToRefreshListView) a.findViewById(R.id.pull_list_view_2);
		ListView list2 = ptr2.getRefreshableView();
		// Here the pull comes first, and the test then waits for the two hypnotist rows it
		// reloads.
		pullDown(ptr2);
		waitForRows(list2, 2);
		assertEquals("赵静怡", rowName(list2, 0));
		list2.getAdapter().getView(1, null, list2).performClick();
		assertEquals(506, nextStarted(a).getIntExtra("ID", -1));
	}
}
