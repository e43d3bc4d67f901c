package com.norsato.web;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

/**
 * <PRE>
 * 实现简单的同步等待
 * </PRE>
 */
public class FauxAsyncWeb implements AsyncWeb {

	static final class SuspendingResponse extends HttpServletResponseWrapper implements AsyncHttpResponse {

		public SuspendingResponse(HttpServletResponse response) {
			super(response);
		}

		final synchronized public void complete() throws IOException {
			notifyAll();
			flushBuffer();
		}

		final synchronized public void suspend() {
			try {
				wait(30 * 1000L);
			} catch (InterruptedException ex) {
				// 不处理
			}
		}
	}

	public AsyncHttpResponse getAsyncResponse(HttpServletRequest request, HttpServletResponse response) {
		SuspendingResponse res  = new SuspendingResponse(response);
		res.suspend(); // 阻塞直到complete或超时
		return res;
	}

}
