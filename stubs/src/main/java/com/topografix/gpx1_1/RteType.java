/*
 * Stand-in for the JAXB class of the GPX 1.1 rteType (outside code that no registry serves).
 */
package com.topografix.gpx1_1;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class RteType
{
  protected String name;
  protected String cmt;
  protected String desc;
  protected String src;
  protected BigInteger number;
  protected String type;
  protected List<WptType> rtept = new ArrayList<WptType>();

  public String getName() { return name; }
  public String getCmt() { return cmt; }
  public String getDesc() { return desc; }
  public String getSrc() { return src; }
  public BigInteger getNumber() { return number; }
  public String getType() { return type; }
  public List<WptType> getRtept() { return rtept; }
}
