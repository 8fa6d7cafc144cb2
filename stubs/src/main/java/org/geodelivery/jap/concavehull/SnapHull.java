/*
 * Stand-in for the concave hull library's SnapHull (outside code that no registry serves), on
 * JTS 1.13. It needs no parameter: the Delaunay triangulation of the points is eroded as in
 * ConcaveHull down to the longest edge of the points' minimum spanning tree, the shortest edge
 * length that still joins all the points into one piece.
 */
package org.geodelivery.jap.concavehull;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SnapHull
{
  /** The hull of the coordinates of geom. */
  public Geometry transform(Geometry geom)
  {
    ConcaveHull.Triangulation t = new ConcaveHull.Triangulation(geom);
    if (t.edges.isEmpty())
      return geom.convexHull();
    // Kruskal over the Delaunay edges, which hold the minimum spanning tree
    List<ConcaveHull.Edge> edges = new ArrayList<ConcaveHull.Edge>(t.edges.keySet());
    edges.sort((x, y) -> Double.compare(x.length(), y.length()));
    Map<Coordinate, Coordinate> parent = new HashMap<Coordinate, Coordinate>();
    double longest = 0;
    for (ConcaveHull.Edge e : edges) {
      Coordinate ra = root(parent, e.a);
      Coordinate rb = root(parent, e.b);
      if (!ra.equals2D(rb)) {
        parent.put(ra, rb);
        longest = e.length();
      }
    }
    return t.erode(longest);
  }

  private static Coordinate root(Map<Coordinate, Coordinate> parent, Coordinate c)
  {
    Coordinate p = parent.get(c);
    while (p != null) {
      c = p;
      p = parent.get(c);
    }
    return c;
  }
}
