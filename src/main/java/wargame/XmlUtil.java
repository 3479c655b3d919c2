/*
 * Parses a reply string into a DOM Document and walks only the direct children of an element,
 * matching them by tag name. findChild and getChildText build on findChildren and take the first
 * match in document order; getChildInt parses that text as a decimal int.
 */
package wargame;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * DOM helpers for the high-score server's replies. Only parseXml throws checked exceptions; a
 * missing child gives null (findChild, getChildText) or a NumberFormatException (getChildInt).
 */
public final class XmlUtil {

	private XmlUtil() {
	}

	/**
	 * A new factory with default settings is made on each call; malformed XML surfaces as the
	 * parser's exception.
	 */
	public static Document parseXml(final String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml)));
	}

	public static List<Element> findChildren(final String tag, final Element parent) {
		final List<Element> children = new ArrayList<Element>();
		// Skips text, comment and other non-element nodes, and never goes down into grandchildren.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	public static Element findChild(final String tag, final Element parent) {
		final List<Element> children = findChildren(tag, parent);
		return children.isEmpty() ? null : children.get(0);
	}

	public static String getChildText(final String tag, final Element parent) {
		final Element child = findChild(tag, parent);
		// getTextContent joins the text of all descendants, so nested markup is flattened into one
		// string.
		return child == null ? null : child.getTextContent();
	}

	public static int getChildInt(final String tag, final Element parent) {
		// A missing child becomes the text null through String.valueOf, which parseInt rejects.
		// Surrounding whitespace is trimmed first, so " 42 " gives 42.
		return Integer.parseInt(String.valueOf(getChildText(tag, parent)).trim());
	}
}
