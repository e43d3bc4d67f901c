// Stand-in for the remote norsato user centre (a server that can't be had here): answers RemoteUserService from a real UserService.
package com.norsato.user.remote;

import com.norsato.tern.ResultPage;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.util.Cache;
import com.norsato.user.RegisterForm;
import com.norsato.user.Role;
import com.norsato.user.Roles;
import com.norsato.user.UserService;
import com.norsato.user.UserSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 远程用户中心: 调用交给所给的服务; 结果为 unite id 文本或列表, "否" 为 status 1, 异常为 status -1 与消息. */
public class StubUserCentre implements Invoker {

	private final UserService m_Service;

	public StubUserCentre(UserService service) {
		m_Service = service;
	}

	public Response invoke(String method, Parameter[] parameters) {
		try {
			Object result = call(new Request(method, parameters));
			return Boolean.FALSE.equals(result) ? new Response(1, method + ": 否", null) : new Response(0, null, result);
		} catch (Exception e) {
			return new Response(-1, e.getMessage(), null);
		}
	}

	private Object call(Request req) throws Exception {
		String login = (String) req.getParameter("login");
		switch (req.getMethod()) {
		case "searchRole":
			List<Role> roles = list(m_Service.searchRole(null));
			roles.sort(Roles.COMPARATOR);
			return roles;
		case "changePassword":
			m_Service.changePassword(login, (String) req.getParameter("old"), (String) req.getParameter("new"));
			return null;
		case "checkLoginName":
			return m_Service.checkLoginName(login);
		case "verifyPassword":
			return m_Service.verifyPassword(login, (String) req.getParameter("pass"));
		case "recoverPassword":
			return m_Service.recoverPassword(login);
		case "login":
			UserSession s = m_Service.login(login, (String) req.getParameter("pass"));
			m_Service.logout(s); // 中心只回答是谁, 会话在调用方
			return s.getUser().getUniteId();
		case "register":
			return m_Service.registerUser((RegisterForm) req.getParameter("form")).getUniteId();
		case "searchUser":
			if ("words".equals(req.getParameters()[0].name))
				return list(m_Service.searchUser((String) req.getParameter("words")));
			return list(m_Service.searchUser((Date) req.getParameter("begin"), (Date) req.getParameter("end")));
		default:
			throw new UnsupportedOperationException("未知方法: " + req.getMethod());
		}
	}

	private static <E> List<E> list(ResultPage<E> page) {
		List<E> list = new ArrayList<E>();
		while (page.hasNext())
			list.add(page.next());
		return list;
	}

	/** 按 unite id 从服务装入用户的缓存. */
	public Cache newCache() {
		return new Cache() {
			protected Object load(String key) {
				return m_Service.getUser(key);
			}
		};
	}
}
