// Stand-in for the norsato tern framework (not available here): called members only; the hex text format is its own.
package com.norsato.tern.serialize;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** 十六进制文本读入, 格式见 HexSerializer. */
public class HexUnserializer {

	private final InputStream m_In;
	private String m_Text;
	private int m_Pos;

	public HexUnserializer(InputStream in) {
		m_In = in;
	}

	/** 下一项的类型字母. */
	public char readType() throws IOException {
		if (null == m_Text) m_Text = new String(m_In.readAllBytes(), StandardCharsets.US_ASCII);
		if (m_Pos >= m_Text.length()) throw new IOException("没有更多内容");
		return m_Text.charAt(m_Pos++);
	}

	public String readHex() throws IOException {
		int e = m_Text.indexOf(';', m_Pos);
		if (-1 == e) throw new IOException("格式错误: " + m_Pos);
		String hex = m_Text.substring(m_Pos, e);
		m_Pos = e + 1;
		return hex;
	}

	public long readLong() throws IOException {
		return Long.parseUnsignedLong(readHex(), 16);
	}

	public String readString() throws IOException {
		String hex = readHex();
		byte[] bytes = new byte[hex.length() >> 1];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i << 1, (i << 1) + 2), 16);
		return new String(bytes, StandardCharsets.UTF_8);
	}
}
