/*
 * Expression function that turns one geometry, given as a JTS Geometry or as WKT text parsed with
 * SpatialUtil's reader, into the string "minx miny maxx maxy" of its envelope.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.datasource.util.SpatialUtil;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class MapextentFromGeometry extends AbstractFunction{

	private String name = "MapextentFromGeometry";
	
	public String getReturnType (){
		return "java.lang.String";
	}
	
	public String getName (){
		return name;
	}

	public String evaluateString(Object [] parm, ValueInterface v) throws ExprException{	
				
		if (parm.length != 1){
			throw new ExprException ("Error in function '" + name + "'. Wrong number of arguments. " +
				"Usage: geometry");
		}
		
		try {
			Geometry geo = null;
			
			if (parm [0] instanceof Geometry){
				geo = (Geometry) parm [0];
			} else {
				SpatialUtil su = new SpatialUtil ();
				geo = su.getWktReader().read ((String) parm [0]);
			}
			
			String mapext = "";
			// Example: "POINT (1 2)" has a degenerate envelope and yields "1.0 2.0 1.0 2.0".
			mapext += geo.getEnvelopeInternal ().getMinX ();
			mapext += " " + geo.getEnvelopeInternal ().getMinY ();
			mapext += " " + geo.getEnvelopeInternal ().getMaxX ();
			mapext += " " + geo.getEnvelopeInternal ().getMaxY ();
			return mapext;
		} catch (Exception e){
		    throw new ExprException (3, "Error in function '" + name + "'. " + e);	
		} 
	}		
}
