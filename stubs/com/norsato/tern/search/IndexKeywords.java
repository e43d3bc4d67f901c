// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.search;

import java.util.ArrayList;
import java.util.List;

/** 索引词与权重. */
public final class IndexKeywords {

	public final String word;
	public final int weight;

	private IndexKeywords(String word, int weight) {
		this.word = word;
		this.weight = weight;
	}

	public static IndexKeywords newKeyword(String word, int weight) {
		return new IndexKeywords(word, weight);
	}

	/** 按空白分词. */
	public static List<String> split(String text) {
		List<String> list = new ArrayList<String>();
		for (String s : text.trim().split("\\s+"))
			if (s.length() > 0) list.add(s);
		return list;
	}

	public String toString() {
		return word;
	}
}
