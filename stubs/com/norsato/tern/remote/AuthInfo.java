// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

/** 调用的授权信息. */
public interface AuthInfo {

	public boolean isAuth();
}
