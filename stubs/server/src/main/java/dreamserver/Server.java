// This is a small working replacement of the app's backend (which can't be had), serving the API of the app from in-memory state seeded from seed.json.
package dreamserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Main, HTTP, routing table, form and multipart parsing, JSON reply helpers and paging.
 * Web pages and media are served by {@link Pages}; each API area registers its own routes.
 */
public class Server {

	/** One API endpoint: reads the request, works on the store, answers a JSON object. */
	public interface Api {
		JSONObject handle(Req r);
	}

	/** A file sent in a multipart body (any field name). */
	public static final class Upload {
		public final String fileName;
		public final byte[] bytes;

		Upload(String fileName, byte[] bytes) {
			this.fileName = fileName;
			this.bytes = bytes;
		}
	}

	/** The parameters (query, urlencoded and multipart alike, names without regard to case) and files of a request. */
	public static final class Req {
		public final Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
		public final List<Upload> files = new ArrayList<>();

		public boolean has(String name) {
			return !str(name).isEmpty();
		}

		/** The trimmed value, "" when absent. */
		public String str(String name) {
			String v = params.get(name);
			return v == null ? "" : v.trim();
		}

		/** The value as an int, def when absent or not a number. */
		public int num(String name, int def) {
			try {
				return Integer.parseInt(str(name));
			} catch (NumberFormatException e) {
				try {
					return (int) Double.parseDouble(str(name));
				} catch (NumberFormatException e2) {
					return def;
				}
			}
		}
	}

	final Store store;
	final Pages pages;
	private final Map<String, Api> routes = new HashMap<>();

	Server(Store store) {
		this.store = store;
		this.pages = new Pages(store);
	}

	/** Adds an endpoint; paths are matched without regard to case. */
	public void route(String path, Api api) {
		routes.put(("/" + path).toLowerCase(), api);
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(System.getProperty("dream.port", "8090").trim());
		Path home = findHome();
		String base = "http://localhost:" + port;
		Store store = Store.load(home, base);
		Server server = new Server(store);
		new UserApi(store).register(server);
		new ShopApi(store).register(server);
		new MusicApi(store).register(server);
		new CommunityApi(store).register(server);
		new CommentApi(store).register(server);
		new DoctorApi(store).register(server);
		new TestApi(store).register(server);
		new MiscApi(store).register(server);

		HttpServer http = HttpServer.create(new InetSocketAddress(port), 64);
		http.createContext("/", server::handle);
		http.setExecutor(Executors.newFixedThreadPool(8));
		http.start();
		System.out.println("dream server on " + base + " (" + server.routes.size() + " endpoints, seed "
				+ home.resolve("seed.json") + ")");
		Thread.currentThread().join();
	}

	/** The folder holding seed.json and static/: property dream.home, else the usual places. */
	private static Path findHome() {
		String prop = System.getProperty("dream.home");
		List<Path> tries = new ArrayList<>();
		if (prop != null && !prop.isEmpty()) {
			tries.add(Paths.get(prop));
		}
		tries.add(Paths.get("stubs", "server"));
		tries.add(Paths.get("."));
		for (Path p : tries) {
			if (Files.isRegularFile(p.resolve("seed.json"))) {
				return p.toAbsolutePath().normalize();
			}
		}
		throw new IllegalStateException("seed.json not found (set -Ddream.home)");
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = normalize(rawPath(ex.getRequestURI()));
			Req req = new Req();
			parseQuery(ex.getRequestURI().getRawQuery(), req);
			byte[] body = readAll(ex.getRequestBody());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			parseBody(type, body, req);
			String lower = path.toLowerCase();
			if (lower.startsWith("/appapi/") || lower.startsWith("/api/")) {
				Api api = routes.get(lower);
				JSONObject reply;
				if (api == null) {
					reply = fail("接口不存在");
				} else {
					try {
						synchronized (store) {
							reply = api.handle(req);
						}
					} catch (RuntimeException e) {
						e.printStackTrace();
						reply = fail("服务器错误");
					}
				}
				send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			if (!pages.serve(ex, path, req)) {
				send(ex, 200, "application/json; charset=utf-8", fail("地址不存在").toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 200, "application/json; charset=utf-8", fail("服务器错误").toString().getBytes(StandardCharsets.UTF_8));
			} catch (IOException ignored) {
				// the client is gone
			}
		} finally {
			ex.close();
		}
	}

	/** The path as sent: "//AppApi/x" parses as authority "AppApi" plus path "/x", so it is rebuilt from the raw text. */
	static String rawPath(URI uri) {
		if (uri.getScheme() != null) {
			return uri.getRawPath();
		}
		String s = uri.toString();
		int cut = s.length();
		for (char c : new char[] {'?', '#'}) {
			int i = s.indexOf(c);
			if (i >= 0 && i < cut) {
				cut = i;
			}
		}
		return s.substring(0, cut);
	}

	/** Collapses repeated slashes (so "//AppApi/..." works), drops a trailing slash, decodes %XX. */
	static String normalize(String raw) {
		String p = raw == null ? "/" : raw;
		try {
			p = URLDecoder.decode(p.replace("+", "%2B"), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			// keep it raw
		}
		p = p.replaceAll("/{2,}", "/");
		if (!p.startsWith("/")) {
			p = "/" + p;
		}
		if (p.length() > 1 && p.endsWith("/")) {
			p = p.substring(0, p.length() - 1);
		}
		return p;
	}

	static void send(HttpExchange ex, int code, String type, byte[] bytes) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.sendResponseHeaders(code, head ? -1 : (bytes.length == 0 ? -1 : bytes.length));
		if (!head && bytes.length > 0) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}

	// ---- request parsing ----

	static void parseQuery(String raw, Req req) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				req.params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				req.params.put(k, v);
			}
		}
	}

	private static final Pattern BOUNDARY = Pattern.compile("boundary=(?:\"([^\"]+)\"|([^;\\s]+))", Pattern.CASE_INSENSITIVE);
	private static final Pattern DISPO_NAME = Pattern.compile("\\bname=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
	private static final Pattern DISPO_FILE = Pattern.compile("\\bfilename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	static void parseBody(String type, byte[] body, Req req) {
		if (body.length == 0) {
			return;
		}
		String t = type == null ? "" : type.toLowerCase();
		if (t.startsWith("multipart/")) {
			Matcher m = BOUNDARY.matcher(type);
			if (m.find()) {
				parseMultipart(body, m.group(1) != null ? m.group(1) : m.group(2), req);
			}
		} else if (t.isEmpty() || t.startsWith("application/x-www-form-urlencoded") || t.startsWith("text/plain")) {
			parseQuery(new String(body, StandardCharsets.UTF_8).trim(), req);
		}
	}

	/** Splits a multipart body: parts with a filename become files (any field name), the others parameters. */
	static void parseMultipart(byte[] body, String boundary, Req req) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break; // closing delimiter
			}
			start = skipLineEnd(body, start);
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int end = next;
			if (end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			} else if (end >= 1 && body[end - 1] == '\n') {
				end -= 1;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int sep = 4;
			if (headEnd < 0 || headEnd > end) {
				headEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
				sep = 2;
			}
			if (headEnd >= 0 && headEnd <= end) {
				String headers = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
				int dataStart = Math.min(headEnd + sep, end);
				byte[] data = new byte[end - dataStart];
				System.arraycopy(body, dataStart, data, 0, data.length);
				Matcher n = DISPO_NAME.matcher(headers);
				Matcher f = DISPO_FILE.matcher(headers);
				String name = n.find() ? n.group(1) : "";
				if (f.find()) {
					if (data.length > 0) {
						req.files.add(new Upload(f.group(1), data));
					}
				} else if (!name.isEmpty()) {
					req.params.put(name, new String(data, StandardCharsets.UTF_8));
				}
			}
			pos = next;
		}
	}

	private static int skipLineEnd(byte[] b, int i) {
		if (i < b.length && b[i] == '\r') {
			i++;
		}
		if (i < b.length && b[i] == '\n') {
			i++;
		}
		return i;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	// ---- JSON replies ----

	/** Failure with a message the app shows; no caller chokes on it (unknown paths too). */
	public static JSONObject fail(String msg) {
		return new JSONObject().put("Status", "n").put("Msg", msg).put("Data", new JSONArray())
				.put("PageTotal", 0).put("PageRows", 0);
	}

	/** Success without data. */
	public static JSONObject ok(String msg) {
		return new JSONObject().put("Status", "y").put("Msg", msg).put("Data", "");
	}

	/** Success with data (any JSON value). */
	public static JSONObject ok(String msg, Object data) {
		return new JSONObject().put("Status", "y").put("Msg", msg).put("Data", data);
	}

	/** One page of rows by pageIndex (1-based, default 1) and pageSize (default 10), with PageTotal and PageRows. */
	public static JSONObject page(List<JSONObject> rows, Req r) {
		int size = r.num("pageSize", 10);
		if (size <= 0) {
			size = 10;
		}
		int index = Math.max(1, r.num("pageIndex", 1));
		JSONArray data = new JSONArray();
		int from = (index - 1) * size;
		for (int i = from; i < rows.size() && i < from + size; i++) {
			data.put(rows.get(i));
		}
		int total = (rows.size() + size - 1) / size;
		return new JSONObject().put("Status", "y").put("Msg", rows.isEmpty() ? "暂无数据" : "加载成功")
				.put("Data", data).put("PageTotal", total).put("PageRows", rows.size());
	}

	/** All rows at once, as a one-page list. */
	public static JSONObject all(List<JSONObject> rows) {
		JSONArray data = new JSONArray();
		for (JSONObject o : rows) {
			data.put(o);
		}
		return new JSONObject().put("Status", "y").put("Msg", rows.isEmpty() ? "暂无数据" : "加载成功")
				.put("Data", data).put("PageTotal", rows.isEmpty() ? 0 : 1).put("PageRows", rows.size());
	}
}
