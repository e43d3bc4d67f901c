/*
 * Fixed login name and password pair; the no-argument constructor sets both to null.
 */
package com.norsato.user.ext;

import javax.annotation.Resource;

/** 登录名-密码 */
public class UserLogin {
	public UserLogin() {
		name = null;
		pass = null;
	}

	public UserLogin(String name, String pass) {
		this.name = name;
		this.pass = pass;
	}

	@Resource
	public final String name;

	@Resource
	public final String pass;
}
