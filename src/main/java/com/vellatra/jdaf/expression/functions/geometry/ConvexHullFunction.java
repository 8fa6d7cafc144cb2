/*
 * ConvexHull(geometry) as an expression function: one non-null argument is converted by
 * GeometryUtil.toGeometry and its JTS convex hull is returned.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

/**
 * ConvexHull(geometry): the smallest convex polygon that holds the geometry.
 */
public class ConvexHullFunction extends AbstractFunction {

	public String getName(){
		return "convexhull";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 1)throw new Exception("1 geometry argument expected");
			// A null argument throws here, so the caller gets ExprException code 3 instead of a
			// hull; for a single point the JTS hull is that point.
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			return g.convexHull();
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'ConvexHull'. " + e);
		}
	}
	
	
}
