// Stand-in for the norsato tern framework (not available here): called members only, over sqlite-jdbc.
package com.norsato.tern.jdbc;

import com.norsato.tern.exception.DataAccessException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/** 数据源: 一个连接, 重复使用. */
public class DataProvider {

	private final String m_Url;
	private Connection m_Connection;

	public DataProvider(String driver, String url, int connections) {
		try {
			Class.forName(driver);
		} catch (ClassNotFoundException e) {
			throw new DataAccessException(e);
		}
		m_Url = url;
	}

	/** 开始事务(连接不自动提交). */
	public synchronized TemplateJdbc beginTranstacion() {
		try {
			if (null == m_Connection || m_Connection.isClosed()) {
				m_Connection = DriverManager.getConnection(m_Url);
				m_Connection.setAutoCommit(false);
			}
			return new TemplateJdbc(m_Connection);
		} catch (SQLException e) {
			throw new DataAccessException(e);
		}
	}
}
