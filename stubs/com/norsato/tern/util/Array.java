// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import com.norsato.tern.index.array.SimpleArray;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 有序数组, 写时复制(读不加锁). */
public class Array<E> {

	private volatile List<E> m_List = Collections.emptyList();

	/** 找到返回位置, 否则返回 -(插入位置)-1. */
	public static <T, K> int binarySearch(List<T> list, ComparatorExt<T, K> cmp, K key) {
		return null == list ? -1 : SimpleArray.binarySearch(list, cmp, key, 0, list.size() - 1);
	}

	public <K> int binarySearch(ComparatorExt<E, K> cmp, K key) {
		return binarySearch(m_List, cmp, key);
	}

	public <K> E getBySort(ComparatorExt<E, K> cmp, K key) {
		List<E> list = m_List;
		int i = binarySearch(list, cmp, key);
		return i < 0 ? null : list.get(i);
	}

	public synchronized void addByCow(int index, E e) {
		List<E> list = new ArrayList<E>(m_List);
		list.add(index, e);
		m_List = list;
	}
}
