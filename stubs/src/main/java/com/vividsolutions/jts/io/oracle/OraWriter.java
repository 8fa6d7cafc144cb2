/*
 * Stand-in for JTS's Oracle writer, com.vividsolutions.jts.io.oracle.OraWriter (outside code that
 * no registry serves: it was not in the published JTS 1.13 jar). Turns a JTS geometry into an
 * Oracle MDSYS.SDO_GEOMETRY value (an oracle.sql.STRUCT) for binding with the JDBC driver.
 *
 * Points, lines, polygons, their multi forms and collections are written as 2D (or 3D when the
 * geometry has z values) SDO_GEOMETRY with SDO_ELEM_INFO and SDO_ORDINATES; exterior rings are
 * written counterclockwise and holes clockwise, as Oracle requires.
 */
package com.vividsolutions.jts.io.oracle;

import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPoint;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.jdbc.driver.OracleConnection;
import oracle.sql.ARRAY;
import oracle.sql.ArrayDescriptor;
import oracle.sql.STRUCT;
import oracle.sql.StructDescriptor;

@SuppressWarnings("deprecation")
public class OraWriter
{
  private final OracleConnection connection;
  private int srid = -1;

  public OraWriter(OracleConnection connection)
  {
    this.connection = connection;
  }

  /** The SDO_SRID written; without it the geometry's own SRID is written (none when 0). */
  public void setSRID(int srid)
  {
    this.srid = srid;
  }

  public STRUCT write(Geometry geom) throws SQLException
  {
    int dim = hasZ(geom) ? 3 : 2;
    List<Number> info = new ArrayList<Number>();
    List<Double> ords = new ArrayList<Double>();
    elements(geom, dim, info, ords);
    int s = (srid >= 0) ? srid : geom.getSRID();
    Object[] attributes = {
      new BigDecimal(dim * 1000 + gtype(geom)),
      (s > 0) ? new BigDecimal(s) : null,
      null,
      new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ELEM_INFO_ARRAY", connection), connection, info.toArray()),
      new ARRAY(ArrayDescriptor.createDescriptor("MDSYS.SDO_ORDINATE_ARRAY", connection), connection, ords.toArray())
    };
    return new STRUCT(StructDescriptor.createDescriptor("MDSYS.SDO_GEOMETRY", connection), connection, attributes);
  }

  /** The SDO_GTYPE type digits of geom. */
  static int gtype(Geometry geom)
  {
    if (geom instanceof Point) return 1;
    if (geom instanceof LineString) return 2;
    if (geom instanceof Polygon) return 3;
    if (geom instanceof MultiPoint) return 5;
    if (geom instanceof MultiLineString) return 6;
    if (geom instanceof MultiPolygon) return 7;
    return 4;
  }

  private static boolean hasZ(Geometry geom)
  {
    for (Coordinate c : geom.getCoordinates())
      if (!Double.isNaN(c.z))
        return true;
    return false;
  }

  /** Appends the SDO_ELEM_INFO triplets and SDO_ORDINATES of geom. */
  static void elements(Geometry geom, int dim, List<Number> info, List<Double> ords)
  {
    if (geom instanceof Point) {
      element(info, ords, 1, 1);
      add(ords, geom.getCoordinates(), dim);
    } else if (geom instanceof LineString) {
      element(info, ords, 2, 1);
      add(ords, geom.getCoordinates(), dim);
    } else if (geom instanceof Polygon) {
      Polygon p = (Polygon) geom;
      ring(info, ords, p.getExteriorRing().getCoordinates(), 1003, true, dim);
      for (int i = 0; i < p.getNumInteriorRing(); i++)
        ring(info, ords, p.getInteriorRingN(i).getCoordinates(), 2003, false, dim);
    } else {
      GeometryCollection gc = (GeometryCollection) geom;
      for (int i = 0; i < gc.getNumGeometries(); i++)
        elements(gc.getGeometryN(i), dim, info, ords);
    }
  }

  private static void element(List<Number> info, List<Double> ords, int etype, int interpretation)
  {
    info.add(ords.size() + 1);
    info.add(etype);
    info.add(interpretation);
  }

  private static void ring(List<Number> info, List<Double> ords, Coordinate[] cs, int etype, boolean ccw, int dim)
  {
    element(info, ords, etype, 1);
    if (CGAlgorithms.isCCW(cs) != ccw) {
      Coordinate[] r = new Coordinate[cs.length];
      for (int i = 0; i < cs.length; i++)
        r[i] = cs[cs.length - 1 - i];
      cs = r;
    }
    add(ords, cs, dim);
  }

  private static void add(List<Double> ords, Coordinate[] cs, int dim)
  {
    for (Coordinate c : cs) {
      ords.add(c.x);
      ords.add(c.y);
      if (dim > 2)
        ords.add(Double.isNaN(c.z) ? 0.0 : c.z);
    }
  }
}
