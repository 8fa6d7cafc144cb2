/*
 * Reports why one geometry argument is topologically invalid. After the count and null checks, it
 * is converted with GeometryUtil.toGeometry and checked with the JTS IsValidOp, and the validation
 * error found, if any, becomes the returned text.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.operation.valid.IsValidOp;
import com.vividsolutions.jts.operation.valid.TopologyValidationError;

/**
 * GeometryError(geometry): why the geometry is not valid, e.g. "Self-intersection at or near
 * point (1.0, 1.0, NaN)"; null for a valid geometry.
 */
public class GeometryError extends AbstractFunction {
	
	public String getName(){
		return "geometryerror";
	}
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 1)throw new Exception("1 geometry argument expected");
			if(parm[0] == null)throw new Exception("Geometry is null");
			Geometry g = GeometryUtil.toGeometry(parm[0]);
			// IsValidOp stops at the first problem it finds, so a geometry with several faults
			// reports only one of them.
			TopologyValidationError err = new IsValidOp(g).getValidationError();
			// No error means the geometry is valid, and the function then yields null, not an
			// empty string.
			return err == null ? null : err.toString();
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'GeometryError'. " + e);
		}
	}
	
	
}
