/*
 * Parses a calcresult answer Document into a message id, an error code and text, and lists of
 * CalcDistTimeResultPoint and CalcDistTimeRoute objects. parse reads the status first and only
 * walks the point and route elements when the error code is 0, handing each element to the child
 * class's own parse. toString prints the header and then each child, whose indent is two spaces
 * deeper than this one.
 */
package com.vellatra.cbinfo.util.CBCalc;

import com.vellatra.cbinfo.util.XMLTools2;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalcDistTimeResults
{
  String msgId = null;
  int errorCode = 0;
  String errorText = null;

  public int getErrorCode() {
    return errorCode;
  }


  public String getErrorText() {
    return errorText;
  }


  public String getMsgId() {
    return msgId;
  }


  public ArrayList getPoints() {
    return points;
  }


  public ArrayList getRoutes() {
    return routes;
  }


  ArrayList points = null;
  ArrayList routes = null;
  String indent = null;
  
  public CalcDistTimeResults(String toStringIndent)
  {
    indent = toStringIndent;
    // Both lists are created here and only added to by parse, so they are never null, and calling
    // parse twice appends to the same lists.
    points = new ArrayList();
    routes = new ArrayList();
  }
  /**
   * A null Document leaves the defaults in place: errorCode 0, null msgId and errorText, and empty
   * lists.
   */
  public void parse(Document d) throws Exception
  {
    // empty response
    if (d == null)
      return ;
    
    String s = null ;
    
    Node crn = XMLTools2.getNode(d, "/calcresult"); 
    msgId = XMLTools2.getNodeValue(crn,"message/attribute::id");
    // The error code comes from the error attribute of calcstatus, and it decides below whether
    // the results are read at all.
    errorCode = Integer.parseInt(XMLTools2.getNodeValue(crn,"calcstatus/attribute::error"));
    errorText = XMLTools2.getNodeValue(crn,"errortext");
    
    if (errorCode == 0)
    {
	    // parse points
	    NodeList pointNodeList = XMLTools2.getNodeList(crn, "calcresults/disttime/point");
	    // Points and routes are read independently, so their counts need not match; each route
	    // refers to a point through its pointno.
	    int i1 = pointNodeList.getLength();
      for (int i=0;i<i1;i++)
      {
	      CalcDistTimeResultPoint p = new CalcDistTimeResultPoint(indent+"  ");
	      p.parse(pointNodeList.item(i));
	      points.add(p);
      }
      
	    // parse routes
	    NodeList routeNodeList = XMLTools2.getNodeList(crn, "calcresults/routes/route");
	    i1 = routeNodeList.getLength();
      for (int i=0;i<i1;i++)
      {
	      CalcDistTimeRoute r = new CalcDistTimeRoute(indent+"  ");
	      r.parse(routeNodeList.item(i));
	      routes.add(r);
      }
    }
  }
  @Override
  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append(indent+"CalcDistTimeResults:\n");
    s.append(indent+"  msgId: '"+msgId+"'\n");
    s.append(indent+"  errorCode: "+errorCode+"\n");
    s.append(indent+"  errorText: '"+errorText+"'\n");
    for (int i=0;i<points.size();i++)
    {
      CalcDistTimeResultPoint p = (CalcDistTimeResultPoint)points.get(i);
      s.append(p+"\n");
    }
    for (int i=0;i<routes.size();i++)
    {
      CalcDistTimeRoute r = (CalcDistTimeRoute)routes.get(i);
      s.append(r+"\n");
    }
    return s.toString();
  }
}
