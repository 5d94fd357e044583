package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dreamserver.Server.Req;

/** Hypnosis music (AppMusic), musicians, knowledge articles, buying tracks (MusicPay) and my music. */
final class MusicApi {
	private final Store store;

	MusicApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/AppMusic/GetMusicList", this::musicList);
		s.route("AppApi/AppMusic/GetMusician", this::musicians);
		s.route("AppApi/AppMusic/GetMusicNewsList", this::articles);
		s.route("AppApi/AppMusic/IsPayMusic", this::isPayMusic);
		s.route("AppApi/MusicPay/Index", this::pay);
		s.route("AppApi/MusicPay/IsPaySuccess", r -> ShopApi.isPaySuccess(store, r));
		s.route("AppApi/UserCenter/GetMyMusic", this::myMusic);
		s.route("AppApi/UserCenter/DelMyMusic", this::delMyMusic);
	}

	/** MUSIC object: ClassifyName is the category, cTitle the musician. */
	static JSONObject musicJson(Store s, JSONObject m) {
		JSONObject type = s.doctorType(m.getInt("TypeId"));
		JSONObject musician = s.musician(m.getInt("MusicianId"));
		JSONObject o = new JSONObject().put("ID", m.getInt("ID")).put("Title", m.getString("Title"))
				.put("ClassifyName", type == null ? "" : type.getString("Title"))
				.put("cTitle", musician == null ? "" : musician.getString("Title"))
				.put("PayPoint", String.valueOf(m.getInt("PayPoint")));
		for (String k : new String[] {"Use", "Times", "Occasion", "Money", "Mp3Url", "Summary", "Content"}) {
			o.put(k, m.optString(k));
		}
		return o;
	}

	static JSONObject articleJson(JSONObject a, boolean collected) {
		return new JSONObject().put("ID", a.getInt("ID")).put("Title", a.getString("Title")).put("isColl", collected ? 1 : 0);
	}

	/** Newest first (AddDate, then ID). */
	static void newestFirst(List<JSONObject> rows) {
		rows.sort(Comparator.comparing((JSONObject o) -> o.optString("AddDate")).thenComparingInt(o -> o.getInt("ID")).reversed());
	}

	/** Tracks, newest first; type = category id (doctor type 3), classId = musician id. */
	private JSONObject musicList(Req r) {
		int type = r.num("type", -1);
		int musician = r.num("classId", -1);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject m : store.music) {
			if ((type <= 0 || m.getInt("TypeId") == type) && (musician <= 0 || m.getInt("MusicianId") == musician)) {
				hits.add(m);
			}
		}
		newestFirst(hits);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject m : hits) {
			rows.add(musicJson(store, m));
		}
		return Server.page(rows, r);
	}

	private JSONObject musicians(Req r) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject m : store.musicians) {
			rows.add(new JSONObject().put("ID", m.getInt("ID")).put("Title", m.getString("Title"))
					.put("ImgUrl", m.getString("ImgUrl")).put("Content", m.getString("Content")));
		}
		return Server.page(rows, r);
	}

	/** Articles, newest first; isColl 1 when userId collected it (type 0). */
	private JSONObject articles(Req r) {
		int userId = r.num("userId", -1);
		List<JSONObject> sorted = new ArrayList<>(store.articles);
		newestFirst(sorted);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : sorted) {
			rows.add(articleJson(a, store.collection(userId, 0, a.getInt("ID")) != null));
		}
		return Server.page(rows, r);
	}

	private JSONObject isPayMusic(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		JSONObject m = store.music(r.num("musicId", -1));
		if (m == null) {
			return Server.fail("音乐不存在");
		}
		boolean owned = store.owns(u.getInt("ID"), m.getInt("ID"));
		return Server.ok(owned ? "已购买" : "未购买", owned ? 1 : 0);
	}

	/** Buys tracks: with points at once (balance checked, spend logged), with money as a pending order. */
	private JSONObject pay(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		List<JSONObject> tracks = new ArrayList<>();
		for (String part : r.str("musicId").split(",")) {
			if (part.trim().isEmpty()) {
				continue;
			}
			JSONObject m;
			try {
				m = store.music(Integer.parseInt(part.trim()));
			} catch (NumberFormatException e) {
				m = null;
			}
			if (m == null) {
				return Server.fail("音乐不存在");
			}
			if (store.owns(u.getInt("ID"), m.getInt("ID"))) {
				return Server.fail("您已购买过“" + m.getString("Title") + "”");
			}
			if (!tracks.contains(m)) {
				tracks.add(m);
			}
		}
		if (tracks.isEmpty()) {
			return Server.fail("请选择要购买的音乐");
		}
		String payType = r.str("payType");
		int points = 0;
		double money = 0;
		StringBuilder names = new StringBuilder("购买音乐：");
		JSONArray ids = new JSONArray();
		JSONArray lines = new JSONArray();
		for (JSONObject m : tracks) {
			points += m.getInt("PayPoint");
			money += Store.parseMoney(m.getString("Money"));
			names.append(ids.length() > 0 ? "、" : "").append(m.getString("Title"));
			ids.put(m.getInt("ID"));
			JSONObject musician = store.musician(m.getInt("MusicianId"));
			lines.put(new JSONObject().put("GoodsId", m.getInt("ID")).put("GoodsName", m.getString("Title"))
					.put("GoodsImage", musician == null ? "" : musician.getString("ImgUrl")).put("Price", m.getString("Money"))
					.put("GSum", 1).put("ShopId", 0).put("ShopName", "催眠音乐").put("UMsg", ""));
		}
		if (payType.equals("积分")) {
			if (u.getInt("Point") < points) {
				return Server.fail("积分不足");
			}
			store.addPoints(u, -points, "购买音乐");
			JSONObject o = store.newOrder(u.getInt("ID"), 2, payType, names.toString(), 0);
			o.put("MusicIds", ids).put("lines", lines);
			store.payOrder(o);
			return Server.ok("购买成功", o.getString("Nunmber"));
		}
		if (!payType.equals("支付宝") && !payType.equals("微信")) {
			return Server.fail("请选择支付方式");
		}
		JSONObject o = store.newOrder(u.getInt("ID"), 2, payType, names.toString(), money);
		o.put("MusicIds", ids).put("lines", lines);
		return Server.ok("下单成功", o.getString("Nunmber"));
	}

	/** The user's bought tracks, newest first: ID is the purchase record, MusicId the track. */
	private JSONObject myMusic(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.userMusic.size() - 1; i >= 0; i--) {
			JSONObject rec = store.userMusic.get(i);
			JSONObject m = store.music(rec.getInt("MusicId"));
			if (rec.getInt("UserId") == u.getInt("ID") && m != null) {
				rows.add(musicJson(store, m).put("ID", rec.getInt("ID")).put("MusicId", m.getInt("ID")));
			}
		}
		return Server.page(rows, r);
	}

	private JSONObject delMyMusic(Req r) {
		JSONObject rec = Store.find(store.userMusic, "ID", r.num("id", -1));
		if (rec == null) {
			return Server.fail("该音乐不存在");
		}
		store.userMusic.remove(rec);
		return Server.ok("删除成功");
	}
}
