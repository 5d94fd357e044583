package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * In-memory state: the catalogue and config loaded from seed.json, and the rows the calls create
 * (lost on restart). Rows are JSONObjects. Callers hold the store's monitor (Server does it for
 * every request), so nothing here locks on its own.
 */
public final class Store {
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	static final DateTimeFormatter ORDER_TIME = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss");
	static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
	private static final DateTimeFormatter NUMBER_TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** http://localhost:port, the base of absolute links. */
	final String base;
	final byte[] png;
	final byte[] wav;

	// catalogue and config (seed)
	final JSONObject config;
	final JSONObject pages;
	final JSONObject shippedOrderTemplate;
	final List<JSONObject> homeBanners;
	final Map<String, List<JSONObject>> testBanners = new HashMap<>();
	final List<JSONObject> goodsTypes;
	final List<JSONObject> shops;
	final List<JSONObject> goods;
	final List<JSONObject> doctorTypes;
	final List<JSONObject> musicians;
	final List<JSONObject> music;
	final List<JSONObject> articles;
	final List<JSONObject> doctors;
	final List<JSONObject> areas;
	final List<JSONObject> tests;

	// state made by the calls (a seeded author and its rows may start some of them)
	final List<JSONObject> users;
	final List<JSONObject> bindings = new ArrayList<>();
	final List<JSONObject> addresses;
	final List<JSONObject> orders = new ArrayList<>();
	final List<JSONObject> serviceOrders = new ArrayList<>();
	final List<JSONObject> userMusic = new ArrayList<>();
	final List<JSONObject> collections = new ArrayList<>();
	final List<JSONObject> attentions = new ArrayList<>();
	final List<JSONObject> comments;
	final List<JSONObject> areaMembers = new ArrayList<>();
	final List<JSONObject> attendance = new ArrayList<>();
	final List<JSONObject> posts;
	final List<JSONObject> pointsLog = new ArrayList<>();
	final List<JSONObject> feedback = new ArrayList<>();
	final List<JSONObject> testResults = new ArrayList<>();
	/** Uploaded files by lower-case path (/upload/...). */
	final Map<String, byte[]> uploads = new HashMap<>();

	private final Map<String, Integer> counters = new HashMap<>();
	private final Random random = new Random();

	private Store(Path home, String base, JSONObject seed) throws IOException {
		this.base = base;
		this.png = Files.readAllBytes(home.resolve("static").resolve("placeholder.png"));
		this.wav = Files.readAllBytes(home.resolve("static").resolve("silence.wav"));
		config = seed.getJSONObject("config");
		pages = seed.getJSONObject("pages");
		shippedOrderTemplate = seed.getJSONObject("shippedOrderTemplate");
		homeBanners = list(seed, "homeBanners");
		JSONObject tb = seed.getJSONObject("testBanners");
		for (String k : tb.keySet()) {
			testBanners.put(k.toLowerCase(Locale.ROOT), list(tb, k));
		}
		goodsTypes = list(seed, "goodsTypes");
		shops = list(seed, "shops");
		goods = list(seed, "goods");
		doctorTypes = list(seed, "doctorTypes");
		musicians = list(seed, "musicians");
		music = list(seed, "music");
		articles = list(seed, "articles");
		doctors = list(seed, "doctors");
		areas = list(seed, "areas");
		tests = list(seed, "tests");
		users = list(seed, "users");
		addresses = list(seed, "addresses");
		posts = list(seed, "posts");
		comments = list(seed, "comments");
		prepare();
	}

	/** Reads seed.json from home, with {HOST} in its texts replaced by base. */
	static Store load(Path home, String base) throws IOException {
		String text = new String(Files.readAllBytes(home.resolve("seed.json")), StandardCharsets.UTF_8);
		return new Store(home, base, new JSONObject(text.replace("{HOST}", base)));
	}

	private static List<JSONObject> list(JSONObject o, String key) {
		List<JSONObject> rows = new ArrayList<>();
		JSONArray a = o.optJSONArray(key);
		if (a != null) {
			for (int i = 0; i < a.length(); i++) {
				rows.add(a.getJSONObject(i));
			}
		}
		return rows;
	}

	/** Fills derived seed fields (image rows, question and answer ids, post dates) and the id counters. */
	private void prepare() {
		int imageId = 1;
		for (JSONObject g : goods) {
			JSONArray paths = g.getJSONArray("images");
			JSONArray rows = new JSONArray();
			for (int i = 0; i < paths.length(); i++) {
				String p = paths.getString(i);
				rows.put(new JSONObject().put("ID", imageId++).put("ImgUrl", p).put("ImgSmall", p).put("IsCover", i == 0));
			}
			g.put("imageRows", rows);
			g.put("GoodsImage", paths.getString(0));
		}
		int questionId = 1;
		int answerId = 1;
		for (JSONObject t : tests) {
			JSONArray qs = t.optJSONArray("questions");
			if (qs == null) {
				t.put("questions", new JSONArray());
				continue;
			}
			for (int i = 0; i < qs.length(); i++) {
				JSONObject q = qs.getJSONObject(i);
				q.put("Id", questionId++);
				JSONArray as = q.getJSONArray("answers");
				for (int j = 0; j < as.length(); j++) {
					JSONObject a = as.getJSONObject(j);
					a.put("Id", answerId++);
					a.put("Letter", String.valueOf((char) ('A' + j)));
				}
			}
		}
		for (JSONObject d : doctors) {
			JSONArray s = d.getJSONArray("services");
			for (int i = 0; i < s.length(); i++) {
				s.getJSONObject(i).put("ID", d.getInt("ID") * 10 + i + 1);
			}
		}
		LocalDateTime now = LocalDateTime.now();
		for (JSONObject p : posts) {
			if (p.has("minutesAgo")) {
				p.put("AddDate", now.minusMinutes(p.getInt("minutesAgo")).format(TIME));
			}
			if (!p.has("Guids")) {
				p.put("Guids", UUID.randomUUID().toString());
			}
		}
		for (JSONObject c : comments) {
			if (c.has("minutesAgo")) {
				c.put("AddDate", now.minusMinutes(c.getInt("minutesAgo")).format(TIME));
			}
			JSONObject p = c.getInt("Types") == 3 ? post(c.getInt("ClassId")) : null;
			if (p != null) {
				p.put("CommentSum", p.optInt("CommentSum") + 1);
			}
		}
		counters.put("users", Math.max(1001, maxId(users, "ID") + 1));
		counters.put("addresses", Math.max(1, maxId(addresses, "ID") + 1));
		counters.put("posts", Math.max(1, maxId(posts, "SayId") + 1));
		counters.put("comments", Math.max(1, maxId(comments, "ID") + 1));
		// seeded users: the registration reward and any extra points appear in their points log
		for (JSONObject u : users) {
			int points = u.getInt("Point");
			int reward = Math.min(20, points);
			pointsLog.add(new JSONObject().put("ID", nextId("points")).put("UserId", u.getInt("ID")).put("Option", 1)
					.put("Point", reward).put("Summary", "注册奖励").put("AddDate", now.minusDays(30).format(TIME)));
			if (points > reward) {
				pointsLog.add(new JSONObject().put("ID", nextId("points")).put("UserId", u.getInt("ID")).put("Option", 1)
						.put("Point", points - reward).put("Summary", "活动奖励").put("AddDate", now.minusDays(10).format(TIME)));
			}
			giveShippedOrder(u);
		}
	}

	private static int maxId(List<JSONObject> rows, String key) {
		int max = 0;
		for (JSONObject o : rows) {
			max = Math.max(max, o.optInt(key));
		}
		return max;
	}

	/** The next id of a table (counters start at 1 unless the seed already used some). */
	int nextId(String table) {
		int id = counters.getOrDefault(table, 1);
		counters.put(table, id + 1);
		return id;
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	static String today() {
		return LocalDateTime.now().format(DAY);
	}

	/** yyyy-MM-dd HH:mm:ss as yyyy/MM/dd HH:mm:ss. */
	static String orderTime(String time) {
		try {
			return LocalDateTime.parse(time, TIME).format(ORDER_TIME);
		} catch (RuntimeException e) {
			return time;
		}
	}

	static String money(double v) {
		return String.format(Locale.ROOT, "%.2f", v);
	}

	static double parseMoney(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	/** A new order number (yyyyMMddHHmmss + 4 digits), unique among goods and service orders. */
	String newOrderNumber() {
		while (true) {
			String n = LocalDateTime.now().format(NUMBER_TIME) + String.format("%04d", random.nextInt(10000));
			if (order(n) == null && serviceOrder(n) == null) {
				return n;
			}
		}
	}

	String newPrepayId() {
		StringBuilder sb = new StringBuilder("wx").append(LocalDateTime.now().format(NUMBER_TIME));
		for (int i = 0; i < 16; i++) {
			sb.append(Integer.toHexString(random.nextInt(16)));
		}
		return sb.toString();
	}

	// ---- look-ups ----

	static JSONObject find(List<JSONObject> rows, String key, int id) {
		for (JSONObject o : rows) {
			if (o.optInt(key, Integer.MIN_VALUE) == id) {
				return o;
			}
		}
		return null;
	}

	JSONObject user(int id) {
		return find(users, "ID", id);
	}

	/** A user by login name or mobile. */
	JSONObject userByLogin(String name) {
		for (JSONObject u : users) {
			if (u.getString("LoginName").equals(name) || u.getString("Mobile").equals(name)) {
				return u;
			}
		}
		return null;
	}

	JSONObject goods(int id) {
		return find(goods, "ID", id);
	}

	JSONObject shop(int id) {
		return find(shops, "ID", id);
	}

	JSONObject music(int id) {
		return find(music, "ID", id);
	}

	JSONObject musician(int id) {
		return find(musicians, "ID", id);
	}

	JSONObject doctorType(int id) {
		return find(doctorTypes, "ID", id);
	}

	JSONObject doctor(int id) {
		return find(doctors, "ID", id);
	}

	JSONObject article(int id) {
		return find(articles, "ID", id);
	}

	JSONObject area(int id) {
		return find(areas, "ID", id);
	}

	JSONObject test(int id) {
		return find(tests, "ID", id);
	}

	JSONObject post(int id) {
		return find(posts, "SayId", id);
	}

	JSONObject order(String number) {
		for (JSONObject o : orders) {
			if (o.getString("Nunmber").equals(number)) {
				return o;
			}
		}
		return null;
	}

	JSONObject serviceOrder(String number) {
		for (JSONObject o : serviceOrders) {
			if (o.getString("Number").equals(number)) {
				return o;
			}
		}
		return null;
	}

	/** The name shown for a user: nickname, else the mobile. */
	static String displayName(JSONObject u) {
		if (u == null) {
			return "匿名用户";
		}
		String nick = u.optString("NickName");
		return nick.isEmpty() ? u.optString("Mobile") : nick;
	}

	/** The user's collection row of a thing (type 0 article, 2 goods, 4 music), or null. */
	JSONObject collection(int userId, int type, int id) {
		for (JSONObject c : collections) {
			if (c.getInt("UserId") == userId && c.getInt("CollectType") == type && c.getInt("CollectId") == id) {
				return c;
			}
		}
		return null;
	}

	boolean owns(int userId, int musicId) {
		for (JSONObject m : userMusic) {
			if (m.getInt("UserId") == userId && m.getInt("MusicId") == musicId) {
				return true;
			}
		}
		return false;
	}

	/** Gives a track to a user unless already owned. */
	void grantMusic(int userId, int musicId) {
		if (!owns(userId, musicId)) {
			userMusic.add(new JSONObject().put("ID", nextId("userMusic")).put("UserId", userId).put("MusicId", musicId)
					.put("AddDate", now()));
		}
	}

	/** Changes a user's points and logs it: option 1 earned (delta > 0), 0 spent. */
	void addPoints(JSONObject user, int delta, String summary) {
		user.put("Point", user.getInt("Point") + delta);
		pointsLog.add(new JSONObject().put("ID", nextId("points")).put("UserId", user.getInt("ID"))
				.put("Option", delta >= 0 ? 1 : 0).put("Point", Math.abs(delta)).put("Summary", summary).put("AddDate", now()));
	}

	// ---- users and orders ----

	/** A new user: GroupId "1", 20 points (logged), default head, other texts empty, and a shipped order. */
	JSONObject createUser(String loginName, String pwdMd5) {
		JSONObject u = new JSONObject();
		u.put("ID", nextId("users"));
		u.put("LoginName", loginName).put("Mobile", loginName).put("LoginPwd", pwdMd5);
		for (String k : new String[] {"NickName", "TrueName", "Email", "QQ", "Province", "City", "Address", "Birthday", "Sex",
				"IsMarried", "AndroidToke", "SafeCode"}) {
			u.put(k, "");
		}
		u.put("HeadPic", config.getString("defaultHead"));
		u.put("Status", true).put("Types", 0).put("Amount", 0).put("IsPush", true);
		u.put("GroupId", "1").put("Point", 0).put("AddDate", now());
		users.add(u);
		addPoints(u, 20, "注册奖励");
		giveShippedOrder(u);
		return u;
	}

	/**
	 * Gives the user a paid, shipped goods order copied from the seed's template, so that confirming
	 * receipt can be tried at once: the seed cannot hold orders of users that do not exist yet.
	 */
	void giveShippedOrder(JSONObject user) {
		JSONObject t = shippedOrderTemplate;
		JSONArray lines = new JSONArray();
		double total = 0;
		JSONArray items = t.getJSONArray("lines");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			JSONObject g = goods(it.getInt("GoodsId"));
			if (g == null) {
				continue;
			}
			JSONObject line = orderLine(g, it.getInt("GSum"), it.optString("UMsg"));
			total += parseMoney(line.getString("Price")) * line.getInt("GSum");
			lines.put(line);
		}
		JSONObject o = newOrder(user.getInt("ID"), 1, t.optString("PayType", "支付宝"), "", total);
		o.put("lines", lines);
		o.put("Status", t.getInt("Status")).put("PayStatus", t.getBoolean("PayStatus"));
		o.put("AddDate", LocalDateTime.now().minusDays(t.optInt("daysAgo", 2)).format(TIME));
	}

	/** An order line snapshot of a goods row. */
	JSONObject orderLine(JSONObject g, int count, String note) {
		JSONObject shop = shop(g.getInt("ShopId"));
		return new JSONObject().put("GoodsId", g.getInt("ID")).put("GoodsName", g.getString("GoodsName"))
				.put("GoodsImage", g.getString("GoodsImage")).put("Price", g.getString("Price")).put("GSum", count)
				.put("ShopId", g.getInt("ShopId")).put("ShopName", shop == null ? "" : shop.getString("ShopName"))
				.put("UMsg", note == null ? "" : note);
	}

	/**
	 * Records a reported payment (once): goods orders become paid with Status 1 (下单成功) and move
	 * their counts from Stock to SoldNum; music orders grant their tracks and VIP orders make the
	 * user a member (GroupId "0"), both then completed (Status 4).
	 */
	void payOrder(JSONObject o) {
		if (o.getBoolean("PayStatus")) {
			return;
		}
		o.put("PayStatus", true);
		int type = o.getInt("OrderType");
		if (type == 1) {
			JSONArray lines = o.getJSONArray("lines");
			for (int i = 0; i < lines.length(); i++) {
				JSONObject l = lines.getJSONObject(i);
				JSONObject g = goods(l.getInt("GoodsId"));
				if (g != null) {
					g.put("SoldNum", g.getInt("SoldNum") + l.getInt("GSum"));
					g.put("Stock", Math.max(0, g.getInt("Stock") - l.getInt("GSum")));
				}
			}
			o.put("Status", 1);
		} else if (type == 2) {
			JSONArray ids = o.getJSONArray("MusicIds");
			for (int i = 0; i < ids.length(); i++) {
				grantMusic(o.getInt("UserId"), ids.getInt(i));
			}
			o.put("Status", 4);
		} else if (type == 3) {
			JSONObject u = user(o.getInt("UserId"));
			if (u != null) {
				u.put("GroupId", "0");
			}
			o.put("Status", 4);
		}
	}

	/** A new unpaid order (OrderType 1 goods, 2 music, 3 VIP), Status 1, no lines yet. */
	JSONObject newOrder(int userId, int type, String payType, String favorName, double total) {
		JSONObject o = new JSONObject();
		o.put("ID", nextId("orders")).put("Nunmber", newOrderNumber()).put("UserId", userId).put("OrderType", type)
				.put("AddressId", 0).put("PayType", payType).put("TotalMoney", money(total)).put("Status", 1)
				.put("PayStatus", false).put("ServerStauts", 0).put("FavorName", favorName).put("AddDate", now())
				.put("lines", new JSONArray()).put("MusicIds", new JSONArray());
		orders.add(o);
		return o;
	}
}
