package dreamserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dreamserver.Server.Req;

/**
 * The web pages the app opens (simple HTML built from seed text) and media: every image path is the
 * placeholder PNG unless it was uploaded, every audio path the silent WAV.
 */
final class Pages {
	private static final Pattern PAGE = Pattern.compile("^/([a-z]+)/([a-z]+)(?:/(-?\\d+))?$");
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

	private final Store store;

	Pages(Store store) {
		this.store = store;
	}

	/** The extension to store an uploaded picture under (".jpg" when unknown). */
	static String imageExt(String fileName) {
		String f = fileName == null ? "" : fileName.toLowerCase(Locale.ROOT);
		for (String e : new String[] {".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp"}) {
			if (f.endsWith(e)) {
				return e;
			}
		}
		return ".jpg";
	}

	private static String imageType(String path) {
		if (path.endsWith(".png")) {
			return "image/png";
		}
		if (path.endsWith(".gif")) {
			return "image/gif";
		}
		if (path.endsWith(".webp")) {
			return "image/webp";
		}
		if (path.endsWith(".bmp")) {
			return "image/bmp";
		}
		return "image/jpeg";
	}

	/** Answers a page or media path; false when the path is none of them. */
	boolean serve(HttpExchange ex, String path, Req req) throws IOException {
		String lower = path.toLowerCase(Locale.ROOT);
		byte[] uploaded;
		synchronized (store) {
			uploaded = store.uploads.get(lower);
		}
		if (uploaded != null) {
			Server.send(ex, 200, imageType(lower), uploaded);
			return true;
		}
		if (lower.matches(".*\\.(jpe?g|png|gif|webp|bmp|ico)$")) {
			Server.send(ex, 200, "image/png", store.png);
			return true;
		}
		if (lower.matches(".*\\.(mp3|wav|m4a|aac|ogg|amr)$")) {
			sendAudio(ex);
			return true;
		}
		if (lower.endsWith(".apk")) {
			Server.send(ex, 200, "application/vnd.android.package-archive", "placeholder apk".getBytes(StandardCharsets.UTF_8));
			return true;
		}
		String html;
		synchronized (store) {
			html = page(lower, req);
		}
		if (html == null) {
			return false;
		}
		Server.send(ex, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		return true;
	}

	/** The silent WAV, with byte ranges for media players. */
	private void sendAudio(HttpExchange ex) throws IOException {
		byte[] wav = store.wav;
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m != null && m.matches() && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			int start;
			int end;
			if (m.group(1).isEmpty()) {
				start = Math.max(0, wav.length - Integer.parseInt(m.group(2)));
				end = wav.length - 1;
			} else {
				start = Integer.parseInt(m.group(1));
				end = m.group(2).isEmpty() ? wav.length - 1 : Math.min(wav.length - 1, Integer.parseInt(m.group(2)));
			}
			if (start >= wav.length || start > end) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + wav.length);
				Server.send(ex, 416, "audio/wav", new byte[0]);
				return;
			}
			byte[] part = new byte[end - start + 1];
			System.arraycopy(wav, start, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + wav.length);
			Server.send(ex, 206, "audio/wav", part);
			return;
		}
		Server.send(ex, 200, "audio/wav", wav);
	}

	// ---- pages ----

	private String page(String lower, Req req) {
		Matcher m = PAGE.matcher(lower);
		if (!m.matches()) {
			return null;
		}
		String ctrl = m.group(1);
		String action = m.group(2);
		int id = m.group(3) == null ? -1 : Integer.parseInt(m.group(3));
		JSONObject pages = store.pages;
		switch (ctrl + "/" + action) {
			case "notice/index":
				return notices(pages.getJSONObject("notice"));
			case "news/index":
				return stored(pages.getJSONObject("news"), id);
			case "about/index":
				return stored(pages.getJSONObject("about"), id);
			case "appshop/index":
			case "appshop/server":
				return goodsPage(id, action.equals("server"));
			case "articledetail/index":
				return article(id);
			case "quarticle/result":
				return testResult(id, req.num("score", 0));
			case "quarticle/index":
				return testPage(id, req.num("type", 1));
			case "xuetang/index":
				return xueTang(pages.getJSONObject("xuetang"));
			case "share/index":
				return stored(pages.getJSONObject("share"), -1);
			default:
				return null;
		}
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String html(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
				+ "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
				+ "<title>" + esc(title) + "</title><style>body{font-family:sans-serif;margin:16px;color:#333;line-height:1.6}"
				+ "h1{font-size:20px;color:#3a6fc4}h2{font-size:17px}a{color:#3a6fc4}.date{color:#999;font-size:13px}"
				+ "li{margin:6px 0}</style></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
	}

	private static String missing() {
		return html("内容不存在", "<p>您访问的内容不存在或已下架。</p>");
	}

	/** A page stored as {title, html}, by id (or the object itself when id is -1). */
	private static String stored(JSONObject group, int id) {
		JSONObject p = id < 0 ? group : group.optJSONObject(String.valueOf(id));
		return p == null ? missing() : html(p.getString("title"), p.getString("html"));
	}

	private static String notices(JSONObject n) {
		StringBuilder sb = new StringBuilder();
		JSONArray items = n.getJSONArray("items");
		for (int i = 0; i < items.length(); i++) {
			JSONObject it = items.getJSONObject(i);
			sb.append("<h2>").append(esc(it.getString("title"))).append("</h2><p class=\"date\">").append(esc(it.getString("date")))
					.append("</p><p>").append(esc(it.getString("text"))).append("</p>");
		}
		return html(n.getString("title"), sb.toString());
	}

	/** Goods details (Content) or its service guarantee (Notice). */
	private String goodsPage(int id, boolean service) {
		JSONObject g = store.goods(id);
		if (g == null) {
			return missing();
		}
		if (service) {
			return html("服务保障", "<p>" + esc(g.getString("Notice")) + "</p>");
		}
		StringBuilder sb = new StringBuilder("<p>").append(esc(g.getString("SubTitle"))).append("</p>");
		JSONArray images = g.getJSONArray("imageRows");
		for (int i = 0; i < images.length(); i++) {
			sb.append("<p><img width=\"100%\" src=\"").append(esc(images.getJSONObject(i).getString("ImgUrl"))).append("\"></p>");
		}
		sb.append(g.getString("Content"));
		return html(g.getString("GoodsName"), sb.toString());
	}

	private String article(int id) {
		JSONObject a = store.article(id);
		if (a == null) {
			return missing();
		}
		return html(a.getString("Title"), "<p class=\"date\">" + esc(a.getString("AddDate")) + "</p>" + a.getString("Html"));
	}

	/** The result band of the test that the score falls in. */
	private String testResult(int pid, int score) {
		JSONObject t = store.test(pid);
		if (t == null) {
			return missing();
		}
		StringBuilder sb = new StringBuilder("<p>您的得分：<b>").append(score).append("</b></p>");
		JSONObject band = null;
		JSONArray bands = t.optJSONArray("bands");
		for (int i = 0; bands != null && i < bands.length(); i++) {
			JSONObject b = bands.getJSONObject(i);
			if (score >= b.getInt("Min") && score <= b.getInt("Max")) {
				band = b;
			}
		}
		if (band == null) {
			sb.append("<p>暂无对应的测评结果。</p>");
		} else {
			sb.append("<h2>").append(esc(band.getString("Title"))).append("</h2><p>").append(esc(band.getString("Text"))).append("</p>");
		}
		return html(t.getString("Title") + " · 测评结果", sb.toString());
	}

	/** type 1: solution strategy, 2: further reading. */
	private String testPage(int pid, int type) {
		JSONObject t = store.test(pid);
		if (t == null) {
			return missing();
		}
		if (type == 2) {
			return html(t.getString("Title") + " · 延展阅读", t.optString("Reading", "<p>暂无内容。</p>"));
		}
		return html(t.getString("Title") + " · 解决策略", t.optString("Strategy", "<p>暂无内容。</p>"));
	}

	/** 学堂: the intro, knowledge articles and tests. */
	private String xueTang(JSONObject x) {
		StringBuilder sb = new StringBuilder(x.getString("html"));
		sb.append("<h2>催眠知识</h2><ul>");
		for (JSONObject a : store.articles) {
			sb.append("<li><a href=\"/articledetail/index/").append(a.getInt("ID")).append("\">").append(esc(a.getString("Title")))
					.append("</a></li>");
		}
		sb.append("</ul><h2>心理测评</h2><ul>");
		for (JSONObject t : store.tests) {
			sb.append("<li><a href=\"/QuArticle/index/").append(t.getInt("ID")).append("?type=2\">").append(esc(t.getString("Title")))
					.append("</a></li>");
		}
		sb.append("</ul>");
		return html(x.getString("title"), sb.toString());
	}
}
