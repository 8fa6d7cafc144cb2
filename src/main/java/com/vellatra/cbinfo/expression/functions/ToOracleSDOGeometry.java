/*
 * Converts a JTS geometry, or WKT text, into the text of an Oracle MDSYS.SDO_GEOMETRY constructor
 * call. evaluateString picks the SDO geometry type and element info for polygons, line strings and
 * points, and getPoints flattens the coordinates into the ordinate list.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

public class ToOracleSDOGeometry extends AbstractFunction
{
	private String name = "ToOracleSDOGeometry";
	
	public ToOracleSDOGeometry()
	{
	}

	public String getName()
	{
		return name; 
	}
	
	public String getReturnType()
	{
		return "java.lang.String";
	}

	/**
	 * The first argument is a Geometry or a WKT string; the optional second is the SRID as text. A
	 * null SRID is concatenated as the word null, which Oracle reads as NULL.
	 */
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException
	{
		try
		{
			SpatialUtil su = new SpatialUtil();
			Geometry g     = null;
			String   srid  = null;
			if (parm[0] instanceof Geometry)
			{
				g = (Geometry)parm[0];
			}
			else
			{
				g = su.getWktReader().read((String)parm[0]);
			}
			if (parm.length > 1 && parm[1] != null)
			{
				srid = (String)parm[1];
			}
			String sdo = null;
			// Codes follow the SDO scheme for two-dimensional shapes: 2003 is a polygon with
			// element info (1,1003,1) for an exterior ring of straight segments, 2002 a line
			// string with (1,2,1), and 2001 a point with (1,1,1).
			if (g.getGeometryType().equalsIgnoreCase("polygon"))
			{
				String points = getPoints(g);
				sdo = "MDSYS.SDO_GEOMETRY( 2003, " + srid + ", NULL, " +
					"MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1), " +
					"MDSYS.SDO_ORDINATE_ARRAY(" + points +  "))";
			}
			else if (g.getGeometryType().equalsIgnoreCase("linestring"))
			{
				String points = getPoints(g);
				sdo = "MDSYS.SDO_GEOMETRY( 2002, " + srid + ", NULL, " +
					"MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), " +
					"MDSYS.SDO_ORDINATE_ARRAY(" + points +  "))";
			}
			else if (g.getGeometryType().equalsIgnoreCase("point"))
			{
				String points = getPoints(g);
				sdo = "MDSYS.SDO_GEOMETRY( 2001, " + srid + ", NULL, " +
					"MDSYS.SDO_ELEM_INFO_ARRAY(1,1,1), " +
					"MDSYS.SDO_ORDINATE_ARRAY(" + points +  "))";
			}
			
			// Any other type, such as a MultiPolygon, leaves sdo null, so the function returns
			// null.
			return sdo;
		}
		catch (Exception e)
		{
			// Unlike the other functions here, this does not copy the original stack trace onto
			// the new exception.
			throw new ExprException	(3, 
	    			 				 "Error in function '" + name + "'. " + e);
		}
	}
	
	/**
	 * Builds "x,y,x,y,..." from a point, a line string or a polygon's exterior ring; interior
	 * rings are not included. A point at (10,20) gives "10.0,20.0" because the doubles are
	 * concatenated as they are.
	 */
	private String getPoints(Geometry g)
	{
		String points = "";
		if (g instanceof Polygon || g instanceof LineString)
		{
			LineString l = null;
			if (g instanceof Polygon)
			{
				l = ((Polygon)g).getExteriorRing();
			}
			else
			{
				l = (LineString)g;
			}
			// normalize changes the geometry in place but does not orient a ring, so a polygon
			// shell is turned clockwise here; reading its points backwards then gives the
			// counterclockwise order Oracle uses for exterior rings.
			l.normalize();
			if (g instanceof Polygon && CGAlgorithms.isCCW(l.getCoordinates()))
			{
				l = (LineString)l.reverse();
			}
			// Points are read from last to first for line strings too, so a normalized line string
			// is also written in reverse order.
			for (int i = l.getNumPoints() - 1; i >= 0; i--)
			{
				Coordinate coord = l.getCoordinateN(i);
				 if (!points.equals(""))
				 {
					 points += ",";
				 }
				 points += coord.x + "," + coord.y;
			}
		}
		else if (g instanceof Point)
		{
			points += ((Point)g).getCoordinate().x + "," + ((Point)g).getCoordinate().y;
		}
		return points;
	}
}
