/*
 * Locates where one geometry argument is topologically invalid. It is checked with the JTS
 * IsValidOp in the same way as in GeometryError, and the coordinate of the validation error is
 * wrapped as a point geometry.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

/**
 * GeometryErrorPosition(geometry): the point where the geometry is not valid; null for a valid
 * geometry.
 */
public class GeometryErrorPosition extends AbstractFunction {
	
	public String getName(){
		return "geometryerrorposition";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 1)throw new Exception("1 geometry argument expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			TopologyValidationError err = new IsValidOp(g).getValidationError();
			// A valid geometry, or an error that carries no location, yields null instead of a
			// point.
			if(err == null || err.getCoordinate() == null)return null;
			// Building the point with the argument's own factory keeps its precision model and
			// SRID, so the result can be compared with the input.
			return g.getFactory().createPoint(err.getCoordinate());
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'GeometryErrorPosition'. " + e);
		}
	}
	
	
}
