/*
 * Expression function "polygonoverlap": converts two arguments to geometries, requires both to be
 * areal and returns the area of their intersection, or 0 when their interiors do not meet.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

// Area of one polygon inside the other

public class PolygonOverlap extends AbstractFunction {
    public String getName(){
        return "polygonoverlap";
    }
        
	public String getReturnType() {
		return "double";
	}

	public double evaluateDouble(Object parm[], ValueInterface info)
		throws com.vellatra.jdaf.expression.ExprException {
                
		try {
            Geometry g1 = GeometryUtil.toGeometry(parm[0]);
            Geometry g2 = GeometryUtil.toGeometry(parm[1]);
            if(g1.getDimension() != 2 || g2.getDimension() != 2)
                throw new Exception("Both input geometries should be polygons");
            double area = 0;
            // The pattern "T********" holds when the interiors intersect, so squares sharing only
            // an edge give 0 without computing an intersection; for [0,2]x[0,2] and [1,3]x[1,3]
            // the intersection [1,2]x[1,2] gives 1.
            if(g1.relate(g2, "T********")) {
                Geometry g3 = g1.intersection(g2);
                area = g3.getArea();
            }
            return area;
		} catch (Exception e) {
            throw new ExprException(3, "Error in geometry function 'PolygonOverlap'. " + e);
                }
        }
}
