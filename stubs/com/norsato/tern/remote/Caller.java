// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

import java.io.IOException;

/** 调用者: 接收结果. */
public interface Caller {

	public boolean onResult(Response response, Request request);

	/** 等待异步结果. */
	public void waitResult() throws IOException;
}
