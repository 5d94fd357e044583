/*
 * Sends a POST to Common.HOST plus "/" plus the given path and returns the whole reply body
 * decoded as UTF-8. Plain parameters go out URL-encoded. Files go out as a multipart/form-data
 * body that is built completely in memory first. Both body builders hand their bytes and content
 * type to the private post method, which opens the connection, writes the body, reads the reply
 * through copy and disconnects.
 */
package com.melnoza.dream.util;

import com.melnoza.dream.common.Common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 网络请求：POST到 Common.HOST + "/" + path，返回服务器的应答
 */
public class HttpTool {
	/**
	 * Separates the parts of the multipart body, so it must not occur inside any uploaded field
	 * value or file.
	 */
	private static final String BOUNDARY = "----DreamFormBoundary7MA4YWxkTrZu0gW";

	/**
	 * 表单提交
	 */
	public static String postHttp(String path, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		// A null map sends an empty body. Each key and value is percent-encoded, and a null value
		// becomes the text null through String.valueOf. For a=1 and b="x y" the body is a=1&b=x+y,
		// in the map's iteration order.
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
			}
		}
		return post(path, "application/x-www-form-urlencoded; charset=UTF-8", body.toString().getBytes("UTF-8"));
	}

	/**
	 * 上传一个文件
	 */
	public static String postHttp(String path, Map<String, String> params, File file, String fileKey) throws Exception {
		return postHttp(path, params, Arrays.asList(file), fileKey);
	}

	/**
	 * 上传多个文件（multipart/form-data）
	 */
	public static String postHttp(String path, Map<String, String> params, List<File> files, String fileKey) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				// Field values are written as they are, without encoding, each as its own part
				// ending in CRLF.
				out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
						+ "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
			}
		}
		// Every file becomes a part under the same field name fileKey, with its bytes copied
		// between the part header and a closing CRLF.
		for (File file : files) {
			out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + fileKey + "\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(file);
			copy(in, out);
			in.close();
			out.write("\r\n".getBytes("UTF-8"));
		}
		// The boundary followed by two dashes closes the body.
		out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
		return post(path, "multipart/form-data; boundary=" + BOUNDARY, out.toByteArray());
	}

	private static String post(String path, String contentType, byte[] body) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(Common.HOST + "/" + path).openConnection();
		try {
			// Waits up to 10 s to connect and 30 s for reply data; a timeout is thrown to the
			// caller.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", contentType);
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			// getInputStream throws for an error status, so a failed request reaches the caller as
			// an exception rather than as a body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			copy(in, result);
			in.close();
			return result.toString("UTF-8");
		} finally {
			// Runs whether the exchange succeeded or threw.
			conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws Exception {
		byte[] buffer = new byte[8192];
		int len;
		// Reads chunks of up to 8 KB until read returns -1 at the end of the stream. Both streams
		// stay open for the caller to close.
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
