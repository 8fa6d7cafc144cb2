/*
 * Expression function "intersection" that returns the JTS intersection of two geometries, each
 * given as a Geometry, a Coordinate or WKT text.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class Intersection extends AbstractFunction {

	
	public String getName(){
		return "intersection";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			Geometry g1 = GeometryUtil.toGeometry(parm[0]);
			Geometry g2 = GeometryUtil.toGeometry(parm[1]);
			// A null first argument leaves g1 null, and the resulting NullPointerException is
			// reported as a geometry function error.
			return g1.intersection(g2);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'Intersection'. " + e);
		}
	}
	
	
}
