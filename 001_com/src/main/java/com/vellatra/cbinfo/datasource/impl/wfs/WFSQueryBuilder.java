/*
 * Assembles WFS GetFeature requests, either as a key-value GET URL or as an XML POST body. The two
 * build...Request methods read a bounding box from a row's min/max world-coordinate columns and
 * widen it. They then configure a fresh builder from the context and endpoint before calling
 * buildKVPUrl or buildWFSPostXMLRequest. Setters only store fields and the build methods read
 * them, so all settings must be made before building.
 */
package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.jdaf.pcollection.Row;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;

public class WFSQueryBuilder {
    private static final String FILTER = "filter";
    public static final int HTTPMETHOD_GET=1;
    public static final int HTTPMETHOD_POST=2;
    private static final String SRSNAME = "srsname";
	/**
	 * Holds HTTPMETHOD_GET or HTTPMETHOD_POST; none of the build methods here consult it.
	 */
	private int httpMethod=HTTPMETHOD_GET;
    private String kvpBboxEncoding = WFSUtil.KVPBBOX_ENCODING_BBOX;


    private String serviceUrl = null;
	
    private String service = "WFS";
    /**
     * Default for the KVP URL; buildWFSPostXMLRequest writes version 1.0.0 into its header
     * regardless of this field.
     */
    private String version = "1.1.0";
    private String request = "GetFeature";
    private String typename = null;
	private String srsName = null;
    private String filter = null;
    /**
     * -1 means maxfeatures is left out of the KVP URL.
     */
    private int maxfeatures = -1;
	private String geometryPropertyName = null;
	/**
	 * Only setBBOX sets this; it decides whether buildKVPUrl emits a bounding-box part.
	 */
	private boolean useBBOX = false;
	private double xMin = 0 , yMin = 0 , xMax = 0 , yMax = 0;
	
    /**
     * Extra request parameters. Any key here, matched by exact, lower or upper case, replaces the
     * builder's own field in the KVP URL and is appended by getUrlParameters, except filter.
     */
    private Properties parameters = null;

	public String buildHttpGetRequestURL( WFSContext context, Row input ) throws Exception {
    	
		WFSEndpoint ep = (WFSEndpoint)context.getEndpoint();
		
    	double xMin = input.column("min_x_wc").toDouble();
    	double yMin = input.column("min_y_wc").toDouble();
    	double xMax = input.column("max_x_wc").toDouble();
    	double yMax = input.column("max_y_wc").toDouble();
    	
    	// Widen degenerate boxes to at least one unit on each axis
    	if(xMax - xMin<1) {
    		// E.g. xMin=10 and xMax=10.4 give width 0.4, which is below 1, so the box becomes 9 to
    		// 11.4. At width 2.4 the same check in WFSUtil.buildKVPFilter then leaves it alone.
    		xMin--;
    		xMax++;
    	}
    	
    	if(yMax - yMin<1) {
    		yMin--;
    		yMax++;
    	}
    	
    	
    	WFSQueryBuilder qb = new WFSQueryBuilder();
    	// The new builder receives this instance's parameters, so parameter overrides must be set
    	// on this builder before the call.
    	qb.setServiceUrl(ep.getWfsService());
    	qb.setBBOX(xMin, yMin, xMax, yMax);
    	qb.setGeometryPropertyName(context.getWfsGeometryColumn());
    	qb.setKvpBboxEncoding(ep.getKvpBboxEncoding());
    	qb.setSrsName(context.getUrlParameters().getProperty(SRSNAME));
    	qb.setParameters(getParameters());
    	qb.setFilter(context.getUrlParameters().getProperty(FILTER));

    	
    	String url = qb.buildKVPUrl();
    	
		return url;
    }
	
	public String buildHttpPostRequest( WFSContext context, Row input ) throws Exception {
		
    	double xMin = input.column("min_x_wc").toDouble();
    	double yMin = input.column("min_y_wc").toDouble();
    	double xMax = input.column("max_x_wc").toDouble();
    	double yMax = input.column("max_y_wc").toDouble();
    	
    	
    	// For POST this is the only widening, because WFSUtil.buildGMLFilter does not adjust the
    	// box.
    	if(xMax - xMin<1) {
    		xMin--;
    		xMax++;
    	}
    	
    	if(yMax - yMin<1) {
    		yMin--;
    		yMax++;
    	}
    	
    	WFSQueryBuilder qb = new WFSQueryBuilder();
    	qb.setTypename(context.getUrlParameters().getProperty("typename"));
    	qb.setBBOX(xMin, yMin, xMax, yMax);
    	qb.setGeometryPropertyName(context.getWfsGeometryColumn());
    	qb.setSrsName(context.getUrlParameters().getProperty(SRSNAME));
    	qb.setFilter(context.getUrlParameters().getProperty(FILTER));
		
		String xml = qb.buildWFSPostXMLRequest();
		return xml;
    }

	
	/**
	 * Each builder field is emitted through addParameter only when parameters lacks that key. Keys
	 * present there are appended afterwards by getUrlParameters, so parameters override fields.
	 * With a bounding box, the bbox or filter part comes from WFSUtil.buildKVPFilter; without one,
	 * a filter parameter is added only when filter is set.
	 */
	public String buildKVPUrl() throws Exception {
        String url = "";
		url = addParameter(url, "service", parameters, service);
		url = addParameter(url, "version", parameters, version );
    	url = addParameter(url, "request", parameters, request );
    	url = addParameter(url, "typename", parameters, typename );
    	url = addParameter(url, "maxfeatures", parameters, maxfeatures>-1 ? ""+maxfeatures : null);
		String srs = srsName;
		// An srsname in parameters takes precedence over the srsName field.
		if(contains(parameters,SRSNAME)) {
			srs = parameters.getProperty(SRSNAME);
		}
		
		if(useBBOX) {
			url += "&" + WFSUtil.buildKVPFilter(kvpBboxEncoding, geometryPropertyName , srs, xMin, yMin, xMax, yMax, filter );
		} else {
			url = addParameter(url, FILTER, null, WFSUtil.buildGMLFilter(filter));
		}
    	
    	// getUrlParameters ends each pair with '&', so a non-empty set leaves a trailing '&' in
    	// the URL.
    	if(parameters!=null) {
			url += "&" + getUrlParameters(parameters);
    	}

		String url2 = serviceUrl + "?" + url;
		return url2;
	}

    /**
     * Produces a WFS 1.0.0 GetFeature document requesting GML2, with one Query for typename. The
     * bounding-box filter is included whatever useBBOX says, with the stored coordinates used
     * unwidened. The parameters, service and version fields are not used.
     */
    public String buildWFSPostXMLRequest() throws Exception {
        StringBuffer xml = new StringBuffer();
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wfs:GetFeature service=\"WFS\" version=\"1.0.0\" outputFormat=\"GML2\" xmlns:wfs=\"http://www.opengis.net/wfs\"  xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.opengis.net/wfs http://schemas.opengis.net/wfs/1.0.0/WFS-basic.xsd\">");
		xml.append("<wfs:Query typeName=\"" + escapeXmlAttribute(typename) + "\">");
		xml.append(WFSUtil.buildGMLFilter(geometryPropertyName, srsName , xMin, yMin, xMax, yMax, filter));
		xml.append("</wfs:Query>");
		xml.append("</wfs:GetFeature>");
		return  xml.toString();
	}
    

    /**
     * Also turns on useBBOX, which no setter turns off again.
     */
    public void setBBOX(double xMin, double yMin, double xMax, double yMax) {
    	useBBOX = true;
    	this.xMin = xMin;
    	this.yMin = yMin;
    	this.xMax = xMax;
    	this.yMax = yMax;
	}




    public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public String getGeometryPropertyName() {
		return geometryPropertyName;
	}

	public void setGeometryPropertyName(String geometryPropertyName) {
		this.geometryPropertyName = geometryPropertyName;
	}

	public int getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(int httpMethod) {
		this.httpMethod = httpMethod;
	}

	public int getMaxfeatures() {
		return maxfeatures;
	}

	public void setMaxfeatures(int maxfeatures) {
		this.maxfeatures = maxfeatures;
	}

	public String getKvpBboxEncoding() {
		return kvpBboxEncoding;
	}

	public void setKvpBboxEncoding(String kvpBboxEncoding) {
		this.kvpBboxEncoding = kvpBboxEncoding;
	}

	public String getSrsName() {
		return srsName;
	}

	public void setSrsName(String srsName) {
		this.srsName = srsName;
	}

	public String getTypename() {
		return typename;
	}

	public void setTypename(String typename) {
		this.typename = typename;
	}

	public String getService() {
		return service;
	}

	public void setService(String service) {
		this.service = service;
	}

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public String getServiceUrl() {
		return serviceUrl;
	}

	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public Properties getParameters() {
		return parameters;
	}

	public void setParameters(Properties parameters) {
		this.parameters = parameters;
	}
	
	/**
	 * Escapes the five XML special characters; null passes through as null.
	 */
	private static String escapeXmlAttribute(String value) {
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
	 * Appends name=value, URL-encoded as UTF-8, only when p does not contain name and defaultValue
	 * is non-null. A '&' separator is added unless url is empty or ends in '?', e.g. "service=WFS"
	 * plus version 1.1.0 gives "service=WFS&version=1.1.0".
	 */
	private String addParameter(String url, String name, Properties p, String defaultValue) throws Exception {
		if(!contains(p,name) && defaultValue!=null) {
			if(url.length()>0 && url.charAt(url.length()-1)!='?') {
				url += "&";
			}
			url += name + "=" + URLEncoder.encode(defaultValue, "UTF-8");
		}
		return url;
	}
	
	/**
	 * propertyNames also yields names from p's defaults chain, in hash order rather than insertion
	 * order. Any filter key is skipped case-insensitively, so the filter reaches the URL only
	 * through the filter field.
	 */
	private String getUrlParameters(Properties p) throws Exception {
		StringBuffer url = new StringBuffer();
		if(p != null) {
			
			Enumeration iter = p.propertyNames();
			
			while(iter.hasMoreElements()) {
				String name = (String)iter.nextElement();
				String value = p.getProperty(name);
				if(!name.equalsIgnoreCase(WFSQueryBuilder.FILTER)) {
					url.append(name);
					url.append("=");
					url.append(URLEncoder.encode(value,"UTF-8"));
					url.append("&");
				}
			}
		}
		return url.toString();
	}	

	/**
	 * containsKey looks only at p's own entries, not its defaults, and checks only the exact,
	 * all-lower and all-upper spellings of name.
	 */
	public boolean contains(Properties p, String name) {
		return p!=null && (p.containsKey(name) || 
				p.containsKey(name.toLowerCase()) || 
				p.containsKey(name.toUpperCase()) );
	}
}
