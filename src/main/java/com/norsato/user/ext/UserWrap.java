/*
 * Abstract decorator for User: each method forwards its arguments to the wrapped m_User and
 * returns its result, so a subclass overrides only the calls it needs to change and gets plain
 * delegation for the rest.
 */
package com.norsato.user.ext;

import com.norsato.user.Right;
import com.norsato.user.Role;
import com.norsato.user.User;
import com.norsato.user.UserException;

import java.util.Date;
import java.util.List;

public abstract class UserWrap implements User {

    /**
     * The wrapped user, fixed at construction; it is not checked for null, so a null here makes
     * every forwarded call throw NullPointerException.
     */
    protected final User m_User;
    protected UserWrap(User user) {
        m_User = user;
    }
    /**
     * A UserException from the wrapped user passes through unchanged, here and in the other
     * methods that throw.
     */
    @Override
    public boolean addLoginName(String loginName, String pass)
            throws UserException {
        return m_User.addLoginName(loginName, pass);
    }
    @Override
    public void changeLoginName(String oldName, String loginName, String password)
            throws UserException {
        m_User.changeLoginName(oldName, loginName, password);
    }
    /**
     * Right and role checks are answered by the wrapped user alone, with no logic added here.
     */
    @Override
    public boolean checkRight(String name) {
        return m_User.checkRight(name);
    }
    @Override
    public boolean checkRole(int roleId) {
        return m_User.checkRole(roleId);
    }
    /**
     * Forwards flush; UserWrap holds no state besides m_User, so it has nothing of its own to
     * write.
     */
    @Override
    public void flush() {
        m_User.flush();
    }
    @Override
    public String genSign(String loginName, String siKey) {
        return m_User.genSign(loginName, siKey);
    }
    @Override
    public Object getAdditions() {
        return m_User.getAdditions();
    }
    @Override
    public String getAttribute(String key) {
        return m_User.getAttribute(key);
    }
    @Override
    public Date getCreateTime() {
        return m_User.getCreateTime();
    }
    @Override
    public String getEmail() {
        return m_User.getEmail();
    }
    @Override
    public int getId() {
        return m_User.getId();
    }
    @Override
    public Date getLastupdate() {
        return m_User.getLastupdate();
    }
    @Override
    public String getLoginName() {
        return m_User.getLoginName();
    }
    @Override
    public List<String> getLoginNames() {
        return m_User.getLoginNames();
    }
    @Override
    public String getMobile() {
        return m_User.getMobile();
    }
    @Override
    public String getName() {
        return m_User.getName();
    }
    @Override
    public String getNickname() {
        return m_User.getNickname();
    }
    @Override
    public List<Right> getRight(String name) {
        return m_User.getRight(name);
    }
    @Override
    public List<Role> getRoles() {
        return m_User.getRoles();
    }
    @Override
    public String getUniteId() {
        return m_User.getUniteId();
    }
    @Override
    public boolean isLocked() {
        return m_User.isLocked();
    }
    @Override
    public void lockUser() {
        m_User.lockUser();
    }
    @Override
    public boolean removeLoginName(String loginName) throws UserException {
        return m_User.removeLoginName(loginName);
    }
    @Override
    public Object setAdditions(Object param) {
        return m_User.setAdditions(param);
    }
    /**
     * Setters write through to the wrapped user, so the change shows through any other reference
     * to that same object.
     */
    @Override
    public void setAttribute(String key, String value) {
        m_User.setAttribute(key, value);
    }
    @Override
    public void setEmail(String email) {
        m_User.setEmail(email);
    }
    @Override
    public void setMobile(String mobile) {
        m_User.setMobile(mobile);
    }
    @Override
    public void setName(String name) {
        m_User.setName(name);
    }
    @Override
    public void setNickname(String nickname) {
        m_User.setNickname(nickname);
    }
    /**
     * Role changes likewise go to the wrapped user, and getRoles returns whatever list that user
     * holds.
     */
    @Override
    public void setRoles(List<Role> roles) {
        m_User.setRoles(roles);
    }
    @Override
    public void unlockUser() {
        m_User.unlockUser();
    }
    /**
     * Unregistering acts on the wrapped user, and the wrapper keeps forwarding to it afterwards.
     */
    @Override
    public void unregisterUser() throws UserException {
        m_User.unregisterUser();
    }

}
