/*
 * Adds attribute loading and saving, keyed by numeric user id, to the UserDi callbacks that users
 * rely on.
 */
package com.norsato.user.simple;

import com.norsato.user.ext.UserAttribute;
import com.norsato.user.ext.UserDi;

import java.util.List;

public interface SimpleUserDi extends UserDi {
	public abstract List<UserAttribute> loadAttributes(int uid);
	public abstract void saveAttributes(int uid, List<UserAttribute> attrs);
}
