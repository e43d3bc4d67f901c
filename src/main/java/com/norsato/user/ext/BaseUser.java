package com.norsato.user.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.Searchable;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.ResourceExt;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.index.array.SimpleArray;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;
import com.norsato.user.Right;
import com.norsato.user.Rights;
import com.norsato.user.Role;
import com.norsato.user.Roles;
import com.norsato.user.User;
import com.norsato.user.UserException;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

public class BaseUser implements Persistent, PersistentListener, Searchable,
		User {
	/**
	 * Persistence flags use bits 16 to 30, which onAfterPersistence clears together; STATUS_LOCKED
	 * lives in m_Status, a separate field.
	 */
	public static final int STATE_INIT = 1 << 28, STATE_NEW = 1 << 29,
			STATE_REINDEX = 1 << 16, STATE_RENAME = 1 << 17,
			STATE_NOT_LASTUPDATE = 1 << 18;
	public static int STATUS_LOCKED = 1 << 16;

	protected BaseUser(UserDi dis) {
		m_UserDi = dis;
		m_Id = UniteId._nil;
		m_Logins = Collections.emptyList();
		m_Attributes = Collections.emptyList();
		m_Roles = Collections.emptyList();
		m_Rights = Collections.emptyList();
		// STATE_INIT suppresses markUpdate until the first onAfterPersistence clears it.
		m_PersistenceState = STATE_INIT;
	}

	public BaseUser(UserDi dis, int id) {
		m_UserDi = dis;
		m_Id = UniteId.valueOf(id, "user", null);
		m_Logins = Collections.emptyList();
		m_Attributes = Collections.emptyList();
		m_Roles = Collections.emptyList();
		m_Rights = Collections.emptyList();
		m_CreateTime = new Date();
		m_Lastupdate = m_CreateTime;
		// A new user is flagged so its first save rebuilds the id from the name and reindexes.
		m_PersistenceState = STATE_NEW | STATE_REINDEX | STATE_RENAME;
	}

	public UniteId getPersistenceId() {
		return m_Id;
	}

	public void reindex() {
		m_UserDi.reindex(this);
		// A negative argument clears only that bit; see setPersistenceState.
		setPersistenceState(-STATE_REINDEX);
	}

	public void changeLoginName(String oldName, String newName, String pass)
			throws UserException {
		m_UserDi.changeLoginName(this, oldName, newName, pass);
	}

	public boolean checkRight(String rightCode) {
		Right right = Rights.match(getRights(), rightCode);
		// Only a matching ALLOW rule grants; no match or any other rule denies.
		if (right != null && Right.RULE_ALLOW == right.getRule())
			return true;
		return false;
	}

	public boolean checkRole(int argRoleId) {
		if (m_Roles == null || m_Roles.size() == 0)
			return false;
		for (int i = 0; i < m_Roles.size(); i++)
			if (argRoleId == m_Roles.get(i).getId()) {
				return true;
			}
		return false;
	}

	public String getAttribute(String argName) {
		List<UserAttribute> attrs = m_Attributes;
		if (attrs.size() == 0)
			return null;
		// Binary search requires m_Attributes to stay sorted by name, ignoring case, which
		// setAttribute maintains.
		int i = SimpleArray.binarySearch(attrs, attributeComparator, argName, 0,
				attrs.size() - 1);
		if (i < 0)
			return null;
		else
			return attrs.get(i).value;
	}

	public Date getCreateTime() {
		return m_CreateTime;
	}

	public String getEmail() {
		return m_Email;
	}

	public int getId() {
		return m_Id.getIntOrdinal();
	}

	public Date getLastupdate() {
		return m_Lastupdate;
	}

	public List<String> getLoginNames() {
		if (m_LoginNames == null)
			m_LoginNames = new LoginList();
		return m_LoginNames;
	}

	public String getLoginName() {
		List<UserLogin> logins = m_Logins;
		// The first login is the primary login name.
		return (logins.size() > 0) ? logins.get(0).name : null;
	}

	public String getMobile() {
		return m_Mobile;
	}

	public String getName() {
		return m_Name;
	}

	public String getNickname() {
		return m_Nickname;
	}

	public List<Right> getRight(String rightBase) {
		if (rightBase == null || rightBase.length() == 0)
			return getRights();
		return Rights.startsWith(getRights(), rightBase);
	}

	public List<Role> getRoles() {
		if (m_Roles == null)
			return Collections.emptyList();
		else
			return m_Roles;
	}

	public String genSign(String loginName, String siKey) {
		// Passing the email lets a login by email fall back to the primary login.
		UserLogin login = getLogin(loginName, getEmail());
		if (login == null)
			return null;
		if (siKey != null && siKey.length() != 0)
			return Misc.md5Hash(login.pass + siKey);
		return Misc.md5Hash(login.pass);
	}

	public String getUniteId() {
		return m_Id.toString();
	}

	public boolean isLocked() {
		return STATUS_LOCKED == (STATUS_LOCKED & m_Status);
	}

	/** 设置锁定状态，返回之前是否锁定 */
	private boolean setLocked(boolean locked) {
		// The bit is flipped under the lock, but markUpdate runs outside it and only when the
		// state changed.
		boolean old;
		synchronized (this) {
			old = isLocked();
			if (locked)
				m_Status |= STATUS_LOCKED;
			else
				m_Status &= ~STATUS_LOCKED;
		}
		if (old != isLocked())
			markUpdate();
		return old;
	}

	/** 由User扩展功能的入口。 */
	public Object getAdditions() {
		return m_Additions;
	}

	/** 由User扩展功能的入口。 */
	public synchronized Object setAdditions(Object argAttr) {
		Object obj = m_Additions;
		m_Additions = argAttr;
		return obj;
	}

	public boolean addLoginName(String login, String pass)
			throws UserException {
		return m_UserDi.addLoginName(this, login, pass);
	}

	public void lockUser() {
		setLocked(true);
	}

	public boolean removeLoginName(String loginName) throws UserException {
		return m_UserDi.removeLoginName(this, loginName);
	}

	public void setAttribute(String argName, String argValue) {
		synchronized (this) {
			List<UserAttribute> attrs = m_Attributes;
			int i = SimpleArray.binarySearch(attrs, attributeComparator,
					argName, 0, attrs.size() - 1);
			if (argValue == null) {
				// 删除属性
				if (i >= 0)
					m_Attributes = FreezedList.removeToFreezed(attrs, i, 1);
				return;
			}
			UserAttribute att = new UserAttribute(argName, argValue);
			if (i >= 0) {// 找到名称
				m_Attributes = FreezedList.replaceToFreezed(attrs, i, att);
			} else {
				// Converts the search miss to its insertion point: -3 becomes index 2, keeping
				// names sorted.
				i = -(i + 1);
				m_Attributes = FreezedList.addToFreezed(attrs, i, att);
			}
		}
		markUpdate();
	}

	public void setEmail(String email) {
		if (email == null)
			email = "";
		if (email.equals(m_Email))
			return;
		// A change of case alone is saved but not reindexed; a null previous value always
		// reindexes.
		if (!email.equalsIgnoreCase(m_Email))// 需要进行重新索引
			setPersistenceState(STATE_REINDEX);
		m_Email = email;
		markUpdate();
	}

	public void setMobile(String mobile) {
		if (mobile == null)
			mobile = "";
		if (mobile.equals(m_Mobile))
			return;
		if (!mobile.equalsIgnoreCase(m_Mobile))// 需要进行重新索引
			setPersistenceState(STATE_REINDEX);
		m_Mobile = mobile;
		markUpdate();
	}

	public void setName(String name) {
		if (name == null)
			name = "";
		if (name.equals(m_Name))
			return;
		if (!name.equalsIgnoreCase(m_Name))// 需要进行重新索引
			setPersistenceState(STATE_REINDEX);
		m_Name = name;
		// The id embeds the name, so renaming changes equals and hashCode.
		m_Id = UniteId.valueOf(m_Id.getOrdinal(), "user", m_Name);
		markUpdate();
	}

	public void setRoles(List<Role> roles) {
		int i = 0;
		// Null entries are rejected before any field changes, so a throw leaves the roles intact.
		for (; roles != null && i < roles.size(); i++) {
			Role role = roles.get(i);
			if (role == null)
				throw new NullPointerException("列表中有null项：" + i);
		}
		synchronized (this) {
			if (roles == null || roles.size() == 0) {
				m_Roles = Collections.emptyList();
				m_Rights = Collections.emptyList();
			} else {
				m_Roles = FreezedList.freezed(roles);
				// Clearing the cache makes getRights merge the new roles on the next call.
				m_Rights = null;
			}
			setPersistenceState(STATE_REINDEX);
		}
		markUpdate();
	}

	public void setNickname(String nickname) {
		if (nickname == null)
			nickname = "";
		if (nickname.equals(m_Nickname))
			return;
		if (!nickname.equalsIgnoreCase(m_Nickname))// 需要进行重新索引
			setPersistenceState(STATE_REINDEX);
		m_Nickname = nickname;
		markUpdate();
	}

	public void unlockUser() {
		setLocked(false);
	}

	public void unregisterUser() throws UserException {
		throw new UnsupportedException("此功能不支持");
	}

	public void onAfterPersistence(Persister<? extends Persistent> arg0,
			String arg1) {
		if (isPersistenceState(STATE_REINDEX)) {
			m_UserDi.reindex(this);
		}
		// 清除所有持久化状态位（16~30位）
		setPersistenceState(-0x7FFF0000);
	}

	public void onAfterReflect(Persister<? extends Persistent> arg0,
			UniteId arg1, String arg2) {
		m_Id = UniteId.valueOf(m_Id.getOrdinal(), "user", m_Name);
	}

	public void onBeforePersistence(Persister<? extends Persistent> arg0) {
		if (isPersistenceState(STATE_RENAME)) {
			m_Id = UniteId.valueOf(m_Id.getOrdinal(), "user", m_Name);
		}
		// Sync sets STATE_NOT_LASTUPDATE so the timestamp it copied survives the save.
		if (!isPersistenceState(STATE_NOT_LASTUPDATE)) {
			m_Lastupdate = new Date();
		}
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof BaseUser) {
			BaseUser user = (BaseUser) obj;
			// Equality follows m_Id only.
			return m_Id.equals(user.m_Id);
		}
		return false;
	}

	public int hashCode() {
		return m_Id.hashCode();
	}

	public UserLogin getLogin(String loginName, String emailName) {
		if (loginName == null || loginName.length() == 0)
			return null;
		List<UserLogin> logins = m_Logins;
		int i = indexOfLogin(logins, loginName);
		if (-1 != i)
			return logins.get(i);
		UserLogin el = null;
		// When the name is not a login but matches the given email ignoring case, the primary
		// login is returned.
		if (logins.size() > 0 && emailName != null)
			el = logins.get(0);
		if (el == null || !loginName.equalsIgnoreCase(emailName))
			return null;
		else
			return el;
	}

	public UserLogin getLogin(String argName) {
		if (argName == null || argName.length() == 0)
			return null;
		List<UserLogin> logins = m_Logins;
		int i = indexOfLogin(logins, argName);
		if (-1 != i)
			return logins.get(i);
		return null;
	}

	public List<UserLogin> getLogins() {
		return m_Logins;
	}

	public UserLogin removeLogin(String argName) {
		UserLogin ul = null;
		synchronized (this) {
			List<UserLogin> logins = m_Logins;
			int i = indexOfLogin(logins, argName);
			if (-1 != i) {
				m_Logins = FreezedList.removeToFreezed(logins, i, 1);
				ul = logins.get(i);
				setPersistenceState(STATE_REINDEX);
			}
		}
		if (ul != null)
			markUpdate();
		return ul;
	}

	public UserLogin addLogin(UserLogin argLogin) {
		synchronized (this) {
			List<UserLogin> logins = m_Logins;
			int i = indexOfLogin(logins, argLogin.name);
			if (-1 != i)
				m_Logins = FreezedList.replaceToFreezed(logins, i, argLogin);
			else
				m_Logins = FreezedList.addToFreezed(logins, logins.size(),
						argLogin);
			setPersistenceState(STATE_REINDEX);
		}
		markUpdate();
		return argLogin;
	}

	public UserLogin changeLogin(String oldName, UserLogin argLogin) {
		UserLogin ul = null;
		synchronized (this) {
			List<UserLogin> logins = m_Logins;
			int i = indexOfLogin(logins, oldName);
			// An unknown old name changes nothing, returns null and marks no update.
			if (-1 != i) {
				m_Logins = FreezedList.replaceToFreezed(logins, i, argLogin);
				ul = argLogin;
				setPersistenceState(STATE_REINDEX);
			}
		}
		if (ul != null)
			markUpdate();
		return ul;
	}

	/** 按登录名（忽略大小写）查找位置，找不到返回-1 */
	private static int indexOfLogin(List<UserLogin> logins, String name) {
		if (logins == null || logins.size() == 0)
			return -1;
		for (int i = 0; i < logins.size(); i++) {
			// Matching ignores case and returns the first hit.
			if (name.equalsIgnoreCase(logins.get(i).name))
				return i;
		}
		return -1;
	}

	/**
	 * 将数据组织到对象中
	 * 
	 * @param argSync
	 * @return 如果传输的数据有意义(比现有数据更新)则返回true，否则返回false
	 */
	public boolean sync(SynchroUser argSync) {
		// A new user accepts any data; otherwise data not strictly newer than the current
		// lastupdate is ignored.
		if (argSync.lastupdate != null && getLastupdate() != null && !isPersistenceState(STATE_NEW))
			if (argSync.lastupdate.getTime() <= getLastupdate().getTime())
				return false;
		m_Logins = FreezedList.freezed(argSync.logins);
		m_Attributes = FreezedList.freezed(argSync.attributes);
		m_Email = argSync.email;
		m_Name = argSync.name;
		m_Nickname = argSync.nickname;

		// 间接关联Role
		List<Role> roles = Collections.emptyList();
		// Each id is resolved through UserDi.getRole; a null role makes setRoles throw.
		if (1 == argSync.roles.length) {
			roles = Collections.singletonList(m_UserDi
					.getRole(argSync.roles[0]));
		} else if (argSync.roles.length > 1) {
			roles = new ArrayList<Role>(argSync.roles.length);
			for (int i = 0; i < argSync.roles.length; i++) {
				roles.add(m_UserDi.getRole(argSync.roles[i]));
			}
		}

		// 标识属性
		m_CreateTime = argSync.createTime;
		m_Lastupdate = argSync.lastupdate;
		// Must be set before setRoles and flush so onBeforePersistence keeps the synced time.
		setPersistenceState(STATE_NOT_LASTUPDATE);

		setRoles(roles);

		// 持久化
		flush();
		return true;
	}

	protected boolean isPersistenceState(int state) {
		if (state == (state & m_PersistenceState))
			return true;
		return false;
	}

	protected void setPersistenceState(int argState) {
		if (argState > 0) {
			m_PersistenceState |= argState;
		} else if (argState < 0) {
			m_PersistenceState &= (~-argState);
		} else
			m_PersistenceState = 0;
	}

	protected final void markUpdate() {
		if (m_UserDi != null)
			if (!isPersistenceState(STATE_INIT))
				m_UserDi.markUpdate(this);
	}

	/** 保存服务 */
	protected final UserDi m_UserDi;
	/** 用户Id(UniteId=user.{用户名}) */
	@Resource(type = String.class)
	protected volatile UniteId m_Id;
	/** 登录的用户名列表([0]是登录名) */
	@ResourceExt(component = UserLogin.class)
	protected volatile List<UserLogin> m_Logins;
	/** 扩展属性 */
	@ResourceExt(component = UserAttribute.class)
	protected volatile List<UserAttribute> m_Attributes;
	/** 角色(注意：角色可能被删除) */
	@Resource(type = String.class)
	protected volatile List<Role> m_Roles;
	/** 最终权限列表 */
	protected List<Right> m_Rights;
	/** 用户名 */
	@Resource
	protected volatile String m_Name;
	/** 昵称(可空) */
	@Resource
	protected volatile String m_Nickname;
	/** Email(可空) */
	@Resource
	protected volatile String m_Email;
	/** Mobile(可空) */
	@Resource
	protected volatile String m_Mobile;
	/** 用户状态(锁定) */
	@Resource
	protected volatile int m_Status;
	/** 扩展功能对象 */
	protected volatile Object m_Additions;
	/** 生成时间(用户注册时间) */
	@Resource
	protected Date m_CreateTime;
	/** 最后更新时间 */
	@Resource
	protected Date m_Lastupdate;
	/** 登录名称列表 */
	protected volatile LoginList m_LoginNames;
	/** 持久化状态 */
	private volatile int m_PersistenceState;

	public final class LoginList extends AbstractList<String> {
		public LoginList() {
			user = BaseUser.this;
		}

		public final String get(int argIndex) {
			// Reads m_Logins on each call, so the view follows later replacements of the list.
			return user.m_Logins.get(argIndex).name;
		}

		public final int size() {
			return user.m_Logins.size();
		}

		private BaseUser user;
	}

	private static ComparatorExt<UserAttribute, String> attributeComparator = new ComparatorExt<UserAttribute, String>() {
		public final int compare(UserAttribute o1, UserAttribute o2) {
			return o1.name.compareToIgnoreCase(o2.name);
		}

		public final int compareTo(UserAttribute o1, String o2) {
			return o1.name.compareToIgnoreCase(o2);
		}
	};

	/** 合并各角色的权限并缓存 */
	public List<Right> getRights() {
		List<Right> rights = m_Rights;
		if (rights == null) {
			final List<Role> roles = m_Roles;
			rights = Roles.mergeRights(roles);
			// The shared empty list is already immutable and is used as is.
			if (rights != Collections.EMPTY_LIST)
				rights = Collections.unmodifiableList(rights);
			synchronized (this) { // 角色已被 setRoles 换掉时不缓存
				// Caches only if setRoles did not replace the roles during the merge, so stale
				// rights are never stored.
				if (roles == m_Roles) m_Rights = rights;
			}
		}
		return rights;
	}

	@Override
	public final void flush() {
		m_UserDi.flush(this);
	}
}
