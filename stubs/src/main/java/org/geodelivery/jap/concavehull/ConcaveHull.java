/*
 * Stand-in for the concave hull library's ConcaveHull (outside code that no registry serves), on
 * JTS 1.13. The hull is grown from the Delaunay triangulation of the points: starting from the
 * convex hull, boundary triangles are taken away, longest outer edge first, while that edge is
 * longer than a threshold and the triangle's inner corner is not yet on the boundary. So every
 * point stays inside the result and the result stays a single polygon without pinches.
 *
 * The threshold comes from the Delaunay edge lengths: with ThresholdHeuristic.MED it lies between
 * the median edge length (alpha 0, the tightest hull) and the longest edge (alpha 1, the convex
 * hull).
 */
package org.geodelivery.jap.concavehull;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.operation.union.CascadedPolygonUnion;
import com.vividsolutions.jts.triangulate.DelaunayTriangulationBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

public class ConcaveHull
{
  public enum ThresholdHeuristic { MED }

  private final double alpha;

  /** MED is the one heuristic: the median Delaunay edge length is the tightest threshold. */
  public ConcaveHull(ThresholdHeuristic heuristic, double alpha)
  {
    this.alpha = alpha;
  }

  /** The concave hull of the coordinates of geom. */
  public Geometry transform(Geometry geom)
  {
    Triangulation t = new Triangulation(geom);
    if (t.edges.isEmpty())
      return geom.convexHull();
    double[] lengths = new double[t.edges.size()];
    int i = 0;
    for (Edge e : t.edges.keySet())
      lengths[i++] = e.length();
    Arrays.sort(lengths);
    double base = lengths[lengths.length / 2];
    double max = lengths[lengths.length - 1];
    return t.erode(base + alpha * (max - base));
  }

  /** An undirected edge between two vertices. */
  static class Edge
  {
    final Coordinate a;
    final Coordinate b;

    Edge(Coordinate a, Coordinate b)
    {
      this.a = a;
      this.b = b;
    }

    double length() { return a.distance(b); }

    public boolean equals(Object o)
    {
      Edge e = (Edge) o;
      return (a.equals2D(e.a) && b.equals2D(e.b)) || (a.equals2D(e.b) && b.equals2D(e.a));
    }

    public int hashCode() { return a.hashCode() ^ b.hashCode(); }
  }

  /** The Delaunay triangles of a point set, with the triangles on each edge. */
  static class Triangulation
  {
    final GeometryFactory factory;
    final List<Coordinate[]> triangles = new ArrayList<Coordinate[]>();
    final Map<Edge, List<Integer>> edges = new HashMap<Edge, List<Integer>>();

    Triangulation(Geometry geom)
    {
      factory = geom.getFactory();
      DelaunayTriangulationBuilder builder = new DelaunayTriangulationBuilder();
      builder.setSites(geom);
      Geometry tris = builder.getTriangles(factory);
      for (int i = 0; i < tris.getNumGeometries(); i++) {
        Coordinate[] c = tris.getGeometryN(i).getCoordinates();
        triangles.add(new Coordinate[] {c[0], c[1], c[2]});
        for (int k = 0; k < 3; k++) {
          Edge e = new Edge(c[k], c[(k + 1) % 3]);
          List<Integer> on = edges.get(e);
          if (on == null)
            edges.put(e, on = new ArrayList<Integer>());
          on.add(i);
        }
      }
    }

    /** Takes boundary triangles away while their outer edge is longer than threshold. */
    Geometry erode(double threshold)
    {
      boolean[] removed = new boolean[triangles.size()];
      Set<Coordinate> boundary = new HashSet<Coordinate>();
      PriorityQueue<Edge> queue = new PriorityQueue<Edge>(11, (x, y) -> Double.compare(y.length(), x.length()));
      for (Map.Entry<Edge, List<Integer>> en : edges.entrySet())
        if (en.getValue().size() == 1) {
          queue.add(en.getKey());
          boundary.add(en.getKey().a);
          boundary.add(en.getKey().b);
        }
      while (!queue.isEmpty() && queue.peek().length() > threshold) {
        Edge e = queue.poll();
        int t = -1;
        for (int i : edges.get(e))
          if (!removed[i])
            t = (t == -1) ? i : -2;
        if (t < 0)
          continue;
        Coordinate[] tri = triangles.get(t);
        Coordinate c = tri[0];
        for (int k = 0; k < 3; k++)
          if (!tri[k].equals2D(e.a) && !tri[k].equals2D(e.b))
            c = tri[k];
        if (boundary.contains(c))
          continue;
        removed[t] = true;
        boundary.add(c);
        queue.add(new Edge(e.a, c));
        queue.add(new Edge(c, e.b));
      }
      List<Geometry> kept = new ArrayList<Geometry>();
      for (int i = 0; i < triangles.size(); i++)
        if (!removed[i]) {
          Coordinate[] c = triangles.get(i);
          kept.add(factory.createPolygon(factory.createLinearRing(new Coordinate[] {c[0], c[1], c[2], c[0]}), null));
        }
      return CascadedPolygonUnion.union(kept);
    }
  }
}
