// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern;

import java.util.List;

/** 分页结果: 默认一页全部, gotoPage 从 1 起. */
public class ResultPage<E> {

	protected final List<E> m_List;
	protected int m_PageSize = Integer.MAX_VALUE;
	protected int m_Pos;
	protected int m_End;

	public ResultPage(List<E> list) {
		m_List = list;
		m_End = list.size();
	}

	public int getCount() {
		return m_List.size();
	}

	public void setPageSize(int size) {
		m_PageSize = size;
	}

	public void gotoPage(int page) {
		m_Pos = (int) Math.min((long) (page - 1) * m_PageSize, m_List.size());
		m_End = (int) Math.min((long) m_Pos + m_PageSize, m_List.size());
	}

	public boolean hasNext() {
		return m_Pos < m_End;
	}

	public E next() {
		return m_List.get(m_Pos++);
	}
}
