/*
 * Reprojects a geometry from one EPSG coordinate system to another for the expression engine. The
 * first argument is either a JTS Geometry or a WKT string, which is parsed here. The second and
 * third arguments are the source and target codes, and each may carry a prefix before a colon.
 * When either code is missing, or both are equal, the geometry comes back untouched; otherwise
 * EPSGTransformer does the work. Every failure, including a wrong argument count, surfaces as one
 * evaluation exception.
 */
package com.vellatra.cbinfo.expression.functions;

import com.vellatra.cbinfo.transformation.EPSGTransformer;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

/**
 * The function handles a geometry with a start EPSG and a target EPSG. A new EPSG transformed geometry will be
 * calculated and returned.
 */
public class EPSGTransform extends AbstractFunction
{
    public String getName()
    {
        return "EPSGTransform";
    }

    public String getReturnType()
    {
        return "com.vividsolutions.jts.geo.Geometry";
    }

    public Geometry evaluateGeometry(Object[] parm, ValueInterface v) throws ExprException
    {
        try
        {
            if (parm.length != 3)
                throw super.evaluationException("3 arguments expected: Geometry/WKT, fromEPSG, toEPSG");

            String fromEpsg = (String) parm[1];
            String toEpsg = (String) parm[2];

            // Only the part after the first colon is kept, so "EPSG:4326" becomes "4326"; this
            // lets prefixed and bare codes compare equal below.
            if (fromEpsg != null && fromEpsg.indexOf(":") >= 0)
                fromEpsg = fromEpsg.split(":")[1];

            if (toEpsg != null && toEpsg.indexOf(":") >= 0)
                toEpsg = toEpsg.split(":")[1];

            Geometry g = null;
            // An argument that is neither a Geometry nor a String leaves g null.
            if (parm[0] instanceof Geometry)
                g = (Geometry) parm[0];
            else if (parm[0] instanceof String)
            {
	                // The WKT is read with the default precision model and SRID 0.
	                PrecisionModel pm = new PrecisionModel(); 
	                GeometryFactory gFact = new GeometryFactory(pm, 0);
	                WKTReader wktReader = new WKTReader(gFact);
	                g = wktReader.read((String) (parm[0]));
            }
            
            // The comparison ignores case and skips the transformer entirely when the codes match.
            if (fromEpsg == null || toEpsg == null || fromEpsg.equalsIgnoreCase(toEpsg))
                return g;
                        
            return EPSGTransformer.transform(g, fromEpsg, toEpsg);
        } catch (Exception e)
        {
            ExprException e2 = super.evaluationException("Function " + getName() + " : Error reprojecting the geometry. " + e.toString());
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }
}
