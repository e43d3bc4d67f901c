package com.norsato.web;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

/** W4: FauxAsyncWeb 的挂起在 Jetty 里由中断或 complete() 结束, complete() 刷出应答. */
public class FauxAsyncWebTest {

	@Test(timeout = 10000)
	public void suspendsUntilInterruptOrComplete() throws Exception {
		Server server = Jetty.start(null, (req, res) -> {
			Thread.currentThread().interrupt(); // 不等 30 秒
			AsyncHttpResponse async = new FauxAsyncWeb().getAsyncResponse(req, res);
			((HttpServletResponse) async).getWriter().print("done ");
			synchronized (async) { // 另一线程的 complete() 要等到 suspend() 开始等待
				new Thread(() -> {
					try {
						async.complete();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}).start();
				async.suspend();
			}
			res.getWriter().print(res.isCommitted());
		});
		try {
			assertEquals("done true", Jetty.get(server, "/"));
		} finally {
			server.stop();
		}
	}
}
