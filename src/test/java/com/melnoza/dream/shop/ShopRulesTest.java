/*
 * Checks backend rules directly through posts, with no screens: address ownership and default
 * handling, the checks and totals of placing an order, and status moves from unpaid through paid
 * to completed. A refusal is a reply with Status "n" and a fixed Msg, and refused asserts both.
 * Each test logs in fresh users, so addresses and orders start empty. A second user shows that
 * another user's address or order ids are refused.
 */
package com.melnoza.dream.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melnoza.dream.AppTestCase;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The backend's address and order rules the shop screens rest on. */
public class ShopRulesTest extends AppTestCase {

	/**
	 * The whole reply is the assertion message, so a wrong status prints what the server sent.
	 */
	private static void refused(JSONObject reply, String msg) throws Exception {
		assertEquals(reply.toString(), "n", reply.getString("Status"));
		assertEquals(msg, reply.getString("Msg"));
	}

	/**
	 * Returns the default address's UserName, or null when GetDetailAddress answers with a status
	 * other than y, as it does for a user with no addresses.
	 */
	private static String defaultName(int userId) throws Exception {
		JSONObject ob = post("AppApi/ShopCenter/GetDetailAddress", params("UserId", userId + ""));
		return ob.getString("Status").equals("y") ? ob.getJSONArray("Data").getJSONObject(0).getString("UserName") : null;
	}

	/**
	 * The total is always sent as 1.0, which the server ignores in favour of its own sum. orderNum
	 * is optional; when given, the request names an existing order, which the server checks for
	 * owner and payment state. The map from params must accept put.
	 */
	private static JSONObject order(int userId, int address, String goodJson, String... orderNum) throws Exception {
		Map<String, String> p = params("userId", userId + "", "shopAId", address + "", "OrderType", "1", "total", "1.0", "payType",
				"支付宝", "goodJson", goodJson);
		if (orderNum.length > 0) {
			p.put("orderNum", orderNum[0]);
		}
		return post("AppApi/ShopCenter/GoodsOrder", p);
	}

	/**
	 * One shop group with SId 1, an empty note and one goods line; item(101, 2) yields GItem
	 * [{"GId":101,"GSum":2}].
	 */
	private static String item(int goods, int count) {
		return "[{\"SId\":1,\"SMsg\":\"\",\"GItem\":[{\"GId\":" + goods + ",\"GSum\":" + count + "}]}]";
	}

	@Test
	public void defaultAddressRules() throws Exception {
		// The first user exists only to try the second user's ids later.
		int other = loginNewUser().getID();
		int me = loginNewUser().getID();
		// A new user has no addresses, so there is no default name.
		assertEquals(null, defaultName(me));
		// A mobile that is not a valid number is refused before saving, so it is not among the
		// addresses counted below.
		refused(post("AppApi/UserCenter/SaveAddress", params("UserId", me + "", "UserName", "甲", "Mobile", "12ab", "City", "c",
				"Address", "a", "IsDefault", "false")), "请输入正确的手机号");
		int a = ShopHelp.saveAddress(me, "甲", "13800000001", true);
		// Saving b as default takes the default from a, so b is the only default.
		int b = ShopHelp.saveAddress(me, "乙", "13800000002", true);
		ShopHelp.saveAddress(me, "丙", "13800000003", false);
		JSONArray list = ShopHelp.addresses(me);
		assertEquals("乙", list.getJSONObject(0).getString("UserName")); // the only default, listed first
		// The other two rows follow, and neither is marked default.
		assertFalse(list.getJSONObject(1).getBoolean("IsDefault") || list.getJSONObject(2).getBoolean("IsDefault"));
		post("AppApi/UserCenter/DeleteAddress", params("UserId", me + "", "id", b + ""));
		assertEquals("丙", defaultName(me)); // the newest left takes the default

		// another user can't use or change them
		refused(post("AppApi/UserCenter/SetDefaultAddress", params("UserId", other + "", "id", a + "")), "地址不存在");
		// Deleting another user's address gets the same not-found reply as setting it default.
		refused(post("AppApi/UserCenter/DeleteAddress", params("UserId", other + "", "id", a + "")), "地址不存在");
		// Ordering with another user's address id gets the same refusal as having no address.
		refused(order(other, a, item(101, 1)), "请选择收货地址");
		// After the refused calls, me still has a and 丙, with 丙 still the default.
		assertEquals(2, ShopHelp.addresses(me).length());
		assertEquals("丙", defaultName(me));
	}

	@Test
	public void orderTotalsAndChecks() throws Exception {
		int me = loginNewUser().getID();
		int address = ShopHelp.saveAddress(me, "丁", "13800000004", false);
		// the total is the server's own sum; a note with quotes (the app does not escape it) is kept
		JSONObject placed = order(me, address, "[{\"SId\":1,\"SMsg\":\"他说\"快点\"\",\"GItem\":[{\"GId\":101,\"GSum\":2}]},"
				+ "{\"SId\":1,\"SMsg\":\"null\",\"GItem\":[{\"GId\":113,\"GSum\":1}]}]");
		// The placed order is the user's only status-0 order, and its Nunmber equals the Data
		// returned when placing it.
		JSONObject o = ShopHelp.orders(me, 0).getJSONObject(0);
		assertEquals(placed.getString("Data"), o.getString("Nunmber"));
		// 118.00 for the two of goods 101 plus 49.00 for the one of goods 113 gives 167.00,
		// whatever total the request sent.
		assertEquals("167.00", o.getString("TotalMoney"));
		// Detail lines come back in the order of goodJson's groups.
		JSONArray lines = post("AppApi/UserCenter/GetOrderDetail", params("orderID", o.getInt("ID") + "", "orderType", "1"))
				.getJSONArray("Data");
		assertEquals("118.00", lines.getJSONObject(0).getString("TotalPrice"));
		assertEquals("他说\"快点\"", lines.getJSONObject(0).getString("UMsg"));
		// An SMsg of the literal text null is stored as an empty note.
		assertEquals("", lines.getJSONObject(1).getString("UMsg"));

		refused(order(me, address, "[]"), "请选择要购买的商品");
		// Goods 116 is delisted, so the order is refused with its name.
		refused(order(me, address, item(116, 1)), "商品“玫瑰助眠喷雾（已停产）”已下架");
		refused(order(me, address, item(101, 0)), "购买数量有误");
		// A count over the goods' stock, or over its purchase limit on the next line, is refused
		// with the goods' name.
		refused(order(me, address, item(108, 100000)), "商品“乳胶分区床垫”库存不足");
		refused(order(me, address, item(109, 6)), "商品“3D立体遮光眼罩”限购5件");
		// None of the five refused orders was created; only the first order remains unpaid.
		assertEquals(1, ShopHelp.orders(me, 0).length());

		// checkout's price refresh: exactly the asked ids, delisted or unknown ones marked IsDel
		JSONArray goods = post("AppApi/ShopCenter/GetGoodsListById", params("idList", "116,101,999")).getJSONArray("Data");
		// One result per requested id, in idList's order, including the unknown 999, which comes
		// back with its own ID.
		assertEquals(3, goods.length());
		assertTrue(goods.getJSONObject(0).getBoolean("IsDel"));
		assertFalse(goods.getJSONObject(1).getBoolean("IsDel"));
		assertEquals(999, goods.getJSONObject(2).getInt("ID"));
		assertTrue(goods.getJSONObject(2).getBoolean("IsDel"));
	}

	@Test
	public void orderStatusChanges() throws Exception {
		// The first user exists only to send this user's order number.
		int other = loginNewUser().getID();
		int me = loginNewUser().getID();
		int address = ShopHelp.saveAddress(me, "戊", "13800000005", false);
		// A new order starts unpaid, in status 0.
		String number = order(me, address, item(115, 1)).getString("Data");
		// Completing an unpaid order is refused.
		refused(post("AppApi/UserCenter/SetOrderStatus", params("orderNum", number)), "订单未付款");
		// The other user sends this user's order number as orderNum and is refused as not found,
		// not for the empty goods list.
		refused(order(other, ShopHelp.saveAddress(other, "己", "13800000006", false), "[]", number), "订单不存在");

		// a reported payment: sold and stock move, the order is paid but not yet shipped
		JSONObject before = post("AppApi/ShopCenter/GetGoodsDetail", params("goodId", "115")).getJSONArray("Data").getJSONObject(0);
		// A reported payment for the number marks it paid; the goods 115 snapshots on either side
		// show the sold count up one and the stock down one.
		assertEquals("y", post("AppApi/ShopCenter/IsPaySuccess", params("number", number)).getString("Status"));
		JSONObject after = post("AppApi/ShopCenter/GetGoodsDetail", params("goodId", "115")).getJSONArray("Data").getJSONObject(0);
		assertEquals(before.getInt("SoldNum") + 1, after.getInt("SoldNum"));
		assertEquals(before.getInt("Stock") - 1, after.getInt("Stock"));
		// Index 0 of the paid list is the newest order, now Status 1.
		assertEquals(1, ShopHelp.orders(me, 1).getJSONObject(0).getInt("Status"));
		// Naming an already paid order in a new order is refused.
		refused(order(me, address, "[]", number), "该订单已支付");
		// A paid order that has not shipped cannot be completed.
		refused(post("AppApi/UserCenter/SetOrderStatus", params("orderNum", number)), "订单尚未发货");
		refused(post("AppApi/ShopCenter/IsPaySuccess", params("number", "0")), "订单不存在");

		// Index 1 is the paid order a new user starts with, which SetOrderStatus accepts as
		// shipped.
		String shipped = ShopHelp.orders(me, 1).getJSONObject(1).getString("Nunmber");
		post("AppApi/UserCenter/SetOrderStatus", params("orderNum", shipped));
		// Completing the same order a second time is refused.
		refused(post("AppApi/UserCenter/SetOrderStatus", params("orderNum", shipped)), "订单已完成");
	}
}
