/*
 * Implements UserService by sending each account operation by name through an Invoker, while
 * sessions are kept locally in a private UserSessionMgr and users are fetched through a Cache by
 * their unite-id string. Roles are pulled once by the remote "searchRole" call and kept for the
 * life of the object; rights are merged from them once, and role and right lookups then run only
 * on these local copies. Adding or removing a role always throws UnsupportedException.
 */
package com.norsato.user.remote;

import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.remote.Invoker;
import com.norsato.tern.remote.Parameter;
import com.norsato.tern.remote.Response;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.Cache;
import com.norsato.user.Listener;
import com.norsato.user.RegisterForm;
import com.norsato.user.Right;
import com.norsato.user.Rights;
import com.norsato.user.Role;
import com.norsato.user.Roles;
import com.norsato.user.User;
import com.norsato.user.UserException;
import com.norsato.user.UserService;
import com.norsato.user.UserSession;
import com.norsato.user.ext.UserSessionMgr;

import java.util.Date;
import java.util.List;

public class RemoteUserService implements UserService{

    private Invoker invoker;
    private UserSessionMgr mgr;
    private Cache cache;
    
    private List<Right> rights;
    private List<Role> roles;
    
    public RemoteUserService(Invoker invoker, Cache cache) {
        this.invoker = invoker;
        this.cache = cache;
        // Each service builds its own session manager, so sessions are not shared between
        // instances.
        this.mgr = new UserSessionMgr();
    }
    
    /**
     * Loaded on first use and never refreshed; a failed remote call throws DataAccessException and
     * leaves roles null, so the next call tries again.
     */
    private List<Role> loadRoles() {
        if(roles==null) {
            Response resp = invoker.invoke("searchRole", new Parameter[0]);
            if(!resp.isSuccess()) {
                throw new DataAccessException(resp.getMessage());
            }
            roles = (List<Role>) resp.getResult();
        }
        return roles;
    }
    
    private List<Right> loadRights() {
        if(rights==null) {
            // Rights come from the cached roles through Roles.mergeRights and are likewise
            // computed once.
            rights = Roles.mergeRights(loadRoles());
        }
        return rights;
    }

    @Override
    public Role addRole(Role role) throws UserException {
        throw new UnsupportedException("此功能不支持");
    }

    @Override
    public UserSession addSession(String loginName) throws UserException {
        // Creates a session with no user; only a Listener's onSessionBegin can attach one.
        return mgr.addSession(loginName, this);
    }

    @Override
    public void changePassword(String loginName, String oldPass, String newPass)
            throws UserException {
        Response resp = invoker.invoke("changePassword",
                new Parameter[]{
                    Parameter.valueOf("login", loginName),
                    Parameter.valueOf("old", oldPass),
                    Parameter.valueOf("new", newPass)
                });
        if(!resp.isSuccess()) {
            throw new UserException(resp.getMessage());
        }
    }

    /**
     * Three outcomes: success means true, status 1 means false, and any other failure throws
     * UserException with the remote message.
     */
    public boolean checkLoginName(String loginName) throws UserException {
        Response resp = invoker.invoke("checkLoginName",
                new Parameter[]{Parameter.valueOf("login", loginName)});
        if(resp.isSuccess()) {
            return true;
        } else if(1==resp.status) {
            return false;
        } else {
            throw new UserException(resp.getMessage());
        }
    }

    public ResultPage<Right> getRights(String prefixName) {
        return ResultPages.toResultPage(Rights.startsWith(loadRights(), prefixName));
    }

    @Override
    public Role getRole(int id) {
        List<Role> roles = loadRoles();
        // A binary search, so the role list as returned by the remote must already be ordered by
        // Roles.COMPARATOR; a miss gives a negative pos and so null.
        int pos = Array.binarySearch(roles, Roles.COMPARATOR, id);
        return pos>=0 ? roles.get(pos) : null;
    }

    public UserSession getSession(String id) {
        return mgr.getSession(id);
    }

    public User getUser(int userid) {
        // Builds the unite id for type "User" from the numeric id and resolves it through the
        // string overload.
        return getUser(UniteId.valueOf(userid, "User", null).toString());
    }

    public User getUser(String uniteid) {
        // Cache.getHintLoad supplies the object, which is cast to User.
        return (User) cache.getHintLoad(uniteid);
    }

    public UserSession login(String loginName, String loginPass)
            throws UserException {
        Response resp = invoker.invoke("login",
                new Parameter[]{
                    Parameter.valueOf("login", loginName),
                    Parameter.valueOf("pass", loginPass)
                });
        if(resp.isSuccess()) {
            // On success the remote result is the user's unite-id string; the user is fetched
            // through the cache and a local session is opened for it, which runs the Listener.
            return mgr.login(getUser((String) resp.getResult()), loginName, this);
        } else {
            throw new UserException(resp.getMessage());
        }
    }

    public void logout(UserSession session) {
        mgr.logout(session);
    }

    /**
     * A null name returns null without loading rights.
     */
    public Right matchRight(String fullName) {
        if(fullName==null)
            return null;
        return Rights.match(loadRights(), fullName);
    }

    public String recoverPassword(String loginName) throws UserException {
        Response resp = invoker.invoke("recoverPassword",
                new Parameter[]{
                    Parameter.valueOf("login", loginName)
                });
        if(resp.isSuccess()) {
            return (String) resp.getResult();
        } else {
            throw new UserException(resp.getMessage());
        }
    }

    public User registerUser(RegisterForm form) throws UserException {
        Response resp = invoker.invoke("register",
                new Parameter[]{
                    Parameter.valueOf("form", form)
                });
        if(resp.isSuccess()) {
            // The remote result is the new user's unite-id string, resolved through the cache.
            return getUser((String) resp.getResult());
        } else {
            throw new UserException(resp.getMessage());
        }
    }

    public Role removeRole(int id) throws UserException {
        throw new UnsupportedException("此功能不支持");
    }

    public ResultPage<Role> searchRole(String name) {
        List<Role> roles = loadRoles();
        // A null name returns every cached role; otherwise Roles.search filters them.
        if(name==null) {
            return ResultPages.toResultPage(roles);
        }
        return ResultPages.toResultPage(Roles.search(roles, name));
    }

    /**
     * Both searchUser overloads use the same remote operation and are told apart by their
     * parameter names, "words" here and "begin" and "end" below.
     */
    public ResultPage<User> searchUser(String words) {
        Response resp = invoker.invoke("searchUser",
                new Parameter[]{Parameter.valueOf("words", words)});
        if(!resp.isSuccess()) {
            throw new DataAccessException(resp.getMessage());
        }
        return ResultPages.toResultPage((List<User>) resp.getResult());
    }

    public ResultPage<User> searchUser(Date begin, Date end) {
        Response resp = invoker.invoke("searchUser",
                new Parameter[]{Parameter.valueOf("begin", begin), Parameter.valueOf("end", end)});
        if(!resp.isSuccess()) {
            throw new DataAccessException(resp.getMessage());
        }
        return ResultPages.toResultPage((List<User>) resp.getResult());
    }

    public void setSessionTimeout(int seconds) {
        // Until this is called the manager has no checker, and idle sessions never expire.
        mgr.setSessionTimeout(seconds);
    }

    public Listener setListener(Listener listener) {
        return mgr.setListener(listener);
    }

    public boolean verifyPassword(String login, String pass) throws UserException {
        Response resp = invoker.invoke("verifyPassword",
                new Parameter[]{
                    Parameter.valueOf("login", login),
                    Parameter.valueOf("pass", pass)
                });
        // Same three-way mapping as checkLoginName: status 1 is a plain mismatch, and any other
        // failure throws.
        if(resp.isSuccess()) {
            return true;
        } else if(1==resp.status) {
            return false;
        } else {
            throw new UserException(resp.getMessage());
        }
    }

}
