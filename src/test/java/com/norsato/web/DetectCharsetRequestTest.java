/*
 * Checks that DetectCharsetRequest decodes the same Chinese text from a GBK query, a UTF-8 query
 * and %uXXXX escapes, first on proxy requests that carry only a query string and then in a running
 * Jetty with a form POST body. fixQueryEncoding returns the request itself for UTF-8 queries,
 * while wrapQueryEncoding always wraps it.
 */
package com.norsato.web;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

import org.junit.Test;

/** GBK, UTF-8 与 %uXXXX 的 query 都解出同一段中文. */
public class DetectCharsetRequestTest {

	/** 只有 query string 的请求 (DetectCharsetRequest 只读它). */
	static HttpServletRequest request(String query) {
		// Only getQueryString and getParameterMap (empty) answer; every other method returns null.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class },
				(p, m, a) -> "getQueryString".equals(m.getName()) ? query : "getParameterMap".equals(m.getName()) ? Collections.emptyMap() : null);
	}

	@Test
	public void decodesQueries() {
		// A GBK-encoded query is detected and wrapped.
		HttpServletRequest gbk = DetectCharsetRequest.fixQueryEncoding(request("q=%D6%D0%CE%C4&n=1"));
		assertEquals("中文", gbk.getParameter("q"));
		assertEquals("1", gbk.getParameter("n"));
		assertEquals(new HashSet<>(Arrays.asList("q", "n")), new HashSet<>(Collections.list(gbk.getParameterNames())));
		((DetectCharsetRequest) gbk).setParameter("q", "x");
		assertEquals("x", gbk.getParameter("q"));

		HttpServletRequest utf8 = request("q=%E4%B8%AD%E6%96%87");
		// A query that is already UTF-8 needs no wrapper, so the same request comes back.
		assertSame(utf8, DetectCharsetRequest.fixQueryEncoding(utf8));
		assertEquals("中文", DetectCharsetRequest.wrapQueryEncoding(utf8).getParameter("q"));

		// %uXXXX escapes are decoded as UTF-16 code units.
		assertEquals("中文", DetectCharsetRequest.fixQueryEncoding(request("q=%u4E2D%u6587")).getParameter("q"));
		// %uXXXX 中夹着普通的 %XX
		assertEquals("中 文", DetectCharsetRequest.fixQueryEncoding(request("q=%u4E2D%20%u6587")).getParameter("q"));
	}

	/** 表单 POST: query 换码后, 请求体的参数仍由容器解出; 容器解不了的 %uXXXX query 不交给它. */
	@Test
	public void keepsFormBodyParameters() throws Exception {
		// The handler prints the sorted parameter names, then q and n, so a lost body or query
		// parameter shows in the text.
		Server server = Jetty.start(null, (req, res) -> {
			HttpServletRequest w = DetectCharsetRequest.fixQueryEncoding(req);
			res.setCharacterEncoding("UTF-8");
			res.getWriter().print(new TreeSet<>(Collections.list(w.getParameterNames())) + w.getParameter("q") + w.getParameter("n"));
		});
		try {
			int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/?q=%D6%D0%CE%C4").openConnection();
			c.setDoOutput(true); // POST application/x-www-form-urlencoded
			c.getOutputStream().write("n=1".getBytes(StandardCharsets.US_ASCII));
			// n comes from the body and q from the GBK query: "[n, q]中文1".
			assertEquals("[n, q]中文1", new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
			// A GET whose query the container cannot decode: q still reads "汉字abc" and n reads 3.
			assertEquals("[n, q]汉字abc3", Jetty.get(server, "/?n=3&q=%u6C49%u5B57abc"));
		} finally {
			server.stop();
		}
	}
}
