/*
 * Expression function "boundary" that returns the JTS boundary of one geometry argument, given as
 * a Geometry, a Coordinate or WKT text.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;

public class Boundary extends AbstractFunction {

	
	public String getName(){
		return "boundary";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			// Missing and null arguments are rejected up front, because toGeometry would return
			// null for a null argument.
			if(parm.length < 1)throw new Exception("Geometry parameter expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			Geometry g2 = g.getBoundary();
			// A LinearRing boundary is rebuilt as a plain LineString on the same coordinate
			// sequence with a new default factory, so the result reports the type LineString.
			if(g2 instanceof LinearRing){
				g2 = new LineString(((LinearRing)g2).getCoordinateSequence(),new GeometryFactory());
			}
			return g2;
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'Boundary'. " + e);
		}
	}

}
