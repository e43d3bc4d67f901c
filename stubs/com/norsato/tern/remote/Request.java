// Stand-in for the norsato tern framework (not available here): called members only.
package com.norsato.tern.remote;

/** 调用请求: 方法名与参数. */
public class Request {

	private final String m_Method;
	private final Parameter[] m_Parameters;

	public Request(String method, Parameter[] parameters) {
		m_Method = method;
		m_Parameters = parameters;
	}

	public String getMethod() {
		return m_Method;
	}

	public Parameter[] getParameters() {
		return m_Parameters;
	}

	/** 参数值, 没有返回 null. */
	public Object getParameter(String name) {
		for (Parameter p : m_Parameters)
			if (p.name.equals(name)) return p.value;
		return null;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder(m_Method).append('(');
		for (int i = 0; i < m_Parameters.length; i++)
			sb.append(i > 0 ? "," : "").append(m_Parameters[i].name).append('=').append(m_Parameters[i].value);
		return sb.append(')').toString();
	}
}
