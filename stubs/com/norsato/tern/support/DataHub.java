// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.support;

import com.norsato.tern.storage.Storage;
import com.norsato.tern.util.Flusher;

import java.util.concurrent.ConcurrentHashMap;

/** 数据中心: 服务器标识, 数据路径, 每个名字一个存储, 一个 Flusher. */
public class DataHub {

	private final int m_ServerId;
	private final String m_DataPath;
	private final Flusher m_Flusher = new Flusher();
	private final ConcurrentHashMap<String, Storage> m_Storages = new ConcurrentHashMap<String, Storage>();

	public DataHub(int serverId, String dataPath) {
		m_ServerId = serverId;
		m_DataPath = dataPath;
	}

	public int getServerId() {
		return m_ServerId;
	}

	public String getDataPath() {
		return m_DataPath;
	}

	public Flusher getFlusher() {
		return m_Flusher;
	}

	public Storage getStorage(String name) {
		return m_Storages.computeIfAbsent(name, Storage::new);
	}
}
