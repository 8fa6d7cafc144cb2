/*
 * Expression function "numpoints": converts the first argument to a geometry and returns its
 * vertex count as a double.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

public class NumPoints extends AbstractFunction {
    public String getName(){
        return "numpoints";
    }
        
	public String getReturnType() {
		return "double";
	}

	public double evaluateDouble(Object parm[], ValueInterface info)
		throws com.vellatra.jdaf.expression.ExprException {
                
		try {
                        
                        Geometry g = GeometryUtil.toGeometry(parm[0]);
                        // A null conversion result yields 0; JTS counts every stored vertex, so a
                        // square polygon stored as five coordinates, the first repeated as the
                        // last, gives 5.
                        if(g == null)
                            return 0;
                        else
                            return g.getNumPoints();
		} catch (Exception e) {
                        throw new ExprException(3, "Error in geometry function 'NumPoints'. " + e);
                }
        }
}
