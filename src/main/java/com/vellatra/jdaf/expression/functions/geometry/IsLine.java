/*
 * Expression function "isline" that is true for one-dimensional geometries.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class IsLine extends AbstractFunction{

	public String getName(){
		return "isline";
	}
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			// Dimension 1 covers LineString, LinearRing and MultiLineString; a collection reports
			// its highest member dimension, so a line together with a point gives true.
			return g.getDimension() == 1;
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'IsLine'. " + e);
		}
	}
	

}
