/*
 * Tests My Music against the backend: each test logs in a new user, buys two tracks with points,
 * opens the screen and waits for both rows. It then plays a row, which shows the bottom bar, and
 * deletes a row through the swipe menu and its confirm dialog. Touches are sent to the list by
 * hand, and the delete item is found by its content description. MusicSupport.audioPlays must run
 * before the screen starts, so that the players the screen creates get a one-minute track.
 */
package com.melnoza.dream.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.MyMusicActivity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshDeleteListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** My Music: the bought tracks, playing one, deleting one with the swipe menu. */
public class MyMusicTest extends AppTestCase {

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are the same instant and the meta state is 0; one event per
		// call is enough for the swipe menu's down, move and up.
		long t = SystemClock.uptimeMillis();
		MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
		v.dispatchTouchEvent(e);
		// The event came from the shared pool through obtain, so it goes back once dispatch
		// returns.
		e.recycle();
	}

	private static ArrayList<View> withDescription(View root, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// The search matches content descriptions, not shown text, so a menu item with no text can
		// still be found.
		root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		return found;
	}

	/** Buys 海边的夜 and 午后的微风 for u, opens My Music and waits for both rows. */
	private MyMusicActivity openWithTwoTracks(UserEntity u) throws Exception {
		MusicSupport.buyWithPoints(u, "1004");
		MusicSupport.buyWithPoints(u, "1001");
		// This runs before start, because only players created after it pick up the 60000 ms track
		// and the 50 ms prepare delay.
		MusicSupport.audioPlays();
		MyMusicActivity a = start(MyMusicActivity.class);
		SwipeMenuListView list = listOf(a);
		// The rows exist only after the screen's request returns, so the count is polled rather
		// than read once.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		return a;
	}

	private static SwipeMenuListView listOf(MyMusicActivity a) {
		// The activity holds a pull-to-refresh wrapper; the swipe menu list is its inner
		// refreshable view.
		return (SwipeMenuListView) ((PullToRefreshDeleteListView) a.findViewById(R.id.pull_list_view_0)).getRefreshableView();
	}

	/** Swipes the row leftward so that its menu shows. */
	private static void swipeLeft(SwipeMenuListView list, View row) {
		// getTop is relative to the list, so y is the row's centre in list coordinates; the finger
		// moves from 20 px inside the right edge to the middle.
		float y = row.getTop() + row.getHeight() / 2f;
		touch(list, MotionEvent.ACTION_DOWN, list.getWidth() - 20, y);
		touch(list, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y);
		touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2f, y);
	}

	@Test
	public void boughtTracksAreListedPlayedAndDeleted() throws Exception {
		UserEntity u = loginNewUser();
		final MyMusicActivity a = openWithTwoTracks(u);
		final SwipeMenuListView list = listOf(a);
		assertEquals("我的音乐", ((TextView) a.findViewById(R.id.dock_center_tv)).getText().toString());
		assertEquals("海边的夜", ((TextView) MusicSupport.row(list, 0).findViewById(R.id.tv_music_name)).getText().toString());

		// a tap plays the track in the bottom bar
		list.performItemClick(MusicSupport.row(list, 1), 1, 1);
		// 100 ms of clock passes the 50 ms prepare delay, so the player is prepared before the bar
		// is checked.
		idleFor(100);
		waitFor(() -> a.findViewById(R.id.bottom).getVisibility() == View.VISIBLE);
		assertEquals("午后的微风", ((TextView) a.findViewById(R.id.tv_music_name_bottom)).getText().toString());
		idleFor(2000);
		String time = ((TextView) a.findViewById(R.id.tv_music_time_bottom)).getText().toString();
		// After 2000 ms of a 60000 ms track, the bar reads 00:01 or 00:02 over 01:00, which allows
		// for rounding and queue timing.
		assertTrue(time, time.matches("00:0[1-2]/01:00"));

		// swipe the playing row, 删除, confirm: gone here and on the server, the player stops
		idleFor(100);
		// Child 1 is the playing 午后的微风, because the list is still at the top and its children
		// follow adapter positions.
		View row = list.getChildAt(1);
		swipeLeft(list, row);
		ArrayList<View> delete = withDescription(row, "删除");
		assertEquals(1, delete.size());
		click(delete.get(0));
		assertEquals("确定要删除音乐吗？", ((TextView) latestDialog().findViewById(R.id.alert_dialog_title)).getText().toString());
		click(latestDialog().findViewById(R.id.alert_dialog_queding));
		// The bar is hidden as soon as the dialog is confirmed, before the list has shrunk to one
		// row.
		assertEquals(View.GONE, a.findViewById(R.id.bottom).getVisibility());
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(Arrays.asList("海边的夜"), MusicSupport.myMusic(u));
	}

	@Test
	public void deletingARowAboveThePlayingOneKeepsTheBarOnThePlayingRow() throws Exception {
		UserEntity u = loginNewUser();
		final MyMusicActivity a = openWithTwoTracks(u);
		final SwipeMenuListView list = listOf(a);
		list.performItemClick(MusicSupport.row(list, 1), 1, 1);
		idleFor(100);
		waitFor(() -> a.findViewById(R.id.bottom).getVisibility() == View.VISIBLE);

		// delete 海边的夜 above the playing 午后的微风; the bar's button then pauses 午后的微风
		idleFor(100);
		// Child 0 is 海边的夜, one row above the playing track, so the playing row's position drops
		// from 1 to 0.
		View row = list.getChildAt(0);
		swipeLeft(list, row);
		click(withDescription(row, "删除").get(0));
		click(latestDialog().findViewById(R.id.alert_dialog_queding));
		waitFor(() -> list.getAdapter().getCount() == 1);
		click(a.findViewById(R.id.bottom).findViewById(R.id.iv_play));
		ImageView icon = (ImageView) MusicSupport.row(list, 0).findViewById(R.id.iv_play);
		// The icon's state is read from the drawable resource it was created from, on the row that
		// now sits at position 0.
		assertEquals(R.drawable.activity_yinyue_top_pause, shadowOf(icon.getDrawable()).getCreatedFromResId());
	}
}
