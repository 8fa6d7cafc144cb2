/*
 * Stand-in for JTS's Oracle reader, com.vividsolutions.jts.io.oracle.OraReader (outside code that
 * no registry serves: it was not in the published JTS 1.13 jar). Turns an Oracle MDSYS.SDO_GEOMETRY
 * value, as read through the JDBC driver (an oracle.sql.STRUCT), into a JTS geometry.
 *
 * SDO_GEOMETRY is (SDO_GTYPE, SDO_SRID, SDO_POINT, SDO_ELEM_INFO, SDO_ORDINATES). SDO_GTYPE is
 * DLTT: D dimensions, L the measure dimension, TT the type (1 point, 2 line, 3 polygon,
 * 4 collection, 5 multipoint, 6 multiline, 7 multipolygon). SDO_ELEM_INFO holds triplets
 * (offset of the element's first ordinate, 1-based; element type; interpretation). Points, point
 * clusters, straight lines and straight or rectangle polygon rings are read; arcs and circles are
 * not.
 */
package com.vividsolutions.jts.io.oracle;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.sql.Array;
import java.sql.SQLException;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.List;

public class OraReader
{
  private final GeometryFactory factory;

  public OraReader()
  {
    this(new GeometryFactory());
  }

  public OraReader(GeometryFactory factory)
  {
    this.factory = factory;
  }

  /** The geometry of an SDO_GEOMETRY value; null for SQL NULL. */
  public Geometry read(Struct struct) throws SQLException
  {
    if (struct == null)
      return null;
    Object[] attr = struct.getAttributes();
    int gtype = ((Number) attr[0]).intValue();
    int srid = (attr[1] == null) ? 0 : ((Number) attr[1]).intValue();
    int dim = Math.max(gtype / 1000, 2);
    int measureDim = (gtype / 100) % 10;
    int type = gtype % 100;
    double[] ords = doubles((Array) attr[4]);
    double[] info = doubles((Array) attr[3]);
    GeometryFactory gf = new GeometryFactory(factory.getPrecisionModel(), srid, factory.getCoordinateSequenceFactory());

    if (info.length == 0 && attr[2] != null) {
      Object[] p = ((Struct) attr[2]).getAttributes();
      Coordinate c = new Coordinate(((Number) p[0]).doubleValue(), ((Number) p[1]).doubleValue());
      if (dim > 2 && p[2] != null && measureDim != 3)
        c.z = ((Number) p[2]).doubleValue();
      return gf.createPoint(c);
    }

    List<Geometry> parts = new ArrayList<Geometry>();
    LinearRing shell = null;
    List<LinearRing> holes = new ArrayList<LinearRing>();
    for (int e = 0; e + 2 < info.length; e += 3) {
      int start = (int) info[e] - 1;
      int end = (e + 5 < info.length) ? (int) info[e + 3] - 1 : ords.length;
      int etype = (int) info[e + 1];
      int interp = (int) info[e + 2];
      Coordinate[] cs = coordinates(ords, start, end, dim, measureDim);
      if (etype != 2003 && shell != null) {
        parts.add(gf.createPolygon(shell, holes.toArray(new LinearRing[0])));
        shell = null;
        holes.clear();
      }
      if (etype == 1) {
        for (Coordinate c : cs)
          parts.add(gf.createPoint(c));
      } else if (etype == 2 && interp == 1) {
        parts.add(gf.createLineString(cs));
      } else if ((etype == 1003 || etype == 2003) && (interp == 1 || interp == 3)) {
        if (interp == 3)
          cs = rectangle(cs[0], cs[1], etype == 1003);
        LinearRing ring = gf.createLinearRing(cs);
        if (etype == 1003)
          shell = ring;
        else
          holes.add(ring);
      } else {
        throw new SQLException("SDO_GEOMETRY element type " + etype + " with interpretation " + interp + " is not supported");
      }
    }
    if (shell != null)
      parts.add(gf.createPolygon(shell, holes.toArray(new LinearRing[0])));

    switch (type) {
    case 1:
    case 2:
    case 3:
      if (parts.size() != 1)
        throw new SQLException("SDO_GTYPE " + gtype + " with " + parts.size() + " elements");
      return parts.get(0);
    case 5:
      return gf.createMultiPoint(parts.toArray(new Point[0]));
    case 6:
      return gf.createMultiLineString(parts.toArray(new LineString[0]));
    case 7:
      return gf.createMultiPolygon(parts.toArray(new Polygon[0]));
    case 4:
      return gf.createGeometryCollection(parts.toArray(new Geometry[0]));
    default:
      throw new SQLException("SDO_GTYPE " + gtype + " is not supported");
    }
  }

  private static double[] doubles(Array array) throws SQLException
  {
    if (array == null)
      return new double[0];
    Object[] values = (Object[]) array.getArray();
    double[] d = new double[values.length];
    for (int i = 0; i < d.length; i++)
      d[i] = ((Number) values[i]).doubleValue();
    return d;
  }

  private static Coordinate[] coordinates(double[] ords, int start, int end, int dim, int measureDim)
  {
    Coordinate[] cs = new Coordinate[(end - start) / dim];
    for (int i = 0; i < cs.length; i++) {
      int o = start + i * dim;
      cs[i] = new Coordinate(ords[o], ords[o + 1]);
      if (dim > 2 && measureDim != 3)
        cs[i].z = ords[o + 2];
    }
    return cs;
  }

  /** The closed ring of a rectangle given by two corners: counterclockwise for an exterior. */
  private static Coordinate[] rectangle(Coordinate ll, Coordinate ur, boolean exterior)
  {
    Coordinate lr = new Coordinate(ur.x, ll.y);
    Coordinate ul = new Coordinate(ll.x, ur.y);
    return exterior ? new Coordinate[] {ll, lr, ur, ul, ll} : new Coordinate[] {ll, ul, ur, lr, ll};
  }
}
