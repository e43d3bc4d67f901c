package com.norsato.user;

import java.util.Date;

/**
 * 用户操作会话.<br/>
 * 每个连接到系统的终端将被赋予一个用户会话信息.<br/>
 */
public interface UserSession {

	/**
	 * 获取用户标识ID.
	 *
	 * @return 用户编号.
	 */
	public String getId();

	/**
	 * 获取用户信息.<br/>
	 *
	 * @return 用户信息.
	 */
	public User getUser();

	/**
	 * 类型转发的用户对象.<br/>
	 *
	 * @param type
	 *            转发对象类型.
	 * @return 用户类型.
	 */
	public <E extends User> E getUser(java.lang.Class<E> type);

	/**
	 * 获取用户登陆名字.<br/>
	 *
	 * @return 用户登陆名字.
	 */
	public String getLoginName();

	/**
	 * 获取用户登录时间.<br/>
	 *
	 * @return 用户登录时间.
	 */
	public Date getLoginTime();

	/**
	 * 获取用户闲置时间.<br/>
	 *
	 * @return 用户闲置时间.
	 */
	public int getIdle();

	/**
	 * 更新会话活动信息.<br/>
	 */
	public void live();

	/**
	 * 用户退出.<br/>
	 */
	public void logout();

	/**
	 * 用户基于会话信息的用户属性管理.<br/>
	 * 通常有用的附加信息可以通过这个属性保存到会话中, 比如Cookie等.<br/>
	 *
	 * @param key
	 *            会话属性字段名字.
	 * @return 会话属性字段名字对应值.
	 */
	public Object getAttribute(String key);

	/**
	 * 保存用户登陆的属性信息.<br/>
	 *
	 * @param key
	 *            属性字段名字.
	 * @param value
	 *            属性字段对应值.
	 */
	public void setAttribute(String key, Object value);

}
