/*
 * Expression function "ispolygon": converts the first argument with GeometryUtil.toGeometry and
 * answers whether it is areal, wrapping any failure, including a missing argument, in an
 * ExprException.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class IsPolygon extends AbstractFunction {
    public String getName(){
        return "ispolygon";
    }
        
	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object parm[], ValueInterface info)
		throws com.vellatra.jdaf.expression.ExprException {
                
		try {
                        Geometry g = GeometryUtil.toGeometry(parm[0]);
			// JTS reports dimension 2 for polygons, multipolygons and collections whose
			// highest-dimension member is areal, so a collection holding one polygon also yields
			// true.
			return g.getDimension() == 2;
		} catch (Exception e) {
                        throw new ExprException(3, "Error in geometry function 'IsPolygon'. " + e);
                }
        }
}
