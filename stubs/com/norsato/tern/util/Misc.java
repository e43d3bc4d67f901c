// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/** 常用工具. */
public final class Misc {

	/** 数字与字母. */
	public static final String TABLE_ALL = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";

	/** 本地时区与 GMT 的差(毫秒). */
	public static final int TIMEZONE_OFFSET = TimeZone.getDefault().getRawOffset();

	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static final SecureRandom _Random = new SecureRandom();

	public static String toString(String s) {
		return null == s ? "" : s;
	}

	public static boolean isEmpty(String s) {
		return null == s || 0 == s.length();
	}

	/** 非数字返回 0. */
	public static int toInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static int parseHex(String s) {
		return (int) Long.parseLong(s.trim(), 16);
	}

	public static int parseHex32(String s) {
		return parseHex(s);
	}

	/** 开头的十六进制数字. */
	public static int toHexFirst(String s) {
		int v = 0;
		for (int i = 0; i < s.length() && Character.digit(s.charAt(i), 16) >= 0; i++)
			v = (v << 4) | Character.digit(s.charAt(i), 16);
		return v;
	}

	public static String toHex16(short v) {
		return toHex(v & 0xFFFF, 4, new StringBuilder()).toString();
	}

	public static String toHex32(int v) {
		return toHex(v, 8, new StringBuilder()).toString();
	}

	public static StringBuilder toHexFixed(int v, StringBuilder sb) {
		return toHex(v, 8, sb);
	}

	public static StringBuilder toHexFixed(byte v, StringBuilder sb) {
		return toHex(v, 2, sb);
	}

	private static StringBuilder toHex(int v, int digits, StringBuilder sb) {
		for (int i = digits - 1; i >= 0; i--)
			sb.append(HEX[(v >>> (i << 2)) & 0xF]);
		return sb;
	}

	public static int hashInt32(String s, int seed) {
		int h = seed;
		for (int i = 0; i < s.length(); i++)
			h = 31 * h + s.charAt(i);
		return h;
	}

	public static String md5Hash(String s) {
		return md5Hash(s.getBytes(StandardCharsets.UTF_8));
	}

	public static String md5Hash(byte[] bytes) {
		try {
			StringBuilder sb = new StringBuilder(32);
			for (byte b : MessageDigest.getInstance("MD5").digest(bytes))
				toHexFixed(b, sb);
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String genRandomString(int length, String chars) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++)
			sb.append(chars.charAt(_Random.nextInt(chars.length())));
		return sb.toString();
	}

	public static String encodeUrl(String s) {
		return URLEncoder.encode(s, StandardCharsets.UTF_8);
	}

	/** yyyy-MM-dd, 不合法返回 null. */
	public static Date parseDate(String s) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(s);
		} catch (ParseException e) {
			return null;
		}
	}

	public static String formatDateTime(Date d) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
	}

	/** GMT 的 yyyyMMddHHmmss. */
	public static String formatCompactGMT(Date d) {
		return formatGMT("yyyyMMddHHmmss", d);
	}

	public static StringBuilder formatYyyyMmDdHhGMT(Date d, StringBuilder sb) {
		return sb.append(formatGMT("yyyyMMddHH", d));
	}

	private static String formatGMT(String pattern, Date d) {
		SimpleDateFormat f = new SimpleDateFormat(pattern);
		f.setTimeZone(TimeZone.getTimeZone("GMT"));
		return f.format(d);
	}

	public static String printStackTrace(Throwable t) {
		return printStackTrace(t, null).toString();
	}

	public static StringBuilder printStackTrace(Throwable t, StringBuilder sb) {
		StringWriter w = new StringWriter();
		t.printStackTrace(new PrintWriter(w));
		return (null == sb ? new StringBuilder() : sb.append(' ')).append(w);
	}
}
