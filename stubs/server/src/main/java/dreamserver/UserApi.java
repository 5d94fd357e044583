/*
 * Handles sign-up, login and account changes against the shared Store; register binds each path on
 * a Server. Passwords must be 32 hex digits and are stored lower-cased. They are compared ignoring
 * case, so login and modifyPwd accept either case. Third-party bindings are kept in store.bindings
 * as UserId, OauthKey and OpenId records. bindOauth refuses an OpenId already bound to another
 * user, then replaces that user's earlier binding of the same key through removeBinding.
 * oauthLogin and loginReply read these bindings back.
 */
package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Locale;
import java.util.Random;

import dreamserver.Server.Req;

/** Accounts: register, log in (password or third party), SMS code, password reset; account settings of UserCenter. */
final class UserApi {
	private final Store store;
	private final Random random = new Random();

	UserApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/User/Register", this::register);
		s.route("AppApi/User/Login", this::login);
		s.route("AppApi/User/OauthLogin", this::oauthLogin);
		s.route("API/User/SendCodeMessage", this::sendCode);
		s.route("AppApi/User/CheckMobileExist", this::checkMobileExist);
		s.route("AppApi/User/FindPassword", this::findPassword);
		s.route("AppApi/UserCenter/ModifyPwd", this::modifyPwd);
		s.route("AppApi/UserCenter/ModifyHeadPic", this::modifyHeadPic);
		s.route("AppApi/UserCenter/BindOauth", this::bindOauth);
		s.route("AppApi/UserCenter/CancelOauth", this::cancelOauth);
		s.route("AppApi/UserCenter/FeedBack", this::feedBack);
	}

	/** The USER object of a login reply: Data (profile), DataA (device), DataB (third-party bindings). */
	JSONObject loginReply(JSONObject u, String msg) {
		JSONObject data = new JSONObject();
		data.put("ID", u.getInt("ID"));
		for (String k : new String[] {"LoginName", "LoginPwd", "NickName", "TrueName", "HeadPic", "Email", "Mobile", "QQ",
				"Province", "City", "Address", "Birthday", "Sex", "IsMarried", "GroupId"}) {
			data.put(k, u.optString(k));
		}
		data.put("Status", u.getBoolean("Status")).put("Types", u.getInt("Types")).put("Amount", u.getInt("Amount"));
		data.put("Point", String.valueOf(u.getInt("Point")));
		JSONObject device = new JSONObject().put("AndroidToke", u.optString("AndroidToke"))
				.put("SafeCode", u.optString("SafeCode")).put("IsPush", u.optBoolean("IsPush", true));
		JSONArray binds = new JSONArray();
		for (JSONObject b : store.bindings) {
			if (b.getInt("UserId") == u.getInt("ID")) {
				binds.put(new JSONObject().put("OauthKey", b.getString("OauthKey")).put("UserId", b.getString("OpenId"))
						.put("Expand", b.getString("Expand")));
			}
		}
		return Server.ok(msg, data).put("DataA", device).put("DataB", binds);
	}

	private static boolean isMd5(String s) {
		return s.matches("[0-9a-fA-F]{32}");
	}

	private JSONObject register(Req r) {
		String name = r.str("loginName");
		String pwd = r.str("loginPwd");
		if (!isMd5(pwd)) {
			return Server.fail("密码格式错误");
		}
		if (store.userByLogin(name) != null) {
			return Server.fail("该手机号已注册");
		}
		JSONObject u = store.createUser(name, pwd.toLowerCase(Locale.ROOT));
		return Server.ok("注册成功", u.getInt("ID"));
	}

	private JSONObject login(Req r) {
		JSONObject u = store.userByLogin(r.str("loginName"));
		if (u == null || !u.getString("LoginPwd").equalsIgnoreCase(r.str("loginPwd"))) {
			return Server.fail("用户名或密码错误");
		}
		return loginReply(u, "登录成功");
	}

	private JSONObject oauthLogin(Req r) {
		String key = r.str("oauthKey");
		String openId = r.str("openId");
		for (JSONObject b : store.bindings) {
			if (b.getString("OauthKey").equalsIgnoreCase(key) && b.getString("OpenId").equals(openId)) {
				JSONObject u = store.user(b.getInt("UserId"));
				if (u != null) {
					return loginReply(u, "登录成功");
				}
			}
		}
		return Server.fail("该账号未绑定，请先注册");
	}

	/** No SMS is sent: the mobile and code are logged, the code is answered back. */
	private JSONObject sendCode(Req r) {
		String mobile = r.str("mobile");
		String code = r.str("code");
		if (code.isEmpty()) {
			code = String.format("%06d", random.nextInt(1000000));
		}
		System.out.println("SMS to " + mobile + ": code " + code);
		return Server.ok("发送成功", code);
	}

	private JSONObject checkMobileExist(Req r) {
		return store.userByLogin(r.str("mobile")) != null ? Server.ok("该手机号已注册") : Server.fail("该手机号未注册");
	}

	private JSONObject findPassword(Req r) {
		JSONObject u = store.userByLogin(r.str("mobile"));
		if (u == null) {
			return Server.fail("该手机号未注册");
		}
		if (!isMd5(r.str("password"))) {
			return Server.fail("请输入您的新密码");
		}
		u.put("LoginPwd", r.str("password").toLowerCase(Locale.ROOT));
		return Server.ok("密码修改成功");
	}

	private JSONObject modifyPwd(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		if (!u.getString("LoginPwd").equalsIgnoreCase(r.str("OldPwd"))) {
			return Server.fail("原密码错误");
		}
		if (!isMd5(r.str("NewPwd"))) {
			return Server.fail("请输入您的新密码");
		}
		u.put("LoginPwd", r.str("NewPwd").toLowerCase(Locale.ROOT));
		return Server.ok("修改成功");
	}

	private JSONObject modifyHeadPic(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		if (r.files.isEmpty()) {
			return Server.fail("请选择图片");
		}
		Server.Upload f = r.files.get(0);
		String path = "/upload/head/" + u.getInt("ID") + "_" + System.currentTimeMillis() + Pages.imageExt(f.fileName);
		store.uploads.put(path.toLowerCase(Locale.ROOT), f.bytes);
		u.put("HeadPic", path);
		return Server.ok("上传成功", path);
	}

	private JSONObject bindOauth(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		String key = r.str("oauth").toLowerCase(Locale.ROOT);
		String openId = r.str("oauthkey");
		if (u == null) {
			return Server.fail("用户不存在");
		}
		if (!key.equals("sina") && !key.equals("weixin") && !key.equals("qq")) {
			return Server.fail("不支持的绑定类型");
		}
		for (JSONObject b : store.bindings) {
			if (b.getString("OauthKey").equals(key) && b.getString("OpenId").equals(openId)
					&& b.getInt("UserId") != u.getInt("ID")) {
				return Server.fail("该账号已绑定其他用户");
			}
		}
		removeBinding(u.getInt("ID"), key);
		store.bindings.add(new JSONObject().put("UserId", u.getInt("ID")).put("OauthKey", key).put("OpenId", openId)
				.put("Expand", r.str("oauthName")));
		return Server.ok("绑定成功");
	}

	private boolean removeBinding(int userId, String key) {
		boolean removed = false;
		for (Iterator<JSONObject> it = store.bindings.iterator(); it.hasNext();) {
			JSONObject b = it.next();
			if (b.getInt("UserId") == userId && b.getString("OauthKey").equals(key)) {
				it.remove();
				removed = true;
			}
		}
		return removed;
	}

	private JSONObject cancelOauth(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		return removeBinding(u.getInt("ID"), r.str("oauth").toLowerCase(Locale.ROOT)) ? Server.ok("已取消绑定")
				: Server.fail("未绑定该账号");
	}

	private JSONObject feedBack(Req r) {
		JSONObject u = store.user(r.num("UserId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		if (r.str("contents").isEmpty()) {
			return Server.fail("请填写您的反馈内容");
		}
		if (!r.str("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Server.fail("请填写正确的邮箱地址");
		}
		store.feedback.add(new JSONObject().put("ID", store.nextId("feedback")).put("UserId", u.getInt("ID"))
				.put("Email", r.str("email")).put("Contents", r.str("contents")).put("AddDate", Store.now()));
		return Server.ok("感谢您的反馈");
	}
}
