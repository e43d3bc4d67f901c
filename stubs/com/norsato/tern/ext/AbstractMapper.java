// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.ext;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 对象与映射数据的转换. */
public abstract class AbstractMapper<T> {

	protected static Logger _Logger = LoggerFactory.getLogger(AbstractMapper.class);

	protected final Metadata m_Metadata;

	protected AbstractMapper(Metadata metadata) {
		m_Metadata = metadata;
	}

	public Metadata getMetadata() {
		return m_Metadata;
	}

	public abstract T fromMapped(Mapped mapped);

	public abstract void toMapped(T object, Mapped mapped);

	/** ARRAY 映射值还原为列表. */
	protected <E> List<E> getList(Variant value, AbstractMapper<E> mapper) {
		if (!(value.getValue() instanceof Mapped)) return Collections.emptyList();
		List<E> list = new ArrayList<E>();
		for (Variant v : ((Mapped) value.getValue()).values().values())
			list.add(mapper.fromMapped((Mapped) v.getValue()));
		return list;
	}

	/** 列表放入 ARRAY 映射. */
	protected <E> Variant toVariant(Mapped array, List<E> list, AbstractMapper<E> mapper) {
		for (E e : list) {
			Mapped child = array.createChildMapped(mapper.getMetadata());
			mapper.toMapped(e, child);
			array.put(String.valueOf(array.values().size()), Variant.valueOf(child));
		}
		return Variant.valueOf(array);
	}
}
