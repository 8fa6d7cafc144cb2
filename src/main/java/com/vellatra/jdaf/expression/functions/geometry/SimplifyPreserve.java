/*
 * Expression function "simplifypreserve": simplifies the first argument's geometry with a distance
 * tolerance from the second, using JTS TopologyPreservingSimplifier, which keeps rings from
 * collapsing or crossing, unlike the plain Douglas-Peucker variant.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.simplify.TopologyPreservingSimplifier;

public class SimplifyPreserve extends AbstractFunction {
    public String getName(){
        return "simplifypreserve";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                // Exactly two arguments are required; the tolerance is cast to Double and unboxed,
                // so a null or non-Double value ends in the wrapped ExprException.
                if(parm == null || parm.length != 2)
                    throw new Exception("2 arguments expected");
                Geometry g = GeometryUtil.toGeometry(parm[0]);
                double d = (Double)parm[1];
                return TopologyPreservingSimplifier.simplify(g, d);
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'SimplifyPreserve. " + e);
            }
        }
}
