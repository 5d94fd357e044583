/*
 * Buys a 图文咨询 consultation from doctor 501 with the shadowed payment reporting no success. It then
 * checks the screen and the stored order. The buyer count is read before and after, because an
 * unpaid order must not raise it.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.ZiXunActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 51: buy an online consultation; the billing stand-in answers unpaid. */
public class ZiXunTest extends DoctorsTestCase {

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void consultationOrderStaysPending() throws Exception {
		// false makes the shadowed payment report no success, and it must be set before the tap.
		PayTaskSpy.reset(false);
		final UserEntity user = loginNewUser();
		int bought = doctor(501, null).getJSONArray("DataA").getJSONObject(0).getInt("YyCount");
		final ZiXunActivity a = start(ZiXunActivity.class, serviceIntent(501, 1));
		assertEquals("图文咨询", text(a.getWindow().getDecorView(), R.id.dock_center_tv));
		// Price and buyer count come from service 0 of doctor 501, e.g. 7人已购买 when YyCount is 7.
		assertEquals("￥50.00", text(a.getWindow().getDecorView(), R.id.tv_money));
		assertEquals(bought + "人已购买", text(a.getWindow().getDecorView(), R.id.tv_count));
		assertEquals("￥50.00/次", text(a.getWindow().getDecorView(), R.id.bottom_money));

		click(a.findViewById(R.id.tv_bottom_goumai));
		PayTaskSpy.waitAnswered(1);
		// Once the payment has answered, the progress bar is hidden, the screen stays open and the
		// order remains at Status 0 for 50.00.
		assertEquals("no payment reported", View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		assertFalse(a.isFinishing());
		JSONObject order = myServer(user, 1).getJSONObject(0);
		assertEquals("图文咨询", order.getString("Servers"));
		assertEquals("王思远", order.getString("Name"));
		assertEquals("50.00", order.getString("Money"));
		assertEquals(0, order.getInt("Status"));
		assertEquals("1", Common.currUser.getGroupId());
		assertEquals(bought, doctor(501, null).getJSONArray("DataA").getJSONObject(0).getInt("YyCount"));
	}
}
