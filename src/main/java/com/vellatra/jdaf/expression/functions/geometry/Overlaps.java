/*
 * Expression function "overlaps": obtains geometries through GeometryUtil.getGeometries and
 * applies the JTS overlaps predicate to the first two.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class Overlaps extends AbstractFunction {
    public String getName(){
        return "overlaps";
    }
    
    public String getReturnType() {
        return "boolean";
    }
    
    public boolean evaluateBoolean(Object parm[], ValueInterface info) throws com.vellatra.jdaf.expression.ExprException {
        
        try {
            Geometry g[] = GeometryUtil.getGeometries(parm);
            // A null in either slot gives false rather than an error; JTS overlaps needs equal
            // dimensions and neither geometry containing the other, so two nested squares give
            // false.
            if(g[0] == null || g[1] == null)
                return false;
            return g[0].overlaps(g[1]);
        } catch (Exception e) {
            throw new ExprException(3, "Error in geometry function 'Overlaps'. " + e);
        }
    }
}
