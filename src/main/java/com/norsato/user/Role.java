package com.norsato.user;

import java.util.List;

/**
 * 用户角色.<br/>
 * 为用户关联一个角色.<br/>
 * 可以理解为一个用户组概念, 它通过Right实现用户权限.<br/>
 */
public interface Role {

	/**
	 * 角色的标识开始字符.<br/>
	 * 一般用于标识角色身份.<br/>
	 */
	public static final String MARK_KEYWORD = "R:"; // HexCode

	/* 保留角色编号. */

	/**
	 * 系统管理员角色编号.<br/>
	 * 用于标识系统管理员角色.<br/>
	 */
	public static final int ADMINSTRATOR = 61440 + 0x0001;

	/**
	 * 系统内部数据处理类.
	 */
	public static final int INTERNAL = 32768;

	/**
	 * 后台处理员.<br/>
	 * 拥有除线下系统管理的所有权限.<br/>
	 */
	public static final int PROCESSER = 32769;

	/**
	 * 系统填图角色.<br/>
	 */
	public static final int MAPPER = 32770;

	/**
	 * 后台确认员.<br/>
	 * 确认数据是否允许使用.<br/>
	 */
	public static final int QC_CHARGER = 32771;

	/**
	 * 数据采集员.<br/>
	 */
	public static final int GATHERER = 32772;

	/**
	 * Reserved ids start at 32768 (0x8000). ADMINSTRATOR is 61440 + 1 = 61441 (0xF001). All of
	 * them fit in 16 bits, and Roles writes such ids with Misc.toHex16.
	 */
	public static final int GATHER_DIRECTOR = 32773;

	/**
	 * 大区经理.<br/>
	 */
	public static final int GATHER_AREA_MANAGER = 32774;

	/**
	 * 数据操作员.<br/>
	 * 拥有系统锁定/解锁用户权限.<br/>
	 * 拥有系统数据切换权限.<br/>
	 */
	public static final int DATA_MANAGER = 32775;

	/**
	 * 数据操作员.<br/>
	 * 拥有系统数据切换权限.<br/>
	 */
	public static final int DATA_CHARGER = 32776;

	/**
	 * 获取角色代号.<br/>
	 */
	public int getId();

	/**
	 * 获取角色名称.<br/>
	 *
	 * @return 角色名称.
	 */
	public String getName();

	/**
	 * 获取角色标题.<br/>
	 *
	 * @return 角色标题.
	 */
	public String getCaption();

	/**
	 * 获取权限列表.<br/>
	 * 获取角色相关的控制权限.<br/>
	 *
	 * @param starts
	 *            开始前缀.
	 * @return 角色权限列表.
	 */
	public List<Right> getRigth(String starts);

}
