/*
 * Reads an aggregate XML element into an Aggregator. A type attribute equal to "distinctvalues",
 * in any case, selects distinct-value grouping; a missing or different value selects predicate
 * grouping. In predicate mode each group child adds a predicate named after it, with its text as
 * the expression. In distinct mode each group child sets the group column, so the last one wins.
 * Each column child then adds a destination name, source column and aggregation type.
 */
package com.vellatra.cbinfo.datasource.configuration;

import com.vellatra.cbinfo.datasource.aggregate.Aggregator;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Predicate;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AggregateXmlFactory {
	public static Aggregator createAggregator(Node xmlConfig) throws Exception {
		String type = XMLTools2.getAttribute(xmlConfig, "type");
		int typeInt = Aggregator.TYPE_PREDICATES;
		if (type != null) {
			 if (type.equalsIgnoreCase("distinctvalues"))
				typeInt = Aggregator.TYPE_DISTINCT_VALUES;
		}
	
		Aggregator aggregator = new Aggregator(typeInt);
	
		NodeList groupNL = XMLTools2.getNodeList(xmlConfig, "group");
		 
		for (int i = 0; i < groupNL.getLength(); i++) {
			Node n = groupNL.item(i);
			String groupName = XMLTools2.getAttribute(n, "name");
			String pred = XMLTools2.getNodeValue(n);
			// A group without text gives an empty predicate string rather than null.
			if (pred == null)
				pred = "";
			
			if (typeInt == Aggregator.TYPE_PREDICATES) {
				aggregator.addGroup(groupName, new Predicate(pred));
			}
			else
				aggregator.setGroupColumn(groupName);
		}
		
		NodeList columnNL = XMLTools2.getNodeList(xmlConfig, "column");
				
		for (int i = 0; i < columnNL.getLength(); i++) {
			Node n = columnNL.item(i);
			String destColName = XMLTools2.getAttribute(n, "name");
			String sourceColName = XMLTools2.getAttribute(n, "sourcecolumn");
			String aggregationType = XMLTools2.getAttribute(n, "type");
			aggregator.addColumn(destColName, sourceColName, aggregationType);
		}

		return aggregator;
		
	}
}
