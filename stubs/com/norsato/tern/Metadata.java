// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 映射定义: 名字(表名)与字段. */
public final class Metadata {

	public static final Metadata ARRAY = new Metadata("array", 0, new Metaitem[0]);

	public final String name;
	public final int flags;
	public final Metaitem[] items;

	private Metadata(String name, int flags, Metaitem[] items) {
		this.name = name;
		this.flags = flags;
		this.items = items;
	}

	public static Metadata valueOf(String name, int flags, Metaitem[] items) {
		return new Metadata(name, flags, items);
	}
}
