/*
 * Reads a calcresult DOM document that answers a point validation: the message id, the error code
 * and the error text. On success it also reads the validation code and text, plus the segment,
 * vertex and position of the returned point, which it turns into a CalcNode that getCalcNode hands
 * out. parse never sets pointX and pointY, so they stay -1.
 */
package com.vellatra.cbinfo.util.CBCalc;

import com.vellatra.cbinfo.util.XMLTools2;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class XYValidateResult {
  String msgId = null;

  /**
   * Starts at -1, and stays -1 when parse gets a null document, unlike CalcIsocronResult, which
   * starts at 0.
   */
  int errorCode = -1;
  String errorText = null;

  int validateresultCode = -1;
  String validateresultText = null;

  float pointX = -1;
  float pointY = -1;

  CalcNode calcNode = null;

  /**
   * Returns null unless parse read an error code of 0 and the point was built.
   */
  public CalcNode getCalcNode() {
    return calcNode;
  }

  public void parse(Document d) throws Exception {
    if (d == null) {
      return;
    }
    String s = null;

    Node crn = XMLTools2.getNode(d, "/calcresult");
    msgId = XMLTools2.getNodeValue(crn, "message/attribute::id");
    errorCode = Integer.parseInt(XMLTools2.getNodeValue(crn, "calcstatus/attribute::error"));
    errorText = XMLTools2.getNodeValue(crn, "errortext");

    if (errorCode == 0) {
      Node dbrn = XMLTools2.getNode(crn, "dbresults");
      validateresultCode = Integer.parseInt(XMLTools2.getNodeValue(dbrn, "validateresult/attribute::code"));
      validateresultText = XMLTools2.getNodeValue(dbrn, "validateresult/attribute::text");

      // The point element is looked up under dbresults, alongside validateresult; its three
      // attribute texts are parsed with Long and Float, which throw NumberFormatException on text
      // that is not a number.
      Node pn = XMLTools2.getNode(dbrn, "point");
      s = XMLTools2.getNodeValue(pn, "attribute::segment");
      long seg = Long.parseLong(s);
      s = XMLTools2.getNodeValue(pn, "attribute::vertex");
      long ver = Long.parseLong(s);
      s = XMLTools2.getNodeValue(pn, "attribute::position");
      float pos = Float.parseFloat(s);
      // The indent is empty, so this node's toString has no prefix when it is embedded below.
      calcNode = new CalcNode(seg, ver, pos, "");
    }
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append("XYValidateResult\n");
    s.append("  msgId=" + msgId + "\n");
    s.append("  errorCode=" + errorCode + "\n");
    s.append("  errorText='" + errorText + "'\n");
    s.append("  validateresultCode=" + validateresultCode + "\n");
    s.append("  validateresultText='" + validateresultText + "'\n");
    // String concatenation prints the node's toString, or the text null when no node was built.
    s.append("  calcNode=" + calcNode + "\n");
    s.append("  pointX=" + pointX + "\n");
    s.append("  pointY=" + pointY + "\n");
    return s.toString();
  }
}
