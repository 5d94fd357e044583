/*
 * Books a phone consultation through doctor 501's third service tile. stepOne fills step one field
 * by field, picking 5 January 2030 with a 0-based month. Step two refuses a missing duration, then
 * pays while PayTaskSpy shadows the payment task. Once one answer is seen, the progress bar must
 * be hidden, the order must exist on the server with status 0 and its fields as entered, and no
 * screen is started.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.DianHuaYuYue1Activity;
import com.melnoza.dream.activity.DianHuaYuYue2Activity;
import com.melnoza.dream.entity.UserEntity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job 52: book a phone consultation; the billing stand-in answers unpaid. */
public class DianHuaYuYueTest extends DoctorsTestCase {

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void phoneBookingCreatesPendingOrder() throws Exception {
		PayTaskSpy.reset(false);
		final UserEntity user = loginNewUser();
		DianHuaYuYue1Activity one = start(DianHuaYuYue1Activity.class, serviceIntent(501, 3));
		type(one, R.id.summary, "入睡困难");
		Intent next = stepOne(one, "张三", "13912345678", 2030, 0, 5);
		// Month 0 is January, so the field reads "2030-01-05".
		assertEquals("2030-01-05", text(one.getWindow().getDecorView(), R.id.time));
		assertEquals(DianHuaYuYue2Activity.class.getName(), next.getComponent().getClassName());

		final DianHuaYuYue2Activity two = start(DianHuaYuYue2Activity.class, next);
		assertEquals("￥150.00", text(two.getWindow().getDecorView(), R.id.money));
		View pay = findText(two.getWindow().getDecorView(), "提交");
		click(pay);
		waitForToast("请输入预约时长");
		type(two, R.id.timeLong, "30");
		click(pay);
		// Blocks until the shadowed payment task has answered once.
		PayTaskSpy.waitAnswered(1);
		assertEquals("no payment reported", View.GONE, two.findViewById(R.id.common_progressbar).getVisibility());
		JSONObject order = myServer(user, 1).getJSONObject(0);
		assertEquals("电话预约", order.getString("Servers"));
		// The server stores the date and the duration together in one field.
		assertEquals("2030-01-05 时长：30", order.getString("TepTime"));
		assertEquals("13912345678", order.getString("ExpMobile"));
		assertEquals("张三", order.getString("UserName"));
		assertEquals("入睡困难", order.getString("OrderSummary"));
		assertEquals("150.00", order.getString("Money"));
		assertEquals("支付宝", order.getString("PayType"));
		assertEquals(0, order.getInt("Status"));
		assertEquals(null, nextStarted(two));
	}
}
