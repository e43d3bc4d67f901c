package com.norsato.user;

/**
 * 用户事件监听器.<br/>
 * 用于收集和统计用户访问日志和记录操作记录.<br/>
 * 加入用户验证功能<br/>
 */
public interface Listener {

	/**
	 * 通知用户登陆成功.<br/>
	 *
	 * <p>
	 * 实现用户验证,
	 * <pre>
	 * // 示例 : 简单用户验证功能
	 * public User onSessionBegin(UserSession session) {
	 *     // 可以通过session判断客户端的HOST 、MagicName等实现简单多客户端验证功能;
	 *
	 *     User user = session.getUser();
	 *     // 可以通过user/loginName判断是否多次登陆;
	 *     
	 *     if ("deny".equalsIgnoreCase(user.getAttribute("authentication"))) {
	 *         user.setAttribute("authentication", "admit");
	 *         user.flush();
	 *         // 返回未null会话信息将丢失;
	 *         return null;
	 *     }
	 *
	 *     return user;
	 * }
	 * </pre>
	 *
	 * @param session
	 *            用户登陆会话. {@link UserSession}
	 */
	public User onSessionBegin(UserSession session);

	/**
	 * 用户退出系统.<br/>
	 *
	 * @param session
	 *            用户登陆会话. {@link UserSession}
	 */
	public boolean onSessionEnd(UserSession session);
}
