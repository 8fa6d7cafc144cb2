/*
 * Computes the set difference of two geometry arguments with JTS. Both are converted with
 * GeometryUtil.toGeometry, a null result from either conversion is rejected, and the part of the
 * first geometry that the second does not cover is returned as a new geometry.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Difference(geometry1, geometry2): the part of geometry1 that geometry2 does not cover.
 */
public class Difference extends AbstractFunction {

	public String getName(){
		return "difference";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 2)throw new Exception("2 geometry arguments expected");
			Geometry g1 = GeometryUtil.toGeometry(parm[0]);
			Geometry g2 = GeometryUtil.toGeometry(parm[1]);
			// Unlike the predicate functions, a null geometry is an error here, not a quiet
			// default.
			if(g1 == null || g2 == null)throw new Exception("Geometry is null");
			// Order matters: for a square A with a smaller square B inside it, A minus B is A with
			// a hole, while B minus A is empty.
			return g1.difference(g2);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'Difference'. " + e);
		}
	}
	
	
}
