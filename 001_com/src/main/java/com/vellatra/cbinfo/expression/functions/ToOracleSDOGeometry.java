/*
 * Turns a geometry, given either as a JTS Geometry or as WKT text, into the text of an
 * MDSYS.SDO_GEOMETRY constructor call. evaluateString picks the geometry type code and element
 * info from the geometry type, and getPoints supplies the comma-separated ordinates. Only polygon,
 * linestring and point are handled; for any other type the result is null.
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

public class ToOracleSDOGeometry extends AbstractFunction {
	private String name = "ToOracleSDOGeometry";
	@Override
	public String getName() { return name; }

	public String getReturnType() { return "java.lang.String"; }

	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		try {
			SpatialUtil	su = new SpatialUtil();
			Geometry g = null;
			String srid = null;

			// Any first argument that is not a Geometry is cast to String and parsed as WKT, so an
			// argument of another type fails with a ClassCastException, which is turned into an
			// ExprException below.
			if (parm[0] instanceof Geometry)
				g = (Geometry)parm[0];
			else
				g = su.getWktReader().read((String)parm[0]);
			// Without a second argument, srid stays null and the concatenation writes the word
			// null into the SRID position.
			if (parm.length > 1 && parm[1] != null)
				srid = (String)parm[1];

			String sdo = null;
			if ( g.getGeometryType().equalsIgnoreCase("polygon")) {
				String points = getPoints(g);
				sdo = "MDSYS.SDO_GEOMETRY( 2003, "+srid+", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,1003,1), "+ "MDSYS.SDO_ORDINATE_ARRAY("+points+"))";
			}	
			else if ( g.getGeometryType().equalsIgnoreCase("linestring")) {
				String points = getPoints(g);				
				sdo = "MDSYS.SDO_GEOMETRY( 2002, "+srid+", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,2,1), "+ "MDSYS.SDO_ORDINATE_ARRAY("+points+"))";
			}	
			else if ( g.getGeometryType().equalsIgnoreCase("point")) {
				String points = getPoints(g);				
				sdo = "MDSYS.SDO_GEOMETRY( 2001, "+srid+", NULL, MDSYS.SDO_ELEM_INFO_ARRAY(1,1,1), "+ "MDSYS.SDO_ORDINATE_ARRAY("+points+"))";
			}	
						
			// Null for types such as MultiPolygon or GeometryCollection, since none of the
			// branches match them.
			return sdo;
		}
		catch (Exception e) {
			throw new ExprException(3, "Error in function '" + name + "'. " + e);
		}
	}
	
	// koordinaterne som "x,y,x,y,..."; for polygoner kun den ydre ring, gennemløbet baglæns efter normalisering
	private String getPoints(Geometry g) {
		String points = "";
		if (g instanceof Polygon || g instanceof LineString) {
			LineString l = null;
			if (g instanceof Polygon)
				l = ((Polygon)g).getExteriorRing();
			else
				l = (LineString)g;	
			
			// normalize() reorders the ring or line in place, so the geometry passed in is changed
			// as well.
			l.normalize();
			// the backwards loop must give a counter-clockwise exterior ring
			if (g instanceof Polygon && CGAlgorithms.isCCW(l.getCoordinates()))
				l = (LineString)l.reverse();
			// Both lines and rings are walked from the last point to the first. A closed ring of
			// five coordinates yields ten numbers, with its start point repeated at the end.
			for (int i = l.getNumPoints()-1; i >= 0; i--) {
				Coordinate coord = l.getCoordinateN(i);
				// The comma goes only between numbers, never before the first pair.
				if (!points.equals(""))
					points += ",";
				points += coord.x+","+coord.y;
			}
		}			
		else if (g instanceof Point) {
			// A point gives just its x and y; any z value is dropped, as in the other branch.
			points += ((Point)g).getCoordinate().x+","+((Point)g).getCoordinate().y;
		}
		
		return points;
	}
}
