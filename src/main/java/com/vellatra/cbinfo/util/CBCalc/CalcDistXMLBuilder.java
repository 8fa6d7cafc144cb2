/*
 * Builds the text of an XML calcrequest by joining pieces in a fixed order: a header, one
 * frompoint, one topoint per target node, a returnoptions block and the closing tag. Each piece
 * comes from a private helper that returns its own lines ending in newlines, so the helpers only
 * need to be called in this order. The public overloads either fill in default return options or
 * wrap a single target in a list, then pass the work on to the full form.
 */
package com.vellatra.cbinfo.util.CBCalc;

import java.util.ArrayList;

public class CalcDistXMLBuilder {
	/**
	 * The XML declaration names ISO-8859-1, and the message id, database connection and profile
	 * are each written as an attribute value just as they are passed in.
	 */
	private static String getCalcDistXMLRequestHeader(
			String dbName,
			String profile,
			String messageId
		) {
		String req = "";
		req += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
		req += "<calcrequest>\n";
		req += "  <message id=\"" + messageId + "\"/>\n";
		req += "  <database connection=\"" + dbName + "\"/>\n";
		req += "  <calcoptions profile=\"" + profile + "\"/>\n";
		return req;
	}

	/**
	 * isFrom selects the element name, either frompoint or topoint; segment, vertex and position
	 * are read straight from the node's package-private fields.
	 */
	private static String getCalcDistXMLRequestPoint (
			boolean isFrom,
			CalcNode node
		) {
		String req = "";
		if (isFrom) {
			req += "  <frompoint";
		}
		else {
			req += "  <topoint";
		}
		req += " segment=\"" + node.segment;
		req += "\" vertex=\"" + node.vertex;
		req += "\" position=\"" + node.position + "\"/>\n";		
		return req;
	}

	/**
	 * Booleans are written as the text true or false, so the route element gets wkt and srid
	 * attributes plus a true or false body, and isocron gets maxcost plus a true or false body.
	 */
	private static String getCalcDistXMLRequestReturnOpts (
			boolean disttime,
			boolean route,
			boolean routewkt,
			int srid,
			boolean routeDescription,
			boolean isocron,
			int isocronMaxCost
		) {
		String req = "";
		req += "  <returnoptions>\n";
		req += "    <disttime>";
		req += disttime + "</disttime>\n";
		req += "    <route wkt=\"" + routewkt + "\" srid=\"";
		req += srid + "\">" + route + "</route>\n";
		req += "    <routedescription>" + routeDescription + "</routedescription>\n";
		req += "    <isocron maxcost=\"" + isocronMaxCost + "\">";
		req += isocron + "</isocron>\n";
		req += "  </returnoptions>\n";
		return req;
	}

	private static String getCalcDistXMLRequestFooter () {
		String req = "";
		req += "</calcrequest>\n";		
		return req;
	}
	
	/**
	 * Each element of toNodes is cast to CalcNode, so any other element type throws
	 * ClassCastException; an empty list gives a request with a frompoint and no topoint.
	 */
	public static String getCalcDistXMLRequest (
			String dbName,
			String profile,
			String messageId,
			CalcNode fromNode,
			ArrayList toNodes,
			boolean disttime,
			boolean route,
			boolean routewkt,
			int srid,
			boolean routeDescription,
			boolean isocron,
			int isocronMaxCost
			)
	{
		String req = "";
		req += getCalcDistXMLRequestHeader (dbName, profile, messageId);
		req += getCalcDistXMLRequestPoint (true, fromNode);
		for (int i = 0; i < toNodes.size(); i++) {
			req += getCalcDistXMLRequestPoint (false, (CalcNode) toNodes.get(i));
		}
		req += getCalcDistXMLRequestReturnOpts (disttime, route, routewkt, srid, routeDescription, isocron, isocronMaxCost);
		req += getCalcDistXMLRequestFooter ();
		return req;
	}

	public static String getCalcDistXMLRequest (
			String dbName,
			String profile,
			String messageId,
			CalcNode fromNode,
			ArrayList toNodes
	) {
		// The defaults ask only for distance and time, with srid -1 and isocron maxcost 0.
		return getCalcDistXMLRequest(
				dbName,
				profile,
				messageId,
				fromNode,
				toNodes,
				true,
				false,
				false,
				-1,
				false,
				false,
				0
		);
	}

	/**
	 * Unlike the other overloads this one is an instance method, so it needs an object; it puts
	 * the single target into a one-element list.
	 */
	public String getCalcDistXMLRequest (
			String dbName,
			String profile,
			String messageId,
			CalcNode fromNode,
			CalcNode toNode
	) {
		ArrayList toNodes = new ArrayList();
		toNodes.add(toNode);
		return getCalcDistXMLRequest(dbName, profile, messageId, fromNode, toNodes);
	}
}
