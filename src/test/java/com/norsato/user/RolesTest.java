/*
 * Loads the three roles of the ACL file, checks their ids and captions, merges their rights into
 * one sorted list, and matches names and prefixes against it. A second test round-trips roles and
 * rights through their semicolon text forms, and a third expects an IOException for a missing
 * file.
 */
package com.norsato.user;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** ACL 文件的角色与权限. */
public class RolesTest {

	@Test
	public void loadsAclAndMatchesRights() throws Exception {
		List<Role> roles = Roles.load("acl.xml");
		assertEquals(3, roles.size());
		assertEquals(Role.INTERNAL, roles.get(0).getId());
		assertEquals(Role.ADMINSTRATOR, roles.get(2).getId());
		assertEquals("后台处理员", roles.get(1).getCaption());
		// Keyword search finds only the second role, the one whose name contains "process".
		assertEquals(Arrays.asList(roles.get(1)), Roles.search(roles, "process"));

		List<Right> rights = Roles.mergeRights(roles);
		// 同名权限合并为一条
		assertEquals(6, rights.size());
		assertEquals(Right.RULE_ALLOW, Rights.match(rights, "user.add").getRule());
		assertEquals(Right.RULE_DISALLOW, Rights.match(rights, "user.lockAll").getRule());
		assertEquals(Right.RULE_NONE, Rights.match(rights, "report").getRule());
		assertNull(Rights.match(rights, "other"));
		// Prefix lookup: three merged rights begin with "data.".
		assertEquals(3, Rights.startsWith(rights, "data.").size());
		// 列表按名字忽略大小写排序: 大写开头的名字也能找到
		assertEquals(Right.RULE_ALLOW, Rights.match(Rights.toArray("B.x 1;a.y 128"), "B.x").getRule());
	}

	@Test
	public void roundTripsTextForms() throws Exception {
		List<Role> roles = Roles.load("acl.xml");
		String text = Roles.toString(roles);
		// Role ids are written in hex, joined by semicolons in list order.
		assertEquals("8000;8001;f001", text);
		assertEquals(roles, Roles.valueOf(text, roles));
		// 未知角色保留编号
		assertEquals(0x9000, Roles.valueOf("9000", roles).get(0).getId());

		List<Right> rights = Rights.toArray("b.x 1;a.y 128;c");
		// The rights are sorted by name and a right with no rule gets 0, so "b.x 1;a.y 128;c"
		// becomes "a.y 128;b.x 1;c 0".
		assertEquals("a.y 128;b.x 1;c 0", Rights.toString(rights));
		assertEquals(rights.size(), Rights.toArray(Rights.toString(rights)).size());
		// 名字中有空格, 分号后有空格
		rights = Rights.toArray("Can Fras *; Can Fras Make 1;");
		// The trailing ";" yields no empty right, and the space after ";" is not kept in the name.
		assertEquals("Can Fras * 0;Can Fras Make 1", Rights.toString(rights));
		assertEquals(Rights.toString(rights), Rights.toString(Rights.toArray(Rights.toString(rights))));
	}

	@Test
	public void missingFileFails() {
		assertThrows(java.io.IOException.class, () -> Roles.load("no-such-acl.xml"));
	}
}
