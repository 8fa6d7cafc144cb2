/*
 * Expression function "polygonoverlapinpct": returns the intersection area of two areal geometries
 * as a percentage of the first one's area, so swapping the arguments can change the result.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;

// Area of one polygon inside the other in percent of the 1st polygon

public class PolygonOverlapInPct extends AbstractFunction {
    public String getName(){
        return "polygonoverlapinpct";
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
            double pct = 0;
            // The area is computed only when the interiors intersect; disjoint or edge-touching
            // polygons return 0 even if the first has zero area.
            if(g1.relate(g2, "T********")){
                double area1 = g1.getArea();
                if(area1 == 0)
                    throw new Exception("The area of geometry_1 is 0");
                Geometry g3 = g1.intersection(g2);
                double area3 = g3.getArea();
                // Example: first [0,2]x[0,2] with area 4, second [1,3]x[1,3], intersection area 1,
                // so 1 / 4 * 100 = 25.
                pct = area3 / area1 * 100;
            }
            return pct;
		} catch (Exception e) {
            throw new ExprException(3, "Error in geometry function 'PolygonOverlapInPct'. " + e);
                }
        }
}
