/*
 * Name and value pair for an extra user attribute; the no-argument constructor leaves both null.
 */
package com.norsato.user.ext;

import javax.annotation.Resource;

/** 额外属性 */
public class UserAttribute {

	public UserAttribute() {
		name = null;
	}

	public UserAttribute(String argName, String argValue) {
		name = argName;
		value = argValue;
	}

	@Resource
	public final String name;

	@Resource
	public String value;
}
