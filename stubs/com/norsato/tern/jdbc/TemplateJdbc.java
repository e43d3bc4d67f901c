// Stand-in for the norsato tern framework (not available here): called members only, over sqlite-jdbc.
package com.norsato.tern.jdbc;

import com.norsato.tern.exception.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** 一次事务中的 SQL 操作. */
public class TemplateJdbc {

	private final Connection m_Connection;

	TemplateJdbc(Connection connection) {
		m_Connection = connection;
	}

	/** 关闭结果集时一并关闭语句. */
	public ResultSet sqlExecuteQuery(String sql) throws SQLException {
		Statement st = m_Connection.createStatement();
		st.closeOnCompletion();
		return st.executeQuery(sql);
	}

	public int sqlExecuteUpdate(String sql) throws SQLException {
		try (Statement st = m_Connection.createStatement()) {
			return st.executeUpdate(sql);
		}
	}

	public PreparedStatement sqlPrepareStatement(String sql) throws SQLException {
		return m_Connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
	}

	public void commit() {
		try {
			m_Connection.commit();
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	public void rollback() {
		try {
			m_Connection.rollback();
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}

	/** 出错时回滚. */
	public void notifyException(SQLException e) {
		try {
			m_Connection.rollback();
		} catch (SQLException ex) {
			e.addSuppressed(ex);
		}
	}
}
