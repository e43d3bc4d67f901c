/*
 * Signals a failed authorization as a ServletException, with constructors for every mix of message
 * and root cause.
 */
package com.norsato.web;

import javax.servlet.ServletException;

/**
 * <PRE>
 * 授权验证失败
 * </PRE>
 */
public class AuthorizeException extends ServletException{

	public AuthorizeException(){
		super();
	}
	public AuthorizeException(String message,Throwable rootCause){
		super(message,rootCause);
	}
	public AuthorizeException(String message){
		super(message);
	}
	public AuthorizeException(Throwable rootCause){
		super(rootCause);
	}

}
