/*
 * Holds one isocron point read from the no, x, y and cost attributes of its XML element; each
 * field stays -1 until parse sets it.
 */
package com.vellatra.cbinfo.util.CBCalc;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CalcIsocronResultPoint {
    public int no = -1;
    public float x = -1;
    public float y = -1;
    public float cost = -1;

  String indent = null;

  public CalcIsocronResultPoint(String toStringIndent) {
    indent = toStringIndent;
  }

  /**
   * getNamedItem returns null for a missing attribute, so getNodeValue then throws
   * NullPointerException; text that is not a number throws NumberFormatException, and any fields
   * already assigned keep their new values.
   */
  public void parse(Node pointNode) throws TransformerException {
    NamedNodeMap attrs = pointNode.getAttributes();

    this.no = Integer.parseInt(attrs.getNamedItem("no").getNodeValue());
    this.x = Float.parseFloat(attrs.getNamedItem("x").getNodeValue());
    this.y = Float.parseFloat(attrs.getNamedItem("y").getNodeValue());
    this.cost = Float.parseFloat(attrs.getNamedItem("cost").getNodeValue());
  }

  @Override
  public String toString() {
    StringBuffer s = new StringBuffer();
    s.append(indent + "CalcIsocronResultPoint:");
    s.append(" no: " + this.no);
    s.append(" x: " + this.x);
    s.append(" y: " + this.y);
    s.append(" cost: " + this.cost);
    return s.toString();
  }
}
