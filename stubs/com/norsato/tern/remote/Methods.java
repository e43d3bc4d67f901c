// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

/** 一组可调用的方法, 由应用实现. */
public interface Methods<C> {

	public Response execute(Request request, C caller);
}
