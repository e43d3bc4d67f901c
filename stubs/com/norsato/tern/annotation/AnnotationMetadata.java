// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.annotation;

import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

/** 由 @Resource / @ResourceExt 字段生成 Metadata. */
public final class AnnotationMetadata {

	public static Metadata getInstance(Class<?> type, String name) {
		List<Metaitem> items = new ArrayList<Metaitem>();
		for (Field f : getFields(type))
			items.add(Metaitem.valueOf(Metatype.STRING, getName(f)));
		return Metadata.valueOf(name, 0, items.toArray(new Metaitem[items.size()]));
	}

	static List<Field> getFields(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = type; null != c && Object.class != c; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(Resource.class) || f.isAnnotationPresent(ResourceExt.class))
					list.add(f);
		return list;
	}

	/** m_CreateTime -> createTime */
	static String getName(Field f) {
		String n = f.getName();
		if (n.startsWith("m_")) n = n.substring(2);
		return Character.toLowerCase(n.charAt(0)) + n.substring(1);
	}
}
