package com.norsato.web;

import javax.servlet.http.HttpServletRequest;

/**
 * <PRE>
 * 简单授权辅助
 * </PRE>
 */
public class SimpleAuthorizer {

	/**
	 * 客户端地址. 不取客户端可伪造的 X-Forwarded-For; 经代理时由容器按可信代理设置 remoteAddr.
	 */
	public static String getRealIp(HttpServletRequest request) {
		return request.getRemoteAddr();
	}
}
