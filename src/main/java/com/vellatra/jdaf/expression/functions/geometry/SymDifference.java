/*
 * Expression function "symdifference": converts two arguments to geometries and returns the points
 * lying in exactly one of them.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class SymDifference extends AbstractFunction {
    public String getName(){
        return "symdifference";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                Geometry g1 = GeometryUtil.toGeometry(parm[0]);
                Geometry g2 = GeometryUtil.toGeometry(parm[1]);
                // For squares [0,2]x[0,2] and [1,3]x[1,3] the result is the two L-shaped
                // remainders, total area 4 + 4 - 2 * 1 = 6, without the shared square [1,2]x[1,2].
                return g1.symDifference(g2);
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'SymDifference'. " + e);
            }
        }
}
