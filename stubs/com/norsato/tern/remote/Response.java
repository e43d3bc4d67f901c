// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

/** 调用结果: status 0 成功, -32768 异步待定. */
public class Response {

	public static final int STATUS_ASYNC = -32768;

	public final int status;
	private final String m_Message;
	private final Object m_Result;

	public Response(int status, String message, Object result) {
		this.status = status;
		m_Message = message;
		m_Result = result;
	}

	public boolean isSuccess() {
		return 0 == status;
	}

	public boolean isAsync() {
		return STATUS_ASYNC == status;
	}

	public String getMessage() {
		return m_Message;
	}

	public Object getResult() {
		return m_Result;
	}
}
