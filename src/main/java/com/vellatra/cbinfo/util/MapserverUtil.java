/*
 * Parses a space-separated map extent string into two JTS coordinates, the lower-left and
 * upper-right corners.
 */
package com.vellatra.cbinfo.util;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.StringTokenizer;

public class MapserverUtil
{
  private MapserverUtil() {}
  
  /**
   * Reads exactly the first four tokens as minx, miny, maxx, maxy. Fewer tokens throw
   * NoSuchElementException, and extra tokens are ignored. Unlike MapUtils.getCoordList, only
   * spaces separate values.
   */
  public static Coordinate[] parseMapExtent(String extent)
  {
    Coordinate[] ext = { new Coordinate(), new Coordinate() };
    StringTokenizer st = new StringTokenizer(extent.trim(), " ");
    ext[0].x = Double.parseDouble(st.nextToken().trim());
    ext[0].y = Double.parseDouble(st.nextToken().trim());
    ext[1].x = Double.parseDouble(st.nextToken().trim());
    ext[1].y = Double.parseDouble(st.nextToken().trim());
    return ext;
  }
  
  public static boolean adjustMapExtent(Coordinate[] extent, int width, int height) {
    throw new RuntimeException("adjustMapExtent not implemented.");
  }
}
