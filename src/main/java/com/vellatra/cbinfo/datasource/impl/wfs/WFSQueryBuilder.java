package com.vellatra.cbinfo.datasource.impl.wfs;

import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Row;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Builds WFS GetFeature requests, either as a KVP GET URL or as an XML POST body. Values in the
 * parameters Properties take priority over the matching fields and are appended after the fixed
 * keys.
 */
public class WFSQueryBuilder {

	private static final JdafLogger logger = new JdafLogger(WFSQueryBuilder.class);	

	
	/**
	 * Construct a valid WFS query (GET)
	 * @param context
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public String buildHttpGetRequestURL(WFSContext context, Row input)
			throws Exception {
		// Passes a null filter, so the context's "filter" URL parameter is used instead.
		return buildHttpGetRequestURL(context, null, input);
	}

	/**
	 * Construct a valid WFS query with the filter
	 * 
	 * @param context
	 * @param filter
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public String buildHttpGetRequestURL(WFSContext context,
			String filter, Row input) throws Exception {
		// The cast assumes the context holds a WFSEndpoint; any other endpoint type throws
		// ClassCastException.
		WFSEndpoint ep = (WFSEndpoint) context.getEndpoint();
		double xMin = input.column("min_x_wc").toDouble();
		double yMin = input.column("min_y_wc").toDouble();
		double xMax = input.column("max_x_wc").toDouble();
		double yMax = input.column("max_y_wc").toDouble();

		// Adjust box if width < 1 and |xMax| > 180
		if (xMax - xMin < 1 && Math.abs(xMax) > 180) {
			xMin -= 1;
			xMax += 1;
		}

		// Adjust box if height < 1 and |yMax| > 180
		if (yMax - yMin < 1 && Math.abs(yMax) > 180) {
			yMin -= 1;
			yMax += 1;
		}

		// Only this instance's parameters are carried over to the fresh builder; its other fields
		// keep their defaults unless set below.
		WFSQueryBuilder qb = new WFSQueryBuilder();
		qb.setServiceUrl(ep.getWfsService());
		qb.setBBOX(xMin, yMin, xMax, yMax);
		qb.setGeometryPropertyName(context.getWfsGeometryColumn());
		qb.setKvpBboxEncoding(ep.getKvpBboxEncoding());
		qb
				.setSrsName(context.getUrlParameters().getProperty(
						"srsname"));
		// setParameters may copy a "filter" parameter into the filter, so it must run before the
		// setFilter below, which then overrides it.
		qb.setParameters(this.getParameters());

		
		// A filter passed by the caller wins over the context's fixed "filter" URL parameter.
		if (filter != null) {
			qb.setFilter(filter);
		}
		else { // Use fixed filter if exists
			qb.setFilter(context.getUrlParameters().getProperty(
				"filter"));
		}

		// Produce a "HTTP GET with KVP" URL
		String url = qb.buildKVPUrl();
		
		return url;
	}

	/**
	 * Construct a valid WFS query (POST)
	 * 
	 * @param context
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public String buildHttpPostRequest(WFSContext context, Row input)
			throws Exception {
		// Passes a null filter, so the context's "filter" URL parameter is used instead.
		return buildHttpPostRequest(context, null, input);
	}

	/**
	 * Construct a valid WFS query (POST) with filter
	 * 
	 * @param context
	 * @param filter
	 * @param input
	 * @return
	 * @throws Exception
	 */
	public String buildHttpPostRequest(WFSContext context,
			String filter, Row input) throws Exception {
		double xMin = input.column("min_x_wc").toDouble();
		double yMin = input.column("min_y_wc").toDouble();
		double xMax = input.column("max_x_wc").toDouble();
		double yMax = input.column("max_y_wc").toDouble();

		// Adjust box if width < 1
		if (xMax - xMin < 1) {
			xMin -= 1;
			xMax += 1;
		}

		// Adjust box if height < 1
		if (yMax - yMin < 1) {
			yMin -= 1;
			yMax += 1;
		}

		// The POST body carries no service URL or extra parameters; only typename, box, geometry
		// column, SRS and filter are set.
		WFSQueryBuilder qb = new WFSQueryBuilder();
		qb
				.setTypename(context.getUrlParameters().getProperty(
						"typename"));
		qb.setBBOX(xMin, yMin, xMax, yMax);
		qb.setGeometryPropertyName(context.getWfsGeometryColumn());
		qb
				.setSrsName(context.getUrlParameters().getProperty(
						"srsname"));
		
		// Use predefined filter if no filter is given
		if (filter != null) {
			qb.setFilter(filter);
		}
		else {
			qb.setFilter(context.getUrlParameters().getProperty(
					"filter"));
		}
		
		
		// Create the XML for the POST
		String xml = qb.buildWFSPostXMLRequest();
		
		return xml;
	}	
	
	

	// -----------------------------------------------------------------
	// Static constants for the HttpMethod
	// -----------------------------------------------------------------

	/** Use the http GET method when querying a cascading WFS */
	public static final int HTTPMETHOD_GET = 1;

	/** Use the http POST method when querying a cascading WFS */
	public static final int HTTPMETHOD_POST = 2;

	// -----------------------------------------------------------------
	// Private properties
	// -----------------------------------------------------------------

	private int httpMethod = HTTPMETHOD_GET;

	/**
	 * Matches WFSUtil.KVPBBOX_ENCODING_BBOX, so a plain "BBOX=" key is sent when no filter is set.
	 */
	private String kvpBboxEncoding = "bbox";

	private String service = "WFS";

	private String version = "1.1.0";

	private String request = "GetFeature";

	private String typename = null;

	private String srsName = null;

	private String filter = null;

	private String outputFormat = "GML2";

	/**
	 * Any value of 0 or more is sent as maxfeatures; -1 or below leaves it out of the KVP URL.
	 */
	private int maxfeatures = -1;

	private String serviceUrl = null;

	private String geometryPropertyName = null;

	/**
	 * Set only by setBBOX; while false, buildKVPUrl sends the filter alone. The POST body always
	 * includes the box.
	 */
	private boolean useBBOX = false;

	private double xMin = 0;

	private double yMin = 0;

	private double xMax = 0;

	private double yMax = 0;

	private Properties parameters = null;

	// -----------------------------------------------------------------
	// Public Methods
	// -----------------------------------------------------------------

	/**
	 * Set with BBOX
	 */
	public void setBBOX(double xMin, double yMin, double xMax,
			double yMax) {
		this.useBBOX = true;
		this.xMin = xMin;
		this.yMin = yMin;
		this.xMax = xMax;
		this.yMax = yMax;
	}

	/**
	 * Return filter
	 */
	public String getFilter() {
		return filter;
	}

	/**
	 * Set filter
	 */
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * Return geometryPropertyName
	 */
	public String getGeometryPropertyName() {
		return geometryPropertyName;
	}

	/**
	 * Set geometryPropertyName
	 */
	public void setGeometryPropertyName(String geometryPropertyName) {
		this.geometryPropertyName = geometryPropertyName;
	}

	/**
	 * Return HTTP method
	 */
	public int getHttpMethod() {
		return httpMethod;
	}

	/**
	 * Set HTTP method
	 */
	public void setHttpMethod(int httpMethod) {
		this.httpMethod = httpMethod;
	}

	/**
	 * Return maxfeatures
	 */
	public int getMaxfeatures() {
		return maxfeatures;
	}

	/**
	 * Set maxfeatures
	 */
	public void setMaxfeatures(int maxfeatures) {
		this.maxfeatures = maxfeatures;
	}

	/**
	 * Return outputFormat
	 */
	public String getOutputFormat() {
		return outputFormat;
	}

	/**
	 * Set outputFormat
	 */
	public void setOutputFormat(String outputFormat) {
		this.outputFormat = outputFormat;
	}

	/**
	 * Return KVP-encoding
	 */
	public String getKvpBboxEncoding() {
		return kvpBboxEncoding;
	}

	/**
	 * Set KVP-encoding
	 */
	public void setKvpBboxEncoding(String kvpBboxEncoding) {
		this.kvpBboxEncoding = kvpBboxEncoding;
	}

	/**
	 * Return srsName
	 */
	public String getSrsName() {
		return srsName;
	}

	/**
	 * Set srsName
	 */
	public void setSrsName(String srsName) {
		this.srsName = srsName;
	}

	/**
	 * Return typename
	 */
	public String getTypename() {
		return typename;
	}

	/**
	 * Set typename
	 */
	public void setTypename(String typename) {
		this.typename = typename;
	}

	/**
	 * Return service
	 */
	public String getService() {
		return service;
	}

	/**
	 * Set service
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * Return request
	 */
	public String getRequest() {
		return request;
	}

	/**
	 * Set request
	 */
	public void setRequest(String request) {
		this.request = request;
	}

	/**
	 * Return serviceUrl
	 */
	public String getServiceUrl() {
		return serviceUrl;
	}

	/**
	 * Set serviceUrl
	 */
	public void setServiceUrl(String serviceUrl) {
		this.serviceUrl = serviceUrl;
	}

	/**
	 * Return version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Set version
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * Return parameters
	 */
	public Properties getParameters() {
		return parameters;
	}

	/**
	 * Set parameters
	 */
	public void setParameters(Properties parameters) {
		// Only the exact lower-case key "filter" is copied here, and a later setFilter call
		// replaces it. getUrlParameters skips that key in any case, so it is not sent twice.
		this.parameters = parameters;

		// Use filter from parameters
		if (parameters != null)
			if (parameters.getProperty("filter") != null)
				setFilter(parameters.getProperty("filter"));
	}

	/**
	 * Build the KVP-part of the URL
	 * 
	 * @return
	 * @throws Exception
	 */
	public String buildKVPUrl() throws Exception {

		// Keys already in parameters are skipped here and sent later with the parameter's value,
		// so an override moves to the end: version=3.2.1 gives
		// "...request=GetFeature&filter=...&version=3.2.1".
		String url = "";
		url = addParameter(url, "service", this.parameters, this.service);
		url = addParameter(url, "version", this.parameters, this.version);
		url = addParameter(url, "request", this.parameters, this.request);
		url = addParameter(url, "typename", this.parameters, this.typename);

		// maxfeatures
		if (this.maxfeatures > -1) {
			url = addParameter(url, "maxfeatures", this.parameters, ""
					+ this.maxfeatures);
		}

		// Output format
		if (this.outputFormat != null) {
			url = addParameter(url, "outputformat", this.parameters, ""
					+ this.outputFormat);

		}

		// A srsname parameter takes priority over srsName for the box.
		String srs = this.srsName;

		if (contains(this.parameters, "srsname")) {
			srs = this.parameters.getProperty("srsname");
		}

		// Separates the fixed keys from the box or filter part. It is left out when every fixed
		// key was overridden and url is still empty.
		if (!url.isEmpty()) {
			url += '&';
		}
		if (this.useBBOX) {
			url += WFSUtil.buildKVPFilter(this.kvpBboxEncoding,
				this.geometryPropertyName, srs, this.xMin, this.yMin,
				this.xMax, this.yMax, this.filter);
		}
		else if (this.filter != null) {
			url += "filter=" + HttpUtil.UrlEncode(WFSUtil.buildGMLFilter(this.filter), "UTF-8");
		}

		if (this.parameters != null) {
			url += "&" + getUrlParameters(this.parameters);
		}

		// Create the output url
		String url2;
		// serviceUrl must be set before this call. A URL that already has a query string gets '&'
		// instead of a second '?', so ".../wfs?db=x" becomes ".../wfs?db=x&service=WFS...".
		if (serviceUrl.indexOf('?') >= 0) {
			url2 = this.serviceUrl + '&' + url;
		}
		else {
			url2 = this.serviceUrl + '?' + url;
		}
		logger.ifdebug("buildKVPUrl returning: "+url2);
		return url2;
	}

	/**
	 * Create the XML to be sent in an HTTP POST. <br>
	 * <br>
	 * Prototype:
	 * <code>&lt;?xml version=&quot;1.0&quot; encoding=&quot;UTF-8&quot;?&gt;&lt;wfs:GetFeature service=&quot;WFS&quot; version=&quot;1.1.0&quot; outputFormat=&quot;GML2&quot; xmlns:wfs=&quot;http://www.opengis.net/wfs&quot;  xmlns:ogc=&quot;http://www.opengis.net/ogc&quot; xmlns:gml=&quot;http://www.opengis.net/gml&quot; xmlns:xsi=&quot;http://www.w3.org/2001/XMLSchema-instance&quot; xsi:schemaLocation=&quot;http://www.opengis.net/wfs http://schemas.opengis.net/wfs/1.1.0/WFS-basic.xsd&quot;&gt;&lt;wfs:Query typeName=&quot;</code>
	 * <code>&lt;/wfs:Query&gt;&lt;/wfs:GetFeature&gt;</code>
	 * 
	 * @return
	 * @throws Exception
	 */
	public String buildWFSPostXMLRequest() throws Exception {

		StringBuilder xml = new StringBuilder();

		// Service, version and outputFormat are fixed in this header, and the fields of those
		// names are not read here. The box is always included, whether or not setBBOX was called.
		xml
				.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?><wfs:GetFeature service=\"WFS\" version=\"1.1.0\" outputFormat=\"GML2\" xmlns:wfs=\"http://www.opengis.net/wfs\"  xmlns:ogc=\"http://www.opengis.net/ogc\" xmlns:gml=\"http://www.opengis.net/gml\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.opengis.net/wfs http://schemas.opengis.net/wfs/1.1.0/WFS-basic.xsd\">");

		xml.append("<wfs:Query typeName=\"" + this.typename + "\">");

		xml.append(WFSUtil.buildGMLFilter(this.geometryPropertyName,
				this.srsName, this.xMin, this.yMin, this.xMax, this.yMax,
				this.filter));

		xml.append("</wfs:Query>");

		xml.append("</wfs:GetFeature>");

		return xml.toString();
	}

	// -----------------------------------------------------------------
	// Private Types and Methods
	// -----------------------------------------------------------------

	/**
	 * Add a new part of a URL to an existing URL
	 * 
	 * @param url
	 * @param name
	 *            Name of the parameter, as given in the Context.UrlParameters,
	 *            for example "filter"
	 * @param value
	 * @return
	 * @throws Exception
	 */
	private static String addParameter(String url, String name,
			Properties p, String value) throws Exception {

		// A null value is skipped, as is a name found in the parameters in exact, lower or upper
		// case. The value is URL-encoded as UTF-8.
		if (!contains(p, name) && value != null) {
			if (url.length() > 0) {
				if (url.charAt(url.length() - 1) != '?') {
					url += "&";
				}
			}
			url += name + "=" + HttpUtil.UrlEncode(value, "UTF-8");
		}
		return url;
	}

	/**
	 * Matches only the exact, all-lower and all-upper spellings: "VERSION" is found for "version",
	 * but "Version" is not. Null properties match nothing.
	 */
	private static boolean contains(Properties p, String name) {
		return p != null
				&& (p.containsKey(name) || p.containsKey(name.toLowerCase()) || p
						.containsKey(name.toUpperCase()));
	}

	/**
	 * Transform the parameters to the format of a standard URL.
	 * 
	 * @param p
	 * @return The parameters in a format suitable for a URL. Example:
	 *         "service=WFS&request=DescribeFeatureType&version=2"
	 * @throws Exception
	 */
	private static String getUrlParameters(Properties p) throws Exception {
		StringBuilder url = new StringBuilder(64);
		if (p == null) {
			return "";
		}

		// propertyNames includes the Properties defaults, and its order is not guaranteed to be
		// the insertion order.
		@SuppressWarnings("rawtypes")
		Enumeration iter = p.propertyNames();
		while (iter.hasMoreElements()) {
			String name = (String) iter.nextElement();
			// "filter" is skipped in any case because the filter is sent through the box or filter
			// part instead.
			if (name.equalsIgnoreCase("filter"))
				continue;
			String value = p.getProperty(name);
			// A bare code is prefixed: "1234" is sent as "EPSG:1234" before encoding. A value that
			// already contains ':' is kept.
			if (name.equalsIgnoreCase("srsname") && value != null) {
				if (value.indexOf(":") < 0) {
					value = "EPSG:" + value;
				}
			}
			if (url.length() > 0) {
				url.append('&');
			}
			url.append(name);
			url.append('=');
			url.append(HttpUtil.UrlEncode(value, "UTF-8"));

		}
		return url.toString();
	}

}
