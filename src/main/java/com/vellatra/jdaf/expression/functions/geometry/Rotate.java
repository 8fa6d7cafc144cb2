/*
 * Expression function "rotate": returns a copy of a geometry rotated counterclockwise by an angle
 * in degrees about a pivot point, which is the origin when the optional offsets are omitted.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Rotate a geometry angleDegrees degrees around offsetX, offsetY
 */
public class Rotate extends AbstractFunction {
    public String getName(){
        return "rotate";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                if(parm.length < 2 || parm.length > 4)
                    throw new Exception("Geometry, angleDegrees [, offsetX, offsetY] parameters expected");
                if(parm[0] == null)
                    throw new Exception("Geometry is null");
                Geometry g = GeometryUtil.toGeometry(parm[0]);
                // JTS clone makes a full copy, so the coordinates edited below belong to the copy
                // and the argument geometry keeps its own.
                g = (Geometry)g.clone();
                Coordinate ca[] = g.getCoordinates();
                Double angle = (Double)parm[1];
                // A missing offset becomes 0; a given offset must be a Double.
                Double offsetX = parm.length > 2 ? (Double)parm[2] : 0;
                Double offsetY = parm.length > 3 ? (Double)parm[3] : 0;
                double angleRad = Math.toRadians(angle);
                double sin = Math.sin(angleRad);
                double cos = Math.cos(angleRad);
                for(Coordinate c: ca) {
                    // Each point is shifted so the pivot is at the origin, rotated by the standard
                    // matrix and shifted back; with 90 degrees and pivot (1,1), point (2,1)
                    // becomes (1,0), then (0,1), then (1,2).
                    double x = c.x - offsetX;
                    double y = c.y - offsetY;
                    c.x = (x * cos - y * sin) + offsetX;
                    c.y = (x * sin + y * cos) + offsetY;
                }
                // Coordinates were changed in place, so cached state such as the envelope must be
                // cleared.
                g.geometryChanged();
                return g;
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'Rotate'. " + e);
            }
        }
}
