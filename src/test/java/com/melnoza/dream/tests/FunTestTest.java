/*
 * Walks the fun-test flow across three screens under Robolectric: the question list for pid 2201,
 * one question's answers, and the chosen answer with the others. At each step it clicks a row,
 * reads the Intent the activity started, checks its extras and starts the next activity with that
 * Intent by hand, so the className extra is followed through all three screens.
 */
package com.melnoza.dream.tests;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.QuWeiCePingAnswerActivity;
import com.melnoza.dream.activity.QuWeiCePingDetailActivity;
import com.melnoza.dream.activity.QuWeiPingCeActivity;
import com.melnoza.dream.entity.QuestionEntity;

import org.junit.Test;

/** Job 47: a fun test's questions, a question's answers, the chosen answer with the others. */
public class FunTestTest extends TestsCase {

	/**
	 * The cast fails if id names a view other than a TextView.
	 */
	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void aQuestionThenAnAnswerShowsThatAnswerAsChosen() throws Exception {
		loginNewUser();
		Intent in = new Intent().putExtra("pid", "2201").putExtra("className", "梦境性格");
		QuWeiPingCeActivity list = start(QuWeiPingCeActivity.class, in);
		assertEquals("梦境性格", text(list.getWindow().getDecorView(), R.id.dock_center_tv));
		// The list sits inside a pull-to-refresh wrapper; rows are built through getView instead
		// of read off the screen, so no layout pass is needed.
		ListView questions = ((com.melnoza.dream.refresh.PullToRefreshListView) list.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		// Waits for two loaded questions; row 1 is the second, and its position label is the
		// one-based 2.
		waitForRows(questions, 2);
		View row = questions.getAdapter().getView(1, null, questions);
		assertEquals("2", text(row, R.id.tv_position));
		assertEquals("梦醒之后你通常会？", text(row, R.id.tv_content));
		// The row's own click starts the detail screen and passes the question as a serializable
		// extra.
		row.performClick();
		Intent go = nextStarted(list);
		assertEquals(QuWeiCePingDetailActivity.class.getName(), go.getComponent().getClassName());
		assertEquals("梦境性格", go.getStringExtra("className"));
		assertEquals("梦醒之后你通常会？", ((QuestionEntity) go.getSerializableExtra("question")).getTitle());

		QuWeiCePingDetailActivity detail = start(QuWeiCePingDetailActivity.class, go);
		assertEquals("梦境性格", text(detail.getWindow().getDecorView(), R.id.dock_center_tv));
		assertEquals("梦醒之后你通常会？", text(detail.getWindow().getDecorView(), R.id.title));
		ListView answers = (ListView) detail.findViewById(R.id.listView);
		// No wait is needed here: the three answers are already in the adapter once the activity
		// starts.
		assertEquals(3, answers.getAdapter().getCount());
		View c = answers.getAdapter().getView(2, null, answers);
		assertEquals("C", text(c, R.id.tag));
		assertEquals("反复回味梦里的细节", text(c, R.id.title));
		// Clicking position 2 with id 2 chooses the third answer, C, and the started Intent
		// carries the zero-based position 2.
		answers.performItemClick(c, 2, 2);
		go = nextStarted(detail);
		assertEquals(QuWeiCePingAnswerActivity.class.getName(), go.getComponent().getClassName());
		assertEquals(2, go.getIntExtra("position", -1));
		assertEquals("梦境性格", go.getStringExtra("className"));

		QuWeiCePingAnswerActivity answer = start(QuWeiCePingAnswerActivity.class, go);
		assertEquals("C", text(answer.getWindow().getDecorView(), R.id.tag));
		assertEquals("反复回味梦里的细节", text(answer.getWindow().getDecorView(), R.id.title));
		assertEquals("你感受细腻，容易被情绪牵动。", text(answer.getWindow().getDecorView(), R.id.content));
		ListView others = (ListView) answer.findViewById(R.id.listView);
		// The answer screen lists only the two answers not chosen, in their own order, starting
		// with A.
		assertEquals(2, others.getAdapter().getCount());
		assertEquals("A", text(others.getAdapter().getView(0, null, others), R.id.tag));
		assertEquals("很快就忘记", text(others.getAdapter().getView(1, null, others), R.id.title));
	}
}
