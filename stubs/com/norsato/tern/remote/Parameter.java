// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

/** 调用参数. */
public final class Parameter {

	public final String name;
	public final Object value;

	private Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public static Parameter valueOf(String name, Object value) {
		return new Parameter(name, value);
	}
}
