/*
 * Drives CeLiangActivity's two grids, professional tests in gridView1 and fun tests in gridView2,
 * and the ZhuanYeCeLiangActivity intro that hands off to CeLiangProgrossActivity. The second test
 * starts logged out to check that each grid sends the user to login. It then logs in a user
 * without an archive to check the intro's archive gate, the professional banners in mViewPager2,
 * and where a fun cell leads.
 */
package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangActivity;
import com.melnoza.dream.activity.CeLiangProgrossActivity;
import com.melnoza.dream.activity.JianLiDangAnActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.QuWeiPingCeActivity;
import com.melnoza.dream.activity.TitleWebViewActivity;
import com.melnoza.dream.activity.ZhuanYeCeLiangActivity;
import com.melnoza.dream.common.Common;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 45: a professional test from the grid of CeLiangActivity's second page. */
public class ProfessionalTestTest extends TestsCase {

	/**
	 * Cells load after the activity starts, so this waits until the adapter holds exactly n of
	 * them.
	 */
	static GridView grid(final CeLiangActivity a, int id, final int n) {
		final GridView g = (GridView) a.findViewById(id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return g.getAdapter() != null && g.getAdapter().getCount() == n;
			}
		});
		return g;
	}

	/**
	 * Builds the cell view and clicks it with id equal to position, then returns the Intent the
	 * activity started as a result.
	 */
	static Intent tapCell(CeLiangActivity a, GridView g, int position) {
		g.performItemClick(g.getAdapter().getView(position, null, g), position, position);
		return nextStarted(a);
	}

	/**
	 * The intro's content has loaded once its progress bar is GONE.
	 */
	private static ZhuanYeCeLiangActivity intro(Intent go) {
		final ZhuanYeCeLiangActivity a = start(ZhuanYeCeLiangActivity.class, go);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.common_progressbar).getVisibility() == View.GONE;
			}
		});
		return a;
	}

	@Test
	public void aGridCellOpensItsIntroThenItsTest() throws Exception {
		archivedUser();
		CeLiangActivity home = start(CeLiangActivity.class);
		// radio1 switches the pager to its second page.
		click(home.findViewById(R.id.radio1));
		assertEquals(1, ((ViewPager) home.findViewById(R.id.mViewPager)).getCurrentItem());
		GridView g = grid(home, R.id.gridView1, 4);
		// Cell 2 is 压力测试, which opens with pid 2103.
		assertEquals("压力测试", ((TextView) g.getAdapter().getView(2, null, g).findViewById(R.id.textview)).getText().toString());
		Intent go = tapCell(home, g, 2);
		assertEquals(ZhuanYeCeLiangActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("2103", go.getStringExtra("pid"));
		assertEquals("压力测试", go.getStringExtra("className"));

		ZhuanYeCeLiangActivity intro = intro(go);
		assertEquals("压力测试", ((TextView) intro.findViewById(R.id.dock_center_tv)).getText().toString());
		assertEquals("通过日常情境评估你当前承受的压力水平。", ((TextView) intro.findViewById(R.id.tv_content)).getText().toString().trim());
		// onNext starts the progress screen with PID in capitals and finishes the intro.
		click(intro.findViewById(R.id.onNext));
		Intent test = nextStarted(intro);
		assertEquals(CeLiangProgrossActivity.class.getName(), test.getComponent().getClassName());
		assertEquals("2103", test.getStringExtra("PID"));
		assertEquals("压力测试", test.getStringExtra("className"));
		assertTrue(intro.isFinishing());
	}

	@Test
	public void theGridsLoginGateAndTheIntroArchiveButtons() throws Exception {
		// No user is logged in yet.
		CeLiangActivity home = start(CeLiangActivity.class);
		GridView pro = grid(home, R.id.gridView1, 4);
		GridView fun = grid(home, R.id.gridView2, 3);
		// A logged-out tap on either grid opens login.
		assertEquals(LoginActivity.class.getName(), tapCell(home, pro, 0).getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), tapCell(home, fun, 0).getComponent().getClassName());

		// A new user has no archive, so the intro's next button gives a toast and starts nothing.
		loginNewUser();
		Intent go = tapCell(home, pro, 0);
		assertEquals("2101", go.getStringExtra("pid"));
		ZhuanYeCeLiangActivity intro = intro(go);
		click(intro.findViewById(R.id.onNext));
		waitForToast("请先建立档案");
		assertNull(nextStarted(intro));
		// The archive button opens JianLiDangAnActivity while the user has no birthday; once one
		// is set it gives a toast instead.
		click(intro.findViewById(R.id.ll_jianlidangan));
		assertEquals(JianLiDangAnActivity.class.getName(), nextStarted(intro).getComponent().getClassName());
		Common.currUser.setBirthday("1991-1-1");
		click(intro.findViewById(R.id.ll_jianlidangan));
		waitForToast("已有档案");

		// The professional banners (type zy) sit on the professional panel and open their links.
		final ViewPager banners = (ViewPager) home.findViewById(R.id.mViewPager2);
		// Waits for both professional banners to load.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return banners.getAdapter() != null && banners.getAdapter().getCount() == 2;
			}
		});
		// Clicking the first banner page opens its link in TitleWebViewActivity.
		click(banners.getChildAt(0));
		go = nextStarted(home);
		assertEquals(TitleWebViewActivity.class.getName(), go.getComponent().getClassName());
		assertEquals(Common.HOST + "/QuArticle/index/2101?type=2", go.getStringExtra("url"));

		// The fun grid's second cell goes straight to the question list with pid 2202.
		go = tapCell(home, fun, 1);
		assertEquals(QuWeiPingCeActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("2202", go.getStringExtra("pid"));
		assertEquals("你是哪种睡眠动物", go.getStringExtra("className"));
	}
}
