/*
 * Drives the comment screen of track 1014 from start to finish. A second user's comment is first
 * posted straight to the server. A fresh user then opens the comment screen from the track page
 * and tries an empty submit, a comment and a reply, and finally submits once more while logged
 * out. Every step reuses one activity, one list and one input box, so the order of steps matters:
 * the reply taps row 1 only because the first submit pushed the other user's comment down one row.
 */
package com.melnoza.dream.music;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.CommActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.YinYueDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;

/** The comment screen of a track: comment, reply, and its checks. */
public class CommentTest extends AppTestCase {

	/**
	 * Reads the text of the TextView with this id inside a row; the cast throws if the id names
	 * some other kind of view.
	 */
	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void aCommentAndAReplyOnATrackAreSavedAndListed() throws Exception {
		// The other user posts through the API before the screen exists, so their comment is
		// already in the list that the screen loads.
		UserEntity other = loginNewUser();
		// The user id is appended so the text is unique to this run and cannot match a comment
		// left by an earlier run.
		String theirs = "听完睡得很好 " + other.getID();
		post("AppApi/AppComment/CommentAction", params("UserId", other.getID() + "", "CommentId", "1014", "Types", "1", "Content",
				theirs));
		UserEntity me = loginNewUser();
		// Called before the track page starts, as openTrack does in the browse tests.
		MusicSupport.audioPlays();

		// 评论 on the track's page opens the comment screen for it
		YinYueDetailActivity track = start(YinYueDetailActivity.class, new Intent().putExtra("MUSIC", Backend.track(1014)));
		final ListView detail = (ListView) ((PullToRefreshListView) track.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		waitFor(() -> detail.getAdapter() != null);
		click(MusicSupport.row(detail, 0).findViewById(R.id.ll_pinglun));
		// nextStarted returns the intent the track page fired, so CommActivity gets whatever
		// extras the page attached to it.
		final CommActivity a = start(CommActivity.class, nextStarted(track));
		final ListView list = (ListView) ((PullToRefreshListView) a.findViewById(R.id.pull_list_view)).getRefreshableView();
		// Checking the count matters because the adapter can be set before the server's comments
		// arrive.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Comments are listed newest first, so before this user submits anything, row 0 is the
		// comment posted above.
		assertEquals(theirs, text(MusicSupport.row(list, 0), R.id.tv_pinglun_content));
		EditText box = (EditText) a.findViewById(R.id.et_discover_detail_comment);
		View submit = a.findViewById(R.id.ll_discover_detail_submit);

		// With an empty box the submit is refused with a toast and nothing is sent.
		click(submit);
		waitForToast("请输入评论内容");

		String mine = "第一次听就睡着了 " + me.getID();
		box.setText(mine);
		click(submit);
		// The wait compares the text, not just the count, so it does not pass on the old list,
		// whose count is already above zero.
		waitFor(() -> list.getAdapter().getCount() > 0 && text(MusicSupport.row(list, 0), R.id.tv_pinglun_content).equals(mine));
		assertEquals(me.getLoginName(), text(MusicSupport.row(list, 0), R.id.tv_pinglun_name));

		// a tap on their comment turns the box into a reply to them
		click(MusicSupport.row(list, 1));
		assertEquals("回复:" + other.getLoginName(), box.getHint().toString());
		assertEquals("回复", ((TextView) a.findViewById(R.id.tv_discover_detail_submit)).getText().toString());
		box.setText("我也是");
		click(submit);
		waitFor(() -> text(MusicSupport.row(list, 0), R.id.tv_pinglun_content).endsWith("我也是"));
		// The row joins a full-width "：" prefix, the target's login name and the reply text, while
		// the hint checked above uses an ASCII ":".
		assertEquals("回复：" + other.getLoginName() + "我也是", text(MusicSupport.row(list, 0), R.id.tv_pinglun_content));
		// After sending, the button label returns to 评论, so the next submit is a plain comment
		// again.
		assertEquals("评论", ((TextView) a.findViewById(R.id.tv_discover_detail_submit)).getText().toString());
		// Reads the server's first page of ten directly: entry 0 is the reply, and its RepContent
		// holds the login name of the user replied to.
		JSONObject saved = post("AppApi/AppComment/GetCommentList", params("classId", "1014", "Types", "1", "pageIndex", "1",
				"pageSize", "10")).getJSONArray("Data").getJSONObject(0);
		assertEquals(me.getID(), saved.getInt("UserId"));
		assertEquals(other.getLoginName(), saved.getString("RepContent"));

		// logged out: the login screen, the text stays
		Common.currUser.setLogin(false);
		box.setText("再来一条");
		click(submit);
		// The submit opens LoginActivity instead of posting, and the typed text stays in the box.
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
		assertEquals("再来一条", box.getText().toString());
	}
}
