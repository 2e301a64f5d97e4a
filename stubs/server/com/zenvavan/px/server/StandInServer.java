// Stand-in for the px backend server: the /pxs API and its files, in-process on the loopback address, reached through the http proxy setting.
package com.zenvavan.px.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;

public class StandInServer {
	private static StandInServer running;

	private final HttpServer http;
	private final Map<String, Endpoint> routes = new HashMap<String, Endpoint>();
	private final ObjectMapper json = new ObjectMapper();
	private volatile Store store = new Store();
	/** login.htm's data.subTime/chatTime/sysMsgTime/hTime/replyTime: newest ms time for the user, filled by the modules that own those rows */
	public final Map<String, BiFunction<Store, Store.User, Long>> noticeTimes = new HashMap<String, BiFunction<Store, Store.User, Long>>();

	public static class NotLoggedIn extends RuntimeException {
		public NotLoggedIn() {
			super("not logged in");
		}
	}

	public static synchronized StandInServer start() {
		if (running == null) {
			try {
				running = new StandInServer();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
		System.setProperty("http.proxyPort", String.valueOf(running.port()));
		return running;
	}

	private StandInServer() throws Exception {
		json.configure(JsonGenerator.Feature.ESCAPE_NON_ASCII, true);
		AccountModule.register(this);
		HomeModule.register(this);
		SocialModule.register(this);
		TopicModule.register(this);
		ChatModule.register(this);
		CourseModule.register(this);
		ExerciseModule.register(this);
		OrderModule.register(this);
		SearchModule.register(this);
		SysModule.register(this);
		InformModule.register(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", ex -> handle(ex));
		http.start();
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public Store store() {
		return store;
	}

	/** back to the seed: no users but the seeded ones, no sessions, no uploads, no module rows */
	public void reset() {
		store = new Store();
	}

	public void route(String path, Endpoint e) {
		if (routes.put(path, e) != null)
			throw new IllegalStateException("two modules answer " + path);
	}

	public static Map<String, Object> map(Object... keyValues) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			m.put((String) keyValues[i], keyValues[i + 1]);
		}
		return m;
	}

	public static Map<String, Object> ok(Object... keyValues) {
		Map<String, Object> m = map("success", true, "login", true, "info", "操作成功");
		m.putAll(map(keyValues));
		return m;
	}

	public static Map<String, Object> fail(String info) {
		return map("success", false, "login", true, "info", info);
	}

	private void handle(HttpExchange ex) {
		try {
			String path = ex.getRequestURI().getPath();
			Endpoint e = routes.get(path);
			if (e == null) {
				if ("GET".equals(ex.getRequestMethod())) {
					serveFile(ex, path);
				} else {
					send(ex, 404, "text/plain", new byte[0]);
				}
				return;
			}
			Store st = store;
			Call c = new Call(this, st, ex);
			Object result;
			synchronized (st) {
				try {
					result = e.call(c);
				} catch (NotLoggedIn n) {
					result = map("success", false, "login", false);
				}
			}
			if (result instanceof byte[]) {
				send(ex, 200, "application/octet-stream", (byte[]) result);
			} else if (result instanceof String) {
				send(ex, 200, "text/html;charset=UTF-8", ((String) result).getBytes("UTF-8"));
			} else {
				send(ex, 200, "application/json;charset=UTF-8", json.writeValueAsBytes(result));
			}
		} catch (Throwable t) {
			t.printStackTrace();
			try {
				send(ex, 500, "text/plain", new byte[0]);
			} catch (Exception ignored) {
			}
		} finally {
			ex.close();
		}
	}

	private void serveFile(HttpExchange ex, String path) throws Exception {
		byte[] data = store.file(path);
		if (data == null) {
			InputStream in = StandInServer.class.getResourceAsStream("/files" + path);
			if (in != null) {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					bo.write(buf, 0, n);
				}
				in.close();
				data = bo.toByteArray();
			}
		}
		if (data == null) {
			send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		String type = contentType(path);
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split("-", -1);
			int from = r[0].isEmpty() ? Math.max(0, data.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
			int to = r[0].isEmpty() || r[1].isEmpty() ? data.length - 1 : Math.min(Integer.parseInt(r[1]), data.length - 1);
			if (from >= data.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
				send(ex, 416, type, new byte[0]);
				return;
			}
			byte[] part = new byte[to - from + 1];
			System.arraycopy(data, from, part, 0, part.length);
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
			send(ex, 206, type, part);
			return;
		}
		send(ex, 200, type, data);
	}

	private static String contentType(String path) {
		String p = path.toLowerCase();
		if (p.endsWith(".png")) return "image/png";
		if (p.endsWith(".jpg") || p.endsWith(".jpeg")) return "image/jpeg";
		if (p.endsWith(".gif")) return "image/gif";
		if (p.endsWith(".mp4")) return "video/mp4";
		if (p.endsWith(".mp3")) return "audio/mpeg";
		if (p.endsWith(".amr")) return "audio/amr";
		if (p.endsWith(".apk")) return "application/vnd.android.package-archive";
		if (p.endsWith(".html") || p.endsWith(".htm")) return "text/html;charset=UTF-8";
		return "application/octet-stream";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
			os.close();
		}
	}
}
