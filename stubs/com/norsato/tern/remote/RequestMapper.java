// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Request 映射: 方法名的键为空串, 其后依次为参数. */
public class RequestMapper extends AbstractMapper<Request> {

	public RequestMapper(MapperSet mappers) {
		super(Metadata.valueOf("request", 0, new Metaitem[0]));
	}

	public Request fromMapped(Mapped mapped) {
		List<Parameter> params = new ArrayList<Parameter>();
		for (Map.Entry<String, Variant> e : mapped.values().entrySet())
			if (e.getKey().length() > 0) params.add(Parameter.valueOf(e.getKey(), e.getValue().getValue()));
		return new Request(mapped.get("").getString(), params.toArray(new Parameter[params.size()]));
	}

	public void toMapped(Request request, Mapped mapped) {
		mapped.put("", Variant.valueOf(request.getMethod()));
		for (Parameter p : request.getParameters())
			mapped.put(p.name, Variant.valueOf(p.value));
	}
}
