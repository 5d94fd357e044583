/*
 * Covers the measurement progress screen beyond the plain path, and the server's score rules.
 * Cancelling leaves without saving, a save for an unknown user shows the server's message, and a
 * quick second tap does not skip a question. Scores outside a test's range are refused, and the
 * result page puts a score in the band that holds it. archivedUser, answerAll and results come
 * from TestsCase.
 */
package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangProgrossActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** The progress screen's other branches, and the server's scoring and result-band rules. */
public class MeasurementRulesTest extends TestsCase {

	/**
	 * The progress screen reads PID in capitals, unlike the lower-case pid used elsewhere.
	 */
	private static Intent test(String pid, String name) {
		return new Intent().putExtra("PID", pid).putExtra("className", name);
	}

	@Test
	public void cancellingLeavesWithoutSavingAndASaveErrorShowsTheServerMessage() throws Exception {
		UserEntity u = archivedUser();
		CeLiangProgrossActivity p = start(CeLiangProgrossActivity.class, test("1080", "美梦测量"));
		// Answers every question of test 1080 with option index 2, which brings up the final
		// dialog.
		answerAll(p, "1080", 2);
		// Cancel on that dialog finishes the screen, starts nothing and leaves the user with no
		// saved results.
		click(findText(latestDialog().getWindow().getDecorView(), "取消"));
		assertTrue(p.isFinishing());
		assertNull(nextStarted(p));
		assertEquals(0, results(u, "").length());

		// A user the server no longer knows (e.g. after its data was reset): the result isn't saved.
		Common.currUser.setID(u.getID() + 900000);
		p = start(CeLiangProgrossActivity.class, test("1080", "美梦测量"));
		answerAll(p, "1080", 0);
		click(findText(latestDialog().getWindow().getDecorView(), "提交"));
		// The toast is the server's Msg, and no result screen is started.
		waitForToast("用户不存在");
		assertNull(nextStarted(p));
	}

	@Test
	public void aSecondQuickTapOnAnAnswerIsNotCountedAsTheNextQuestion() throws Exception {
		archivedUser();
		CeLiangProgrossActivity p = start(CeLiangProgrossActivity.class, test("1079", "睡眠测量"));
		final TextView content = (TextView) p.findViewById(R.id.content);
		final String first = post("AppApi/XlTest/GetQuestion", params("pid", "1079")).getJSONArray("Data").getJSONObject(0).getString("Title");
		// Polls in 100 ms steps until the first question's title, taken from GetQuestion, is on
		// screen, so the taps below hit a loaded question.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				idleFor(100);
				return first.equals(content.getText().toString());
			}
		});
		click(p.findViewById(R.id.radio0));
		// A second tap straight after the first; after a full second only one question has passed,
		// so the counter reads 2/8 and not 3/8.
		click(p.findViewById(R.id.radio1));
		idleFor(1000);
		assertEquals("2/8", ((TextView) p.findViewById(R.id.number)).getText().toString());
	}

	/**
	 * Returns y on success and otherwise the server's Msg, so a refusal can be compared as one
	 * string.
	 */
	private static String save(UserEntity u, String pid, String score) throws Exception {
		JSONObject ob = post("AppApi/XlTest/SaveTestResult", params("pid", pid, "className", "", "userId", u.getID() + "", "Score", score));
		return ob.getString("Status").equals("y") ? "y" : ob.getString("Msg");
	}

	/**
	 * Fetches the result page for a score, checks that it echoes the score in bold, and returns
	 * the first band text it contains, in the array's order. When no band matches, the whole html
	 * is returned so a failed assert shows it.
	 */
	private static String band(String pid, int score) throws Exception {
		String html = page(Common.HOST + "/QuArticle/Result/" + pid + "?type=3&score=" + score);
		assertTrue(html.contains("<b>" + score + "</b>"));
		for (String b : new String[] {"状态良好", "轻度困扰", "需要关注", "暂无对应的测评结果"}) {
			if (html.contains(b)) {
				return b;
			}
		}
		return html;
	}

	@Test
	public void scoresMustBeReachableAndFallInTheirBand() throws Exception {
		UserEntity u = archivedUser();
		// 1079: 8 questions scored 0..3, so 0..24.
		assertEquals("y", save(u, "1079", "0"));
		assertEquals("y", save(u, "1079", "24"));
		// One past each end is refused with the same message, and so is a score below zero.
		assertEquals("分数有误", save(u, "1079", "25"));
		assertEquals("分数有误", save(u, "1079", "-1"));
		// An unknown pid is refused as a missing test.
		assertEquals("测试不存在", save(u, "9999", "1"));
		// Without a class name the test's own title is stored.
		assertEquals(2, results(u, "").length());
		// Only the two accepted saves are stored; the refused ones saved nothing.
		assertEquals("睡眠测量", results(u, "").getJSONObject(0).getString("Title"));

		// a band holds both its ends
		assertEquals("状态良好", band("1079", 8));
		// 8 is the top of the first band and 9 the bottom of the next.
		assertEquals("轻度困扰", band("1079", 9));
	}
}
