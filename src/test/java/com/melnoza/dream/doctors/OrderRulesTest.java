/*
 * Checks the server's validation and pricing of service orders through direct posts, then the two
 * app paths that pay an order with PayTaskSpy shadowing the payment, then the screens' refusals.
 * Those refusals cover a missing login, an unknown doctor and WeChat pay. bought reads a service's
 * YyCount from the public doctor lookup, so the buyer count can be compared before and after
 * payment. Orders are created with FuWuHistoryTest.order and reached through the history's tabs
 * with FuWuHistoryTest.tab. PayTaskSpy.reset is called before any screen starts, because its
 * argument decides whether the payment reports success.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.DianHuaYuYue2Activity;
import com.melnoza.dream.activity.DianHuaYuYue3Activity;
import com.melnoza.dream.activity.DoctorDetailActivity;
import com.melnoza.dream.activity.LoginActivity;
import com.melnoza.dream.activity.MyFuWuHistoryActivity;
import com.melnoza.dream.activity.MyOrderPayActivity;
import com.melnoza.dream.activity.ZiXunActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.DianHuaYuYueEntity;
import com.melnoza.dream.entity.UserEntity;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The service-order rules on the server, the payment paths and the screens' error paths. */
public class OrderRulesTest extends DoctorsTestCase {

	/**
	 * service indexes the DataA array. Index 1 is the 私人医生 service whose count is checked after
	 * payment below.
	 */
	private static int bought(int doctorId, int service) throws Exception {
		return doctor(doctorId, null).getJSONArray("DataA").getJSONObject(service).getInt("YyCount");
	}

	@Test
	public void serverRefusesBadOrdersAndPricesThemItself() throws Exception {
		UserEntity user = loginNewUser();
		String u = "" + user.getID();
		// Each refused request is answered with a message in Msg. The first targets doctor 502,
		// whose 线下预约 service is not open.
		JSONObject closed = post("AppApi/Doctor/Orders", params("ID", "502", "doctorId", "502", "userId", u, "jectName", "线下预约",
				"payType", "支付宝", "money", "350.00", "times", "2030-01-01", "userName", "a", "mobile", "1"));
		assertEquals("该服务暂未开通", closed.getString("Msg"));
		assertEquals("请选择支付方式", post("AppApi/Doctor/Orders", params("doctorId", "501", "userId", u, "jectName", "图文咨询",
				"payType", "", "money", "50")).getString("Msg"));
		// A negative userId is refused with Status n, and no message is checked.
		assertEquals("n", post("AppApi/Doctor/Orders", params("doctorId", "501", "userId", "-5", "jectName", "图文咨询",
				"payType", "支付宝", "money", "50")).getString("Status"));
		assertEquals("请输入预约时长", post("AppApi/Doctor/Orders", params("doctorId", "501", "userId", u, "jectName", "电话预约",
				"payType", "支付宝", "money", "150", "times", "2030-01-01", "userName", "a", "mobile", "1")).getString("Msg"));
		assertEquals("请输入您的预约时间", post("AppApi/Doctor/Orders", params("doctorId", "501", "userId", u, "jectName", "线下预约",
				"payType", "支付宝", "money", "400", "userName", "a", "mobile", "1")).getString("Msg"));
		// None of the refused posts may leave an order in either myServer list.
		assertEquals(0, myServer(user, 1).length() + myServer(user, 2).length());

		// the price is the service's, not what the client sends; paying counts one more buyer, once
		int before = bought(501, 1);
		// money 0.01 is sent, yet the stored order costs 300.00, the service's price, and starts
		// at Status 0, unpaid.
		String number = FuWuHistoryTest.order(user, 501, "私人医生", "money", "0.01");
		JSONObject order = myServer(user, 1).getJSONObject(0);
		assertEquals("300.00", order.getString("Money"));
		assertEquals(0, order.getInt("Status"));
		// IsPaySuccess is posted twice for the same number. Both answer y, but the buyer count
		// rises only once, e.g. from 7 to 8, not 9.
		assertEquals("y", post("AppApi/Doctor/IsPaySuccess", params("number", number)).getString("Status"));
		assertEquals("y", post("AppApi/Doctor/IsPaySuccess", params("number", number)).getString("Status"));
		assertEquals(1, myServer(user, 1).getJSONObject(0).getInt("Status"));
		assertEquals(before + 1, bought(501, 1));
		// An unknown order number answers n.
		assertEquals("n", post("AppApi/Doctor/IsPaySuccess", params("number", "nope")).getString("Status"));
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void paidBookingAndPaidPendingOrder() throws Exception {
		// true makes the shadowed payment report success, so submitting ends with the 购买成功 toast.
		PayTaskSpy.reset(true);
		final UserEntity user = loginNewUser();
		DianHuaYuYueEntity e = new DianHuaYuYueEntity();
		e.setDoctorId(501);
		e.setUserName("赵六");
		e.setPhone("13500003333");
		e.setAddDate("2030-03-04");
		e.setSummary("");
		e.setMoney("150.00");
		// The entity carries the doctor, contact, date and price that the next screens show.
		// timeLong is filled in before 提交, since the server refuses a 电话预约 order without a
		// duration.
		final DianHuaYuYue2Activity two = start(DianHuaYuYue2Activity.class, new Intent().putExtra("DianHuaYuYueEntity", e));
		type(two, R.id.timeLong, "45");
		click(findText(two.getWindow().getDecorView(), "提交"));
		waitForToast("购买成功");
		Intent three = nextStarted(two);
		assertEquals(DianHuaYuYue3Activity.class.getName(), three.getComponent().getClassName());
		DianHuaYuYue3Activity done = start(DianHuaYuYue3Activity.class, three);
		assertEquals("￥150.00", text(done.getWindow().getDecorView(), R.id.money));
		assertEquals("2030-03-04", text(done.getWindow().getDecorView(), R.id.time));
		// The paid booking is stored with Status 1.
		assertEquals(1, myServer(user, 1).getJSONObject(0).getInt("Status"));

		// a pending order paid from the service history
		FuWuHistoryTest.order(user, 504, "图文咨询");
		MyFuWuHistoryActivity history = start(MyFuWuHistoryActivity.class);
		// The history now holds two rows, the paid booking and the new pending order. Row 0 must
		// be the pending one, since its pay button is tapped.
		waitRows(list(FuWuHistoryTest.tab(history, 0)), 2);
		click(row(list(FuWuHistoryTest.tab(history, 0)), 0).findViewById(R.id.tv_qufukuan));
		final MyOrderPayActivity pay = start(MyOrderPayActivity.class, nextStarted(history));
		click(pay.findViewById(R.id.rl_zhifubao));
		// Choosing Alipay shows its check mark. Without a chosen method, 立即支付 only toasts 请选择支付方式,
		// as the last test shows.
		assertEquals(View.VISIBLE, pay.findViewById(R.id.iv_zhifubao_right).getVisibility());
		click(findText(pay.getWindow().getDecorView(), "立即支付"));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pay.isFinishing();
			}
		});
		assertEquals("购买成功", ShadowToast.getTextOfLatestToast());
		// A paid order ends with the success toast, result code 111 and the screen finishing.
		assertEquals(111, shadowOf(pay).getResultCode());
		assertEquals(1, myServer(user, 1).getJSONObject(0).getInt("Status"));
		assertEquals("1", Common.currUser.getGroupId());
	}

	@Test
	public void screensRefuseWithoutLoginOrDoctor() throws Exception {
		// serviceIntent(501, 2) opens the 私人医生 service. Before any login in this test, buying
		// starts LoginActivity.
		Intent zixun = serviceIntent(501, 2);
		ZiXunActivity a = start(ZiXunActivity.class, zixun);
		assertEquals("私人医生", text(a.getWindow().getDecorView(), R.id.dock_center_tv));
		click(a.findViewById(R.id.tv_bottom_goumai));
		assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());

		// An id with no doctor brings the 该医生不存在 toast.
		start(DoctorDetailActivity.class, new Intent().putExtra("ID", 9999));
		waitForToast("该医生不存在");

		// WeChat is not installed: the pay screen refuses it
		UserEntity user = loginNewUser();
		FuWuHistoryTest.order(user, 503, "图文咨询");
		MyFuWuHistoryActivity history = start(MyFuWuHistoryActivity.class);
		waitRows(list(FuWuHistoryTest.tab(history, 0)), 1);
		click(row(list(FuWuHistoryTest.tab(history, 0)), 0).findViewById(R.id.tv_qufukuan));
		MyOrderPayActivity pay = start(MyOrderPayActivity.class, nextStarted(history));
		// Picking WeChat toasts and leaves its check mark hidden, so no method is chosen and 立即支付
		// refuses.
		click(pay.findViewById(R.id.rl_weixin));
		waitForToast("目前您的微信版本过低或未安装微信，需要安装微信才能使用");
		assertEquals(View.GONE, pay.findViewById(R.id.iv_weixin_right).getVisibility());
		click(findText(pay.getWindow().getDecorView(), "立即支付"));
		waitForToast("请选择支付方式");
	}
}
