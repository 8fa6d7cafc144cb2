/*
 * Static helpers that turn a bounding box and an optional partial OGC filter into WFS filter text,
 * either as a KVP parameter or as an ogc:Filter XML fragment.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import java.net.URLEncoder;

public class WFSUtil {


    public final static String KVPBBOX_ENCODING_BBOX = "bbox";
    public final static String KVPBBOX_ENCODING_FILTER = "filter";

	/**
	 * Unlike the bounding-box overload, this returns the filter text without URL-encoding.
	 */
	public static String buildKVPFilter(String partialFilter) {
		return "filter="+buildGMLFilter(partialFilter);
	}
    
	/**
	 * Widens any axis narrower than 1 by one unit per side. A plain BBOX parameter is used only
	 * for bbox encoding (case-insensitive) with no partial filter, e.g. box 5,5 to 5,5 gives
	 * BBOX=4.0,4.0,6.0,6.0. Every other case sends the full GML filter, URL-encoded.
	 */
	public static String buildKVPFilter(String kvpBboxEncoding, String geometryName, String srs,  double xMin, double yMin, double xMax, double yMax, String partialFilter) throws Exception {
		if(xMax - xMin<1) {
    		xMin--;
    		xMax++;
    	}
    	
    	if(yMax - yMin<1) {
    		yMin--;
    		yMax++;
    	}
		
		
		if(kvpBboxEncoding.equalsIgnoreCase(KVPBBOX_ENCODING_BBOX) && partialFilter==null) {
			return "BBOX=" + xMin + "," + yMin + "," + xMax + "," + yMax;			
		} else {
			return "filter=" + URLEncoder.encode(buildGMLFilter(geometryName, srs, xMin, yMin, xMax, yMax, partialFilter),"UTF-8");
		}
	} 

	/**
	 * geometryName and srs are XML-escaped, but partialFilter is inserted as raw XML and combined
	 * with the box under ogc:And. The srsName attribute is omitted when srs is null.
	 */
	public static String buildGMLFilter(String geometryName, String srs, double xMin, double yMin, double xMax, double yMax, String partialFilter) {
		if(srs != null) {
			srs = " srsName=\"" + escapeXml(srs) + "\"";
		} else {
			srs = "";
		}
		
		String gmlBBOX =  "<ogc:BBOX><ogc:PropertyName>" + escapeXml(geometryName) + "</ogc:PropertyName><gml:Box"+ srs+">"+
				"<gml:coordinates>" + xMin + "," + yMin + " " + xMax + "," + yMax + "</gml:coordinates>"+
				"</gml:Box></ogc:BBOX>";

		if(partialFilter == null) {
			return "<ogc:Filter>" + gmlBBOX + "</ogc:Filter>";
		} else {
			return "<ogc:Filter><ogc:And>" + gmlBBOX + partialFilter + "</ogc:And></ogc:Filter>";
		}
	}

	private static String escapeXml(String value) {
		if(value == null) {
			return null;
		}
		StringBuffer sb = new StringBuffer(value.length());
		for(int i = 0 ; i < value.length() ; i++) {
			char c = value.charAt(i);
			switch(c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns null for a null partial filter, which addParameter then skips.
	 */
	public static String buildGMLFilter(String partialFilter) {
		if(partialFilter != null) {
			return "<ogc:Filter>" + partialFilter + "</ogc:Filter>";
		} else {
			return null;
		}
	}
	
}
