/*
 * Expression function "geojsontogeometry" that turns a GeoJSON geometry type name and the text of
 * its nested coordinates array into a JTS geometry. A private scanner walks the bracket text with
 * a shared cursor and rebuilds it as WKT for the chosen type. A WKTReader with a floating
 * precision model and SRID 0 then parses that WKT. An unknown type yields null WKT, which makes
 * the read fail and surfaces as an evaluation error.
 */
package com.vellatra.jdaf.expression.functions.geometry;

import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.expression.functions.AbstractFunction;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.WKTReader;

public class GeoJsonToGeometry extends AbstractFunction
{	
	
	/**
	 * The cursor pos is shared by all scanning methods, so each call continues where the previous
	 * one stopped; an instance can scan its string only once.
	 */
	private class GeoJSON2WKTParser{
		int pos = 0;
		String s = null;
		String type = null;
		public GeoJSON2WKTParser(String type,String s){
			this.type = type.trim().toLowerCase();
			this.s = s.trim();
			this.pos = 0;
		}
		
		public String getWKT(){
			if(type.equals("point"))return getWktPoint();
			if(type.equals("multipoint"))return getWktMultiPoint();
			if(type.equals("linestring"))return getWktLineString();
			if(type.equals("multilinestring"))return getWktMultiLineString();
			if(type.equals("polygon"))return getWktPolygon();
			if(type.equals("multipolygon"))return getWktMultiPolygon();
			return null;
		}
		
		public String getWktPoint(){
			return "POINT(" + getNextWktCoordSet() + ")";
		}
		
		public String getWktMultiPoint(){
			return "MULTIPOINT(" + getNextWktCoordList() + ")";
		}

		
		public String getWktLineString(){
			return "LINESTRING(" + getNextWktCoordList() + ")";
		}
		
		/**
		 * Each pass reads one line's coordinate list, then steps over the ']' that closed it; e.g.
		 * [[[0,0],[1,1]],[[2,2],[3,3]]] gives MULTILINESTRING((0 0,1 1),(2 2,3 3)).
		 */
		public String getWktMultiLineString(){
			String result = "";
			while(pos < s.length() && s.charAt(pos) != ']'){
				String coordList = getNextWktCoordList();
				if(result.length() > 0 && coordList.length() > 0){
					result += ",";
				}
				pos++;
				result += "(" + coordList + ")";
			}
			return "MULTILINESTRING(" + result + ")";
		}
		
		public String getWktPolygon(){
			return "POLYGON(" + getNextMultiCordlist() + ")";
		}

		/**
		 * Each pass reads one polygon's rings and then steps past that polygon's closing ']' and
		 * any whitespace, so the loop stops on the outermost ']'.
		 */
		public String getWktMultiPolygon(){
			String result = "";
			while(pos < s.length() && s.charAt(pos) != ']'){
				String coordList = getNextMultiCordlist();
				if(result.length() > 0 && coordList.length() > 0){
					result += ",";
				}
				pos++;
				while(pos < s.length() && Character.isWhitespace(s.charAt(pos)))pos++;
				result += "(" + coordList + ")";
			}
			return "MULTIPOLYGON(" + result + ")";
		}
		

		/**
		 * Skips past the polygon's opening '[' and reads ring after ring, each wrapped in
		 * parentheses; e.g. [[[0,0],[1,0],[0,1],[0,0]]] gives (0 0,1 0,0 1,0 0), leaving pos on
		 * the polygon's closing ']'.
		 */
		public String getNextMultiCordlist(){
			String result = "";
			while(pos < s.length() && s.charAt(pos) != '['){
				pos++;
			}
			pos++;
			while(pos < s.length() && s.charAt(pos) != ']'){
				String coordList = getNextWktCoordList();
				if(result.length() > 0)result += ",";
				result += "(" + coordList + ")";				
				pos++;
				while(pos < s.length() && Character.isWhitespace(s.charAt(pos)))pos++;
			}
			return result;
		}

		
		
		/**
		 * Collects coordinate sets until the cursor rests on a ']' right after one, which is the
		 * list's closing bracket; e.g. [[0,0],[1,1]] gives 0 0,1 1.
		 */
		public String getNextWktCoordList(){
			String result = "";
			String coord = "";
			while(pos < s.length() && s.charAt(pos) != ']'){
				while(pos < s.length() && s.charAt(pos) != '['){
					pos++;
				}
				String coordSet = getNextWktCoordSet();
				if(result.length() > 0 && coordSet.length() > 0)result += ",";
				result += coordSet;
				coordSet = "";
			}
			return result;
		}
		
		/**
		 * Skips to the next '[' and collects characters up to ']', turning commas into spaces and
		 * dropping spaces and further '['; e.g. [[1.5, 2] gives 1.5 2 with pos just past the ']'.
		 */
		public String getNextWktCoordSet(){
			String result = "";
			String coord = "";
			while(pos < s.length() && s.charAt(pos) != '['){
				pos++;
			}
			pos++;
			boolean stop = false;
			while(pos < s.length() && !stop){
				char c = s.charAt(pos);
				if(c != ' ' && c != '['){
					if(c == ',' || c == ']'){
						if(result.length() > 0 && pos < s.length())result += " ";
						result += coord;
						coord = "";
						stop = c == ']';
					}
					else{
						coord += c;
					}
				}
				pos++;
			}
			return result;
		}
	}
	

	
	public String getName(){
		return "geojsontogeometry";
	}
	public String getReturnType(){
		return "com.vividsolutions.jts.geo.Geometry";
	}
	
	public Geometry evaluateGeometry(Object[] parm,ValueInterface valueInterface)throws ExprException
	{
		try{
			if(parm.length != 2){
				throw super.evaluationException("Function GeoJesonToGeometry: 2 WKT string argument expected (type, coordinatelist)");
			}
			String type = ((String)parm[0]).trim().toLowerCase();
			String coordlist = (String)parm[1];
			
			GeoJSON2WKTParser parser = new GeoJSON2WKTParser(type,coordlist);
			String wkt = parser.getWKT();
			// The default precision model is floating, so coordinates keep full double precision.
			PrecisionModel pm = new PrecisionModel();
			GeometryFactory gFact = new GeometryFactory(pm,0);

			WKTReader wktReader = new WKTReader(gFact);
			return wktReader.read(wkt);
			
		}
		catch(Exception e) {
			// Cast, scan and parse failures, including the null WKT of an unknown type, are all
			// reported with this conversion message.
			throw super.evaluationException("Function ToGeometry: Error converting to a geometry. " + e.toString());
		}
	}
}
