// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

/** 远程调用. */
public interface Invoker {

	public Response invoke(String method, Parameter[] parameters);
}
