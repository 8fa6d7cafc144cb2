/*
 * Shifts every coordinate of a geometry argument by an x offset and a y offset. The argument is
 * converted with GeometryUtil.toGeometry, cloned, moved coordinate by coordinate, and returned
 * after its cached state is reset.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

/**
 * Translate a geometry by offsetX, offsetY
 */
public class Translate extends AbstractFunction {
    public String getName(){
        return "translate";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                if(parm.length != 3)
                    throw new Exception("Geometry, offsetX, offsetY parameters expected");
                if(parm[0] == null)
                    throw new Exception("Geometry is null");
                Geometry g = GeometryUtil.toGeometry(parm[0]);
                // The geometry is cloned before its coordinates are moved in place.
                g = (Geometry)g.clone();
                // The offsets must arrive as Double objects: any other type fails the cast and a
                // null offset fails on unboxing, and both end as ExprException.
                Double offsetX = (Double)parm[1];
                Double offsetY = (Double)parm[2];
                // Translating by 2 and -1 moves (0,0) to (2,-1) and (5,3) to (7,2).
                for(Coordinate c: g.getCoordinates()) {
                    c.x += offsetX;
                    c.y += offsetY;
                }
                // JTS caches the envelope, so without this call XMin, XMax and the spatial
                // predicates could still see the old position.
                g.geometryChanged();
                return g;
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'Translate'. " + e);
            }
        }
}
