/*
 * Expression function "ispoint" that is true for zero-dimensional geometries.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class IsPoint extends AbstractFunction{

	public String getName(){
		return "ispoint";
	}
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			
			// Dimension 0 covers Point and MultiPoint; a collection that mixes points with a line
			// reports dimension 1 and gives false, and a null argument raises an ExprException.
			return g.getDimension() == 0;
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'IsPoint'. " + e);
		}
	}
	

}
