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

		/** complete 先于 suspend 时不再等待 */
		private boolean m_Completed;

		final synchronized public void complete() throws IOException {
			m_Completed = true;
			notifyAll();
			flushBuffer();
		}

		final synchronized public void suspend() {
			try {
				// Waits at most 30 seconds. It returns on complete, on timeout or on interrupt,
				// and does not report which one happened.
				if (!m_Completed) wait(30 * 1000L);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt(); // 保留中断状态
			}
		}
	}

	public AsyncHttpResponse getAsyncResponse(HttpServletRequest request, HttpServletResponse response) {
		return new SuspendingResponse(response); // 等待者调用 suspend(), 阻塞直到complete或超时
	}

}
