/*
 * Stand-in for the SQL Server spatial decoder, org.hibernatespatial.sqlserver.convertors.Decoders
 * (outside code that no registry serves), on JTS 1.13. Decodes the native serialization of SQL
 * Server geometry and geography values (as read with ResultSet.getBytes) into JTS geometries:
 *
 * SRID (int), version (byte 1 or 2), properties (byte: 1 has Z, 2 has M, 8 single point,
 * 16 single line segment); then, unless the value is a single point or segment: the points
 * (count, x/y pairs, then the Z values, then the M values), the figures (count, then attribute byte
 * and first point index each) and the shapes (count, then parent shape index, first figure index
 * and type byte each). All numbers are little-endian. Shape types: 1 point, 2 line string,
 * 3 polygon, 4 multipoint, 5 multiline string, 6 multipolygon, 7 collection; curves are not read.
 */
package org.hibernatespatial.sqlserver.convertors;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class Decoders
{
  private Coordinate[] points;
  private int[] figurePoint;
  private int[] shapeParent;
  private int[] shapeFigure;
  private int[] shapeType;
  private GeometryFactory factory;

  public static Geometry decode(byte[] bytes)
  {
    return new Decoders().read(bytes);
  }

  private Geometry read(byte[] bytes)
  {
    ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    factory = new GeometryFactory(new PrecisionModel(), b.getInt());
    int version = b.get();
    int props = b.get();
    if (version != 1 && version != 2)
      throw new IllegalArgumentException("Unknown SQL Server geometry serialization version " + version);
    boolean hasZ = (props & 1) != 0;
    boolean hasM = (props & 2) != 0;
    if ((props & 8) != 0 || (props & 16) != 0) {
      points = readPoints(b, (props & 8) != 0 ? 1 : 2, hasZ, hasM);
      return (points.length == 1) ? factory.createPoint(points[0]) : factory.createLineString(points);
    }
    points = readPoints(b, b.getInt(), hasZ, hasM);
    int nFigures = b.getInt();
    figurePoint = new int[nFigures];
    for (int i = 0; i < nFigures; i++) {
      b.get();
      figurePoint[i] = b.getInt();
    }
    int nShapes = b.getInt();
    shapeParent = new int[nShapes];
    shapeFigure = new int[nShapes];
    shapeType = new int[nShapes];
    for (int i = 0; i < nShapes; i++) {
      shapeParent[i] = b.getInt();
      shapeFigure[i] = b.getInt();
      shapeType[i] = b.get() & 0xff;
    }
    return shape(0);
  }

  private static Coordinate[] readPoints(ByteBuffer b, int n, boolean hasZ, boolean hasM)
  {
    Coordinate[] cs = new Coordinate[n];
    for (int i = 0; i < n; i++)
      cs[i] = new Coordinate(b.getDouble(), b.getDouble());
    if (hasZ)
      for (int i = 0; i < n; i++)
        cs[i].z = b.getDouble();
    if (hasM)
      b.position(b.position() + 8 * n);
    return cs;
  }

  private Geometry shape(int s)
  {
    switch (shapeType[s]) {
    case 1:
      Coordinate[] p = figurePoints(shapeFigure[s]);
      return factory.createPoint(p.length == 0 ? null : p[0]);
    case 2:
      return factory.createLineString(shapeFigure[s] < 0 ? new Coordinate[0] : figurePoints(shapeFigure[s]));
    case 3:
      return polygon(s);
    case 4:
      return factory.createMultiPoint(children(s).toArray(new Point[0]));
    case 5:
      return factory.createMultiLineString(children(s).toArray(new LineString[0]));
    case 6:
      return factory.createMultiPolygon(children(s).toArray(new Polygon[0]));
    case 7:
      return factory.createGeometryCollection(children(s).toArray(new Geometry[0]));
    default:
      throw new IllegalArgumentException("SQL Server shape type " + shapeType[s] + " is not supported");
    }
  }

  private List<Geometry> children(int s)
  {
    List<Geometry> list = new ArrayList<Geometry>();
    for (int i = s + 1; i < shapeType.length; i++)
      if (shapeParent[i] == s)
        list.add(shape(i));
    return list;
  }

  /** The first figure after the figures of shape s: the next shape that has figures. */
  private int figureEnd(int s)
  {
    for (int i = s + 1; i < shapeFigure.length; i++)
      if (shapeFigure[i] >= 0)
        return shapeFigure[i];
    return figurePoint.length;
  }

  private Coordinate[] figurePoints(int f)
  {
    if (f < 0)
      return new Coordinate[0];
    int end = (f + 1 < figurePoint.length) ? figurePoint[f + 1] : points.length;
    Coordinate[] cs = new Coordinate[end - figurePoint[f]];
    System.arraycopy(points, figurePoint[f], cs, 0, cs.length);
    return cs;
  }

  /** The first figure of a polygon is its exterior ring, the others its holes. */
  private Polygon polygon(int s)
  {
    int f = shapeFigure[s];
    if (f < 0)
      return factory.createPolygon(null, null);
    int end = figureEnd(s);
    LinearRing[] holes = new LinearRing[end - f - 1];
    for (int i = 0; i < holes.length; i++)
      holes[i] = factory.createLinearRing(figurePoints(f + 1 + i));
    return factory.createPolygon(factory.createLinearRing(figurePoints(f)), holes);
  }
}
