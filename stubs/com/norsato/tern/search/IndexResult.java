// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.search;

import com.norsato.tern.UniteId;

/** 检索结果项. */
public final class IndexResult {

	private final long m_Key;

	public IndexResult(long key) {
		m_Key = key;
	}

	/** Persister.get 所取的编号. */
	public String getKey() {
		return UniteId.getUniteId(m_Key, null);
	}
}
