/*
 * Operations a BaseUser hands to an implementation: marking changes, persisting, reindexing,
 * looking up roles by id, and renaming, adding or removing login names, which may throw
 * UserException.
 */
package com.norsato.user.ext;

import com.norsato.user.Role;
import com.norsato.user.UserException;

/**
 * 具体实现用户某些操作的接口。
 */
public interface UserDi {
	/** 数据有更新 */
	void markUpdate(BaseUser user);

	/** 持久化对象 */
	void flush(BaseUser user);

	/** 重建索引 */
	void reindex(BaseUser user);

	Role getRole(int roleId);

	void changeLoginName(BaseUser user, String oldName, String newName,
			String pass) throws UserException;

	boolean addLoginName(BaseUser user, String loginName, String pass)
			throws UserException;

	boolean removeLoginName(BaseUser user, String loginName)
			throws UserException;
}
