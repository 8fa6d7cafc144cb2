/*
 * Turns the "column" children of a sort-order element into a Sort, adding columns in document
 * order. The first listed column is therefore the first sort key. Returns null when no column
 * children exist, and callers store that null as-is.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.action.Sort;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SortOrderXmlFactory {
	private static final String NAME = "name";
	private static final String NUMERICSTRING = "numericstring";
	private static final String NATSORT = "natsort";
	private static final String DESCENDING = "descending";

	public static Sort getSorter(Node xmlConfigNode) throws Exception{
		NodeList columnsNL = XMLTools2.getNodeList(xmlConfigNode, "column");
		if (columnsNL == null || columnsNL.getLength() <= 0)
			return null;
		Sort sort = new Sort();
		for (int i = 0; i < columnsNL.getLength(); i++) {
			Node c = columnsNL.item(i);
			String name= XMLTools2.getAttribute(c, NAME);
			// Missing attributes default to false, so a column sorts ascending with the plain
			// comparison unless told otherwise. Either numericstring or natsort selects
			// numeric-string ordering. The Sort methods take an ascending flag, hence !descending.
			boolean descending = StringUtil.booleanValue(XMLTools2.getAttribute(c, DESCENDING), false);
			boolean numeric = StringUtil.booleanValue(XMLTools2.getAttribute(c, NUMERICSTRING), false)
					|| StringUtil.booleanValue(XMLTools2.getAttribute(c, NATSORT), false) ;

			if (numeric)
				sort.addColumnNumericString(name, !descending);
			else
				sort.addColumn(name, !descending);
		}
		return sort;
	}

}
