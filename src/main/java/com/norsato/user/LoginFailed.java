/*
 * Checked exception for a failed login; its constructors only forward message and cause to
 * UserException.
 */
package com.norsato.user;

/**
 * 登录失败异常.<br/>
 */
public class LoginFailed extends UserException {

	public LoginFailed(String message, Throwable cause) {
		super(message, cause);
	}

	public LoginFailed(String message) {
		super(message);
	}

	public LoginFailed(Throwable cause) {
		super(cause);
	}

}
