/*
 * Expression function "relate": tests two geometries against a DE-9IM pattern string given as the
 * third argument, using JTS relate.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class Relate extends AbstractFunction {
    public String getName(){
        return "relate";
    }
        
	public String getReturnType() {
		return "boolean";
	}

	public boolean evaluateBoolean(Object parm[], ValueInterface info)
		throws com.vellatra.jdaf.expression.ExprException {
                
		try {
                        // Arguments are cast directly rather than converted, so a WKT string in
                        // the first two slots fails with a ClassCastException wrapped in
                        // ExprException; the pattern "T********" tests intersecting interiors.
                        Geometry g1 = (Geometry)parm[0];
                        Geometry g2 = (Geometry)parm[1];
                        String matrix = (String)parm[2];
			return g1.relate(g2, matrix);
		} catch (Exception e) {
                        throw new ExprException(3, "Error in geometry function 'Relate'. " + e);
                }
        }
}
