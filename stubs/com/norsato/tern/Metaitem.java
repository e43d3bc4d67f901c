// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 字段定义. */
public final class Metaitem {

	public static final String KEY = "key";

	public static final Metaitem ID_STRING = new Metaitem(Metatype.STRING, "id");

	public final Metatype type;
	public final String name;

	private Metaitem(Metatype type, String name) {
		this.type = type;
		this.name = name;
	}

	public static Metaitem valueOf(Metatype type, String name) {
		return new Metaitem(type, name);
	}
}
