/*
 * Tests the order payment screen with points, Alipay and WeChat, then calls the server's payment
 * endpoints directly. order builds the inputs the cart would pass, namely Common.shopCar, its
 * saved copy, the chosen positions and their summed price, so the screen can start without the
 * cart. submit picks a payment row, places the order and waits for the progress bar to clear.
 * Alipay runs under PayTaskSpy, which records the order string and answers paid or unpaid as set
 * by reset. WeChat is driven by PAY_STATUS broadcasts. Success shows up as the toast, result code
 * 666, ownership on the server and an emptied cart.
 */
package com.melnoza.dream.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melnoza.dream.AppTestCase;
import com.melnoza.dream.Backend;
import com.melnoza.dream.PayTaskSpy;
import com.melnoza.dream.R;
import com.melnoza.dream.activity.OrderPaymentActivity;
import com.melnoza.dream.activity.YinYueJiaDetailActivity;
import com.melnoza.dream.common.Common;
import com.melnoza.dream.entity.UserEntity;
import com.melnoza.dream.entity.YinYueEntity;
import com.melnoza.dream.refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Buying music on the order screen (points, Alipay, WeChat), and the server's payment rules. */
public class MusicPayTest extends AppTestCase {

	/** The order screen for these tracks, as the cart opens it (all of them chosen). */
	private static OrderPaymentActivity order(int... ids) throws Exception {
		// Replaces the cart, so chose holds positions 0 to n-1; for example, order(1010, 1001)
		// gives chose [0, 1] and money 14.9 + 9.9 = 24.8.
		Common.shopCar = new ArrayList<YinYueEntity>();
		ArrayList<Integer> chose = new ArrayList<Integer>();
		double money = 0;
		for (int id : ids) {
			YinYueEntity e = Backend.track(id);
			chose.add(Common.shopCar.size());
			Common.shopCar.add(e);
			// getMoney returns a string, and the parsed prices are added as doubles, so a total
			// can carry floating-point error.
			money += Double.parseDouble(e.getMoney());
		}
		YinYueEntity.saveToLocal(Common.shopCar);
		return start(OrderPaymentActivity.class, new Intent().putExtra("chose", chose).putExtra("money", money));
	}

	private static void submit(final OrderPaymentActivity a, int payRow) {
		// The payment row must be clicked first, since it picks the method before the order is
		// placed.
		click(a.findViewById(payRow));
		click(a.findViewById(R.id.tv_bottom_add_order));
		waitFor(() -> a.findViewById(R.id.common_progressbar).getVisibility() == View.GONE);
	}

	@Test
	public void buyingATrackWithPointsFromItsListGrantsItAtOnce() throws Exception {
		UserEntity u = loginNewUser();
		Intent intent = new Intent().putExtra("yinYueJiaEntity", MusicSupport.musician(302));
		final YinYueJiaDetailActivity list = start(YinYueJiaDetailActivity.class, intent);
		final ListView rows = (ListView) ((PullToRefreshListView) list.findViewById(R.id.pull_list_view_0)).getRefreshableView();
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
		// row 2: 午后的微风 1004, 5 points; 购买 asks first, then opens the order for it alone
		click(MusicSupport.row(rows, 2).findViewById(R.id.tv_pay));
		waitFor(() -> latestDialog() != null && latestDialog().isShowing());
		assertEquals("请用注册和分享获得的20积分试听，试听后欢迎购买，半年套餐有优惠！",
				((TextView) latestDialog().findViewById(R.id.alert_dialog_title)).getText().toString());
		click(latestDialog().findViewById(R.id.alert_dialog_queding));
		// Confirming the dialog starts the order screen, and starting it from that intent gives it
		// only the chosen track.
		final OrderPaymentActivity a = start(OrderPaymentActivity.class, nextStarted(list));
		// A new user starts with 20 points.
		assertEquals("当前积分：20", ((TextView) a.findViewById(R.id.tv_all_jifen)).getText().toString());
		assertEquals("应付金额：￥6.9", ((TextView) a.findViewById(R.id.tv_all_money)).getText().toString());
		assertEquals("商品名称：午后的微风", ((TextView) MusicSupport.row((ListView) a.findViewById(R.id.lv_activity_order_pay), 0)
				.findViewById(R.id.name)).getText().toString());
		submit(a, R.id.rl_jifen);
		waitForToast("购买成功，请去个人中心听音乐");
		assertTrue(a.isFinishing());
		// 666 is the result code set on a successful purchase.
		assertEquals(666, shadowOf(a).getResultCode());
		// 20 - 5 = 15, taken both on the server and in the locally saved user.
		assertEquals(15, Backend.points(u));
		assertEquals("15", UserEntity.toRead().getPoint());
		assertEquals(Arrays.asList("午后的微风"), MusicSupport.myMusic(u));
	}

	@Test
	public void tooFewPointsCannotBeChosen() throws Exception {
		UserEntity u = loginNewUser();
		// Together, 1010 and 1001 need more than the 20 points a new user has.
		OrderPaymentActivity a = order(1010, 1001);
		click(a.findViewById(R.id.rl_jifen));
		waitForToast("积分不足，请选择其它支付方式");
		// The tick next to points stays hidden, so points are not selected.
		assertEquals(View.GONE, a.findViewById(R.id.iv_jifen_right).getVisibility());
		assertEquals(20, Backend.points(u));
		assertTrue(MusicSupport.myMusic(u).isEmpty());
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void alipayLeavesTheOrderUnpaid() throws Exception {
		UserEntity u = loginNewUser();
		// false makes the spy answer the payment as unpaid.
		PayTaskSpy.reset(false);
		OrderPaymentActivity a = order(1005);
		submit(a, R.id.rl_zhifubao);
		// Waits until the spy has answered one pay request.
		PayTaskSpy.waitAnswered(1);
		assertEquals("no payment reported", View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		// The order string sent to Alipay carries the price in yuan as a quoted value: "9.9" for
		// 1005.
		assertTrue(PayTaskSpy.asked.get(0).contains("&total_fee=\"9.9\""));
		assertFalse(a.isFinishing());
		assertEquals(null, ShadowToast.getTextOfLatestToast());
		assertFalse(MusicSupport.owns(u, 1005));
		// While the order is unpaid, the track stays in the cart.
		assertEquals(Arrays.asList(1005), Arrays.asList(Common.shopCar.get(0).getID()));
	}

	@Test
	@Config(shadows = PayTaskSpy.class)
	public void aPaidAlipayOrderIsReportedAndGranted() throws Exception {
		// The spy is reset before login; true makes it answer the payment as paid.
		PayTaskSpy.reset(true);
		UserEntity u = loginNewUser();
		OrderPaymentActivity a = order(1006, 1007);
		submit(a, R.id.rl_zhifubao);
		waitForToast("购买成功，请去个人中心听音乐");
		assertEquals(666, shadowOf(a).getResultCode());
		assertTrue(MusicSupport.owns(u, 1006) && MusicSupport.owns(u, 1007));
		assertTrue(Common.shopCar.isEmpty() && YinYueEntity.toRead().isEmpty());
		// Paying with money leaves the points untouched.
		assertEquals(20, Backend.points(u));
	}

	@Test
	public void wechatIsNotInstalledSoNothingIsPaidUntilItReportsSuccess() throws Exception {
		UserEntity u = loginNewUser();
		OrderPaymentActivity a = order(1008);
		submit(a, R.id.rl_weixin);
		assertFalse(a.isFinishing());
		assertFalse(MusicSupport.owns(u, 1008));
		// what WeChat's pay callback would broadcast: a cancel changes nothing, success reports the payment
		a.sendBroadcast(new Intent("PAY_STATUS").putExtra("errCode", -2));
		idleFor(100);
		assertEquals(View.GONE, a.findViewById(R.id.common_progressbar).getVisibility());
		a.sendBroadcast(new Intent("PAY_STATUS").putExtra("errCode", 0));
		waitForToast("购买成功，请去个人中心听音乐");
		assertTrue(MusicSupport.owns(u, 1008));
	}

	@Test
	public void theServerChecksPointsPurchasesAndPendingOrders() throws Exception {
		UserEntity u = loginNewUser();
		String user = u.getID() + "";
		// points: the balance decides, nothing is taken on refusal
		JSONObject r = MusicSupport.buyWithPoints(u, "1010,1001");
		assertEquals("n", r.getString("Status"));
		assertEquals("积分不足", r.getString("Msg"));
		assertEquals(20, Backend.points(u));
		// already bought: refused, whatever the way of paying
		assertEquals("y", MusicSupport.buyWithPoints(u, "1010").getString("Status"));
		r = post("AppApi/MusicPay/Index", params("userId", user, "musicId", "1010", "orderSum", "1", "payType", "支付宝", "money",
				"14.9"));
		assertEquals("n", r.getString("Status"));
		assertTrue(r.getString("Msg").contains("您已购买过"));

		// WeChat prepay only for known orders; a money order needs a way of paying
		String number = post("AppApi/MusicPay/Index", params("userId", user, "musicId", "1012,1013", "orderSum", "2", "payType", "微信",
				"money", "22.8")).getString("Data");
		// total_fee is given in fen: 22.8 yuan is 2280.
		JSONObject wx = post("AppApi/Weixin/Index", params("out_trade_no", number, "body", "购买音乐", "total_fee", "2280",
				"trade_type", "APP"));
		// Data is itself a JSON string, and the prepay_id inside it starts with "wx".
		assertTrue(new JSONObject(wx.getString("Data")).getString("prepay_id").startsWith("wx"));
		// The unknown order number "123" gets no prepay.
		assertEquals("n", post("AppApi/Weixin/Index", params("out_trade_no", "123", "body", "购买音乐", "total_fee", "100",
				"trade_type", "APP")).getString("Status"));
		// An order with no payType is refused.
		assertEquals("n", post("AppApi/MusicPay/Index", params("userId", user, "musicId", "1012", "orderSum", "1", "money",
				"12.9")).getString("Status"));
		// An unknown order number is not reported as paid.
		assertEquals("n", post("AppApi/MusicPay/IsPaySuccess", params("number", "123")).getString("Status"));
	}
}
