// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.exception;

/** 数据访问失败. */
public class DataAccessException extends RuntimeException {

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(Throwable cause) {
		super(cause);
	}
}
