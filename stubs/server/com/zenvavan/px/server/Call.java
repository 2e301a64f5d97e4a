// Stand-in for the px backend server: one request as an endpoint sees it (params from query, urlencoded or multipart body; the session user).
package com.zenvavan.px.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The constructor parses the query string first and the body second, so a key's value list holds
 * query values ahead of body values, and p returns the query's value. A multipart body fills
 * params and the per-field file lists; only the first file name seen for a field is kept. Any
 * other body is URL-decoded. me() finds the user through the JSESSIONID cookie and store.sessions,
 * and throws NotLoggedIn when none is found. page reads currentPage and pageResults: page 2 of
 * size 10 over 15 rows gives rows 10 to 14, and page 3 gives an empty list. timePage pages by a
 * time cursor instead.
 */
public class Call {
	public final StandInServer server;
	public final Store store;
	public final HttpExchange exchange;
	private final Map<String, List<String>> params = new LinkedHashMap<String, List<String>>();
	private final Map<String, List<byte[]>> files = new LinkedHashMap<String, List<byte[]>>();
	private final Map<String, String> fileNames = new LinkedHashMap<String, String>();

	Call(StandInServer server, Store store, HttpExchange ex) throws Exception {
		this.server = server;
		this.store = store;
		this.exchange = ex;
		parseUrlEncoded(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/")) {
			parseMultipart(body, boundary(type));
		} else if (body.length > 0) {
			parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1));
		}
	}

	/** the first value; missing, "" and "null" give null */
	public String p(String name) {
		List<String> l = params.get(name);
		return l == null || l.isEmpty() ? null : given(l.get(0));
	}

	/** every given value of a repeated key */
	public List<String> all(String name) {
		List<String> r = new ArrayList<String>();
		List<String> l = params.get(name);
		if (l != null) {
			for (String v : l) {
				if (given(v) != null) {
					r.add(v);
				}
			}
		}
		return r;
	}

	public byte[] file(String name) {
		List<byte[]> l = files.get(name);
		return l == null ? null : l.get(0);
	}

	public List<byte[]> files(String name) {
		List<byte[]> l = files.get(name);
		return l == null ? new ArrayList<byte[]>() : l;
	}

	public String fileName(String name) {
		return fileNames.get(name);
	}

	public Store.User meOrNull() {
		Long id = store.sessions.get(cookie("JSESSIONID"));
		return id == null ? null : store.users.get(id);
	}

	public Store.User me() {
		Store.User u = meOrNull();
		if (u == null) {
			throw new StandInServer.NotLoggedIn();
		}
		return u;
	}

	/** opens a session for u and sets its cookie on this response */
	public void startSession(Store.User u) {
		exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + store.newSession(u) + "; Domain=.example; Path=/");
	}

	public String cookie(String name) {
		List<String> headers = exchange.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String h : headers) {
				for (String c : h.split(";")) {
					int eq = c.indexOf('=');
					if (eq > 0 && c.substring(0, eq).trim().equalsIgnoreCase(name)) {
						return c.substring(eq + 1).trim();
					}
				}
			}
		}
		return null;
	}

	/**
	 * Time-cursor page of rows whose timeField holds ms (Long): direction 2 = rows newer than time, the newest
	 * "results" of them, oldest first; otherwise rows older than time (all without time), newest first.
	 */
	public List<Map<String, Object>> timePage(List<Map<String, Object>> rows, final String timeField) {
		Long time = parseTime(p("time"));
		String n = p("results") != null ? p("results") : p("result");
		int results = n == null ? 10 : Integer.parseInt(n.trim());
		boolean newer = "2".equals(p("direction"));
		List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> row : rows) {
			long t = ((Number) row.get(timeField)).longValue();
			if (time == null || (newer ? t > time : t < time)) {
				r.add(row);
			}
		}
		Collections.sort(r, new Comparator<Map<String, Object>>() {
			public int compare(Map<String, Object> a, Map<String, Object> b) {
				return Long.compare(((Number) b.get(timeField)).longValue(), ((Number) a.get(timeField)).longValue());
			}
		});
		r = new ArrayList<Map<String, Object>>(r.subList(0, Math.min(results, r.size())));
		if (newer) {
			Collections.reverse(r);
		}
		return r;
	}

	/** page "currentPage" (1-based) of "pageResults" rows; empty past the end */
	public <T> List<T> page(List<T> rows) {
		int page = p("currentPage") == null ? 1 : Integer.parseInt(p("currentPage").trim());
		int size = p("pageResults") == null ? 10 : Integer.parseInt(p("pageResults").trim());
		int from = Math.max(0, (page - 1) * size);
		return new ArrayList<T>(rows.subList(Math.min(from, rows.size()), Math.min(from + size, rows.size())));
	}

	/** ms from any time format the client sends (ms digits, yyyy-MM-dd HH:mm:ss.SSS, yyyy-M-d HH:mm:ss, yyyy-MM-dd); null for none or "-1" */
	public static Long parseTime(String s) {
		if (s == null || s.trim().isEmpty() || "null".equals(s.trim()) || "-1".equals(s.trim())) {
			return null;
		}
		s = s.trim();
		if (s.matches("\\d{9,}")) {
			return Long.valueOf(s);
		}
		for (String f : new String[] { "y-M-d H:m:s.S", "y-M-d H:m:s", "y-M-d H:m", "y-M-d" }) {
			ParsePosition pos = new ParsePosition(0);
			Date d = new SimpleDateFormat(f).parse(s, pos);
			if (d != null && pos.getIndex() == s.length()) {
				return d.getTime();
			}
		}
		return null;
	}

	private static String given(String v) {
		return v == null || v.isEmpty() || "null".equals(v) ? null : v;
	}

	private void add(String name, String value) {
		List<String> l = params.get(name);
		if (l == null) {
			l = new ArrayList<String>();
			params.put(name, l);
		}
		l.add(value);
	}

	private void parseUrlEncoded(String s) throws Exception {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
			add(k, v);
		}
	}

	private static String boundary(String type) {
		for (String part : type.split(";")) {
			part = part.trim();
			if (part.toLowerCase().startsWith("boundary=")) {
				String b = part.substring(9);
				return b.startsWith("\"") ? b.substring(1, b.length() - 1) : b;
			}
		}
		return null;
	}

	private void parseMultipart(byte[] body, String boundary) {
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delim, start);
			if (next < 0) {
				break;
			}
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			int dataStart = headEnd + 4;
			int dataEnd = next - 2; // CRLF before the next delimiter
			byte[] data = new byte[Math.max(0, dataEnd - dataStart)];
			System.arraycopy(body, dataStart, data, 0, data.length);
			String name = headerParam(head, "name");
			String fileName = headerParam(head, "filename");
			if (fileName != null) {
				List<byte[]> l = files.get(name);
				if (l == null) {
					l = new ArrayList<byte[]>();
					files.put(name, l);
					fileNames.put(name, fileName);
				}
				l.add(data);
			} else if (name != null) {
				add(name, new String(data, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String headerParam(String head, String key) {
		for (String line : head.split("\r\n")) {
			if (!line.toLowerCase().startsWith("content-disposition:")) {
				continue;
			}
			for (String part : line.split(";")) {
				part = part.trim();
				if (part.startsWith(key + "=")) {
					String v = part.substring(key.length() + 1);
					return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			bo.write(buf, 0, n);
		}
		return bo.toByteArray();
	}
}
