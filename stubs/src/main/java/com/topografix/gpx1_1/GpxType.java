/*
 * Stand-in for the JAXB class of the GPX 1.1 gpxType (outside code that no registry serves).
 */
package com.topografix.gpx1_1;

import java.util.ArrayList;
import java.util.List;

public class GpxType
{
  protected List<WptType> wpt = new ArrayList<WptType>();
  protected List<RteType> rte = new ArrayList<RteType>();
  protected List<TrkType> trk = new ArrayList<TrkType>();

  public List<WptType> getWpt() { return wpt; }
  public List<RteType> getRte() { return rte; }
  public List<TrkType> getTrk() { return trk; }
}
