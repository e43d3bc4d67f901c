/*
 * Turns a servlet request and response into a suspendable response.
 */
package com.norsato.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <PRE>
 * 提供异步应答
 * </PRE>
 */
public interface AsyncWeb {

	public AsyncHttpResponse getAsyncResponse(HttpServletRequest request, HttpServletResponse response);
}
