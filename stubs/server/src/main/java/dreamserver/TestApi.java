/*
 * Routes the test endpoints onto the shared Store; register must be called on a Server to bind
 * each path to its handler. Handlers read tests, banners and doctors from the Store. saveResult
 * appends a record (user, test id, ClassName, score) to store.testResults, which testColumn and
 * testResultList read back newest first by walking the list from its end. A score is accepted only
 * between the summed lowest and highest answer scores, counting at most nine answers per question,
 * as questions does. archives checks birthday, sex and marital status, then writes them straight
 * onto the stored user object.
 */
package dreamserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import dreamserver.Server.Req;

/** Psychological and sleep tests (XlTest), the personal archive, and my results (TestColumn, TestResultList). */
final class TestApi {
	private final Store store;

	TestApi(Store store) {
		this.store = store;
	}

	void register(Server s) {
		s.route("AppApi/XlTest/TestBanner", this::testBanner);
		s.route("AppApi/XlTest/GetXlTestIcon", this::testIcons);
		s.route("AppApi/XlTest/GetTestContent", this::testContent);
		s.route("AppApi/XlTest/GetQuestion", this::questions);
		s.route("AppApi/XlTest/SaveTestResult", this::saveResult);
		s.route("AppApi/XlTest/GetTopExpert", this::topExpert);
		s.route("AppApi/XlTest/GetArchives", this::archives);
		s.route("AppApi/UserCenter/TestColumn", this::testColumn);
		s.route("AppApi/UserCenter/TestResultList", this::testResultList);
	}

	/** Banners of the professional (zy) or fun (qw) test page. */
	private JSONObject testBanner(Req r) {
		List<JSONObject> rows = store.testBanners.get(r.str("type").toLowerCase(Locale.ROOT));
		if (rows == null || rows.isEmpty()) {
			return Server.fail("暂无轮播图");
		}
		List<JSONObject> out = new ArrayList<>();
		for (JSONObject b : rows) {
			out.add(new JSONObject().put("ID", b.getInt("ID")).put("ImgUrl", b.getString("ImgUrl")).put("Title", b.getString("Title"))
					.put("LinkUrl", b.getString("LinkUrl")));
		}
		return Server.all(out);
	}

	/** The tests of a category (2074 professional, 2075 fun). */
	private JSONObject testIcons(Req r) {
		int pid = r.num("pid", -1);
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject t : store.tests) {
			if (t.optInt("Parent") == pid) {
				rows.add(new JSONObject().put("ID", t.getInt("ID")).put("Title", t.getString("Title")).put("ImgUrl", t.getString("ImgUrl")));
			}
		}
		if (rows.isEmpty()) {
			return Server.fail("暂无测试");
		}
		return Server.all(rows);
	}

	private JSONObject testContent(Req r) {
		JSONObject t = store.test(r.num("pid", -1));
		if (t == null) {
			return Server.fail("测试不存在");
		}
		if (t.optString("Content").isEmpty()) {
			return Server.fail("暂无测试介绍");
		}
		return Server.ok("加载成功", t.getString("Content"));
	}

	/** The questions in order, each with its lettered, scored answers; "n" when the test has none. */
	private JSONObject questions(Req r) {
		JSONObject t = store.test(r.num("pid", -1));
		if (t == null) {
			return Server.fail("测试不存在");
		}
		JSONArray qs = t.getJSONArray("questions");
		if (qs.length() == 0) {
			return Server.fail("该测试暂无题目");
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < qs.length(); i++) {
			JSONObject q = qs.getJSONObject(i);
			JSONArray answers = new JSONArray();
			JSONArray as = q.getJSONArray("answers");
			for (int j = 0; j < as.length() && j < 9; j++) {
				JSONObject a = as.getJSONObject(j);
				answers.put(new JSONObject().put("Id", a.getInt("Id")).put("Title", a.getString("Title")).put("Letter", a.getString("Letter"))
						.put("Summary", a.optString("Summary")).put("Score", a.optInt("Score")));
			}
			data.put(new JSONObject().put("Id", q.getInt("Id")).put("Title", q.getString("Title")).put("Summary", q.optString("Summary"))
					.put("Answer", answers));
		}
		return Server.ok("加载成功", data);
	}

	private JSONObject saveResult(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		JSONObject t = store.test(r.num("pid", -1));
		if (t == null) {
			return Server.fail("测试不存在");
		}
		JSONArray qs = t.getJSONArray("questions");
		if (qs.length() == 0) {
			return Server.fail("该测试暂无题目");
		}
		// The score is the sum of one chosen answer per question, so it lies between the sums of the lowest and highest.
		int min = 0;
		int max = 0;
		for (int i = 0; i < qs.length(); i++) {
			JSONArray as = qs.getJSONObject(i).getJSONArray("answers");
			int lo = Integer.MAX_VALUE;
			int hi = Integer.MIN_VALUE;
			for (int j = 0; j < as.length() && j < 9; j++) {
				lo = Math.min(lo, as.getJSONObject(j).optInt("Score"));
				hi = Math.max(hi, as.getJSONObject(j).optInt("Score"));
			}
			if (lo <= hi) {
				min += lo;
				max += hi;
			}
		}
		int score = r.num("Score", Integer.MIN_VALUE);
		if (score < min || score > max) {
			return Server.fail("分数有误");
		}
		String name = r.has("className") ? r.str("className") : t.getString("Title");
		store.testResults.add(new JSONObject().put("ID", store.nextId("testResults")).put("UserId", u.getInt("ID"))
				.put("Pid", t.getInt("ID")).put("ClassName", name).put("Score", score).put("AddDate", Store.now()));
		return Server.ok("保存成功");
	}

	/** Doctors of one kind (zj experts, xlzxs counsellors, cms hypnotists) recommended after a test. */
	private JSONObject topExpert(Req r) {
		List<JSONObject> rows = new ArrayList<>();
		for (JSONObject d : store.doctors) {
			if (d.getString("Kind").equals(r.str("type"))) {
				rows.add(DoctorApi.doctorListJson(d));
			}
		}
		return Server.page(rows, r);
	}

	/** Writes the archive (birthday yyyy-M-d, sex, marital status) on the user. */
	private JSONObject archives(Req r) {
		JSONObject u = store.user(r.num("userId", -1));
		if (u == null) {
			return Server.fail("用户不存在");
		}
		String birthday = r.str("Birthday");
		String sex = r.str("Sex");
		String married = r.str("IsMarried");
		if (birthday.isEmpty()) {
			return Server.fail("生日不能为空");
		}
		if (!validDay(birthday)) {
			return Server.fail("生日格式有误");
		}
		if (!sex.equals("男") && !sex.equals("女")) {
			return Server.fail("性别不能为空");
		}
		if (!married.equals("未婚") && !married.equals("已婚")) {
			return Server.fail("请选择是否已婚");
		}
		u.put("Birthday", birthday).put("Sex", sex).put("IsMarried", married);
		return Server.ok("档案建立成功");
	}

	private static boolean validDay(String s) {
		String[] p = s.split("-");
		if (p.length != 3) {
			return false;
		}
		try {
			LocalDate d = LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
			return !d.isAfter(LocalDate.now());
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** The distinct test names the user has results for, most recent first. */
	private JSONObject testColumn(Req r) {
		int userId = r.num("userId", -1);
		Set<String> names = new LinkedHashSet<>();
		for (int i = store.testResults.size() - 1; i >= 0; i--) {
			JSONObject t = store.testResults.get(i);
			if (t.getInt("UserId") == userId) {
				names.add(t.getString("ClassName"));
			}
		}
		List<JSONObject> rows = new ArrayList<>();
		for (String n : names) {
			rows.add(new JSONObject().put("ClassTitle", n));
		}
		return Server.all(rows);
	}

	/** The user's results of one test name (ctitle), newest first. */
	private JSONObject testResultList(Req r) {
		int userId = r.num("userId", -1);
		String title = r.str("ctitle");
		List<JSONObject> rows = new ArrayList<>();
		for (int i = store.testResults.size() - 1; i >= 0; i--) {
			JSONObject t = store.testResults.get(i);
			if (t.getInt("UserId") == userId && (title.isEmpty() || t.getString("ClassName").equals(title))) {
				rows.add(new JSONObject().put("ClassId", t.getInt("Pid")).put("Title", t.getString("ClassName"))
						.put("AddDate", t.getString("AddDate")).put("Score", String.valueOf(t.getInt("Score"))));
			}
		}
		return Server.page(rows, r);
	}
}
