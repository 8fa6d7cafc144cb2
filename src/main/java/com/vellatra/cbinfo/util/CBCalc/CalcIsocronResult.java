/*
 * Parses a calcresult DOM document from an isocron calculation into a message id, an error code
 * and an error text. When the error code is 0 it also reads every calcresults/isocron/point
 * element into a CalcIsocronResultPoint. toString prints these fields under the given indent,
 * followed by each point's own line.
 */
package com.vellatra.cbinfo.util.CBCalc;

import com.vellatra.cbinfo.util.XMLTools2;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CalcIsocronResult {

  String msgId = null;

  int errorCode = 0;
  String errorText = null;

  ArrayList points = null;

  String indent = null;

  /**
   * indent prefixes every toString line, and each point gets it plus two spaces, so the points
   * print nested one level deeper.
   */
  public CalcIsocronResult (String toStringIndent) {
    indent = toStringIndent;
    points = new ArrayList();
  }

  public void parse(Document d) throws Exception {
    // A null document leaves the defaults: msgId and errorText null, errorCode 0 and an empty
    // point list.
    if (d == null) {
      return;
    }
    String s = null;

    Node crn = XMLTools2.getNode(d, "/calcresult");
    msgId = XMLTools2.getNodeValue(crn, "message/attribute::id");
    // Integer.parseInt throws NumberFormatException if the error attribute text is not an integer,
    // and parse then ends before any points are read.
    errorCode = Integer.parseInt(XMLTools2.getNodeValue(crn, "calcstatus/attribute::error"));
    errorText = XMLTools2.getNodeValue(crn, "errortext");

    // Points are read only on success, so a non-zero error code leaves the list empty.
    if (errorCode == 0) {
      NodeList pointNodeList = XMLTools2.getNodeList(crn, "calcresults/isocron/point");
      int i1 = pointNodeList.getLength();
      for (int i=0;i<i1;i++) {
        CalcIsocronResultPoint p = new CalcIsocronResultPoint(indent+"  ");
        p.parse(pointNodeList.item(i));
        points.add(p);
      }
    }
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(indent + "CalcIsocronResult:\n");
    s.append(indent + "  msgId: '" + msgId + "'\n");
    s.append(indent + "  errorCode: " + errorCode + "\n");
    s.append(indent + "  errorText: '" + errorText + "'\n");

    for (int i = 0; i < points.size(); i++) {
      CalcIsocronResultPoint p = (CalcIsocronResultPoint)points.get(i);
      s.append(p + "\n");
    }
    return s.toString();
  }

}
