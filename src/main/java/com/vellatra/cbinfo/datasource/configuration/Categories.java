/*
 * Stores category names in lower case, optionally seeded from a defaults set and filled from the
 * category child elements of an XML node. add skips null and lowercases, and contains lowercases
 * its argument, so lookups ignore case.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.util.XMLTools2;

import java.util.HashSet;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Categories extends HashSet {
	private static final String CATEGORY = "category";

	public Categories() throws Exception {
	}

	public Categories(Node config) throws Exception {
		parse(config);
	}

	public Categories(Node config, Categories defaults) throws Exception {
		super(defaults);
		parse(config);
	}

	public Categories(Categories defaults) throws Exception {
		super(defaults);
	}

	public void add(String category) {
		if (category != null)
			super.add(category.toLowerCase());

	}

	public boolean contains(String s) {
		return super.contains(s.toLowerCase());

	}

	private void parse(Node config) throws Exception {
		if (config != null) {
			NodeList nl = XMLTools2.getNodeList(config, CATEGORY);
			// A null node list ends the loop without adding anything.
			for (int i = 0; nl != null && i < nl.getLength(); i++) {
				Node n = nl.item(i);
				String category = XMLTools2.getNodeValue(n);
				add(category);
			}
		}

	}

}
