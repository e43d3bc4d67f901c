// Stand-in for the norsato tern framework (not available here): called members only, over sqlite-jdbc.
package com.norsato.tern.jdbc;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Persistent;
import com.norsato.tern.PersistentListener;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.Variant;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.ext.AbstractMapper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** 表持久化: 表名与字段取自映射器的 Metadata, 键为 UniteId 的序号. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class JdbcPersister<E> implements Persister<E> {

	private final DataProvider m_DataProvider;
	private final AbstractMapper<E> m_Mapper;
	private final String m_KeyColumn;

	public JdbcPersister(DataProvider provider, AbstractMapper<E> mapper, String keyColumn) {
		m_DataProvider = provider;
		m_Mapper = mapper;
		m_KeyColumn = keyColumn;
	}

	public String getName() {
		return m_Mapper.getMetadata().name;
	}

	public DataProvider getDataProvider() {
		return m_DataProvider;
	}

	public E get(String uuid) {
		List<E> list = select(m_KeyColumn + '=' + UniteId.valueOf(uuid).getOrdinal());
		return list.isEmpty() ? null : list.get(0);
	}

	/** 没有积压, 直接写入. */
	public void update(E object) {
		flush(object);
	}

	/** UPDATE, 没有该行则 INSERT. */
	public void flush(E object) {
		if (object instanceof PersistentListener)
			((PersistentListener) object).onBeforePersistence((Persister) this);
		Mapped mapped = new Mapped(m_Mapper.getMetadata());
		m_Mapper.toMapped(object, mapped);
		long key = ((Persistent) object).getPersistenceId().getOrdinal();
		List<String> cols = new ArrayList<String>();
		for (Metaitem item : m_Mapper.getMetadata().items)
			if (!item.name.equals(m_KeyColumn) && mapped.values().containsKey(item.name))
				cols.add(item.name);
		String marks = "?" + ",?".repeat(cols.size());
		TemplateJdbc jdbc = m_DataProvider.beginTranstacion();
		try {
			if (0 == execute(jdbc, "UPDATE " + getName() + " SET " + String.join("=?,", cols) + "=? WHERE " + m_KeyColumn + "=?", cols, mapped, key))
				execute(jdbc, "INSERT INTO " + getName() + "(" + String.join(",", cols) + "," + m_KeyColumn + ") VALUES(" + marks + ")", cols, mapped, key);
			jdbc.commit();
		} catch (SQLException e) {
			jdbc.notifyException(e);
			throw new DataAccessException(e);
		}
		if (object instanceof PersistentListener)
			((PersistentListener) object).onAfterPersistence((Persister) this, UniteId.getUniteId(getName(), key));
	}

	private static int execute(TemplateJdbc jdbc, String sql, List<String> cols, Mapped mapped, long key) throws SQLException {
		try (PreparedStatement ps = jdbc.sqlPrepareStatement(sql)) {
			int i = 0;
			for (String c : cols)
				ps.setObject(++i, mapped.get(c).getValue());
			ps.setLong(++i, key);
			return ps.executeUpdate();
		}
	}

	public <R> ResultPage<R> search(String whereClause) {
		return new ResultPage<R>((List<R>) select(whereClause));
	}

	/** 先读出全部行, 再映射为对象. */
	private List<E> select(String whereClause) {
		List<Mapped> rows = new ArrayList<Mapped>();
		TemplateJdbc jdbc = m_DataProvider.beginTranstacion();
		try {
			ResultSet rs = jdbc.sqlExecuteQuery("SELECT * FROM " + getName() + " WHERE " + whereClause);
			ResultSetMetaData md = rs.getMetaData();
			while (rs.next()) {
				Mapped m = new Mapped(m_Mapper.getMetadata());
				for (int i = 1; i <= md.getColumnCount(); i++)
					m.put(md.getColumnName(i).toLowerCase(), Variant.valueOf(rs.getObject(i)));
				rows.add(m);
			}
			rs.close();
			jdbc.commit();
		} catch (SQLException e) {
			jdbc.notifyException(e);
			throw new DataAccessException(e);
		}
		List<E> list = new ArrayList<E>(rows.size());
		for (Mapped m : rows) {
			E e = m_Mapper.fromMapped(m);
			if (e instanceof PersistentListener)
				((PersistentListener) e).onAfterReflect((Persister) this, ((Persistent) e).getPersistenceId(), getName());
			list.add(e);
		}
		return list;
	}
}
