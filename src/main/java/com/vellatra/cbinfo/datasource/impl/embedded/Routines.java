/*
 * Registers and implements the Java routines that an embedded SQL database calls for its em_
 * geometry functions. getStatementIterator yields the DDL that creates an em_geometry domain and
 * binds each em_ function to a static method of this class by name, so those method names and
 * parameter lists must match the EXTERNAL NAME strings. Geometries travel as WKT text in
 * VARCHAR(1000) values and are parsed with the JTS WKTReader each time a spatial test runs.
 */
package com.vellatra.cbinfo.datasource.impl.embedded;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class Routines
{
	private static final String ENDPOINTVERSION = "1";


	/**
	 * Versions are compared as strings, so only a fromVersion that sorts before "1", such as "0"
	 * or "", gets the statements; "1", "2" or "10" yield an empty iterator.
	 */
	public static Iterator<String> getStatementIterator(String fromVersion, String toVersion)
	{
		List<String> statements = new ArrayList<>();
		// The fully qualified class name goes into each EXTERNAL NAME, so moving or renaming this
		// class changes what the database resolves.
		String routines = Routines.class.getName();

		// Create Routines
		if(fromVersion.compareTo(ENDPOINTVERSION) < 0) {
			statements.add("CREATE DOMAIN em_geometry AS VARCHAR(1000) DEFAULT ''");
			statements.add("CREATE FUNCTION em_geometryastext(geom VARCHAR(1000)) RETURNS VARCHAR(1000) LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME 'CLASSPATH:" + routines + ".geometryAsText'");
			statements.add("CREATE FUNCTION em_geometryfromtext(wkt varchar(1000)) RETURNS VARCHAR(1000) LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME 'CLASSPATH:" + routines + ".geometryFromText'");

			statements.add("CREATE FUNCTION em_intersects(wkt1 varchar(1000), wkt2 varchar(1000)) RETURNS BOOLEAN LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME 'CLASSPATH:" + routines + ".intersects'");
			statements.add("CREATE FUNCTION em_intersectsbox(wkt1 varchar(1000), x1 DOUBLE, x2 DOUBLE, y1 DOUBLE, y2 DOUBLE) RETURNS BOOLEAN LANGUAGE JAVA DETERMINISTIC NO SQL EXTERNAL NAME 'CLASSPATH:" + routines + ".intersectsbox'");
		}

		return statements.iterator();
	}

	public static String geometryAsText(String em_geometry)
	{
		return em_geometry.toUpperCase();
	}

	public static String geometryFromText(String wkt)
	{
		return wkt.toUpperCase();
	}

	/**
	 * Parses the WKT and returns the JTS geometry type upper-cased, so malformed text raises
	 * ParseException instead of returning a value.
	 */
	public static String geometryType(String em_geometry) throws ParseException
	{
		WKTReader wr = new WKTReader();
		Geometry g1 = wr.read(em_geometry);

		return g1.getGeometryType().toUpperCase(); // "POINT", "LINESTRING", "MULTILINESTRING", "POLYGON", "MULTIPOLYGON"
	}

	public static String centroid(String em_geometry)
	{
		return "wkt:" + em_geometry;
	}

	public static boolean intersects(String em_geometry1, String em_geometry2) throws ParseException
	{
		WKTReader wr = new WKTReader();

		Geometry g1 = wr.read(em_geometry1);
		Geometry g2 = wr.read(em_geometry2);

		return g1.intersects(g2);
	}

	/**
	 * Only bounding boxes are compared: the Envelope constructor orders each coordinate pair, and
	 * the geometry's own envelope is tested against it, so a geometry whose box overlaps the area
	 * but whose shape misses it still gives true.
	 */
	public static boolean intersectsbox(String em_geometry1, Double x1, Double x2, Double y1, Double y2) throws ParseException
	{
		WKTReader wr = new WKTReader();

		Geometry g = wr.read(em_geometry1);

		Envelope e = new Envelope(x1, x2, y1, y2);
		return e.intersects(g.getEnvelopeInternal());
	}


	public static String createPublicAuthToken(String endpointName)
	{
		return null;
	}

	public static String createAuthToken(String endpointName, String tableName, String sessionID, String isPublic)
	{
		return null;
	}


	public static Boolean hasAccess(String endpointName, String sessionID, String authToken)
	{
		return null;
	}

	public static Boolean isOwner(String endpointName, String sessionID, String authToken)
	{
		return null;
	}

	public static String owner(String endpointName, String authToken)
	{
		return null;
	}

	public static Boolean mayRead(String endpointName, String tableName, String sessionID, String authToken)
	{
		return null;
	}

	public static Boolean mayEdit(String endpointName, String tableName, String sessionID, String authToken)
	{
		return null;
	}

}
