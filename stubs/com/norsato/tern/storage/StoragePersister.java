// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.storage;

import com.norsato.tern.Mapped;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.UniteId;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.Flusher;

import java.io.Flushable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** 存储持久化: get 从存储映射进来, flush 映射出去写入; update 的写入交给 Flusher. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class StoragePersister<E> implements Persister<E>, Flushable {

	private final Storage m_Storage;
	private final AbstractMapper<E> m_Mapper;
	private final String m_Name;
	private final Set<E> m_Pending = ConcurrentHashMap.newKeySet();
	private final Map<Long, E> m_Cache = new LinkedHashMap<Long, E>(16, 0.75f, true) {
		protected boolean removeEldestEntry(Map.Entry<Long, E> eldest) {
			return m_MaxCache > 0 && size() > m_MaxCache;
		}
	};
	private int m_MaxCache;
	private Flusher m_Flusher;

	public StoragePersister(Object parent, Storage storage, AbstractMapper<E> mapper, String name) {
		m_Storage = storage;
		m_Mapper = mapper;
		m_Name = name;
	}

	public void setMaxCache(int max) {
		m_MaxCache = max;
	}

	public void setFlusher(Flusher flusher) {
		m_Flusher = flusher;
		flusher.add(this);
	}

	public Storage getStorage() {
		return m_Storage;
	}

	public E get(String uuid) {
		long key = UniteId.valueOf(uuid).getOrdinal();
		synchronized (m_Cache) {
			E e = m_Cache.get(key);
			if (null != e) return e;
		}
		Entity entity = m_Storage.getEntity(UniteId.getUniteId(key, m_Name));
		if (null == entity || null == entity.getData()) return null;
		E e = m_Mapper.fromMapped(entity.getData());
		if (e instanceof PersistentListener)
			((PersistentListener) e).onAfterReflect((Persister) this, ((Persistent) e).getPersistenceId(), uuid);
		synchronized (m_Cache) {
			m_Cache.put(key, e);
		}
		return e;
	}

	public void update(E object) {
		m_Pending.add(object);
		if (null == m_Flusher) flush();
	}

	public void flush(E object) {
		m_Pending.remove(object);
		if (object instanceof PersistentListener)
			((PersistentListener) object).onBeforePersistence((Persister) this);
		long key = ((Persistent) object).getPersistenceId().getOrdinal();
		Mapped mapped = new Mapped(m_Mapper.getMetadata());
		m_Mapper.toMapped(object, mapped);
		Entity entity = m_Storage.getEntity(EntityKey.valueOf(m_Storage.getNamespace(), UniteId.getUniteId(key, m_Name)), Storage.MODE_CREATE);
		entity.setData(mapped);
		entity.flush();
		synchronized (m_Cache) {
			m_Cache.put(key, object);
		}
		if (object instanceof PersistentListener)
			((PersistentListener) object).onAfterPersistence((Persister) this, UniteId.getUniteId(key, m_Name));
	}

	/** 写入积压的对象. */
	public void flush() {
		for (E e : m_Pending.toArray((E[]) new Object[0]))
			flush(e);
	}
}
