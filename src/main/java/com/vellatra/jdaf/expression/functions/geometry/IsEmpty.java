/*
 * Expression function "isempty" that reports whether a geometry argument has no points; e.g. POINT
 * EMPTY gives true.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class IsEmpty extends AbstractFunction{

	public String getName(){
		return "isempty";
	}
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		boolean isEmpty = false;
		try{
			// A null argument yields a null geometry, and the resulting NullPointerException is
			// reported as an ExprException rather than as true or false.
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			isEmpty = g.isEmpty();
			return isEmpty;
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'IsEmpty'. " + e);
		}
	}
	

}
