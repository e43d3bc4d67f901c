// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import java.io.Flushable;
import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/** 刷存处理器: 写入交给它的持久化器所积压的数据. */
public class Flusher {

	protected final CopyOnWriteArrayList<Flushable> m_Flushables = new CopyOnWriteArrayList<Flushable>();

	public void add(Flushable f) {
		m_Flushables.addIfAbsent(f);
	}

	public void flush() {
		for (Flushable f : m_Flushables) {
			try {
				f.flush();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
