// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.search;

import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.List;

/** 检索结果经持久化器取出对象. */
public final class ResultPageWrap {

	public static <E> ResultPage<E> wrap(IndexResults results, Persister<? extends E> persister) {
		List<E> list = new ArrayList<E>();
		while (results.hasNext()) {
			E e = persister.get(results.next().getKey());
			if (null != e) list.add(e);
		}
		return new ResultPage<E>(list);
	}
}
