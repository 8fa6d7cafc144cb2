/*
 * Expression function "polygonboundary": for an areal geometry returns its boundary lines and
 * returns any other geometry as converted; a missing or null argument and conversion failures
 * become an ExprException.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;

public class PolygonBoundary extends AbstractFunction {
    public String getName(){
        return "polygonboundary";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}
        
        public Geometry evaluateGeometry(Object parm[], ValueInterface info)
        throws ExprException {
            try {
                if(parm.length < 1)
                    throw new Exception("Geometry parameter expected");
                if(parm[0] == null)
                    throw new Exception("Geometry is null");
                Geometry g = GeometryUtil.toGeometry(parm[0]);
                // Points and lines skip the boundary step, so a LineString argument comes back as
                // the converted geometry itself.
                if(g.getDimension() != 2)
                    return g;
                g = g.getBoundary();
                // A polygon without holes has a LinearRing boundary; rebuilding it as a LineString
                // over the same coordinate sequence makes its type report LineString, while a
                // polygon with holes yields a MultiLineString returned as is.
                if(g instanceof LinearRing)
                // Convert a LinearRing boundary to a LineString
                g = new LineString(((LinearRing)g).getCoordinateSequence(), new GeometryFactory());
            
                return g;
            } catch (Exception e) {
                throw new ExprException(3, "Error in geometry function 'PolygonBoundary'. " + e);
            }
        }
}
