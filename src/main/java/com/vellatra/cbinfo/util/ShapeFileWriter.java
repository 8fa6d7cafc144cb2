/*
 * Converts rows that carry a geometry column into a shapefile set (.shp, .shx, .dbf), or adds rows
 * to an existing set by reading it back and rewriting everything. The public overloads turn their
 * input into a RowList and a column list and derive dBase field definitions from the column
 * metadata. Each row's other values become a record Vector, and its geometry becomes a point, arc
 * or polygon shape; both then go to the core createShapeFile. Geometry comes either from JTS
 * objects, with polygon rings flattened into one point array plus part offsets, or from a
 * space-separated coordinate list. The bounding box of the last written file is kept in a field,
 * and an optional shape index column can be filled with each record's position.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.types.ColumnTypes;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.Vector;

import uk.ac.ralvinex.ccg.dbffile.DbfFieldDef;
import uk.ac.ralvinex.ccg.dbffile.DbfFile;
import uk.ac.ralvinex.ccg.dbffile.DbfFileException;
import uk.ac.ralvinex.ccg.dbffile.DbfFileWriter;
import uk.ac.ralvinex.ccg.shapefile.ShapeArc;
import uk.ac.ralvinex.ccg.shapefile.ShapePoint;
import uk.ac.ralvinex.ccg.shapefile.ShapePolygon;
import uk.ac.ralvinex.ccg.shapefile.Shapefile;
import uk.ac.ralvinex.ccg.shapefile.ShapefileShape;

public class ShapeFileWriter {


  /**
   * Shape type codes of the shapefile format: 1 point, 3 polyline, 5 polygon; createShapes accepts
   * only these three and throws for any other value.
   */
  public final static int GEOMETRYTYPE_POINT = 1;
  public final static int GEOMETRYTYPE_POLYGON = 5;
  public final static int GEOMETRYTYPE_LINE = 3;

  // **********************************************************************
  // Type of geometry encoding. 
  // Either a jts geometry, a special space separated pointlist or WKT
  // **********************************************************************

   public final static int ENCODING_JTS_GEOMETRY = 1;
   /**
    * createShapes does not always keep the encoding it is given: a column of the Geometry type is
    * always read as JTS, and otherwise any value except WKT is read as a point list.
    */
   public final static int ENCODING_POINTLIST = 2;
   public final static int ENCODING_WKT = 3;

// ***********************************************************************
// Settings for dbase file column types
// ***********************************************************************

   public static final int DBF_STRING_LEN = 50;
   /**
    * These values, and DBF_STRING_LEN above, are fallbacks for addDbfField when column metadata
    * reports a precision or scale of zero or less; string widths add 10 to DBF_STRING_LEN.
    */
   public static final int DBF_NUMERIC_LEN = 20;
   public static final int DBF_FLOAT_LEN = 20;
   public static final int DBF_DEC_COUNT = 10;

   /**
    * println writes to the stream only when verbose is set and a stream is present, so with the
    * no-argument constructor messages reach the debug log alone.
    */
   private boolean verbose = false;
   private PrintStream messageStream = null;

   /**
    * Set on every call to the core createShapeFile, including those made through appendShapeFile,
    * in the order minX, minY, maxX, maxY; null until the first write.
    */
   private double[] boundingBox = null;


   /**
    * When on, and a dBase field named shapeIndexName exists (compared trimmed and ignoring case),
    * that field in each record is overwritten with the record's zero-based position as a Long.
    */
   private boolean addShapeIndex = false;
   private String shapeIndexName = "shapeindex";

   public ShapeFileWriter(boolean verbose,PrintStream messageStream){
        this.verbose = verbose;
        this.messageStream = messageStream;

   }

   public ShapeFileWriter(boolean verbose){
     this.verbose = verbose;
     this.messageStream = System.out;
   }

   public ShapeFileWriter(){

   }

    private void println(String msg){
    if (verbose && messageStream != null)
       messageStream.println("[ShapeFileWriter] "+msg);
    ServerLog.logDebug(this,null,msg,null);
    
    }


   public double[] getBoundingBox(){
     return boundingBox;
   }


   /**
    * Writes filename.shp, then .shx, then .dbf; the extensions are appended to filename, so pass
    * the base name only. Each element of dbfRecords must be a Vector ordered like dbfFieldDef, and
    * the .dbf header is sized from dbfRecords.size(). Records are changed in place when the shape
    * index is filled. The finally block closes the dBase writer and the Shapefile object even when
    * a write throws.
    */
   public void createShapeFile(int geometryType,String filename, ShapefileShape[] shapes,Vector dbfRecords,
                                    DbfFieldDef[] dbfFieldDef) throws IOException,DbfFileException,Exception{
   Shapefile sf = null;
   DbfFileWriter dbfw = null;
      try {
         // The box is computed first because the Shapefile constructor takes it; with no shapes it
         // stays at the MAX_VALUE sentinels that calcBbox starts from.
         boundingBox = calcBbox(shapes);
         sf = new Shapefile(geometryType,boundingBox,shapes);
          println("New ShapeFile '"+filename+"' object created with "+shapes.length+" records");
          String shpName = filename+".shp";
          FileOutputStream fos = new FileOutputStream(shpName);
          sf.writeShapefile(fos);
          println("Shapefile '"+shpName+"' written with "+shapes.length+" records");

         // Create an index for the shape file
           String shxName = filename+".shx";
         FileOutputStream fosi = new FileOutputStream(shxName);
         sf.writeIndex(fosi);
        println("Shapefile index '"+shxName+"' written with "+shapes.length+" records");

         // Write dbf file as well
           String dbfName = filename+".dbf";
         dbfw = new DbfFileWriter(dbfName);
         dbfw.writeHeader(dbfFieldDef,dbfRecords.size());
         // Looked up once for all records; -1 when no field carries the index name, which leaves
         // every record unchanged.
         int shapeIndexColumn = getShapeIndexColumn(dbfFieldDef);
         for (int i=0;i<dbfRecords.size();i++){
            Vector rec  = (Vector) dbfRecords.get(i);
            if (addShapeIndex && shapeIndexColumn >= 0){
                   // Example: with the index enabled, the third record gets Long 2 in that column.
                   rec.set(shapeIndexColumn,new Long(i));
            }
           dbfw.writeRecord(rec);
         }
         println("DBF file '"+dbfName+"' written with "+dbfRecords.size()+" records");
      } finally{
        if (dbfw != null)
            dbfw.close();
        if (sf != null)
          sf.close();
      }
  }

   /**
    * Rebuilds the files rather than appending to them in place. Every shape and every dBase record
    * of the existing files is read into memory, the new ones follow them, and the whole set goes
    * through createShapeFile with the old file's shape type. newDbfRecords needs at least one
    * entry per new shape. The .dbf is rewritten with the dbfFieldDef passed in, not with the field
    * layout read from the old file.
    */
   public void appendShapeFile(String filename,ShapefileShape[] newShapes,Vector newDbfRecords,
                                    DbfFieldDef[] dbfFieldDef) throws IOException,DbfFileException,Exception{
   Shapefile shp = null;
   DbfFile dbf = null;
      try {
          String shpname = filename+".shp";
          println("Appending to shapefile '"+shpname+"'");
          shp = new Shapefile(new File(shpname));
         println("Old shapefile contains "+shp.getShapes().length+" shapes");
         ShapefileShape[] oldShapes = shp.getShapes();
         int len = oldShapes.length+newShapes.length;
         ShapefileShape[] shapes = new ShapefileShape[len];
         int pos=0;
         for (int i=0;i<oldShapes.length;i++){
            shapes[pos] = oldShapes[i];
            pos++;
         }
           String dbfname = filename+".dbf";
          dbf = new DbfFile(dbfname);
          Vector oldDbfRecords = new Vector();
          println("Appending to dbfile '"+dbfname+"'");
          // Reads records by index from 0 up to getLastRec(), exclusive.
          for (int i=0;i<dbf.getLastRec();i++){
            oldDbfRecords.add(dbf.ParseDbfRecord(i));
          }
         println("Old dbffile contains "+oldDbfRecords.size()+" records");
         // Append the new records and shapes
           int shapeIndexColumn = getShapeIndexColumn(dbfFieldDef);
         for (int i=0;i<newShapes.length;i++){
            shapes[pos] = newShapes[i];
            Vector rec = (Vector) newDbfRecords.get(i);
            if (addShapeIndex && shapeIndexColumn >= 0){
                   // pos continues after the old shapes, so with 10 old shapes the first new
                   // record gets 10; createShapeFile numbers every record by position again under
                   // the same condition.
                   rec.set(shapeIndexColumn,new Long(pos));
            }
            oldDbfRecords.add(rec);
            pos++;
         }

         // Create a new version of the dbffile and shapefile
         createShapeFile(shp.getShapeType(),filename,shapes, oldDbfRecords,dbfFieldDef);

      } finally{
        if (shp != null)
          shp.close();
        if (dbf != null)
          dbf.close();
      }
  }

   /**
    * Uses the data's own metadata, so every column, the geometry column included, becomes a dBase
    * field.
    */
   public void createShapeFile(int geometryType,String filename,RowList data,int geometryEncoding,String geometryColumn) throws Exception{
      createShapeFile(geometryType,filename,data.getMetadata(),data,geometryEncoding,geometryColumn,(String[])null);

   }



 public void createShapeFile(int geometryType,String filename,RowMetadata dbfMeta,RowList data,int geometryEncoding,String geometryColumn) throws Exception{
    createShapeFile(geometryType,filename,dbfMeta,data,geometryEncoding,geometryColumn,(String[])null);

 }

  /**
   * Wraps the single row in a RowList built from the row's own metadata, which gives a file with
   * one shape.
   */
  public void createShapeFile(int geometryType,String filename,Row data,int geometryEncoding,String geometryColumn) throws Exception{

    RowList rl=  data.getMetadata().createRowList();
    rl.add(data);
     createShapeFile(geometryType,filename,rl,geometryEncoding,geometryColumn);

  }

  /**
   * With dataColumn null, every column of dbfMeta is exported in metadata order; otherwise only
   * the named columns are, in the given order. Field definitions and record values are built from
   * the same dataColumn array, so value h of each record matches field h.
   */
  public void createShapeFile(int geometryType,String filename,RowMetadata dbfMeta,RowList data,int geometryEncoding,String geometryColumn,String[] dataColumn) throws Exception{
     DbfFieldDef[] dbfFieldDef = null;
     if (dataColumn != null){
        dbfFieldDef = createDdfFieldDef(dbfMeta,dataColumn);
     } else {
          dbfFieldDef = createDdfFieldDef(dbfMeta);
          dataColumn = new String[dbfMeta.size()];
          for (int i=0;i < dbfMeta.size();i++){
            dataColumn[i] = dbfMeta.column(i).getName();
          }
     }
     Vector dbfData = createDataValueVector(data,dataColumn,dbfFieldDef);
     ShapefileShape[] shape = createShapes(data,geometryType,geometryEncoding,geometryColumn);
     createShapeFile(geometryType,filename,shape, dbfData,dbfFieldDef);

  }


  /**
   * Wraps the row in a one-row RowList taken from the row's metadata and keeps the given column
   * selection.
   */
  public void createShapeFile(int geometryType,String filename,RowMetadata dbfMeta,Row data,int geometryEncoding,String geometryColumn,String[] dataColumn) throws Exception{
    RowList rl=  data.getMetadata().createRowList();
    rl.add(data);
    createShapeFile(geometryType,filename,dbfMeta,rl,geometryEncoding,geometryColumn,dataColumn);
  }


  public void createShapeFile(int geometryType,String filename,RowMetadata dbfMeta,Row data,int geometryEncoding,String geometryColumn) throws Exception{

    createShapeFile(geometryType,filename,dbfMeta,data,geometryEncoding,geometryColumn,(String[]) null);
  }



  /**
   * Prepares fields, records and shapes the same way as the row-based createShapeFile, then hands
   * them to the shape-array appendShapeFile. geometryType is used only to build the new shapes;
   * the rewritten file keeps the type the old file already has.
   */
  public void appendShapeFile(int geometryType,String filename,RowMetadata dbfMeta,RowList data,int geometryEncoding,String geometryColumn,String[] dataColumn) throws Exception{
     DbfFieldDef[] dbfFieldDef = null;
     if (dataColumn != null){
        dbfFieldDef = createDdfFieldDef(dbfMeta,dataColumn);
     } else {
          dbfFieldDef = createDdfFieldDef(dbfMeta);
          dataColumn = new String[dbfMeta.size()];
          for (int i=0;i < dbfMeta.size();i++){
            dataColumn[i] = dbfMeta.column(i).getName();
          }
     }
     Vector dbfData = createDataValueVector(data,dataColumn,dbfFieldDef);
     ShapefileShape[] shape = createShapes(data,geometryType,geometryEncoding,geometryColumn);
     appendShapeFile(filename, shape, dbfData,dbfFieldDef);

  }

   /**
    * One-row form: the row is wrapped in a RowList from its own metadata before appending.
    */
   public void appendShapeFile(int geometryType,String filename,RowMetadata dbfMeta,Row data,int geometryEncoding,String geometryColumn,String[] dataColumn) throws Exception{
      RowList rl=  data.getMetadata().createRowList();
      rl.add(data);
      appendShapeFile(geometryType,filename,dbfMeta,rl,geometryEncoding,geometryColumn,dataColumn);
   }

   public void appendShapeFile(int geometryType,String filename,RowMetadata dbfMeta,Row data,int geometryEncoding,String geometryColumn) throws Exception{
      RowList rl=  data.getMetadata().createRowList();
      rl.add(data);
      appendShapeFile(geometryType,filename,dbfMeta,rl,geometryEncoding,geometryColumn);
   }

   /**
    * A null dataColumn means every column of dbfMeta is written.
    */
   public void appendShapeFile(int geometryType,String filename,RowMetadata dbfMeta,RowList data,int geometryEncoding,String geometryColumn) throws Exception{

      appendShapeFile(geometryType,filename,dbfMeta,data,geometryEncoding,geometryColumn,(String[])null);

   }


  /**
   * One field per column of rm, in metadata order.
   */
  private DbfFieldDef[] createDdfFieldDef(RowMetadata rm){
     DbfFieldDef[] dbfFields = new DbfFieldDef[rm.size()];
     for (int i=0;i < rm.size();i++){
        ColumnMetadata cm = rm.column(i);
        addDbfField(dbfFields, i, cm);
     }

      return dbfFields;
   }

  /**
   * Columns are looked up by name in rm, so the fields follow the order of dataColumn rather than
   * the metadata order.
   */
  private DbfFieldDef[] createDdfFieldDef(RowMetadata rm,String[] dataColumn){
     DbfFieldDef[] dbfFields = new DbfFieldDef[dataColumn.length];
     for (int i=0;i < dataColumn.length;i++){
        ColumnMetadata cm = rm.column(dataColumn[i]);
        addDbfField(dbfFields, i, cm);
     }

      return dbfFields;
   }

  /**
   * Integral numeric columns become 'N' with 0 decimals. Other numeric columns become 'F'.
   * Everything else becomes 'C'. A width or decimal count of zero or less falls back to the
   * defaults. Example: a string column with precision 40 gets width 50, and one without precision,
   * or too long for dBase's 254 characters (PostgreSQL's unbounded varchar), gets 60.
   */
  private void addDbfField(DbfFieldDef[] dbfFields, int i, ColumnMetadata cm) {
    char datatype = 'C';
     int len=cm.getPrecision();
     int dec=cm.getScale();
     if (cm.isNumeric() && cm.isIntegral()){
        datatype = 'N';
        if (len <= 0)
           len = DBF_NUMERIC_LEN;
        dec = 0;
     } else if (cm.isNumeric() && !cm.isIntegral()){
       datatype = 'F';
       if (len <= 0)
        len = DBF_FLOAT_LEN;
       if (dec <= 0)
        dec = DBF_DEC_COUNT;
     } else {
       datatype = 'C';

       int prec = cm.getPrecision();
       if (prec <= 0 || prec > 254 - 10)
         len = DBF_STRING_LEN+10;
       else
         len = prec+10;
       dec = 0;
     }
     dbfFields[i] = new DbfFieldDef(truncateName(cm.getName(),i,11), datatype, len,dec);
  }

  /**
   * Names of up to maxLen characters come back unchanged, and longer ones keep their first maxLen;
   * with 11, 'population_total' becomes 'population_'.
   */
  private String truncateName(String name,int suffix,int maxLen){

     if (name.length() > maxLen)
        name = name.substring(0, maxLen);
       
     return name;
  }

  /**
   * Builds one Vector per row, with one value per dataColumn entry typed by the matching field. A
   * null column value stays null, 'C' takes the column's string form, 'F' a Double and 'N' a Long.
   * addDbfField produces only these three types. Column names are trimmed before the lookup.
   */
  private Vector createDataValueVector(RowList data,String[] dataColumn,DbfFieldDef[] dbfFieldDef){
     Vector dbfData = new Vector();
     for (int i=0;i < data.size();i++){
         Row r = data.row(i);
         Vector rec = new Vector();
         for (int h=0;h < dataColumn.length;h++){
            String name = dataColumn[h].trim();
             if (r.column(name).isNull())
                rec.add(null);
             else
            switch (dbfFieldDef[h].fieldtype){
                case 'C':
                   {
                     rec.add(r.column(name).toString());
                     break;
                   }
               case 'F':
                 {
                   rec.add(new Double(r.column(name).toDouble()));
                   break;
                 }
               case 'N':
                 {
                   rec.add(new Long(r.column(name).toLong()));
                   break;
                 }
            }
         }

   
         dbfData.add(rec);
     }
     return dbfData;
  }


   /**
    * Makes one shape per row and keeps row order, so shape i pairs with dBase record i written
    * from the same RowList.
    */
   private ShapefileShape[] createShapes(RowList data,int geometryType,int geometryEncoding,String geometryColumn)throws Exception{
       Vector shapes = new Vector();
               // ***********************************************************
               // Test the type of column
               // ***********************************************************
     if (data.getMetadata().column(geometryColumn).getType().equals(ColumnTypes.getInstance().Geometry)){
         geometryEncoding = ENCODING_JTS_GEOMETRY;
     } else {
             if (geometryEncoding != ENCODING_WKT)
               geometryEncoding = ENCODING_POINTLIST;
          }

     InternalGeometry ig=null;
         for (int i=0;i< data.size();i++){
             Row r = data.row(i);
             switch (geometryEncoding){
                 case ENCODING_JTS_GEOMETRY :
                   {
                     ig = extractGeometry(r.column(geometryColumn).toGeometry());
                     break;
                   }
                 case ENCODING_POINTLIST:
                   {
                       ig = extractFromPointList(r.column(geometryColumn).toString()," ");
                       break;
                   }
                 case ENCODING_WKT:
                   {
                     ig = extractGeometry(r.column(geometryColumn).toGeometry());
                     break;
                   }
                 default:
                     throw new Exception("Unknown geometry encoding '"+geometryEncoding+"'");
             }
             // ****************************************************
             // Create the shape for the geometry type
             // ****************************************************
             switch (geometryType){
                 // Only the first coordinate of the geometry is kept; a row whose geometry yields
                 // no points throws here with an index error.
                 case GEOMETRYTYPE_POINT: {
                     shapes.add(ig.points[0]);
                     break;
                 }

                 case GEOMETRYTYPE_LINE: {
                     // A line becomes a single-part arc starting at point 0; its box comes from
                     // calcBbox and so carries the small margin added there.
                     shapes.add(new ShapeArc(calcBbox(ig.points),new int[] {0},ig.points));
                     break;
                 }
                 case GEOMETRYTYPE_POLYGON: {
                     // Point-list input brings no bbox or parts, so the box is computed from the
                     // points and the whole list forms one ring; JTS polygons bring their envelope
                     // and ring offsets.
                     if (ig.bbox == null)
                        ig.bbox = calcBbox(ig.points);
                     if (ig.parts != null)
                      shapes.add(new ShapePolygon(ig.bbox,ig.parts,ig.points));
                     else
                        shapes.add(new ShapePolygon(ig.bbox,new int[] {0},ig.points));
                     break;
                  }
                 default:
                     throw new Exception("Geometrytype no. '"+geometryType+"' is not supported in ShapeFileWriter");
             }
             
         }

      ShapefileShape[] shape = new ShapefileShape[shapes.size()];
      shapes.toArray(shape);
      return shape;
  }



  /**
   * Copies the JTS envelope into bbox as minX, minY, maxX, maxY, leaving zeros if no envelope is
   * returned, and then flattens the coordinates. Polygons and multipolygons also fill parts; any
   * other type, such as a point or a line, gets all its coordinates and leaves parts null.
   */
  private InternalGeometry extractGeometry(com.vividsolutions.jts.geom.Geometry g)throws Exception{
     InternalGeometry ig = new InternalGeometry();
     Envelope env = g.getEnvelopeInternal();
     double[] d = {0d,0d,0d,0d};
     ig.bbox = d;
     if (env != null){
         ig.bbox[0] = env.getMinX();
         ig.bbox[1] = env.getMinY();
         ig.bbox[2] = env.getMaxX();
         ig.bbox[3] = env.getMaxY();
     }
     if (g.getGeometryType().equalsIgnoreCase("POLYGON")){
         extractPolygonGeometry(ig,(com.vividsolutions.jts.geom.Polygon)g);
     } else if (g.getGeometryType().equalsIgnoreCase("MULTIPOLYGON")){
         extractMultipolygonGeometry(ig,(com.vividsolutions.jts.geom.MultiPolygon)g);
     } else {
       ig.points = fromGeometry2ShapePoints(g);
     }
     return ig;
  }


  /**
   * Writes the exterior ring first and each hole after it, and records the start index of every
   * ring in ig.parts. The point array is sized by poly.getNumPoints(), which counts all rings.
   * Example: a 5-point exterior and one 4-point hole give 9 points and parts {0, 5}.
   */
  private void extractPolygonGeometry(InternalGeometry ig,Polygon poly)throws Exception{
      int npoints = poly.getNumPoints();
      int nInteriorRings = poly.getNumInteriorRing();
      int nRings = nInteriorRings + 1;
      ig.points = new ShapePoint[npoints];
      ig.parts = new int[nRings];
      int copyPos=0;
      int lastLength = 0;
      LineString extRing = poly.getExteriorRing();
       if (extRing == null)
          throw new Exception("Exterior ring for the polygon is null");
       // A closed ring repeats its first point as its last, so fewer than four points cannot
       // enclose an area.
       if (extRing.getNumPoints() < 4)
           throw new Exception("Number of points in an exterior ring must be > 3. Number is "+extRing.getNumPoints());
       // If this ring is counter clockwise the point order must be reversed
       if (CGAlgorithms.isCCW(extRing.getCoordinates()))
          extRing = (LineString) extRing.reverse();
      // Shapefile polygons expect outer rings clockwise and holes counterclockwise, hence the
      // reversal of the exterior above and of holes below.
      ShapePoint[] tempPoints = fromGeometry2ShapePoints(extRing);
      System.arraycopy(tempPoints,0,ig.points,copyPos,tempPoints.length);
      ig.parts[0] = 0;
      lastLength = tempPoints.length;
      for (int t=0;t < nInteriorRings;t++){
        LineString intRing = poly.getInteriorRingN(t);
        // If this ring is clockwise the point order must be reversed
        if (!CGAlgorithms.isCCW(intRing.getCoordinates())){
          intRing = (LineString)intRing.clone();
          intRing = (LineString) intRing.reverse();
        }
        tempPoints = fromGeometry2ShapePoints(intRing);
        // Each hole starts right after the previous ring, so its offset is the running sum of the
        // earlier ring lengths.
        copyPos += lastLength;
        System.arraycopy(tempPoints,0,ig.points,copyPos,tempPoints.length);
        ig.parts[t+1] = copyPos;
        lastLength = tempPoints.length;
      }
  }


   /**
    * Counts one exterior plus its holes for each member polygon to size parts. It then copies each
    * polygon's coordinates and records each ring's start from the ring point counts. Example:
    * polygon A with a 5-point exterior and a 4-point hole, plus polygon B with a 5-point exterior,
    * gives 14 points and parts {0, 5, 9}.
    */
   private void extractMultipolygonGeometry(InternalGeometry ig,MultiPolygon multi) throws Exception{
       int npoints = multi.getNumPoints();
       ig.points = new ShapePoint[npoints];
       int nrings = 0;
       for (int t=0;t<multi.getNumGeometries();t++){
            Polygon p = (Polygon) multi.getGeometryN(t);
           // One exterior ring plus the interior rings
           nrings++;
           nrings += p.getNumInteriorRing();
       }
       ig.parts = new int[nrings];
       int u=0;
       int[] pointsPerRing = new int[nrings];
       int copyPos=0;
       for (int t=0;t<multi.getNumGeometries();t++){
            Polygon p = (Polygon) multi.getGeometryN(t);
           // A JTS polygon lists its coordinates exterior first and then each hole, the same order
           // the offsets below assume.
           ShapePoint[] tempPoints = fromGeometry2ShapePoints(p);
           System.arraycopy(tempPoints,0,ig.points,copyPos,tempPoints.length);
           ig.parts[u] = copyPos;
           pointsPerRing[u] = p.getExteriorRing().getNumPoints();
           copyPos+=pointsPerRing[u];
           u++;
           for (int v=0;v<p.getNumInteriorRing();v++){
             pointsPerRing[u] = p.getInteriorRingN(v).getNumPoints();
             ig.parts[u] = copyPos;
             copyPos += pointsPerRing[u];
             u++;

           }
       }
   }


   /**
    * Reads alternating x and y tokens split on sep, so '0 0 10 0 10 10' gives three points. The
    * array holds countTokens()/2 points, so a trailing x without a y is dropped, and a non-numeric
    * token throws NumberFormatException. bbox and parts stay null.
    */
   private InternalGeometry extractFromPointList(String s,String sep){
     InternalGeometry ig = new InternalGeometry();
     StringTokenizer st = new StringTokenizer(s,sep);
     double x=0,y=0;
     int i=0;
     int len = st.countTokens()/2;
     int count=0;
     ig.points = new ShapePoint[len];
     String coord;
     while (st.hasMoreTokens()){
         coord = st.nextToken().trim();
         if (i % 2 == 0){
             x = Double.parseDouble(coord);
         } else {
             y = Double.parseDouble(coord);
             ig.points[count] = new ShapePoint(x,y);
             count++;
         }
         i++;
     }
     return ig;
  }




   /**
    * Copies x and y of each coordinate and drops any z value; getNumPoints gives the same count as
    * the length of getCoordinates.
    */
   private ShapePoint[] fromGeometry2ShapePoints(Geometry g)throws Exception{
       int len = g.getNumPoints();
       ShapePoint[] points = new ShapePoint[len];

      Coordinate[] c = g.getCoordinates();
      int count=0;
      for (int i=0;i<len;i++){
          points[count] = new ShapePoint(c[count].x,c[count].y);
          count++;
      }
      return points;
   }







    /**
     * Returns {minX, minY, maxX, maxY} over all shapes. A point widens the box to its coordinate
     * minus or plus 0.00001, so a single point (3, 4) gives {2.99999, 3.99999, 3.00001, 4.00001}.
     * Arcs and polygons recurse over their points and carry the same margin. With no shapes the
     * MAX_VALUE sentinels are returned unchanged, and any other shape class throws.
     */
    private double[] calcBbox(ShapefileShape[] shapes) throws Exception{
        double buffer = 0.00001;
        double[] bbox = new double[]
            {Double.MAX_VALUE, Double.MAX_VALUE,
                -Double.MAX_VALUE, -Double.MAX_VALUE};

        for (int i = 0; i < shapes.length; i++) {
            if (shapes[i] instanceof ShapePoint) {
                ShapePoint point = (ShapePoint) shapes[i];
                if (point.getX() < bbox[0])
                    bbox[0] = point.getX()-buffer;
                if (point.getX() > bbox[2])
                    bbox[2] = point.getX()+buffer;
                if (point.getY() < bbox[1])
                    bbox[1] = point.getY()-buffer;
                if (point.getY() > bbox[3])
                    bbox[3] = point.getY()+buffer;
            } else if (shapes[i] instanceof ShapeArc) {
                ShapeArc arc = (ShapeArc) shapes[i];
                ShapePoint[] points = arc.getPoints();
                double[] b = calcBbox(points);
                if (b[0] < bbox[0])
                    bbox[0] = b[0];
                if (b[2] > bbox[2])
                    bbox[2] = b[2];
                if (b[1] < bbox[1])
                    bbox[1] = b[1];
                if (b[3] > bbox[3])
                    bbox[3] = b[3];
            } else if (shapes[i] instanceof ShapePolygon) {
                ShapePolygon poly = (ShapePolygon) shapes[i];
                ShapePoint[] points = poly.getPoints();
                double[] b = calcBbox(points);
                if (b[0] < bbox[0])
                    bbox[0] = b[0];
                if (b[2] > bbox[2])
                    bbox[2] = b[2];
                if (b[1] < bbox[1])
                    bbox[1] = b[1];
                if (b[3] > bbox[3])
                    bbox[3] = b[3];

            } else {
                throw new Exception("ShapeType not supported");
            }
        }
        return bbox;
    }

  /**
   * Returns the position of the first field whose trimmed name equals shapeIndexName ignoring
   * case, or -1 when none does.
   */
  private int getShapeIndexColumn(DbfFieldDef[] dbfFieldDef) {
    for (int i=0;i < dbfFieldDef.length;i++){
       if (dbfFieldDef[i].fieldname.toString().trim().equalsIgnoreCase(shapeIndexName))
          return i;
    }
    return -1;
  }

  public void setAddShapeIndex(boolean addShapeIndex) {
    this.addShapeIndex = addShapeIndex;
  }

  /**
   * Takes effect on the next write; the match ignores case and surrounding spaces in the field
   * name.
   */
  public void setShapeIndexName(String shapeIndexName) {
    this.shapeIndexName = shapeIndexName;
  }

 /**
  * Carries one row's geometry from the extract methods to createShapes. bbox is in the order minX,
  * minY, maxX, maxY, points is flattened across all rings, and parts holds the start index of each
  * ring in points. bbox and parts may be null for point-list input.
  */
 private class InternalGeometry {

    public double[] bbox = null;
    public int[] parts = null;
    public ShapePoint[] points = null;

 }

}
