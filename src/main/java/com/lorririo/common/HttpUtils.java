/*
 * Blocking HTTP helpers over HttpURLConnection. Every GET or POST variant funnels into request,
 * which escapes the URL with encodeUrl, sets the headers and an optional UTF-8 body, and reads the
 * whole response as UTF-8 text. resolveRedirect sends a HEAD request and does not follow
 * redirects. Each call opens and disconnects its own connection, so calls share no state.
 */
package com.lorririo.common;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;

/**
 * HTTP 请求工具。所有方法都不抛异常，失败时返回 null。
 */
public class HttpUtils {
	/**
	 * Connect and read timeout in milliseconds (15 s), used by both request and resolveRedirect.
	 */
	private static final int TIMEOUT = 15000;

	/**
	 * GET，返回响应内容（UTF-8）。
	 */
	public static String get(String url) {
		return request(url, null, null);
	}

	/**
	 * httpGet, fetch, doGet and getSuggest are plain aliases of get with identical behaviour.
	 */
	public static String httpGet(String url) {
		return get(url);
	}

	public static String fetch(String url) {
		return get(url);
	}

	public static String doGet(String url) {
		return get(url);
	}

	public static String getSuggest(String url) {
		return get(url);
	}

	/**
	 * POST 表单，formBody 形如 k1=v1&k2=v2。
	 */
	public static String post(String url, String formBody) {
		return request(url, Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), formBody);
	}

	/**
	 * requestHttp and requestHttps make the same call; the scheme comes from the URL itself, not
	 * from which method is used.
	 */
	public static String requestHttp(String url, Map<String, String> headers) {
		return request(url, headers, null);
	}

	public static String requestHttps(String url, Map<String, String> headers) {
		return request(url, headers, null);
	}

	/**
	 * 有跳转时返回跳转地址，没有时返回原地址。
	 */
	public static String resolveRedirect(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) openConnection(new URL(encodeUrl(url)));
			conn.setRequestMethod("HEAD");
			// Redirects are not followed, so the Location header of the first response stays
			// visible.
			conn.setInstanceFollowRedirects(false);
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			String location = conn.getHeaderField("Location");
			return location == null ? url : new URL(conn.getURL(), location).toString();
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 返回尚未连接的连接。
	 */
	public static URLConnection openConnection(URL url) {
		try {
			return url.openConnection();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * 出错的响应（如 401）也返回其内容，调用方从中读取错误码。
	 */
	private static String request(String url, Map<String, String> headers, String body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) openConnection(new URL(encodeUrl(url)));
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			if (headers != null) {
				for (Map.Entry<String, String> header : headers.entrySet()) {
					conn.setRequestProperty(header.getKey(), header.getValue());
				}
			}
			// A non-null body switches the request to POST; without one the connection keeps its
			// default method, GET.
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				OutputStream os = conn.getOutputStream();
				os.write(body.getBytes("UTF-8"));
				os.close();
			}
			// For codes of 400 and up, getInputStream throws, so the body is read from
			// getErrorStream instead.
			InputStream is = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			is.close();
			// The bytes are collected first and decoded once, so a multi-byte UTF-8 character
			// split across two reads stays intact.
			return bos.toString("UTF-8");
		} catch (Exception e) {
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 地址中的中文、空格等按 UTF-8 转义（调用方拼接的关键词未转义）。
	 */
	private static String encodeUrl(String url) throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		int start = 0;
		// The loop runs one past the end so that the last pending run is flushed. Printable ASCII
		// from 0x21 to 0x7e is copied as is, including '%', so sequences that are already escaped
		// pass unchanged. Each run of other characters is URL-encoded as one block. Example: "q=a
		// b" copies q, = and a, encodes " " to "+", rewrites that to "%20", then copies b.
		for (int i = 0; i <= url.length(); i++) {
			if (i == url.length() || (url.charAt(i) > ' ' && url.charAt(i) < 0x7f)) {
				if (start < i) {
					sb.append(URLEncoder.encode(url.substring(start, i), "UTF-8").replace("+", "%20"));
				}
				if (i < url.length()) {
					sb.append(url.charAt(i));
				}
				start = i + 1;
			}
		}
		return sb.toString();
	}
}
