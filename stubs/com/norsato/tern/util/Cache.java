// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import java.util.concurrent.ConcurrentHashMap;

/** 缓存: 没有时由 load 装入并保留. */
public abstract class Cache {

	protected final ConcurrentHashMap<String, Object> m_Objects = new ConcurrentHashMap<String, Object>();

	public Object getHintLoad(String key) {
		Object o = m_Objects.get(key);
		if (null == o && null != (o = load(key)))
			m_Objects.put(key, o);
		return o;
	}

	/** 装入对象, 没有返回 null. */
	protected abstract Object load(String key);
}
