package com.norsato.web;

/**
 * <PRE>
 * URI 重写, 这里只有原始URI的属性名
 * </PRE>
 */
public class RewriteFilter {

	/**
	 * Request attribute key; its value is the URI before rewriting.
	 */
	public static final String ORIGINAL_URI = "com.norsato.web.RewriteFilter.ORIGINAL_URI";
}
