/*
 * Holds one point entry of a distance/time answer: parse copies five required attributes of a
 * point element into public fields, and toString prints them on one line after the indent passed
 * to the constructor. Fields not yet parsed show -1, except price, which starts at 0.
 */
package com.vellatra.cbinfo.util.CBCalc;

import javax.xml.transform.TransformerException;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class CalcDistTimeResultPoint
{
  public int no = -1;
  public float distance = -1;
  public float time = -1;
  public float price;
  public int error = -1;
  String indent = null;
  /**
   * The indent is only used as a prefix in toString; CalcDistTimeResults passes its own indent
   * plus two spaces.
   */
  public CalcDistTimeResultPoint(String toStringIndent)
  {
    indent = toStringIndent;
  }
  public void parse(Node pointNode) throws TransformerException
  {
    NamedNodeMap attrs = pointNode.getAttributes();
    // All five attributes must be present: getNamedItem returns null for a missing one and the
    // call fails, as it does on text that does not parse as a number.
    no = Integer.parseInt(attrs.getNamedItem("no").getNodeValue());
    distance = Float.parseFloat(attrs.getNamedItem("distance").getNodeValue());
    time = Float.parseFloat(attrs.getNamedItem("time").getNodeValue());
    price = Float.parseFloat(attrs.getNamedItem("price").getNodeValue());
    error = Integer.parseInt(attrs.getNamedItem("error").getNodeValue());
  }
  @Override
  public String toString()
	{
	  StringBuffer s = new StringBuffer();
	  s.append(indent+"CalcDistTimeResultPoint:");
	  s.append(" no: "+no);
	  s.append(" distance: "+distance);
	  s.append(" time: "+time);
	  s.append(" price: "+price);
	  s.append(" error: "+error);
	  return s.toString();
	}
}
