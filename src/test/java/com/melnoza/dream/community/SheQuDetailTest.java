/*
 * Covers one post's detail screen. The author posts and comments through the API. A second user
 * opens the detail, is refused an empty comment, then replies to the author's comment and adds a
 * plain comment through the screen. The server's comment list is then checked for order and reply
 * links. After use(author), the author opens the same post from the area, deletes it through the
 * confirm dialog, and the area list drops the row.
 */
package com.melnoza.dream.community;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.SheQuActivity;
import com.melnoza.dream.activity.SheQuListDetailActivity;
import com.melnoza.dream.entity.SheQuEntity;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.junit.Test;

/** Job 39: a post with its comments and replies; the author deletes it. */
public class SheQuDetailTest extends CommunityCase {

	private static ListView list(android.app.Activity a, int id) {
		return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/**
	 * Type 3 matches the type used to comment on the post; first page, up to 10 comments.
	 */
	private static JSONArray comments(int sayId) throws Exception {
		return post("AppApi/AppComment/GetCommentList", params("classId", sayId + "", "Types", "3", "pageIndex", "1", "pageSize", "10"))
				.getJSONArray("Data");
	}

	@Test
	public void commentReplyAndAuthorDeletes() throws Exception {
		UserEntity author = loginNewUser();
		Intent areaIntent = areaIntent(0);
		int areaId = ((TypeEntity) areaIntent.getSerializableExtra("area")).getID();
		final String content = "detail " + System.nanoTime();
		int sayId = newPost(author, areaId, content);
		post("AppApi/AppComment/CommentAction", params("UserId", author.getID() + "", "CommentId", sayId + "", "Types", "3", "Content", "by the author"));
		UserEntity reader = loginNewUser();

		// The detail screen gets the post built from the server's JSON, at list position 0.
		Intent intent = new Intent().putExtra("entity", SheQuEntity.getInstance(findPost(posts("areaId", areaId + ""), sayId))).putExtra("position", 0);
		SheQuListDetailActivity d = start(SheQuListDetailActivity.class, intent);
		assertEquals("社区详情", ((TextView) d.findViewById(R.id.dock_center_tv)).getText().toString());
		// The reader is not the author, so no delete icon shows.
		assertNotEquals(View.VISIBLE, d.findViewById(R.id.dock_right_iv).getVisibility());
		ListView list = list(d, R.id.pull_list_view);
		View top = waitForRow(list, 0, R.id.tv_discover_detail_item_top_commentcount, "评论 1");
		assertEquals(content, ((TextView) top.findViewById(R.id.tv_discover_detail_item_top_summary)).getText().toString());
		// The author's name shows masked: the first 3 characters, four stars, then everything from
		// index 7, so "13912345678" shows as "139****5678".
		String authorName = author.getLoginName().substring(0, 3) + "****" + author.getLoginName().substring(7);
		assertEquals(authorName, ((TextView) top.findViewById(R.id.tv_discover_detail_item_top_name)).getText().toString());
		View first = waitForRow(list, 1, R.id.tv_pinglun_content, "by the author");

		EditText box = (EditText) d.findViewById(R.id.et_discover_detail_comment);
		click(d.findViewById(R.id.ll_discover_detail_submit));
		// An empty box is refused with a toast.
		waitForToast("请输入评论内容");

		// Tapping a comment switches to reply mode: the hint names the comment's author and the
		// button label changes.
		click(first);
		assertEquals("回复:" + author.getLoginName(), box.getHint().toString());
		assertEquals("回复", ((TextView) d.findViewById(R.id.tv_discover_detail_submit)).getText().toString());
		box.setText("a reply");
		click(d.findViewById(R.id.ll_discover_detail_submit));
		// The reply shows at row 1, prefixed with a full-width colon, unlike the hint's ASCII
		// colon.
		waitForRow(list, 1, R.id.tv_pinglun_content, "回复：" + author.getLoginName() + "a reply");
		// After sending, the box goes back to plain comment mode.
		assertEquals("我有话要说~", box.getHint().toString());
		assertEquals("评论", ((TextView) d.findViewById(R.id.tv_discover_detail_submit)).getText().toString());
		box.setText("a comment");
		click(d.findViewById(R.id.ll_discover_detail_submit));
		waitForRow(list, 1, R.id.tv_pinglun_content, "a comment");
		// 3 comments: the author's, the reply and the plain one.
		waitForRow(list, 0, R.id.tv_discover_detail_item_top_commentcount, "评论 3");

		JSONArray saved = comments(sayId);
		assertEquals(3, saved.length());
		// Newest first: index 0 is the plain comment (RepId 0), index 1 the reader's reply, and
		// its RepId is the ID of index 2, the author's comment.
		assertEquals(0, saved.getJSONObject(0).getInt("RepId"));
		assertEquals(reader.getID(), saved.getJSONObject(1).getInt("UserId"));
		assertEquals(saved.getJSONObject(2).getInt("ID"), saved.getJSONObject(1).getInt("RepId"));
		assertEquals(3, findPost(posts("areaId", areaId + ""), sayId).getInt("CommentSum"));

		// The delete icon shows only to the author, so the current user is switched back.
		use(author);
		SheQuActivity area = start(SheQuActivity.class, areaIntent);
		final ListView rows = list(area, R.id.pull_list_view_0);
		// Row 1 is the post; row 0 is the area header.
		click(waitForRow(rows, 1, R.id.discover_item_content_tv, content));
		Intent open = nextStarted(area);
		SheQuListDetailActivity mine = start(SheQuListDetailActivity.class, open);
		assertEquals(View.VISIBLE, mine.findViewById(R.id.dock_right_iv).getVisibility());
		click(mine.findViewById(R.id.dock_right_iv));
		Dialog ask = latestDialog();
		assertEquals("确定要删除吗？", ((TextView) ask.findViewById(R.id.alert_dialog_title)).getText().toString());
		click(ask.findViewById(R.id.alert_dialog_queding));
		// The expected toast begins with a space.
		waitForToast(" 删除成功");
		assertEquals(200, shadowOf(mine).getResultCode());
		assertTrue(mine.isFinishing());
		// The post is gone from the unfiltered, area and user lists, and its comments are gone
		// too.
		assertNull(findPost(posts(), sayId));
		assertNull(findPost(posts("areaId", areaId + ""), sayId));
		assertNull(findPost(posts("userId", author.getID() + ""), sayId));
		assertEquals(0, comments(sayId).length());

		int count = rows.getAdapter().getCount();
		// Handing back the detail's result with code 200 removes exactly one row from the area
		// adapter.
		shadowOf(area).receiveResult(open, 200, shadowOf(mine).getResultIntent());
		assertEquals(count - 1, rows.getAdapter().getCount());
		// The check passes once row 1 is missing or shows other text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				View next = row(rows, 1);
				return next == null || !content.equals(((TextView) next.findViewById(R.id.discover_item_content_tv)).getText().toString());
			}
		});
	}
}
