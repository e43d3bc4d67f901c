/*
 * Immutable registration data; every field is public, final and marked @Resource, and is set once
 * by one of two constructors.
 */
package com.norsato.user;

import javax.annotation.Resource;

public final class RegisterForm {

	@Resource
	public final String loginName;

	@Resource
	public final String password;

	@Resource
	public final String email;

	@Resource
	public final String name;

	@Resource
	public final String nickname;

	/**
	 * Short form: name defaults to the login name, while email and nickname stay null.
	 */
	public RegisterForm(String loginName, String password) {
		this.loginName = loginName;
		this.password = password;
		this.name = loginName;
		this.email = null;
		this.nickname = null;
	}

	public RegisterForm(String loginName, String password, String email, String name, String nickname) {
		this.loginName = loginName;
		this.email = email;
		this.password = password;
		this.name = name;
		this.nickname = nickname;
	}

}
