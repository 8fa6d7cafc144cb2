/*
 * Holds one route of a distance/time answer: parse reads the pointno and error attributes of a
 * route element, then builds a CalcDistTimeRouteSegment for each segment child element in document
 * order. toString prints the route line followed by one line per segment.
 */
package com.vellatra.cbinfo.util.CBCalc;

import com.vellatra.cbinfo.util.XMLTools2;

import java.util.ArrayList;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalcDistTimeRoute
{
  public int pointno = -1;
  public int error = -1;
  public String indent = null ;
  /**
   * Stays null until parse runs, and toString reads it, so parse must come first.
   */
  public ArrayList routeSegments = null ;
  
  public CalcDistTimeRoute(String toStringIndent)
  {
    indent = toStringIndent;
  }
  public void parse(Node routeNode) throws Exception
  {
    NamedNodeMap attrs = routeNode.getAttributes();
    pointno = Integer.parseInt(attrs.getNamedItem("pointno").getNodeValue());
    // Both attributes are required; a missing one makes getNamedItem return null and the call
    // fails.
    error = Integer.parseInt(attrs.getNamedItem("error").getNodeValue());
    
    // parse the route segments within the route
    routeSegments = new ArrayList();
    // The path is relative to the route element, so only its own segment children are read.
    NodeList routeSegmentsNodeList = XMLTools2.getNodeList(routeNode, "segment");
    int i1 = routeSegmentsNodeList.getLength();
    for (int i=0;i<i1;i++)
    {
      CalcDistTimeRouteSegment s = new CalcDistTimeRouteSegment(indent+"  ");
      s.parse(routeSegmentsNodeList.item(i));
      routeSegments.add(s) ;
    }
    
  }
  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(indent+"CalcDistTimeRoute:"); 
    s.append(" pointno: "+pointno);
    s.append(" error: "+error);
    s.append(" RouteSegments:\n");
    for (int i=0;i<routeSegments.size();i++)
      s.append((CalcDistTimeRouteSegment)routeSegments.get(i)+"\n");
    return s.toString();
  }
}
