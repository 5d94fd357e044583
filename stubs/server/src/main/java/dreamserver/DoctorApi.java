/*
 * Serves doctor listings, service orders and follows from the shared Store. The orders route
 * creates an order with Status 0 and stores the service it matched in ServiceIdx. That index is -1
 * for a name that is neither a listed service nor one of the two booking names. When a service is
 * found, its Money replaces the sent amount. isPaySuccess moves an order from 0 to 1 only once and
 * then adds one to that service's YyCount. Following toggles an attention record, and each change
 * moves the doctor's FsSum, which is clamped at zero on removal. doctorDetail reports the follow
 * state in PageTotal.
 */
package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import dreamserver.Server.Req;

/** Doctors (Doctor), their paid services and bookings (GetMyServer), following doctors (AppAttention). */
final class DoctorApi {
	private static final String PHONE = "电话预约";
	private static final String OFFLINE = "线下预约";

	private final Store store;

	DoctorApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/Doctor/GetDoctorType", this::doctorTypes);
		s.route("AppApi/Doctor/NowDayHot", this::nowDayHot);
		s.route("AppApi/Doctor/DoctorDetail", this::doctorDetail);
		s.route("AppApi/Doctor/DoctorList", this::doctorList);
		s.route("AppApi/Doctor/Orders", this::orders);
		s.route("AppApi/Doctor/IsPaySuccess", this::isPaySuccess);
		s.route("AppApi/UserCenter/GetMyServer", this::myServer);
		s.route("AppApi/AppAttention/AttentionOperat", this::attentionOperat);
		s.route("AppApi/AppAttention/GetMyAttention", this::myAttention);
		s.route("AppApi/AppAttention/Delete", this::deleteAttention);
	}

	/** DOCTOR list object. */
	static JSONObject doctorListJson(JSONObject d) {
		return new JSONObject().put("ID", d.getInt("ID")).put("Name", d.getString("Name")).put("HeadImg", d.getString("HeadImg"))
				.put("DoctorLevel", d.getString("DoctorLevel")).put("Summary", d.getString("Summary"));
	}

	/** Categories: type 2 consultation (with Icon), type 3 music. */
	private JSONObject doctorTypes(Req r) {
		int type = r.num("type", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject t : store.doctorTypes) {
			if (t.getInt("type") == type) {
				rows.add(new JSONObject().put("ID", t.getInt("ID")).put("Title", t.getString("Title")).put("Icon", t.getString("Icon")));
			}
		}
		return Server.all(rows);
	}

	/** Today's hot doctors: Data = list 1, DataA = list 2. */
	private JSONObject nowDayHot(Req r) {
		JSONArray one = new JSONArray();
		JSONArray two = new JSONArray();
		for (JSONObject d : store.doctors) {
			int hot = d.optInt("Hot");
			if (hot == 1) {
				one.put(doctorListJson(d));
			} else if (hot == 2) {
				two.put(doctorListJson(d));
			}
		}
		return Server.ok("加载成功", one).put("DataA", two);
	}

	private JSONObject attention(int userId, int doctorId) {
		for (JSONObject a : store.attentions) {
			if (a.getInt("UserId") == userId && a.getInt("ExpertId") == doctorId) {
				return a;
			}
		}
		return null;
	}

	/** Data = doctor, DataA = its 4 services, DataB = specialties (texts), PageTotal = 1 when userId follows it. */
	private JSONObject doctorDetail(Req r) {
		JSONObject d = store.doctor(r.num("ID", -1));
		if (d == null) {
			return Server.fail("该医生不存在");
		}
		JSONObject data = doctorListJson(d).put("FsSum", String.valueOf(d.getInt("FsSum")));
		for (String k : new String[] {"Red", "Hots", "Skill", "Content", "Position"}) {
			data.put(k, d.optString(k));
		}
		JSONArray services = new JSONArray();
		JSONArray rows = d.getJSONArray("services");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject s = rows.getJSONObject(i);
			services.put(new JSONObject().put("ID", s.getInt("ID")).put("Name", s.getString("Name")).put("Money", s.getString("Money"))
					.put("YyCount", s.getInt("YyCount")).put("Status", s.getBoolean("Status")));
		}
		JSONArray specialties = new JSONArray(d.getJSONArray("specialties").toList());
		int follows = attention(r.num("userId", -1), d.getInt("ID")) != null ? 1 : 0;
		return Server.ok("加载成功", data).put("DataA", services).put("DataB", specialties).put("PageTotal", follows);
	}

	/** The doctors of one consultation category (ID), paged. */
	private JSONObject doctorList(Req r) {
		int typeId = r.num("ID", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject d : store.doctors) {
			if (d.getInt("TypeId") == typeId) {
				rows.add(doctorListJson(d));
			}
		}
		return Server.page(rows, r);
	}

	/** The service a booking is for: by name, else 电话预约 / 线下预约 by their places (3rd, 4th). */
	private static int serviceIndex(JSONObject d, String name) {
		JSONArray s = d.getJSONArray("services");
		for (int i = 0; i < s.length(); i++) {
			if (s.getJSONObject(i).getString("Name").equals(name)) {
				return i;
			}
		}
		return name.equals(PHONE) ? 2 : name.equals(OFFLINE) ? 3 : -1;
	}

	/** An unpaid service order (Status 0); money is the service's price. */
	private JSONObject orders(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		JSONObject d = store.doctor(r.num("doctorId", r.num("ID", -1)));
		if (d == null) {
			return Server.fail("该医生不存在");
		}
		String name = r.str("jectName");
		if (name.isEmpty()) {
			return Server.fail("请选择服务项目");
		}
		int idx = serviceIndex(d, name);
		String money = r.str("money");
		if (idx >= 0) {
			JSONObject service = d.getJSONArray("services").getJSONObject(idx);
			if (!service.getBoolean("Status")) {
				return Server.fail("该服务暂未开通");
			}
			money = service.getString("Money");
		}
		if (Store.parseMoney(money) <= 0) {
			return Server.fail("服务金额有误");
		}
		String payType = r.str("payType");
		if (!payType.equals("支付宝") && !payType.equals("微信")) {
			return Server.fail("请选择支付方式");
		}
		boolean booking = name.equals(PHONE) || name.equals(OFFLINE);
		if (booking && r.str("userName").isEmpty()) {
			return Server.fail("请输入您的姓名");
		}
		if (booking && r.str("mobile").isEmpty()) {
			return Server.fail("请输入您的手机号");
		}
		if (booking && r.str("times").isEmpty()) {
			return Server.fail("请输入您的预约时间");
		}
		if (name.equals(PHONE) && r.str("timeLong").isEmpty()) {
			return Server.fail("请输入预约时长");
		}
		JSONObject o = new JSONObject().put("ID", store.nextId("serviceOrders")).put("Number", store.newOrderNumber())
				.put("UserId", u.getInt("ID")).put("DoctorId", d.getInt("ID")).put("ServiceIdx", idx).put("jectName", name)
				.put("types", name.equals(OFFLINE) ? 2 : 1).put("Money", Store.money(Store.parseMoney(money)))
				.put("PayType", payType).put("Times", r.str("times")).put("TimeLong", r.str("timeLong"))
				.put("UserName", r.str("userName")).put("Mobile", booking ? r.str("mobile") : u.getString("Mobile"))
				.put("Summary", r.str("summary")).put("Status", 0).put("AddDate", Store.now());
		store.serviceOrders.add(o);
		return Server.ok("下单成功", o.getString("Number"));
	}

	/** Records a paid service order (Status 1, one more buyer of the service). */
	private JSONObject isPaySuccess(Req r) {
		JSONObject o = store.serviceOrder(r.str("number"));
		if (o == null) {
			return Server.fail("订单不存在");
		}
		if (o.getInt("Status") == 0) {
			o.put("Status", 1);
			JSONObject d = store.doctor(o.getInt("DoctorId"));
			int idx = o.getInt("ServiceIdx");
			if (d != null && idx >= 0) {
				JSONObject s = d.getJSONArray("services").getJSONObject(idx);
				s.put("YyCount", s.getInt("YyCount") + 1);
			}
		}
		return Server.ok("支付成功");
	}

	/** The user's service orders, newest first: types 2 offline bookings, 1 the others. */
	private JSONObject myServer(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int types = r.num("types", 1);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.serviceOrders.size() - 1; i >= 0; i--) {
			JSONObject o = store.serviceOrders.get(i);
			if (o.getInt("UserId") != u.getInt("ID") || o.getInt("types") != types) {
				continue;
			}
			JSONObject d = store.doctor(o.getInt("DoctorId"));
			String name = o.getString("jectName");
			String time = o.getString("Times");
			if (!o.getString("TimeLong").isEmpty()) {
				time += " 时长：" + o.getString("TimeLong");
			}
			rows.add(new JSONObject().put("ID", o.getInt("ID")).put("Number", o.getString("Number")).put("Money", o.getString("Money"))
					.put("Name", d == null ? "" : d.getString("Name")).put("HeadImg", d == null ? "" : d.getString("HeadImg"))
					.put("DoctorLevel", d == null ? "" : d.getString("DoctorLevel")).put("Summary", d == null ? "" : d.getString("Summary"))
					.put("ExpMobile", o.getString("Mobile")).put("Servers", name).put("TepTime", time)
					.put("Address", name.equals(OFFLINE) && d != null ? d.optString("Address") : "")
					.put("OrderSummary", o.getString("Summary")).put("UserName", o.getString("UserName"))
					.put("PayType", o.getString("PayType")).put("Status", o.getInt("Status")).put("AddDate", o.getString("AddDate")));
		}
		return Server.page(rows, r);
	}

	/** Toggles following a doctor; FsSum follows. */
	private JSONObject attentionOperat(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		JSONObject d = store.doctor(r.num("AttrId", -1));
		if (u == null || d == null) {
			return Server.fail(u == null ? "用户不存在" : "该医生不存在");
		}
		JSONObject a = attention(u.getInt("ID"), d.getInt("ID"));
		if (a != null) {
			store.attentions.remove(a);
			d.put("FsSum", Math.max(0, d.getInt("FsSum") - 1));
			return Server.ok("已取消关注");
		}
		store.attentions.add(new JSONObject().put("Id", store.nextId("attentions")).put("UserId", u.getInt("ID"))
				.put("ExpertId", d.getInt("ID")).put("AttrType", r.num("AttrType", 1)).put("AddDate", Store.now()));
		d.put("FsSum", d.getInt("FsSum") + 1);
		return Server.ok("关注成功");
	}

	/** Followed doctors, newest first: Id is the follow record, ExpertId the doctor. None: Status n (My follows then shows its empty view). */
	private JSONObject myAttention(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.attentions.size() - 1; i >= 0; i--) {
			JSONObject a = store.attentions.get(i);
			JSONObject d = store.doctor(a.getInt("ExpertId"));
			if (a.getInt("UserId") == u.getInt("ID") && d != null) {
				rows.add(doctorListJson(d).put("Id", a.getInt("Id")).put("ExpertId", d.getInt("ID")));
			}
		}
		if (rows.isEmpty()) {
			return Server.fail("暂无关注");
		}
		return Server.page(rows, r);
	}

	private JSONObject deleteAttention(Req r) {
		JSONObject a = Store.find(store.attentions, "Id", r.num("id", -1));
		if (a == null) {
			return Server.fail("关注记录不存在");
		}
		store.attentions.remove(a);
		JSONObject d = store.doctor(a.getInt("ExpertId"));
		if (d != null) {
			d.put("FsSum", Math.max(0, d.getInt("FsSum") - 1));
		}
		return Server.ok("已取消关注");
	}
}
