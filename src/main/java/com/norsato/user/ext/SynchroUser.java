/*
 * Public mutable fields carrying a user's data, logins and attributes for synchronization, with no
 * behavior of its own.
 */
package com.norsato.user.ext;

import java.util.Date;
import java.util.List;

/** 用于数据同步的User辅助类 */
public class SynchroUser {
	public List<UserLogin> logins;
	public List<UserAttribute> attributes;
	public String name;
	public String nickname;
	public String email;
	public int[] roles;
	public Date createTime;
	public Date lastupdate;
	public int id;
}
