/*
 * Expression function "simplify": reduces the vertices of the first argument's geometry with the
 * Douglas-Peucker algorithm, using the second argument as the distance tolerance.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.simplify.DouglasPeuckerSimplifier;

public class Simplify extends AbstractFunction {
    public String getName(){
        return "simplify";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                // Exactly two arguments are required; the tolerance is unboxed from a Double, so a
                // null tolerance fails and is wrapped. Larger tolerances remove more vertices, and
                // this algorithm can collapse small polygons.
                if(parm == null || parm.length != 2)
                    throw new Exception("2 arguments expected");
                Geometry g = GeometryUtil.toGeometry(parm[0]);
                double d = (Double)parm[1];
                return DouglasPeuckerSimplifier.simplify(g, d);
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'Simplify. " + e);
            }
        }
}
