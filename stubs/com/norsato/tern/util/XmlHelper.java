// Stand-in for the norsato tern framework (not available here): called members only, in memory.
package com.norsato.tern.util;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** XML 读取(JDK DOM). */
public class XmlHelper {

	private Document m_Document;

	/** 读取失败返回 null. */
	public Document load(InputStream is) {
		try {
			m_Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
		} catch (Exception e) {
			m_Document = null;
		}
		return m_Document;
	}

	/** 从根元素起按 a/b/c 选取元素, 第一段为根元素名. */
	public Node selectChildElement(String path) {
		String[] names = path.split("/");
		Element e = m_Document.getDocumentElement();
		if (!e.getNodeName().equals(names[0])) return null;
		for (int i = 1; i < names.length && null != e; i++) {
			Node n = e.getFirstChild();
			while (null != n && !(Node.ELEMENT_NODE == n.getNodeType() && n.getNodeName().equals(names[i])))
				n = n.getNextSibling();
			e = (Element) n;
		}
		return e;
	}

	public static String getAttributText(Node node, String name) {
		Node a = node.getAttributes().getNamedItem(name);
		return null == a ? null : a.getNodeValue();
	}
}
