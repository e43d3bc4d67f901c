/*
 * Starts Jetty with two RemoteService servlets that check WebApiAuth signatures, and talks to them
 * over raw sockets with hex-packed requests. /api has only signed methods; /open also has methods
 * that answer without a valid sign. The tests cover echoing several value types, an answer given
 * later on another thread, refused or bad requests, and URI signs checked by getConditionAuth.
 */
package com.norsato.web;

import static org.junit.Assert.*;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.RequestMapper;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ResponseMapper;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.LockSupport;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** RemoteService + WebCaller + WebApiAuth 在 Jetty 中. */
public class RemoteServiceTest {

	/**
	 * Shared by the server's check and the headers() the client builds.
	 */
	static final String ID = "app1", SECRET = "s3cret";

	/** 应用写的服务: 签名校验, WebCaller. */
	@SuppressWarnings("serial")
	static class ApiService extends RemoteService<WebCaller<WebApiAuth>, WebApiAuth> {
		ApiService(Methods<WebCaller<WebApiAuth>> noAuth) {
			// The open methods go first and the signed methods AUTH second.
			super(noAuth, AUTH, null);
		}

		protected WebApiAuth getAuthInfo(HttpServletRequest request) {
			WebApiAuth auth = new WebApiAuth(request);
			// Checks the sign against the current time, so an expired key fails.
			auth.verifySign(ID, SECRET, System.currentTimeMillis());
			return auth;
		}

		protected WebCaller<WebApiAuth> getCaller(WebApiAuth auth, HttpServletRequest req, HttpServletResponse rsp) {
			// m_Mappers comes from RemoteService, so replies use the mappers it holds.
			return new WebCaller<WebApiAuth>(auth, req, rsp, m_Mappers);
		}
	}

	static final Methods<WebCaller<WebApiAuth>> AUTH = (req, caller) -> {
		switch (req.getMethod()) {
		case "later": // 异步: 稍后由另一线程给出结果
			new Thread(() -> {
				// Waits 100 ms so the reply really comes after the servlet returned.
				LockSupport.parkNanos(100_000_000L);
				caller.onResult(new Response(0, null, "later"), req);
			}).start();
			// STATUS_ASYNC tells the service that the result will arrive via onResult.
			return new Response(Response.STATUS_ASYNC, null, null);
		case "z":
			// signedCallIsAnswered expects the raw body "Z" for this reply.
			return new Response(-24576, null, null);
		default:
			// Echoes the v parameter back.
			return new Response(0, null, req.getParameter("v"));
		}
	};

	/** 免授权的方法: cond 回答 URI 签名是否可信. */
	static final Methods<WebCaller<WebApiAuth>> OPEN = (req, caller) -> new Response(0, null, "cond".equals(req.getMethod())
			? WebApiAuth.TRUSTED == WebApiAuth.getConditionAuth(caller.m_Request, ID, System.currentTimeMillis()) : "open");

	static Server server;
	static int port;
	static final MapperSet MAPPERS = new SimpleMapperSet();

	@BeforeClass
	public static void start() throws Exception {
		// Both mappers must be registered before requests are packed or replies unpacked.
		MAPPERS.regsiter(new RequestMapper(MAPPERS), Request.class);
		MAPPERS.regsiter(new ResponseMapper(MAPPERS), Response.class);
		server = new Server();
		HttpConfiguration config = new HttpConfiguration();
		config.setDelayDispatchUntilContent(false); // 不等请求体就交给 servlet
		ServerConnector connector = new ServerConnector(server, new HttpConnectionFactory(config));
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		// /api has no open methods, so unsigned calls there are refused.
		ctx.addServlet(new ServletHolder(new ApiService(null)), "/api");
		ctx.addServlet(new ServletHolder(new ApiService(OPEN)), "/open");
		server.setHandler(ctx);
		server.start();
		// Read after start, when the free port has been bound.
		port = connector.getLocalPort();
	}

	@AfterClass
	public static void stop() throws Exception {
		server.stop();
	}

	/** 先写头, 稍后写体(服务读到请求时体可能未到); 返回 {状态码, 体}. */
	static String[] post(String path, String headers, String body) throws Exception {
		try (Socket so = new Socket("127.0.0.1", port)) {
			so.setSoTimeout(5000);
			// HTTP/1.0 makes the server close the connection after replying, so readAllBytes ends.
			// Content-Length uses the character count, which matches the byte count because the
			// body is ASCII.
			String text = "POST " + path + " HTTP/1.0\r\n" + headers + "Content-Length: " + body.length() + "\r\n\r\n";
			so.getOutputStream().write(text.getBytes(StandardCharsets.US_ASCII));
			so.getOutputStream().flush();
			// The pause lets the servlet run before the body arrives.
			LockSupport.parkNanos(50_000_000L);
			so.getOutputStream().write(body.getBytes(StandardCharsets.US_ASCII));
			String rsp = new String(so.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			// Characters 9 to 11 of the status line are the code, e.g. "200" from "HTTP/1.1 200
			// OK"; the body follows the first blank line.
			return new String[] { rsp.substring(9, 12), rsp.substring(rsp.indexOf("\r\n\r\n") + 4) };
		}
	}

	/**
	 * Packs a request with the single parameter v into hex text, so it is plain ASCII.
	 */
	static String pack(String method, Object v) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Packer packer = Packer.getInstance(MAPPERS);
		packer.begin(new HexSerializer(out));
		packer.push(new Request(method, new Parameter[] { Parameter.valueOf("v", v) }));
		packer.commit();
		return out.toString(StandardCharsets.US_ASCII);
	}

	/** 调用并解包结果. */
	static Object call(String path, String headers, String method, Object v) throws Exception {
		String[] rsp = post(path, headers, pack(method, v));
		assertEquals("200", rsp[0]);
		Unpacker unpacker = Unpacker.getInstance(MAPPERS);
		unpacker.begin(new HexUnserializer(new ByteArrayInputStream(rsp[1].getBytes(StandardCharsets.US_ASCII))));
		Response res = (Response) unpacker.get();
		// Failing replies are reported here rather than as a wrong value.
		assertTrue(res.isSuccess());
		return res.getResult();
	}

	/** Z-KEY 为 十六进制过期时间-帐号; sign 为 null 时按密钥签名. */
	static String headers(long expires, String sign) {
		// For expires 1000 the key is "3e8-acc".
		String key = Long.toHexString(expires) + "-acc";
		// The sign is md5(SECRET + key + ID).
		if (null == sign) sign = Misc.md5Hash(SECRET + key + ID);
		return "Z-ID: " + ID + "\r\nZ-KEY: " + key + "\r\nZ-SIGN: " + sign + "\r\n";
	}

	static long later() {
		return System.currentTimeMillis() + 60000;
	}

	@Test
	public void signedCallIsAnswered() throws Exception {
		List<Object> values = Arrays.asList("中文 s", 42, 7L, 2.5, true, null, new Date(1234567890123L), Arrays.asList("x", -1));
		// Strings with Chinese, several number types, a boolean, null, a date and a nested list
		// all round-trip.
		assertEquals(values, call("/api", headers(later(), null), "echo", values));
		// 异步: 等到 onResult
		assertEquals("later", call("/api", headers(later(), null), "later", null));
		// This reply is not unpacked; its body is the raw text.
		assertEquals("Z", post("/api", headers(later(), null), pack("z", null))[1]);
	}

	@Test
	public void noBodyOrUnauthorisedIsRefused() throws Exception {
		// An empty body and a body that does not unpack both get 501.
		assertEquals("501", post("/api", headers(later(), null), "")[0]);
		assertEquals("501", post("/api", headers(later(), null), "Qbad;")[0]);
		// 过期时间戳, 错误签名, 没有签名: 未授权且无免授权方法
		for (String h : new String[] { headers(1000L, null), headers(later(), "00ff"), "" })
			assertEquals("403", post("/api", h, pack("echo", 1))[0]);
		// 有免授权方法时由它们回答
		assertEquals("open", call("/open", headers(later(), "00ff"), "echo", 1));
		// With a valid sign the signed methods answer, so echo returns 1.
		assertEquals(1, call("/open", headers(later(), null), "echo", 1));
	}

	@Test
	public void conditionAuthChecksUriSign() throws Exception {
		// "3e8-acc" carries expiry 1000, long past.
		String key = Long.toHexString(later()) + "-acc", old = "3e8-acc";
		// The URI sign is md5(ID + key + path) with no Z-ID header; only a sign for this path with
		// an unexpired key is trusted.
		assertEquals(true, call("/open", "Z-KEY: " + key + "\r\nZ-SIGN: " + Misc.md5Hash(ID + key + "/open") + "\r\n", "cond", null));
		assertEquals(false, call("/open", "Z-KEY: " + key + "\r\nZ-SIGN: " + Misc.md5Hash(ID + key + "/api") + "\r\n", "cond", null));
		assertEquals(false, call("/open", "Z-KEY: " + old + "\r\nZ-SIGN: " + Misc.md5Hash(ID + old + "/open") + "\r\n", "cond", null));
	}
}
