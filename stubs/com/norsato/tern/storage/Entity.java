// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.storage;

import com.norsato.tern.Mapped;

/** 存储实体: 名字与映射数据, flush 后写入存储. */
public class Entity {

	private final Storage m_Storage;
	private final String m_Key;
	private volatile String m_Name;
	private volatile Mapped m_Data;

	Entity(Storage storage, String key) {
		m_Storage = storage;
		m_Key = key;
	}

	public String getName() {
		return m_Name;
	}

	public void setName(String name) {
		m_Name = name;
	}

	public Mapped getData() {
		return m_Data;
	}

	public void setData(Mapped data) {
		m_Data = data;
	}

	public void flush() {
		m_Storage.m_Entities.put(m_Key, this);
	}
}
