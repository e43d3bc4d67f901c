package com.norsato.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <PRE>
 * URI 授权验证, 由web应用交给 TernFilter
 * </PRE>
 */
public interface UriAuthorizer {

	/**
	 * @return 允许访问返回 true, 否则请求就此结束.
	 * @throws AuthorizeException 拒绝访问(403).
	 */
	public boolean auth(HttpServletRequest request, HttpServletResponse response) throws AuthorizeException;
}
