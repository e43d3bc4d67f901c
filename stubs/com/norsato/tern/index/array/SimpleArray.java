// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.index.array;

import com.norsato.tern.util.ComparatorExt;

import java.util.ArrayList;
import java.util.List;

/** 简单数组. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class SimpleArray {

	private final ArrayList m_List = new ArrayList();

	public void add(Object o) {
		m_List.add(o);
	}

	public List getList() {
		return m_List;
	}

	/** 在 [from, to] 中查找, 找到返回位置, 否则返回 -(插入位置)-1. */
	public static <T, K> int binarySearch(List<T> list, ComparatorExt<T, K> cmp, K key, int from, int to) {
		int lo = from, hi = to;
		while (lo <= hi) {
			int mid = (lo + hi) >>> 1;
			int c = cmp.compareTo(list.get(mid), key);
			if (c < 0) lo = mid + 1;
			else if (c > 0) hi = mid - 1;
			else return mid;
		}
		return -(lo + 1);
	}
}
