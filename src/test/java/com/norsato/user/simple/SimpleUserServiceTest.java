/*
 * Runs SimpleUserService on an SQLite file with the ACL loaded: registration, login, sessions,
 * lookups, searches, stored roles and attributes, and rights from the ACL. Each test starts with
 * alice and abe registered; open() makes another service on the same file so reload checks read
 * the database. After failing calls a separate JDBC connection must still be able to write,
 * showing no transaction was left open.
 */
package com.norsato.user.simple;

import static org.junit.Assert.*;

import com.norsato.tern.ResultPage;
import com.norsato.user.LoginFailed;
import com.norsato.user.RegisterForm;
import com.norsato.user.Right;
import com.norsato.user.Role;
import com.norsato.user.User;
import com.norsato.user.UserExistException;
import com.norsato.user.UserSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SimpleUserService 在 SQLite 文件上; 以及它所用的 ACL 角色与权限. */
public class SimpleUserServiceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String file;
	private SimpleUserService service;
	private User alice;

	@Before
	public void setUp() throws Exception {
		// TemporaryFolder creates the file; the service builds its tables in it.
		file = tmp.newFile("users.db").getPath();
		service = open();
		alice = service.registerUser(new RegisterForm("alice", "pw1", "a@x.cn", "Alice", null));
		// abe is registered without an email.
		service.registerUser(new RegisterForm("abe", "pw2", null, "Abe Smith", null));
	}

	/**
	 * A new instance on the same file, so reads come from the database.
	 */
	private SimpleUserService open() {
		SimpleUserService s = new SimpleUserService(file);
		s.setAcl("acl.xml");
		return s;
	}

	@Test
	public void registerLoginAndReload() throws Exception {
		UserSession session = service.login("alice", "pw1");
		User user = session.getUser();
		assertEquals(alice.getId(), user.getId());
		user.setRoles(Arrays.asList(service.getRole(Role.PROCESSER)));
		user.setAttribute("city", "Hangzhou");
		// flush stores roles and attributes; without it the reopened service would not see them.
		user.flush();
		User back = open().getUser("alice");
		// The PROCESSER role grants user.add.
		assertTrue(back.checkRight("user.add"));
		assertEquals("Hangzhou", back.getAttribute("city"));
	}

	@Test
	public void refusesTakenNameAndWrongPassword() throws Exception {
		assertThrows(UserExistException.class, () -> service.registerUser(new RegisterForm("alice", "x")));
		// Checked after each failure, since a transaction left open would block other writers.
		assertWritable();
		assertThrows(LoginFailed.class, () -> service.login("alice", "bad"));
		assertWritable();
		assertThrows(LoginFailed.class, () -> service.login("nobody", "pw1"));
		assertWritable();
		assertTrue(service.verifyPassword("alice", "pw1"));
		assertFalse(service.verifyPassword("alice", "pw2"));
		assertFalse(service.verifyPassword("nobody", "pw1"));
		// A null login name gives false, not an exception.
		assertFalse(service.verifyPassword(null, "pw1"));
		// True means the name is taken.
		assertTrue(service.checkLoginName("abe"));
		assertFalse(service.checkLoginName("carol"));
	}

	/** 另一连接能写入: 失败的调用没有留下未结束的事务. */
	private void assertWritable() throws SQLException {
		// A second connection to the same file; SQLite would refuse its update while another
		// connection held an unfinished write transaction.
		try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + file)) {
			c.createStatement().executeUpdate("UPDATE user SET mobile='1' WHERE loginnames='abe'");
		}
	}

	@Test
	public void sessions() throws Exception {
		UserSession guest = service.addSession("guest");
		UserSession login = service.login("abe", "pw2");
		assertSame(guest, service.getSession(guest.getId()));
		// A session for a name without an account has no user.
		assertNull(guest.getUser());
		assertNotEquals(guest.getId(), login.getId());
		assertEquals("abe", service.getSession(login.getId()).getUser().getLoginName());
		login.logout();
		assertNull(service.getSession(login.getId()));
		assertSame(guest, service.getSession(guest.getId()));
		// Logging out a null session must not throw.
		service.logout(null);
	}

	@Test
	public void getUserByIdNameAndUniteId() {
		// The unite id here is "user:" + id + ":" + nickname.
		assertEquals("user:1:Alice", alice.getUniteId());
		assertEquals("alice", service.getUser(alice.getId()).getLoginName());
		assertEquals(alice, service.getUser("alice"));
		assertEquals(alice, service.getUser(alice.getUniteId()));
		// 像十六进制的登录名也按名字查, 不当作编号
		assertEquals("abe", service.getUser("abe").getLoginName());
		// Unknown id, unknown name and empty name all give null.
		assertNull(service.getUser(99));
		assertNull(service.getUser("nobody"));
		assertNull(service.getUser(""));
	}

	@Test
	public void searchUserByWordsRoleAndDates() {
		service.getUser("abe").setRoles(Arrays.asList(service.getRole(Role.ADMINSTRATOR)));
		// "ali" matches alice's login name but not abe.
		assertEquals(Arrays.asList("alice"), names(service.searchUser("ali")));
		assertEquals(Arrays.asList("abe"), names(service.searchUser("Smith")));
		// "R:" plus a role id in hex searches by role; "R:f00" matches as a prefix too.
		assertEquals(Arrays.asList("abe"), names(service.searchUser("R:f001")));
		assertEquals(Arrays.asList("abe"), names(service.searchUser("R:f00")));
		// Nobody holds that role, so nothing is found.
		assertEquals(0, service.searchUser("R:8000").getCount());
		long now = System.currentTimeMillis();
		// A window one minute either side of now covers both registrations.
		assertEquals(2, service.searchUser(new Date(now - 60000), new Date(now + 60000)).getCount());
		// A window one to two hours ago holds no one.
		assertEquals(0, service.searchUser(new Date(now - 7200000), new Date(now - 3600000)).getCount());
	}

	@Test
	public void rolesAndAttributesSurviveReload() {
		User abe = service.getUser("abe");
		abe.setRoles(Arrays.asList(service.getRole(Role.INTERNAL), service.getRole(Role.PROCESSER)));
		abe.setAttribute("zip", "310000");
		abe.setAttribute("city", "Hangzhou");
		abe.flush();
		// 改值走 UPDATE, 空值删除该行
		abe.setAttribute("city", "Beijing");
		abe.setAttribute("zip", "");
		abe.flush();
		User back = open().getUser(abe.getId());
		assertEquals(abe.getRoles(), back.getRoles());
		assertEquals("Beijing", back.getAttribute("city"));
		// Setting "" removed the zip row, so it reads back null.
		assertNull(back.getAttribute("zip"));
		// Attributes are per user; alice never had city set.
		assertNull(open().getUser("alice").getAttribute("city"));
	}

	@Test
	public void aclThroughService() {
		// A null name lists all three roles.
		assertEquals(3, service.searchRole(null).getCount());
		assertEquals("processer", service.searchRole("process").next().getName());
		assertEquals("admin", service.getRole(Role.ADMINSTRATOR).getName());
		// An id not in the ACL gives null.
		assertNull(service.getRole(1));
		assertEquals(3, service.getRights("data.").getCount());
		assertEquals(Right.RULE_DISALLOW, service.matchRight("user.lockAll").getRule());
		assertNull(service.matchRight("other"));
		// Unknown and null right names both give null.
		assertNull(service.matchRight(null));

		alice.setRoles(Arrays.asList(service.getRole(Role.PROCESSER)));
		assertTrue(alice.checkRole(Role.PROCESSER));
		assertFalse(alice.checkRole(Role.ADMINSTRATOR));
		assertTrue(alice.checkRight("user.add"));
		assertFalse(alice.checkRight("user.lockAll"));
		// PROCESSER does not grant data.write, and only one "data." right applies to alice.
		assertFalse(alice.checkRight("data.write"));
		assertEquals(1, alice.getRight("data.").size());

		// 装入失败: 已有的 ACL 保留, 新服务为空
		service.setAcl("no-such-acl.xml");
		// The failed load leaves the three roles loaded earlier.
		assertEquals(3, service.searchRole(null).getCount());
		SimpleUserService none = new SimpleUserService(file);
		none.setAcl("no-such-acl.xml");
		// A service whose only load failed has no roles and matches no rights.
		assertEquals(0, none.searchRole(null).getCount());
		assertNull(none.matchRight("user.add"));
	}

	/**
	 * Login names of every user on the page, in page order.
	 */
	private static List<String> names(ResultPage<User> page) {
		List<String> list = new ArrayList<String>();
		while (page.hasNext())
			list.add(page.next().getLoginName());
		return list;
	}
}
