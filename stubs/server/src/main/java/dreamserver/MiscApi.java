/*
 * Groups the remaining routes, most of which read store.config or Store lists. A collection is a
 * record keyed by user, type and id that each call toggles. Listing rebuilds each collection
 * through ShopApi or MusicApi and skips things that no longer exist. VIP is two calls: upgradeVip
 * makes an order through store.newOrder with type 3, only for a user whose GroupId is "1".
 * isPaySuccess then passes only orders whose OrderType is 3 to store.payOrder.
 */
package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import dreamserver.Server.Req;

/** Home banner, config (phone, share, update), WeChat prepay, collections, points log and VIP membership. */
final class MiscApi {
	private final Store store;

	MiscApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/MainPage/Banner", this::homeBanner);
		s.route("AppApi/UserCenter/GetServerTel", this::serverTel);
		s.route("AppApi/UserCenter/GetShare", this::share);
		s.route("AppApi/UserCenter/CheckUpdate", this::checkUpdate);
		s.route("AppApi/Weixin/Index", this::weixin);
		s.route("AppApi/AppCollection/CollectOperat", this::collectOperat);
		s.route("AppApi/AppCollection/GetMyCollection", this::myCollection);
		s.route("AppApi/UserCenter/GetPointList", this::pointList);
		s.route("AppApi/UserCenter/GetVIPInfo", this::vipInfo);
		s.route("AppApi/UserCenter/UpgradeVip", this::upgradeVip);
		s.route("AppApi/UserCenter/IsPaySuccess", this::isPaySuccess);
	}

	private JSONObject homeBanner(Req r) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject b : store.homeBanners) {
			rows.add(new JSONObject().put("ID", b.getInt("ID")).put("ImgUrl", b.getString("ImgUrl")).put("Title", b.getString("Title"))
					.put("LinkUrl", b.getString("LinkUrl")));
		}
		return Server.all(rows);
	}

	private JSONObject serverTel(Req r) {
		return Server.ok("加载成功", store.config.getString("serverTel"));
	}

	private JSONObject share(Req r) {
		return Server.ok("加载成功", store.base + "/Share/Index").put("DataA", store.config.getString("shareText"));
	}

	/** "y" (apk path, notes) only when the configured version is newer than the app's. */
	private JSONObject checkUpdate(Req r) {
		int latest = Integer.parseInt(store.config.getString("version").trim());
		int current = r.num("version", 0);
		if (latest <= current) {
			return Server.fail("已是最新版本");
		}
		return Server.ok("发现新版本", store.config.getString("apkPath")).put("DataA", store.config.getString("apkNotes"));
	}

	/** A made-up prepay_id for a known order; Data is JSON text. */
	private JSONObject weixin(Req r) {
		String number = r.str("out_trade_no");
		if (store.order(number) == null && store.serviceOrder(number) == null) {
			return Server.fail("订单不存在");
		}
		return Server.ok("获取成功", new JSONObject().put("prepay_id", store.newPrepayId()).toString());
	}

	/** Whether a thing of a collection type (0 article, 2 goods, 4 music) exists. */
	private boolean collectable(int type, int id) {
		return switch (type) {
			case 0 -> store.article(id) != null;
			case 2 -> store.goods(id) != null;
			case 4 -> store.music(id) != null;
			default -> false;
		};
	}

	/** Toggles a collection: 收藏成功 when added, 已取消收藏 when removed. */
	private JSONObject collectOperat(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int type = r.num("CollectType", -1);
		int id = r.num("CollectId", -1);
		if (!collectable(type, id)) {
			return Server.fail("收藏对象不存在");
		}
		JSONObject c = store.collection(u.getInt("ID"), type, id);
		if (c != null) {
			store.collections.remove(c);
			return Server.ok("已取消收藏");
		}
		store.collections.add(new JSONObject().put("ID", store.nextId("collections")).put("UserId", u.getInt("ID"))
				.put("CollectType", type).put("CollectId", id).put("AddDate", Store.now()));
		return Server.ok("收藏成功");
	}

	/** The user's collections of one type, newest first, as the full goods / music / article objects. */
	private JSONObject myCollection(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int type = r.num("Types", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.collections.size() - 1; i >= 0; i--) {
			JSONObject c = store.collections.get(i);
			if (c.getInt("UserId") != u.getInt("ID") || c.getInt("CollectType") != type) {
				continue;
			}
			int id = c.getInt("CollectId");
			if (type == 2 && store.goods(id) != null) {
				rows.add(ShopApi.goodsListJson(store.goods(id)));
			} else if (type == 4 && store.music(id) != null) {
				rows.add(MusicApi.musicJson(store, store.music(id)));
			} else if (type == 0 && store.article(id) != null) {
				rows.add(MusicApi.articleJson(store.article(id), true));
			}
		}
		return Server.page(rows, r);
	}

	/** The points log, newest first: option 1 earned, 0 spent. */
	private JSONObject pointList(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int option = r.num("option", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.pointsLog.size() - 1; i >= 0; i--) {
			JSONObject p = store.pointsLog.get(i);
			if (p.getInt("UserId") == u.getInt("ID") && (option < 0 || p.getInt("Option") == option)) {
				rows.add(new JSONObject().put("ID", p.getInt("ID")).put("Summary", p.getString("Summary"))
						.put("Point", String.valueOf(p.getInt("Point"))).put("Option", p.getInt("Option"))
						.put("AddDate", p.getString("AddDate")));
			}
		}
		return Server.page(rows, r);
	}

	private JSONObject vipInfo(Req r) {
		return Server.ok("加载成功", store.config.getString("vipPrice")).put("DataA", store.config.getString("vipDesc"));
	}

	/** A pending VIP order at the configured price. */
	private JSONObject upgradeVip(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		if (!u.getString("GroupId").equals("1")) {
			return Server.fail("您已是VIP");
		}
		String price = store.config.getString("vipPrice");
		JSONObject o = store.newOrder(u.getInt("ID"), 3, "", "开通VIP会员", Store.parseMoney(price));
		o.put("lines", new JSONArray().put(new JSONObject().put("GoodsId", 0).put("GoodsName", "VIP会员")
				.put("GoodsImage", store.config.getString("vipImage")).put("Price", price).put("GSum", 1).put("ShopId", 0)
				.put("ShopName", "美梦在线").put("UMsg", "")));
		return Server.ok("下单成功", o.getString("Nunmber"));
	}

	/** Records a reported payment of a VIP order (only those: goods and music have their own endpoints). */
	private JSONObject isPaySuccess(Req r) {
		JSONObject o = store.order(r.str("number"));
		if (o == null || o.getInt("OrderType") != 3) {
			return Server.fail("订单不存在");
		}
		store.payOrder(o);
		return Server.ok("支付成功");
	}
}
