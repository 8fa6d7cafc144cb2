/*
 * Reads shapefile geometries and their matching DBF attribute records into row lists, converts
 * shapefile shapes to JTS geometries, and formats MapServer bounding boxes. The two query methods
 * walk a ShapeFileIterator and pass each geometry through a JtsFilterOperation. For each non-null
 * result they look up the DBF record through the iterator's index and build a row. Rows are built
 * by calling createDBFFielddefs, then createRowMetadata, then createRow in that order, because the
 * layout and the values both depend on the same selected column vector. shapefileShape2JTSGeometry
 * relies on getHoles to sort polygon rings into shells and holes. Every file these methods open is
 * closed in a finally block.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.DefaultCoordinateSequenceFactory;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryCollection;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.valid.IsValidOp;

import java.util.StringTokenizer;
import java.util.Vector;

import uk.ac.ralvinex.ccg.dbffile.DbfFieldDef;
import uk.ac.ralvinex.ccg.dbffile.DbfFile;
import uk.ac.ralvinex.ccg.shapefile.ShapeArc;
import uk.ac.ralvinex.ccg.shapefile.ShapeArcM;
import uk.ac.ralvinex.ccg.shapefile.ShapePoint;
import uk.ac.ralvinex.ccg.shapefile.ShapePolygon;
import uk.ac.ralvinex.ccg.shapefile.Shapefile;
import uk.ac.ralvinex.ccg.shapefile.ShapefileShape;

/**
 * Class with static methods
 * 
 */
public class ShapeUtil {

  /**
   * Used only by println, and only when the verbose parameter is on.
   */
  private static final JdafLogger logger = new JdafLogger(ShapeUtil.class);

  public static String GEOMETRY_COLUMN_FORMAT = "jts";
  /**
   * The three-argument createRowMetadata uses this and SHPIDX_COLUMN_NAME to name the two columns
   * it appends after the DBF fields.
   */
  public static String GEOMETRY_COLUMN_NAME = "shape_wkt";
  public static String SHPIDX_COLUMN_NAME = "shpidx";
  /**
   * Selectors for getHoles: ring position relative to the first ring, or ring winding direction.
   */
  public final static int FIRST_IS_POLYGON_SUBSEQUENT_ARE_HOLES_MODEL = 0;
  public final static int DIRECTION_HOLE_MODEL = 1;

  /**
   * 
   * @param fileNameNoExt - SHP and DBF filename without extension
   * @param extentString MapServer style "minx+miny+maxx+maxy", must not be null
   * @param columnNames - null=All
   * @param xCol - null = no x
   * @param yCol - null = no y
   * @param xImCol - null = no x
   * @param yImCol - null = no y
   * @param wktCol - null for no shape_wkt
   * @return RowList
   * @throws Exception
   */
  public static RowList getClippedRowList(String fileNameNoExt, String extentString, boolean useQix,int imageWidth,int imageHeight, String columnNames, String xCol,
      String yCol, String xImCol, String yImCol, String wktCol) throws Exception {
    // Both checks run before anything is opened, so when they throw the finally block has nothing
    // to close.
    if (extentString == null) {
      throw new Exception("Extent string missing");
    }
    if (fileNameNoExt == null) {
      throw new Exception("SHP filename missing");
    }
    DbfFile dbfFile = null;
    ShapeFileIterator si = null;
    try {
      // The parsed extent supplies two corners, and the JTS Envelope takes the min and max of each
      // axis, so corner order does not matter.
      Coordinate[] extent = MapserverUtil.parseMapExtent(extentString);
      Envelope env=new Envelope(extent[0],extent[1]);
      // The envelope becomes a polygon with SRID 0 and the default precision model, and it serves
      // as the filter geometry below.
      GeometryFactory gf = new GeometryFactory(new PrecisionModel(),0);
      Geometry geom = gf.toGeometry(env);

      // If we have anything on the extra list, build a column definition
      // list for this (combined)
      Vector extraCm = new Vector();
      // Each requested extra column is collected here; when none is requested extraCm stays empty,
      // resMeta becomes null and rows keep the plain DBF layout.
      if (xCol != null) {
        extraCm.add(new ColumnMetadata(xCol, 2, false, false));
      }
      if (yCol != null) {
        extraCm.add(new ColumnMetadata(yCol, 2, false, false));
      }
      if (xImCol != null) {
        extraCm.add(new ColumnMetadata(xImCol, 2, false, false));
      }
      if (yImCol != null) {
        extraCm.add(new ColumnMetadata(yImCol, 2, false, false));
      }
      if (wktCol != null) {
        extraCm.add(new ColumnMetadata(wktCol, 5, false, false));
      }

      // The envelope is handed to the iterator as a search extent only when useQix is set;
      // otherwise null is passed.
      si = new ShapeFileIterator(fileNameNoExt,useQix?env:null);
      // Every shape goes through this filter against the extent polygon. A null result drops the
      // shape; otherwise the returned geometry, not the original shape, feeds the centroid and WKT
      // columns.
      JtsFilterOperation fo = new JtsFilterOperation("intersects", false, "intersection", geom);
      // Create row metadata
      dbfFile = new DbfFile(fileNameNoExt + ".dbf");

      Vector columns = createDBFFielddefs(dbfFile, columnNames);
      RowMetadata rm = createRowMetadata(dbfFile, "dbfRows", columns);
      // With extra columns, the result layout is derived from rm plus the extra column
      // definitions, and rows are copied into it by column name.
      RowMetadata resMeta = extraCm.size() > 0 ? rm.copy(rm, (ColumnMetadata[]) extraCm.toArray(new ColumnMetadata[extraCm.size()])) : null;
      RowList resList = (resMeta != null ? resMeta.createRowList() : rm.createRowList());
      // Built from the same two extent corners and the image size, and used only to fill sc for
      // the image-coordinate columns.
      ViewTransformation vt = new ViewTransformation(extent[0], extent[1], imageWidth,imageHeight);
      int s=si.size();
      for (int i = 0; i < s; i++) {
        Geometry g = fo.apply(si.getGeometry(i,1));
        if (g != null) {
          // The DBF record number comes from the iterator's index for position i, not from the
          // loop counter itself.
          int dbfIdx = si.getIndex(i);
          Row r = createRow(rm, dbfFile.ParseDbfRecord(dbfIdx), dbfIdx, columns);
          if (resMeta != null) {
            Row re = resList.createRow();
            // Copying by name lets the base row's values land in the matching columns of the wider
            // result layout.
            re.copyValuesByColumnNames(r);
            // The centroid of the filtered geometry, e.g. a square clipped to 0..10 on both axes
            // gives (5,5), supplies both world and image coordinates.
            Coordinate mc = g.getCentroid().getCoordinate();
            Coordinate sc = new Coordinate();
            vt.toScreen(mc, sc);
            if (xCol != null) re.column(xCol).set(mc.x);
            if (yCol != null) re.column(yCol).set(mc.y);
            if (xImCol != null) re.column(xImCol).set(sc.x);
            if (yImCol != null) re.column(yImCol).set(sc.y);
            if (wktCol != null) re.column(wktCol).set(g.toText());
          }
          else resList.add(r);
        }
      }
      return resList;
    } finally {
      // The DBF file is closed before the iterator, and both are closed on failure as well as on
      // success.
      if (dbfFile != null) dbfFile.close();
      if (si != null) si.close();
    }
  }
  
  /**
   * Same filter-and-lookup loop as getClippedRowList, but the caller chooses the filter, the
   * operation, the input geometry and the search extent. Rows keep the plain DBF layout, and
   * surviving geometries can be collected alongside them.
   */
  public static RowList getShapeFileRows(String fileNameNoExt, Envelope searchExtent, String filterName, boolean applyNot, String operationName,
      Geometry inputGeom, Vector outputGeometries, String strColumns) throws Exception {

    if (fileNameNoExt == null) {
      throw new Exception("SHP filename missing");
    }
    ShapeFileIterator si = null;
    DbfFile dbfFile = null;
    try {
      JtsFilterOperation fo = new JtsFilterOperation(filterName, applyNot, operationName, inputGeom);
      // searchExtent goes straight to the iterator, which is the only place it is used.
      si = new ShapeFileIterator(fileNameNoExt,searchExtent);
      dbfFile = new DbfFile(fileNameNoExt + ".dbf");
      Vector columns = createDBFFielddefs(dbfFile, strColumns);
      RowMetadata rm = createRowMetadata(dbfFile, "dbfRows", columns);
      RowList rl = new RowList(rm);
      int s=si.size();
      for (int i = 0; i < s; i++) {
        Geometry g = fo.apply(si.getGeometry(i,1));
        if (g != null) {
          int dbfIdx = si.getIndex(i);
          Row r = createRow(rm, dbfFile.ParseDbfRecord(dbfIdx), dbfIdx, columns);
          // Geometries are appended in the same step as their rows, so index k in outputGeometries
          // belongs to row k in rl.
          if (outputGeometries != null) outputGeometries.add(g);
          rl.add(r);
        }
      }
      return rl;
    } finally {
      if (dbfFile != null) dbfFile.close();
      if (si != null) si.close();
    }
  }

  /**
   * Select a row from the given DBF file based on the given index.
   * 
   * @param inputDbfFile The file
   * @param shapeIndex The index
   * @param strColumns A comma separated list of columns to include, null or "*" for all columns
   * @return The selcted row
   * @throws Exception
   */
  public static Row getRowFromDbfFile(String inputDbfFile, int shapeIndex, String strColumns) throws Exception {
    // The argument is a base name; ".dbf" is appended below.
    if (inputDbfFile == null) {
      throw new Exception("DBF filename missing");
    }
    DbfFile dbfFile = null;
    try {
      dbfFile = new DbfFile(inputDbfFile + ".dbf");
      Vector columns = createDBFFielddefs(dbfFile, strColumns);
      RowMetadata rm = createRowMetadata(dbfFile, "dbfRows", columns);
      // shapeIndex serves both as the DBF record number and as the value stored in the shape-index
      // column.
      Row row = createRow(rm, dbfFile.ParseDbfRecord(shapeIndex), shapeIndex, columns);
      return row;
    } finally {
      if (dbfFile != null) dbfFile.close();
    }
  }
  /**
   * Read a given shape from the shape file based on the given index.
   * 
   * @param inputShpFile The shapefile
   * @param shapeIndex The index
   * @return The JTS geometry for the selected shape
   * @throws Exception
   */
  public static Geometry getGeometryFromShpFile(String inputShpFile, int shapeIndex) throws Exception {
    if (inputShpFile == null) {
      throw new Exception("SHP filename missing");
    }
    Shapefile partialShpFile = null;
    try {
      println("Loading shapefile with index from file: " + inputShpFile);
      // The Shapefile is opened with the requested index, and the shape is then read from position
      // 0 of what was loaded.
      partialShpFile = new Shapefile(inputShpFile + ".shp", shapeIndex);
      println("Done, recordCount=" + partialShpFile.getRecordCount());
      PrecisionModel pm = new PrecisionModel();
      // Uses DIRECTION_HOLE_MODEL without validation, whereas the four-argument overload defaults
      // to the first-ring model.
      Geometry geom = shapefileShape2JTSGeometry(partialShpFile.getShape(0), pm, 0, false, DIRECTION_HOLE_MODEL);
      return geom;
    } finally {
      if (partialShpFile != null) partialShpFile.close();
    }
  }

  /**
   * Convert a JBile ShapefileShape to a JTS Geometry.
   * 
   * @param shp The shape to convert
   * @param pm The precision model
   * @param SRID The spatial reference identifier
   * @param validateAndChangeGeometry - Try validate and fix self intersecting problems
   * @return The geometry
   */
  public static Geometry shapefileShape2JTSGeometry(ShapefileShape shp, PrecisionModel pm, int SRID, boolean validateAndChangeGeometry) {
    // Defaults to treating rings that lie inside the first ring as holes.
    return shapefileShape2JTSGeometry(shp, pm, SRID, validateAndChangeGeometry, FIRST_IS_POLYGON_SUBSEQUENT_ARE_HOLES_MODEL);
  }

  /**
   * Convert a JBile ShapefileShape to a JTS Geometry.
   * 
   * @param shp The shape to convert
   * @param pm The precision model
   * @param SRID The spatial reference identifier
   * @param validateAndChangeGeometry - Try validate and fix self intersecting problems
   * @param holeModel How to tell holes from outer rings: FIRST_IS_POLYGON_SUBSEQUENT_ARE_HOLES_MODEL treats rings lying within the first ring
   *        as holes, DIRECTION_HOLE_MODEL treats counterclockwise rings as holes.
   * @return The geometry
   */

  public static Geometry shapefileShape2JTSGeometry(ShapefileShape shp, PrecisionModel pm, int SRID, boolean validateAndChangeGeometry, int holeModel) {

    // A new factory per call carries pm and SRID into every geometry created below.
    GeometryFactory gf = new GeometryFactory(pm, SRID, DefaultCoordinateSequenceFactory.instance());

    switch (shp.getShapeType()) {
    case 1: // point
      // A shape reporting type 1 must be a ShapePoint, or the cast throws ClassCastException.
      return gf.createPoint(new Coordinate(((ShapePoint) shp).getX(), ((ShapePoint) shp).getY()));
    case 5: { // polygon
      ShapePolygon shpPoly = (ShapePolygon) shp;
      int numParts = shpPoly.getNumParts();
      // One ring per part, with each part's X/Y points copied into JTS coordinates. JTS rejects a
      // ring that is not closed.
      LinearRing lr[] = new LinearRing[numParts];
      for (int i = 0; i < numParts; i++) {
        ShapePoint shapePoints[] = shpPoly.getPartPoints(i);
        Coordinate points[] = new Coordinate[shapePoints.length];
        for (int j = 0; j < shapePoints.length; j++) {
          points[j] = new Coordinate(shapePoints[j].getX(), shapePoints[j].getY());
        }
        lr[i] = gf.createLinearRing(points);
      }
      if (lr.length > 1) {
        boolean isHole[] = getHoles(lr, holeModel);
        // Create arrays with type of rings
        int numHoles = 0;
        for (int i = 0; i < isHole.length; i++) {
          if (isHole[i]) numHoles++;
        }
        // With no holes, every ring is a shell and the rings are unioned one by one. Two disjoint
        // squares yield a MultiPolygon, and two overlapping ones merge into a single Polygon.
        if (numHoles == 0) {
          // All rings are exterior rings
          Geometry g = gf.createPolygon(lr[0], null);
          for (int i = 1; i < lr.length; i++) {
            // A failing union makes the whole shape unconvertible
            try {
              // A TopologyException from any union is logged together with both operands, and the
              // method returns null for the whole shape.
              g = g.union(gf.createPolygon(lr[i], null));
            } catch (TopologyException e) {
              println("Geomtry1.union(Geometry2) failed: " + e);
              println("Geomtry1 = " + g);
              println("Geomtry2 = " + gf.createPolygon(lr[i], null));
              return null;
            }
          }
          return g;
        }

        // Holes are gathered in ring order; each model below attaches this one array.
        LinearRing[] holes = new LinearRing[numHoles];
        int holeIdx = 0;
        for (int i = 0; i < lr.length; i++) {
          if (isHole[i]) holes[holeIdx++] = lr[i];
        }
        // More than one shell alongside holes is only logged; conversion still proceeds.
        if (numHoles + 1 != lr.length) {
          println("Cannot convert shape to JTS Polygon witn N exteriors with holes !");
        }
        // Under the first-ring model isHole[0] is always false, and only lr[0] becomes the shell,
        // with every hole attached to it.
        if (holeModel == FIRST_IS_POLYGON_SUBSEQUENT_ARE_HOLES_MODEL) {
          return gf.createPolygon(lr[0], holes);
        }
        // Under the direction model each non-hole ring becomes a polygon, and each polygon gets
        // the full hole array. If every ring is counterclockwise, polys is empty and an empty
        // MultiPolygon results.
        Polygon[] polys = new Polygon[lr.length - numHoles];
        int polyCount = 0;
        for (int i = 0; i < isHole.length; i++) {
          if (!isHole[i]) polys[polyCount++] = gf.createPolygon(lr[i], holes);
        }
        return gf.createMultiPolygon(polys);
      } else if (lr.length == 1 && lr.length > 0) {
        Polygon pl = gf.createPolygon(lr[0], null);
        // Repair is attempted only when the caller asks for it and JTS reports the single ring
        // invalid.
        if (validateAndChangeGeometry && !(pl.isValid())) {
          // Simple polygon and not valid !
          Coordinate[] cd = lr[0].getCoordinates();
          // Searches for a repeated vertex. The skipped pairs are i equal to j and the first/last
          // pair, which every closed ring shares. Because any equal pair is first reached from its
          // lower index, the first match always has i < j.
          for (int i = 0; i < cd.length; i++) {
            for (int j = 0; j < cd.length; j++) {
              if (i == j) continue;
              if (i == 0 && j == cd.length - 1) continue;
              if (j == 0 && i == cd.length - 1) continue;
              // Example: ring A B C D B E A (indices 0..6) matches B at i=1, j=4. createCoords
              // gives the loop B C D B as the hole, j drops to 3, and removeCoords(1,3) leaves the
              // shell A B E A.
              if (cd[i].x == cd[j].x && cd[i].y == cd[j].y) {
                // Proved self intersecting, so form new shape from i->j and
                // j->i
                // NOTE: This may cause ne self intersection !
                LinearRing newhole[] = new LinearRing[1];
                newhole[0] = gf.createLinearRing(createCoords(cd, i, j));
                // When the match starts at the closing vertex, i moves past it so the shell keeps
                // its first coordinate.
                if (i == 0) i++;
                else {
                  if (j == cd.length) j--;
                  else j--;
                }
                LinearRing newext = gf.createLinearRing(removeCoords(cd, i, j));

                // The shortened shell with the cut-off loop as a hole is returned whether or not
                // it is valid; only the log message differs.
                Polygon pl1 = gf.createPolygon(newext, newhole);
                if (pl1.isValid()) {
                  println("ShapefileShapeJTSGeometry, Shapefile.POLYGON, Simple polygon: Succesfull editing");
                  println("JTS Geometry before editing=" + pl.toString());
                  println("JTS Geometry after editing= " + pl1.toString());
                  return pl1;
                }
                IsValidOp isValidOp = new IsValidOp(pl1);
                println("ShapefileShapeJTSGeometry, Shapefile.POLYGON, Simple polygon: Cannot resolve problems after removing self intersecting point: JTS IsValidOp.getValidationError() = "
                    + isValidOp.getValidationError());
                println("JTS Geometry before editing=" + pl.toString());
                println("JTS Geometry after editing= " + pl1.toString());
                return pl1;
              }
            }
          }
          // No repeated vertex was found, so the original invalid polygon is returned after
          // logging why JTS rejects it.
          IsValidOp isValidOp = new IsValidOp(pl);
          println("ShapefileShapeJTSGeometry, Shapefile.POLYGON, Simple polygon: Cannot resolve problems: JTS IsValidOp.getValidationError() = "
              + isValidOp.getValidationError());
          return pl;
        }
        return pl;
      }
      break;
    }
    // Zero parts give an empty LineString, one part a LineString, and several parts a
    // MultiLineString.
    case 3: { // arc
      ShapeArc shpArc = (ShapeArc) shp;
      int numParts = shpArc.getNumParts();
      if (numParts < 1) {
        return gf.createLineString(new Coordinate[0]);
      }
      LineString ls[] = new LineString[numParts];
      for (int i = 0; i < numParts; i++) {
        ShapePoint shapePoints[] = shpArc.getPartPoints(i);
        Coordinate points[] = new Coordinate[shapePoints.length];
        for (int j = 0; j < shapePoints.length; j++) {
          points[j] = new Coordinate(shapePoints[j].getX(), shapePoints[j].getY());
        }
        ls[i] = gf.createLineString(points);
      }
      if (ls.length > 1) {
        return gf.createMultiLineString(ls);
      }
      return ls[0];
    }
    // Only X and Y are copied; measure values are not carried into the geometry.
    case 23: { // arc with measures
      ShapeArcM shpArcM = (ShapeArcM) shp;
      int numParts = shpArcM.getNumParts();
      if (numParts < 1) {
        return gf.createLineString(new Coordinate[0]);
      }
      LineString ls[] = new LineString[numParts];
      for (int i = 0; i < numParts; i++) {
        ShapePoint shapePoints[] = shpArcM.getPartPoints(i);
        Coordinate points[] = new Coordinate[shapePoints.length];
        for (int j = 0; j < shapePoints.length; j++) {
          points[j] = new Coordinate(shapePoints[j].getX(), shapePoints[j].getY());
        }
        ls[i] = gf.createLineString(points);
      }
      if (ls.length > 1) {
        return gf.createMultiLineString(ls);
      }
      return ls[0];
    }
    }
    // Any shape type code other than 1, 3, 5 or 23 yields null.
    return null;
  }

  /**
   * Determine which rings are holes based on the given holeModel
   * 
   * @param lr Input rings
   * @param holeModel The model
   * @return isHole Result
   */
  private static boolean[] getHoles(LinearRing lr[], int holeModel) {
    boolean isHole[] = new boolean[lr.length];
    switch (holeModel) {
    // A ring counts as a hole when it lies within the polygon built from ring 0; ring 0 itself
    // stays false.
    case FIRST_IS_POLYGON_SUBSEQUENT_ARE_HOLES_MODEL: {
      for (int i = 1; i < lr.length; i++) {
        isHole[i] = lr[i].within(lr[0].getFactory().createPolygon(lr[0], null));
      }
      return isHole;
    }
    // Counterclockwise rings are holes, following the shapefile convention of clockwise outer
    // rings.
    case DIRECTION_HOLE_MODEL: {
      CGAlgorithms cga = new CGAlgorithms();
      for (int i = 0; i < lr.length; i++) {
        Coordinate cd[] = lr[i].getCoordinates();
        if (cga.isCCW(cd)) {
          isHole[i] = true;
        }
      }
      return isHole;
    }
    }
    return null;
  }

  /**
   * @param cd
   * @param fromIdx
   * @param toIdx
   * @return Copies of the coordinates from fromIdx -> toIdx
   */
  static Coordinate[] createCoords(Coordinate[] cd, int fromIdx, int toIdx) {
    // The range is inclusive and needs fromIdx <= toIdx; from 1 to 4 copies four coordinates.
    Coordinate[] result = new Coordinate[toIdx - fromIdx + 1];
    for (int i = 0; i < result.length; i++) {
      result[i] = new Coordinate(cd[fromIdx + i].x, cd[fromIdx + i].y);
    }
    return result;
  }

  /**
   * @param cd
   * @param fromIdx
   * @param toIdx
   * @return cd with indexes from fromIdx -> toIdx removed
   */
  static Coordinate[] removeCoords(Coordinate[] cd, int fromIdx, int toIdx) {
    // Removes the inclusive range; a 7-coordinate array minus 1..3 leaves 4 coordinates, taken
    // from indices 0, 4, 5 and 6.
    Coordinate[] result = new Coordinate[cd.length - (toIdx - fromIdx + 1)];
    int c = 0;
    for (int i = 0; i < fromIdx; i++) {
      result[c++] = new Coordinate(cd[i].x, cd[i].y);
    }
    for (int i = toIdx + 1; i < cd.length; i++) {
      result[c++] = new Coordinate(cd[i].x, cd[i].y);
    }
    return result;
  }

  /**
   * Pairs a DBF field definition with its position in the file, so selected columns can be read
   * from a parsed record by position.
   */
  static class DbfFieldDefIndex {
    DbfFieldDef dbfFieldDef;
    int dbfFieldIndex;

    DbfFieldDefIndex(DbfFieldDef dbfFieldDef, int dbfFieldIndex) {
      this.dbfFieldDef = dbfFieldDef;
      this.dbfFieldIndex = dbfFieldIndex;
    }
  }

  /**
   * A null, "*" or empty list selects every field in file order. Otherwise names are trimmed and
   * matched case-insensitively, results follow the order of the list, unknown names are skipped,
   * and a name listed twice is added twice.
   */
  static Vector createDBFFielddefs(DbfFile dbfFile, String columns) {
    Vector cols = new Vector();
    // Create column/vectors with Field Def for searched fields
    if (columns == null || columns.equals("*") || columns.length() <= 0) {
      // Add all
      for (int i = 0; i < dbfFile.getNumFields(); i++) {
        cols.add(new DbfFieldDefIndex(dbfFile.fielddef[i], i));
      }
    } else {
      // Add only the subst
      StringTokenizer st = new StringTokenizer(columns, ",");
      while (st.hasMoreElements()) {
        String colName = st.nextToken().trim();
        for (int i = 0; i < dbfFile.getNumFields(); i++) {
          if (colName.compareToIgnoreCase(dbfFile.fielddef[i].fieldname.toString()) == 0) {
            cols.add(new DbfFieldDefIndex(dbfFile.fielddef[i], i));
          }
        }
      }
    }
    return cols;
  }

  static RowMetadata createRowMetadata(DbfFile dbfFile, String name, Vector columns) throws Exception {
    return createRowMetadata(dbfFile, name, columns, GEOMETRY_COLUMN_NAME, SHPIDX_COLUMN_NAME);
  }

  static RowMetadata createRowMetadata(DbfFile dbfFile, String name, Vector columns, String geoColumn, String shpidxColumn) throws Exception {
    // Two slots beyond the selected fields hold the shape-index and geometry columns.
    ColumnMetadata cm[] = new ColumnMetadata[columns.size() + 2];
    for (int i = 0; i < columns.size(); i++) {
      DbfFieldDef fd = dbfFile.fielddef[((DbfFieldDefIndex) columns.get(i)).dbfFieldIndex];
      String fn = fd.fieldname.toString();
      // N fields with no decimals get a different column type from N fields with decimals, which
      // share F's type; D shares C's type.
      switch (fd.fieldtype) {
      case 'L':
        cm[i] = new ColumnMetadata(fn, 1);
        break;
      case 'N':
        if (fd.fieldnumdec == 0) {
          cm[i] = new ColumnMetadata(fn, 4);
        } else {
          cm[i] = new ColumnMetadata(fn, 2);
        }
        break;
      case 'F':
        cm[i] = new ColumnMetadata(fn, 2);
        break;
      case 'C':
        cm[i] = new ColumnMetadata(fn, 5);
        break;
      case 'D':
        cm[i] = new ColumnMetadata(fn, 5);
        break;
      default:
        // Any other DBF field type aborts the whole query, not just that column.
        throw new Exception("Unknown DBF Field type: " + fd.fieldtype + " for col " + fn);
      }
    }
    // The shape index sits right after the selected fields and the geometry comes last; createRow
    // relies on these positions.
    cm[columns.size()] = new ColumnMetadata(shpidxColumn, 3);
    cm[columns.size() + 1] = new ColumnMetadata(geoColumn, 9);
    return new RowMetadata(name, cm);
  }

  /**
   * Column i of the row corresponds to entry i of columns, whose stored field index picks the
   * value from the parsed record.
   */
  static Row createRow(RowMetadata rm, Vector vrow, int shapeidx, Vector columns, Geometry geo) {
    Row row = rm.createRow();
    row.setName("datarow");
    for (int i = 0; i < columns.size(); i++) {
      if (rm.column(i).getType().isAlfanumeric()) {
        // Alphanumeric values are cast to String and trimmed, which removes the space padding of
        // fixed-width DBF fields.
        row.column(i).setObject(((String) vrow.get(((DbfFieldDefIndex) columns.get(i)).dbfFieldIndex)).trim());
      } else {
        row.column(i).setObject(vrow.get(((DbfFieldDefIndex) columns.get(i)).dbfFieldIndex));
      }
    }
    // columns.size() and columns.size()+1 match the shape-index and geometry slots laid out by
    // createRowMetadata.
    row.column(columns.size()).set(shapeidx);
    row.column(columns.size() + 1).set(geo);
    return row;
  }

  /**
   * Same as the five-argument form, except the geometry column is left unset.
   */
  static Row createRow(RowMetadata rm, Vector vrow, int shapeidx, Vector columns) {
    Row row = rm.createRow();
    row.setName("datarow");
    for (int i = 0; i < columns.size(); i++) {
      if (rm.column(i).getType().isAlfanumeric()) {
        String val = (String) vrow.get(((DbfFieldDefIndex) columns.get(i)).dbfFieldIndex);
        val = val.trim();
        row.column(i).set(val);
      } else {
        row.column(i).setObject(vrow.get(((DbfFieldDefIndex) columns.get(i)).dbfFieldIndex));
      }
    }
    row.column(columns.size()).set(shapeidx);
    return row;
  }

  public static void main(String args[]) {

    try {

      PrecisionModel pm = new PrecisionModel();
      GeometryFactory fact = new GeometryFactory(pm, 0);
      WKTReader wktRdr = new WKTReader(fact);
      String wkt = "POINT (-128323.16647652381 168883.880380824)";
      wktRdr.read(wkt);

      Vector geoms = new Vector();
      RowList dbfRows = null;

      System.out.println(geoms.size() + " hits");

      Geometry gtmp[] = new Geometry[geoms.size()];
      
      
      System.out.println(dbfRows);

      for (int i = 0; i < geoms.size(); i++) {
        gtmp[i] = (Geometry) geoms.get(i);
      }

      GeometryFactory gf = new GeometryFactory(pm, -1, DefaultCoordinateSequenceFactory.instance());
      GeometryCollection gc = gf.createGeometryCollection(gtmp);
      System.out.println(gc.toString());

    } catch (Exception e) {
      System.out.println(e.toString());
    }
  }

  /**
   * Goes to the logger only when jdaf.verbose is true; ServerLog receives every message.
   */
  private static void println(String s) {
    if (JDAFParam.getBooleanValue("jdaf.verbose")) logger.info(s);
    ServerLog.logInfo(null, null, s, s);
  }

  public static String getMSBoundingBox(Geometry geo) {
    // A factor of 1.0 fits the box exactly to the geometry.
    return getMSBoundingBox(geo, 1.0);
  }

  public static String getMSBoundingBox(String wkt, String factor) throws Exception {
    WKTReader wktr = new WKTReader();
    // Parsed with a default WKTReader, so the geometry gets that reader's default factory.
    Geometry g = wktr.read(wkt);
    return getMSBoundingBox(g, factor);
  }

  /**
   * @param wkt
   * @return The bounding box as a mapserver parameter
   */
  public static String getMSBoundingBox(String wkt) throws Exception {
    WKTReader wktr = new WKTReader();
    Geometry g = wktr.read(wkt);
    return getMSBoundingBox(g);
  }

  /**
   * A factor without "%" is parsed as an integer multiplier, so "2" doubles the box. "25%" becomes
   * 1.25. "1.5" without "%" fails integer parsing and is rethrown as an "Illegal buffer value"
   * Exception.
   */
  public static String getMSBoundingBox(Geometry geo, String factor) throws Exception {
    try {
      int percIndex = factor.indexOf("%");
      if (percIndex == -1) {
        int fac=Integer.parseInt(factor);
        return getMSBoundingBox(geo, fac);
      } else {
        double fac=Double.parseDouble(factor.substring(0,percIndex));
        double dfac=1.0+(fac/100.0);
        return getMSBoundingBox(geo,dfac);
      }
    } catch (NumberFormatException e) {
      throw new Exception("Illegal buffer value " + factor);
    }
  }
  
  /**
   * Return the bounding box for the given geometry
   * 
   * @param geo Geometry to calculate bounding box for
   * @param factor Multiplier for the box size around its center, 1 to fit exactly, more to zoom out
   * @return MapServer string
   */
  public static String getMSBoundingBox(Geometry geo, double factor) {
    Envelope env = geo.getEnvelopeInternal();
    // If small area, expand
    if (env.getWidth() < 0.1 && env.getHeight() < 0.1) {
      env = new Envelope(env.getMinX() - 75, env.getMaxX() + 75, env.getMinY() - 75, env.getMaxY() + 75);
    }
    // The box is scaled about its center. Example: 0..100 by 0..50 with factor 1.25 gives center
    // (50,25) and half sizes 62.5 and 31.25, so the result is "-12.5+-6.25+112.5+56.25".
    double centerX = env.getMinX() + (env.getWidth() / 2);
    double centerY = env.getMinY() + (env.getHeight() / 2);
    double minX = centerX - ((env.getWidth() / 2) * factor);
    double maxX = centerX + ((env.getWidth() / 2) * factor);
    double minY = centerY - ((env.getHeight() / 2) * factor);
    double maxY = centerY + ((env.getHeight() / 2) * factor);
    String result = Double.toString(minX) + "+" + Double.toString(minY);
    result += "+" + Double.toString(maxX) + "+" + Double.toString(maxY);
    return result;

  }

}
