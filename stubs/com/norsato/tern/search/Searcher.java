// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.search;

import java.util.List;

/** 检索器. */
public interface Searcher {

	/** 替换该元素的词. */
	public void updateElement(IndexElement element, List keywords);

	public IndexResults search(int max, String[] words);

	public IndexResults search(List words, int max);

	public IndexResults searchRange(String from, String to, int max);
}
