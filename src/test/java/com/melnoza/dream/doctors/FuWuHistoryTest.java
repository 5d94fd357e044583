/*
 * Creates service orders directly through the orders endpoint, then checks how the service history
 * screen splits and shows them and follows the pay button to the order pay screen. order builds
 * the request from defaults and returns the order number from Data. OrderRulesTest reuses both
 * order and tab. tab finds a history page's fragment by the tag a FragmentPagerAdapter gives it,
 * so the pager must already have created that page.
 */
package com.melnoza.dream.doctors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.melnoza.dream.R;
import com.melnoza.dream.activity.MyFuWuHistoryActivity;
import com.melnoza.dream.activity.MyOrderPayActivity;
import com.melnoza.dream.entity.MyServerEntity;
import com.melnoza.dream.entity.UserEntity;

import org.junit.Test;

/** Job 54: service history and paying a pending service order. */
public class FuWuHistoryTest extends DoctorsTestCase {

	/**
	 * more is read in pairs, key then value, and each pair overrides or adds a field. An odd count
	 * throws ArrayIndexOutOfBoundsException on the last key. Both ID and doctorId carry the doctor
	 * id, and money defaults to 1.
	 */
	static String order(UserEntity user, int doctorId, String service, String... more) throws Exception {
		java.util.Map<String, String> p = params("ID", "" + doctorId, "doctorId", "" + doctorId, "userId", "" + user.getID(),
				"jectName", service, "payType", "支付宝", "money", "1");
		for (int i = 0; i < more.length; i += 2) {
			p.put(more[i], more[i + 1]);
		}
		return post("AppApi/Doctor/Orders", p).getString("Data");
	}

	static View tab(MyFuWuHistoryActivity a, int index) {
		// The page must already exist: a fragment not yet created leaves f null.
		Fragment f = a.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.yinyueViewPager + ":" + index);
		return f.getView();
	}

	@Test
	public void pendingOrdersListedAndOpenThePayScreen() throws Exception {
		UserEntity user = loginNewUser();
		order(user, 504, "私人医生");
		String number = order(user, 501, "线下预约", "times", "2030-02-03", "userName", "王五", "mobile", "13600002222",
				"summary", "多梦");

		MyFuWuHistoryActivity a = start(MyFuWuHistoryActivity.class);
		// The 私人医生 order lands on tab 0 and the 线下预约 order on tab 1, one row each, so the history
		// splits orders by service.
		ListView first = list(tab(a, 0));
		ListView second = list(tab(a, 1));
		waitRows(first, 1);
		waitRows(second, 1);
		assertEquals(1, first.getAdapter().getCount());
		assertEquals("刘明哲", text(row(first, 0), R.id.tv_activity_xinlizixun_name));
		// The amount shown is the service's price, ￥200.00, although the order was sent with money
		// 1.
		assertEquals("￥200.00", text(row(first, 0), R.id.tv_money));
		assertEquals(1, second.getAdapter().getCount());
		View r = row(second, 0);
		assertEquals("王思远", text(r, R.id.tv_activity_xinlizixun_name));
		assertEquals("主任医师", text(r, R.id.tv_activity_xinlizixun_zhiwei));
		assertEquals("￥400.00", text(r, R.id.tv_money));
		// A pending order shows the pay button and hides tv_tab.
		assertEquals(View.VISIBLE, r.findViewById(R.id.tv_qufukuan).getVisibility());
		assertEquals(View.GONE, r.findViewById(R.id.tv_tab).getVisibility());

		click(r.findViewById(R.id.tv_qufukuan));
		Intent next = nextStarted(a);
		assertEquals(MyOrderPayActivity.class.getName(), next.getComponent().getClassName());
		// The pay screen receives the row's MyServerEntity. Its number matches the one the server
		// returned when the order was made.
		assertEquals(number, ((MyServerEntity) next.getSerializableExtra("MyServer")).getNumber());

		MyOrderPayActivity pay = start(MyOrderPayActivity.class, next);
		View root = pay.getWindow().getDecorView();
		assertEquals("订单号：" + number, text(root, R.id.order));
		String content = text(root, R.id.content);
		// Only the start of the text up to the address prefix and the final summary line are
		// fixed, so the rest of the address may vary.
		assertTrue(content, content.startsWith("服务医师：王思远\n联系电话：13600002222\n服务项目：线下预约\n服务金额：￥400.00\n"
				+ "预约时间：2030-02-03\n预约地点：北京市朝阳区"));
		assertTrue(content, content.endsWith("\n预约内容：多梦"));
		assertEquals("应付金额：￥400.00", text(root, R.id.tv_all_money));
	}
}
