/*
 * Walks an offline booking for doctor 503 through both booking screens with WeChat chosen, then
 * reads the created order back from the server. The payment does not complete the flow, so the
 * order must stay unpaid at Status 0 and no next screen may start.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.XianXiaYuYue1Activity;
import com.melnoza.dream.activity.XianXiaYuYue2Activity;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** Job 53: book an offline appointment through XianXiaYuYue1Activity; the billing stand-in answers unpaid. */
public class XianXiaYuYueTest extends DoctorsTestCase {

	@Test
	public void offlineBookingCreatesPendingOrder() throws Exception {
		final UserEntity user = loginNewUser();
		XianXiaYuYue1Activity one = start(XianXiaYuYue1Activity.class, serviceIntent(503, 4));
		assertEquals("线下预约", text(one.getWindow().getDecorView(), R.id.dock_center_tv));
		// stepOne fills in name, phone and date and returns the intent it starts. Month 11 comes
		// out as 2031-12-24, so months count from zero as in java.util.Calendar.
		Intent next = stepOne(one, "李四", "13700001111", 2031, 11, 24);
		assertEquals(XianXiaYuYue2Activity.class.getName(), next.getComponent().getClassName());

		final XianXiaYuYue2Activity two = start(XianXiaYuYue2Activity.class, next);
		// The price comes from the service: ￥300.00 for this doctor's 线下预约.
		assertEquals("￥300.00", text(two.getWindow().getDecorView(), R.id.money));
		click(two.findViewById(R.id.ll_bottom_zhifu));
		click(two.findViewById(R.id.weixin));
		assertEquals("微信", text(two.getWindow().getDecorView(), R.id.tv_payType));
		click(findText(two.getWindow().getDecorView(), "提交"));
		// The wait needs both the order on the server and the progress bar hidden. idleFor(500)
		// then lets any delayed step run before nextStarted is checked.
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return myServer(user, 2).length() == 1
						&& two.findViewById(R.id.common_progressbar).getVisibility() == View.GONE;
			}
		});
		idleFor(500);
		JSONObject order = myServer(user, 2).getJSONObject(0);
		assertEquals("线下预约", order.getString("Servers"));
		assertEquals("张雨桐", order.getString("Name"));
		assertEquals("2031-12-24", order.getString("TepTime"));
		assertEquals("13700001111", order.getString("ExpMobile"));
		assertEquals("李四", order.getString("UserName"));
		// No summary was entered, so OrderSummary is empty.
		assertEquals("", order.getString("OrderSummary"));
		assertEquals("300.00", order.getString("Money"));
		assertEquals("微信", order.getString("PayType"));
		assertEquals(0, order.getInt("Status"));
		// The offline order is listed only in myServer(user, 2), not in list 1.
		assertEquals(0, myServer(user, 1).length());
		assertEquals(null, nextStarted(two));
	}
}
