// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.index.array;

import com.norsato.tern.util.ComparatorExt;

import java.util.ArrayList;
import java.util.List;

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

	/** 按键比较 KeyAndValue. */
	private static final ComparatorExt<Object, Object> _KeyComparator = new ComparatorExt<Object, Object>() {
		public int compare(Object o1, Object o2) {
			return ((KeyAndValue<?>) o1).key.compareTo(((KeyAndValue<?>) o2).key);
		}

		public int compareTo(Object o, Object key) {
			return ((KeyAndValue<?>) o).key.compareTo((String) key);
		}
	};

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private int indexOf(Object key) {
		return SimpleArray.binarySearch((List) m_List, _KeyComparator, key, 0, m_List.size() - 1);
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
