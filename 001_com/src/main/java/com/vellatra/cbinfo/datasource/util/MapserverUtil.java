/*
 * Converts mapserver processing options between a datasource context node and a list of strings:
 * one method collects the trimmed, non-blank text of each processing element under the mapserver
 * child, and the other turns such a list back into processing elements.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.util.XMLTools2;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MapserverUtil {
	
	public static Vector getMapserverProcessingOptions(Node datasourceContextNode) throws Exception{
		Vector vec = new Vector();
		Node mapserverNode = XMLTools2.getNode(datasourceContextNode,"mapserver");
		if(mapserverNode != null){
			NodeList nl = XMLTools2.getNodeList(mapserverNode,"processing");
			for(int i = 0; nl != null && i < nl.getLength(); i++){
				Node n = (Node)nl.item(i);
				if(n != null){
					String v = (String)XMLTools2.getNodeValue(n);
					if(v != null && !v.trim().equals("")) vec.add(v.trim());
				}
			}
		}
		return vec;
	}
	
	/**
	 * For ["A", " B "] this returns "<processing>A</processing><processing>B</processing>"; a null
	 * or empty list gives "".
	 */
	public static String getMapserverProcessingOptionXMLString(Vector mapserverProcessingOptions){
		String xml = "";
		for(int i = 0; mapserverProcessingOptions != null && i < mapserverProcessingOptions.size(); i++){xml = xml+"<processing>"+((String)mapserverProcessingOptions.get(i)).trim()+"</processing>";}
		return xml;
	}

}
