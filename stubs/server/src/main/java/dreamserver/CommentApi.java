/*
 * Serves the two comment routes from the shared Store. Listing walks store.comments from its end,
 * so later-added comments come first. Posting checks the user, the target, the content and any
 * replied comment before it appends a record, and a comment on a community post (type 3) also
 * raises that post's CommentSum.
 */
package dreamserver;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import dreamserver.Server.Req;

/** Comments (AppComment). Types 1 = music and doctors (one id space), 2 = articles, 3 = community posts. */
final class CommentApi {
	private final Store store;

	CommentApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/AppComment/GetCommentList", this::commentList);
		s.route("AppApi/AppComment/CommentAction", this::commentAction);
	}

	/** Whether the commented thing exists. */
	private boolean targetExists(int types, int id) {
		return switch (types) {
			case 1 -> store.music(id) != null || store.doctor(id) != null;
			case 2 -> store.article(id) != null;
			case 3 -> store.post(id) != null;
			default -> false;
		};
	}

	private JSONObject commentJson(JSONObject c) {
		JSONObject u = store.user(c.getInt("UserId"));
		return new JSONObject().put("ID", c.getInt("ID")).put("ClassId", c.getInt("ClassId")).put("UserId", c.getInt("UserId"))
				.put("Content", c.getString("Content")).put("Option", c.optInt("Option")).put("Star", c.optInt("Star", 5))
				.put("Status", c.optInt("Status", 1)).put("IsUser", c.optBoolean("IsUser", true)).put("Title", c.optString("Title"))
				.put("NickName", Store.displayName(u)).put("TrueName", u == null ? "" : u.optString("TrueName"))
				.put("HeadPic", u == null ? store.config.getString("defaultHead") : u.getString("HeadPic"))
				.put("AddDate", c.getString("AddDate")).put("RepContent", c.optString("RepContent")).put("RepId", c.optInt("RepId"));
	}

	/** Comments on one thing, newest first; PageTotal and PageRows always. */
	private JSONObject commentList(Req r) {
		int types = r.num("Types", -1);
		int classId = r.num("classId", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.comments.size() - 1; i >= 0; i--) {
			JSONObject c = store.comments.get(i);
			if (c.getInt("Types") == types && c.getInt("ClassId") == classId) {
				rows.add(commentJson(c));
			}
		}
		return Server.page(rows, r);
	}

	/** A comment, or a reply (repId) whose RepContent is the replied author's name the app sends (repName); posts count their comments. */
	private JSONObject commentAction(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		int types = r.num("Types", -1);
		int classId = r.num("CommentId", -1);
		if (!targetExists(types, classId)) {
			return Server.fail("评论对象不存在");
		}
		String content = r.str("Content");
		if (content.isEmpty()) {
			return Server.fail("请输入评论内容");
		}
		int repId = Math.max(0, r.num("repId", 0));
		if (repId > 0 && Store.find(store.comments, "ID", repId) == null) {
			return Server.fail("回复的评论不存在");
		}
		String repContent = repId > 0 ? r.str("repName") : "";
		store.comments.add(new JSONObject().put("ID", store.nextId("comments")).put("Types", types).put("ClassId", classId)
				.put("UserId", u.getInt("ID")).put("Content", content).put("RepId", repId).put("RepContent", repContent)
				.put("Option", 0).put("Star", 5).put("Status", 1).put("IsUser", true).put("Title", "").put("AddDate", Store.now()));
		if (types == 3) {
			JSONObject p = store.post(classId);
			p.put("CommentSum", p.optInt("CommentSum") + 1);
		}
		return Server.ok("评论成功");
	}
}
