/*
 * Checks that a UserWrap subclass passes each call through to the wrapped user: changes made via
 * the wrapper show on the user, and a login name added through it works with the service.
 */
package com.norsato.user.ext;

import static org.junit.Assert.*;

import com.norsato.tern.support.DataHub;
import com.norsato.user.RegisterForm;
import com.norsato.user.User;
import com.norsato.user.local.LocalUserService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** 调用方的 UserWrap 子类把调用交给所包的用户. */
public class UserWrapTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void wrapperChangesTheWrappedUser() throws Exception {
		LocalUserService service = new LocalUserService(new DataHub(1, tmp.getRoot().getPath()));
		User user = service.registerUser(new RegisterForm("carol", "pw"));
		// An empty anonymous subclass is enough; all behaviour comes from UserWrap.
		User wrap = new UserWrap(user) {};
		wrap.setNickname("cc");
		wrap.setAttribute("city", "Hangzhou");
		assertTrue(wrap.addLoginName("carol2", "pw2"));
		assertEquals("cc", user.getNickname());
		assertEquals("Hangzhou", user.getAttribute("city"));
		assertEquals(user.getLoginNames(), wrap.getLoginNames());
		assertEquals(user.getUniteId(), wrap.getUniteId());
		// The login name added through the wrapper is known to the service with its own password.
		assertTrue(service.verifyPassword("carol2", "pw2"));
	}
}
