// Stand-in for the norsato tern framework (not available here): called members only; the hex text format is its own.
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** 打包: 值写成十六进制文本, 对象经 MapperSet 的映射器. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Packer {

	private final MapperSet m_Mappers;
	private HexSerializer m_Serializer;

	private Packer(MapperSet mappers) {
		m_Mappers = mappers;
	}

	public static Packer getInstance(MapperSet mappers) {
		return new Packer(mappers);
	}

	public void begin(HexSerializer serializer) {
		m_Serializer = serializer;
	}

	public void push(Object v) {
		HexSerializer s = m_Serializer;
		if (null == v) s.write('N', "");
		else if (v instanceof String) s.writeString('S', (String) v);
		else if (v instanceof Integer) s.write('I', (Integer) v & 0xFFFFFFFFL);
		else if (v instanceof Long) s.write('J', (Long) v);
		else if (v instanceof Double) s.write('F', Double.doubleToLongBits((Double) v));
		else if (v instanceof Boolean) s.write('B', (Boolean) v ? 1 : 0);
		else if (v instanceof Date) s.write('D', ((Date) v).getTime());
		else if (v instanceof List) {
			s.write('L', ((List) v).size());
			for (Object o : (List) v)
				push(o);
		} else if (v instanceof Mapped) {
			Map<String, Variant> values = ((Mapped) v).values();
			s.write('M', values.size());
			for (Map.Entry<String, Variant> e : values.entrySet()) {
				push(e.getKey());
				push(e.getValue().getValue());
			}
		} else {
			AbstractMapper m = m_Mappers.getMapper(v.getClass().getName());
			if (null == m) throw new IllegalArgumentException("没有映射器: " + v.getClass().getName());
			s.writeString('O', v.getClass().getName());
			Mapped mapped = new Mapped(m.getMetadata());
			m.toMapped(v, mapped);
			push(mapped);
		}
	}

	public void commit() throws IOException {
		m_Serializer.flush();
	}
}
