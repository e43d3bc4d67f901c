/*
 * Runs FauxAsyncWeb in Jetty: the handler writes part of the body, suspends, and another thread
 * completes the response. The body must show text written before the suspend and that the response
 * was committed once suspend returned.
 */
package com.norsato.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** FauxAsyncWeb 的应答立即交回, 其挂起在 Jetty 里由另一线程的 complete() 结束, complete() 刷出应答. */
public class FauxAsyncWebTest {

	/**
	 * The timeout fails the test instead of hanging if suspend never returns.
	 */
	@Test(timeout = 10000)
	public void suspendsUntilComplete() throws Exception {
		Server server = Jetty.start(null, (req, res) -> {
			AsyncHttpResponse async = new FauxAsyncWeb().getAsyncResponse(req, res);
			((HttpServletResponse) async).getWriter().print("done ");
			new Thread(() -> {
				try {
					async.complete();
				} catch (IOException e) {
					throw new UncheckedIOException(e);
				}
			}).start();
			// Blocks until complete() on the other thread has flushed the response, so isCommitted
			// prints true.
			async.suspend();
			res.getWriter().print(res.isCommitted());
		});
		try {
			assertEquals("done true", Jetty.get(server, "/"));
		} finally {
			server.stop();
		}
	}
}
