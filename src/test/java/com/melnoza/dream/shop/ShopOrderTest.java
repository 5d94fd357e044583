/*
 * Drives the shop's order screen under Robolectric against the backend that AppTestCase posts to.
 * One test confirms receipt of a shipped order and watches it move from the first tab's list to
 * the third. The other pays a freshly placed unpaid order from the second tab through the payment
 * screen. Each test logs in a new user, so the lists hold only that user's orders, and each UI
 * step is checked again on the server through ShopHelp.orders.
 */
package com.melnoza.dream.shop;

import static com.melnoza.dream.shop.ShopHelp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.MyShangChengOrderPaymentActivity;
import com.melnoza.dream.activity.ShangChengOrderActivity;
import com.melnoza.dream.entity.OrderShangChengEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshExpandableListView;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 34 and 35: the order tabs, confirming receipt, paying an unpaid order later. */
public class ShopOrderTest extends AppTestCase {

	/**
	 * Unwraps the pull-to-refresh wrapper found by id to the ExpandableListView it holds; the cast
	 * fails if id names another kind of view.
	 */
	private static ExpandableListView list(ShangChengOrderActivity a, int id) {
		return (ExpandableListView) ((PullToRefreshExpandableListView) a.findViewById(id)).getRefreshableView();
	}

	/**
	 * Lays the activity out first because getChildAt only returns rows that exist after a layout
	 * pass and gives null for a freshly filled adapter. group is a visible child index, not an
	 * adapter position, so it matches only while the list is unscrolled.
	 */
	private static String groupText(ShangChengOrderActivity a, int listId, int group, int id) {
		ShopHelp.layout(a);
		return ((TextView) list(a, listId).getChildAt(group).findViewById(id)).getText().toString();
	}

	/** An unpaid order of goods 104 x3, placed as the checkout places it. */
	static String placeUnpaidOrder(int userId) throws Exception {
		// The address is saved as non-default and its id goes into shopAId; the payment screen
		// later shows its name as the receiver.
		int address = ShopHelp.saveAddress(userId, "赵六", "13512345678", false);
		// goodJson holds one shop group with goods 104 times 3 and an SMsg of the literal text
		// null; 117.0 is the amount the payment screen is later asserted to show. Data in the
		// reply is the new order number.
		return post("AppApi/ShopCenter/GoodsOrder", params("userId", userId + "", "shopAId", address + "", "OrderType", "1",
				"total", "117.0", "payType", "微信", "goodJson", "[{\"SId\":2,\"SMsg\":\"null\",\"GItem\":[{\"GId\":104,\"GSum\":3}]}]"))
				.getString("Data");
	}

	@Test
	public void confirmReceiptOfAShippedOrder() throws Exception {
		UserEntity user = loginNewUser();
		// A new user already has an order in list status 1 (paid); its number is what the first
		// tab is expected to show.
		final String shipped = ShopHelp.orders(user.getID(), 1).getJSONObject(0).getString("Nunmber");
		final ShangChengOrderActivity a = start(ShangChengOrderActivity.class);
		final ExpandableListView tab0 = list(a, R.id.pull_list_view_0);
		// The adapter is set only after loading, so the wait checks for null before reading its
		// group count.
		waitFor(() -> tab0.getExpandableListAdapter() != null && tab0.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("订单号：" + shipped, groupText(a, R.id.pull_list_view_0, 0, R.id.orderNum));
		// Read after groupText has run the layout, so the child row exists.
		TextView submit = (TextView) tab0.getChildAt(0).findViewById(R.id.submit);
		assertEquals("确认收货", submit.getText().toString());
		assertEquals(View.VISIBLE, submit.getVisibility());

		// Clicking opens a confirmation dialog; only its confirm button sends the status change.
		click(submit);
		Dialog dialog = latestDialog();
		assertEquals("确认完成订单吗？", ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
		click(dialog.findViewById(R.id.alert_dialog_queding));
		final ExpandableListView tab2 = list(a, R.id.pull_list_view_2);
		// tab0 already has an adapter from the first wait, while tab2 may still be loading, so
		// only tab2 is null-checked.
		waitFor(() -> tab0.getExpandableListAdapter().getGroupCount() == 0 && tab2.getExpandableListAdapter() != null
				&& tab2.getExpandableListAdapter().getGroupCount() == 1);
		// On the server the order now sits in list status 2 (completed).
		assertEquals(shipped, ShopHelp.orders(user.getID(), 2).getJSONObject(0).getString("Nunmber"));

		// Switches to the third tab; the no-data view must be hidden because that tab now holds
		// one order.
		click(a.findViewById(R.id.tv_yiwancheng));
		assertEquals(View.GONE, a.findViewById(R.id.ll_no_data).getVisibility());
		assertEquals("订单号：" + shipped, groupText(a, R.id.pull_list_view_2, 0, R.id.orderNum));
		assertEquals("已完成", groupText(a, R.id.pull_list_view_2, 0, R.id.tag));
		// A completed order shows no action button.
		assertEquals(View.GONE, tab2.getChildAt(0).findViewById(R.id.submit).getVisibility());
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void payAnUnpaidOrderLater() throws Exception {
		// The spy is reset before any screen starts; until paid is set to true below, its answers
		// leave the order unpaid, as the asserts after the first submit show.
		PayTaskSpy.reset(false);
		UserEntity user = loginNewUser();
		String number = placeUnpaidOrder(user.getID());
		final ShangChengOrderActivity orders = start(ShangChengOrderActivity.class);
		// Unpaid orders, list status 0, sit on the second tab.
		click(orders.findViewById(R.id.tv_daifukuan));
		final ExpandableListView tab1 = list(orders, R.id.pull_list_view_1);
		waitFor(() -> tab1.getExpandableListAdapter() != null && tab1.getExpandableListAdapter().getGroupCount() == 1);
		assertEquals("订单号：" + number, groupText(orders, R.id.pull_list_view_1, 0, R.id.orderNum));
		TextView pay = (TextView) tab1.getChildAt(0).findViewById(R.id.submit);
		assertEquals("去付款", pay.getText().toString());
		click(pay);
		// The pay button starts the payment screen for a result; request code 10 and the order
		// passed as a serializable extra are checked because the order screen reacts to that
		// result further down.
		IntentForResult started = shadowOf(orders).getNextStartedActivityForResult();
		assertEquals(MyShangChengOrderPaymentActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(10, started.requestCode);
		assertEquals(number, ((OrderShangChengEntity) started.intent.getSerializableExtra("OrderShangChengEntity")).getNunmber());

		// Robolectric does not start the next activity by itself, so the captured intent is
		// started by hand.
		final MyShangChengOrderPaymentActivity a = start(MyShangChengOrderPaymentActivity.class, started.intent);
		// Amount and receiver fill in after loading, with the values placeUnpaidOrder sent as the
		// total and the address name.
		waitFor(() -> text(a, R.id.tv_all_money).equals("应付金额：￥117.0") && text(a, R.id.name).equals("收货人：赵六"));
		assertEquals("订单号：" + number, text(a, R.id.tv_order_number));
		View submit = findText(a.getWindow().getDecorView(), "提交订单");
		// Submitting before a payment method is chosen only shows a toast.
		click(submit);
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		// In this environment the rl_weixin option refuses with a toast and keeps its tick
		// iv_weixin_right hidden, so the method is still unchosen.
		click(a.findViewById(R.id.rl_weixin));
		assertEquals("目前您的微信版本过低或未安装微信，需要安装微信才能使用", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, a.findViewById(R.id.iv_weixin_right).getVisibility());
		// rl_zhifubao is chosen, so this submit reaches the spy.
		click(a.findViewById(R.id.rl_zhifubao));
		click(submit);
		// Waits for the spy's first answer; with paid not set, the screen must not report success,
		// must stay open and must leave the order in status 0.
		PayTaskSpy.waitAnswered(1);
		assertEquals("no payment reported", View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		assertNotEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		JSONArray unpaid = ShopHelp.orders(user.getID(), 0);
		assertEquals(1, unpaid.length());
		assertEquals(number, unpaid.getJSONObject(0).getString("Nunmber"));

		// when the payment goes through, the server is told and the order list reloads
		PayTaskSpy.paid = true;
		// Same screen and same submit view, now with the spy reporting payment.
		click(submit);
		waitForToast("支付成功");
		// 100 is the result code the payment screen sets on success; handing it to the order
		// screen with the original intent makes tab 1 reload and drop the order.
		assertEquals(100, shadowOf(a).getResultCode());
		shadowOf(orders).receiveResult(started.intent, 100, null);
		waitFor(() -> tab1.getExpandableListAdapter().getGroupCount() == 0);
		// The newly paid order is listed first in status 1, ahead of the paid order a new user
		// starts with.
		assertEquals(number, ShopHelp.orders(user.getID(), 1).getJSONObject(0).getString("Nunmber"));
	}
}
