/*
 * Stand-in for the JAXB class of the GPX 1.1 trksegType (outside code that no registry serves).
 */
package com.topografix.gpx1_1;

import java.util.ArrayList;
import java.util.List;

public class TrksegType
{
  protected List<WptType> trkpt = new ArrayList<WptType>();

  public List<WptType> getTrkpt() { return trkpt; }
}
