package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Vector;

import uk.ac.ralvinex.ccg.dbffile.DbfFieldDef;
import uk.ac.ralvinex.ccg.dbffile.DbfFileException;
import uk.ac.ralvinex.ccg.dbffile.DbfFileWriter;
import uk.ac.ralvinex.ccg.shapefile.ShapeArc;
import uk.ac.ralvinex.ccg.shapefile.ShapePoint;
import uk.ac.ralvinex.ccg.shapefile.ShapePolygon;
import uk.ac.ralvinex.ccg.shapefile.Shapefile;
import uk.ac.ralvinex.ccg.shapefile.ShapefileShape;

/**
 * ShapeFileWriter2 is used for generating an ESRI compatible ShapeFile.
 * A ShapeFile comes as 3 files:  a dbf file (dBase), the actual shape file
 * (.shp) and an index of the .shp (.shx).
 *
 */
public class ShapeFileWriter2 
{	
   /**
    * These match the shapefile shape type codes for Point (1), PolyLine (3) and Polygon (5).
    */
   public static final int GEOMETRYTYPE_POINT=1;
   public static final int GEOMETRYTYPE_POLYGON=5;
   public static final int GEOMETRYTYPE_LINE=3;

   public static final int ENCODING_JTS_GEOMETRY=1;
   public static final int ENCODING_POINTLIST=2;
   public static final int ENCODING_WKT=3;

   public static final int DBF_STRING_LEN = 50;
   public static final int DBF_NUMERIC_LEN = 20;
   public static final int DBF_FLOAT_LEN = 24;
   public static final int DBF_DEC_COUNT = 10;

   private boolean verbose = false;
   private PrintStream messageStream = null;
   private double[] boundingBox = null;

   /**
    * Creates a ShapeFileWriter object with reference to verbose flag and output
    * messageStream.
    * @param verbose
    * @param messageStream
    */
    public ShapeFileWriter2(boolean verbose, PrintStream messageStream) 
    {
	this.verbose=verbose;
	this.messageStream=messageStream;
    }
    
    /**
     * <p>Creates a ShapeFileWriter object with reference to verbose flag</p>
     * <p>If verbose is set, a human readable output will be lead to
     * console during program execution. Else the process runs without any
     * user feedback (useful in a servlet environment).
     * messsageStream will default be referenced to System.out
     * </p>
     * @param verbose
     */
    public ShapeFileWriter2(boolean verbose) 
    {
	this.verbose=verbose;
	this.messageStream=System.out;
    }
    
    /**
     * Initialize ShapeFileWriter 
     */
    
    public ShapeFileWriter2() 
    {	
    }
    
	/**
	 * @param s the text written to console/messageStream if verbose is set
	 */
	private void println(String s) 
	{
		// With the no-argument constructor, messageStream is null, so messages go only to
		// ServerLog.
		if (verbose&&messageStream!=null) {
			messageStream.println("[ShapeFileWriter2] "+s);
		}
		
		// Every message goes to ServerLog, whether verbose is set or not.
		ServerLog.logDebug(this,null,s,null);
	}
	
    /**
     * <p>Retrieve bounding box</p>
     * <p> bbox[0] - The minimum origin (lower-left) X ordinate</p>
     * <p> bbox[1] - The minimum origin (lower-left) Y ordinate</p>
     * <p> bbox[2] - The maximum width (upper-right) X ordinate</p>
     * <p> bbox[3] - The maximum width (upper-right) Y ordinate</p>
     * <p>This will be set by createShapeFile</p>
     * @return double[] array indicating bounding box
     */
    public double[] getBoundingBox() 
    {
    	// Returns the stored array itself, so changes made by the caller alter it. The value is
    	// null until createShapeFile has run.
    	return boundingBox;
    }
	
	/**
	 * <p>Create shape file as 3 separate files (shp, shx and dbf)  <BR></p>
	 * @param geometryType states the OpenGIS geometry type one of<br></br>
	 *  <ul>
	 *  <li>GEOMETRYTYPE_POINT - Point data</br>
	 *  <li>GEOMETRYTYPE_LINE - Line data</br>
	 *  <li>GEOMETRYTYPE_POLYGON - Polygon data</br>
	 *  </ul>
	 * According to the OpenGIS specification point,line or polygons of Z,M and ZM are not supported.
	 * @param filename is the OS filename of the .shp (.shx or .dbf will be extended by the writer)
	 * @param dbfMeta the metadata for the table to be rendered as DBF 
	 * @param dataColumnIndex data columns to export to DBF
	 * @param data is a row list to be rendered to shape file
	 * @param geometryColumn is the name of the column holding the geometry
	 * @throws Exception
	 */
	public void createShapeFile(int geometryType, String filename, RowMetadata dbfMeta, int[] dataColumnIndex, RowList data, String geometryColumn) throws Exception 
    {
		// The DBF is written before the shapes, so if shape creation fails the .dbf file is left
		// on disk.
		createDbf2(filename, dbfMeta, dataColumnIndex, data);
		createShpAndShx(geometryType, filename, data, geometryColumn);	
    }
	
	/**
	 * Create of DBF with dbf name presented as filename
	 * @param filename is the filename without the ".dbf" extension
	 * @param dbfMeta the metadata object to be exported
	 * @param dataColumnIndex is the columns to export to DBF
	 * @param data is a RowList with contents to be rendered as DBF
	 * @throws IOException
	 * @throws DbfFileException
	 */
	private void createDbf2(String filename, RowMetadata dbfMeta, int[] dataColumnIndex, RowList data) 
		throws IOException, DbfFileException 
	{
        DbfFileWriter dbfw = null;
		try 
		{
			DbfFieldDef[] dbfFieldDef = null;
			
				dbfFieldDef = createDdfFieldDef(dbfMeta);
			String dbfName=filename+".dbf";
			dbfw = new DbfFileWriter (dbfName);
			// The header takes data.size() as the record count, so exactly one record must follow
			// for each row.
			dbfw.writeHeader(dbfFieldDef, data.size());
            // Write each Row
			for (int i = 0; i < data.size();i++) 
			{					
				Row r = data.row(i);
				Vector rec = getDbfRec(dataColumnIndex, dbfFieldDef, r);
				dbfw.writeRecord(rec);
             }				
			println("DBF file '"+ dbfName+"' written with "+data.size()+ " records");
		} 
		finally 
		{
			if (dbfw != null) {
				dbfw.close();
				dbfw = null;
			}
          }
	}

	/**
	 * @param geometryType states the OpenGIS geometry type
	 * @param filename is the filename without the ".shp" extension
	 * @param data is a RowList with contents to be rendered as shape file
	 * @param geometryColumn is the name of the column holding the geometry
	 * @throws Exception
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	private void createShpAndShx(int geometryType, String filename, RowList data, String geometryColumn)
		throws Exception, FileNotFoundException, IOException 
	{
		FileOutputStream fosi = null;
		FileOutputStream fos =null;
		try 
		{
			ShapefileShape[] shape = createShapes(data, geometryType, geometryColumn);
            // Set before the files are written; if createShapes throws, the value from the
            // previous call stays.
            boundingBox = calcBbox(shape);
            // The .shp and .shx are both written from this one object, so the index offsets match
            // the shape records.
            Shapefile sf = new Shapefile(geometryType,
                                         boundingBox,
                                         shape);
            
            println("New ShapeFile '"+filename+"' object created with "+shape.length+ " records");
            
            String shpName=filename+".shp";
            fos= new FileOutputStream(shpName);
            sf.writeShapefile(fos);
            println("Shapefile '"+shpName+"' written with "+shape.length+ " records");
            
            
            String shxName=filename+".shx";
            fosi = new FileOutputStream(shxName);
//         Write the index
            sf.writeIndex(fosi);                           
            println("Shapefile index '"+shxName+"' written with "+shape.length+ " records");
            for (int i=0;i<shape.length;i++)
            {
            	shape[i]=null;
            }
            shape=null;
		} 
		finally
		{
			if (fos!=null) {
				fos.close();
				fos=null;
			}
			if (fosi!=null) {
				fosi.close();
				fosi=null;
			}
		}
	}

	/**
	 * @param rm is the RowMetadata to create DBF file from
	 * @return DbfFieldDef[] for writing to DBF
	 */
	private DbfFieldDef[] createDdfFieldDef(RowMetadata rm) {
		DbfFieldDef[] dbfFields = new DbfFieldDef[rm.size()];
		for (int i=0;i<rm.size();i++)
		{
			ColumnMetadata cm = rm.column(i);
			addDbfField(dbfFields,i, cm);
		}
		return dbfFields;
	}
	
	/**
	 * Adds DbfFieldDef to dbfFields
	 * @param dbfFields
	 * @param i is the running index of the DBF
	 * @param cm is the ColumnMetadata where the information is picked from
	 */
	private void addDbfField(DbfFieldDef[] dbfFields, int i, ColumnMetadata cm) 
	{
		char datatype ;
		int len;
		int dec;

		if (cm.isNumeric()&&cm.isIntegral()){
			datatype='N';
			len=cm.getPrecision(); if (len<=0) {len=DBF_NUMERIC_LEN;}
			dec=0;
		}
		else if (cm.isNumeric()&&!cm.isIntegral()){
			datatype='F';
			len=cm.getPrecision(); if (len<=0) {len=DBF_FLOAT_LEN;}
			// A scale of 0 or less becomes DBF_DEC_COUNT, so a non-integral column with scale 0
			// gets 10 decimals.
			dec=cm.getScale(); if (dec<=0) {dec=DBF_DEC_COUNT;}
		}
		else{
			datatype='C';
			len=cm.getPrecision(); if (len<=0) {len=DBF_STRING_LEN;}
			dec=0;
		}
		// The column number (i+1) is passed as the suffix, so truncated names differ from one
		// another.
		dbfFields[i]= new DbfFieldDef(truncateName(cm.getName(),i+1,11).toUpperCase(),datatype, len, dec);
	}
	
	/**
	 * Truncates name to maxLen, set last postition to suffix
	 * @param name
	 * @param suffix
	 * @param maxLen
	 * @return String truncated name
	 */
	private String truncateName(String name, int suffix, int maxLen) 
	{
		if (name.length()>maxLen)
		{
			// Keeps the first 9 characters and appends the column number as two digits, so any
			// suffix from 1 to 99 gives exactly 11 characters: "CUSTOMERNAME" at column 3 becomes
			// "CUSTOMERN03". Names of maxLen characters or fewer are returned unchanged.
			name=name.substring(0,9);
			if (suffix>=10) {
				name+=suffix;
			}
			else {
				name+="0"+suffix;				
			}
		}
		return name;
	}
	
	/**
	 * @param dataColumnIndex the row columns used for each DBF field
	 * @param dbfFieldDef is the DBF field definition of the record
	 * @param r is the row to be exported
	 * @return Vector
	 */
	private Vector getDbfRec(int[] dataColumnIndex, DbfFieldDef[] dbfFieldDef, Row r) 
	{
		Vector rec = new Vector();
		for(int h = 0; h < dbfFieldDef.length; h++)
		{
			
			// A null value becomes a null record entry whatever the field type. dataColumnIndex[h]
			// must name the row column for DBF field h, so it needs at least as many entries as
			// dbfMeta has columns.
			if (r.column(dataColumnIndex[h]).isNull())
			{
				switch (dbfFieldDef[h].fieldtype) 
				{
					case 'C': {rec.add(null);break;}
					case 'F': {rec.add(null);break;}
					case 'N': {rec.add(null);break;}
					default:{rec.add(null);}
				}
			}
			else
			{
				
				switch (dbfFieldDef[h].fieldtype) 
				{
					case 'C': {rec.add(r.column(dataColumnIndex[h]).toString());break;}
					// Values are converted to the field's type: 'F' to Double, 'N' to Long, and
					// anything else to String.
					case 'F': {rec.add(new Double(r.column(dataColumnIndex[h]).toDouble()));break;}
					case 'N': {rec.add(new Long(r.column(dataColumnIndex[h]).toLong()));break;}
					default:{rec.add(r.column(dataColumnIndex[h]).toString());}
				}
			}
		}
		return rec;
	}
	
	/**
	 * @param data
	 * @param geometryType
	 * @param geometryColumn
	 * @return ShapefileShape[] containing geometry for this Shape File 
	 * @throws Exception
	 */
	private  ShapefileShape[] createShapes(RowList data, int geometryType, String geometryColumn) 
			throws Exception {
		// Shapes keep row order, so shape n pairs with DBF record n.
		Vector shapes = new Vector();
		InternalGeometry ig=null;

		for (int i=0;i<data.size();i++) 
        {
			Row r = data.row(i);
			ig=extractGeometry(r.column(geometryColumn).toGeometry());

			switch (geometryType) 
			{
				case ShapeFileWriter2.GEOMETRYTYPE_POINT: 
				{
					// Only the first coordinate is written; the others of a multi-point geometry
					// are dropped. A geometry with no points throws here.
					shapes.add(ig.points[0]); break;
				}
				case ShapeFileWriter2.GEOMETRYTYPE_LINE: 
				{
					// Always a single part starting at 0, so a multi-line geometry becomes one
					// continuous arc.
					shapes.add(new ShapeArc(calcBbox(ig.points), new int[]{0}, ig.points));
					break;
				}
				case ShapeFileWriter2.GEOMETRYTYPE_POLYGON: 
				{
					// extractGeometry always fills bbox, so this calculation only runs for an
					// InternalGeometry built elsewhere.
					if (ig.bbox==null) 
					{
						ig.bbox=calcBbox(ig.points);
					}
					// parts is null for non-polygon geometries, which are then written as one
					// ring.
					if (ig.parts!=null) 
					{
						shapes.add(new ShapePolygon(ig.bbox,ig.parts, ig.points));							
					}
					else
					{
						shapes.add(new ShapePolygon(ig.bbox, new int[]{0}, ig.points));
					}
					break;
				}
				default: throw new Exception("Geometrytype no. '"+geometryType+"' is not supported in ShapeFileWriter");
			}
        }
		
		ShapefileShape[] shape = new ShapefileShape[shapes.size()];
		shapes.toArray(shape);
		return shape;
	}

	/**
	 * @param g the geometry to extract
	 * @return InternalGeometry extracted of the Geometry 
	 * @throws Exception
	 */
	private InternalGeometry extractGeometry(Geometry g) throws Exception	
	{
		InternalGeometry ig = new InternalGeometry();
		// JTS returns a Point, a two-point LineString or a closed rectangle as the envelope. For
		// the rectangle, env[0] is (minX,minY) and env[2] is (maxX,maxY): box 0..10 by 0..5 gives
		// (0,0) and (10,5). An empty geometry has no coordinates, so env[0] throws.
		Coordinate[] env=g.getEnvelope().getCoordinates();
		ig.bbox=new double[4];
		ig.bbox[0]=env[0].x;ig.bbox[1]=env[0].y;
		if (env.length>2) 
		{
			ig.bbox[2]=env[2].x;ig.bbox[3]=env[2].y;			
		}
		else if (env.length>1) 
		{
			// Envelope of a horizontal or vertical line has only two corners
			ig.bbox[2]=env[1].x;ig.bbox[3]=env[1].y;
		}
		else
		{
			ig.bbox[2]=env[0].x;ig.bbox[3]=env[0].y;
		}
		
        // If the geometry is a polygon then first cast it to be a multipolygon
        // this easies the double work that of using more than one ring in a polygon
        if (g.getGeometryType().equalsIgnoreCase("POLYGON")) 
		{			
        	// A plain polygon is wrapped as a one-member multipolygon so the ring and part logic
        	// exists only once. SRID 0 is used for the wrapper.
        	PrecisionModel pm = new PrecisionModel();
        	GeometryFactory gFact = new GeometryFactory(pm,0);
			Polygon[] p = new Polygon[]{(Polygon)g};
         	g = new MultiPolygon(p,gFact);
        	extractMultipolygonGeometry(ig, (MultiPolygon)g);
        }
        else if(g.getGeometryType().equalsIgnoreCase("MULTIPOLYGON")){
        	
        	// multiPolygon has some deeper geometry (i.e. an extra loop level is needed)
        	MultiPolygon multi = (MultiPolygon)g;
        	extractMultipolygonGeometry(ig, multi);
        }        	
        else
        {
        	// Now extract the points to the InternalGeometry object
         	ig.points=fromGeometry2ShapePoints(g);
        }
        
		return ig;
	}

	/**
	 * @param ig
	 * @param multi
	 * @throws Exception
	 */
	private void extractMultipolygonGeometry(InternalGeometry ig, MultiPolygon multi) throws Exception 
	{
		// multiPolygon has some deeper geometry (i.e. an extra loop level is needed)                
		int npoints=multi.getNumPoints();
		// The polygon's getCoordinates lists the shell and then each hole, so copying them back to
		// back keeps parts in step with points. A shell of 5 points plus one hole of 4 gives parts
		// {0,5} and 9 points.
		ig.points = new ShapePoint[npoints];
		
		int nrings = 0;
		// Count number of rings
		for(int t=0;t < multi.getNumGeometries();t++)
		{
			Polygon p = (Polygon)multi.getGeometryN(t);
			// Add 1 for the exterior ring + number of interior rings
			nrings += 1+p.getNumInteriorRing();
		}
		
		// There is one part per ring, exterior and interior alike, and each holds the start index
		// of that ring in points.
		ig.parts = new int[nrings];
		
		int u = 0;
		int[] pointsPerRing = new int[nrings];
		int copyPos = 0;
		for(int t=0;t < multi.getNumGeometries();t++)
		{
			Polygon p = (Polygon)multi.getGeometryN(t);
			ShapePoint[] tempPoints = fromGeometry2ShapePoints(p);
			
			System.arraycopy(tempPoints, 0, ig.points, copyPos, tempPoints.length);
			// Assign the index of the current polygon into the part array,
			// used in shape writing to lookup at which position the current
			// polygon starts
			ig.parts[u] = copyPos;
			// Add the number of points in the exterior ring to make shure
			// copyPos points at the correct array position for next copy
			pointsPerRing[u] = p.getExteriorRing().getNumPoints();
			copyPos += pointsPerRing[u];
			u++;
			// The use of index u is to make shure that each of the interior rings are added to the
			// pointsPerRing int[]
			for(int v=0;v < p.getNumInteriorRing();v++)
			{
				pointsPerRing[u] = p.getInteriorRingN(v).getNumPoints();
				ig.parts[u] = copyPos;
				// Add the number of points in each of the interior rings to make shure
				// copyPos points at the correct array position for next copy
				copyPos += pointsPerRing[u];
				u++;
			}					
		}
	}

	/**
	 * @param g
	 * @return ShapePoint[] extracted of the geometry
	 * @throws Exception
	 */	
	private ShapePoint[] fromGeometry2ShapePoints(Geometry g) throws Exception 
	{
		int len = g.getNumPoints();
		ShapePoint[] points = new ShapePoint[len];
		Coordinate[] c=g.getCoordinates();
		for (int count=0;count<len;count++)
		{
			// Only X and Y are kept; any Z value is dropped.
			points[count] = new ShapePoint(c[count].x,c[count].y);
		}
		return points;
	}
	
	/**
	 * Calculate Bounding Box for an array of ShapefileShape
	 * @param shapes
	 * @return minX=0, minY=1, maxX=2, maxY=3 coordinates of the BBox
	 * @throws Exception
	 */
	private double[] calcBbox(ShapefileShape[] shapes) throws Exception {
		// Starts inverted so the first shape always replaces every corner. An empty array
		// therefore returns {MAX, MAX, -MAX, -MAX}.
		double[] bbox = {Double.MAX_VALUE,
						 Double.MAX_VALUE,
						 -1*Double.MAX_VALUE,
						 -1*Double.MAX_VALUE};
		for(int i=0; i < shapes.length; i++) {
			if(shapes[i] instanceof ShapePoint) {
				ShapePoint point = (ShapePoint)shapes[i];
				// A point widens the box by 1 unit past itself, and only when it lies outside the
				// current box. A single point (5,5) gives {4,4,6,6}. Every point is covered, with
				// a margin between 0 and 1.
				if(point.getX() < bbox[0]) bbox[0] = point.getX()-1;
				if(point.getX() > bbox[2]) bbox[2] = point.getX()+1;
				if(point.getY() < bbox[1]) bbox[1] = point.getY()-1;
				if(point.getY() > bbox[3]) bbox[3] = point.getY()+1;
			}
			else if(shapes[i] instanceof ShapeArc) {
				ShapeArc arc = (ShapeArc)shapes[i];
				ShapePoint[] points = arc.getPoints();
				// ShapePoint[] resolves to this same method, so arc and polygon boxes also carry
				// the 1 unit margin.
				double[] b = calcBbox(points);
				if(b[0] < bbox[0]) bbox[0] = b[0];
				if(b[2] > bbox[2]) bbox[2] = b[2];
				if(b[1] < bbox[1]) bbox[1] = b[1];
				if(b[3] > bbox[3]) bbox[3] = b[3];
			}
			else if(shapes[i] instanceof ShapePolygon) {
				ShapePolygon poly = (ShapePolygon)shapes[i];
				ShapePoint[] points = poly.getPoints();
				double[] b = calcBbox(points);

				if(b[0] < bbox[0]) bbox[0] = b[0];
				if(b[2] > bbox[2]) bbox[2] = b[2];
				if(b[1] < bbox[1]) bbox[1] = b[1];
				if(b[3] > bbox[3]) bbox[3] = b[3];
			}
			else {
				throw new Exception("ShapeType not supported");
			}
		}
		return bbox;
	}
	
	/**
	 * <p>Internal geometry contains the extracted geometry of a Geometry object</p>
	 *
	 */
	private class InternalGeometry
	{
		public double[] bbox = null;
		public int[] parts = null;
		public ShapePoint[] points = null;
	}
}
