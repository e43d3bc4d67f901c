/*
 * Gives EL expressions reflective access: calling public no-argument methods, reading public
 * fields, testing types by class name, and escaping text for URLs and JavaScript string literals.
 * Constants looked up by full dotted name are cached in an array sorted by name. Readers search it
 * without locking, while inserts run under its monitor after a fresh binary search.
 */
package com.norsato.web;

import com.norsato.tern.NameItem;
import com.norsato.tern.util.Array;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * 只给EL表达式使用，不支持传参方法
 * </PRE>
 */
public class ElUtil {

	public static final Logger _Logger = LoggerFactory.getLogger(ElUtil.class);

	// 调用无参数方法 obj.property()
	public static Object get(Object obj, String property) {
		if (obj == null) return null;
		try {
			// getMethod finds only public methods, inherited ones included. A missing method or an
			// exception thrown by the invoked method ends in the same IllegalArgumentException.
			Method method = obj.getClass().getMethod(property);
			return method.invoke(obj);
		} catch (Exception ex) {
			throw new IllegalArgumentException(obj.getClass().toString()
					+'.'
					+ property + " 也许不是无参数方法", ex);
		}
	}

	public static Object constant(Class<?> cls, String property) {
		try {
			Field f = cls.getField(property);
			// For a static field the argument passed to get is ignored.
			return f.get(cls);
		} catch (Exception ex) {
			throw new IllegalArgumentException(cls.toString()
					+'.'
					+ property + " 也许不是静态属性", ex);
		}
	}

	/**
	 * 简单实用，避免多次反射检索
	 */
	private static final Array<NameItem> constants = new Array<>();
	/**
	 * Orders NameItem entries by name, and compareTo lets a plain name string serve as the search
	 * key.
	 */
	private static ComparatorExt<NameItem, String> nameComparator = new ComparatorExt<NameItem, String>() {
		// 按名称比较
		@Override
		final public int compare(NameItem objA, NameItem objB) {
			return objA.name.compareTo(objB.name);
		}
		final public int compareTo(NameItem objA, String key) {
			return objA.name.compareTo(key);
		}
	};
	public static Object constant(String name) {
		// A hit skips reflection entirely. Failed lookups are never cached, so they repeat the
		// class loading every time.
		NameItem item = constants.getBySort(nameComparator, name);
		if (item != null) {
			if (_Logger.isDebugEnabled()) _Logger.debug("Hit in _constants: " + name);
			return item.value;
		}
		int lastDot = name.lastIndexOf('.');
		if (-1 == lastDot) throw new IllegalArgumentException("请输入正确的常量名，如“com.norsato.tern.util.Misc.DAY_MILLS”");
		try {
			// Splits at the last dot. For example, com.norsato.tern.util.Misc.DAY_MILLS loads
			// class com.norsato.tern.util.Misc and reads its field DAY_MILLS.
			Class<?> cls = Class.forName(name.substring(0, lastDot));
			Object obj = constant(cls, name.substring(lastDot + 1));
			item = new NameItem(name, obj);
			synchronized (constants) {
				// Searches again under the lock because another thread may have inserted the name
				// meanwhile; a non-negative result inserts nothing. Integer.MIN_VALUE inserts at
				// index 0, and any other negative n inserts at -(n+1), e.g. -3 → index 2.
				lastDot = constants.binarySearch(nameComparator, name);
				if (Integer.MIN_VALUE == lastDot) constants.addByCow(0, item);
				else if (lastDot < 0) constants.addByCow(-(lastDot + 1), item);
				if (_Logger.isDebugEnabled()) _Logger.debug("Put to _constants: " + name);
			}
			return obj;
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException("没能找到类：" + name.substring(0, lastDot), ex);
		}
	}

	public static boolean isInstance(Object obj, String className) {
		Class<?> cls;
		try {
			cls = Class.forName(className);
		} catch (ClassNotFoundException ex) {
			throw new IllegalArgumentException("没能找到类：" + className, ex);
		}
		// Loads the class on every call; a null obj gives false.
		return cls.isInstance(obj);
	}

	public static String encodeUrl(String query) {
		return Misc.encodeUrl(query);
	}

	public static String encodeJs(String text) {
		if (text == null || text.length() == 0) return "";
		int l = text.length();
		// Reserves room for escapes: 16 extra chars for short text, otherwise an eighth of the
		// length, e.g. 80 → 90.
		StringBuilder sb = new StringBuilder(text.length() + (l < 16? 16: l >> 3));
		char ch;
		final char SLASH = '\\', SQUOTE = '\'', DQUOTE = '\"';
		for(int i=0;i<l;i++){
			ch = text.charAt(i);
			if (DQUOTE == ch) sb.append(SLASH).append(DQUOTE);
			else if (SQUOTE == ch) sb.append(SLASH).append(SQUOTE);
			else if ('\n' == ch) sb.append(SLASH).append('n');// \n
			else if ('\r' == ch) sb.append(SLASH).append('r');// \r
			else if (SLASH == ch) sb.append(SLASH).append(SLASH);// \\
			else if ((ch >= 0 && ch < 32) || (ch > '~' && ch < 256)){
				sb.append(SLASH).append('x');// \x
				Misc.toHexFixed((byte) ch , sb);
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}

	///////////////////////////////////////////////////////////
	//// 测试方法
	///////////////////////////////////////////////////////////

	public static void main(String[] args) {
		System.out.println(encodeUrl("This is test/a+b~c!d@e#f$g%h^i&j*k*l(测试"));
		System.out.println(encodeJs("This \\ \"is' test\n哈哈\t\r\1abcd®啊"));
		System.out.println(isInstance("1", "java.lang.String"));

		// Each constant is read twice, so the second read of each exercises the cache.
		System.out.println(constant("com.norsato.tern.util.Misc.TABLE_ALL"));
		Object obj = constant("com.norsato.tern.util.Misc.TABLE_ALL");
		System.out.println(obj);

		System.out.println(constant("com.norsato.tern.util.Misc.TIMEZONE_OFFSET"));
		obj = constant("com.norsato.tern.util.Misc.TIMEZONE_OFFSET");
		System.out.println(obj);

		System.out.println(constant("com.norsato.tern.Metaitem.KEY"));
		obj = constant("com.norsato.tern.Metaitem.KEY");
		System.out.println(obj);

		System.out.println(constant("com.norsato.web.RewriteFilter.ORIGINAL_URI"));
		obj = constant("com.norsato.web.RewriteFilter.ORIGINAL_URI");
		System.out.println(obj);
	}

}
