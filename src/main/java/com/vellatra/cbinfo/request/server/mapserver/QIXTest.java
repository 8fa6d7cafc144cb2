/*
 * Exercises for reading shapefiles with a loader that keeps only the records inside an extent,
 * converting their shapes to JTS geometries, and writing filtered or annotated results back as
 * .shp, .shx and .dbf files. shapefileShape2JTSGeometry maps point, arc and polygon shape types to
 * JTS types, and cutByPolygon, jtsValidateTest and jtsRelateTest all pass their shapes through it.
 * Every writer follows the same sequence: build a Shapefile from a ShapePolygon array, write the
 * .shp, then the .shx, then a DbfFileWriter header followed by exactly as many records as it
 * declares. Each test method catches its own exceptions and prints them instead of propagating
 * them.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.IntersectionMatrix;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.geom.TopologyException;
import com.vividsolutions.jts.io.WKTReader;
import com.vividsolutions.jts.operation.valid.IsValidOp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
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


public class QIXTest
{

	/**
	 * Loads only the records of a shapefile that fall within a fixed extent, using the Shapefile
	 * constructor that takes a bounding box, and opens the matching DBF. It returns nothing and
	 * only prints the count.
	 */
	static void loadFromExtentTest()
	{
	  try
	  {
		  String  outputShpFileName = new String("c:/temp/extcut");
		  String  inputShpFileName = new String("C:/Temp/matrikel_region");
		  // The extent array is ordered minX, minY, maxX, maxY, the same layout calcBbox and
		  // fitBbox use. Here it is a 5000 by 5000 unit square.
		  double[] searchExtent = new double[] {600000,6100000,605000,6105000};
          //
		  System.out.println("Loading shapefile with extent");
		  //
		  Shapefile   partialShpFile =  new Shapefile(inputShpFileName +".shp",searchExtent);
		  // Each entry is the record number of a loaded shape in the full file. cutByPolygon and
		  // jtsValidateTest use these numbers to address DBF rows, while the shapes themselves are
		  // fetched by position.
		  ArrayList shpIdxes = partialShpFile.getPartialShapeIndexes();
		  System.out.println("Done, recordCount=" + partialShpFile.getRecordCount());
		  DbfFile dbfFile = new DbfFile(inputShpFileName +".dbf");
	  } 
	  catch (Exception e)
	  {
		  System.out.println("Unexpected Exception reading shapefile" + e);
	  }
	}
	
	/**
	 * Selects the input shapes that intersect one polygon of a cut shapefile and writes them, with
	 * their attribute rows, to a new shapefile. Loading the input restricted to the cut polygon's
	 * bounds narrows the candidates cheaply. The exact JTS intersects test then drops shapes whose
	 * boxes overlap but whose geometry does not. Shapes and DBF rows are appended in the same loop
	 * order, so row k of the .dbf belongs to shape k of the .shp.
	 */
	static void cutByPolygon(String cutShpFileName, int cutShpIdx, String inputShpFileName, String outputShpFileName)
	{
	  try
	  {
          PrecisionModel pm = new PrecisionModel();
		  //
		  System.out.println("Loading cutShapeFile " + cutShpFileName);
		  //
		  Shapefile   cutShpFile =  new Shapefile(cutShpFileName +".shp");
		  // The cast requires record cutShpIdx to be a polygon. Its bounds become the load extent
		  // for the input file below, and a ClassCastException would land in the catch at the end.
		  ShapePolygon cutShape = (ShapePolygon)cutShpFile.getShape(cutShpIdx);
		  System.out.println("Done, recordCount=" + cutShpFile.getRecordCount());
          //
          Geometry cutGeom = shapefileShape2JTSGeometry(cutShpFile.getShape(cutShpIdx), pm, 0, false);
          //
		  System.out.println("Loading inputShpFile " + inputShpFileName);
		  //
		  Shapefile   inputShpFile =  new Shapefile(inputShpFileName +".shp",cutShape.getBounds());
		  ArrayList< Integer> shpIdxes = inputShpFile.getPartialShapeIndexes();
		  DbfFile inputDbfFile = new DbfFile(inputShpFileName +".dbf");
		  System.out.println("Done, recordCount=" + inputShpFile.getRecordCount());
		  System.out.println("Filtering input shapes...");
		  Vector<Integer> outIndexes = new Vector<Integer>();
		  Vector<ShapefileShape> outShapes = new Vector<ShapefileShape>();
		  for (int i=0; i < shpIdxes.size(); i++)
		  {
			// Prints progress every 100 candidates (0, 100, 200, ...) on one line.
			if (i%100 == 0)
		      System.out.print(i + " ");
		    //
		    Integer shapeidx = shpIdxes.get(i);
            // Shapes in the partially loaded file are fetched by position i. shapeidx keeps the
            // record number for the DBF lookup further down.
            ShapefileShape shapeCandidate = inputShpFile.getShape(i);
            //
            Geometry candidateGeom = shapefileShape2JTSGeometry(shapeCandidate, pm, 0, false);
            // In JTS, intersects is true for any shared point, so shapes that only touch the cut
            // polygon's boundary are selected too.
            if (cutGeom.intersects(candidateGeom))
            {
				outIndexes.add(shapeidx);
                outShapes.add(shapeCandidate);
			}
		}
		System.out.println("\nFiltering input shapes done, " + outIndexes.size() + " records selected from " + shpIdxes.size() + " candidates");
		//
		// calc extent for all input shapes in vector
		//
		double[] bboxAll = new double[] {Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE};
		ShapePolygon[] polys = new ShapePolygon[outShapes.size()];
		for (int i=0; i < outShapes.size(); i++)
		{
			// The cast requires the input file to hold polygons. fitBbox widens bboxAll over every
			// vertex, so the header box becomes the union of the selected shapes, not the cut
			// polygon's bounds.
			polys[i] = (ShapePolygon)outShapes.get(i);
			fitBbox(bboxAll,polys[i].getPoints());
		}
	    // 5 = polygon shape type
	    Shapefile sf = new Shapefile(5, bboxAll, polys);
	    // Writing output file   
	    FileOutputStream fos = new FileOutputStream(outputShpFileName + ".shp");
	    // The .shp is written before the .shx, and both are written from the same in-memory
	    // Shapefile.
	    sf.writeShapefile(fos);
	    System.out.println(outputShpFileName + ".shp written with " + outShapes.size() + " records");
	    // file index
	    FileOutputStream fosi = new FileOutputStream(outputShpFileName + ".shx");
	    sf.writeIndex(fosi);
	    System.out.println(outputShpFileName + ".shx written with " + outShapes.size() + " records");
	    // DBF    
	    DbfFileWriter dbfw = new DbfFileWriter(outputShpFileName +".dbf");
	    // Each field definition is copied with its name, type, length and decimal count, so the
	    // output DBF has the same layout as the input.
	    DbfFieldDef[] dbfFields = new DbfFieldDef[inputDbfFile.getNumFields()];
	    for (int i=0; i < inputDbfFile.getNumFields(); i++)
	   	  dbfFields[i] = new DbfFieldDef(inputDbfFile.fielddef[i].fieldname.toString(), inputDbfFile.fielddef[i].fieldtype, inputDbfFile.fielddef[i].fieldlen, inputDbfFile.fielddef[i].fieldnumdec);
	    //
	    dbfw.writeHeader(dbfFields, outShapes.size());
		for (int i=0; i < outShapes.size(); i++)
		{
	      Integer shapeidx = outIndexes.get(i);
	      // Attributes are read by the original record number, so each row follows its shape even
	      // though most input records are skipped.
	      Vector cols = inputDbfFile.ParseDbfRecord(shapeidx);
	      dbfw.writeRecord(cols);
		}
		//
		dbfw.close();
	    System.out.println(outputShpFileName +".dbf written with " + outShapes.size() + " records");
		    
	  } 
	  catch (Exception e)
	  {
		  System.out.println("Unexpected Exception reading shapefile" + e);
	  }
	}
	
	/**
	 * Loads the shapes within an extent and converts each without repair. For every invalid
	 * geometry it prints the JTS validation error, the WKT and the raw DBF record, with both the
	 * record number and the position in the partial file.
	 */
	static void jtsValidateTest()
	{
	  try
	  {
          PrecisionModel pm = new PrecisionModel();
		  String  outputShpFile = new String("c:/temp/extcut");
		  String  inputShpFile = new String("d:/www/lpa/shp/matrikel/mat");
		  double[] searchExtent = new double[] {712562.792116,6190207.900089,722099.774598,6200016.859068};
          //
		  System.out.println("Loading shapefile with extent");
		  //
		  Shapefile   partialShpFile =  new Shapefile(inputShpFile +".shp",searchExtent);
		  ArrayList  shpIdxes = partialShpFile.getPartialShapeIndexes();
		  System.out.println("Done, recordCount=" + partialShpFile.getRecordCount());
		  DbfFile dbfFile = new DbfFile(inputShpFile +".dbf");
		  System.out.println("Starting JTS geometry load / validate test");
		  for (int i=0; i < shpIdxes.size(); i++)
		  {
		    Integer shapeidx = (Integer)shpIdxes.get(i);
            Geometry g = shapefileShape2JTSGeometry(partialShpFile.getShape(i), pm, 0, false);
            // isValid runs the full validation. An IsValidOp is then built for the same geometry
            // only to obtain the error description.
            if (g.isValid()==false)
            {
			  StringBuffer sb = dbfFile.GetDbfRec(shapeidx);
	          System.out.println("JTS Cannot validate shape for shpidx " + shapeidx + ", "+ i + " in output file");
		      IsValidOp isValidOp = new IsValidOp(g);
	          System.out.println("JTS IsValidOp.getValidationError() = " + isValidOp.getValidationError());
	          System.out.println("JTS Geometry=" + g.toString());
	          System.out.println("DBF=" + sb);
	          System.out.println();
	        }
		  }
	      System.out.println("End JTS geometry load / validate test");
	    
	  } 
	  catch (Exception e)
	  {
		  System.out.println("Unexpected Exception reading shapefile" + e);
	  }
	}
	
	/**
	 * Relates a fixed WKT polygon to every shape loaded within its envelope and counts how often
	 * each DE-9IM matrix string occurs. It then writes the partial shapefile back out with a
	 * one-column DBF holding each shape's matrix string, and writes the search polygon as its own
	 * shapefile.
	 */
	static void jtsRelateTest()
	{
	  try
	  {
          PrecisionModel pm = new PrecisionModel();
		  String  inputShpFile = new String("d:/www/lpa/shp/matrikel/mat");
          //
          GeometryFactory fact = new GeometryFactory(pm, 0);
          WKTReader wktRdr = new WKTReader(fact);
          String wkt = "POLYGON ((720600 6197200, 720480.1037656143 6196177.61085216, 722240 6196320, 720400 6195200, 719600 6196000, 719200 6196800, 720600 6197200))";
          Geometry sg = wktRdr.read(wkt);
		  // The envelope of the search polygon becomes the load extent, in minX, minY, maxX, maxY
		  // order.
		  double[] searchExtent = new double[] {sg.getEnvelopeInternal().getMinX(), sg.getEnvelopeInternal().getMinY(), sg.getEnvelopeInternal().getMaxX(), sg.getEnvelopeInternal().getMaxY()};
		  System.out.println("Loading shapefile with extent");
		  //
		  Shapefile   partialShpFile =  new Shapefile(inputShpFile +".shp",searchExtent);
		  ArrayList shpIdxes = partialShpFile.getPartialShapeIndexes();
		  System.out.println("Done, recordCount=" + partialShpFile.getRecordCount());
		  System.out.println("Starting JTS relate test");
		  // ims holds the distinct matrix strings in first-seen order. allims holds one string per
		  // shape in load order, and later supplies the DBF rows.
		  Vector<String> ims = new Vector<String>();
		  Vector<String> allims = new Vector<String>();
		  // Sized for the case where every shape yields a different matrix. count[k] goes with
		  // ims.get(k).
		  int[] count = new int[shpIdxes.size()]; // allocate arraymax size
		  for (int i=0; i < shpIdxes.size(); i++)
		  {
		    Integer shapeidx = (Integer)shpIdxes.get(i);
            Geometry g = null;
            g = shapefileShape2JTSGeometry(partialShpFile.getShape(i), pm, 0, false);
            // Nine question marks serve as the value when relate throws. This is the same width as
            // a matrix string, so it fits the nine-character ISM field and is counted as its own
            // group.
            String imStr = "?????????";
            IntersectionMatrix im = null;
				try {
					// relate can throw TopologyException on invalid geometry. It is caught per
					// shape, so one bad shape does not end the loop, and the catch prints that
					// geometry's validation error.
					im = sg.relate(g);
					imStr = im.toString();
				} catch (TopologyException e) {
					System.out.println("Relate failed: " + e);
					System.out.println("i=" + i +", shapeidx=" + shapeidx);
				    System.out.println("Geometry= " + g.toString());
				    IsValidOp isValidOp = new IsValidOp(g);
				    System.out.println("JTS IsValidOp.getValidationError() = " + isValidOp.getValidationError());
				}
			// Prints the full geometry of each shape whose matrix equals this one pattern.
			if (imStr.equalsIgnoreCase("212F01FF2"))
			{
				System.out.println("Geometry for 212F01FF2: " + g.toString() );
			}
			allims.add(imStr);
		    if (ims.contains(imStr) == false)
		      ims.add(imStr);
		    // indexOf returns the slot just added or an existing one. For example, matrices A, B,
		    // A give ims [A, B] and count [2, 1].
		    count[ims.indexOf(imStr)]++;
		  }
		  for (int i=0; i < ims.size(); i++)
		    System.out.println("IntersectionMatrix: " + ims.get(i) + " Count=" + count[i]);
	      System.out.println("END JTS relate test");
		  // Writing results as SHP
          String  outputShpFile = new String("c:/temp/extcut");
	      FileOutputStream fos = new FileOutputStream(outputShpFile + ".shp");
	      // Writes the partially loaded shapefile itself, so its records are in the same order as
	      // allims.
	      partialShpFile.writeShapefile(fos);
	      System.out.println("partiel SHP file written");
	      FileOutputStream fosi = new FileOutputStream(outputShpFile + ".shx");
	      partialShpFile.writeIndex(fosi);
	      System.out.println("partiel SHX file written");
		  // DBF File
	      DbfFileWriter dbfw = new DbfFileWriter(outputShpFile +".dbf");
	      DbfFieldDef[] dbfFields = new DbfFieldDef[1];
	   	  // A single character field of width 9, exactly the length of a DE-9IM string.
	   	  dbfFields[0] = new DbfFieldDef("ISM", 'C', 9, 0);
	      dbfw.writeHeader(dbfFields, shpIdxes.size());
	      for (int i=0; i < shpIdxes.size(); i++)
		  {
            Integer shapeidx = (Integer)shpIdxes.get(i);
            Vector cols = new Vector();
            cols.add(allims.get(i));
            dbfw.writeRecord(cols);
          }
		  dbfw.close();
	      System.out.println("partiel DBF file written");
          // write the search polygon
          createSinglePolygonShpFile(outputShpFile + "_ip",sg);
	  } 
	  catch (Exception e)
	  {
		  System.out.println("Unexpected Exception reading shapefile " + e);
	  }
	}

    /**
     * Uses reflection over Geometry's public methods. For each name it calls the
     * one-Geometry-argument overload on g1 with g2, and the no-argument overload on g1, printing
     * each result. A name without that signature is skipped silently through
     * NoSuchMethodException. An exception thrown inside the called method prints "-".
     */
    static void jtsFunctionTest()
    {
      try
	  {
          PrecisionModel pm = new PrecisionModel();
		  String  inputShpFile = new String("d:/www/lpa/shp/matrikel/mat");
          //
          GeometryFactory fact = new GeometryFactory(pm, 0); //0=not fixed SRID
          WKTReader wktRdr = new WKTReader(fact);
          String wkt1 = "POLYGON ((720600 6197200, 720480.1037656143 6196177.61085216, 722240 6196320, 720400 6195200, 719600 6196000, 719200 6196800, 720600 6197200))";
          String wkt2 = "POLYGON ((720800 6199000, 724400 6196400, 722800 6194400, 720200 6195400, 716000 6194800, 716800 6199000, 720800 6199000))";
          Geometry g1 = wktRdr.read(wkt1);
          Geometry g2 = wktRdr.read(wkt2);
		  // getMethods also returns inherited Object methods and every overload. A name can
		  // therefore appear several times, and its matching overload is then called once for each
		  // appearance.
		  Method[] methods = Geometry.class.getMethods();
          for (int i=0; i < methods.length; i++)
          {
			// Methods with Geometry as first and only argument
			Class[] signatureGeometry = new Class[1];
			signatureGeometry[0] = Geometry.class;
            try {
			  // Looking the method up by name with explicit parameter types picks the
			  // exact-signature overload, whichever entry of methods[] supplied the name.
			  Method myMethod = Geometry.class.getMethod(methods[i].getName(), signatureGeometry);
			  if (myMethod != null)
			  {
 			    System.out.print("Method: "+ methods[i].getName() + "(g2)");
                Object ret = myMethod.invoke(g1, new Geometry[] {g2});
                System.out.println(" = " + ret);
              }
              else
                System.out.println(" Null");
            } 
            catch (NoSuchMethodException e) {}
            catch (InvocationTargetException e) {System.out.println("-");}
            // Methods with no arguments
			Class[] signatureNone = new Class[0];
			try {
			  Method myMethod = Geometry.class.getMethod(methods[i].getName(), signatureNone);
			  if (myMethod != null)
			  {
 			    System.out.print("Method: "+ methods[i].getName() + "()");
                // Object methods such as wait are called too. Their IllegalMonitorStateException
                // arrives wrapped in InvocationTargetException and prints "-".
                Object ret = myMethod.invoke(g1, new Class[] {});
                System.out.println(" = " + ret);
              }
              else
                System.out.println(" Null");
            } 
            catch (NoSuchMethodException e) {}
            catch (InvocationTargetException e) {System.out.println("-");}
            
		  }
		} catch (Exception e) {
		  System.out.println("Unexpected Exception in jtsFunctionTest " + e);
	    }
    }
	
	/**
	 * Writes a one-record polygon shapefile whose single ring is the rectangle of extent. It also
	 * writes a one-field DBF whose only row holds "bbox".
	 */
	static void createExtentShpFile(String outFile, double[] extent) throws IOException, DbfFileException
	{
	    int NO_RECORDS_TO_WRITE = 1;
        double[] bboxAll = new double[] {Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE};
        ShapePolygon[] polys = new ShapePolygon[NO_RECORDS_TO_WRITE];
		ShapePoint[] lpoints = new ShapePoint[5];
		// One part, starting at point 0.
		int[] lineParts = {0};
	    // The ring runs min/min, max/min, max/max, min/max and back to the start; the fifth point
	    // closes the ring. For example, extent {0,0,2,1} gives (0,0), (2,0), (2,1), (0,1), (0,0).
	    lpoints[0] = new ShapePoint(extent[0],extent[1]);
		lpoints[1] = new ShapePoint(extent[2],extent[1]);
		lpoints[2] = new ShapePoint(extent[2],extent[3]);
		lpoints[3] = new ShapePoint(extent[0],extent[3]);
		lpoints[4] = new ShapePoint(extent[0],extent[1]);
		// The extent serves as both the polygon's bounding box and the file header's box.
		polys[0] = new ShapePolygon(extent, lineParts, lpoints);
	    // Creating new SHAPEFILE object (5 = polygon shape type)
	    Shapefile sf = new Shapefile(5, extent, polys);
	    System.out.println("New ShapeFile object created with " + NO_RECORDS_TO_WRITE + " records");
	    
	    // Writing output file   
	    FileOutputStream fos = new FileOutputStream(outFile + ".shp");
	    sf.writeShapefile(fos);
	    System.out.println("Shapefile written with " + NO_RECORDS_TO_WRITE + " records");
	    
	    // Creating Index file
	    FileOutputStream fosi = new FileOutputStream(outFile + ".shx");
	    sf.writeIndex(fosi);
	    System.out.println("Shapefile index written with " + NO_RECORDS_TO_WRITE + " records");
	    
	    // Here starts the creation of the dbf   
	    DbfFileWriter dbfw = new DbfFileWriter(outFile +".dbf");
	    
	    // creating field definitions 
	    DbfFieldDef[] dbfFields = new DbfFieldDef[1];
	    // Width 5 leaves room for the four-character value written below.
	    dbfFields[0] = new DbfFieldDef("FIELD1", 'C', 5, 0);
	    
	    // Write header
	    dbfw.writeHeader(dbfFields, NO_RECORDS_TO_WRITE);
          Vector record = new Vector();
          record.add("bbox");
          dbfw.writeRecord(record);
	
	    dbfw.close();
	    System.out.println("DBF file written with " + NO_RECORDS_TO_WRITE + " records");
	}
	
	/**
	 * Writes the same three files as createExtentShpFile, but takes the ring from a JTS geometry's
	 * boundary coordinates and the box from its envelope.
	 */
	static void createSinglePolygonShpFile(String outFile, Geometry jtsPoly) throws IOException, DbfFileException
	{
	    int NO_RECORDS_TO_WRITE = 1;
        double[] bboxAll = new double[] {Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE};
        ShapePolygon[] polys = new ShapePolygon[NO_RECORDS_TO_WRITE];
		// For a single-shell polygon, the boundary's coordinates form a closed ring whose last
		// point repeats the first, which is the closure a shapefile ring needs. All the points go
		// into the one part declared by lineParts.
		Coordinate[] coords = jtsPoly.getBoundary().getCoordinates();
		ShapePoint[] lpoints = new ShapePoint[coords.length];
		int[] lineParts = {0};
		for (int i=0; i < coords.length; i++)
		  lpoints[i] = new ShapePoint(coords[i].x,coords[i].y);
		// The envelope is stored in minX, minY, maxX, maxY order and used for both the shape box
		// and the header box.
		double[] extent = new double[4];
		extent[0] = jtsPoly.getEnvelopeInternal().getMinX(); 
		extent[1] = jtsPoly.getEnvelopeInternal().getMinY();
		extent[2] = jtsPoly.getEnvelopeInternal().getMaxX();
		extent[3] = jtsPoly.getEnvelopeInternal().getMaxY();
		polys[0] = new ShapePolygon(extent, lineParts, lpoints);
	    // Creating new SHAPEFILE object (5 = polygon shape type)
	    Shapefile sf = new Shapefile(5, extent, polys);
	    System.out.println("New ShapeFile object created with " + NO_RECORDS_TO_WRITE + " records");
	    
	    // Writing output file   
	    FileOutputStream fos = new FileOutputStream(outFile + ".shp");
	    sf.writeShapefile(fos);
	    System.out.println("Shapefile written with " + NO_RECORDS_TO_WRITE + " records");
	    
	    // Creating Index file
	    FileOutputStream fosi = new FileOutputStream(outFile + ".shx");
	    sf.writeIndex(fosi);
	    System.out.println("Shapefile index written with " + NO_RECORDS_TO_WRITE + " records");
	    
	    // Here starts the creation of the dbf   
	    DbfFileWriter dbfw = new DbfFileWriter(outFile +".dbf");
	    
	    // creating field definitions 
	    DbfFieldDef[] dbfFields = new DbfFieldDef[1];
	    dbfFields[0] = new DbfFieldDef("FIELD1", 'C', 5, 0);
	    
	    // Write header
	    dbfw.writeHeader(dbfFields, NO_RECORDS_TO_WRITE);
          Vector record = new Vector();
          record.add("bbox");
          dbfw.writeRecord(record);

	    dbfw.close();
	    System.out.println("DBF file written with " + NO_RECORDS_TO_WRITE + " records");
	}
	
	/**
	 * Builds a closed rectangular JTS polygon from an extent, using the same corner order as
	 * createExtentShpFile.
	 */
	static Polygon extent2JTSPolygon(double[] ext, PrecisionModel pm, int SRID)
	{
       Coordinate[] points = new Coordinate[5];
       points[0] = new Coordinate(ext[0],ext[1]);
       points[1] = new Coordinate(ext[2],ext[1]);
       points[2] = new Coordinate(ext[2],ext[3]);
       points[3] = new Coordinate(ext[0],ext[3]);
       points[4] = new Coordinate(ext[0],ext[1]);
       // A LinearRing needs a closed sequence, which is why points[4] repeats points[0].
       LinearRing lr = new LinearRing(points, pm, 0);
       return new Polygon(lr, pm, 0);
	}
	
	/*
	 * Converts a shapefile shape (point, arc or polygon) to a JTS geometry.
	 * Optionally tries to repair an invalid single-ring polygon by splitting
	 * it at a repeated coordinate into an exterior ring and a hole.
	 */
	
    static Geometry shapefileShape2JTSGeometry(ShapefileShape shp, PrecisionModel pm, int SRID, boolean validateAndChangeGeometry)
	{
      // Handles shape type codes 1 (point), 3 (arc) and 5 (polygon). Any other type returns null.
      switch (shp.getShapeType())
	  {
        case 1: // point
          return (Geometry)new Point(new Coordinate(((ShapePoint)shp).getX(),((ShapePoint)shp).getY()),pm, SRID);
        case 3: // arc
          ShapeArc shpArc = (ShapeArc)shp;
          // Each part becomes one LineString. A single part is returned as a plain LineString, and
          // several parts as a MultiLineString.
          LineString[] ls = new LineString[shpArc.getNumParts()];
          for (int i=0; i < shpArc.getNumParts(); i++)
          {
            ShapePoint[] shapePoints = shpArc.getPartPoints(i);
            Coordinate[] points = new Coordinate[shapePoints.length];
            for (int i1=0; i1<shapePoints.length; i1++)
            {
              points[i1] = new Coordinate(shapePoints[i1].getX(),shapePoints[i1].getY());
            }
            ls[i] = new LineString(points,pm, SRID);
          }
          if (ls.length > 1)
            return new MultiLineString(ls,pm, SRID);
          else  
            return (Geometry)ls[0];
        case 5: // polygon
          ShapePolygon shpPoly = (ShapePolygon)shp;
		  // Every part is turned into a LinearRing first. Which rings are holes is decided
		  // afterwards.
		  LinearRing[] lr = new LinearRing[shpPoly.getNumParts()];
          // Create ALL rings
          for (int i=0; i < shpPoly.getNumParts(); i++)
          {
            ShapePoint[] shapePoints = shpPoly.getPartPoints(i);
            Coordinate[] points = new Coordinate[shapePoints.length];
            for (int i1=0; i1<shapePoints.length; i1++)
            {
              points[i1] = new Coordinate(shapePoints[i1].getX(),shapePoints[i1].getY());
            }
            lr[i] = new LinearRing(points, pm, SRID);
          }
          if (lr.length > 1)
          {  
		    int numHoles = 0;
		    boolean[] isHole = new boolean[lr.length];
            // Holes are judged only against the first ring: a later ring counts as a hole if it
            // lies within the polygon of ring 0. For parts [outer, inner, separate island],
            // numHoles is 1 and isHole is [false, true, false].
            for (int i=1; i<lr.length; i++)
              if (lr[i].within(new Polygon(lr[0],pm,SRID)))
              {
                numHoles++;
                isHole[i] = true;
              }
            LinearRing[] holes = new LinearRing[numHoles];
            int i1=0;
            for (int i=1; i<lr.length; i++)
              if (isHole[i])
                holes[i1++] = lr[i];
            // With no holes, the rings are treated as separate exteriors and unioned one by one,
            // which for disjoint rings yields a multi-polygon.
            if (numHoles == 0)
            {
		      Geometry g = new Polygon(lr[0],pm,SRID);
              for (int i=1; i<lr.length; i++)
              {
			    g = g.union(new Polygon(lr[i],pm,SRID));
			  }
			  return g;
            }
			else
	        {
              // When some rings are holes and others are not, the returned polygon holds only ring
              // 0 and the holes, and the message is printed.
              if (numHoles+1 != lr.length)
                System.out.println("Cannot convert shape to JTS Polygon witn N exteriors with holes !");
              return new Polygon(lr[0],holes,pm,SRID);
            }
		  }
		  else
          {
            Polygon pl = new Polygon(lr[0],pm,SRID);
            // Repair is attempted only when the flag is true and the single-ring polygon fails
            // validation.
            if (validateAndChangeGeometry)
              if (!pl.isValid())
              {
		        // Examine the coordinates for problems
		        // Solution 1: Try to mace correction using known self-intersecting coordinate values
                Coordinate[] cd = lr[0].getCoordinates();
		        // Scans all pairs of distinct positions for equal coordinates, excluding the
		        // closing pair made of the first and last point. The outer loop reaches the lower
		        // index first, so the first match has i < i1, and both branches inside return.
		        for (int i=0; i<cd.length; i++)
                   for (int i1=0; i1<cd.length; i1++)
                     if (i!=i1)
					 // skip the pair of first and closing point
                     if (!((i==0 && i1==cd.length-1) || (i1==0 && i==cd.length-1)))
                     if (cd[i].x==cd[i1].x && cd[i].y==cd[i1].y)
                     {
					   // found: split shape into parts around
                       LinearRing[] newhole = new LinearRing[1];
                       // Copies cd[i..i1] inclusive, which starts and ends on the repeated
                       // coordinate and so forms a closed ring. For cd = P0,P1,P2,P3,P1,P5,P0, the
                       // first match is i=1, i1=4, and the hole is P1,P2,P3,P1.
                       newhole[0] = new LinearRing(createCoords(cd, i, i1), pm, SRID);
                       // Narrows the range to remove so that one copy of the repeated point stays
                       // in the exterior. When i is 0, the start moves to 1 and cd[0] is kept.
                       if (i==0)
						  i++;
					   else if (i1==cd.length)
						  i1--;
		               else
                       i1--;

                       // Continuing the example, i1 becomes 3, and removeCoords(cd,1,3) drops
                       // P1,P2,P3, leaving P0,P1,P5,P0 as the exterior.
                       LinearRing newext = new LinearRing(removeCoords(cd, i, i1), pm, SRID);
                       // Constructing new Polygon
                       Polygon pl1 = new Polygon(newext, newhole, pm, SRID);
                       // Validating result
		               if (pl1.isValid())
                       {
				         System.out.println("ShapefileShapeJTSGeometry, Shapefile.POLYGON, Simple polygon: Succesfull editing");
				         System.out.println("JTS Geometry before editing=" + pl.toString());
				         System.out.println("JTS Geometry after editing= " + pl1.toString());
                         return pl1;
                       } else
			           {
			             IsValidOp isValidOp = new IsValidOp(pl1);
		                 System.out.println("ShapefileShapeJTSGeometry, Shapefile.POLYGON, Simple polygon: Cannot resolve problems after removing self intersecting point: JTS IsValidOp.getValidationError() = " + isValidOp.getValidationError());
		                 System.out.println("JTS Geometry before editing=" + pl.toString());
                         System.out.println("JTS Geometry after editing= " + pl1.toString());
                         return pl1;
                       }
                     }
		        // Reached when no repeated coordinate was found. The error is printed and the
		        // original polygon is returned.
		        IsValidOp isValidOp = new IsValidOp(pl);
		        System.out.println("ShapefileShapeJTSGeometry, Shapefile.POLYGON, Simple polygon: Cannot resolve problems: JTS IsValidOp.getValidationError() = " + isValidOp.getValidationError());

 		        return pl;
              }
		    return pl;
          }
        default:
          return (Geometry)null;
      }
	}
		
	/**
	 * Returns a new array copying cd[fromIdx..toIdx] inclusive, with toIdx-fromIdx+1 points;
	 * fromIdx must not exceed toIdx. For example, 1..4 gives four points.
	 */
	static Coordinate[] createCoords(Coordinate[] cd, int fromIdx, int toIdx)
	{
      Coordinate[] result = new Coordinate[toIdx-fromIdx+1];
      for (int i=0; i<result.length; i++)
        result[i] = new Coordinate(cd[fromIdx+i].x, cd[fromIdx+i].y);
      return result;
	}
	
	/**
	 * Returns everything except cd[fromIdx..toIdx], in the original order. For seven points with
	 * 1..3 removed, it returns positions 0, 4, 5, 6.
	 */
	static Coordinate[] removeCoords(Coordinate[] cd, int fromIdx, int toIdx)
	{
      Coordinate[] result = new Coordinate[cd.length-(toIdx-fromIdx+1)];
      int c=0;
      //copy from start to fromIdx-1
      for (int i=0; i<fromIdx; i++)
        result[c++] = new Coordinate(cd[i].x, cd[i].y);
      //copy from toIdx+1 to end
      for (int i=toIdx+1; i<cd.length; i++)
        result[c++] = new Coordinate(cd[i].x, cd[i].y);
      return result;
	}
	
	/**
	 * Builds a new bounding box from points, starting from inverted values. An empty array returns
	 * {MAX, MAX, -MAX, -MAX}, where each minimum exceeds its maximum.
	 */
	static double[] calcBbox(ShapePoint[] points)
	{
	  double[] bbox = {Double.MAX_VALUE,Double.MAX_VALUE,-Double.MAX_VALUE,-Double.MAX_VALUE};
	  //
	  for (int i=0; i<points.length; i++)
	  {
	    // minX=bbox[0], minY=bbox[1], maxX=bbox[2]), maxY=bbox[3])
	    if (points[i].getX() < bbox[0]) bbox[0] = points[i].getX();	
	    // These are separate ifs rather than else-if, so a single point sets both the minimum and
	    // the maximum.
	    if (points[i].getX() > bbox[2]) bbox[2] = points[i].getX();	
	    if (points[i].getY() < bbox[1]) bbox[1] = points[i].getY();	
	    if (points[i].getY() > bbox[3]) bbox[3] = points[i].getY();	
	  }
	  return bbox;
	}
	
	/**
	 * Widens a caller-owned bbox in place. Calling it once per shape builds up the union of all
	 * shapes. The caller must seed the array with inverted values or an existing box.
	 */
	static void fitBbox(double[] bbox, ShapePoint[] points)
	{
	  for (int i=0; i<points.length; i++)
	  {
	    // minX=bbox[0], minY=bbox[1], maxX=bbox[2]), maxY=bbox[3])
	    if (points[i].getX() < bbox[0]) bbox[0] = points[i].getX();	
	    if (points[i].getX() > bbox[2]) bbox[2] = points[i].getX();	
	    if (points[i].getY() < bbox[1]) bbox[1] = points[i].getY();	
	    if (points[i].getY() > bbox[3]) bbox[3] = points[i].getY();	
	  }
	}
	
	/**
	 * Only the extent-loading test is called here; the other tests are not called from main.
	 */
	public static void main(String[] args) {
		//
		// Load from extent
		//
		loadFromExtentTest();
	}
	
}
