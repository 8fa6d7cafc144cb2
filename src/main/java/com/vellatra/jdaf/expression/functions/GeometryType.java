/*
 * Extracts the upper-cased geometry type keyword from WKT text. The input is either a WKT string
 * or a JTS Geometry, whose toString form is used as the WKT.
 */
package com.vellatra.jdaf.expression.functions;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vividsolutions.jts.geom.Geometry;

public class GeometryType extends AbstractFunction{
	
	public String getName(){
		return "geometrytype";
	}
	
	public String getReturnType(){
		return "java.lang.String";
	}
	
	public String evaluateString(Object[] parm, ValueInterface v) throws ExprException {
		if(parm.length != 1){
			throw new ExprException("Function GeometryType: 1 argument expected");
		}
		try{
			String s = null;
			
			if(parm[0] instanceof String){
				s = (String)parm[0];
			}
			else if(parm[0] instanceof Geometry){
				s = ((Geometry)parm[0]).toString();
			}
			else{
				throw new ExprException("Function GeometryType: argument must be a string or a geometry");
			}
			// The type is the text before the first '(' after trimming, so ' polygon ((0 0, 1 0, 1
			// 1, 0 0))' yields 'POLYGON'. A null argument fails both instanceof checks and is
			// rejected.
			int idx = s.indexOf('(');
			if(idx < 0){
				throw new ExprException("Function GeometryType: missing geometry type in wkt '" + s + "'");
			}
			String type = s.substring(0, idx).trim();
			return type.toUpperCase();
		}catch(Exception e){
			throw super.evaluationException("Function GeometryType: Error extracting the WKT geometrytype of the WKT string: " + e.toString());
		}
	}

}
