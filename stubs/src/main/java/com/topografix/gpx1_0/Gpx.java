/*
 * Stand-in for the JAXB class of the GPX 1.0 root element (outside code that no registry serves):
 * waypoints, routes with their points and tracks with their segments and points, with the
 * position, elevation, time and text fields that the program reads.
 */
package com.topografix.gpx1_0;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Binds only the wpt, rte and trk children, while the schema-generated GPX 1.0 class also binds
 * the gpx element's required version and creator attributes and its name, time and bounds
 * elements.
 */
@XmlRootElement(name = "gpx")
public class Gpx
{
  protected List<Wpt> wpt = new ArrayList<Wpt>();
  protected List<Rte> rte = new ArrayList<Rte>();
  protected List<Trk> trk = new ArrayList<Trk>();

  public List<Wpt> getWpt() { return wpt; }
  public List<Rte> getRte() { return rte; }
  public List<Trk> getTrk() { return trk; }

  public static class Wpt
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
    public void setLat(BigDecimal value) { lat = value; }
    public BigDecimal getLon() { return lon; }
    public void setLon(BigDecimal value) { lon = value; }
    public BigDecimal getEle() { return ele; }
    public void setEle(BigDecimal value) { ele = value; }
    public XMLGregorianCalendar getTime() { return time; }
    public void setTime(XMLGregorianCalendar value) { time = value; }
    public String getName() { return name; }
    public void setName(String value) { name = value; }
    public String getCmt() { return cmt; }
    public void setCmt(String value) { cmt = value; }
    public String getDesc() { return desc; }
    public void setDesc(String value) { desc = value; }
    public String getSrc() { return src; }
    public void setSrc(String value) { src = value; }
    public String getType() { return type; }
    public void setType(String value) { type = value; }
  }

  public static class Rte
  {
    protected String name;
    protected String cmt;
    protected String desc;
    protected String src;
    protected BigInteger number;
    protected List<Rtept> rtept = new ArrayList<Rtept>();

    public String getName() { return name; }
    public String getCmt() { return cmt; }
    public String getDesc() { return desc; }
    public String getSrc() { return src; }
    public BigInteger getNumber() { return number; }
    public List<Rtept> getRtept() { return rtept; }

    /** A route point holds the same fields as a waypoint. */
    public static class Rtept extends Wpt
    {
    }
  }

  public static class Trk
  {
    protected String name;
    protected String cmt;
    protected String desc;
    protected String src;
    protected BigInteger number;
    protected List<Trkseg> trkseg = new ArrayList<Trkseg>();

    public String getName() { return name; }
    public String getCmt() { return cmt; }
    public String getDesc() { return desc; }
    public String getSrc() { return src; }
    public BigInteger getNumber() { return number; }
    public List<Trkseg> getTrkseg() { return trkseg; }

    public static class Trkseg
    {
      protected List<Trkpt> trkpt = new ArrayList<Trkpt>();

      public List<Trkpt> getTrkpt() { return trkpt; }

      /** A track point holds the same fields as a waypoint. */
      public static class Trkpt extends Wpt
      {
      }
    }
  }
}
