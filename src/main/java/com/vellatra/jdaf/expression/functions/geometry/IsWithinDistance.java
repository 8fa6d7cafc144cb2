/*
 * Expression function "iswithindistance": converts two arguments to geometries and tests, through
 * JTS isWithinDistance, whether they lie no farther apart than the third argument.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class IsWithinDistance extends AbstractFunction {
    public String getName(){
        return "iswithindistance";
    }
        
	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object parm[], ValueInterface info)
		throws com.vellatra.jdaf.expression.ExprException {
                
		try {
                        // Fewer than three arguments fails here with a readable message rather
                        // than an index error; that message is still wrapped by the catch below.
                        if(parm.length < 3)
                            throw new Exception("IsWithinDistance needs 3 arguments: geometry1, geometry2, distance");
                        
                        Geometry g1 = GeometryUtil.toGeometry(parm[0]);
                        Geometry g2 = GeometryUtil.toGeometry(parm[1]);
                        // The distance must already be a Double object; an Integer value fails the
                        // cast and is reported as an ExprException.
                        Double d = (Double)parm[2];
			return g1.isWithinDistance(g2, d);
		} catch (Exception e) {
                        throw new ExprException(3, "Error in geometry function 'IsWithninDistance'. " + e);
                }
        }
}
