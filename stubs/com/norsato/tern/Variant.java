// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

import java.util.Date;

/** 映射值, 空值也是一个 Variant. */
public final class Variant {

	public static final Variant NULL = new Variant(null);

	private final Object m_Value;

	private Variant(Object value) {
		m_Value = value;
	}

	public static Variant valueOf(Object value) {
		return null == value ? NULL : new Variant(value);
	}

	public static Variant valueOf(String value) {
		return valueOf((Object) value);
	}

	public static Variant valueOf(int value) {
		return new Variant(value);
	}

	public static Variant valueOf(Date value) {
		return valueOf((Object) value);
	}

	public Object getValue() {
		return m_Value;
	}

	public String getString() {
		return null == m_Value ? null : m_Value.toString();
	}

	public int getInt() {
		if (m_Value instanceof Number) return ((Number) m_Value).intValue();
		return null == m_Value ? 0 : Integer.parseInt(m_Value.toString());
	}

	public Date getDate() {
		if (m_Value instanceof Number) return new Date(((Number) m_Value).longValue());
		return (Date) m_Value;
	}
}
