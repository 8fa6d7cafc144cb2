package com.vellatra.cbinfo.util.CBCalc;

/**
 * Builds the calcrequest XML that asks the calculation server for the network point nearest to
 * a coordinate, within a search radius. The reply is read by XYValidateResult.
 */
public class XYValidateXMLBuilder
{
  public static String getXYValidateXMLRequest(String dbName,
                                               String messageId,
                                               Float x,
                                               Float y,
                                               float searchRadius)
  {
    String req = "";
    req += "<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n";
    req += "<calcrequest>\n";
    req += "  <message id=\"" + messageId + "\"/>\n";
    req += "  <database connection=\"" + dbName + "\"/>\n";
    req += "  <dbrequest class=\"function\" type=\"xyvalidate\">\n";
    req += "    <point x=\"" + x + "\" y=\"" + y + "\" radius=\"" + searchRadius + "\"/>\n";
    req += "  </dbrequest>\n";
    req += "</calcrequest>\n";
    return req;
  }
}
