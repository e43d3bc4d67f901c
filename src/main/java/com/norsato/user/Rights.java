package com.norsato.user;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 权限管理器.
 */
public class Rights {

	/**
	 * 权限匹配规则.<br/>
	 * 比较名称(忽略大小写), 名称相同时按规则值升序.<br/>
	 */
	public static final Comparator<Right> COMPARATOR = new Comparator<Right>() {
		public final int compare(Right right1, Right right2) {
			// Names compare ignoring case, then rules ascend. Subtracting shorts happens in int
			// and cannot overflow: ALLOW 1 minus DISALLOW 0x80 gives -127, so ALLOW sorts first.
			int cmp = right1.getName().compareToIgnoreCase(right2.getName());
			if (0 == cmp)
				cmp = right1.getRule() - right2.getRule();

			return cmp;
		}
	};

	/**
	 * 生成控制权限.<br/>
	 *
	 * @param name
	 *            权限名字.
	 * @param access
	 *            权限属性.
	 * @return 控制权限.
	 */
	public static Right valueOf(String name, short access) {
		return new SimpleRight(name, access);
	}

	/**
	 * 对于 "Can Fras *; Can Fras Make;" 还原控制权限信息列表.<br/>
	 * 名字与规则以空格分隔, 无规则时为 RULE_NONE.<br/>
	 * 结果按 COMPARATOR 升序排序.<br/>
	 *
	 * @param val
	 *            权限值.
	 * @return 有序的权限列表.
	 */
	public static List<Right> toArray(String val) {
		// Null or empty input gives null, not an empty list.
		if (null == val || 0 == val.length())
			return null;

		String[] strs = val.split("\\;");
		List<Right> rights = new ArrayList<Right>(strs.length);

		for (int i = 0; i < strs.length; ++i) {
			String str = strs[i].trim();
			if (str.length() > 0) {
				// Only a trailing integer after the last space is read as the rule. "Can Fras Make
				// 1" gives name "Can Fras Make" and rule 1, while "Can Fras *" keeps the whole
				// text with RULE_NONE. A value outside short range, such as "99999", makes
				// parseShort throw NumberFormatException.
				int idx = str.lastIndexOf(' ');
				if (-1 != idx && str.substring(idx + 1).matches("-?\\d+"))
					rights.add(valueOf(str.substring(0, idx), Short.parseShort(str.substring(idx + 1))));
				else
					rights.add(valueOf(str, Right.RULE_NONE));
			}
		}

		Collections.sort(rights, COMPARATOR);

		return rights;
	}

	/**
	 * 把权限信息转换为数据库字符串.<br/>
	 * 如 名字 规则;名字 规则;...<br/>
	 *
	 * @param rights
	 *            权限列表.
	 * @return 权限信息.
	 */
	public static String toString(List<Right> rights) {
		// An empty list gives null, the same value toArray gives for empty input.
		if (null == rights || 0 == rights.size())
			return null;

		final StringBuffer sb = new StringBuffer();

		for (int i = 0; i < rights.size(); ++i) {
			if (i > 0)
				sb.append(';');

			Right right = rights.get(i);

			// 保留权力信息.
			sb.append(right.getName()).append(' ').append(right.getRule());
		}

		return sb.toString();
	}

	/**
	 * 获取所有以 "starts" 开头的权限.<br/>
	 *
	 * @param rights
	 *            所有有序的权限列表.
	 * @param starts
	 *            开头权限字符串.
	 * @return 所有以 starts 开头的权限列表.
	 */
	public static List<Right> startsWith(List<Right> rights, String starts) {
		// A null prefix returns the whole list read-only. Otherwise the list must be sorted by
		// name so that matches form one contiguous run.
		if (null == starts)
			return Collections.unmodifiableList(rights);

		int len = rights.size();
		// If the last name sorts below the prefix, nothing can match.
		if (0 == len || rights.get(len - 1).getName().compareTo(starts) < 0)
			return Collections.emptyList();

		int f = 0;
		while (f < len && rights.get(f).getName().compareTo(starts) < 0)
			++f;

		List<Right> list = new ArrayList<Right>();
		while (f < len && rights.get(f).getName().startsWith(starts))

			list.add(rights.get(f++));

		return list;
	}

	/**
	 * 判断是否有该权限.<br/>
	 *
	 * 以 '*' 结尾的权限按前缀匹配, 其中 RULE_DISALLOW 立即生效;<br/>
	 * 其余权限按名字匹配(忽略大小写), 列表需按名字升序排序.<br/>
	 *
	 * @param rights
	 *            权限列表.
	 * @param name
	 *            有效的权限名字.
	 * @return 匹配的权限, 没有匹配则返回 null.
	 */
	public static Right match(List<Right> rights, String name) {
		// rights must not be null. Every name in it must be non-empty, because charAt(length - 1)
		// throws on an empty name.
		if (null == name || 0 == rights.size())
			return null;

		Right wildcard = null;
		int len = rights.size();
		for (int i = 0; i < len; ++i) {
			Right right = rights.get(i);
			String right_name = right.getName();
			if ('*' == right_name.charAt(right_name.length() - 1)) {
				// Wildcard prefixes are case-sensitive: "Can Fras *" covers "Can Fras Make" but
				// not "can fras make".
				if (name.startsWith(right_name.substring(0, right_name.length() - 1))) {
					wildcard = right;
					// A DISALLOW wildcard wins outright. Any other matching wildcard is only
					// remembered, so a later exact entry still takes precedence.
					if (Right.RULE_DISALLOW == wildcard.getRule())
						return wildcard;
				}

				continue;
			}

			int cmp = right_name.compareToIgnoreCase(name);

			if (0 == cmp)
				return right;

			// The list is sorted, so once past the name no exact entry can follow and the last
			// remembered wildcard is the answer.
			if (cmp > 0)
				return wildcard;
		}

		return wildcard;
	}

	/**
	 * 权力.<br/>
	 */
	private static final class SimpleRight implements Right {

		private String name;

		private short rule;

		public SimpleRight(String name, short rule) {
			this.name = name;
			this.rule = rule;
		}

		/**
		 * @see com.norsato.user.Right.getName()
		 */
		public final String getName() {
			return name;
		}

		/**
		 * @see com.norsato.user.Right.getRule()
		 */
		public final short getRule() {
			return rule;
		}
	}

}
