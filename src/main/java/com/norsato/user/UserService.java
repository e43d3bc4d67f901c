/*
 * Declares the user-centre contract that the services tested alongside it implement: registration,
 * login and sessions, password upkeep, lookups of users, roles and rights, paged searches, and a
 * listener hook. The logger flags are static finals, so they are read once when the interface is
 * initialised and do not follow a log level changed at runtime.
 */
package com.norsato.user;

import com.norsato.tern.ResultPage;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 用户中心服务.<br/>
 * 由 SimpleUserService, LocalUserService, RemoteUserService 实现.<br/>
 */
public interface UserService {

	public static final Logger _Logger = LoggerFactory.getLogger(UserService.class);

	/**
	 * Cached so callers can skip building log text; see the overview for when the value is fixed.
	 */
	public static final boolean _WarnEnabled = _Logger.isWarnEnabled();

	public static final boolean _InfoEnabled = _Logger.isInfoEnabled();

	public static final boolean _TraceEnabled = _Logger.isTraceEnabled();

	public Role addRole(Role role) throws UserException;

	/**
	 * In the tests this also works for names with no account, such as "guest", giving a session
	 * whose user is null unless a listener supplies one.
	 */
	public UserSession addSession(String loginName) throws UserException;

	public void changePassword(String loginName, String oldPassword, String newPassword) throws UserException;

	/**
	 * Returns true when the name is already taken, false when it is free.
	 */
	public boolean checkLoginName(String loginName) throws UserException;

	public ResultPage<Right> getRights(String starts);

	public Role getRole(int id);

	public UserSession getSession(String id);

	public User getUser(int id);

	public User getUser(String name);

	public UserSession login(String loginName, String password) throws UserException;

	public void logout(UserSession session);

	public Right matchRight(String name);

	/**
	 * The tests use the returned string as the new password for the account's first login name.
	 */
	public String recoverPassword(String loginName) throws UserException;

	public User registerUser(RegisterForm form) throws UserException;

	public Role removeRole(int id) throws UserException;

	public ResultPage<Role> searchRole(String name);

	public ResultPage<User> searchUser(String words);

	public ResultPage<User> searchUser(Date beginDate, Date endDate);

	public Listener setListener(Listener listener);

	/**
	 * Gives false for a wrong password or unknown name instead of throwing.
	 */
	public boolean verifyPassword(String loginName, String password) throws UserException;
}
