/*
 * Expression function "numgeometries": converts the first argument to a geometry and returns how
 * many component geometries it has, widened to double to match the declared return type.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class NumGeometries extends AbstractFunction {
    public String getName(){
        return "numgeometries";
    }
        
	public String getReturnType() {
		return "double";
	}

	public double evaluateDouble(Object parm[], ValueInterface info)
		throws com.vellatra.jdaf.expression.ExprException {
                
		try {
                        
                        Geometry g = GeometryUtil.toGeometry(parm[0]);
                        // A null conversion result counts as 0; JTS counts a non-collection
                        // geometry as 1 and a multipolygon of three polygons as 3.
                        if(g == null)
                            return 0;
                        else
                            return g.getNumGeometries();
		} catch (Exception e) {
                        throw new ExprException(3, "Error in geometry function 'NumGeometries'. " + e);
                }
        }
}
