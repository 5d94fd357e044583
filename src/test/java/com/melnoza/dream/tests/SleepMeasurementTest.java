/*
 * Drives the measurement home screen: its default sleep tab starts test 1079, and its sweet-dream
 * tab starts test 1080. The first test answers every question of 1079 through the shared helpers,
 * submits, and checks both the result intent and the row stored on the server. The second test
 * walks the gate in three states: logged out, then logged in without an archive, then with one. It
 * reuses one home instance throughout, so each state builds on the one before, and the screen must
 * pick up the new login state without being restarted.
 */
package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.CeLiangActivity;
import com.melnoza.dream.activity.CeLiangProgrossActivity;
import com.melnoza.dream.activity.JianLiDangAnActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;

/** Job 44: the sleep / sweet-dream measurement from CeLiangActivity's first page. */
public class SleepMeasurementTest extends TestsCase {

	/**
	 * Blocks until the intro text begins with the given title. This confirms which tab the page
	 * shows before a button is pressed.
	 */
	private static void waitForIntro(final CeLiangActivity a, final String start) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((TextView) a.findViewById(R.id.tv_content)).getText().toString().startsWith(start);
			}
		});
	}

	@Test
	public void answeringEverySleepQuestionStoresTheSumAndOpensTheResult() throws Exception {
		// The user needs an archive; without one the next button only shows a toast, as the second
		// test checks.
		UserEntity u = archivedUser();
		CeLiangActivity home = start(CeLiangActivity.class);
		waitForIntro(home, "睡眠测量");
		click(home.findViewById(R.id.onNext));
		// The intent of the activity that home started; the second test shows it is null when
		// nothing was started.
		Intent go = nextStarted(home);
		assertEquals(CeLiangProgrossActivity.class.getName(), go.getComponent().getClassName());
		// PID travels as a string here, while the server row below holds ClassId as the number
		// 1079.
		assertEquals("1079", go.getStringExtra("PID"));
		assertEquals("睡眠测量", go.getStringExtra("className"));

		// Started with the exact intent from home, so it receives the same PID and className
		// extras.
		CeLiangProgrossActivity test = start(CeLiangProgrossActivity.class, go);
		// Choices cycle by question: 1, 3, 0, 2, then 1 again for the fifth. Each is capped at the
		// question's last answer, so choice 3 on a three-answer question picks index 2. The
		// returned score is the sum of the server's Score for each answer picked.
		int score = answerAll(test, "1079", 1, 3, 0, 2);
		// Taps 提交 in the dialog that answerAll left open, and asserts that the result screen was
		// started.
		Intent result = submit(test);
		assertEquals("1079", result.getStringExtra("PID"));
		// The default of -1 tells a missing extra apart from a real score of 0.
		assertEquals(score, result.getIntExtra("NUMBER", -1));
		assertTrue(test.isFinishing());

		// The user is fresh, so exactly one stored result under this title is expected.
		JSONArray rows = results(u, "睡眠测量");
		assertEquals(1, rows.length());
		assertEquals(1079, rows.getJSONObject(0).getInt("ClassId"));
		// The server returns Score as a string, hence the concatenation.
		assertEquals(score + "", rows.getJSONObject(0).getString("Score"));
	}

	@Test
	public void theDreamTabTheArchiveAndTheLoginGate() throws Exception {
		// Logged out: both buttons lead to login.
		CeLiangActivity home = start(CeLiangActivity.class);
		waitForIntro(home, "睡眠测量");
		click(home.findViewById(R.id.onNext));
		// Logged out, both buttons lead to the login screen instead of their targets.
		assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());
		click(home.findViewById(R.id.ll_jianlidangan));
		assertEquals(LoginActivity.class.getName(), nextStarted(home).getComponent().getClassName());

		// Logged in without an archive: no test, the archive button opens the archive.
		loginNewUser();
		click(home.findViewById(R.id.onNext));
		// Logged in without an archive: a toast and no new screen.
		waitForToast("请先建立档案");
		assertNull(nextStarted(home));
		click(home.findViewById(R.id.ll_jianlidangan));
		assertEquals(JianLiDangAnActivity.class.getName(), nextStarted(home).getComponent().getClassName());

		// With an archive, the sweet-dream tab shows its own intro and starts test 1080.
		archivedUser();
		// archivedUser logged in a second, fresh user who has an archive, so the archive button
		// now only toasts.
		click(home.findViewById(R.id.ll_jianlidangan));
		waitForToast("已有档案");
		click(home.findViewById(R.id.tv_fragment_meimengceliang));
		// The intro switches to the sweet-dream text, proving the tab change took effect before
		// the next button is pressed.
		waitForIntro(home, "美梦测量");
		click(home.findViewById(R.id.onNext));
		Intent go = nextStarted(home);
		assertEquals("1080", go.getStringExtra("PID"));
		assertEquals("美梦测量", go.getStringExtra("className"));
	}
}
