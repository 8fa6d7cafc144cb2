/*
 * Base servlet for the CBInfo web application that reads its configuration, document cache and
 * session pool from the GlobalRessources singleton instead of holding them itself. init points the
 * singleton at the web root, passes the handler configuration to the JDAF base class and prints a
 * summary. Before each request, preHook reloads the resources when needed. createErrorPage renders
 * errors in a format chosen from the requested content type.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.json.JSONBuilder2;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.servlet.JDAFServlet;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.xml.DocumentCache;
import com.vellatra.jdaf.xml.XSLProcessor;

import java.io.File;
import java.util.Hashtable;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;

import org.w3c.dom.Document;

@SuppressWarnings("serial")
public abstract class CBInfoAbstractServlet extends JDAFServlet {
	
	/** Key used to store the document cache in the servletcontext */
	public static final String DOCUMENTCACHE = "documentcache";
	/**
	 * Separator printed around the startup configuration summary.
	 */
	public static final String LINE = "----------------------------------------------------------";
	
	
	/**
	 * The root directory is set on GlobalRessources before getCBInfoParam is read. In a 2-tier
	 * setup handlerConfig stays null, so neither super.init nor the session pool receives a
	 * handler file. Any failure is rethrown as ServletException, which stops the container from
	 * putting the servlet into service.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		
		try{
			GlobalRessources gres = GlobalRessources.getInstance();
			gres.setRootDir(getRootDir(config));
			CBInfoParam p = gres.getCBInfoParam();
			String handlerConfig = null;
			if( !is2Tier(p)){
				handlerConfig = p.getLocalStringValue("cbinfo.handler.config");
			}
			super.init(config, p, handlerConfig);
			getSessionPool().setServerConfigFile(handlerConfig);
			
			//=== Output configuration information
			String webapp = p.getLocalStringValue("cbinfo.webapp.name");
			String handlerConfigFile = p.getLocalStringValue("cbinfo.handler.config");
			String servletConfigFile = p.getLocalStringValue("cbinfo.servlet.config");
			String globalConfigFile  = p.getLocalStringValue("cbinfo.config");
			
			showMessage("\n");
			showMessage(LINE);
			if( webapp != null ){
				showMessage("WEB application:     " + webapp);
				showMessage(LINE);
			}
			showMessage("WWWRoot.....................: " + getRootDir(config));
			showMessage("Global config file..........: " + globalConfigFile);
			if( is2Tier(p)){
				showMessage("Servlet/handler config file : " + servletConfigFile);
				showMessage("2-tier configuration");
			}else{
				showMessage("Servlet config file.........: " + servletConfigFile);
				showMessage("Handler config file.........: " + handlerConfigFile);
				showMessage("3-tier configuration");
			}
			showMessage(LINE);
			if( p.getLocalStringValue("cbinfo.home") == null ){
				showAlways("WARNING: cbinfo.home is not defined !");
			}
			if( p.getLocalStringValue("cbinfo.wwwroot.dir") == null ){
				showAlways("WARNING: cbinfo.wwwroot.dir is not defined !");
			}			
		}catch(Exception e){
			throw new ServletException(e);
		}
	}
	
	/**
	 * Returning true lets request handling continue. Reloading comes first so that the error log
	 * filter set next is read from the current parameters; a failure is printed and rethrown, so
	 * the request does not proceed.
	 */
	@Override
	protected boolean preHook(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try{
			GlobalRessources.getInstance().reloadIfNeeded();
			
			// Set the error log filter
			ServerLog.setOriginExcludeFilter(1, GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.servlet.log.errorexclusionfilter"));
			return true;
		}catch(Exception e){
			showAlways("ERROR: reloading global resources. " + e);
			throw e;
		}
	}
	
	/**
	 * Gets the name of the rootfolder of the application.
	 */
	protected String getRootDir(ServletConfig config){
		// Returns null if anything fails, for instance when the container gives no real path and
		// new File(null) throws NullPointerException.
		try{
			String dir = config.getServletContext().getRealPath("/");
			dir = new File(dir).getCanonicalPath();
			return dir;
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Is this a 2 or 3-tier configuration ? 
	 * @param p Parameter
	 * @return True if 2-tier configuration 
	 */
	private boolean is2Tier(JDAFParam p){
		return p.getLocalBooleanValue("jdaf.ses.is2tier");
	}
	
	public DocumentCache getDocumentCache() throws Exception{
		return GlobalRessources.getInstance().getDocumentCache();
	}
	
	/**
	 * Name of parameter containing the sessionid 
	 */
	public String getSessionIdParam(){
		return getParameters().getLocalStringValue("cbinfo.ses.idparam");
	}
	
	
	/**
	 * Returns null if the GlobalRessources lookup throws.
	 */
	@Override
	public JDAFParam getParameters(){
		try{
			return GlobalRessources.getInstance().getCBInfoParam();
		}catch(Exception e){
			return null;
		}
	}
	
	/**
	 * Each setting comes from the request options and falls back to the global parameter. The
	 * branches are tried in order: a content type containing "json" gives JSON, an XSLT name with
	 * a non-XML type gives a transformed page, an XML type gives the raw error XML, an HTML type
	 * gives the simple page, and anything else gives a one-line "Error:" text. Any failure while
	 * rendering falls back to createSimpleErrorPage.
	 */
	@Override
	protected void createErrorPage(HttpServletResponse response, HttpServletRequest request, Throwable e, Hashtable options){
		try{
			String contentType = getUrlParameterOrDefault(options, "jdaf.error.contenttype");
			String xsltFileName = getUrlParameterOrDefault(options, "jdaf.error.xslt");
			// reset clears buffered output and headers so that only the error is sent; on a
			// committed response it throws, and the catch below renders the simple page.
			if( contentType != null && !"".equals(contentType) ){
				response.reset();
				response.setContentType(contentType);
			}
			if( contentType != null && (contentType.toLowerCase().indexOf("json") >= 0 || contentType.toLowerCase().indexOf("geojson") >= 0) ){
				String callback = 	((request.getParameter("json.callback")!=null) ? request.getParameter("json.callback") :
									((request.getParameter("jsoncallback")!=null)  ? request.getParameter("jsoncallback")  : null) );
				// The callback is used only if it is a dotted identifier: "app.onError" wraps the
				// JSON as app.onError( ... ); while "f()" fails the pattern and plain JSON is
				// written.
				if( callback != null && callback.matches("([$A-Za-z_][$0-9A-Za-z_.]*)?")){
					response.getWriter().println(callback + "(");
					response.getWriter().println(new JSONBuilder2().buildException(e));
					response.getWriter().println(");");
				}else{				
					response.getWriter().println(new JSONBuilder2().buildException(e));
				}
			}else
				
			if( xsltFileName != null && !xsltFileName.equals("") && (contentType == null || contentType.toLowerCase().indexOf("xml") < 0)){				
				// The stylesheet receives the request's query parameters as transformation
				// parameters.
				Templates xslt = GlobalRessources.getInstance().getDocumentCache().getTemplates(xsltFileName);
				String errorXML = createErrorXML(e, true);
				Document errorDoc = XMLTools2.createDomDocument(errorXML);
				URLParam inputParameters = new URLParam(request.getQueryString());				
				String result = XSLProcessor.transform(errorDoc, xslt, inputParameters.getProperties());
				response.getWriter().println(result);
			}else
				
			if( contentType != null && contentType.toLowerCase().indexOf("xml") >= 0 ){				
				String errorXML = createErrorXML(e, false);
				response.getWriter().println(errorXML);			
			}else
				
			if( contentType != null && contentType.toLowerCase().indexOf("html") >= 0){				
				createSimpleErrorPage(response, e);
			}else{
				response.getWriter().println("Error: " + e.getMessage());
			}
		}catch(Exception e2){
			createSimpleErrorPage(response, e);
		}
	}
	
	/**
	 * Only a missing key, not an empty value, falls back to the global parameter.
	 */
	private String getUrlParameterOrDefault(Hashtable options, String name ){
		String val = (String)options.get(name);
		if( val == null ){
			val = getParameters().getLocalStringValue(name);
		}
		return val;
	}
	
	@Override
	public SessionPool getSessionPool() throws Exception{
		return GlobalRessources.getInstance().getSessionPool();
	}
	
}
