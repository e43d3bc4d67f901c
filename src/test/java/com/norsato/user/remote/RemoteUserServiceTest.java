/*
 * Runs RemoteUserService against a stub user centre backed by a LocalUserService with the ACL
 * loaded, checking that calls, roles and rights reach the local service and that answers come back
 * as objects. A second part checks how failing answers map to exceptions, including a caller whose
 * every answer is an error.
 */
package com.norsato.user.remote;

import static org.junit.Assert.*;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.remote.Response;
import com.norsato.tern.support.DataHub;
import com.norsato.user.RegisterForm;
import com.norsato.user.Right;
import com.norsato.user.Role;
import com.norsato.user.User;
import com.norsato.user.UserException;
import com.norsato.user.UserSession;
import com.norsato.user.local.LocalUserService;

import java.util.Arrays;
import java.util.Date;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** RemoteUserService 经替身用户中心. */
public class RemoteUserServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private RemoteUserService rus;

	@Before
	public void setUp() {
		LocalUserService local = new LocalUserService(new DataHub(1, tmp.getRoot().getPath()));
		local.setAcl("acl.xml");
		StubUserCentre centre = new StubUserCentre(local);
		// The stub serves as the caller and supplies the cache passed in.
		rus = new RemoteUserService(centre, centre.newCache());
	}

	@Test
	public void registersLogsInAndChecksRemoteRights() throws Exception {
		User u = rus.registerUser(new RegisterForm("alice", "pw1", "alice@x.cn", "Alice", null));
		UserSession s = rus.login("alice@x.cn", "pw1");
		// The session holds the same user object that registration returned.
		assertSame(u, s.getUser());
		assertSame(s, rus.getSession(s.getId()));
		assertEquals(u.getUniteId(), rus.getUser(u.getId()).getUniteId());

		u.setRoles(Arrays.asList(rus.getRole(Role.INTERNAL), rus.getRole(0x8001)));
		// The merged rights of the two roles allow data.write but forbid user.lockAll.
		assertTrue(u.checkRight("data.write"));
		assertFalse(u.checkRight("user.lockAll"));
		assertEquals(Right.RULE_DISALLOW, rus.matchRight("user.lockAll").getRule());
		assertEquals(3, rus.getRights("data.").getCount());
		assertEquals(1, rus.searchRole("process").getCount());

		ResultPage<User> found = rus.searchUser("Alice");
		assertEquals(1, found.getCount());
		// The search hands back the cached user object, not a copy.
		assertSame(u, found.next());
		assertEquals(1, rus.searchUser(new Date(System.currentTimeMillis() - 3600000), new Date()).getCount());
		rus.logout(s);
		assertNull(rus.getSession(s.getId()));
	}

	@Test
	public void failingAnswersBecomeExceptions() throws Exception {
		rus.registerUser(new RegisterForm("bob", "pw"));
		// A wrong password and a taken name come back as UserException.
		assertThrows(UserException.class, () -> rus.login("bob", "bad"));
		assertThrows(UserException.class, () -> rus.registerUser(new RegisterForm("bob", "x")));
		// 普通的 "否" 是 status 1, 不是异常
		assertTrue(rus.checkLoginName("bob"));
		assertFalse(rus.checkLoginName("nobody"));
		assertFalse(rus.verifyPassword("bob", "bad"));

		rus.changePassword("bob", "pw", "pw2");
		// After the change the old password is refused.
		assertThrows(UserException.class, () -> rus.changePassword("bob", "pw", "x"));
		// The recovered password is the new one, so verifying with it succeeds.
		assertTrue(rus.verifyPassword("bob", rus.recoverPassword("bob")));
		assertThrows(UserException.class, () -> rus.recoverPassword("nobody"));

		// Every call on this service gets status -1 with message "down", and it has no cache.
		RemoteUserService down = new RemoteUserService((m, ps) -> new Response(-1, "down", null), null);
		// Lookups and searches not declared to throw UserException report a failed call as
		// DataAccessException.
		assertThrows(DataAccessException.class, () -> down.getRole(Role.INTERNAL));
		assertThrows(DataAccessException.class, () -> down.searchUser("x"));
		// Methods that declare UserException report the same failure as UserException.
		assertThrows(UserException.class, () -> down.checkLoginName("bob"));
	}
}
