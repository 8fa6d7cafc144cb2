/*
 * Returns the smallest x of one geometry argument's bounding box, read from the envelope JTS keeps
 * for the geometry after the count and null checks and conversion with GeometryUtil.toGeometry.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

/**
 * XMin(geometry): the smallest x of the geometry's bounding box.
 */
public class XMin extends AbstractFunction {
	
	public String getName(){
		return "xmin";
	}
	public String getReturnType(){
		return "double";
	}
	
	public double evaluateDouble(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 1)throw new Exception("1 geometry argument expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			// For a line from (1,5) to (4,2), this gives 1.
			return g.getEnvelopeInternal().getMinX();
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'XMin'. " + e);
		}
	}
	
	
}
