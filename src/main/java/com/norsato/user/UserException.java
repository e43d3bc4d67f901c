/*
 * Base checked exception for user operations; the constructors only forward message and cause to
 * Exception.
 */
package com.norsato.user;

/**
 * 用户信息异常.<br/>
 */
public class UserException extends Exception {

	public UserException(String message, Throwable cause) {
		super(message, cause);
	}

	public UserException(String message) {
		super(message);
	}

	public UserException(Throwable cause) {
		super(cause);
	}

}
