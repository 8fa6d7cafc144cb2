/*
 * Converts expression arguments to JTS geometries: Geometry values pass through, Coordinates
 * become points, and anything else is parsed as WKT from its toString text. The geometry functions
 * call it to accept any of these forms.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.io.WKTReader;

public class GeometryUtil {

	public static Geometry[] getGeometries(Object...params) throws Exception{
		// The overloads without a factory create a default GeometryFactory on each call.
		return getGeometries(new GeometryFactory(),params);
	}

	public static Geometry[] getGeometries(GeometryFactory gf,Object...params) throws Exception{
		// A null or empty array is an error, but null elements become null entries.
		if(params == null || params.length == 0)throw new Exception("Parameters expected");
		Geometry[] g = new Geometry[params.length];
		for(int i = 0;i < params.length;i++){
			g[i] = toGeometry(params[i],gf);
		}
		return g;
	}
	
	public static Geometry toGeometry(Object o)throws Exception{
		return toGeometry(o,new GeometryFactory());
	}

	
	public static Geometry toGeometry(Object o,GeometryFactory gf)throws Exception{
		// Null in gives null out; Intersects turns that into false.
		if(o == null)return null;
		if(o instanceof Geometry)return (Geometry)o;
		if(o instanceof Coordinate)return gf.createPoint((Coordinate)o);
		WKTReader wktReader = new WKTReader(gf);
		return wktReader.read(o.toString());
	}

	
}
