// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.support;

import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.util.Flusher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/** 内存索引: 每个元素一组词(不分大小写). */
public class MixSearcher implements Searcher {

	/** 每个索引存储一份词表: 同一存储上新建的检索器看得到已有的词. */
	private static final Map<Storage, Map<Long, Set<String>>> _Indexes = Collections.synchronizedMap(new WeakHashMap<Storage, Map<Long, Set<String>>>());

	private final Map<Long, Set<String>> m_Elements;

	public MixSearcher(Flusher flusher, String name, String path, Storage storage) {
		m_Elements = _Indexes.computeIfAbsent(storage, s -> new ConcurrentHashMap<Long, Set<String>>());
	}

	public void updateElement(IndexElement element, List keywords) {
		Set<String> words = ConcurrentHashMap.newKeySet();
		for (Object k : keywords)
			words.add(k.toString().toLowerCase());
		m_Elements.put(element.key, words);
	}

	public IndexResults search(int max, String[] words) {
		return search(Arrays.asList(words), max);
	}

	/** 含有全部词的元素. */
	public IndexResults search(List words, int max) {
		List<String> ws = new ArrayList<String>();
		for (Object w : words)
			ws.add(w.toString().toLowerCase());
		return select(set -> set.containsAll(ws), max);
	}

	/** 含有 from 与 to 之间(含)的词的元素. */
	public IndexResults searchRange(String from, String to, int max) {
		String f = from.toLowerCase(), t = to.toLowerCase();
		return select(set -> set.stream().anyMatch(w -> w.compareTo(f) >= 0 && w.compareTo(t) <= 0), max);
	}

	private IndexResults select(Predicate<Set<String>> test, int max) {
		List<IndexResult> list = new ArrayList<IndexResult>();
		for (Map.Entry<Long, Set<String>> e : m_Elements.entrySet())
			if ((0 == max || list.size() < max) && test.test(e.getValue()))
				list.add(new IndexResult(e.getKey()));
		return new IndexResults(list);
	}
}
