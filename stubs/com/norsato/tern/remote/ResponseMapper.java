// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

import com.norsato.tern.Mapped;
import com.norsato.tern.MapperSet;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Variant;
import com.norsato.tern.ext.AbstractMapper;

/** Response 映射. */
public class ResponseMapper extends AbstractMapper<Response> {

	public ResponseMapper(MapperSet mappers) {
		super(Metadata.valueOf("response", 0, new Metaitem[0]));
	}

	public Response fromMapped(Mapped mapped) {
		return new Response(mapped.get("status").getInt(), mapped.get("message").getString(), mapped.get("result").getValue());
	}

	public void toMapped(Response response, Mapped mapped) {
		mapped.put("status", Variant.valueOf(response.status));
		mapped.put("message", Variant.valueOf(response.getMessage()));
		mapped.put("result", Variant.valueOf(response.getResult()));
	}
}
