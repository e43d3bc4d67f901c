/*
 * Implements the user service on a JDBC store, by default an SQLite file, and creates the user and
 * attributes tables on construction. Users are read and written through a JdbcPersister that uses
 * SimpleUser's mapper. The mapper's DI callbacks, built in the constructor, flush rows, look up
 * roles and store attributes. Login compares the plain password column, then creates an in-memory
 * session under a random id. Sessions live in a map guarded by its own lock, and a shared daemon
 * timer prunes idle ones. Roles and rights come from XML through setAcl. Role, login-name,
 * password and listener changes throw UnsupportedException.
 */
package com.norsato.user.simple;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.jdbc.DataProvider;
import com.norsato.tern.jdbc.JdbcPersister;
import com.norsato.tern.jdbc.SqlString;
import com.norsato.tern.jdbc.TemplateJdbc;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Misc;
import com.norsato.user.Listener;
import com.norsato.user.LoginFailed;
import com.norsato.user.RegisterForm;
import com.norsato.user.Right;
import com.norsato.user.Rights;
import com.norsato.user.Role;
import com.norsato.user.Roles;
import com.norsato.user.User;
import com.norsato.user.UserException;
import com.norsato.user.UserExistException;
import com.norsato.user.UserService;
import com.norsato.user.UserSession;
import com.norsato.user.ext.BaseSession;
import com.norsato.user.ext.BaseUser;
import com.norsato.user.ext.UserAttribute;

import java.io.IOException;
import java.security.SecureRandom;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 用户对象基本实现
 */
public class SimpleUserService implements UserService {
	/** 会话超时调度器 */
	private static Timer timer = new Timer("UserService-Timer", true);
	/** 会话id的随机部分 */
	private static final SecureRandom RANDOM = new SecureRandom();
	/** 系统角色 */
	List<Role> roles;
	/** 系统权限 */
	private List<Right> rights;
	/** 当前会话集合 */
	final Map<String,BaseSession> sessions;
	/**
	 * This field is assigned after di. The DI callbacks read it only when invoked, so they work
	 * once construction has finished.
	 */
	final JdbcPersister<SimpleUser> persister;
	private SimpleUserDi di;
	
	public SimpleUserService(String path) {
		this(new DataProvider("org.sqlite.JDBC", "jdbc:sqlite:" + path, 1));
	}
	
	public SimpleUserService(DataProvider dataProvider) {
		if (dataProvider == null) {
			throw new IllegalArgumentException("'dataProvider' is null!");
		}
		// The anonymous DI reaches the outer persister, roles and dataProvider(), so its behaviour
		// follows this service's state at call time.
		this.di = new SimpleUserDi() {
			@Override
			public final void flush(BaseUser user) {
				persister.flush((SimpleUser) user);
			}
			@Override
			public final void markUpdate(BaseUser user) {
				persister.update((SimpleUser) user);
			}
			@Override
			public final void reindex(BaseUser user) {
			}
			@Override
			public final Role getRole(int id) {
				// roles must be sorted by Roles.COMPARATOR for the binary search, and a missing id
				// yields null.
				int index = Array.binarySearch(roles, Roles.COMPARATOR, id);
				if (index < 0) {
					return null;
				}
				return roles.get(index);
			}
			@Override
			public final void changeLoginName(BaseUser user,String oldName, String newName, String pass) throws UserException {
				throw new UnsupportedException("此功能不支持");
			}
			@Override
			public final boolean addLoginName(BaseUser user, String name, String pass) throws UserException {
				throw new UnsupportedException("此功能不支持");
			}
			@Override
			public final boolean removeLoginName(BaseUser user, String name) throws UserException {
				throw new UnsupportedException("此功能不支持");
			}
			@Override
			public final List<UserAttribute> loadAttributes(int uid) {
				List<UserAttribute> list = new ArrayList<UserAttribute>();
				// Reads all attribute rows for the user in one transaction and commits once the
				// result set is drained. An SQLException is reported to the template and rethrown
				// as DataAccessException.
				TemplateJdbc jdbc = dataProvider().beginTranstacion();
				SqlString string = new SqlString(
						"SELECT name,content FROM attributes WHERE uid=").append(uid);
				try {
					ResultSet rs = jdbc.sqlExecuteQuery(string.toString());
					while (rs.next()) {
						list.add(new UserAttribute(rs.getString(1), rs
								.getString(2)));
					}
					rs.close();
					jdbc.commit();
					return list;
				} catch (SQLException e) {
					jdbc.notifyException(e);
					throw new DataAccessException(e);
				}
			}
			@Override
			public final void saveAttributes(int uid, List<UserAttribute> attrs) {
				TemplateJdbc jdbc = dataProvider().beginTranstacion();
				SqlString string = new SqlString();
				try {
					for (UserAttribute entry : attrs) {
						string.clear();
						int rn;
						// A null or empty value deletes the attribute, so an empty string is never
						// stored.
						if (entry.value == null || entry.value.length() == 0) {
							string.append("DELETE FROM attributes WHERE uid=")
							.append(uid).append(" AND name='")
							.appendEscape(entry.name).append("'");
							jdbc.sqlExecuteUpdate(string.toString());
						} else {
							PreparedStatement ps = jdbc
									.sqlPrepareStatement("UPDATE attributes SET content=?,lastupdate=? WHERE uid=? AND name=?");
							ps.setString(1, entry.value);
							ps.setString(2, Misc.formatDateTime(new Date()));
							ps.setInt(3, uid);
							ps.setString(4, entry.name);
							rn = ps.executeUpdate();
							ps.close();
							// The update must touch exactly one row, otherwise an insert is tried.
							// The unique (uid,name) index prevents duplicate pairs. If the insert
							// also fails to return 1, the batch is rolled back, including entries
							// handled earlier in the loop.
							if (1 != rn) {
								ps = jdbc
										.sqlPrepareStatement("INSERT INTO attributes(content,lastupdate,uid,name) VALUES(?,?,?,?)");
								ps.setString(1, entry.value);
								ps.setString(2, Misc.formatDateTime(new Date()));
								ps.setInt(3, uid);
								ps.setString(4, entry.name);
								rn = ps.executeUpdate();
								ps.close();
							}
							if (1 != rn) {
								jdbc.rollback();
								throw new DataAccessException("SQL更新/插入没能成功，返回："
										+ rn);
							}
						}
					}
					// One commit covers every entry in attrs, so all deletes and upserts take
					// effect together.
					jdbc.commit();
				} catch (SQLException e) {
					jdbc.notifyException(e);
					throw new DataAccessException(e);
				}
			}
		};
		// The mapper holds the DI, so each loaded user also pulls its attributes and each stored
		// user writes them.
		this.persister = new JdbcPersister<SimpleUser>(dataProvider,
				new SimpleUser.UserMapper(di), "id");
		TemplateJdbc jdbc = dataProvider.beginTranstacion();
		try {
			// Table and index creation is idempotent. On an SQLException the error is logged and
			// reported, and construction carries on.
			jdbc.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS user(password TEXT, mobile TEXT, email TEXT, loginnames TEXT, id INTEGER PRIMARY KEY, name TEXT,roles TEXT,createtime TEXT)");
			jdbc.sqlExecuteUpdate("CREATE TABLE IF NOT EXISTS attributes(uid INTEGER, name TEXT,content TEXT,lastupdate TIMESTAMP DEFAULT CURRENT_TIMESTAMP)");
			jdbc.sqlExecuteUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_attributes ON attributes(uid ASC,name ASC)");
			// The unique index covers the whole loginnames text, so uniqueness applies to the
			// joined ';' list rather than to each name inside it.
			jdbc.sqlExecuteUpdate("CREATE UNIQUE INDEX IF NOT EXISTS idx_loginnames ON "+persister.getName()+"(loginnames ASC)");
			jdbc.commit();
		} catch (SQLException e) {
			_Logger.error(Misc.printStackTrace(e));
			jdbc.notifyException(e);
		}
		this.sessions = new HashMap<String, BaseSession>();
		// java.util.Timer counts in milliseconds, so expiry first runs after 3600 ms and then
		// every 3600 ms on the shared daemon thread. Each service instance schedules one task.
		timer.schedule(new ExpiryTask(), 3600, 3600);
	}
	
	final DataProvider dataProvider() {
		return persister.getDataProvider();
	}
	
	/**
	 * On an IOException the error is logged and roles keeps its earlier value. Only a null result
	 * resets both roles and rights to empty lists; otherwise rights are merged from the roles.
	 */
	public void setAcl(String xml) {
		try {
			this.roles = Roles.load(xml);
		} catch (IOException e) {
			_Logger.error(Misc.printStackTrace(e, null).toString());
		}
		if (this.roles == null) {
			this.roles  = Collections.emptyList();
			this.rights = Collections.emptyList();
		} else {
			rights = Roles.mergeRights(roles);
		}
	}

	final class ExpiryTask extends TimerTask {
		public final void run() {
			synchronized (sessions) {
				Iterator<Map.Entry<String,BaseSession>> iter = sessions.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String, BaseSession> entry = iter.next();
					// Sessions with an idle value below 21600 (6*60*60) are kept. The rest are
					// dropped while the sessions lock is held, the same lock that login and logout
					// take.
					if (entry.getValue().getIdle() < 6*60*60) {
						continue;
					}
					_Logger.trace("Expiry time #"+entry.getValue().getId()+" "+entry.getValue().getLoginName());
					iter.remove();
					sessions.remove(entry.getKey());
				}
			}
		}
	}
	public void changePassword(String ln, String op, String np) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}

	public String recoverPassword(String ln) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}

	public Role getRole(int id) {
		// roles is assigned by setAcl. The binary search relies on its order under
		// Roles.COMPARATOR, and a negative index returns null.
		int index = Array.binarySearch(roles, Roles.COMPARATOR, id);
		if (index < 0) {
			return null;
		}
		return roles.get(index);
	}

	public UserSession getSession(String id) {
		synchronized (sessions) {
			return sessions.get(id);
		}
	}

	public User getUser(int id) {
		return persister.get(UniteId.getUniteId(persister.getName(), id));
	}

	public User getUser(String loginName) {
		if (loginName == null || loginName.length() == 0) {
			return null;
		}
		// A login name that parses to a nonzero ordinal is treated as an encoded id and fetched
		// directly. Otherwise loginnames must equal the argument exactly, so a user stored as
		// "a;b" is not found by "a". SQL errors are logged and give null.
		UniteId uid = UniteId.valueOf(loginName);
		if (uid.getIntOrdinal() != 0) {
			return persister.get(uid.getUuid());
		}
		TemplateJdbc jdbc = persister.getDataProvider().beginTranstacion();
		try {
			String sql = new SqlString("SELECT id FROM user WHERE loginnames='")
					.appendEscape(loginName).append('\'').toString();
			ResultSet rs = jdbc.sqlExecuteQuery(sql);
			User user = null;
			if (rs.next()) {
				user = persister.get(UniteId.getUniteId(persister.getName(),
						rs.getInt(1)));
			}
			jdbc.commit();
			return user;
		} catch (SQLException e) {
			jdbc.notifyException(e);
			_Logger.warn(Misc.printStackTrace(e, null).toString());
		}
		return null;
	}

	public UserSession login(String ln, String pass) throws UserException {
		TemplateJdbc jdbc = persister.getDataProvider().beginTranstacion();
		User user;
		try {
			// This lookup also matches the whole loginnames text. A missing row and a wrong
			// password each roll back and raise a different LoginFailed message. pass must not be
			// null, because equals is called on it.
			final String sql = new SqlString(
					"SELECT id,password FROM user WHERE loginnames='")
					.appendEscape(ln).append('\'').toString();
			ResultSet rs = jdbc.sqlExecuteQuery(sql);
			if (!rs.next()) {
				rs.close();
				jdbc.rollback();
				throw new LoginFailed("用户名错误：" + ln);

			}
			if (!pass.equals(rs.getString(2))) {
				rs.close();
				jdbc.rollback();
				throw new LoginFailed("密码错误");
			}
			int uid = rs.getInt(1);
			rs.close();
			jdbc.commit();
			// The row is read again through the persister to get the full user, including roles
			// and attributes.
			user = getUser(uid);
			if (user == null) {
				throw new LoginFailed("*用户名或密码错误");
			}
		} catch (SQLException e) {
			jdbc.notifyException(e);
			throw new UserException(e);
		}
		BaseSession session;
		synchronized (sessions) {
			String timestamp;
			String sid;
			// The id is Misc.toHex32 of Misc.hashInt32 over the login name, hex time and user id,
			// followed by a random long in hex and then the hex time. The loop retries while the
			// id is taken, and the lock keeps the check and the put together.
			do {
				timestamp = Long.toHexString(new Date().getTime());
				sid = ln + timestamp + user.getId();
				sid = Misc.toHex32(Misc.hashInt32(sid, 0)) + Long.toHexString(RANDOM.nextLong()) + timestamp;
			} while (sessions.get(sid) != null);
			session = new BaseSession(sid, ln, user, this);
			sessions.put(session.getId(), session);
		}
		return session;
	}

	/**
	 * Creates a session with no user and no password check. The id is built as in login, but
	 * without the user id.
	 */
	public UserSession addSession(String ln) throws UserException {
		BaseSession session;
		synchronized (sessions) {
			String timestamp;
			String sid;
			do {
				timestamp = Long.toHexString(new Date().getTime());
				sid = ln + timestamp;
				sid = Misc.toHex32(Misc.hashInt32(sid, 0)) + Long.toHexString(RANDOM.nextLong()) + timestamp;
			} while (sessions.get(sid) != null);
			session = new BaseSession(sid, ln, null, this);
			sessions.put(session.getId(), session);
		}
		return session;
	}
	public void logout(UserSession session) {
		if (session == null) {
			return;
		}
		synchronized (sessions) {
			// A session missing from the map, for example one the timer already expired, only
			// produces a warning.
			if (sessions.remove(session.getId()) == null) {
				_Logger.warn("Not find session on list!" + session.getId());
			}
		}
	}

	public User registerUser(RegisterForm form) throws UserException {
		TemplateJdbc jdbc = persister.getDataProvider().beginTranstacion();
		String sql = new SqlString("SELECT id FROM user WHERE loginnames='")
				.appendEscape(form.loginName).append('\'').toString();
		try {
			int uid;
			// Locking this serializes the check and the insert within this instance. Beyond that,
			// the unique loginnames index rejects duplicates as an SQLException, which is wrapped
			// in UserException.
			synchronized (this) {
				ResultSet rs = jdbc.sqlExecuteQuery(sql);
				if (rs.next()) {
					rs.close();
					jdbc.rollback();
					throw new UserExistException("重复的登录名："+ form.loginName);
				}
				rs.close();
				PreparedStatement ps = jdbc
						.sqlPrepareStatement("INSERT INTO user(loginnames,name,email,password,createtime) VALUES(?,?,?,?,?)");
				ps.setString(1, form.loginName);
				ps.setString(2, form.name);
				ps.setString(3, form.email);
				ps.setString(4, form.password);
				// createtime uses the same formatCompactGMT text that searchUser(Date, Date)
				// compares against.
				ps.setString(5, Misc.formatCompactGMT(new Date()));
				ps.executeUpdate();
				// The new id comes from the generated key of the INTEGER PRIMARY KEY column. If no
				// key is returned, the insert is rolled back.
				rs = ps.getGeneratedKeys();
				if (!rs.next()) {
					rs.close();
					jdbc.rollback();
					throw new UserException("注册失败，未能取得用户对象的新记录id！"+ form.loginName);
				}
				uid = rs.getInt(1);
				rs.close();
				jdbc.commit();
			}
			// The returned user is loaded by id from the persister after commit, not built from
			// the form.
			return getUser(uid);
		} catch (SQLException e) {
			_Logger.error(Misc.printStackTrace(e));
			jdbc.notifyException(e);
			throw new UserException(e);
		}
	}
	public Role removeRole(int id) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}
	public ResultPage<Role> searchRole(String pattern) {
		if (pattern == null) {
			return ResultPages.toResultPage(roles);
		}
		return ResultPages.toResultPage(Roles.search(roles, pattern));
	}
	public ResultPage<Right> getRights(String part) {
		return ResultPages.toResultPage(Rights.startsWith(rights, part));
	}
	public Right matchRight(String url) {
		if (url == null) {
			return null;
		}
		return Rights.match(rights, url);
	}

	public ResultPage<User> searchUser(String keys) {
		String sql;
		// If the role marker is present, up to four characters starting two past it are matched
		// anywhere in roles. Example: a marker at 0 in a 5-character key gives substring(2,5),
		// three characters. Otherwise keys is matched inside loginnames or name. keys must not be
		// null.
		int mark = keys.indexOf(Role.MARK_KEYWORD);
		if (-1 != mark) {
			String id = keys.substring(mark + 2, Math.min(mark + 6, keys.length()));
			sql = new SqlString("roles LIKE '%").appendEscape(id).append("%'")
					.toString();
		} else {
			sql = new SqlString("loginnames LIKE '%").appendEscape(keys)
					.append("%' OR name LIKE '%").appendEscape(keys)
					.append("%'").toString();
		}
		// The string is a search condition for the persister, not a full query.
		return persister.search(sql);
	}

	public boolean verifyPassword(String loginName, String password) throws UserException {
		if (loginName == null || password == null) {
			return false;
		}
		// Returns true only if a row with exactly this loginnames text exists and its password
		// equals the argument. A missing row or an SQLException gives false.
		TemplateJdbc jdbc = persister.getDataProvider().beginTranstacion();
		boolean v = false;
		String sql = new SqlString("SELECT password FROM user WHERE loginnames='")
				.appendEscape(loginName).append('\'').toString();
		try {
			ResultSet rs = jdbc.sqlExecuteQuery(sql);
			if (rs.next()) {
				v = password.equals(rs.getString(1));
			}
			jdbc.commit();
		} catch (SQLException e) {
			jdbc.notifyException(e);
		}
		return v;
	}
	public Role addRole(Role role) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}
	public boolean checkLoginName(String loginName) throws UserException {
		// Returns true when a row with exactly this loginnames text already exists. SQL errors
		// throw UserException.
		TemplateJdbc jdbc = persister.getDataProvider().beginTranstacion();
		String sql = new SqlString("SELECT id FROM user WHERE loginnames='")
				.appendEscape(loginName).append('\'').toString();
		try {
			ResultSet rs = jdbc.sqlExecuteQuery(sql);
			if (rs.next()) {
				jdbc.commit();
				return true;
			}
			jdbc.commit();
		} catch (SQLException e) {
			jdbc.notifyException(e);
			throw new UserException(e);
		}
		return false;
	}

	public Listener setListener(Listener listener) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public ResultPage<User> searchUser(Date beginDate, Date endDate) {
		// Both bounds are inclusive and are compared as text against createtime, which
		// registerUser fills with the same formatter.
		String sql =new SqlString("createtime >= '").appendEscape(Misc.formatCompactGMT(beginDate))
		.append("' AND createtime <='").appendEscape(Misc.formatCompactGMT(endDate)).append("'").toString();
		return persister.search(sql);
	}

}
