/*
 * Expression function "geometrysplit" that cuts a line or polygon geometry with a second geometry
 * and returns the pieces as one multi-geometry. Line types go to LineStringSplitter and polygon
 * types to PolygonSplitter; any other type is returned unchanged. The main method prints two
 * sample splits.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vellatra.jdaf.global.LineStringSplitter;
import com.vellatra.jdaf.global.PolygonSplitter;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.List;

public class GeometrySplit extends AbstractFunction {
	
	public String getName(){
		return "geometrysplit";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			Geometry g1 = GeometryUtil.toGeometry(parm[0]);
			Geometry g2 = GeometryUtil.toGeometry(parm[1]);
			
			
			if(parm.length != 2)throw new Exception("2 arguments expected");
			PrecisionModel pm = new PrecisionModel();
			GeometryFactory gFact = new GeometryFactory(pm,0);
			// Types are matched by substring in lower case, so LineString and MultiLineString take
			// this branch and Polygon and MultiPolygon the next one; LinearRing matches neither.
			if(g1.getGeometryType().toLowerCase().indexOf("linestring") >= 0){
				LineStringSplitter ls = new LineStringSplitter(gFact,0.001);
				List<LineString> lsList = ls.split(g1,g2);
				// An empty or null split result yields null rather than an empty collection.
				if(lsList == null || lsList.size() < 1)return null;
				MultiLineString multiLine = null;
				// The pieces are copied one by one into a typed array because the MultiLineString
				// constructor takes LineString[]; the polygon branch does the same for
				// MultiPolygon.
				Object[] o = lsList.toArray();
				if(o != null && o.length > 0){
					LineString[] lsArray = new LineString[o.length];
					int i = 0;
					for(Object l:o){
						lsArray[i++] = (LineString)l;
					}
					multiLine = new MultiLineString(lsArray, gFact); 
				}
				return multiLine;

			}
			else if(g1.getGeometryType().toLowerCase().indexOf("polygon") >= 0){
				PolygonSplitter ps = new PolygonSplitter(gFact);
				List<Polygon> pList = ps.split(g1, g2);
				if(pList == null || pList.size() < 1)return null;
				
				MultiPolygon multiPoly = null;
				Object[] o = pList.toArray();
				if(o != null && o.length > 0){
					Polygon[] pArray = new Polygon[o.length];
					int i = 0;
					for(Object p:o){
						pArray[i++] = (Polygon)p;
					}
					multiPoly = new MultiPolygon(pArray, gFact);
				}				
				return multiPoly;
			}
			else{
				return g1;
			}
		}catch(Exception e){
			throw new ExprException(3,"Error in geometry function 'GeometrySplit'. " + e);
		}
	}
	
	/**
	 * Prints the splits of a unit square and of a closed unit line by the diagonal from (-1,-1) to
	 * (2,2); evaluateGeometry never reads its ValueInterface, so null is accepted.
	 */
	public static void main(String[] args)throws Exception{
		GeometrySplit ps = new GeometrySplit();
		String[] arg1 = new String[]{
				"POLYGON((0 0, 0 1, 1 1, 1 0, 0 0))",
				"LINESTRING (-1 -1, 2 2)"
		};
		System.out.println(ps.evaluateGeometry(arg1, null));
		String[] arg2 = new String[]{
				"LINESTRING(0 0, 0 1, 1 1, 1 0, 0 0)",
				"LINESTRING (-1 -1, 2 2)"
		};
		System.out.println(ps.evaluateGeometry(arg2, null));
	}
}
