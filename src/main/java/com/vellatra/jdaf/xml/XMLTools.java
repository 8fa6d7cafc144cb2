package com.vellatra.jdaf.xml;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * DOM and XPath helpers of the framework.
 */
public class XMLTools {

	/**
	 * Mode of getAttribute(Node, String, int): the attribute must be there.
	 */
	public static final int MUST_EXIST = 0;

	/**
	 * Mode of getAttribute(Node, String, int): a missing attribute gives null.
	 */
	public static final int OPTIONAL = 1;

	private static XPathFactory xPathFactory = null;

	protected XMLTools() {
	}

	/**
	 * XPath objects are not thread safe, so each evaluation gets its own.
	 */
	private static synchronized XPath newXPath() {
		if (xPathFactory == null) {
			xPathFactory = XPathFactory.newInstance();
		}
		return xPathFactory.newXPath();
	}

	/**
	 * @return the nodes the XPath expression selects from doc, or null if doc is null.
	 */
	public static NodeList getNodeList(Document doc, String xpath) throws Exception {
		if (doc == null) {
			return null;
		}
		return (NodeList) newXPath().evaluate(xpath, doc, XPathConstants.NODESET);
	}

	/**
	 * @return the first node the XPath expression selects from baseNode, or null.
	 */
	public static Node getNode(Node baseNode, String xpath) throws Exception {
		if (baseNode == null || xpath == null) {
			return null;
		}
		return (Node) newXPath().evaluate(xpath, baseNode, XPathConstants.NODE);
	}

	public static Node getNode(Document doc, String xpath) throws Exception {
		return getNode((Node) doc, xpath);
	}

	/**
	 * @return the text content of the first node the XPath expression selects ("." gives
	 *         baseNode's own text), or null if it selects none.
	 */
	public static String getNodeValue(Node baseNode, String xpath) throws Exception {
		Node n = getNode(baseNode, xpath);
		return n == null ? null : n.getTextContent();
	}

	public static String getNodeValue(Document doc, String xpath) throws Exception {
		return getNodeValue((Node) doc, xpath);
	}

	/**
	 * @return the value of a required attribute.
	 * @throws Exception if node has no such attribute.
	 */
	public static String getAttribute(Node node, String name) throws Exception {
		return getAttribute(node, name, MUST_EXIST);
	}

	/**
	 * @param mode MUST_EXIST: a missing attribute throws; OPTIONAL: it gives null.
	 */
	public static String getAttribute(Node node, String name, int mode) throws Exception {
		Node attr = (node == null || node.getAttributes() == null) ? null : node.getAttributes().getNamedItem(name);
		if (attr == null) {
			if (mode == OPTIONAL) {
				return null;
			}
			throw new Exception("Attribute '" + name + "' is missing on <" + (node == null ? "null" : node.getNodeName()) + ">");
		}
		return attr.getNodeValue();
	}

	/**
	 * Parses an XML text. External entities are not loaded.
	 */
	public static Document createDomDocument(String xml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	/**
	 * @return a new, empty document.
	 */
	public static Document createDomDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}
}
