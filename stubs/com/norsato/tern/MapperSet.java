// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

import com.norsato.tern.ext.AbstractMapper;

/** 按类登记的映射器. */
public interface MapperSet {

	public <E> void regsiter(AbstractMapper<E> mapper, Class<E> type);

	/** 类名对应的映射器, 没有则为 null. */
	public AbstractMapper<?> getMapper(String className);
}
