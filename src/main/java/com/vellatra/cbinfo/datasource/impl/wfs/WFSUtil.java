package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.util.HttpUtil;

/**
 * Static helpers that build the OGC filter and BBOX parts of WFS requests.
 */
public class WFSUtil {

	/**
	 * Static constant indicating BBOX should be encoded in the query as
	 * "&BBOX=..."
	 */
	public static final String KVPBBOX_ENCODING_BBOX = "bbox";

	/**
	 * Static constant indicating BBOX should be encoded in the query as
	 * "&BBOX=<xMin>,<yMin>,<xMax>,<yMax>,<SRS>".
	 */
	public static final String KVPBBOX_ENCODING_BBOX_SRS = "bbox-srs";

	/**
	 * Static constant indicating BBOX should be encoded in the query as
	 * "&FILTER=...". If KVPBboxEncoding is null, the FILTER-encoding is used as
	 * well.
	 */
	public static final String KVPBBOX_ENCODING_FILTER = "filter";

	/**
	 * Declared on each generated Filter element because in a KVP request the filter stands alone,
	 * with no enclosing document to declare the ogc and gml prefixes.
	 */
	public static final String OGC_NAMESPACES = "xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\"";

	private WFSUtil() {

	}

	/**
	 * Get KVP filter from partial filter
	 * 
	 * @param partialFilter
	 * @return
	 */
	public static String buildKVPFilter(String partialFilter) {
		// Unlike the box overload, the filter text is not URL-encoded here.
		return "filter=" + buildGMLFilter(partialFilter);
	}

	/**
	 * Get KVP filter
	 * 
	 * @param kvpBboxEncoding
	 * @param geometryName
	 * @param srs
	 * @param xMin
	 * @param yMin
	 * @param xMax
	 * @param yMax
	 * @param partialFilter
	 * @return
	 * @throws Exception
	 */
	public static String buildKVPFilter(String kvpBboxEncoding,
			String geometryName, String srs, double xMin, double yMin,
			double xMax, double yMax, String partialFilter) throws Exception {

		// Enlarge boxes narrower than 1 unit when |max| > 180
		if (xMax - xMin < 1 && Math.abs(xMax) > 180) {
			xMin -= 1;
			xMax += 1;
		}
		if (yMax - yMin < 1 && Math.abs(yMax) > 180) {
			yMin -= 1;
			yMax += 1;
		}

		// Prefix a bare SRS code with "EPSG:"
		if (srs != null && srs.length() > 0) {
			// The upper-case "EPSG:" added here gives buildGMLFilter a ':' to find later, so it
			// keeps this prefix instead of adding its lower-case one.
			if (srs.indexOf(":") < 0) {
				srs = ("EPSG" + ":") + srs;
			}
		}

		// The BBOX encodings apply only without a partial filter; any filter forces the filter
		// encoding so that box and filter can be combined. Any other encoding value, including
		// null, also uses the filter encoding. Example: 10,20,30,40 gives
		// "BBOX=10.0,20.0,30.0,40.0".
		if (WFSUtil.KVPBBOX_ENCODING_BBOX.equalsIgnoreCase(kvpBboxEncoding)
				&& partialFilter == null) {
			return "BBOX=" + xMin + "," + yMin + "," + xMax + "," + yMax;
		}
		else if (WFSUtil.KVPBBOX_ENCODING_BBOX_SRS
				.equalsIgnoreCase(kvpBboxEncoding)
				&& partialFilter == null) {
			return "BBOX=" + xMin + "," + yMin + "," + xMax + "," + yMax + ","
					+ srs;
		}
		else {
			return "filter="
					+ HttpUtil.UrlEncode(buildGMLFilter(geometryName, srs,
							xMin, yMin, xMax, yMax, partialFilter), "UTF-8");
		}
	}

	/**
	 * A partialFilter ending in "Filter>" is taken as complete and returned as it is, dropping the
	 * box. A null srs omits srsName, while an empty srs gives srsName="".
	 */
	public static String buildGMLFilter(String geometryName, String srs, double xMin,
			double yMin, double xMax, double yMax, String partialFilter) {

		// Check for null-value
		if (partialFilter != null)
			if (partialFilter.endsWith("Filter>")) {
				// The filter is already a complete filter
				return partialFilter;
			}

		// Prefix a bare SRS code with "epsg:"
		if (srs != null) {
			if (srs.length() > 0) {
				if (srs.indexOf(":") < 0) {
					srs = ("epsg" + ":") + srs;
				}
			}
			srs = " srsName=\"" + srs + "\"";
		}
		else {
			srs = "";
		}

		// Build BBOX part of filter
		// e.g.
		// <gml:Box srsName="EPSG:2154">
		// <gml:coordinates>129120.30982210312,6463998.589404735
		// 130720.0137695584,6465597.948298704</gml:coordinates>
		// </gml:Box>

		String gmlBBOX = "<ogc:BBOX><ogc:PropertyName>" + geometryName
				+ "</ogc:PropertyName><gml:Box" + srs
				+ "><gml:coordinates>" + xMin + "," + yMin + " " + xMax + ","
				+ yMax + "</gml:coordinates></gml:Box></ogc:BBOX>";

		// Construct a filter: "<ogc:Filter ...><ogc:BBOX>...</ogc:BBOX></ogc:Filter>"
		if (partialFilter == null) {
			// Corners are written as "xMin,yMin xMax,yMax". A partial filter is ANDed after the
			// box.
			return "<ogc:Filter " + OGC_NAMESPACES + ">" + gmlBBOX
					+ "</ogc:Filter>";
		}
		else {
			return "<ogc:Filter " + OGC_NAMESPACES + "><ogc:And>" + gmlBBOX+partialFilter+"</ogc:And></ogc:Filter>";
		}
	}

	/**
	 * Construct a filter query
	 * 
	 * @param partialFilter
	 *            The inner content of a typical Filter, e.g.<br>
	 *            &lt;PropertyIsEqualTo&gt;&lt;PropertyName&gt;ID&lt;/PropertyName&gt;
	 *            &lt;Literal&gt;6749003&lt;/Literal&gt;&lt;/PropertyIsEqualTo&gt;
	 *            <br>
	 *            <br>
	 *            It can also be just "<Filter ..."
	 * @return
	 */
	public static String buildGMLFilter(String partialFilter) {

		// Check for null-value
		if (partialFilter != null)
			if (partialFilter.endsWith("Filter>")) {
				// The filter is already a complete filter
				return partialFilter;
			}

		// Wrap the partial filter
		if (partialFilter != null) {
			// This wrapper carries no namespace declarations, and null input returns null.
			return "<ogc:Filter>" + partialFilter + "</ogc:Filter>";
		}
		else {
			return null;
		}
	}

}
