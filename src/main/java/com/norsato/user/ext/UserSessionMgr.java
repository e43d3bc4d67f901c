/*
 * Keeps live user sessions in memory, keyed by random ids, and expires idle ones. login and
 * addSession register a new session and then let the Listener replace its user; logout and the
 * timer sweep remove sessions, but the Listener's onSessionEnd can refuse, and then the session
 * stays. Idle expiry starts only after setSessionTimeout installs a SessionChecker; creating
 * sessions and sweeping both lock on the session map itself.
 */
package com.norsato.user.ext;

import com.norsato.user.Listener;
import com.norsato.user.User;
import com.norsato.user.UserException;
import com.norsato.user.UserService;
import com.norsato.user.UserSession;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class UserSessionMgr {

    /**
     * A single daemon timer shared by all managers, so it does not keep the JVM alive.
     */
    protected static final Timer _Timer = new Timer("UserSession-Timer", true);

    private static final SecureRandom _Random = new SecureRandom();

    /**
     * Returns 32 lowercase hex digits from 16 random bytes; masking with 0xF drops the sign
     * extension, so the byte -1 gives "ff".
     */
    private static String randomHex() {
        byte[] bytes = new byte[16];
        _Random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16));
            sb.append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }

    protected final Map<String, BaseSession> m_Sessions = new ConcurrentHashMap<String, BaseSession>();
    /**
     * 设置超时时间=seconds,单位：秒
     */
    public synchronized void setSessionTimeout(int seconds) {
        if(seconds<=0) {
            throw new IllegalArgumentException("参数必须大于0");
        }
        if(m_SessionChecker!=null) {
            m_SessionChecker.cancel();
        }
        // Cancels any earlier checker first, so that one sweep runs per manager; the new checker
        // schedules itself in its constructor.
        m_SessionChecker = new SessionChecker(seconds);
    }
    
    protected class SessionChecker extends TimerTask {

        SessionChecker(int seconds) {
            timeout = seconds;
            // Sweeps every fifth of the timeout, but no more often than once a second: 60 seconds
            // gives 12000 ms, and 3 seconds gives 600, which is raised to 1000.
            long delay = (1000L * seconds)/5;
            if(delay<1000)
                delay = 1000;
            _Timer.schedule(this, delay, delay);
        }
        
        private int timeout;
        
        @Override
        public void run() {
            synchronized(m_Sessions) {
                Iterator<BaseSession> ite = m_Sessions.values().iterator();
                BaseSession s;
                while(ite.hasNext()) {
                    // getIdle is compared with the timeout count as it is, so both must be in the
                    // same unit.
                    if((s=ite.next()).getIdle()<timeout)
                        continue;
                    // A Listener that returns false keeps the idle session, and it is offered
                    // again on every sweep.
                    if(m_Listener==null || m_Listener.onSessionEnd(s)) {
                        ite.remove();
                        m_Sessions.remove(s.getId());
                    }
                }
            }
        }

    }
    
    protected SessionChecker m_SessionChecker;
    protected Listener m_Listener;
    
    public synchronized Listener setListener(Listener listener) {
        Listener ol = m_Listener;
        m_Listener = listener;
        return ol;
    }
    
    
    /**
     * Reads without locking; an unknown id gives null, and a null id throws NullPointerException
     * from the ConcurrentHashMap.
     */
    public final UserSession getSession(String sessionId) {
        return m_Sessions.get(sessionId);
    }
    
    public UserSession login(User user, String loginName, UserService userSvr) throws UserException {
        BaseSession s;
        synchronized(m_Sessions) {
            String id;
            // The id is 32 random hex digits plus the current millis in hex, retried while already
            // taken; holding the lock makes the check and the put a single step for other
            // creators.
            do {
                id = Long.toHexString(System.currentTimeMillis());
                id = randomHex()+id;
            } while(m_Sessions.get(id)!=null);
            s = new BaseSession(id, loginName, user, userSvr);
            m_Sessions.put(s.getId(), s);
        }

        // onSessionBegin runs after the session is already visible in the map; a null return keeps
        // the user passed in.
        if(m_Listener!=null) {
            user = m_Listener.onSessionBegin(s);
            if(user!=null)
                s.setUser(user);
        }
        return s;
    }
    
    public UserSession addSession(String loginName, UserService userSvr) throws UserException {
        BaseSession s;
        synchronized(m_Sessions) {
            String id;
            do {
                id = Long.toHexString(System.currentTimeMillis());
                id = randomHex()+id;
            } while(m_Sessions.get(id)!=null);
            s = new BaseSession(id, loginName, null, userSvr);
            m_Sessions.put(s.getId(), s);
        }

        User user;
        if(m_Listener!=null) {
            user = m_Listener.onSessionBegin(s);
            if(user!=null)
                s.setUser(user);
        }
        return s;
    }

    /**
     * The session is removed before onSessionEnd runs and is put back under the same id if the
     * Listener refuses; a null or unknown session does nothing.
     */
    public void logout(UserSession session) {
        if(session==null)
            return;
        BaseSession s;
        if((s=m_Sessions.remove(session.getId()))!=null) {
            if(m_Listener==null || m_Listener.onSessionEnd(s)) {
                // ignore
            } else {
                m_Sessions.put(s.getId(), s);
            }
        }
    }

}
