package com.vellatra.cbinfo.util;

import java.util.ArrayList;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A NodeList of chosen child nodes. Names are matched without their namespace prefix and with
 * their case, as an XPath step matches them (callers look up "class", "CLASS" and "Class" in turn).
 */
public class CBInfoNodeList implements NodeList {

	private final ArrayList<Node> nodes = new ArrayList<Node>();

	public Node item(int index) {
		return (index >= 0 && index < nodes.size()) ? nodes.get(index) : null;
	}

	public int getLength() {
		return nodes.size();
	}

	public void addChildNodesByName(Node baseNode, String name) {
		name = name.substring(name.indexOf(':') + 1);
		for (Node n = baseNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			String name2 = n.getNodeName();
			if (name2 != null && name2.substring(name2.indexOf(':') + 1).equals(name)) nodes.add(n);
		}
	}

	public void addElementChildNodes(Node baseNode) {
		for (Node n = baseNode.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) nodes.add(n);
		}
	}
}
