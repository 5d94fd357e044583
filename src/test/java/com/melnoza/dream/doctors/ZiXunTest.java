package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.ZiXunActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 51: buy an online consultation; the billing stand-in answers unpaid. */
public class ZiXunTest extends DoctorsTestCase {

	@Test
	public void consultationOrderStaysPending() throws Exception {
		final UserEntity user = loginNewUser();
		int bought = doctor(501, null).getJSONArray("DataA").getJSONObject(0).getInt("YyCount");
		final ZiXunActivity a = start(ZiXunActivity.class, serviceIntent(501, 1));
		assertEquals("图文咨询", text(a.getWindow().getDecorView(), R.id.dock_center_tv));
		assertEquals("￥50.00", text(a.getWindow().getDecorView(), R.id.tv_money));
		assertEquals(bought + "人已购买", text(a.getWindow().getDecorView(), R.id.tv_count));
		assertEquals("￥50.00/次", text(a.getWindow().getDecorView(), R.id.bottom_money));

		click(a.findViewById(R.id.tv_bottom_goumai));
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return myServer(user, 1).length() == 1;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.findViewById(R.id.common_progressbar).getVisibility() == View.GONE;
			}
		});
		idleFor(500);
		JSONObject order = myServer(user, 1).getJSONObject(0);
		assertEquals("图文咨询", order.getString("Servers"));
		assertEquals("王思远", order.getString("Name"));
		assertEquals("50.00", order.getString("Money"));
		assertEquals(0, order.getInt("Status"));
		assertEquals("1", Common.currUser.getGroupId());
		assertEquals(bought, doctor(501, null).getJSONArray("DataA").getJSONObject(0).getInt("YyCount"));
	}
}
