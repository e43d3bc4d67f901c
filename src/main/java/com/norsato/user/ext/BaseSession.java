/*
 * Holds one logged-in user's session: id, login name and login time fixed at construction, a
 * replaceable user, a last-activity timestamp and a lazily created attribute map. The constructor
 * calls live(), so idle time starts at zero. Callers refresh activity with live() and read
 * getIdle(). Attribute access is synchronized on the session, and logout hands the session to the
 * user service.
 */
package com.norsato.user.ext;

import com.norsato.tern.index.array.ArrayMap;
import com.norsato.user.User;
import com.norsato.user.UserService;
import com.norsato.user.UserSession;

import java.util.Date;

/** 登录后的会话 */
public class BaseSession implements UserSession {

	public BaseSession(String id, String loginName, User user, UserService service) {
		m_Id = id;
		m_LoginName = loginName;
		m_User = user;
		m_LoginTime = new Date();
		m_UserService = service;
		live();
	}

	public String getId() {
		return m_Id;
	}

	public String getLoginName() {
		return m_LoginName;
	}

	public User getUser() {
		return m_User;
	}

	@SuppressWarnings("unchecked")
	public <E extends User> E getUser(Class<E> argClass) {
		// Returns null when the class is null or the current user is not an instance of it.
		if (argClass != null && argClass.isInstance(m_User))
			return (E) m_User;
		return null;
	}

	public int getIdle() {
		// Whole seconds, truncated: 2500 ms since the last live() gives 2.
		return (int) ((System.currentTimeMillis() - m_LastLive) / 1000);
	}

	public Date getLoginTime() {
		return m_LoginTime;
	}

	public synchronized Object getAttribute(String argAttribute) {
		ArrayMap attrs = m_Attributes;
		if (attrs == null)
			return null;
		ArrayMap.KeyAndValue<Object> kv = (ArrayMap.KeyAndValue<Object>) attrs
				.get(argAttribute);
		if (kv == null)
			return null;
		else
			return kv.value;
	}

	public synchronized void setAttribute(String argAttribute, Object argValue) {
		ArrayMap attrs = m_Attributes;
		// A null value removes the key rather than storing null, so a later get returns null
		// either way.
		if (argValue == null) {
			if (attrs != null)
				attrs.remove(argAttribute);
			return;
		}
		// The map is only created on the first non-null set, with capacity 4; until then reads
		// return null.
		if (attrs == null) {
			attrs = ArrayMap.stringMap(Object.class, 4);
			m_Attributes = attrs;
		}
		attrs.put(argAttribute, new ArrayMap.KeyAndValue<Object>(argAttribute,
				argValue));
	}

	/** 更新登录状态（表示仍然活跃） */
	public void live() {
		m_LastLive = System.currentTimeMillis();
	}

	/** 结束登录状态（退出登录） */
	public void logout() {
		m_UserService.logout(this);
	}

	/** 获取用户服务 */
	public UserService getUserService() {
		return m_UserService;
	}

	public void setUser(User user) {
		m_User = user;
	}

	protected final UserService m_UserService;
	protected final String m_Id;
	protected final String m_LoginName;
	protected final Date m_LoginTime;
	protected User m_User;
	/**
	 * Milliseconds of the last live() call, read by getIdle().
	 */
	protected long m_LastLive;
	protected ArrayMap<String, ArrayMap.KeyAndValue<Object>> m_Attributes;
}
