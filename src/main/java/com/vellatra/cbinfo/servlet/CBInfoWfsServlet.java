/*
 * Serves OGC WFS requests by running the configured MapServer executable as a CGI process and
 * streaming its output back. doGet passes the raw query string and doPost merges the URL query
 * with the request body; both feed doGetOrPost. doGetOrPost checks the service name, password,
 * client IP, profile and optional session before it builds the command line. Failures go out as a
 * ServiceExceptionReport through one of the two writeErrorMessage overloads, not through the
 * framework error page.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapserverCGIRenderer;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.cbinfo.util.XMLUtils;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class CBInfoWfsServlet  extends CBInfoAbstractServlet{
	
	private static final long serialVersionUID = -7371727961303865697L;
	private static final String SERVICES = "services";
	private static final String WFS = "wfs";
	private static final String SERVICE = "service";
	private static final String VERSION = "version";
	private static final String GET_CAPABILITIES = "GetCapabilities";		
	private static final String REQUEST = "request";
	private static final String IGNORESRS = "ignoresrs";
	private static final String IPADDR_REGEX = "ipaddr-regex";
	private static final String PASSWORD = "password"; 	
	private static final String PROFILE = "profile";
	private static final String CONTENTTYPE_ERROR = "application/vnd.ogc.se_xml"; 
	private static final String MAPFILENAME = "mapfilename";		
	private static final String SESSIONREQUIRED = "sessionrequired";		
	
	@Override
	public void init(ServletConfig config) throws ServletException {
		try{
			super.init(config);
		}catch(Exception e){
			e.printStackTrace();
			throw new ServletException("Error initialising CBInfoWfsServlet: " + e.getMessage());
		}
	}
	
	public void doGetOrPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, String queryString, Hashtable options)
	throws Exception{
		if( queryString.startsWith("<?xml")){
			// An XML request is recognised only by its "<?xml" prefix; its root element name
			// becomes the "request" attribute, so a document rooted at GetFeature yields
			// request=GetFeature.
			Document doc = XMLUtils.createDomDocument(queryString);
			Element root = doc.getDocumentElement();
			String requestName = root.getNodeName();
			request.setAttribute(REQUEST, requestName);
		}else{
			// Each pair is split on "=", and only the text between the first and second "=" is
			// kept as the value; a key without "=" gets "".
			String[] paramArray = queryString.split("&");
			for( String param : paramArray){
				String[] keyValue = param.split("=");
				String key = keyValue[0];
				String value = (keyValue.length == 1) ? "" : keyValue[1];
				request.setAttribute(key, value); 
			}
		}
				
		try{
		
			//=== Valid request name ?
			String req = request.getParameter(REQUEST);
			if (req == null) req = request.getParameter(REQUEST.toUpperCase());
			// Only GetCapabilities requires SERVICE=WFS, compared case-insensitively.
			if (req != null && req.equalsIgnoreCase(GET_CAPABILITIES)) {
				String service = request.getParameter(SERVICE);
				if (service == null) service = request.getParameter(SERVICE.toUpperCase());
				if (service == null || !service.equalsIgnoreCase(WFS)) {
					throw new Exception("SERVICE parameter must exist and must be 'WFS'");
				}
			}
			
			//=== Assume version 1.0 if no version is given
			String version = request.getParameter(VERSION);
			if (version == null) version = request.getParameter(VERSION.toUpperCase());
			// The default is stored as an attribute and, for key=value requests, appended to the
			// query string so MapServer also receives version=1.0.0; an XML body is left
			// unchanged.
			if (version == null) {
				request.setAttribute(VERSION, "1.0.0");
				if (!queryString.startsWith("<?xml")) queryString += "&" + VERSION + "=1.0.0";
			}
					
			//=== Get some default values 
			CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();			
			String ipAddrRegex = p.getLocalStringValue("cbinfo.wms.ipaddr.regex");	
			String profile = WFS;
			String mapServerExe = p.getLocalStringValue("cbinfo.wms.mapserver.exe");			
			boolean verbose = p.getLocalBooleanValue("jdaf.verbose");
			boolean debug = p.getLocalBooleanValue("jdaf.debug");			
			boolean ignoreSRS = p.getLocalBooleanValue("cbinfo.wms.ignoresrs");
			String password = "";
			boolean sessionRequired = p.getLocalBooleanValue("cbinfo.wms.sessionrequired");
			
			//=== Get some service definitions
			String strMaxRTime = p.getLocalStringValue("cbinfo.mapserver.maxrendertime"); 
			// Absent or empty keys keep the defaults: 200 for the limit passed to
			// ProcessRunner.run, and -1 so that setOutputBufferSize is skipped. A non-numeric
			// value throws NumberFormatException, which the outer catch reports as a system error.
			int intMaxRTime = 200;
			if ( strMaxRTime != null && strMaxRTime.length() > 0 ) {
				intMaxRTime = Integer.parseInt(strMaxRTime);
			}
			String strBufSize = p.getLocalStringValue("cbinfo.wms.outputbuffersize");
			int bufSize = -1;
			if ( strBufSize != null && strBufSize.length() > 0 ) {
				bufSize = Integer.parseInt(strBufSize);
			}			
			
			//=== Look up the servicename in the services file
			String serviceName = request.getParameter("servicename");
			// Settings from the matching service element override the global defaults only when
			// non-empty; a service whose password element is empty leaves password as "", so any
			// input passes the password check.
			if( serviceName != null && !serviceName.equals("")){
				String fileName = FileNames.getAbsServicesFilename((CBInfoParam)getParameters());
				Document serviceDoc = getDocumentCache().getDocument(fileName);
				if( serviceDoc == null){
					throw new Exception("No servicename configured");
				}
				Node serviceNode = null;
				if(serviceDoc !=  null){
					Node servicesNode = XMLTools2.getNode(serviceDoc, SERVICES);
					if(servicesNode != null){
						// A quote would break out of the XPath string literal
						if( serviceName.indexOf('\'') >= 0){
							throw new Exception("Servicename '" + serviceName + "' is not valid");
						}
						// For example servicename=roads selects service[@type='wfs' and
						// @name='roads'].
						serviceNode = XMLTools2.getNode(servicesNode, SERVICE+"[@type='"+WFS+"' and @name='"+serviceName+"']");
						if( serviceNode == null){
							throw new Exception("Servicename '" + serviceName + "' is not valid");
						}
						String s = XMLTools2.getNodeValue(serviceNode, PROFILE);
						if (s != null && !s.equals("")) profile = s;
						s = XMLTools2.getNodeValue(serviceNode, PASSWORD);
						if (s != null && !s.equals("")) password = s;
						s = XMLTools2.getNodeValue(serviceNode, IPADDR_REGEX);
						if (s != null && !s.equals("")) ipAddrRegex = s;
						s = XMLTools2.getNodeValue(serviceNode, IGNORESRS);
						if (s != null && !s.equals("")) ignoreSRS = StringUtil.isTrue(s);
						s = XMLTools2.getNodeValue(serviceNode, SESSIONREQUIRED);
						if (s != null && !s.equals("")) sessionRequired = StringUtil.isTrue(s);
					}
				}
			}else{
				if( StringUtil.isTrue(p.getLocalStringValue("cbinfo.wms.servicenamerequired"))){
					writeErrorMessage(response, "servicename parameter missing");
					return;
				}
			}
			

			// The checks run in this order, and the first failure writes a report and returns, so
			// MapServer starts only after the password, the client IP and the profile have all
			// passed.
			if ( ! isPasswordOk(request.getParameter(PASSWORD), password) ) {
				writeErrorMessage(response, "Wrong or missing password");
				return;
			}
			if ( ! isIpOk(request.getRemoteAddr(), ipAddrRegex) ) {
				writeErrorMessage(response, "Invalid response IP address");
				return;
			}			
			String mapFile = getMapFileName(jdafSession, profile);
			if ( mapFile == null || mapFile.equals("") ) {
				writeErrorMessage(response, "Invalid profile");
				return;
			}
			
			String reqQueryString = queryString;
			// Mask the password value before logging
			System.out.println("[" + this.getClass().getName() + "] Query string: " + queryString.replaceAll("(?i)(password=)[^&]*", "$1***"));
			if( reqQueryString == null ) reqQueryString = "";
			
			// The query must contain "sessionid={" in any letter case, and CBInfoSessionManager
			// must find a session for the parameters parsed from it. This report uses the overload
			// that also logs the message.
			if ( sessionRequired ) { // Check for a valid sessionid
				if ( reqQueryString.toLowerCase().indexOf("sessionid={") < 0
						|| CBInfoSessionManager.getCBInfoSession(new URLParam(reqQueryString).toRow()) == null) {
					writeErrorMessage(request, response, "A valid sessionid is required");
					return;
				}
			}
			
			// Removes the SRS parameter. Tracing "a=1&srs=EPSG:4326&b=2": startPos is 3, the next
			// "&" is 9 characters after startPos+5, and the result is "a=1" + "&b=2". For a
			// leading "srs=X&b=2", endPos is raised by one so that the following "&" is dropped as
			// well, giving "b=2". With no later "&", everything from startPos onward is cut.
			if ( ignoreSRS && (reqQueryString.toLowerCase().indexOf("&srs=") >= 0 || reqQueryString.toLowerCase().startsWith("srs=")) ) {
				String qsLower = reqQueryString.toLowerCase();
				int startPos = qsLower.indexOf("&srs=");
				if ( startPos < 0 && qsLower.startsWith("srs=") ) startPos = 0;
				int endPos = qsLower.substring(startPos+5).indexOf("&");
				if ( endPos >= 0 ) {
					if ( startPos == 0 ) ++endPos;
					// Skip first & for first parameter
					reqQueryString = reqQueryString.substring(0, startPos) + reqQueryString.substring(startPos+5+endPos);
				} else {
					reqQueryString = reqQueryString.substring(0, startPos);
				}
			}
			
			
			// The whole QUERY_STRING assignment is one double-quoted argument with the map file
			// first; the characters listed in encodeCommandChars are percent-encoded, so none of
			// them appears raw inside the quotes.
			String cmd = mapServerExe +
				" QUERY_STRING=\"map=" + mapFile + "&" + encodeCommandChars(reqQueryString);
			cmd += "\"";
			ProcessRunner runner = new ProcessRunner();
			runner.useDefaultEnvironment(true);
			runner.setDebug(debug);
			runner.setVerbose(verbose);
			runner.checkAndSkipOutputContentType(true);
			if (bufSize > 0 )
				runner.setOutputBufferSize(bufSize);
			// PROJ_LIB and cbinfo.mapserver.env, as for the other MapServer calls
			String[] env = MapserverCGIRenderer.getEnvironment(p);
			// Any stderr text counts as failure: it becomes the exception message and nothing from
			// stdout is sent.
			runner.run(cmd, env, intMaxRTime);
			String errStr = runner.getStdErrAsString();
			if ( errStr == null || errStr.length() <= 0 ) {
				byte[] stdout = runner.getStdOutAsByteArray();
				String stdoutContentType = runner.getStdOutContentType();
				response.reset();
				response.setContentType(stdoutContentType);			
				try{
					BufferedOutputStream bos = new BufferedOutputStream(response.getOutputStream());
					bos.write(stdout);
					bos.close();
				}catch(IOException e){
					writeErrorMessage(response, "System error '" + e + "'");
				}
			} else {
				writeErrorMessage(response, errStr);
				runner.close();
			}
		}catch( Exception e)
		{	
			// Any Exception from the steps above, including XML and number parsing errors, becomes
			// a "System error" report instead of reaching the framework error page.
			writeErrorMessage(response, "System error '" + e + "'");
		}catch(Throwable e){
			// Rethrow errors
			throw e;
		}
	}
	
	@Override
	public void doGet( SessionFacade jdafSession, HttpServletRequest request,HttpServletResponse response, Hashtable options) throws Exception{
		doGetOrPost(jdafSession, request, response, request.getQueryString(), options);
	}
	
	@Override
	public void doPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, Hashtable options) throws Exception {		
		// The body is read line by line and joined without line breaks. If it turns out empty, as
		// can happen when the container has already parsed a form post into parameters, the string
		// is rebuilt from the parameter names taken here.
		Enumeration<String> paramNames = request.getParameterNames();
		BufferedReader rd = new BufferedReader(new InputStreamReader(request.getInputStream()));
		String postReqString = "";
		String line;
		while( (line = rd.readLine()) != null ){
			postReqString += line;
		}	
		rd.close();
	
	    // Only the last value of each parameter is kept and a trailing "&" remains; a=1&a=2&b=3
	    // becomes "a=2&b=3&".
	    if ( postReqString.equals("")) {
	    	while ( paramNames.hasMoreElements() ){
	    		String paramName = paramNames.nextElement();
	    		String[] paramValues = request.getParameterValues(paramName);
	    		int valLength = paramValues.length;
	    		if ( valLength > 0 ) {
	    			postReqString += paramName + "=" + paramValues[valLength-1] + "&";
	    		} else {
	    			postReqString += paramName + "=&";
	    		}
	    	}
	    }
	    String queryString = request.getQueryString();
	    // The URL query is kept only when both it and the body are non-empty, joined with a single
	    // "&" if neither side supplies one. URL "service=WFS" with body "request=GetFeature" gives
	    // "service=WFS&request=GetFeature", while an empty body always yields "".
	    if ( queryString == null || queryString.equals("") || postReqString.equals("") ) {
	    	queryString = "";
	    } else if ( ! (queryString.endsWith("&") || postReqString.startsWith("&")) ) {
	    	queryString += "&";
	    }
	    queryString += postReqString;
	    doGetOrPost(jdafSession, request, response, queryString, options);
	}

	/**
	 * Runs "get-profile" through the session with a one-column row holding the profile name, then
	 * reads the mapfilename column of the output and canonicalizes it; without output it returns
	 * null, which the caller reports as an invalid profile.
	 */
	private String getMapFileName(SessionFacade jdafSession, String profile) throws Exception {
		SimpleRequest req = new SimpleRequest(PROFILE, "get-profile");
		ColumnMetadata[] cm = {new ColumnMetadata(PROFILE, 5)};
		Row r = new Row(new RowMetadata("", cm));
		r.column(PROFILE).set(profile);
		req.setInput(r);		
		req = jdafSession.executeRequest(req).toSimpleRequest();
		if( req != null && req.getOutput() != null){
			String name = req.getOutput().toRow().column(MAPFILENAME).toString();
			return FileNames.getCanonicalFilename(name);
		}
		return null;
	}
	
	/**
	 * Percent-encodes control characters, DEL, space, double quote, dollar, backtick, backslash
	 * and exclamation mark as two upper-case hex digits, so a space becomes %20 and a double quote
	 * %22; "&" and "=" pass unchanged.
	 */
	private static String encodeCommandChars(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < 0x20 || c == 0x7F || " \"$`\\!".indexOf(c) >= 0) {
				sb.append(String.format("%%%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}
	
	private boolean isIpOk(String ip, String ipRegex) {
		if ( ipRegex == null || ipRegex.equals("") ) return true; 
		Pattern pattern = Pattern.compile(ipRegex);
		Matcher m = pattern.matcher(ip);
		return m.matches();
	}

	/**
	 * With no configured password any input passes; otherwise the supplied value must be non-empty
	 * and equal to it ignoring case.
	 */
	private boolean isPasswordOk(String input, String password) {
		if ( password == null || password.equals("") ) return true;
		if ( input == null || input.equals("") ) return false;
		return input.equalsIgnoreCase(password);
	}
	private void writeErrorMessage(HttpServletResponse response, String msg) throws Exception {
		StringBuilder err = new StringBuilder();
		err.append("<ServiceExceptionReport>\n");
		err.append("<ServiceException version=\"1.1.1\">\n");
		err.append("   SpatialMap v.3.12.2 : " + msg);
		err.append("</ServiceException>\n");
		err.append("</ServiceExceptionReport>\n");
		response.setContentType(CONTENTTYPE_ERROR);
		response.getOutputStream().print(err.toString());
	}
	
	/**
	 * Unlike the other overload, this one adds an XML declaration, logs the message with the
	 * client description and writes UTF-8 bytes.
	 */
	private void writeErrorMessage(HttpServletRequest request, HttpServletResponse response, String msg) throws Exception {
		StringBuilder err = new StringBuilder();
		err.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		err.append("<ServiceExceptionReport>\n");
		err.append("  <ServiceException version=\"1.1.1\">" + msg + "</ServiceException>\n");
		err.append("</ServiceExceptionReport>\n");
		response.setContentType(CONTENTTYPE_ERROR);
		ServerLog.logError(this, null, msg, getRemoteDescription(request));
		response.getOutputStream().write(err.toString().getBytes("UTF-8"));
	}
	
}
