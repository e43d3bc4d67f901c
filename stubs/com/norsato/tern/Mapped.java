// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

import java.util.LinkedHashMap;
import java.util.Map;

/** 映射数据: 按插入顺序的 名字-值; ARRAY 时名字为序号. */
public class Mapped {

	protected final Metadata m_Metadata;
	protected final Map<String, Variant> m_Values = new LinkedHashMap<String, Variant>();

	public Mapped(Metadata metadata) {
		m_Metadata = metadata;
	}

	public Metadata getMetadata() {
		return m_Metadata;
	}

	public Variant get(String name) {
		Variant v = m_Values.get(name);
		return null == v ? Variant.NULL : v;
	}

	public void put(String name, Variant value) {
		m_Values.put(name, value);
	}

	/** 有序的值, ARRAY 时用 put(String.valueOf(size()), v) 追加. */
	public Map<String, Variant> values() {
		return m_Values;
	}

	public Mapped createChildMapped(Metadata metadata) {
		return new Mapped(metadata);
	}
}
