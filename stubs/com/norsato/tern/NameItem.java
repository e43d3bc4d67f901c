// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

/** 名字-值. */
public class NameItem {

	public final String name;
	public final Object value;

	public NameItem(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
