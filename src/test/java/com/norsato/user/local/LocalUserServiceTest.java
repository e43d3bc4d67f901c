/*
 * Exercises LocalUserService on a DataHub in a temporary folder: registration, lookup, login,
 * password change and recovery, users synced from an old system, searches, and reload from
 * storage. Each test starts with alice registered; open() builds another service on the same hub
 * to see what was persisted. The hub's first argument shows up in the low byte of every user id.
 */
package com.norsato.user.local;

import static org.junit.Assert.*;

import com.norsato.tern.support.DataHub;
import com.norsato.tern.util.Misc;
import com.norsato.user.*;
import com.norsato.user.ext.BaseUser;
import com.norsato.user.ext.SynchroUser;
import com.norsato.user.ext.UserLogin;

import java.nio.charset.StandardCharsets;
import java.util.*;

import org.junit.*;
import org.junit.rules.TemporaryFolder;

/** LocalUserService 在 DataHub 上. */
public class LocalUserServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	DataHub hub;
	LocalUserService lus;
	BaseUser alice;

	@Before
	public void setUp() throws Exception {
		// The 7 passed here is what the low byte of user ids is checked against.
		hub = new DataHub(7, tmp.getRoot().getPath());
		lus = open();
		alice = (BaseUser) lus.registerUser(new RegisterForm("Alice", "pw", "a@x.cn", "Alice Li", null));
	}

	/**
	 * A fresh service over the same hub, so reload tests read stored data instead of cached
	 * objects.
	 */
	LocalUserService open() {
		LocalUserService s = new LocalUserService(hub);
		s.setAcl("acl.xml");
		return s;
	}

	/**
	 * Drains a result page into a list so whole results can be compared.
	 */
	static <E> List<E> all(com.norsato.tern.ResultPage<E> page) {
		List<E> list = new ArrayList<E>();
		while (page.hasNext())
			list.add(page.next());
		return list;
	}

	@Test
	public void registersLogsInAndFinds() throws Exception {
		UserSession s = lus.login("alice", "pw");
		assertSame(alice, s.getUser());
		assertSame(alice, lus.getUser(alice.getId()));
		assertSame(alice, lus.getUser("A@X.cn"));
		assertSame(alice, lus.getUser(alice.getUniteId()));
		assertEquals(Arrays.asList(alice), all(lus.searchUser("Li A@x.cn")));
		assertEquals(7, alice.getId() & 0xFF);
	}

	@Test
	public void takenNameOrEmailAndPasswordChecks() throws Exception {
		// A name differing only in case, a taken email, and a login name equal to an existing
		// email are each refused.
		for (RegisterForm f : new RegisterForm[] { new RegisterForm("ALICE", "x"),
				new RegisterForm("bob", "x", "A@x.cn", "Bob", null), new RegisterForm("a@x.cn", "x") })
			assertThrows(UserExistException.class, () -> lus.registerUser(f));
		// True means the name is taken.
		assertTrue(lus.checkLoginName("alice"));
		assertFalse(lus.checkLoginName("bob"));
		assertSame(alice, lus.login("A@x.cn", "pw").getUser());
		assertThrows(LoginFailed.class, () -> lus.login("alice", "bad"));
		assertThrows(LoginFailed.class, () -> lus.login("nobody", "pw"));
		assertTrue(lus.verifyPassword("alice", "pw"));
		assertFalse(lus.verifyPassword("alice", "bad"));
		assertFalse(lus.verifyPassword("nobody", "pw"));
		// A unite-id-like string for an unknown id gives null.
		assertNull(lus.getUser("user:999"));
	}

	@Test
	public void changesAndRecoversPassword() throws Exception {
		assertThrows(LoginFailed.class, () -> lus.changePassword("alice", "bad", "p2"));
		lus.changePassword("alice", "pw", "p2");
		assertTrue(lus.verifyPassword("alice", "p2"));
		lus.changePassword("alice", "~", "p3");
		assertTrue(lus.verifyPassword("alice", "p3"));
		// 按邮箱取回: 重置第一个登录名的密码, 登录名不变
		String pass = lus.recoverPassword("a@x.cn");
		// Recovery by email resets the password of the first login name, "alice".
		assertSame(alice, lus.login("alice", pass).getUser());
		assertThrows(LoginFailed.class, () -> lus.recoverPassword("nobody"));
		// After recovery the previous password no longer works.
		assertThrows(LoginFailed.class, () -> lus.login("alice", "p3"));
	}

	@Test
	public void oldSystemPasswordRewrittenAndSearches() throws Exception {
		SynchroUser su = new SynchroUser();
		su.id = 0x5507;
		su.name = "Old";
		// The old system stored the MD5 of the password's UTF-16LE bytes.
		su.logins = Arrays.asList(new UserLogin("old", Misc.md5Hash("secret".getBytes(StandardCharsets.UTF_16LE))));
		su.roles = new int[] { Role.PROCESSER };
		su.createTime = new Date(System.currentTimeMillis() - 3 * 86400000L);
		su.lastupdate = su.createTime;
		BaseUser old = lus.updateUser(su);
		assertSame(old, lus.getUser(su.id));
		// 已存用户: 较旧的记录不用
		su.name = "Older";
		// A record with an earlier lastupdate than the stored one is ignored: sync returns false
		// and the name stays "Old".
		su.lastupdate = new Date(su.createTime.getTime() - 1000);
		assertFalse(old.sync(su));
		assertEquals("Old", lus.getUser(su.id).getName());
		assertSame(old, lus.login("old", "secret").getUser());
		// A successful login with the old hash rewrites it as the plain MD5 of the password.
		assertEquals(Misc.md5Hash("secret"), old.getLogin("old").pass);
		// Login still works after the hash was rewritten.
		assertSame(old, lus.login("old", "secret").getUser());

		assertEquals(Arrays.asList(old), all(lus.searchUser(Roles.getKeyword(lus.getRole(Role.PROCESSER)))));
		assertEquals(Arrays.asList(alice), all(lus.searchUser("")));
		Date t = su.createTime;
		// The one-hour window ending at createTime holds only the synced user.
		assertEquals(Arrays.asList(old), all(lus.searchUser(new Date(t.getTime() - 3600000), t)));
		// No user matches both words, so the count is zero.
		assertEquals(0, lus.searchUser("alice old").getCount());
	}

	@Test
	public void reloadsFromStorage() throws Exception {
		alice.setAttribute("k", "v");
		alice.setRoles(Arrays.asList(lus.getRole(Role.ADMINSTRATOR)));
		alice.lockUser();
		// Flushing the hub writes pending changes before a second service reads them.
		hub.getFlusher().flush();
		LocalUserService again = open();
		BaseUser b = again.getUser(alice.getId());
		assertNotSame(alice, b);
		assertEquals(alice.getUniteId(), b.getUniteId());
		assertEquals(Arrays.asList("Alice"), b.getLoginNames());
		assertEquals("v", b.getAttribute("k"));
		assertTrue(b.checkRole(Role.ADMINSTRATOR) && b.checkRight("user.add"));
		assertTrue(b.isLocked());
		// 角色变更后重建索引
		assertEquals(Arrays.asList(b), all(again.searchUser(Roles.getKeywordById(Role.ADMINSTRATOR))));
		b.unlockUser();
		// Unlocking is stored only after flush; the next open() confirms it.
		b.flush();
		assertFalse(open().getUser(alice.getId()).isLocked());
		// The second service keeps returning its cached object.
		assertSame(b, again.getUser("alice"));
		User carol = again.registerUser(new RegisterForm("carol", "pw"));
		assertNotEquals(alice.getId(), carol.getId());
		// A new user on the reopened hub gets a distinct id with the same low byte, 7.
		assertEquals(7, carol.getId() & 0xFF);
	}

	@Test
	public void managesLoginNamesAndSign() throws Exception {
		User bob = lus.registerUser(new RegisterForm("bob", "pw"));
		assertTrue(alice.addLoginName("al2", "p2"));
		assertFalse(bob.addLoginName("al2", "p2"));
		assertSame(alice, lus.login("al2", "p2").getUser());
		assertThrows(LoginFailed.class, () -> alice.changeLoginName("al2", "al3", "bad"));
		assertThrows(UserExistException.class, () -> alice.changeLoginName("al2", "bob", "p2"));
		alice.changeLoginName("al2", "al3", "p2");
		assertNull(lus.getUser("al2"));
		assertSame(alice, lus.login("al3", "p2").getUser());
		assertTrue(alice.removeLoginName("al3"));
		assertFalse(alice.removeLoginName("al3"));
		assertNull(lus.getUser("al3"));

		String pass = Misc.md5Hash("pw");
		// The sign is the MD5 of the stored password hash followed by the extra text:
		// md5(md5("pw") + "x").
		assertEquals(Misc.md5Hash(pass + "x"), alice.genSign("alice", "x"));
		// With null extra text the sign is the MD5 of the hash alone; the email selects the login
		// too.
		assertEquals(Misc.md5Hash(pass), alice.genSign("a@x.cn", null));
		// An unknown login name gives null.
		assertNull(alice.genSign("nobody", null));
	}
}
