// Stand-in for the norsato tern framework (not available here): called members only, over sqlite-jdbc.
package com.norsato.tern.jdbc;

/** SQL 拼接. */
public class SqlString {

	private final StringBuilder m_Builder;

	public SqlString() {
		m_Builder = new StringBuilder();
	}

	public SqlString(String sql) {
		m_Builder = new StringBuilder(sql);
	}

	public SqlString append(String s) {
		m_Builder.append(s);
		return this;
	}

	public SqlString append(int i) {
		m_Builder.append(i);
		return this;
	}

	public SqlString append(char c) {
		m_Builder.append(c);
		return this;
	}

	/** 单引号加倍. */
	public SqlString appendEscape(String s) {
		m_Builder.append(s.replace("'", "''"));
		return this;
	}

	public void clear() {
		m_Builder.setLength(0);
	}

	public String toString() {
		return m_Builder.toString();
	}
}
