/*
 * Handles the community routes over the Store's areas, areaMembers, attendance, posts, uploads and
 * comments lists. Sign-in requires a member record and no attendance entry for today; it then adds
 * that entry and 5 points. A post keeps its picture paths in an images array, and the files sit in
 * store.uploads under lower-cased keys. Deleting a post removes those keys and its type-3
 * comments. Listing sorts by AddDate, then SayId, both descending, before paging.
 */
package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import dreamserver.Server.Req;

/** The community (Say): areas, membership, daily sign-in, posts with pictures. */
final class CommunityApi {
	private final Store store;

	CommunityApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/Say/GetArea", this::areas);
		s.route("AppApi/Say/AreaUsers", this::areaUsers);
		s.route("AppApi/Say/AppendArea", this::appendArea);
		s.route("AppApi/Say/Attendance", this::attendance);
		s.route("AppApi/Say/SelectSayData", this::selectSayData);
		s.route("AppApi/Say/SaveSay", this::saveSay);
		s.route("AppApi/Say/DeleteSay", this::deleteSay);
	}

	/** Areas in seed order, with the AreaName/AreaIcon aliases of Title/ImgUrl. */
	private JSONObject areas(Req r) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject a : store.areas) {
			rows.add(new JSONObject().put("ID", a.getInt("ID")).put("Title", a.getString("Title")).put("ImgUrl", a.getString("ImgUrl"))
					.put("AreaName", a.getString("Title")).put("AreaIcon", a.getString("ImgUrl")));
		}
		return Server.all(rows);
	}

	private JSONObject member(int userId, int areaId) {
		for (JSONObject m : store.areaMembers) {
			if (m.getInt("UserId") == userId && m.getInt("AreaId") == areaId) {
				return m;
			}
		}
		return null;
	}

	private boolean signedToday(int userId, int areaId) {
		String day = Store.today();
		for (JSONObject a : store.attendance) {
			if (a.getInt("UserId") == userId && a.getInt("AreaId") == areaId && a.getString("Day").equals(day)) {
				return true;
			}
		}
		return false;
	}

	/** Area header: members, posts today, and this user's IsJiaRu (0/1) and IsQianDao (-1 not a member, 0, 1). */
	private JSONObject areaUsers(Req r) {
		JSONObject a = store.area(r.num("areaId", -1));
		if (a == null) {
			return Server.fail("社区不存在");
		}
		int areaId = a.getInt("ID");
		int count = 0;
		for (JSONObject m : store.areaMembers) {
			if (m.getInt("AreaId") == areaId) {
				count++;
			}
		}
		int today = 0;
		String day = Store.today();
		for (JSONObject p : store.posts) {
			if (p.getInt("AreaId") == areaId && p.getString("AddDate").startsWith(day)) {
				today++;
			}
		}
		JSONObject u = store.user(r.num("userId", -1));
		boolean joined = u != null && member(u.getInt("ID"), areaId) != null;
		int signed = !joined ? -1 : (signedToday(u.getInt("ID"), areaId) ? 1 : 0);
		JSONObject data = new JSONObject().put("AreaName", a.getString("Title")).put("AreaIcon", a.getString("ImgUrl"))
				.put("RCount", count).put("DaySayCount", today).put("IsQianDao", signed).put("IsJiaRu", joined ? 1 : 0);
		return Server.ok("加载成功", data);
	}

	/** Toggles membership. */
	private JSONObject appendArea(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		JSONObject a = store.area(r.num("areaId", -1));
		if (u == null || a == null) {
			return Server.fail(u == null ? "用户不存在" : "社区不存在");
		}
		JSONObject m = member(u.getInt("ID"), a.getInt("ID"));
		if (m != null) {
			store.areaMembers.remove(m);
			return Server.ok("已退出");
		}
		store.areaMembers.add(new JSONObject().put("UserId", u.getInt("ID")).put("AreaId", a.getInt("ID")).put("AddDate", Store.now()));
		return Server.ok("加入成功");
	}

	/** Daily sign-in of a member: once per area and day, +5 points. */
	private JSONObject attendance(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		JSONObject a = store.area(r.num("areaId", -1));
		if (u == null || a == null) {
			return Server.fail(u == null ? "用户不存在" : "社区不存在");
		}
		int userId = u.getInt("ID");
		int areaId = a.getInt("ID");
		if (member(userId, areaId) == null) {
			return Server.fail("请先加入社区");
		}
		if (signedToday(userId, areaId)) {
			return Server.fail("今天已签到");
		}
		store.attendance.add(new JSONObject().put("UserId", userId).put("AreaId", areaId).put("Day", Store.today()));
		store.addPoints(u, 5, "社区签到");
		return Server.ok("签到成功");
	}

	/** POST object with area name, author (nickname or mobile) and pictures. */
	private JSONObject postJson(JSONObject p) {
		JSONObject area = store.area(p.getInt("AreaId"));
		JSONObject author = store.user(p.getInt("UserId"));
		JSONArray images = new JSONArray();
		JSONArray rows = p.getJSONArray("images");
		for (int i = 0; i < rows.length(); i++) {
			JSONObject im = rows.getJSONObject(i);
			images.put(new JSONObject().put("BigImg", im.getString("BigImg")).put("SmallImg", im.getString("SmallImg"))
					.put("IsCover", i == 0 ? "true" : "false"));
		}
		return new JSONObject().put("SayId", p.getInt("SayId")).put("Guids", p.getString("Guids")).put("AreaId", p.getInt("AreaId"))
				.put("AreaName", area == null ? "" : area.getString("Title")).put("UserId", p.getInt("UserId"))
				.put("UserName", Store.displayName(author))
				.put("UserFace", author == null ? store.config.getString("defaultHead") : author.getString("HeadPic"))
				.put("Content", p.getString("Content")).put("Hit", p.optInt("Hit")).put("CommentSum", p.optInt("CommentSum"))
				.put("ShareSum", p.optInt("ShareSum")).put("AddDate", p.getString("AddDate")).put("ImgList", images);
	}

	/** Posts newest first, of one area (areaId), one author (userId) or all. */
	private JSONObject selectSayData(Req r) {
		int areaId = r.num("areaId", -1);
		int userId = r.num("userId", -1);
		List<JSONObject> hits = new ArrayList<>();
		for (JSONObject p : store.posts) {
			if ((areaId <= 0 || p.getInt("AreaId") == areaId) && (userId <= 0 || p.getInt("UserId") == userId)) {
				hits.add(p);
			}
		}
		hits.sort(Comparator.comparing((JSONObject p) -> p.getString("AddDate")).thenComparingInt(p -> p.getInt("SayId")).reversed());
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject p : hits) {
			rows.add(postJson(p));
		}
		return Server.page(rows, r);
	}

	/** A new post with up to 9 pictures, stored under /upload/say/. */
	private JSONObject saveSay(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		JSONObject a = store.area(r.num("areaId", -1));
		if (u == null || a == null) {
			return Server.fail(u == null ? "用户不存在" : "社区不存在");
		}
		String content = r.str("content");
		if (content.isEmpty() && r.files.isEmpty()) {
			return Server.fail("发表内容不能为空");
		}
		if (r.files.size() > 9) {
			return Server.fail("最多只能上传9张图片");
		}
		int sayId = store.nextId("posts");
		JSONArray images = new JSONArray();
		long stamp = System.currentTimeMillis();
		for (int i = 0; i < r.files.size(); i++) {
			Server.Upload f = r.files.get(i);
			String path = "/upload/say/" + sayId + "_" + stamp + "_" + (i + 1) + Pages.imageExt(f.fileName);
			store.uploads.put(path.toLowerCase(Locale.ROOT), f.bytes);
			images.put(new JSONObject().put("BigImg", path).put("SmallImg", path));
		}
		store.posts.add(new JSONObject().put("SayId", sayId).put("Guids", UUID.randomUUID().toString()).put("AreaId", a.getInt("ID"))
				.put("UserId", u.getInt("ID")).put("Content", content).put("Hit", 0).put("CommentSum", 0).put("ShareSum", 0)
				.put("AddDate", Store.now()).put("images", images));
		return Server.ok("发表成功", sayId);
	}

	/** Deletes a post with its pictures and comments. */
	private JSONObject deleteSay(Req r) {
		JSONObject p = store.post(r.num("sysId", -1));
		if (p == null) {
			return Server.fail("该话题不存在");
		}
		store.posts.remove(p);
		JSONArray images = p.getJSONArray("images");
		for (int i = 0; i < images.length(); i++) {
			store.uploads.remove(images.getJSONObject(i).getString("BigImg").toLowerCase(Locale.ROOT));
			store.uploads.remove(images.getJSONObject(i).getString("SmallImg").toLowerCase(Locale.ROOT));
		}
		int sayId = p.getInt("SayId");
		store.comments.removeIf(c -> c.getInt("Types") == 3 && c.getInt("ClassId") == sayId);
		return Server.ok("删除成功");
	}
}
