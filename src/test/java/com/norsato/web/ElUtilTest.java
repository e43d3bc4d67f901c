/*
 * Tests ElUtil: constants resolved by full name and cached, the class-and-field form, errors for
 * bad names, calling a method by name, instance checks by class name, and JavaScript escaping.
 */
package com.norsato.web;

import static org.junit.Assert.*;

import org.junit.Test;

/** ElUtil 的常量 (带缓存), 方法调用, 类型判断与 JS 转义. */
public class ElUtilTest {

	@Test
	public void resolvesConstants() {
		// 装箱的 MAX_VALUE 每次反射都是新对象: 第二次拿到同一个, 说明来自缓存
		Object max = ElUtil.constant("java.lang.Integer.MAX_VALUE");
		Object min = ElUtil.constant("java.lang.Integer.MIN_VALUE");
		assertEquals(Integer.MAX_VALUE, max);
		// The class-and-field form gives a new box, so it does not read the cache.
		assertNotSame(max, ElUtil.constant(Integer.class, "MAX_VALUE"));
		assertSame(max, ElUtil.constant("java.lang.Integer.MAX_VALUE"));
		assertSame(min, ElUtil.constant("java.lang.Integer.MIN_VALUE"));
		// A bare field name, an unknown class and an unknown field each throw
		// IllegalArgumentException.
		for (String name : new String[] { "MAX_VALUE", "no.such.Cls.X", "java.lang.Integer.NONE" }) {
			try {
				ElUtil.constant(name);
				fail(name);
			} catch (IllegalArgumentException expected) {
			}
		}
		// main with no arguments must not throw.
		ElUtil.main(new String[0]);
	}

	@Test
	public void callsChecksAndEscapes() {
		// Calls the named method: "abc".length() is 3.
		assertEquals(3, ElUtil.get("abc", "length"));
		// A null target gives null, not an exception.
		assertNull(ElUtil.get(null, "length"));
		assertTrue(ElUtil.isInstance("1", "java.lang.CharSequence"));
		assertFalse(ElUtil.isInstance(1, "java.lang.String"));
		try {
			ElUtil.isInstance("1", "no.such.Cls");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// Quotes, backslash, newline and CR get backslash escapes, tab and ® become \x09 and \xae,
		// and 中 is kept as is.
		assertEquals("a\\\"b\\'c\\n\\r\\\\\\x09\\xae中", ElUtil.encodeJs("a\"b'c\n\r\\\t®中"));
		// null escapes to the empty string.
		assertEquals("", ElUtil.encodeJs(null));
	}
}
