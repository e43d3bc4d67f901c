// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.search;

/** 索引元素. */
public final class IndexElement {

	public final long key;

	private IndexElement(long key) {
		this.key = key;
	}

	public static IndexElement valueOf(long key) {
		return new IndexElement(key);
	}
}
