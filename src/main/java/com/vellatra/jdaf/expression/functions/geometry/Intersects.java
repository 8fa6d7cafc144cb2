/*
 * Expression function "intersects" that reports whether two geometry arguments have any point in
 * common.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class Intersects extends AbstractFunction{

	public String getName(){
		return "intersects";
	}
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			// Every argument is converted, so an unparsable extra argument also fails; fewer than
			// two arguments fail on the index.
			Geometry[] g = GeometryUtil.getGeometries(parm);
			// A null geometry gives false instead of an error.
			if(g[0] == null || g[1] == null)return false;
			return g[0].intersects(g[1]);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'Intersects'. " + e);
		}
	}
	

}
