// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

import com.norsato.tern.util.Misc;

/**
 * 全局唯一编号, 文本形式 type:hex[:caption], uuid 为 type:hex.<br/>
 * 不含 ':' 的文本(如登录名)不声明类型与标题, 序号为 0.<br/>
 */
public final class UniteId {

	public static final UniteId _nil = new UniteId(0L, null, null);

	private final long m_Ordinal;
	private final String m_Type;
	private final String m_Caption;

	private UniteId(long ordinal, String type, String caption) {
		m_Ordinal = ordinal;
		m_Type = type;
		m_Caption = caption;
	}

	public static UniteId valueOf(long ordinal, String type, String caption) {
		return new UniteId(ordinal, type, caption);
	}

	public static UniteId valueOf(String text) {
		if (null == text) return _nil;
		int p = text.indexOf(':');
		if (-1 == p) return new UniteId(0L, null, null);
		int e = text.indexOf(':', p + 1);
		String hex = -1 == e ? text.substring(p + 1) : text.substring(p + 1, e);
		long ordinal;
		try {
			ordinal = Long.parseLong(hex, 16);
		} catch (NumberFormatException ex) {
			ordinal = 0L;
		}
		return new UniteId(ordinal, text.substring(0, p), -1 == e ? null : text.substring(e + 1));
	}

	/** Persister.get 所取的编号. */
	public static String getUniteId(long ordinal, String type) {
		return new UniteId(ordinal, type, null).getUuid();
	}

	public static String getUniteId(String type, long ordinal) {
		return getUniteId(ordinal, type);
	}

	public long getOrdinal() {
		return m_Ordinal;
	}

	public int getIntOrdinal() {
		return (int) m_Ordinal;
	}

	public String getUuid() {
		return Misc.toString(m_Type) + ':' + Long.toHexString(m_Ordinal);
	}

	public boolean isDeclareType() {
		return null != m_Type && m_Type.length() > 0;
	}

	public boolean isDeclareCaption() {
		return null != m_Caption && m_Caption.length() > 0;
	}

	public String toString() {
		return isDeclareCaption() ? getUuid() + ':' + m_Caption : getUuid();
	}

	public boolean equals(Object obj) {
		return obj instanceof UniteId && ((UniteId) obj).m_Ordinal == m_Ordinal;
	}

	public int hashCode() {
		return Long.hashCode(m_Ordinal);
	}
}
