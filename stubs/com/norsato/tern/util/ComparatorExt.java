// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import java.util.Comparator;

/** 可与键比较的比较器. */
public interface ComparatorExt<T, K> extends Comparator<T> {

	public int compareTo(T object, K key);
}
