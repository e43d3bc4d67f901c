// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.storage;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 内存存储. */
public class Storage {

	/** 取得或新建(新建的实体 flush 后才写入). */
	public static final int MODE_CREATE = 2;

	private final String m_Namespace;
	final ConcurrentHashMap<String, Entity> m_Entities = new ConcurrentHashMap<String, Entity>();

	public Storage(String namespace) {
		m_Namespace = namespace;
	}

	public String getNamespace() {
		return m_Namespace;
	}

	/** 已写入的实体的键. */
	public Set<String> keys() {
		return m_Entities.keySet();
	}

	/** 没有返回 null. */
	public Entity getEntity(String key) {
		return m_Entities.get(key);
	}

	public Entity getEntity(EntityKey key, int mode) {
		Entity e = m_Entities.get(key.key);
		if (null == e && MODE_CREATE == mode)
			e = new Entity(this, key.key);
		return e;
	}
}
