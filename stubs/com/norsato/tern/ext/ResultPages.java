// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;

import java.util.Collections;
import java.util.List;

/** ResultPage 工具. */
public final class ResultPages {

	public static <E> ResultPage<E> toResultPage(List<E> list) {
		return new ResultPage<E>(null == list ? Collections.<E>emptyList() : list);
	}
}
