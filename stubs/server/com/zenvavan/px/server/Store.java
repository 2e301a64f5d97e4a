// Stand-in for the px backend server: its in-memory state (users, sessions, uploaded files, module rows) and the admin seed (seed.json).
package com.zenvavan.px.server;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.map.ObjectMapper;

public class Store {

	public static class User {
		public long id;
		public String account;
		public String nickname;
		public String mail;
		public String phone;
		/** MD5 hex as the client sends it */
		public String password;
		public String qq;
		public String sina;
		/** avatar path, null until one is uploaded */
		public String icon;
		public String background;
		public String sex;
		public String birthday;
		/** city/area code */
		public String areaId;
		public String signature;
		/** 0 person, 1 institution (school) */
		public int userType;
		public String phoneCode;
		public String longitude;
		public String latitude;
		public long createtime = System.currentTimeMillis();
		/** anything else a module keeps per user */
		public final Map<String, Object> more = new HashMap<String, Object>();
	}

	public final Map<Long, User> users = new LinkedHashMap<Long, User>();
	/** JSESSIONID -> user id */
	public final Map<String, Long> sessions = new HashMap<String, Long>();
	/** module rows by table name */
	public final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private final Map<String, Object> seed;
	private long nextId = 10000000000L;
	private long nextAccount = 100001;

	@SuppressWarnings("unchecked")
	public Store() {
		try {
			InputStream in = Store.class.getResourceAsStream("/seed.json");
			seed = new ObjectMapper().readValue(in, LinkedHashMap.class);
			in.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		for (Map<String, Object> s : seed("schools")) {
			User u = new User();
			u.id = ((Number) s.get("id")).longValue();
			u.nickname = (String) s.get("name");
			u.userType = 1;
			u.account = String.valueOf(nextAccount++);
			users.put(u.id, u);
		}
		for (Map<String, Object> t : seed("teachers")) {
			User u = new User();
			u.id = ((Number) t.get("id")).longValue();
			u.nickname = (String) t.get("nickname");
			u.signature = (String) t.get("signature");
			u.account = String.valueOf(nextAccount++);
			users.put(u.id, u);
		}
	}

	public synchronized long nextId() {
		return nextId++;
	}

	/** a new account, as registration makes it */
	public synchronized User addUser(String nickname, String mail, String phone, String md5pass) {
		User u = new User();
		u.id = nextId();
		u.account = String.valueOf(nextAccount++);
		u.nickname = nickname;
		u.mail = mail;
		u.phone = phone;
		u.password = md5pass;
		users.put(u.id, u);
		return u;
	}

	public synchronized User user(Object id) {
		if (id == null) {
			return null;
		}
		try {
			return users.get(Long.valueOf(String.valueOf(id).trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** by mail, phone or nickname */
	public synchronized User findLogin(String loginName) {
		if (loginName == null || loginName.trim().isEmpty()) {
			return null;
		}
		String n = loginName.trim();
		for (User u : users.values()) {
			if (n.equalsIgnoreCase(u.mail) || n.equals(u.phone) || n.equals(u.nickname)) {
				return u;
			}
		}
		return null;
	}

	/** type "0" QQ openId, "1" Sina id */
	public synchronized User findByWarrant(String type, String code) {
		for (User u : users.values()) {
			if (code != null && code.equals("1".equals(type) ? u.sina : u.qq)) {
				return u;
			}
		}
		return null;
	}

	public synchronized String newSession(User u) {
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(id, u.id);
		return id;
	}

	public synchronized List<Map<String, Object>> table(String name) {
		List<Map<String, Object>> t = tables.get(name);
		if (t == null) {
			t = new ArrayList<Map<String, Object>>();
			tables.put(name, t);
		}
		return t;
	}

	/** a seed list (empty if the key is absent) */
	@SuppressWarnings("unchecked")
	public List<Map<String, Object>> seed(String key) {
		List<Map<String, Object>> l = (List<Map<String, Object>>) seed.get(key);
		return l != null ? l : Collections.<Map<String, Object>>emptyList();
	}

	/** the first row of seed list key whose field equals value (compared as trimmed strings) */
	public Map<String, Object> seedFind(String key, String field, Object value) {
		if (value == null) {
			return null;
		}
		for (Map<String, Object> row : seed(key)) {
			if (String.valueOf(value).trim().equals(String.valueOf(row.get(field)))) {
				return row;
			}
		}
		return null;
	}

	public Map<String, Object> seedById(String key, Object id) {
		return seedFind(key, "id", id);
	}

	public synchronized String storeFile(String path, byte[] data) {
		files.put(path, data);
		return path;
	}

	public synchronized byte[] file(String path) {
		return files.get(path);
	}

	/** an upload under a new unique name, keeping the extension of fileName */
	public String upload(String dir, byte[] data, String fileName) {
		String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')) : "";
		return storeFile("/pxs_/upload/" + dir + "/" + UUID.randomUUID().toString().replace("-", "") + ext, data);
	}

	public static String avatarPath(long id) {
		long p1 = id / 1000000000;
		long p2 = (id - p1 * 1000000000) / 10000000;
		return "/pxs_/avater/" + p1 + "/" + p2 + "/" + id + ".jpg";
	}

	public String storeAvatar(User u, byte[] data) {
		u.icon = storeFile(avatarPath(u.id), data);
		return u.icon;
	}
}
