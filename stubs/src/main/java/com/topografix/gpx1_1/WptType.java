/*
 * Stand-in for the JAXB class of the GPX 1.1 wptType (outside code that no registry serves): a
 * waypoint, route point or track point.
 */
package com.topografix.gpx1_1;

import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.datatype.XMLGregorianCalendar;

public class WptType
{
  @XmlAttribute(required = true)
  protected BigDecimal lat;
  @XmlAttribute(required = true)
  protected BigDecimal lon;
  protected BigDecimal ele;
  protected XMLGregorianCalendar time;
  protected String name;
  protected String cmt;
  protected String desc;
  protected String src;
  protected String type;

  public BigDecimal getLat() { return lat; }
  public BigDecimal getLon() { return lon; }
  public BigDecimal getEle() { return ele; }
  public XMLGregorianCalendar getTime() { return time; }
  public String getName() { return name; }
  public String getCmt() { return cmt; }
  public String getDesc() { return desc; }
  public String getSrc() { return src; }
  public String getType() { return type; }
}
