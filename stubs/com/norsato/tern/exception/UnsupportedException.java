// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.exception;

/** 不支持的功能. */
public class UnsupportedException extends RuntimeException {

	public UnsupportedException(String message) {
		super(message);
	}

	public UnsupportedException(Throwable cause) {
		super(cause);
	}
}
