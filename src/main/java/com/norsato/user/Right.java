/*
 * Contract for a named right with a rule value: none is 0, allow 0x01, disallow 0x80.
 */
package com.norsato.user;

/**
 * 控制权限.<br/>
 */
public interface Right {

	public static final short RULE_NONE = 0;

	public static final short RULE_ALLOW = 0x01;

	public static final short RULE_DISALLOW = 0x80;

	/**
	 * 获取名字.<br/>
	 * 权限名字与其规则联动加工才是真正的权限.<br/>
	 */
	public String getName();

	/**
	 * 获取权力.<br/>
	 *
	 * @return 权限规则.
	 */
	public short getRule();

}
