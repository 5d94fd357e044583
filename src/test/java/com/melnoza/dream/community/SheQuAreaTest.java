/*
 * Tests an area screen against the server. The list's row 0 is a header whose member and
 * today's-post counts must match the AreaUsers response, read through header. Joining and quitting
 * switch the header label, the sign-in button and the dock's publish button, and the server's
 * IsJiaRu and RCount are checked after each switch. A guest who taps join is sent to login.
 * Sharing a post opens a dialog built from the share settings, and a daily sign-in adds 5 points
 * once, on the server, in memory and in the stored user.
 */
package com.melnoza.dream.community;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.SheQuActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.TypeEntity;
import com.melnoza.dream.Backend;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;

/** Job 37: an area's header, joining and quitting, daily sign-in; sharing a post of the area (job 41). */
public class SheQuAreaTest extends CommunityCase {

	private static ListView list(SheQuActivity a) {
		return ((PullToRefreshListView) a.findViewById(R.id.pull_list_view_0)).getRefreshableView();
	}

	private static JSONObject header(int areaId, UserEntity user) throws Exception {
		// A null user is sent as an empty userId.
		return post("AppApi/Say/AreaUsers", params("areaId", areaId + "", "userId", user == null ? "" : user.getID() + "")).getJSONObject("Data");
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void joinAndQuitArea() throws Exception {
		Intent intent = areaIntent(1);
		int areaId = ((TypeEntity) intent.getSerializableExtra("area")).getID();
		SheQuActivity guest = start(SheQuActivity.class, intent);
		assertEquals("释梦社区", ((TextView) guest.findViewById(R.id.dock_center_tv)).getText().toString());
		View top = waitForRow(list(guest), 0, R.id.in, "加入");
		click(top.findViewById(R.id.in));
		// A guest who taps join is sent to the login screen.
		assertEquals(LoginActivity.class.getName(), nextStarted(guest).getComponent().getClassName());

		UserEntity user = loginNewUser();
		// A fresh post makes today's count at least 1.
		newPost(user, areaId, "today's topic");
		// The expected counts come from the server before the screen opens; with an RCount of 12,
		// the header must read "成员12".
		JSONObject before = header(areaId, user);
		SheQuActivity a = start(SheQuActivity.class, intent);
		top = waitForRow(list(a), 0, R.id.rensu, "成员" + before.getInt("RCount"));
		assertEquals("今日话题" + before.getInt("DaySayCount"), text(top, R.id.huati));
		assertTrue(before.getInt("DaySayCount") >= 1);
		assertEquals("释梦社区", text(top, R.id.name));
		// Not joined: neither the sign-in button nor the publish button shows.
		assertNotEquals(View.VISIBLE, top.findViewById(R.id.qiandao).getVisibility());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.dock_right_tv).getVisibility());

		// The share dialog builds its text from these Common statics, so they are set first.
		JSONObject share = post("AppApi/UserCenter/GetShare", null); // as MainActivity loads it
		Common.ShareURL = share.getString("Data");
		Common.ShareText = share.getString("DataA");
		View row = waitForRow(list(a), 1, R.id.discover_item_content_tv, "today's topic");
		click(row.findViewById(R.id.ll_fenxiang));
		assertTrue(latestDialog().isShowing());
		// With no sharing platform to offer, the dialog shows the title, text and link, then a
		// closing line saying so, and starts nothing.
		assertNotNull(findText(latestDialog().getWindow().getDecorView(),
				"美梦在线\n" + Common.ShareText + "\n" + Common.ShareURL + "\n\n没有可用的分享平台"));
		assertNull(nextStarted(a));
		latestDialog().dismiss();

		// Joining adds one member in the header, and the sign-in and publish buttons appear.
		click(top.findViewById(R.id.in));
		top = waitForRow(list(a), 0, R.id.in, "退出");
		assertEquals("成员" + (before.getInt("RCount") + 1), text(top, R.id.rensu));
		assertEquals(View.VISIBLE, top.findViewById(R.id.qiandao).getVisibility());
		assertEquals("签到", text(top, R.id.qiandao));
		assertEquals(View.VISIBLE, a.findViewById(R.id.dock_right_tv).getVisibility());
		assertEquals("发表", ((TextView) a.findViewById(R.id.dock_right_tv)).getText().toString());
		// The server agrees with the screen on both the joined flag and the member count.
		assertEquals(1, header(areaId, user).getInt("IsJiaRu"));
		assertEquals(before.getInt("RCount") + 1, header(areaId, user).getInt("RCount"));

		// Quitting brings back the count and the hidden buttons from before joining.
		click(top.findViewById(R.id.in));
		top = waitForRow(list(a), 0, R.id.in, "加入");
		assertEquals("成员" + before.getInt("RCount"), text(top, R.id.rensu));
		assertNotEquals(View.VISIBLE, top.findViewById(R.id.qiandao).getVisibility());
		assertNotEquals(View.VISIBLE, a.findViewById(R.id.dock_right_tv).getVisibility());
		assertEquals(0, header(areaId, user).getInt("IsJiaRu"));
	}

	@Test
	public void dailySignInAddsFivePointsOnce() throws Exception {
		UserEntity user = loginNewUser();
		Intent intent = areaIntent(0);
		int areaId = ((TypeEntity) intent.getSerializableExtra("area")).getID();
		// Only a joined user sees the sign-in button.
		post("AppApi/Say/AppendArea", params("userId", user.getID() + "", "areaId", areaId + ""));
		int points = Backend.points(user);
		// The logged-in user's cached points start equal to the server's.
		assertEquals(points, Integer.parseInt(user.getPoint()));

		SheQuActivity a = start(SheQuActivity.class, intent);
		View top = waitForRow(list(a), 0, R.id.qiandao, "签到");
		click(top.findViewById(R.id.qiandao));
		waitForRow(list(a), 0, R.id.qiandao, "已签到");
		// A first sign-in adds 5, for example 20 to 25, on the server, on Common.currUser and on
		// the user read back by UserEntity.toRead.
		assertEquals(points + 5, Backend.points(user));
		assertEquals(points + 5 + "", Common.currUser.getPoint());
		assertEquals(points + 5 + "", UserEntity.toRead().getPoint());
		// A reopened screen loads the signed-in state, and the button no longer takes taps.
		SheQuActivity reopened = start(SheQuActivity.class, intent);
		top = waitForRow(list(reopened), 0, R.id.qiandao, "已签到");
		assertFalse(top.findViewById(R.id.qiandao).isClickable());
	}
}
