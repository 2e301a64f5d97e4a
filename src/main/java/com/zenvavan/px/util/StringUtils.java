/*
 * Null-safe string checks. Empty means null or zero length, blank also counts whitespace-only
 * text, and chagneToString turns null into an empty string.
 */
package com.zenvavan.px.util;

/**
 * 字符串工具类
 */
public final class StringUtils {

	private StringUtils() {
	}

	public static String chagneToString(Object o) {
		return o == null ? "" : o.toString();
	}

	public static boolean isEmpty(CharSequence s) {
		return s == null || s.length() == 0;
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	public static boolean isNotBlank(String s) {
		return !isBlank(s);
	}
}
