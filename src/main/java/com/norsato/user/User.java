package com.norsato.user;

import java.util.Date;
import java.util.List;

/**
 * checkRole takes an int role id like the constants in Role.
 */
public interface User {

	/**
	 * 全局唯一系统访问编号.<br/>
	 */
	public String getUniteId();
	
	/**
	 * 该用户存储在数据库中的唯一编号.<br/>
	 */
	public int getId();

	/**
	 * 获取用户所有登陆名字.<br/>
	 */
	public List<String> getLoginNames();

	/**
	 * 用户登陆名字.<br/>
	 *
	 * @return 用户登陆名字.
	 */
	public String getLoginName();

	/**
	 * 获取用户名字.<br/>
	 *
	 * @return 用户名字.
	 */
	public String getName();

	/**
	 * 获取用户昵称.<br/>
	 *
	 * @return 用户昵称.
	 */
	public String getNickname();

	/**
	 * 获取用户电子邮件.
	 *
	 * @return 用户电子邮件.
	 */
	public String getEmail();

	/**
	 * 获取用户手机号.
	 *
	 * @return 用户手机号.
	 */
	public String getMobile();

	/**
	 * 获取用户所属角色.<br/>
	 *
	 * @return 用户所属角色.
	 */
	public List<Role> getRoles();

	/**
	 * 获取用户权限列表.<br/>
	 * 权限请按照指定关键词称呼希便于权限判别.<br/>
	 *
	 * @param starts
	 *            权限匹配关键词.
	 * @return 用户权限列表.
	 * @see com.norsato.user.User#checkRight(String)
	 */
	public List<Right> getRight(String starts);

	/**
	 * 获取用户其他属性值.<br/>
	 *
	 * @param key
	 *            属性名称.
	 * @return 属性值.
	 */
	public String getAttribute(String key);

	/**
	 * 获取用户信息最后更新时间.<br/>
	 *
	 * @return 用户信息最后更新时间.
	 */
	public Date getLastupdate();

	/**
	 * 获取用户创建时间.<br/>
	 *
	 * @return 用户创建时间.
	 */
	public Date getCreateTime();

	/**
	 * 检查指定名称的权限是否有效.<br/>
	 *
	 * @param name
	 *            权限名字.
	 * @return 权限有效返回 true.
	 */
	public boolean checkRight(String name);

	/**
	 * 判断是否属于某类角色.<br/>
	 *
	 * @param role
	 *            角色标识.
	 * @return 属于该角色.
	 */
	public boolean checkRole(int role);

	/**
	 * 判断账户是否已经锁定.
	 *
	 * @return 已锁定返回 true.
	 */
	public boolean isLocked();

	/**
	 * The Listener example calls flush after changing an attribute.
	 */
	public void setName(String name);

	public void setNickname(String nickname);

	public void setEmail(String email);

	public void setMobile(String mobile);

	/**
	 * Roles.toString and Roles.valueOf convert such a list to and from a semicolon-separated hex
	 * id string.
	 */
	public void setRoles(List<Role> roles);

	/**
	 * 设置用户属性.<br/>
	 *
	 * @param key
	 *            该属性名字.
	 * @param value
	 *            属性值.
	 */
	public void setAttribute(String key, String value);

	/**
	 * 刷新系统用户信息.<br/>
	 */
	public void flush();

	/**
	 * 获取附加用户信息.<br/>
	 *
	 * @return 附加用户信息.
	 */
	public Object getAdditions();

	/**
	 * 设置附加用户信息.<br/>
	 *
	 * @param param
	 *            附加信息.
	 */
	public Object setAdditions(Object param);

	/**
	 * 修改用户登陆名字.<br/>
	 */
	public void changeLoginName(String oldName, String loginName, String password) throws UserException;

	public String genSign(String loginName, String siKey);
	
	/** 
	 * 锁定用户.<br/>
	 */
	public void lockUser();
	
	/** 
	 * 解锁用户.<br/>
	 */
	public void unlockUser();
	
	/** 
	 * 删除用户.<br/>
	 */
	public void unregisterUser() throws UserException;
	
	/**
	 * 用户多重认证字段管理集合.<br/>
	 */
	public boolean addLoginName(String loginName,String password) throws UserException;
	
	/**
	 * Counterpart of addLoginName. Both report failure through UserException.
	 */
	public boolean removeLoginName(String loginName)  throws UserException;
}
