package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.DianHuaYuYue1Activity;
import com.melnoza.dream.activity.DianHuaYuYue2Activity;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

/** Job 52: book a phone consultation; the billing stand-in answers unpaid. */
public class DianHuaYuYueTest extends DoctorsTestCase {

	@Test
	public void phoneBookingCreatesPendingOrder() throws Exception {
		final UserEntity user = loginNewUser();
		DianHuaYuYue1Activity one = start(DianHuaYuYue1Activity.class, serviceIntent(501, 3));
		View submit = findText(one.getWindow().getDecorView(), "下一步");
		click(submit);
		waitForToast("请输入您的姓名");
		type(one, R.id.name, "张三");
		click(submit);
		waitForToast("请输入您的手机号");
		type(one, R.id.phone, "13912345678");
		click(submit);
		waitForToast("请输入您的预约时间");
		pickDate(one, 2030, 0, 5);
		assertEquals("2030-01-05", text(one.getWindow().getDecorView(), R.id.time));
		type(one, R.id.summary, "入睡困难");
		click(submit);
		Intent next = nextStarted(one);
		assertEquals(DianHuaYuYue2Activity.class.getName(), next.getComponent().getClassName());

		final DianHuaYuYue2Activity two = start(DianHuaYuYue2Activity.class, next);
		assertEquals("￥150.00", text(two.getWindow().getDecorView(), R.id.money));
		View pay = findText(two.getWindow().getDecorView(), "提交");
		click(pay);
		waitForToast("请输入预约时长");
		type(two, R.id.timeLong, "30");
		click(pay);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return myServer(user, 1).length() == 1
						&& two.findViewById(R.id.common_progressbar).getVisibility() == View.GONE;
			}
		});
		idleFor(500);
		JSONObject order = myServer(user, 1).getJSONObject(0);
		assertEquals("电话预约", order.getString("Servers"));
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
