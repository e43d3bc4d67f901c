/*
 * Checked exception for a user that already exists; a UserException whose constructors just
 * forward to the parent.
 */
package com.norsato.user;

/**
 * 用户存在异常.<br/>
 */
public class UserExistException extends UserException {

	public UserExistException(String message, Throwable cause) {
		super(message, cause);
	}

	public UserExistException(String message) {
		super(message);
	}

	public UserExistException(Throwable cause) {
		super(cause);
	}

}
