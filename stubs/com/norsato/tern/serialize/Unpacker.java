// Stand-in for the norsato tern framework (not available here): called members only; the hex text format is its own.
package com.norsato.tern.serialize;

import com.norsato.tern.Mapped;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 解包, 格式见 HexSerializer. */
public class Unpacker {

	private final MapperSet m_Mappers;
	private HexUnserializer m_Unserializer;

	private Unpacker(MapperSet mappers) {
		m_Mappers = mappers;
	}

	public static Unpacker getInstance(MapperSet mappers) {
		return new Unpacker(mappers);
	}

	public void begin(HexUnserializer unserializer) {
		m_Unserializer = unserializer;
	}

	public Object get() throws IOException {
		HexUnserializer u = m_Unserializer;
		char type = u.readType();
		switch (type) {
		case 'N': u.readHex(); return null;
		case 'S': return u.readString();
		case 'I': return (int) u.readLong();
		case 'J': return u.readLong();
		case 'F': return Double.longBitsToDouble(u.readLong());
		case 'B': return 0 != u.readLong();
		case 'D': return new Date(u.readLong());
		case 'L': {
			int n = (int) u.readLong();
			List<Object> list = new ArrayList<Object>(n);
			for (int i = 0; i < n; i++)
				list.add(get());
			return list;
		}
		case 'M': {
			Mapped mapped = new Mapped(Metadata.ARRAY);
			for (int n = (int) u.readLong(); n > 0; n--)
				mapped.put((String) get(), Variant.valueOf(get()));
			return mapped;
		}
		case 'O': {
			String name = u.readString();
			AbstractMapper<?> m = m_Mappers.getMapper(name);
			if (null == m) throw new IOException("没有映射器: " + name);
			return m.fromMapped((Mapped) get());
		}
		default:
			throw new IOException("未知类型: " + type);
		}
	}

	public void commit() {
		m_Unserializer = null;
	}
}
