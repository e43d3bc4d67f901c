/*
 * Guesses the charset of a request's query string from its percent escapes, then wraps the request
 * so that query parameters are decoded with that charset. checkEncoding returns UTF-16 when a %u
 * escape appears, GBK when the escaped bytes do not form complete UTF-8 multi-byte sequences, and
 * UTF-8 otherwise. On the first parameter call, the wrapper parses the raw query into its own map,
 * and that map overrides the container's parameters of the same name.
 */
package com.norsato.web;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * <PRE>
 * 检测query string的编码
 * </PRE>
 */
public class DetectCharsetRequest extends HttpServletRequestWrapper {

	/**
	 * Returns the HEX_VALUES entry at ch's code, or -1 when the code lies past the array or the
	 * entry is -1.
	 */
	public static final int charAsHex(char ch) {
		if (ch < 0 || ch >= HEX_VALUES.length || -1 == HEX_VALUES[ch]) return -1;
		return HEX_VALUES[ch];
	}
	public static String checkEncoding(String sQuery) {
		int waitLen = 0;
		String charset = "UTF-8";
		if (sQuery == null || sQuery.length() < 3) return charset;
		// 开始解析
		int pos = 0;
		// Moves from one run of consecutive %XX escapes to the next only while every multi-byte
		// sequence so far is complete, so the first unfinished or invalid sequence ends the scan.
		while (waitLen == 0) {
			pos = sQuery.indexOf('%', pos);
			if (-1 == pos) break;
			waitLen = 0;// 重新计算
			while (pos + 2 < sQuery.length() && '%' == sQuery.charAt(pos)) {
				char ch = sQuery.charAt(pos + 1);
				if ('u' == ch || 'U' == ch) return "UTF-16";
				int fir = charAsHex(ch);
				if (-1 == fir) break;
				fir <<= 4;
				int ech = charAsHex(sQuery.charAt(pos + 2));
				ech |= fir;
				if (waitLen == 0) {
					if (ech >= 0x80) {// 从单字节向多字节解码
						// Counts the leading 1 bits of the lead byte, minus one, as the
						// continuation bytes still expected. For example, 0xE4 shifts to 0x1C8,
						// then 0x390 (bit 0x80 still set), then 0x720, so the count is 3 and
						// waitLen is 2. A lone 10xxxxxx byte gives 0 and is marked invalid with
						// 0xFF.
						do {
							ech <<= 1;
							waitLen++;
						} while ((ech&0x80) != 0);
						waitLen--;
						if (waitLen == 0) {
							waitLen = 0xFF;
							break;
						}
					}
				} else {
					// Each continuation byte needs top bits 10. %D6%D0 fails here because
					// 0xD0&0xC0 is 0xC0, so the result is GBK.
					if (0x80 != (ech&0xC0)) {// 非法多字节解码
						waitLen = 0xFF;
						break;
					}
					waitLen--;
				}
				pos += 3;
			}
			if (pos >= sQuery.length()) break;
			// Steps past a '%' where the inner loop stopped because charAsHex rejected the next
			// character, so that indexOf finds the following escape.
			if ('%' == sQuery.charAt(pos)) pos++;
		}
		if (waitLen > 0) charset = "GBK";
		return charset;
	}

	public static HttpServletRequest fixQueryEncoding(HttpServletRequest request) {
		// Leaves an already wrapped request unchanged, so wrappers never nest. Short queries and
		// UTF-8 results keep the container's own decoding.
		if (request instanceof DetectCharsetRequest) return request;
		String queryString = request.getQueryString();
		if (queryString == null || queryString.length() < 3) return request;
		HttpServletRequest dreq;
		String charset = checkEncoding(queryString);
		if ("UTF-8".equals(charset)) return request;
		dreq = new DetectCharsetRequest(request, charset);
		// 设置jetty的编码方式
		request.setAttribute("org.eclipse.jetty.server.Request.queryEncoding",
				charset);
		try {
			request.setCharacterEncoding(charset);
		} catch (UnsupportedEncodingException e) {
			// Ignore
		}
		return dreq;
	}

	/**
	 * Unlike fixQueryEncoding, always wraps, even when the charset is UTF-8 or the query is null.
	 */
	public static DetectCharsetRequest wrapQueryEncoding(HttpServletRequest request) {
		String charset = checkEncoding(request.getQueryString());
		return new DetectCharsetRequest(request, charset);
	}

	public DetectCharsetRequest(HttpServletRequest request, String charset) {
		super(request);
		this.charset = charset;
		queryString = request.getQueryString();
	}

	private String charset;
	private Map<String, String> params;
	private String queryString;

	@Override
	public String getParameter(String name) {
		// Under UTF-16 the container is never consulted, so a name missing from the map returns
		// null.
		if (params == null) initParams();
		return params.containsKey(name) || "UTF-16".equals(charset) ? params.get(name) : super.getParameter(name); // 其余为请求体参数, 容器解不了%uXXXX
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		if (params == null) initParams();
		// Copies the container's map (or an empty one under UTF-16) and overlays each own entry as
		// a one-element array, building a new map on every call.
		Map<String, String[]> map = new HashMap<String, String[]>("UTF-16".equals(charset) ? Collections.<String, String[]>emptyMap() : super.getParameterMap());
		for (Map.Entry<String, String> en : params.entrySet()) map.put(en.getKey(), new String[] { en.getValue() });
		return map;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(getParameterMap().keySet());
	}

	// 换码头转换
	protected void initParams() {
		params = new HashMap<String, String>();
		if (queryString == null || queryString.length() == 0) return;
		int s = 0, e, i;
		String name, value;
		// Example: a=1&b&c=%D6%D0 under GBK gives a→1, b→"" and c decoded by URLDecoder. A
		// repeated name keeps its last value, and names are trimmed but never decoded.
		while (s < queryString.length()) {
			e = s;
			s = queryString.indexOf('=', s);
			i = queryString.indexOf('&', e);
			if (-1 == s || (-1 != i && i < s)) {// 无'='的参数
				if (-1 == i) i = queryString.length();
				params.put(queryString.substring(e, i).trim(), "");
				s = i + 1;
				continue;
			}
			name = queryString.substring(e, s);
			name = name.trim();
			i = ++s;
			e = queryString.indexOf('&', s);
			if (-1 == e) e = queryString.length();
			value = queryString.substring(i, e);
			s = e + 1;
			try {
				// Values of two characters or fewer are stored raw and untrimmed. When decoding
				// throws, the trimmed raw value is stored instead.
				if (value != null && value.length() > 2) {
					value = value.trim();
					if ("UTF-16".equals(charset)) {// 只支持%uXXXX形式
						StringBuilder sb = new StringBuilder(value.length());
						int hex;
						char ch;
						for (i = 0; i < value.length(); i++) {
							ch = value.charAt(i);
							if ('%' != ch) sb.append(ch);
							else if (i + 6 <= value.length() && ('u' == value.charAt(i + 1) || 'U' == value.charAt(i + 1))) {// %uDddd
								// A rejected digit gives -1, and shifting it makes hex negative,
								// so %u4E2D becomes one char while a bad escape becomes '?'.
								hex = charAsHex(value.charAt(i + 2)) << 12;
								hex |= charAsHex(value.charAt(i + 3)) << 8;
								hex |= charAsHex(value.charAt(i + 4)) << 4;
								hex |= charAsHex(value.charAt(i + 5));
								if (hex < 0) sb.append('?');
								else sb.append((char) hex);
								i += 5;
							} else if (i + 3 <= value.length() && (hex = charAsHex(value.charAt(i + 1)) << 4 | charAsHex(value.charAt(i + 2))) >= 0) {// %XX
								sb.append((char) hex);
								i += 2;
							} else sb.append(ch);
						}
						value = sb.toString();
					} else {
						value = URLDecoder.decode(value, charset);
					}
				}
			} catch (Exception ex) {
				// Ignore
			}
			params.put(name, value);
		}
	}

	/**
	 * Changes only this wrapper's map, and the change shows in both getParameter and
	 * getParameterMap.
	 */
	public void setParameter(String name, String value) {
		if (params == null) initParams();
		params.put(name, value);
	}

	public String getQueryString() {
		return queryString;
	}

	/**
	 * Indexed by character code; -1 marks a character that charAsHex rejects.
	 */
	private static int[] HEX_VALUES
		= {
		-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,
		0,1,2,3,4,5,6,7,  8,9,-1,-1,-1,-1,-1,-1,

		-1,10,11,12,13,14,15,-1,  -1,-1,-1,-1,-1,-1,-1,-1,
		-1,-1,-1,-1,-1,-1,-1,-1,  -1,-1,-1,-1,-1,-1,-1,-1,
		-1,10,11,12,13,14,15
	};

}
