// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.search;

import com.norsato.tern.ResultPage;

import java.util.List;

/** 检索结果. */
public class IndexResults extends ResultPage<IndexResult> {

	public IndexResults(List<IndexResult> list) {
		super(list);
	}
}
