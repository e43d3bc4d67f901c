// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 持久化器: 按 UniteId.getUuid() 文本存取. */
public interface Persister<E> {

	public E get(String uuid);

	/** 标记更新, 何时写入由实现决定. */
	public void update(E object);

	/** 立即写入. */
	public void flush(E object);
}
