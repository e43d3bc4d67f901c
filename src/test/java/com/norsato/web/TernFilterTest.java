/*
 * Runs a configured TernFilter in Jetty ahead of a servlet that echoes the request encoding and
 * whether the t0 timestamp is no earlier than setup, then checks four responses and the flush
 * count.
 */
package com.norsato.web;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jetty.server.Server;
import org.junit.Test;

import com.norsato.tern.util.Flusher;

/** TernFilter 在 Jetty 里授权, 设编码与时间戳, 请求后刷存. */
public class TernFilterTest {

	@Test
	public void filtersRequests() throws Exception {
		AtomicInteger flushes = new AtomicInteger();
		TernFilter filter = new TernFilter();
		// A missing a passes both tests and is allowed; only deny throws, and only no refuses.
		filter.setAuthorizer((req, res) -> {
			String a = req.getParameter("a");
			if ("deny".equals(a)) throw new AuthorizeException(a);
			return !"no".equals(a);
		});
		filter.setFlusher(new Flusher() {
			public void flush() {
				flushes.incrementAndGet();
			}
		});
		filter.setCharsetEncoding("GBK");
		filter.setTimestampName("t0");
		long before = System.currentTimeMillis();
		Server server = Jetty.start(filter, (req, res) -> {
			long t0 = (Long) req.getAttribute("t0");
			res.getWriter().print(req.getCharacterEncoding() + " " + (t0 >= before));
		});
		try {
			assertEquals("GBK true", Jetty.get(server, "/x"));
			assertEquals(1, flushes.get());
			// 请求自带编码时不改
			assertEquals("UTF-8 true", Jetty.get(server, "/x", "Content-Type", "text/plain; charset=UTF-8"));
			// auth 为 false: 请求就此结束, servlet 与 Flusher 都没被调用
			assertEquals("", Jetty.get(server, "/x?a=no"));
			assertEquals("403", Jetty.get(server, "/x?a=deny"));
			// Two flushes after four requests: the two allowed requests flush once each, and the
			// refused and the denied request add none.
			assertEquals(2, flushes.get());
		} finally {
			server.stop();
		}
	}
}
