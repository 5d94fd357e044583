/*
 * Drives the doctor detail and My follows screens against the backend for doctor 503. It checks
 * that following raises the fan count by one, that unfollowing from either screen brings it back,
 * and that a tap while logged out opens the login screen instead. fans reads the count from the
 * server on each call, so the screen's figure and the server's are compared after every step. All
 * steps share one freshly logged-in user and must run in this order, since the My follows part
 * expects the doctor already followed.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.MyGuanZhuActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.junit.Test;

/** Job 50: follow and unfollow a doctor, and My follows. */
public class FollowTest extends DoctorsTestCase {

	/**
	 * Reads FsSum from the doctor lookup made without a user, so the figure is the server's count
	 * and not what the screen shows.
	 */
	private static int fans(int doctorId) throws Exception {
		return doctor(doctorId, null).getJSONObject("Data").getInt("FsSum");
	}

	@Test
	public void followUnfollowAndMyFollows() throws Exception {
		final UserEntity user = loginNewUser();
		int fans = fans(503);
		DoctorDetailActivity a = start(DoctorDetailActivity.class, new Intent().putExtra("ID", 503));
		ListView lv = list(a);
		waitRows(lv, 1);
		View top = row(lv, 0);
		// The baseline is taken from the server before the screen loads, and the header row must
		// show the same figure, e.g. 粉丝12 when FsSum is 12.
		waitText(top, R.id.tv_doctor_detail_fans, "粉丝" + fans);

		click(top.findViewById(R.id.tv_doctor_detail_attr));
		waitText(top, R.id.tv_doctor_detail_attr, "取消关注");
		assertEquals("粉丝" + (fans + 1), text(top, R.id.tv_doctor_detail_fans));
		// With the user passed, the lookup's PageTotal is expected to be 1 while this user follows
		// the doctor and 0 otherwise.
		assertEquals(1, doctor(503, user).getInt("PageTotal"));
		assertEquals(fans + 1, fans(503));

		click(top.findViewById(R.id.tv_doctor_detail_attr));
		waitText(top, R.id.tv_doctor_detail_attr, "+关注");
		assertEquals("粉丝" + fans, text(top, R.id.tv_doctor_detail_fans));
		assertEquals(0, doctor(503, user).getInt("PageTotal"));

		// Following again is needed here: the My follows checks below expect this doctor as the
		// single row.
		click(top.findViewById(R.id.tv_doctor_detail_attr));
		waitText(top, R.id.tv_doctor_detail_attr, "取消关注");

		// My follows lists the doctor and unfollows it
		final MyGuanZhuActivity my = start(MyGuanZhuActivity.class);
		ListView follows = list(my);
		waitRows(follows, 1);
		View r = row(follows, 0);
		assertEquals("张雨桐", text(r, R.id.tv_activity_xinlizixun_name));
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_quxiaoguanzhu).getVisibility());
		click(r.findViewById(R.id.tv_quxiaoguanzhu));
		// Unfollowing empties the list and brings in the no-content image, so the wait keys on
		// that image instead of a fixed delay.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return my.findViewById(R.id.iv_nocontent).getVisibility() == View.VISIBLE;
			}
		});
		assertEquals(0, follows.getAdapter().getCount());
		assertEquals(0, doctor(503, user).getInt("PageTotal"));
		assertEquals(fans, fans(503));

		// logged out, following leads to login
		Common.currUser = null;
		DoctorDetailActivity b = start(DoctorDetailActivity.class, new Intent().putExtra("ID", 503));
		waitRows(list(b), 1);
		View top2 = row(list(b), 0);
		waitText(top2, R.id.tv_doctor_detail_name, "张雨桐");
		click(top2.findViewById(R.id.tv_doctor_detail_attr));
		// With no current user, the follow tap only starts LoginActivity and the server count
		// stays at the baseline.
		assertEquals(LoginActivity.class.getName(), nextStarted(b).getComponent().getClassName());
		assertEquals(fans, fans(503));
	}
}
