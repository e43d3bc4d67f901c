// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.ext;

import com.norsato.tern.MapperSet;

import java.util.concurrent.ConcurrentHashMap;

/** MapperSet 的简单实现. */
public class SimpleMapperSet implements MapperSet {

	protected final ConcurrentHashMap<String, AbstractMapper<?>> m_Mappers = new ConcurrentHashMap<String, AbstractMapper<?>>();

	public <E> void regsiter(AbstractMapper<E> mapper, Class<E> type) {
		m_Mappers.put(type.getName(), mapper);
	}

	public AbstractMapper<?> getMapper(String className) {
		return m_Mappers.get(className);
	}
}
