/*
 * Expression function "togeometry": accepts exactly one argument and returns it unchanged if it is
 * already a geometry, or parses it as WKT if it is a string; anything else is an error.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

public class ToGeometry extends AbstractFunction {
    public String getName(){
        return "togeometry";
    }
        
	public String getReturnType() {
		return "com.vividsolutions.jts.geo.Geometry";
	}

	public Geometry evaluateGeometry(Object[] parm, ValueInterface info)
		throws ExprException {
                    
		try {
            Geometry geometry;
            // The default branch takes every argument count other than one, including zero.
            switch (parm.length) {
            default:
                throw super.evaluationException("Function ToGeometry: 1 WKT string argument expected");
            case 1:
                if (parm[0] instanceof com.vividsolutions.jts.geom.Geometry) {
                    return (com.vividsolutions.jts.geom.Geometry) parm[0];
                }
                if (parm[0] instanceof String) {
                    PrecisionModel pm = new PrecisionModel();
                    // Each call builds a floating-precision factory with SRID 0, so parsed
                    // geometries carry SRID 0.
                    GeometryFactory gFact = new GeometryFactory(pm, 0);
                    WKTReader wktReader = new WKTReader(gFact);
                    // The text is uppercased before parsing, so "point(1 2)" is read as "POINT(1
                    // 2)" and keyword case in the input does not matter.
                    geometry = wktReader.read(((String) parm[0]).toUpperCase());
                    break;
                }
                throw super.evaluationException("Function ToGeometry: cannot convert to geometry");
            }
                
            return geometry;
                
		} catch (Exception e) {
            // Parse errors from WKTReader and other failures are reported under this prefix with
            // the original message appended.
            throw super.evaluationException("Function ToGeometry: "
                + "Error converting to a geometry. " + e.toString());
                }
        }
}
