/*
 * Exercises the browsing screens against the test backend: a musician's track list and its
 * category popup, a track's detail page with its comments and play button, and the share dialog.
 * openTrack opens a track page and returns it only once the list is loaded and the play button is
 * shown, so each test starts from the same state. list unwraps the pull-to-refresh view, and
 * drawableOf reports which resource an image was built from. The assertions depend on the
 * backend's fixed data: musician 301's tracks, the details of track 1009 and a track length of one
 * minute.
 */
package com.melnoza.dream.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.YinYueDetailActivity;
import com.melnoza.dream.activity.YinYueJiaDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A musician's tracks, a track's page (details, comments, playback) and sharing it. */
public class MusicBrowseTest extends AppTestCase {

	/**
	 * PullToRefreshListView wraps the real list; getRefreshableView returns the inner view, which
	 * the cast assumes is a ListView.
	 */
	private static ListView list(android.app.Activity a, int id) {
		return (ListView) ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
	}

	/**
	 * Passes the backend's entity for this id as the "MUSIC" extra and waits until the page's list
	 * has an adapter.
	 */
	private static YinYueDetailActivity openTrack(int id) throws Exception {
		MusicSupport.audioPlays();
		Intent intent = new Intent().putExtra("MUSIC", Backend.track(id));
		final YinYueDetailActivity a = start(YinYueDetailActivity.class, intent);
		waitFor(() -> list(a, R.id.pull_list_view_0).getAdapter() != null);
		// A short idle lets queued UI work finish before the button is checked.
		idleFor(100);
		// Every play test relies on the play button being visible once the page has loaded.
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_play).getVisibility());
		return a;
	}

	@Test
	public void musicianPageListsTheirTracksAndTheCategoryDialogFilters() throws Exception {
		Intent intent = new Intent().putExtra("yinYueJiaEntity", MusicSupport.musician(301));
		final YinYueJiaDetailActivity a = start(YinYueJiaDetailActivity.class, intent);
		final ListView list = list(a, R.id.pull_list_view_0);
		// Four rows: row 0 is the musician header, whose text contains the name, and rows 1 to 3
		// are the three tracks.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertTrue(((TextView) MusicSupport.row(list, 0).findViewById(R.id.tv_content)).getText().toString().contains("林静远"));
		// 301's tracks, newest first: 1011 壁炉夜话, 1002 星空漫步, 1001 海边的夜
		assertEquals("壁炉夜话", ((TextView) MusicSupport.row(list, 1).findViewById(R.id.tv_music_name)).getText().toString());
		// Row 3 is the oldest track, 1001, and its price is shown with two decimals, "￥9.90".
		assertEquals("海边的夜", ((TextView) MusicSupport.row(list, 3).findViewById(R.id.tv_music_name)).getText().toString());
		assertEquals("￥9.90", ((TextView) MusicSupport.row(list, 3).findViewById(R.id.tv_money)).getText().toString());

		// the category dialog: 放松减压 leaves 壁炉夜话 alone
		click(a.findViewById(R.id.dock_right_tv));
		// Robolectric's application shadow records the latest PopupWindow, which is how the test
		// reaches the category menu.
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		ListView types = (ListView) popup.getContentView().findViewById(R.id.lv_activity_xinlizixun_dialog_03);
		waitFor(() -> types.getAdapter() != null);
		// The category is found by its label, not by a fixed index; if the label is missing, relax
		// stays -1.
		int relax = -1;
		for (int i = 0; i < types.getAdapter().getCount(); i++) {
			TextView t = (TextView) MusicSupport.row(types, i).findViewById(R.id.textView1);
			if ("放松减压".equals(t.getText().toString())) {
				relax = i;
			}
		}
		// performItemClick calls the list's item click listener for position relax, just as a tap
		// would.
		types.performItemClick(null, relax, relax);
		// After filtering, the header plus the one matching track make 2 rows.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertEquals("放松减压", ((TextView) a.findViewById(R.id.dock_right_tv)).getText().toString());
		assertEquals("壁炉夜话", ((TextView) MusicSupport.row(list, 1).findViewById(R.id.tv_music_name)).getText().toString());
		// Picking a category closes the popup and puts the chosen label on the dock button.
		assertTrue(!popup.isShowing());

		// a row opens the track
		click(MusicSupport.row(list, 1));
		Intent next = nextStarted(a);
		assertEquals(YinYueDetailActivity.class.getName(), next.getComponent().getClassName());
		// The row passes its YinYueEntity as a Serializable under "MUSIC"; 1011 is the one track
		// left after filtering.
		assertEquals(1011, ((YinYueEntity) next.getSerializableExtra("MUSIC")).getID());
	}

	@Test
	public void trackPageShowsItsDetailsAndCommentsAndKeepsPlayForMembers() throws Exception {
		UserEntity u = loginNewUser();
		String comment = "呼吸慢下来了 " + u.getID();
		// Posting before the page opens makes this comment the newest, so it shows at row 1, just
		// under the details header.
		post("AppApi/AppComment/CommentAction", params("UserId", u.getID() + "", "CommentId", "1009", "Types", "1", "Content", comment));
		final YinYueDetailActivity a = openTrack(1009);
		ListView list = list(a, R.id.pull_list_view_0);
		View top = MusicSupport.row(list, 0);
		assertEquals("呼吸的节拍", ((TextView) top.findViewById(R.id.tv_music_name)).getText().toString());
		String content = ((TextView) top.findViewById(R.id.tv_music_content)).getText().toString();
		// The assertion message prints the full text, so a missing field is visible when the check
		// fails.
		assertTrue(content, content.contains("催眠师：陈默") && content.contains("分类：冥想疗愈") && content.contains("用途：调整呼吸")
				&& content.contains("时长：16分钟") && content.contains("适用香薰：尤加利"));
		// Initial time label: 00:00 played out of a 01:00 track.
		assertEquals("00:00/01:00", ((TextView) a.findViewById(R.id.tv_music_time_bottom)).getText().toString());
		View newest = MusicSupport.row(list, 1);
		assertEquals(comment, ((TextView) newest.findViewById(R.id.tv_pinglun_content)).getText().toString());
		assertEquals(u.getLoginName(), ((TextView) newest.findViewById(R.id.tv_pinglun_name)).getText().toString());

		// an ordinary user (GroupId "1") is told to become a member; nothing plays
		click(a.findViewById(R.id.iv_play));
		assertEquals("只有会员才能免费听音乐哦，请先去个人中心升级成为会员吧！",
				((TextView) latestDialog().findViewById(R.id.alert_dialog_title)).getText().toString());
		// The pause drawable is still showing, so playback never started.
		assertEquals(R.drawable.activity_yinyue_bottom_pause, drawableOf(a, R.id.iv_play));

		// logged out: the login screen
		Common.currUser.setLogin(false);
		// The play button in the header row also leads to login when the user is logged out.
		click(top.findViewById(R.id.iv_play_top));
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
	}

	private static int drawableOf(android.app.Activity a, int id) {
		// Robolectric's drawable shadow gives the resource id the image came from, so icons are
		// compared by id.
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void aMemberPlaysAndPausesTheTrack() throws Exception {
		// GroupId "0" makes the user a member, unlike the "1" of ordinary users.
		loginNewUser().setGroupId("0");
		final YinYueDetailActivity a = openTrack(1002);
		click(a.findViewById(R.id.iv_play));
		// While the track plays, the button shows the play drawable; after a pause it goes back to
		// the pause drawable.
		assertEquals(R.drawable.activity_yinyue_bottom_play, drawableOf(a, R.id.iv_play));
		// After three seconds of idle time the label must read between 1 and 3 seconds, for
		// example "00:02/01:00", which allows for timer steps.
		idleFor(3000);
		String time = ((TextView) a.findViewById(R.id.tv_music_time_bottom)).getText().toString();
		assertTrue(time, time.matches("00:0[1-3]/01:00"));
		click(a.findViewById(R.id.iv_play));
		assertEquals(R.drawable.activity_yinyue_bottom_pause, drawableOf(a, R.id.iv_play));
	}

	@Test
	public void shareShowsTheServersTextAndLinkAndSendsNothing() throws Exception {
		// what MainActivity loads at start
		JSONObject share = post("AppApi/UserCenter/GetShare", null);
		// Data holds the share link and DataA the share text, and both are stored where the dialog
		// reads them.
		Common.ShareURL = share.getString("Data");
		Common.ShareText = share.getString("DataA");
		assertTrue(Common.ShareURL.startsWith(Common.HOST));
		final YinYueDetailActivity a = openTrack(1003);
		click(MusicSupport.row(list(a, R.id.pull_list_view_0), 0).findViewById(R.id.ll_fenxiang));
		assertTrue(latestDialog().isShowing());
		// With no share platform available, the dialog shows the app name, the text, the link and
		// a fallback line, joined by newlines; findText searches the dialog's views for exactly
		// that string.
		assertNotNull(findText(latestDialog().getWindow().getDecorView(),
				"美梦在线\n" + Common.ShareText + "\n" + Common.ShareURL + "\n\n没有可用的分享平台"));
	}
}
