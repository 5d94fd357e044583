/*
 * Tests following doctors. toggle calls AttentionOperat, which both follows and unfollows a doctor
 * for a user, and mine reads the first 10 of a user's follows. The server keeps follows per user,
 * lists them newest first, and answers Status "n" for a record already deleted, an unknown doctor
 * and an empty list. My follows shows its empty view with no rows, removes both rows when both are
 * unfollowed in quick succession, and drops a row when the doctor is unfollowed from the detail
 * screen it opened.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.MyGuanZhuActivity;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Follow rules on the server, My follows' empty view, and unfollowing from a doctor opened from My follows. */
public class FollowRulesTest extends DoctorsTestCase {

	/**
	 * The same call follows or unfollows: toggling a pair twice undoes it. AttrType 1 is the
	 * doctor kind.
	 */
	private static JSONObject toggle(UserEntity u, int doctorId) throws Exception {
		return post("AppApi/AppAttention/AttentionOperat", params("UserId", "" + u.getID(), "AttrId", "" + doctorId, "AttrType", "1"));
	}

	private static JSONObject mine(UserEntity u) throws Exception {
		return post("AppApi/AppAttention/GetMyAttention", params("userId", "" + u.getID(), "Types", "1", "pageIndex", "1", "pageSize", "10"));
	}

	@Test
	public void followsArePerUser() throws Exception {
		UserEntity b = loginNewUser();
		UserEntity a = loginNewUser();
		toggle(a, 506);
		// a already follows 506, yet b's PageTotal stays 0: the value depends only on b's own
		// follow.
		assertEquals(0, doctor(506, b).getInt("PageTotal"));
		toggle(b, 506);
		toggle(a, 507);
		JSONArray list = mine(a).getJSONArray("Data");
		assertEquals(2, list.length());
		// Newest first: 507 was followed last.
		assertEquals(507, list.getJSONObject(0).getInt("ExpertId"));
		assertEquals(506, list.getJSONObject(1).getInt("ExpertId"));
		int record = list.getJSONObject(1).getInt("Id");
		post("AppApi/AppAttention/Delete", params("id", "" + record));
		// Deleting a's follow record leaves b's follow counted.
		assertEquals(1, doctor(506, b).getInt("PageTotal"));
		// A second delete of the same record answers "n".
		assertEquals("n", post("AppApi/AppAttention/Delete", params("id", "" + record)).getString("Status"));
		assertEquals("n", toggle(a, 9999).getString("Status"));
		// A second toggle unfollows, leaving b with an empty list, which answers "n".
		toggle(b, 506);
		assertEquals("n", mine(b).getString("Status"));
	}

	@Test
	public void unfollowingTwoRowsQuicklyRemovesBoth() throws Exception {
		UserEntity u = loginNewUser();
		toggle(u, 506);
		toggle(u, 507);
		final MyGuanZhuActivity my = start(MyGuanZhuActivity.class);
		ListView lv = list(my);
		waitRows(lv, 2);
		// Both taps run without waiting in between, and row 1 is fetched before row 0 is removed.
		row(lv, 0).findViewById(R.id.tv_quxiaoguanzhu).performClick();
		row(lv, 1).findViewById(R.id.tv_quxiaoguanzhu).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return my.findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals("n", mine(u).getString("Status"));
	}

	@Test
	public void unfollowInDetailDropsTheRowAndEmptyShowsNoContent() throws Exception {
		UserEntity u = loginNewUser();
		// A new user follows no one, so the empty view shows.
		final MyGuanZhuActivity empty = start(MyGuanZhuActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return empty.findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE;
			}
		});

		toggle(u, 508);
		final MyGuanZhuActivity my = start(MyGuanZhuActivity.class);
		ListView lv = list(my);
		waitRows(lv, 1);
		click(row(lv, 0));
		Intent open = nextStarted(my);
		// The tapped row opens the doctor's detail with the doctor's ID.
		assertEquals(508, open.getIntExtra("ID", -1));
		DoctorDetailActivity d = start(DoctorDetailActivity.class, open);
		waitRows(list(d), 1);
		View top = row(list(d), 0);
		// The followed state must load before the tap, or the tap would follow instead.
		waitText(top, R.id.tv_doctor_detail_attr, "取消关注");
		click(top.findViewById(R.id.tv_doctor_detail_attr));
		waitText(top, R.id.tv_doctor_detail_attr, "+关注");
		// Leaving through the left button sets result 100, which is handed back to My follows by
		// hand.
		d.clickLeft(null);
		assertEquals(100, shadowOf(d).getResultCode());
		shadowOf(my).receiveResult(open, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
		// Gives the list time to reload; the unfollowed doctor was the only row, so the empty view
		// returns.
		idleFor(20);
		assertEquals(0, lv.getAdapter().getCount());
		assertEquals(View.VISIBLE, my.findViewById(R.id.iv_nocontent).getVisibility());
	}
}
