/*
 * Expression function "commoninteriorpoint" that tests whether the interiors of two geometries
 * share any point, using a DE-9IM relate pattern.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class CommonInteriorPoint extends AbstractFunction{

	public String getName(){
		return "commoninteriorpoint";
	}
	public String getReturnType(){
		return "boolean";
	}
	
	public boolean evaluateBoolean(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			Geometry g1 = GeometryUtil.toGeometry(parm[0]);
			Geometry g2 = GeometryUtil.toGeometry(parm[1]);
			// A null argument makes the result false rather than an error; other values are
			// converted as Geometry, Coordinate or WKT text.
			if(g1 == null | g2 == null)return false;
			// true when the interiors of both geometries share at least one point
			return g1.relate(g2,"T********");
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'CommonInteriorPoint/CIP'. " + e);
		}
	}
	

}
