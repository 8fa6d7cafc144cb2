/*
 * Holds one segment of a route: parse scans every attribute of a segment element and copies those
 * whose names match known fields, ignoring case, and toString prints them all on one line. Unlike
 * the point parser it demands no attribute, so any field missing from the element keeps its -1 or
 * null default.
 */
package com.vellatra.cbinfo.util.CBCalc;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CalcDistTimeRouteSegment
{
	public int segid = -1;
  public float frompos = -1;
  public float topos = -1;
  public float distance = -1;
  public float time = -1;
  public float price = -1;
  public String vejnavn = null;
  public String wkt = null;
  /**
   * Prefix for toString only; CalcDistTimeRoute passes its own indent plus two spaces.
   */
  String indent = null;
  public CalcDistTimeRouteSegment(String toStringIndent)
  {
    indent = toStringIndent;
  }
  public void parse(Node segmentNode) throws TransformerException
  {
    NamedNodeMap attrs = segmentNode.getAttributes();
    
    // iterate over all attributes and pick the known ones by name
    int i1 = attrs.getLength();
    // Looping over the attributes present, rather than asking for each name, is what lets absent
    // attributes keep their defaults and unknown ones be skipped.
    for (int i=0;i<i1;i++)
    {
      Node n = attrs.item(i) ;
      String name = n.getNodeName();
      // equalsIgnoreCase makes "SEGID" and "segid" both match; if a name occurs twice in different
      // case, the later attribute wins.
      if (name.equalsIgnoreCase("segid"))
        segid = Integer.parseInt(n.getNodeValue());
      else if (name.equalsIgnoreCase("frompos"))
        frompos = Float.parseFloat(n.getNodeValue());
      else if (name.equalsIgnoreCase("topos"))
        topos = Float.parseFloat(n.getNodeValue());
      else if (name.equalsIgnoreCase("distance"))
        distance = Float.parseFloat(n.getNodeValue());
      else if (name.equalsIgnoreCase("time"))
        time = Float.parseFloat(n.getNodeValue());
      else if (name.equalsIgnoreCase("price"))
        price = Float.parseFloat(n.getNodeValue());
      else if (name.equalsIgnoreCase("vejnavn"))
      {
        // vejnavn and wkt are kept as raw strings with no parsing.
        vejnavn = n.getNodeValue();
      }
      else if (name.equalsIgnoreCase("wkt"))
        wkt = n.getNodeValue();
    }
  }
  
  @Override
  public String toString()
	{
	  StringBuffer s = new StringBuffer();
	  s.append(indent+"CalcDistTimeRouteSegment:"); 
	  s.append(" segid: "+segid); 
	  s.append(" frompos: "+frompos); 
	  s.append(" topos: "+topos); 
	  s.append(" distance: "+distance);
	  s.append(" time: "+time);
	  s.append(" price: "+price);
	  s.append(" vejnavn: "+vejnavn);
	  s.append(" wkt: "+wkt);
	  return s.toString();
	}
}
