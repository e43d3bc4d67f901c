// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 可索引对象. */
public interface Searchable {

	public void reindex();
}
