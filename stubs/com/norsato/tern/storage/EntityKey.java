// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.storage;

/** 存储实体的键. */
public final class EntityKey {

	public final String namespace;
	public final String key;

	private EntityKey(String namespace, String key) {
		this.namespace = namespace;
		this.key = key;
	}

	public static EntityKey valueOf(String namespace, String key) {
		return new EntityKey(namespace, key);
	}
}
