// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.annotation;

import com.norsato.tern.Mapped;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/** 按 @Resource / @ResourceExt 字段映射(含 final 字段). */
public class AnnotationMapper<E> extends AbstractMapper<E> {

	private static final ConcurrentHashMap<Class<?>, AnnotationMapper<?>> _Mappers = new ConcurrentHashMap<Class<?>, AnnotationMapper<?>>();

	private final Class<E> m_Type;
	private final List<Field> m_Fields;
	private final Constructor<?> m_Constructor;
	private final Object[] m_Args;

	private AnnotationMapper(Class<E> type) {
		super(AnnotationMetadata.getInstance(type, type.getSimpleName()));
		m_Type = type;
		m_Fields = AnnotationMetadata.getFields(type);
		for (Field f : m_Fields)
			f.setAccessible(true);
		// 无参构造优先, 否则以缺省参数构造再填字段
		Constructor<?> c = type.getDeclaredConstructors()[0];
		for (Constructor<?> x : type.getDeclaredConstructors())
			if (0 == x.getParameterCount()) c = x;
		m_Args = new Object[c.getParameterCount()];
		for (int i = 0; i < m_Args.length; i++)
			if (c.getParameterTypes()[i].isPrimitive()) m_Args[i] = 0;
		c.setAccessible(true);
		m_Constructor = c;
	}

	@SuppressWarnings("unchecked")
	public static <E> AnnotationMapper<E> getInstance(Class<E> type) {
		return (AnnotationMapper<E>) _Mappers.computeIfAbsent(type, AnnotationMapper::new);
	}

	public E fromMapped(Mapped mapped) {
		try {
			E e = m_Type.cast(m_Constructor.newInstance(m_Args));
			for (Field f : m_Fields) {
				Variant v = mapped.get(AnnotationMetadata.getName(f));
				ResourceExt ext = f.getAnnotation(ResourceExt.class);
				if (null != ext) f.set(e, getList(v, getInstance(ext.component())));
				else if (int.class == f.getType()) f.setInt(e, v.getInt());
				else if (Date.class == f.getType()) f.set(e, v.getDate());
				else f.set(e, v.getString());
			}
			return e;
		} catch (ReflectiveOperationException ex) {
			throw new IllegalStateException(ex);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void toMapped(E object, Mapped mapped) {
		try {
			for (Field f : m_Fields) {
				Object v = f.get(object);
				ResourceExt ext = f.getAnnotation(ResourceExt.class);
				if (null != ext && null != v)
					v = toVariant(mapped.createChildMapped(Metadata.ARRAY), (List) v, getInstance(ext.component())).getValue();
				mapped.put(AnnotationMetadata.getName(f), Variant.valueOf(v));
			}
		} catch (IllegalAccessException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
