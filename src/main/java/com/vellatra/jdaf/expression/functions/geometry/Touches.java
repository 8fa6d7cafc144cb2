/*
 * Tests whether two geometry arguments meet only at their boundaries, using the JTS touches
 * predicate on the pair from GeometryUtil.getGeometries.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Touches(geometry1, geometry2): true when the geometries meet only at their boundaries.
 * A null geometry gives false.
 */
public class Touches extends AbstractFunction{

	public String getName(){
		return "touches";
	}
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 2)throw new Exception("2 geometry arguments expected");
			Geometry[] g = GeometryUtil.getGeometries(parm);
			// A null geometry gives false instead of an error.
			if(g[0] == null || g[1] == null)return false;
			// Two squares that share one edge touch, but if they overlap by any area, or two
			// points are compared, the result is false.
			return g[0].touches(g[1]);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'Touches'. " + e);
		}
	}
	

}
