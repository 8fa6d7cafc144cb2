/*
 * Expression function that reprojects a geometry between two EPSG codes given as strings. The
 * first argument may be a ready Geometry or WKT text, which is parsed first. The geometry is then
 * handed to EPSGTransformer.transform, and its result is returned.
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

public class EPSGTransform extends AbstractFunction
{

	@Override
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
		try {
			// The count check sits inside the try, so its exception is caught below and rethrown
			// with the reprojection message plus its own text.
			if(parm.length!=3) {
				throw super.evaluationException("3 arguments expected: Geometry/WKT, fromEPSG, toEPSG");				
			}
			String fromEpsg = (String) parm[1];
			String toEpsg = (String) parm[2];
			
			// Stays null when the first argument is neither a Geometry nor a String, and is then
			// passed on to the transformer as null.
			Geometry g = null;
			if(parm[0] instanceof Geometry) {
				g = (Geometry) parm[0];
			}
			else if(parm[0] instanceof String) {
				// WKT text is read with a default precision model and SRID 0.
				PrecisionModel pm = new PrecisionModel();
	    		GeometryFactory gFact = new GeometryFactory(pm, 0);
				WKTReader wktReader = new WKTReader(gFact);
				g = wktReader.read((String)parm[0]);
			}

			Geometry g2 = EPSGTransformer.transform(g, fromEpsg,  toEpsg);			
			return g2;
		}
		catch(Exception e) {
			throw super.evaluationException("Function "+getName()+" : Error reprojecting the geometry. "+e.toString());
		}
	}
	
}
