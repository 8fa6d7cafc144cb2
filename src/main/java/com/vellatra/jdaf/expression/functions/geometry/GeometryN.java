package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

/**
 * GeometryN(geometry, n): the n'th geometry of a collection, counted from 1 up to
 * NumGeometries(geometry). A geometry that is not a collection is its own first geometry.
 */
public class GeometryN extends AbstractFunction {

	public String getName(){
		return "geometryn";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 2)throw new Exception("Geometry and number parameters expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			int n = ((Double)parm[1]).intValue();
			if(n < 1 || n > g.getNumGeometries())
				throw new Exception("Number " + n + " outside 1 to " + g.getNumGeometries());
			return g.getGeometryN(n - 1);
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'GeometryN'. " + e);
		}
	}
	
	
}
