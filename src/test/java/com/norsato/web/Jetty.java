package com.norsato.web;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/** 测试用: 127.0.0.1 空闲端口上的 Jetty, 一个 servlet (可带一个 filter). */
class Jetty {

	/**
	 * Like a servlet method but usable as a lambda that throws IOException.
	 */
	interface Handler {
		void handle(HttpServletRequest req, HttpServletResponse res) throws IOException;
	}

	static Server start(Filter filter, Handler handler) throws Exception {
		Server server = new Server();
		// No port is set, so the connector binds a free one.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1"); // Server(InetSocketAddress) 会把它换成 "localhost"
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		// The filter sees only direct requests, not forwards or includes.
		if (filter != null) ctx.addFilter(new FilterHolder(filter), "/*", EnumSet.of(DispatcherType.REQUEST));
		// The servlet overrides service, so every HTTP method reaches the handler.
		ctx.addServlet(new ServletHolder(new HttpServlet() {
			protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
				handler.handle(req, res);
			}
		}), "/*");
		server.setHandler(ctx);
		server.start();
		return server;
	}

	/** GET (可带一个请求头): 成功返回正文, 出错返回状态码. */
	static String get(Server server, String path, String... header) throws IOException {
		// The bound port is only known after start.
		int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		// The header is set only when exactly a name and a value are given.
		if (header.length == 2) c.setRequestProperty(header[0], header[1]);
		int code = c.getResponseCode();
		// For codes of 400 and up getInputStream would throw, so the code is returned instead.
		return code >= 400 ? String.valueOf(code) : new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
