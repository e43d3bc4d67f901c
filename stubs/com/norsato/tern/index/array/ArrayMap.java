// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.index.array;

import java.util.ArrayList;

/** 按键有序的小映射, 值为 KeyAndValue. */
public class ArrayMap<K, V> {

	public static class KeyAndValue<V> {
		public final String key;
		public V value;

		public KeyAndValue(String key, V value) {
			this.key = key;
			this.value = value;
		}
	}

	private final ArrayList<V> m_List;

	private ArrayMap(int capacity) {
		m_List = new ArrayList<V>(capacity);
	}

	public static <E> ArrayMap<String, KeyAndValue<E>> stringMap(Class<E> type, int capacity) {
		return new ArrayMap<String, KeyAndValue<E>>(capacity);
	}

	private int indexOf(Object key) {
		int lo = 0, hi = m_List.size() - 1;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			int c = ((KeyAndValue<?>) m_List.get(mid)).key.compareTo((String) key);
			if (c < 0) lo = mid + 1;
			else if (c > 0) hi = mid - 1;
			else return mid;
		}
		return -(lo + 1);
	}

	public V get(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : m_List.get(i);
	}

	public V put(K key, V value) {
		int i = indexOf(key);
		if (i >= 0) return m_List.set(i, value);
		m_List.add(-(i + 1), value);
		return null;
	}

	public V remove(Object key) {
		int i = indexOf(key);
		return i < 0 ? null : m_List.remove(i);
	}
}
