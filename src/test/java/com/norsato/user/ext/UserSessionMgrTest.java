/*
 * Runs LocalUserService with a listener that swaps bob's sessions to alice's user and vetoes the
 * end of any session holding a "keep" attribute. One test drives sessions through login,
 * addSession and logout; the other lets the service's timeout sweep remove backdated sessions. The
 * shared ended list records each session the listener was asked to end, including vetoed ones.
 */
package com.norsato.user.ext;

import static org.junit.Assert.*;

import com.norsato.tern.support.DataHub;
import com.norsato.user.*;
import com.norsato.user.local.LocalUserService;

import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** LocalUserService 的会话, 监听器与超时. */
public class UserSessionMgrTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	LocalUserService lus;
	User alice, bob;
	/**
	 * Filled by onSessionEnd in call order.
	 */
	final List<String> ended = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		lus = new LocalUserService(new DataHub(1, tmp.getRoot().getPath()));
		alice = lus.registerUser(new RegisterForm("alice", "pw"));
		bob = lus.registerUser(new RegisterForm("bob", "pw"));
		// bob 的会话换成 alice; 带 keep 属性的会话不结束
		lus.setListener(new Listener() {
			// A non-null return becomes the session's user; null leaves it as the service set it.
			public User onSessionBegin(UserSession s) {
				return "bob".equals(s.getLoginName()) ? alice : null;
			}

			public boolean onSessionEnd(UserSession s) {
				ended.add(s.getLoginName());
				return null == s.getAttribute("keep");
			}
		});
	}

	@Test
	public void listenerSeesSessionsAndMayVetoEnd() throws Exception {
		UserSession a = lus.login("alice", "pw"), b = lus.login("bob", "pw");
		assertSame(alice, a.getUser());
		assertSame(alice, b.getUser());
		assertSame(alice, lus.addSession("bob").getUser());
		// A name with no account gives a session without a user.
		assertNull(lus.addSession("guest").getUser());

		a.setAttribute("keep", 1);
		assertEquals(1, a.getAttribute("keep"));
		a.logout();
		// The first logout was vetoed, so the session is still registered.
		assertSame(a, lus.getSession(a.getId()));
		a.setAttribute("keep", null);
		assertNull(a.getAttribute("keep"));
		a.logout();
		assertNull(lus.getSession(a.getId()));
		// Both logouts reached the listener, the vetoed one as well, hence "alice" twice.
		assertEquals(Arrays.asList("alice", "alice"), ended);
	}

	@Test
	public void timeoutEndsIdleSessions() throws Exception {
		lus.setSessionTimeout(5); // 每秒检查一次
		BaseSession idle = (BaseSession) lus.login("alice", "pw"), kept = (BaseSession) lus.login("alice", "pw");
		UserSession live = lus.login("bob", "pw");
		// Moving the last activity back ten seconds puts both sessions past the five-unit timeout
		// without waiting.
		idle.m_LastLive -= 10000;
		kept.m_LastLive -= 10000;
		kept.setAttribute("keep", true);
		// Polls at most 30 times, 100 ms apart, so about three seconds for the sweep to run.
		for (int i = 0; i < 30 && null != lus.getSession(idle.getId()); i++)
			Thread.sleep(100);
		assertNull(lus.getSession(idle.getId()));
		// The listener vetoes the end of the session carrying "keep", so the sweep leaves it.
		assertSame(kept, lus.getSession(kept.getId()));
		assertSame(live, lus.getSession(live.getId()));
	}
}
