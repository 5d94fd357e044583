package dreamserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dreamserver.Server.Req;

/** The mall (ShopCenter), shipping addresses and orders of UserCenter. */
final class ShopApi {
	private final Store store;

	ShopApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/ShopCenter/TypeList", this::typeList);
		s.route("AppApi/ShopCenter/Banner", this::banner);
		s.route("AppApi/ShopCenter/GoodsSearchList", this::goodsSearchList);
		s.route("AppApi/ShopCenter/GetGoodsDetail", this::goodsDetail);
		s.route("AppApi/ShopCenter/GetGoodsListById", this::goodsListById);
		s.route("AppApi/ShopCenter/GetDetailAddress", this::detailAddress);
		s.route("AppApi/ShopCenter/GoodsOrder", this::goodsOrder);
		s.route("AppApi/ShopCenter/IsPaySuccess", r -> isPaySuccess(store, r));
		s.route("AppApi/UserCenter/GetAddressList", this::addressList);
		s.route("AppApi/UserCenter/SaveAddress", this::saveAddress);
		s.route("AppApi/UserCenter/DeleteAddress", this::deleteAddress);
		s.route("AppApi/UserCenter/SetDefaultAddress", this::setDefaultAddress);
		s.route("AppApi/UserCenter/GetOrderList", this::orderList);
		s.route("AppApi/UserCenter/SetOrderStatus", this::setOrderStatus);
		s.route("AppApi/UserCenter/GetOrderDetail", this::orderDetail);
	}

	// ---- JSON shapes ----

	private static JSONObject goodsBase(JSONObject g) {
		JSONObject o = new JSONObject();
		o.put("ID", g.getInt("ID")).put("ClassId", g.getInt("ClassId")).put("ShopId", g.getInt("ShopId"));
		for (String k : new String[] {"GoodsNum", "GoodsName", "SubTitle", "GoodsImage", "Specification", "Price",
				"OriginalPrice", "Content", "Notice", "AddDate", "EditDate"}) {
			o.put(k, g.optString(k));
		}
		o.put("Stock", String.valueOf(g.getInt("Stock"))).put("SoldNum", String.valueOf(g.getInt("SoldNum")))
				.put("LimitNum", String.valueOf(g.optInt("LimitNum")));
		o.put("IsTop", g.getBoolean("IsTop")).put("IsList", g.getBoolean("IsList")).put("IsSlide", g.getBoolean("IsSlide"));
		return o;
	}

	/** GOODS list object (home, mall, search, collections); IGoodsImage is the thumbnail. */
	static JSONObject goodsListJson(JSONObject g) {
		String thumb = g.getJSONArray("imageRows").getJSONObject(0).getString("ImgSmall");
		return goodsBase(g).put("pid", g.optInt("pid")).put("IGoodsImage", thumb);
	}

	/** GOODS detail / cart object: with ShopName and IsDel. */
	static JSONObject goodsDetailJson(Store s, JSONObject g) {
		JSONObject shop = s.shop(g.getInt("ShopId"));
		return goodsBase(g).put("ShopName", shop == null ? "" : shop.getString("ShopName")).put("IsDel", g.optBoolean("IsDel"));
	}

	private static JSONObject addressJson(JSONObject a) {
		return new JSONObject().put("ID", a.getInt("ID")).put("UserId", a.getInt("UserId")).put("UserName", a.getString("UserName"))
				.put("Mobile", a.getString("Mobile")).put("Province", a.optString("Province")).put("City", a.getString("City"))
				.put("Address", a.getString("Address")).put("IsDefault", a.getBoolean("IsDefault"));
	}

	private static JSONObject orderJson(JSONObject o) {
		JSONArray goods = new JSONArray();
		JSONArray lines = o.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			goods.put(new JSONObject().put("GoodsName", l.getString("GoodsName")).put("GoodsImage", l.getString("GoodsImage"))
					.put("Price", l.getString("Price")).put("GSum", l.getInt("GSum")));
		}
		return new JSONObject().put("ID", o.getInt("ID")).put("Nunmber", o.getString("Nunmber"))
				.put("OrderType", o.getInt("OrderType")).put("TotalMoney", o.getString("TotalMoney"))
				.put("Status", o.getInt("Status")).put("PayStatus", o.getBoolean("PayStatus"))
				.put("ServerStauts", o.getInt("ServerStauts")).put("AddDate", Store.orderTime(o.getString("AddDate")))
				.put("FavorName", o.getString("FavorName")).put("OrderGoods", goods);
	}

	/** A page of a list; an empty list is Status n, which these screens show as their no-data view. */
	private static JSONObject listPage(List<JSONObject> rows, Req r) {
		return rows.isEmpty() ? Server.fail("暂无数据") : Server.page(rows, r);
	}

	// ---- catalogue ----

	private JSONObject typeList(Req r) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject t : store.goodsTypes) {
			rows.add(new JSONObject().put("ID", t.getInt("ID")).put("Title", t.getString("Title")).put("ImgUrl", t.getString("ImgUrl")));
		}
		return Server.all(rows);
	}

	private static boolean onSale(JSONObject g) {
		return !g.optBoolean("IsDel") && g.getBoolean("IsList");
	}

	private JSONObject banner(Req r) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject g : store.goods) {
			if (onSale(g) && g.getBoolean("IsSlide")) {
				rows.add(new JSONObject().put("ID", g.getInt("ID")).put("GoodsName", g.getString("GoodsName"))
						.put("GoodsImage", g.getString("GoodsImage")));
			}
		}
		return Server.all(rows);
	}

	/** Listed goods: isTop=1 featured only, classId a category, key in name or subtitle; sorted by sales (xlOrder) then price (priceOrder). */
	private JSONObject goodsSearchList(Req r) {
		boolean topOnly = r.str("isTop").equals("1");
		int classId = r.num("classId", -1);
		String key = r.str("key");
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject g : store.goods) {
			if (!onSale(g) || (topOnly && !g.getBoolean("IsTop")) || (classId > 0 && g.getInt("ClassId") != classId)) {
				continue;
			}
			if (!key.isEmpty() && !g.getString("GoodsName").contains(key) && !g.getString("SubTitle").contains(key)) {
				continue;
			}
			hits.add(g);
		}
		Comparator<JSONObject> order = null;
		String xl = r.str("xlOrder");
		String price = r.str("priceOrder");
		if (!xl.isEmpty()) {
			Comparator<JSONObject> c = Comparator.comparingInt(g -> g.getInt("SoldNum"));
			order = xl.equalsIgnoreCase("desc") ? c.reversed() : c;
		}
		if (!price.isEmpty()) {
			Comparator<JSONObject> c = Comparator.comparingDouble(g -> Store.parseMoney(g.getString("Price")));
			c = price.equalsIgnoreCase("desc") ? c.reversed() : c;
			order = order == null ? c : order.thenComparing(c);
		}
		if (order != null) {
			hits.sort(order);
		}
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject g : hits) {
			rows.add(goodsListJson(g));
		}
		return listPage(rows, r);
	}

	private JSONObject goodsDetail(Req r) {
		JSONObject g = store.goods(r.num("goodId", -1));
		if (g == null || !onSale(g)) {
			return Server.fail("该商品已下架");
		}
		JSONArray images = new JSONArray();
		JSONArray rows = g.getJSONArray("imageRows");
		for (int i = 0; i < rows.length(); i++) {
			images.put(new JSONObject(rows.getJSONObject(i).toMap()));
		}
		int coll = store.collection(r.num("userId", -1), 2, g.getInt("ID")) != null ? 1 : 0;
		return Server.ok("加载成功", new JSONArray().put(goodsDetailJson(store, g))).put("DataA", images).put("IsColl", coll);
	}

	/** Exactly the asked ids, in order; unknown or delisted ones come back with IsDel true. */
	private JSONObject goodsListById(Req r) {
		JSONArray data = new JSONArray();
		for (String part : r.str("idList").split(",")) {
			int id;
			try {
				id = Integer.parseInt(part.trim());
			} catch (NumberFormatException e) {
				continue;
			}
			JSONObject g = store.goods(id);
			if (g != null) {
				JSONObject o = goodsDetailJson(store, g);
				data.put(o.put("IsDel", !onSale(g)));
			} else {
				data.put(new JSONObject().put("ID", id).put("GoodsNum", "").put("GoodsName", "该商品已下架").put("SubTitle", "")
						.put("GoodsImage", "").put("ClassId", 0).put("ShopId", 0).put("Specification", "").put("Price", "0.00")
						.put("OriginalPrice", "0.00").put("Stock", "0").put("SoldNum", "0").put("LimitNum", "0").put("Content", "")
						.put("Notice", "").put("IsTop", false).put("IsList", false).put("IsSlide", false).put("AddDate", "")
						.put("EditDate", "").put("ShopName", "").put("IsDel", true));
			}
		}
		return Server.ok("加载成功", data);
	}

	// ---- addresses ----

	private List<JSONObject> addressesOf(int userId) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : store.addresses) {
			if (a.getInt("UserId") == userId) {
				rows.add(a);
			}
		}
		return rows;
	}

	private void makeDefault(int userId, JSONObject chosen) {
		for (JSONObject a : addressesOf(userId)) {
			a.put("IsDefault", a == chosen);
		}
	}

	/** The user's newest address other than the given one, or null. */
	private JSONObject newestOther(int userId, JSONObject except) {
		JSONObject newest = null;
		for (JSONObject o : addressesOf(userId)) {
			if (o != except && (newest == null || o.getInt("ID") > newest.getInt("ID"))) {
				newest = o;
			}
		}
		return newest;
	}

	/** The user's addresses, default first, then newest first. */
	private JSONObject addressList(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		List<JSONObject> mine = addressesOf(u.getInt("ID"));
		mine.sort(Comparator.comparing((JSONObject a) -> !a.getBoolean("IsDefault")).thenComparing(a -> -a.getInt("ID")));
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : mine) {
			rows.add(addressJson(a));
		}
		return listPage(rows, r);
	}

	private JSONObject detailAddress(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		List<JSONObject> mine = addressesOf(u.getInt("ID"));
		for (JSONObject a : mine) {
			if (a.getBoolean("IsDefault")) {
				return Server.ok("加载成功", new JSONArray().put(addressJson(a)));
			}
		}
		return Server.fail("请添加收货地址");
	}

	/** Adds (no id) or edits (id > 0) an address; IsDefault true makes it the only default, a first address is default. */
	private JSONObject saveAddress(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		String name = r.str("UserName");
		String mobile = r.str("Mobile");
		String city = r.str("City");
		String address = r.str("Address");
		if (name.isEmpty() || mobile.isEmpty() || city.isEmpty() || address.isEmpty()) {
			return Server.fail("请填写完整的收货信息");
		}
		if (!mobile.matches("[0-9+\\- ]{7,20}")) {
			return Server.fail("请输入正确的手机号");
		}
		boolean wantDefault = r.str("IsDefault").equalsIgnoreCase("true");
		int userId = u.getInt("ID");
		int id = r.num("id", 0);
		JSONObject a;
		if (id > 0) {
			a = Store.find(store.addresses, "ID", id);
			if (a == null || a.getInt("UserId") != userId) {
				return Server.fail("地址不存在");
			}
		} else {
			a = new JSONObject().put("ID", store.nextId("addresses")).put("UserId", userId).put("Province", "")
					.put("IsDefault", false).put("AddDate", Store.now());
			store.addresses.add(a);
		}
		a.put("UserName", name).put("Mobile", mobile).put("City", city).put("Address", address);
		List<JSONObject> mine = addressesOf(userId);
		if (wantDefault || mine.size() == 1) {
			makeDefault(userId, a);
		} else if (a.getBoolean("IsDefault")) {
			// an edit that drops the default passes it to the newest other address
			makeDefault(userId, newestOther(userId, a));
		}
		return Server.ok("保存成功", a.getInt("ID"));
	}

	private JSONObject deleteAddress(Req r) {
		int userId = r.num("UserId", -1);
		JSONObject a = Store.find(store.addresses, "ID", r.num("id", -1));
		if (a == null || a.getInt("UserId") != userId) {
			return Server.fail("地址不存在");
		}
		store.addresses.remove(a);
		if (a.getBoolean("IsDefault")) {
			makeDefault(userId, newestOther(userId, a));
		}
		return Server.ok("删除成功");
	}

	private JSONObject setDefaultAddress(Req r) {
		int userId = r.num("UserId", -1);
		JSONObject a = Store.find(store.addresses, "ID", r.num("id", -1));
		if (a == null || a.getInt("UserId") != userId) {
			return Server.fail("地址不存在");
		}
		makeDefault(userId, a);
		return Server.ok("设置成功");
	}

	// ---- orders ----

	/** One shop of goodJson: shop id, note and (goods id, count) pairs. */
	private record ShopPart(int shopId, String note, List<int[]> items) {
	}

	private static final Pattern SHOP = Pattern.compile("\"SId\"\\s*:\\s*(\\d+)");
	private static final Pattern NOTE = Pattern.compile("\"SMsg\"\\s*:\\s*\"(.*?)\"\\s*,\\s*\"GItem\"", Pattern.DOTALL);
	private static final Pattern ITEM = Pattern.compile("\"GId\"\\s*:\\s*(\\d+)\\s*,\\s*\"GSum\"\\s*:\\s*(-?\\d+)");

	/** Reads goodJson as JSON, or leniently when the app's string building left it invalid (unescaped notes). */
	static List<ShopPart> parseGoodJson(String text) {
		List<ShopPart> parts = new ArrayList<>();
		try {
			JSONArray a = new JSONArray(text);
			for (int i = 0; i < a.length(); i++) {
				JSONObject s = a.getJSONObject(i);
				List<int[]> items = new ArrayList<>();
				JSONArray g = s.getJSONArray("GItem");
				for (int j = 0; j < g.length(); j++) {
					items.add(new int[] {g.getJSONObject(j).getInt("GId"), g.getJSONObject(j).getInt("GSum")});
				}
				parts.add(new ShopPart(s.optInt("SId"), cleanNote(s.optString("SMsg")), items));
			}
			return parts;
		} catch (JSONException e) {
			parts.clear();
		}
		Matcher m = SHOP.matcher(text);
		List<int[]> bounds = new ArrayList<>();
		while (m.find()) {
			bounds.add(new int[] {m.start(), Integer.parseInt(m.group(1))});
		}
		for (int i = 0; i < bounds.size(); i++) {
			String seg = text.substring(bounds.get(i)[0], i + 1 < bounds.size() ? bounds.get(i + 1)[0] : text.length());
			Matcher n = NOTE.matcher(seg);
			String note = n.find() ? n.group(1) : "";
			List<int[]> items = new ArrayList<>();
			Matcher it = ITEM.matcher(seg);
			while (it.find()) {
				items.add(new int[] {Integer.parseInt(it.group(1)), Integer.parseInt(it.group(2))});
			}
			parts.add(new ShopPart(bounds.get(i)[1], cleanNote(note), items));
		}
		return parts;
	}

	private static String cleanNote(String note) {
		return note == null || note.equals("null") ? "" : note;
	}

	/** Places a goods order (unpaid, Status 1), or with orderNum updates that unpaid order's address and pay type. */
	private JSONObject goodsOrder(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int userId = u.getInt("ID");
		JSONObject address = Store.find(store.addresses, "ID", r.num("shopAId", -1));
		if (address == null || address.getInt("UserId") != userId) {
			return Server.fail("请选择收货地址");
		}
		String payType = r.str("payType");
		if (!payType.equals("支付宝") && !payType.equals("微信")) {
			return Server.fail("请选择支付方式");
		}
		if (r.has("orderNum")) {
			JSONObject o = store.order(r.str("orderNum"));
			if (o == null || o.getInt("UserId") != userId) {
				return Server.fail("订单不存在");
			}
			if (o.getBoolean("PayStatus")) {
				return Server.fail("该订单已支付");
			}
			o.put("AddressId", address.getInt("ID")).put("PayType", payType);
			return Server.ok("下单成功", o.getString("Nunmber"));
		}
		List<ShopPart> parts = parseGoodJson(r.str("goodJson"));
		JSONArray lines = new JSONArray();
		double total = 0;
		for (ShopPart p : parts) {
			for (int[] item : p.items()) {
				JSONObject g = store.goods(item[0]);
				if (g == null || !onSale(g)) {
					return Server.fail(g == null ? "商品不存在" : "商品“" + g.getString("GoodsName") + "”已下架");
				}
				int count = item[1];
				if (count < 1) {
					return Server.fail("购买数量有误");
				}
				if (count > g.getInt("Stock")) {
					return Server.fail("商品“" + g.getString("GoodsName") + "”库存不足");
				}
				int limit = g.optInt("LimitNum");
				if (limit > 0 && count > limit) {
					return Server.fail("商品“" + g.getString("GoodsName") + "”限购" + limit + "件");
				}
				JSONObject line = store.orderLine(g, count, p.note());
				lines.put(line);
				total += Store.parseMoney(g.getString("Price")) * count;
			}
		}
		if (lines.length() == 0) {
			return Server.fail("请选择要购买的商品");
		}
		JSONObject o = store.newOrder(userId, 1, payType, "", total);
		o.put("lines", lines).put("AddressId", address.getInt("ID"));
		return Server.ok("下单成功", o.getString("Nunmber"));
	}

	/** Records a reported payment of any order (goods here; music through MusicPay, and unpaid ones re-paid from the order list). */
	static JSONObject isPaySuccess(Store store, Req r) {
		JSONObject o = store.order(r.str("number"));
		if (o == null) {
			return Server.fail("订单不存在");
		}
		store.payOrder(o);
		return Server.ok("支付成功");
	}

	/** status 0 unpaid, 1 paid and not completed, 2 completed; newest first. */
	private JSONObject orderList(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int status = r.num("status", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.orders.size() - 1; i >= 0; i--) {
			JSONObject o = store.orders.get(i);
			if (o.getInt("UserId") != u.getInt("ID")) {
				continue;
			}
			boolean paid = o.getBoolean("PayStatus");
			int st = o.getInt("Status");
			boolean match = switch (status) {
				case 0 -> !paid && st >= 1 && st < 4;
				case 1 -> paid && st < 4;
				case 2 -> st >= 4;
				default -> true;
			};
			if (match) {
				rows.add(orderJson(o));
			}
		}
		return listPage(rows, r);
	}

	/** Confirms receipt of a shipped order: Status 3 becomes 4 (completed). */
	private JSONObject setOrderStatus(Req r) {
		JSONObject o = store.order(r.str("orderNum"));
		if (o == null) {
			return Server.fail("订单不存在");
		}
		if (!o.getBoolean("PayStatus")) {
			return Server.fail("订单未付款");
		}
		if (o.getInt("Status") >= 4) {
			return Server.fail("订单已完成");
		}
		if (o.getInt("Status") < 3) {
			return Server.fail("订单尚未发货");
		}
		o.put("Status", 4);
		return Server.ok("确认收货成功");
	}

	/** The lines of one order; TotalPrice = Price x GSum. */
	private JSONObject orderDetail(Req r) {
		JSONObject o = Store.find(store.orders, "ID", r.num("orderID", -1));
		if (o == null) {
			return Server.fail("订单不存在");
		}
		JSONArray data = new JSONArray();
		JSONArray lines = o.getJSONArray("lines");
		for (int i = 0; i < lines.length(); i++) {
			JSONObject l = lines.getJSONObject(i);
			double sum = Store.parseMoney(l.getString("Price")) * l.getInt("GSum");
			data.put(new JSONObject().put("GoodsId", l.getInt("GoodsId")).put("GoodsName", l.getString("GoodsName"))
					.put("GoodsImage", l.getString("GoodsImage")).put("Price", l.getString("Price"))
					.put("GSum", String.valueOf(l.getInt("GSum"))).put("TotalPrice", Store.money(sum))
					.put("UMsg", l.getString("UMsg")).put("ShopId", l.getInt("ShopId")).put("ShopName", l.getString("ShopName")));
		}
		return Server.ok("加载成功", data);
	}
}
