package com.norsato.web;

import javax.servlet.http.HttpServletRequest;

/**
 * <PRE>
 * 简单授权辅助
 * </PRE>
 */
public class SimpleAuthorizer {

	/**
	 * 客户端地址, 经代理时取 X-Forwarded-For 的第一个.
	 */
	public static String getRealIp(HttpServletRequest request) {
		String ip = request.getHeader("X-Forwarded-For");
		if (ip == null || ip.length() == 0) return request.getRemoteAddr();
		int p = ip.indexOf(',');
		return (-1 == p ? ip : ip.substring(0, p)).trim();
	}
}
