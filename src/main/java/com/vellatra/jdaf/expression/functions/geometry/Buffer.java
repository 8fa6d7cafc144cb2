/*
 * Expression function "buffer" that grows a geometry by a distance, or shrinks it for a negative
 * one, using JTS buffering.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class Buffer extends AbstractFunction {
	
	public String getName(){
		return "buffer";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			// Two arguments are required; the distance must be a Double, so a numeric String fails
			// the cast.
			if(parm.length < 2)throw new Exception("Geometry and distance parameter expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			Double d = (Double)parm[1];
			// A distance of exactly zero returns the input unchanged instead of buffering it.
			if(d.doubleValue() == 0) return g;
			return g.buffer(d);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'Buffer'. " + e);
		}
	}
	
	
}
