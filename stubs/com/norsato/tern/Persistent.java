// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 可持久化对象. */
public interface Persistent {

	public UniteId getPersistenceId();
}
