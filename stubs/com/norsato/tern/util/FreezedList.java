// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** 不可变列表: 每次修改返回新列表. */
public final class FreezedList {

	public static <E> List<E> freezed(List<E> list) {
		if (null == list || list.isEmpty()) return Collections.emptyList();
		return Collections.unmodifiableList(new ArrayList<E>(list));
	}

	public static <E> List<E> addToFreezed(List<E> list, int index, E e) {
		List<E> l = new ArrayList<E>(list);
		l.add(index, e);
		return Collections.unmodifiableList(l);
	}

	public static <E> List<E> replaceToFreezed(List<E> list, int index, E e) {
		List<E> l = new ArrayList<E>(list);
		l.set(index, e);
		return Collections.unmodifiableList(l);
	}

	public static <E> List<E> removeToFreezed(List<E> list, int index, int count) {
		List<E> l = new ArrayList<E>(list);
		l.subList(index, index + count).clear();
		return Collections.unmodifiableList(l);
	}
}
