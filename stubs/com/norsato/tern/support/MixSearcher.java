// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.support;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.search.IndexElement;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.Searcher;
import com.norsato.tern.storage.Entity;
import com.norsato.tern.storage.EntityKey;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.util.Flusher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** 索引存于所给的索引存储: 每个元素一个实体, 其数据以词(小写, 按 IndexKeywords.split 分开)为键. */
public class MixSearcher implements Searcher {

	private final Storage m_Storage;

	public MixSearcher(Flusher flusher, String name, String path, Storage storage) {
		m_Storage = storage;
	}

	public void updateElement(IndexElement element, List keywords) {
		Mapped words = new Mapped(Metadata.ARRAY);
		for (Object k : keywords)
			for (String w : IndexKeywords.split(k.toString().toLowerCase()))
				words.put(w, Variant.NULL);
		Entity e = m_Storage.getEntity(EntityKey.valueOf(m_Storage.getNamespace(), Long.toHexString(element.key)), Storage.MODE_CREATE);
		e.setData(words);
		e.flush();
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
		for (String key : m_Storage.keys())
			if ((0 == max || list.size() < max) && test.test(m_Storage.getEntity(key).getData().values().keySet()))
				list.add(new IndexResult(Long.parseLong(key, 16)));
		return new IndexResults(list);
	}
}
