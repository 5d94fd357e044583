/*
 * Tests the goods cart and placing an order from it against the backend. Each test logs in a new
 * user, fills the cart through ShopHelp and opens the cart screen, where the checked rows make up
 * the total and the order. Checkout starts the payment screen for a result; the tests start that
 * screen themselves and hand results back with receiveResult. The tests that pay run with
 * PayTaskSpy as a shadow, and they check the in-memory cart, the stored cart and the server's
 * orders.
 */
package com.melnoza.dream.shop;

import static com.melnoza.dream.shop.ShopHelp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.ShangChengOrderPaymentActivity;
import com.melnoza.dream.activity.ShangChengShopCarActivity;
import com.melnoza.dream.activity.ShouHuoAddressActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.ShangPinDetailEntity;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

/** Jobs 31 and 32: the goods cart and placing an order from it. */
public class ShopCartTest extends AppTestCase {

	/**
	 * The screen is laid out first so the list has child views; the position is a child index,
	 * which matches the adapter position while the list is at its top.
	 */
	private static View row(ShangChengShopCarActivity a, int position, int id) {
		ShopHelp.layout(a);
		return ((ListView) a.findViewById(R.id.gouowuche_listview)).getChildAt(position).findViewById(id);
	}

	@Test
	public void manageTheCart() throws Exception {
		loginNewUser();
		// The totals below fit 101 at 59 once and 105 at 199 twice: 59 + 2 × 199 = 457.
		ShopHelp.fillCart(101, 1, 105, 2);
		ShangChengShopCarActivity a = start(ShangChengShopCarActivity.class);
		assertEquals("合计：￥457.0", text(a, R.id.tv_all_money));

		// textView4 raises row 0 from 1 to 2, adding 59 to the total: 457 + 59 = 516.
		click(row(a, 0, R.id.textView4));
		assertEquals("2", ((EditText) row(a, 0, R.id.edittext3)).getText().toString());
		assertEquals("合计：￥516.0", text(a, R.id.tv_all_money));
		click(row(a, 0, R.id.textView2));
		// Two decreases from 2 end at 1, not 0, so the count stops at 1 and the total returns to
		// 457.
		click(row(a, 0, R.id.textView2));
		assertEquals("1", Common.shopCar2.get(0).getCount());
		assertEquals("合计：￥457.0", text(a, R.id.tv_all_money));
		// Unchecking row 1 drops its 398, leaving only 101's 59.
		click(row(a, 1, R.id.cb_item));
		assertEquals("合计：￥59.0", text(a, R.id.tv_all_money));

		click(a.findViewById(R.id.dock_right_tv));
		Dialog dialog = latestDialog();
		assertEquals("确认要删除吗？", ((TextView) dialog.findViewById(R.id.alert_dialog_title)).getText().toString());
		// The confirmed delete removes the checked row, 101, both from Common.shopCar2 and from
		// the stored copy that toRead returns.
		click(dialog.findViewById(R.id.alert_dialog_queding));
		idleFor(1000);
		assertEquals(1, Common.shopCar2.size());
		assertEquals(105, Common.shopCar2.get(0).getID());
		assertEquals(105, ShangPinDetailEntity.toRead().get(0).getID());
		// The remaining 105 row is left unchecked, so the total is 0 and checkout refuses with a
		// toast.
		assertEquals("合计：￥0.0", text(a, R.id.tv_all_money));
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());

		click(row(a, 0, R.id.cb_item));
		// Checking 105 again gives 2 × 199 = 398, which is passed on as the money extra with
		// request code 10.
		assertEquals("合计：￥398.0", text(a, R.id.tv_all_money));
		click(a.findViewById(R.id.tv_bottom_add_gouwuche));
		IntentForResult pay = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(ShangChengOrderPaymentActivity.class.getName(), pay.intent.getComponent().getClassName());
		assertEquals(10, pay.requestCode);
		assertEquals(398.0, pay.intent.getDoubleExtra("money", 0), 0);
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void placeAnOrderWithAnAddress() throws Exception {
		// With reset(false), the assertions after each submit expect no success toast and the
		// payment screen to stay open.
		PayTaskSpy.reset(false);
		UserEntity user = loginNewUser();
		ShopHelp.fillCart(110, 1, 101, 1, 107, 2);
		ShangChengShopCarActivity cart = start(ShangChengShopCarActivity.class);
		// Unchecking row 0 (110) leaves 101 and 107 × 2: 59 + 2 × 459 = 977.
		click(row(cart, 0, R.id.cb_item));
		click(cart.findViewById(R.id.tv_bottom_add_gouwuche));
		final ShangChengOrderPaymentActivity a = start(ShangChengOrderPaymentActivity.class, nextStarted(cart));
		// No address is saved yet, so the screen shows the prompt and refuses to submit.
		waitFor(() -> text(a, R.id.tv_address).equals("请选择您的收货地址"));
		assertEquals("应付金额：￥977.0", text(a, R.id.tv_all_money));
		View submit = findText(a.getWindow().getDecorView(), "提交订单");
		click(submit);
		assertEquals("请选择收货地址", ShadowToast.getTextOfLatestToast());

		// pick an address on the address screen
		ShopHelp.saveAddress(user.getID(), "王五", "13712345678", false);
		click(a.findViewById(R.id.address));
		IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(100, pick.requestCode);
		final ShouHuoAddressActivity list = start(ShouHuoAddressActivity.class, pick.intent);
		final ListView rows = (ListView) ((PullToRefreshListView) list.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		ShopHelp.layout(list);
		click(rows.getChildAt(0));
		assertTrue(list.isFinishing());
		assertEquals(10, shadowOf(list).getResultCode());
		// Results are not delivered between activities started separately under Robolectric, so
		// the picker's result code 10 and intent are handed to the payment screen by hand.
		shadowOf(a).receiveResult(pick.intent, 10, shadowOf(list).getResultIntent());
		assertEquals("收货人：王五", text(a, R.id.name));
		assertEquals("地址：上海市 浦东新区王五家", text(a, R.id.tv_address));

		click(submit);
		// With the address set, submitting still fails until a payment method is chosen.
		assertEquals("请选择支付方式", ShadowToast.getTextOfLatestToast());
		ShopHelp.layout(a);
		ListView shops = (ListView) a.findViewById(R.id.lv_activity_order_pay);
		assertEquals(2, shops.getAdapter().getCount());
		((EditText) shops.getChildAt(0).findViewById(R.id.liuyan)).setText("请包装好");
		click(a.findViewById(R.id.rl_zhifubao));
		assertEquals(View.VISIBLE, a.findViewById(R.id.iv_zhifubao_right).getVisibility());
		click(submit);
		// After the spy has answered once, the unpaid outcome must leave no progress bar, no
		// success toast and an open screen.
		PayTaskSpy.waitAnswered(1);
		assertEquals("no payment reported", View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		assertNotEquals("购买成功", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());

		// the chosen goods left the cart; the server holds one unpaid order of them
		assertEquals(1, Common.shopCar2.size());
		assertEquals(110, ShangPinDetailEntity.toRead().get(0).getID());
		JSONArray unpaid = ShopHelp.orders(user.getID(), 0);
		assertEquals(1, unpaid.length());
		JSONObject order = unpaid.getJSONObject(0);
		assertEquals("977.00", order.getString("TotalMoney"));
		// The order's lines keep the submitted quantities, such as 107 with GSum "2".
		JSONArray lines = post("AppApi/UserCenter/GetOrderDetail", params("orderID", order.getInt("ID") + "", "orderType", "1"))
				.getJSONArray("Data");
		assertEquals(2, lines.length());
		assertEquals("请包装好", lines.getJSONObject(0).getString("UMsg"));
		assertEquals(107, lines.getJSONObject(1).getInt("GoodsId"));
		assertEquals("2", lines.getJSONObject(1).getString("GSum"));
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void paidOrderClosesTheCart() throws Exception {
		// With reset(true) submit ends in 购买成功, and result code 100 then closes both the payment
		// screen and, once handed over, the cart.
		PayTaskSpy.reset(true);
		UserEntity user = loginNewUser();
		ShopHelp.saveAddress(user.getID(), "王五", "13712345678", false);
		ShopHelp.fillCart(115, 1);
		ShangChengShopCarActivity cart = start(ShangChengShopCarActivity.class);
		// No row is tapped: the single goods 115 is bought, and a paid order of 129.00 is then
		// found with status 1.
		click(cart.findViewById(R.id.tv_bottom_add_gouwuche));
		IntentForResult pay = shadowOf(cart).getNextStartedActivityForResult();
		final ShangChengOrderPaymentActivity a = start(ShangChengOrderPaymentActivity.class, pay.intent);
		waitFor(() -> text(a, R.id.name).equals("收货人：王五"));
		click(a.findViewById(R.id.rl_zhifubao));
		click(findText(a.getWindow().getDecorView(), "提交订单"));
		waitForToast("购买成功");
		assertEquals(100, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		shadowOf(cart).receiveResult(pay.intent, 100, null);
		assertTrue(cart.isFinishing());
		assertEquals("129.00", ShopHelp.orders(user.getID(), 1).getJSONObject(0).getString("TotalMoney"));
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void unpaidOrderLeavesNothingChosenInTheCart() throws Exception {
		PayTaskSpy.reset(false);
		UserEntity user = loginNewUser();
		ShopHelp.saveAddress(user.getID(), "王五", "13712345678", false);
		ShopHelp.fillCart(101, 1, 105, 2);
		// The controller is kept so that the cart can be paused and resumed after the payment
		// screen is left.
		ActivityController<ShangChengShopCarActivity> controller = Robolectric.buildActivity(ShangChengShopCarActivity.class).setup();
		ShangChengShopCarActivity cart = controller.get();
		click(cart.findViewById(R.id.tv_bottom_add_gouwuche));
		final ShangChengOrderPaymentActivity a = start(ShangChengOrderPaymentActivity.class, nextStarted(cart));
		waitFor(() -> text(a, R.id.name).equals("收货人：王五"));
		click(a.findViewById(R.id.rl_zhifubao));
		click(findText(a.getWindow().getDecorView(), "提交订单"));
		PayTaskSpy.waitAnswered(1);
		// Leaving after an unpaid answer and resuming the cart must show no rows, a 0 total and
		// nothing to check out.
		a.onBackPressed();

		controller.pause().resume();
		ShopHelp.layout(cart);
		assertEquals(0, ((ListView) cart.findViewById(R.id.gouowuche_listview)).getChildCount());
		assertEquals("合计：￥0.0", text(cart, R.id.tv_all_money));
		click(cart.findViewById(R.id.tv_bottom_add_gouwuche));
		assertEquals("请选择要购买的商品", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void submittingAgainAfterAnUnpaidOrderKeepsTheOtherGoods() throws Exception {
		PayTaskSpy.reset(false);
		UserEntity user = loginNewUser();
		ShopHelp.saveAddress(user.getID(), "王五", "13712345678", false);
		ShopHelp.fillCart(101, 1, 105, 1);
		ShangChengShopCarActivity cart = start(ShangChengShopCarActivity.class);
		// Only 101 is submitted; a second submit after the unpaid answer must not take the
		// unchecked 105 out of the cart.
		click(row(cart, 1, R.id.cb_item));
		click(cart.findViewById(R.id.tv_bottom_add_gouwuche));
		final ShangChengOrderPaymentActivity a = start(ShangChengOrderPaymentActivity.class, nextStarted(cart));
		waitFor(() -> text(a, R.id.name).equals("收货人：王五"));
		click(a.findViewById(R.id.rl_zhifubao));
		View submit = findText(a.getWindow().getDecorView(), "提交订单");
		click(submit);
		PayTaskSpy.waitAnswered(1);
		click(submit);
		PayTaskSpy.waitAnswered(2);
		assertEquals(1, Common.shopCar2.size());
		assertEquals(105, ShangPinDetailEntity.toRead().get(0).getID());
	}
}
