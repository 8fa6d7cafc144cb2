/*
 * Expression function "bboxpolygon" that builds a closed rectangular polygon from either a
 * geometry's envelope or four coordinates in the order minx, miny, maxx, maxy. The corners are
 * written as WKT text and parsed back through GeometryUtil.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;

public class BboxPolygon extends AbstractFunction {

	
	public String getName(){
		return "bboxpolygon";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			double x1,y1,x2,y2;
			
			// With a geometry as the first argument, any further arguments are ignored and its
			// bounding envelope supplies the corners.
			if(parm[0] instanceof Geometry){
				Geometry g = (Geometry)parm[0];
				Envelope e = g.getEnvelopeInternal();
				x1 = e.getMinX();
				y1 = e.getMinY();
				x2 = e.getMaxX();
				y2 = e.getMaxY();
			}
			else{
				// Each coordinate may be a Double or a numeric String; any other type fails the
				// cast and becomes an ExprException.
				x1= ((parm[0] instanceof Double)?((Double)parm[0]).doubleValue():Double.parseDouble((String)parm[0]));
				y1= ((parm[1] instanceof Double)?((Double)parm[1]).doubleValue():Double.parseDouble((String)parm[1]));
				x2= ((parm[2] instanceof Double)?((Double)parm[2]).doubleValue():Double.parseDouble((String)parm[2]));
				y2= ((parm[3] instanceof Double)?((Double)parm[3]).doubleValue():Double.parseDouble((String)parm[3]));
			}
			
			// The ring is closed by repeating c1; e.g. 0, 0, 2, 1 gives POLYGON((0.0 0.0,2.0
			// 0.0,2.0 1.0,0.0 1.0,0.0 0.0)), counter-clockwise when x1 < x2 and y1 < y2.
			String c1 = x1 + " " + y1;
			String c2 = x2 + " " + y1;
			String c3 = x2 + " " + y2;
			String c4 = x1 + " " + y2;
			
			return GeometryUtil.toGeometry("POLYGON((" + c1 + "," + c2 + "," + c3 + "," + c4 + "," + c1 + "))");
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function '" + getName() + "'. " + e);
		}
	}
	
	
}
