/*
 * Expression function "scale": returns a copy of a geometry with x and y stretched by separate
 * factors about a fixed point, the origin unless the optional offsets are given.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Scale a geometry by scaleX and scaleY around offsetX, offsetY
 */
public class Scale extends AbstractFunction {
    public String getName(){
        return "scale";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                if(parm.length < 3 || parm.length > 5)
                    throw new Exception("Geometry, scaleX, scaleY [, offsetX, offsetY] parameters expected");
                if(parm[0] == null)
                    throw new Exception("Geometry is null");
                Geometry g = GeometryUtil.toGeometry(parm[0]);
                // Editing a full clone leaves the argument's coordinates unchanged.
                g = (Geometry)g.clone();
                Coordinate ca[] = g.getCoordinates();
                Double scaleX = (Double)parm[1];
                Double scaleY = (Double)parm[2];
                Double offsetX = parm.length > 3 ? (Double)parm[3] : 0;
                Double offsetY = parm.length > 4 ? (Double)parm[4] : 0;
                for(Coordinate c: ca) {
                    // Each coordinate is scaled by its distance from the fixed point: with scales
                    // 2 and 3 and offset (1,1), point (2,2) becomes (3,4); a factor of 0 collapses
                    // that axis onto the offset, and a negative one mirrors across it.
                    c.x = (c.x - offsetX) * scaleX + offsetX;
                    c.y = (c.y - offsetY) * scaleY + offsetY;
                }
                // Needed after editing coordinates in place so cached values like the envelope are
                // recomputed.
                g.geometryChanged();
                return g;
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'Scale'. " + e);
            }
        }
}
