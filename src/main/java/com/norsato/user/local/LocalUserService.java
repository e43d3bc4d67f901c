/*
 * Keeps user accounts in a storage-backed persister and a keyword searcher, and answers
 * registration, login, password changes, role and right lookups, and user searches. Every change
 * to a user goes through the anonymous UserDi, which the mapper and each BaseUser call back to
 * flush, mark for update and rebuild the user's index keywords. Lookups by login name or email
 * search the index, then confirm the match against the loaded user. One ReentrantLock serializes
 * login-name edits, password changes, registration and ID generation. Roles and rights stay unset
 * until setAcl loads them, so role and right lookups need setAcl to run first.
 */
package com.norsato.user.local;

import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.ResultPageWrap;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StoragePersister;
import com.norsato.tern.support.DataHub;
import com.norsato.tern.support.MixSearcher;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Flusher;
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
import com.norsato.user.ext.BaseUser;
import com.norsato.user.ext.SynchroUser;
import com.norsato.user.ext.UserDi;
import com.norsato.user.ext.UserLogin;
import com.norsato.user.ext.UserMapper;
import com.norsato.user.ext.UserSessionMgr;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/** 本地用户管理服务。
 */
public class LocalUserService implements UserService {
	
	/**
	 * Holds one index element per user, keyed by the persistence ordinal, with the words that
	 * reindex builds.
	 */
	final Searcher searcher;
	final StoragePersister<BaseUser> persister;
	private int serverId;
	
	static {
		Misc.parseDate("2010-09-19").getTime();
	}
	
	final ReentrantLock lock = new ReentrantLock();  
	/**
	 * Top bits of the last issued user ID; 0 means it has not yet been read from storage in this
	 * process.
	 */
	private volatile int idBase;

	private UserSessionMgr sessionMgr;
	private List<Role> roles;
	private List<Right> rights;

	/**
	 * Callbacks handed to UserMapper and to every BaseUser this service creates, so a user object
	 * can persist and reindex itself through this service's persister and searcher.
	 */
	private UserDi userDi = new UserDi() {
		final public void flush(BaseUser u) {
			persister.flush(u);
		}
		final public void markUpdate(BaseUser u) {
			persister.update(u);
		}
		// Rebuilds the user's whole keyword list on each call. Each login name and the email are
		// lowercased and share one weight. Mobile, name and nickname share another, and the mobile
		// number is not lowercased. Only roles with id 0x8000 or above get a keyword. A
		// creation-time date keyword is always added, which is what searchUser(Date, Date) scans
		// by range.
		final public void reindex(final BaseUser u) {
			final List words = new ArrayList();
			final List<UserLogin> logins = u.getLogins();
			for (int i = logins.size()-1; i>=0; --i) {
				final UserLogin ul = logins.get(i);
				words.add(IndexKeywords.newKeyword(ul.name.toLowerCase(), 0x2000));
			}
			if (null != u.getEmail() && u.getEmail().length()>0) {
				words.add(IndexKeywords.newKeyword(u.getEmail().toLowerCase(), 0x2000));
			}
			if (null != u.getMobile() && u.getMobile().length()>0) {
				words.add(IndexKeywords.newKeyword(u.getMobile(), 176));
			}
			if (null != u.getName() && u.getName().length()>0) {
				words.add(IndexKeywords.newKeyword(u.getName().toLowerCase(), 176));
			}
			if (null != u.getNickname() && u.getNickname().length()>0) {
				words.add(IndexKeywords.newKeyword(u.getNickname().toLowerCase(), 176));
			}
			for (Role r: u.getRoles()) {
				if (r.getId() >= 0x8000)
					words.add(IndexKeywords.newKeyword(Roles.getKeyword(r), 16));
			}
			words.add(IndexKeywords.newKeyword(getDateKeyword(u.getCreateTime()), 0x1));
			searcher.updateElement(IndexElement.valueOf(u.getPersistenceId().getOrdinal()), words);
		}
		final public Role getRole(int id) {
			return LocalUserService.this.getRole(id);
		}
		// The password must match the old login under either the current or the old-system
		// encoding. The new name is refused if any user holds it, including this one. The new
		// login stores the password re-encoded in the current format.
		final public void changeLoginName(BaseUser u, String oldLoginName,
				String loginName, String password) throws UserException {
			lock.lock();
			try {
				final UserLogin ul = u.getLogin(oldLoginName);
				if (null == ul || (!encodePassword(password).equals(ul.pass)
						&& !encodePasswordOldSystem(password).equals(ul.pass))) {
					throw new LoginFailed("用户名或密码不正确！");
				}
				BaseUser another;
				if (null!=(another=getUser(loginName))){
					_Logger.warn("用户管理#用户‘"+another.getUniteId()+"’已拥有登录名 "+loginName);
					throw new UserExistException("新用户名已被占用！");
				}
				if (null==u.changeLogin(oldLoginName, new UserLogin(loginName, encodePassword(password))))
					throw new LoginFailed("用户名不正确！");
				u.flush();
			} finally {
				lock.unlock();
			}
		}
		// Unlike changeLoginName, a name already held by this same user is accepted. It is then
		// added again through addLogin. Returns false instead of throwing when another user holds
		// the name.
		final public boolean addLoginName(BaseUser u, String loginName, String password) throws UserException {
			lock.lock();
			try {
				BaseUser another;
				if (null!=(another=getUser(loginName)) && !another.equals(u)){
					_Logger.warn("用户管理#用户‘"+another.getUniteId()+"’已拥有登录名 "+loginName);
					return false;
				}
				u.addLogin(new UserLogin(loginName, encodePassword(password)));
				u.flush();
			} finally {
				lock.unlock();
			}
			return true;
		}
		final public boolean removeLoginName(BaseUser u, String loginName) throws UserException {
			lock.lock();
			try {
				if (null == u.removeLogin(loginName)) {
					_Logger.warn("用户‘"+u.getUniteId()+"’没能删除登录名 "+loginName);
					return false;
				}
				u.flush();
				_Logger.info("用户‘"+u.getUniteId()+"’已删除登录名 "+loginName);
			} finally {
				lock.unlock();
			}
			return true;
		}
	};

	/**
	 * @param serverId 取值范围 1~255。
	 * @param storage 数据存储，用于用户基础数据。
	 * @param indexStorage 索引存储，用于用户索引数据。
	 * @param indexPath 索引文件存放路径名。
	 * @param flusher 刷存处理器。
	 */
	public LocalUserService(int serverId, Storage storage, Storage indexStorage, String indexPath, Flusher flusher) {
		// Only 1 to 255 pass, because genUserId ORs serverId into the low 8 bits of every new ID.
		if (255<serverId || 0>=serverId)
			throw new IllegalArgumentException("值不能大于0xFF，serverId="+serverId);
		this.serverId = serverId;
		persister = new StoragePersister<BaseUser>(null, storage, new UserMapper(userDi), "user");
		persister.setMaxCache(0x80040000);
		persister.setFlusher(flusher);
		searcher = new MixSearcher(flusher, "user", indexPath, indexStorage);
		sessionMgr = new UserSessionMgr();
	}

	public LocalUserService(DataHub datahub) {
		// User data, index data and the index directory all come from the hub under the names
		// "user" and "user_doc". The index path is the data path plus a "user" subfolder.
		this(datahub.getServerId(), datahub.getStorage("user"), 
				datahub.getStorage("user_doc"), 
				datahub.getDataPath() + File.separatorChar + "user",
						datahub.getFlusher());
	}

	public Persister<BaseUser> getPersister() {
		return persister;
	}
	
	/** 获取持久化服务器标识。
	 */
	public int getServerId() {
		return serverId;
	}
	
	/** 设置会话超时时间。
	 */
	public void setSessionTimeout(int sec) {
		sessionMgr.setSessionTimeout(sec);
	}
	
	public synchronized void setAcl(String aclFileName) {
		// If loading throws, roles keeps its previous value. With a prior successful load, rights
		// is then merged again from those old roles. With no prior load, both lists become empty.
		try {roles = Roles.load(aclFileName);} catch (IOException e) {
			_Logger.error(Misc.printStackTrace(e, null).toString());
		}
		if (null == roles) {
			roles = Collections.emptyList();
			rights = Collections.emptyList();
			return;
		}
		rights = Roles.mergeRights(roles);
	}
	
	/**
	 * The new password is stored under the login name as given by the caller, not the stored
	 * ul.name. Either password encoding is accepted for the old password.
	 */
	public void changePassword(String loginName, String oldPassword,
			String newPassword) throws UserException {
		this.lock.lock();
		try {
			final BaseUser u = getUser(loginName);
			if (null == u) {
				if (_WarnEnabled)_Logger.warn("用户管理#"+loginName+" 用户名或邮箱不正确（修改密码）！");
				throw new LoginFailed(loginName + " 用户名不正确(1)！");
			}
			final UserLogin ul = u.getLogin(loginName);
			if (null == ul) {
				if (_WarnEnabled)_Logger.warn("用户管理#"+loginName+" 找到用户但登录名不正确（修改密码）（可能是索引问题）！");
				throw new LoginFailed(loginName + " 用户名不正确(2)！");
			}
			// "~" 为系统变更密码的标记，不校验旧密码
			if ("~" == oldPassword) {
				_Logger.warn("不作旧密码校验变更了密码："+loginName);
			} else {
				if (!encodePassword(oldPassword).equals(ul.pass)) {
					if (!encodePasswordOldSystem(oldPassword).equals(ul.pass)) {
						if (_WarnEnabled) _Logger.warn("用户管理#"+loginName+" 旧密码不正确");
						throw new LoginFailed(loginName + " 旧密码不正确！");
					}
				}
			}
			final String pass = encodePassword(newPassword);
			if (_InfoEnabled) _Logger.info("用户管理#"+loginName+"/"+ul.name+" 修改密码");
			u.addLogin(new UserLogin(loginName, pass));
			u.flush();
		} finally {
			this.lock.unlock();
		}
	}
	
	public String recoverPassword(final String account) throws UserException {
		this.lock.lock();
		try {
			final BaseUser u = getUser(account);
			if (null == u) {
				if (_WarnEnabled)_Logger.warn("用户管理#"+account+" 用户名或邮箱不正确（取回密码）！");
				throw new LoginFailed(account + " 用户名不正确！");
			}
			// When the account is the user's email, or matches no login name, the first login gets
			// the new password. For example, recovering by email resets logins.get(0).
			UserLogin ul = u.getLogin(account);
			if (null==ul || account.equalsIgnoreCase(u.getEmail())) {
				final List<UserLogin> logins = u.getLogins();
				if (null!=logins&&logins.size()>0) {
					ul = logins.get(0);
					if (_InfoEnabled) _Logger.info("用户管理#"+account+" 重置第一个登录名的密码");
				}
			}
			if (null == ul) {
				if (_WarnEnabled)_Logger.warn("用户管理#"+account+" 用户找到但无此登录名（取回密码）（可能是索引问题）");
				throw new LoginFailed(account + " 用户名不正确！");
			}
			// The new password is 8 random decimal digits. Only its encoded form is stored, and
			// the plain text is returned to the caller.
			final String pass = Misc.genRandomString(8, "0123456789");
			u.changeLogin(ul.name, new UserLogin(ul.name, encodePassword(pass)));
			u.flush();
			if (_InfoEnabled) _Logger.info("用户管理#"+account+"/"+ul.name+" 生成新密码");
			return pass;
		} finally {
			this.lock.unlock();
		}
	}

	public Role getRole(final int id) {
		// Binary search needs roles sorted by Roles.COMPARATOR, as returned from Roles.load. A
		// negative index means no role has this id.
		final int i = Array.binarySearch(roles, Roles.COMPARATOR, id);
		if (i<0) return null;
		return roles.get(i);
	}
	
	final public UserSession getSession(String sessionId) {
		return sessionMgr.getSession(sessionId);
	}

	final public BaseUser getUser(final int id) {
		return persister.get(UniteId.getUniteId(id, null));
	}
	/**
	 * Lookup is case-insensitive because the name is lowercased, matching how reindex lowercases
	 * login names and email.
	 */
	public BaseUser getUser(final String name) {
		if (null==name || 0==name.length()) return null;
		final String nn = name.toLowerCase();
		final UniteId uid = UniteId.valueOf(nn);
		// A string that parses as a declared unite ID is fetched directly by UUID, with no index
		// search. A miss is logged with a stack trace.
		if (uid.isDeclareCaption() || uid.isDeclareType()) {
			final BaseUser u = persister.get(uid.getUuid());
			if (null == u && _WarnEnabled) _Logger.warn(
					Misc.printStackTrace(new Throwable(), 
							new StringBuilder("用户管理#有用户ID没找到 ").append(nn)).toString());
			return u;
		}
		final IndexResults res;
		// The index also holds mobile, name, nickname and role words, so a hit only marks a
		// candidate. Each candidate on the first page of 10 is kept only if the string is one of
		// its login names or equals its email. Candidates beyond the first 10 are never checked.
		if ((res=searcher.search(0xFFFF, new String[]{nn})).getCount() > 0) {
			res.setPageSize(10);
			res.gotoPage(1);
			if (_TraceEnabled && res.getCount() > 5) {
				_Logger.trace(nn+" 用户名有超过5个结果！");
			}
			while (res.hasNext()) {
				final IndexResult r = res.next();
				final BaseUser u = persister.get(r.getKey());
				if (null != u && 
					(null != u.getLogin(nn) || (null != u.getEmail() && nn.equals(u.getEmail().toLowerCase())))) {
					return u;
				}	
			}
		}
		return null;
	}

	public UserSession login(String loginName, String password) throws UserException {
		final BaseUser u = getUser(loginName);
		if (null == u) {
			if (_WarnEnabled)_Logger.warn("用户管理#"+loginName+" 用户名错误（登录时）");
			throw new LoginFailed("*用户名或密码错误");
		}
		UserLogin ul = u.getLogin(loginName);
		// Logging in by email, or by a name that matched through the index but is not a login,
		// checks the password of the user's first login name.
		if (null==ul || loginName.equalsIgnoreCase(u.getEmail())) {
			final List<UserLogin> logins = u.getLogins();
			if (null!=logins&&logins.size()>0) {
				ul = logins.get(0);
			}
		}
		if (null == ul) {
			if (_WarnEnabled)_Logger.warn("用户管理#"+loginName+" 用户找到但无此登录名（登录时）（可能是索引问题）");
			throw new LoginFailed("*用户名或密码错误");
		}
		final String encodedPwd;
		// A password that matches only the old-system encoding is accepted, then rewritten in the
		// current encoding. The next login then matches on the first comparison. The lock covers
		// only that rewrite.
		if (!(encodedPwd=encodePassword(password)).equals(ul.pass)) {
			final String oldEncodedPwd = encodePasswordOldSystem(password);
			if (!oldEncodedPwd.equals(ul.pass)) {
				if (_WarnEnabled) _Logger.warn("用户管理#"+loginName+" 密码错误");
				throw new LoginFailed("*用户名或密码错误");
			}
			final String newPass = encodePassword(password);
			if (_InfoEnabled) _Logger.info("用户管理#"+loginName+"/"+ul.name+
					" 调整为新格式密码");
			lock.lock();
			try {
				u.addLogin(new UserLogin(ul.name, newPass));
				u.flush();
			} finally {
				lock.unlock();
			}
		}
		return sessionMgr.login(u, loginName, this);
	}

	public UserSession addSession(String key) throws UserException {
		return sessionMgr.addSession(key, this);
	}
	
	public void logout(final UserSession session) {
		sessionMgr.logout(session);
	}

	public User registerUser(final RegisterForm form) throws UserException {
		lock.lock();
		try {
			// The email is checked separately only when it differs from the login name, ignoring
			// case. Otherwise the first check already covers it.
			BaseUser u = getUser(form.loginName);
			if (null!=u) {
				if (_WarnEnabled)_Logger.warn("用户管理#用户名已占用 "+form.loginName+" 于 "+u.getUniteId());
				throw new UserExistException("用户名已占用 "+form.loginName);
			}
			if (null != form.email && 
					!form.loginName.equalsIgnoreCase(form.email) &&
					form.email.length()>0 &&
					null!=(u=getUser(form.email))) {
				if (_WarnEnabled)_Logger.warn("用户管理#邮箱已注册"+form.email+" 于 "+u.getUniteId());
				throw new UserExistException("邮箱已注册 "+form.email);
			}
			int id = 0;
			// Because lock is reentrant, genUserId can take it again while registerUser holds it.
			// The loop retries until an ID has no stored user.
			do {
				id = genUserId();
			} while (null != getUser(id));
			final BaseUser newUser = new BaseUser(userDi, id);
			newUser.setName(form.name);
			newUser.setEmail(form.email);
			String pass = encodePassword(form.password);
			newUser.addLogin(new UserLogin(form.loginName, pass));
			newUser.flush();
			if (_InfoEnabled) _Logger.info("用户管理#已注册 "+newUser.getLoginName()+';'+newUser.getEmail());
			return newUser;
		} finally {
			lock.unlock();
		}
	}

	public Role removeRole(int id) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}

	public ResultPage<Role> searchRole(String keyword) {
		if (keyword == null) return ResultPages.toResultPage(roles);
		return ResultPages.toResultPage(Roles.search(roles, keyword));
	}

	public ResultPage<Right> getRights(final String keyword) {
		return ResultPages.toResultPage(Rights.startsWith(rights, keyword));
	}
	
	public Right matchRight(final String type) {
		if (null==type) return null;
		return Rights.match(rights, type);
	}

	/**
	 * 按关键字检索用户；关键字为空时返回最近一天创建的用户。
	 */
	public ResultPage<User> searchUser(String keyword) {
		if (null==keyword || 0==keyword.length()) {
			final long t = System.currentTimeMillis();
			// 24*3600000 ms is one day, so an empty keyword lists users created in the last 24
			// hours.
			return searchUser(new Date(t - 24*3600000), new Date(t));
		}
		// The keyword string is split into index keywords before the search. Hits are wrapped so
		// that pages load users from the persister.
		final IndexResults results = searcher.search(IndexKeywords.split(keyword), 0x10000);
		return ResultPageWrap.wrap(results, persister);
	}

	public ResultPage<User> searchUser(Date beginDate, Date endDate) {
		// Both bounds are built the same way as the creation-time keyword in reindex, so the range
		// scan compares like with like.
		final IndexResults results = searcher.searchRange(getDateKeyword(beginDate), getDateKeyword(endDate), 0);
		return ResultPageWrap.wrap(results, persister);
	}
	
	public User unregisterUser(final int userId) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}

	public Role changeRole(Role role) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}
	
	/**
	 * Unlike login, this never falls back to the first login. An email that is not itself a login
	 * name fails here. Null inputs return false instead of throwing.
	 */
	public boolean verifyPassword(String loginName, String password) throws UserException {
		if (null==loginName || null==password) return false;
		final BaseUser u = getUser(loginName);
		if (null == u) return false;
		final UserLogin ul = u.getLogin(loginName);
		if (null==ul || 
			(!encodePassword(password).equals(ul.pass) && 
			 !encodePasswordOldSystem(password).equals(ul.pass)))
			return false;
		return true;
	}

	public List<Role> getRoles() {
		return Collections.unmodifiableList(roles);
	}

	public Role addRole(Role role) throws UserException {
		throw new UnsupportedException("此功能不支持");
	}

	public boolean checkLoginName(String loginName) throws UserException {
		final BaseUser u = getUser(loginName);
		if (null!=u){
			return true;
		}
		return false;
	}
	
	protected String encodePassword(final String from) {
		return Misc.md5Hash(from);
	}
	
	/** 旧系统的密码编码：按UTF-16LE字节取MD5。
	 */
	protected String encodePasswordOldSystem(final String from) {
		// Each char becomes two bytes, low byte first. For example "A" (0x0041) becomes the bytes
		// 0x41, 0x00 before hashing. A null input yields "" instead of a hash.
		if (from==null) return "";
		final byte[] barr = new byte[from.length()<<1];
		for (int i = 0; i< from.length(); i++) {
		    char c = from.charAt(i);
		    barr[(i<<1)+1] = (byte) (c>>8);
		    barr[(i<<1)+0] = (byte) (c);
		}
		return Misc.md5Hash(barr);
	}

	/** 生成新用户ID，低8位为服务器标识。
	 */
	protected int genUserId() {
		this.lock.lock();
		try {
			Entity entity = null;
			// On the first call, the counter is restored from the hex name of the storage entity
			// "#<serverId>".
			if (idBase == 0 && null != (entity= persister.getStorage()
					.getEntity("#"+this.serverId))) {
				idBase = Misc.parseHex32(entity.getName());
			}
			// IDs advance by 0x100, so the low 8 bits stay free for the server ID. For example,
			// with serverId 3 and idBase 0x1200, the result is 0x1300 | 3 = 0x1303.
			idBase += 0x100;
			// If no entity was read on this call, it is fetched by key and the new counter is
			// written. Otherwise it is written only when bits 0x3F00 of the counter are all zero.
			if (null == entity) {
				entity = persister.getStorage().getEntity(
						EntityKey.valueOf(persister.getStorage().getNamespace(), "#"+this.serverId), 
							2);
				entity.setName(Misc.toHex32(idBase));
				entity.flush();
			} else if (0 ==(idBase&0x3F00)) {
				entity.setName(Misc.toHex32(idBase));
				entity.flush();
			}
			return idBase | this.serverId;
		} finally {
			this.lock.unlock();
		}
	}
	
	/**
	 * A remote user with no local record is created with the remote ID before syncing, so the
	 * local ID matches the remote one.
	 */
	public BaseUser updateUser(final SynchroUser remote) {
		BaseUser u = getUser(remote.id);
		if (null == u) {
			u = new BaseUser(userDi, remote.id);
		}
		u.sync(remote);
		return u;
	}
	
	public Listener setListener(final Listener l) {
		return sessionMgr.setListener(l);
	}

	/**
	 * The keyword is "D:" followed by the date written by Misc.formatYyyyMmDdHhGMT. This shared
	 * prefix keeps date keywords in one range, apart from login and name words.
	 */
	protected static String getDateKeyword(Date date) {
		final StringBuilder keyword;
		(keyword=new StringBuilder(12)).append("D:");
		Misc.formatYyyyMmDdHhGMT(date, keyword);
		return keyword.toString();
	}

}
