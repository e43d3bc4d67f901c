// Stand-in for the norsato tern framework (not available here): called members only; the hex text format is its own.
package com.norsato.tern.serialize;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * 十六进制文本写出: 每项为 类型字母 + 十六进制内容 + ';'.<br/>
 * N 空, S 字符串(UTF-8), I int, J long, F double, B 布尔, D 日期(毫秒), L 列表(个数), M 映射(个数), O 对象(类名, 后跟 M).<br/>
 */
public class HexSerializer {

	private final OutputStream m_Out;
	private final StringBuilder m_Buffer = new StringBuilder();

	public HexSerializer(OutputStream out) {
		m_Out = out;
	}

	public void write(char type, String hex) {
		m_Buffer.append(type).append(hex).append(';');
	}

	public void write(char type, long value) {
		write(type, Long.toHexString(value));
	}

	public void writeString(char type, String s) {
		StringBuilder sb = new StringBuilder();
		for (byte b : s.getBytes(StandardCharsets.UTF_8))
			sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
		write(type, sb.toString());
	}

	public void flush() throws IOException {
		m_Out.write(m_Buffer.toString().getBytes(StandardCharsets.US_ASCII));
		m_Buffer.setLength(0);
		m_Out.flush();
	}
}
