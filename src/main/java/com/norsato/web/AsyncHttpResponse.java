/*
 * Response that a handler can suspend and later complete.
 */
package com.norsato.web;

import java.io.IOException;

/**
 * <PRE>
 * 可挂起的应答
 * </PRE>
 */
public interface AsyncHttpResponse {

	public void complete() throws IOException;

	public void suspend();
}
