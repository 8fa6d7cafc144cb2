/*
 * Builds a GPX document in memory, adding one wpt element per makeGPXNode call. The document is
 * created on the first call, so getGPXDocument returns null until a node has been added.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.util.XMLTools2;
import com.vividsolutions.jts.geom.Coordinate;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GPXUtil{
	private Document gpxDoc = null;
	
	public GPXUtil(){
	}
	
	public void makeGPXNode(Coordinate coord, HashMap children, GPXWayPointType gwtp) throws Exception{
		if(this.gpxDoc != null){
			// Longitude is the coordinate's x and latitude its y.
			String xCoord = ""+coord.x;
			String yCoord = ""+coord.y;
			Element e = gpxDoc.createElement("wpt");
			e.setAttribute("lon",xCoord);
			e.setAttribute("lat",yCoord);
			// Child elements follow the comparator's order rather than the map's iteration order,
			// so name comes before desc.
			Vector v = new Vector(children.keySet());
			Collections.sort(v,gwtp);
			Iterator it = v.iterator();
			while(it.hasNext()){
				String key = it.next().toString();
				Element child = gpxDoc.createElement(key);
				child.appendChild(gpxDoc.createTextNode(children.get(key).toString()));
				e.appendChild(gpxDoc.createTextNode("\n")); //Make document readable
				e.appendChild(child);
			}
			e.appendChild(gpxDoc.createTextNode("\n")); //Make document readable
			gpxDoc.getDocumentElement().appendChild(gpxDoc.createTextNode("\n")); //Make document readable
			gpxDoc.getDocumentElement().appendChild(e);
		}
		else{
			// Once the root exists the recursive call takes the first branch, so it recurses only
			// once.
			this.makeGPXDocument();
			this.makeGPXNode(coord,children,gwtp);
		}

	}
	
	/**
	 * Creates the gpx root with version 1.0, the GPX 1.0 namespace and schema location.
	 */
	private void makeGPXDocument() throws Exception{
		this.gpxDoc = XMLTools2.createDomDocument();
		Element e = this.gpxDoc.createElement("gpx");
		e.setAttribute("version","1.0");
		e.setAttribute("creator","CBkort");
		e.setAttribute("xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
		e.setAttribute("xmlns","http://www.topografix.com/GPX/1/0");
		e.setAttribute("xsi:schemaLocation","http://www.topografix.com/GPX/1/0/gpx.xsd");
		this.gpxDoc.appendChild(e);
	}
	
	public Document getGPXDocument(){
		return gpxDoc;
	}

}
