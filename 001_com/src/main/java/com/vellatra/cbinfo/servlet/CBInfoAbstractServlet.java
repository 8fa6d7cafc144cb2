/*
 * Shared base for the CBInfo servlets that wires the JDAF servlet framework to the application's
 * global resources singleton. init() sets the web root, reads the CBInfo parameters, passes the
 * handler configuration to the framework only in 3-tier mode and logs a startup banner. preHook()
 * refreshes the global resources before request handling and re-applies the log exclusion filter
 * from the possibly reloaded configuration. createErrorPage() picks an error format (JSON,
 * XSLT-transformed, raw XML, simple HTML or plain text) from per-call options with configuration
 * fallbacks. The remaining accessors delegate to the same singleton, so every subclass sees one
 * document cache, parameter set and session pool.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.json.JSONBuilder2;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.JDAFConst;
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

/**
 ************************************************************************************************
 * Abstract CBInfo servlet gathering common functions for the thin and the thick client servlet
 ***********************************************************************************************
 */
public abstract class CBInfoAbstractServlet extends JDAFServlet {

	public static final String DOCUMENTCACHE = "documentcache";
	public static final String LINE = "----------------------------------------------------------";

	/**
	 * The root directory must be set before getCBInfoParam() is read, and any failure here is
	 * wrapped in a ServletException so the container marks the servlet as failed.
	 */
	@Override
	public void init(ServletConfig config) throws ServletException {
		try {
			// read params
			GlobalRessources gres = GlobalRessources.getInstance();
			gres.setRootDir(getRootDir(config));
			gres.setDeployModules(true); //set this behaviour at startup
			CBInfoParam param = gres.getCBInfoParam();

			//init
			String handlerConfig = null;
			// In 2-tier mode handlerConfig stays null, so both the framework and the session pool
			// receive null as their handler configuration.
			if (!is2Tier(param)) {
				handlerConfig = param.getLocalStringValue("cbinfo.handler.config");
			}
			super.init(config, param, handlerConfig);

			//set the sessionpool server config file
			getSessionPool().setServerConfigFile(handlerConfig);

			// Name and version fall back to the built-in constants only when the configuration
			// leaves them unset, so configured values are never overwritten.
			if (param.getLocalStringValue("jdaf.appl.name") == null) {
				param.setLocalStringValue("jdaf.appl.name", CBInfoConst.title);	
			}
			if (param.getLocalStringValue("jdaf.appl.version") == null) {
				param.setLocalStringValue("jdaf.appl.version", CBInfoConst.version);
			}

			String webapp = param.getLocalStringValue("cbinfo.webapp.name");
			String handlerConfigFile = param.getLocalStringValue("cbinfo.handler.config");
			String servletConfigFile = param.getLocalStringValue("cbinfo.servlet.config");
			String globalConfigFile = param.getLocalStringValue("cbinfo.config");

			// write info to the log
			showMessage("\n");
			showMessage(LINE);
			if (webapp != null) {
				showMessage("WEB application:     " + webapp);
				showMessage(LINE);
			}
			showMessage("CBInfo version..............: " + CBInfoConst.version);
			showMessage("JDAF version................: " + JDAFConst.version);
			showMessage("WWWRoot.....................: " + getRootDir(config));
			showMessage("Global config file..........: " + globalConfigFile);

			if (!is2Tier(param)) {
				showMessage("Servlet config file.........: " + servletConfigFile);
				showMessage("Handler config file.........: " + handlerConfigFile);
				showMessage("3-tier configuration");
			} else {
				showMessage("Servlet/handler config file : " + servletConfigFile);
				showMessage("2-tier configuration");
			}
			showMessage(LINE);
			// Missing home or wwwroot settings only produce warnings; initialization still
			// completes.
			if (param.getLocalStringValue("cbinfo.home") == null) {
				showAlways("WARNING: cbinfo.home is not defined !");
			}
			if (param.getLocalStringValue("cbinfo.wwwroot.dir") == null) {
				showAlways("WARNING: cbinfo.wwwroot.dir is not defined !");
			}
		} catch (Exception e) {
			throw new ServletException(e);
		}
	}


	protected boolean preHook(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Reloading comes first so the exclusion filter is read from the current configuration; a
		// failure is logged and rethrown instead of returning false.
		try {
			//refresh the hashtable with global ressources if needed
			GlobalRessources.getInstance().reloadIfNeeded();
			//reset exclusion filter if needed
			ServerLog.setOriginExcludeFilter(1,
					GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.servlet.log.errorexclusionfilter"));
		} catch (Exception e) {
			showAlways("ERROR: reloading global resources. " + e);
			throw e;
		}
		return true;
	}


	/** 
	 * Returns the root dir of the application
	 * 
	 * @param config
	 * @return String
	 */
	protected String getRootDir(ServletConfig config) {
		// Returns the canonical path of the web application root, or null on any failure, for
		// example when getRealPath returns null and the File constructor throws a
		// NullPointerException.
		try {
			String dir = config.getServletContext().getRealPath("/");
			dir = new File(dir).getCanonicalPath();
			return dir;
		} catch (Exception e) {
			return null;
		}
	}

	private boolean is2Tier(JDAFParam param) {
		return param.getLocalBooleanValue("jdaf.ses.is2tier");
	}

    public DocumentCache getDocumentCache() throws Exception {
        return GlobalRessources.getInstance().getDocumentCache();
    }
    

    /**
     * Returns the session id parameter
     */
    public String getSessionIdParam() {
        return getParameters().getLocalStringValue("cbinfo.ses.idparam");
    }
    
    
    public JDAFParam getParameters() {
		// Returns null rather than propagating when the global parameters cannot be obtained.
		try {
			return GlobalRessources.getInstance().getCBInfoParam();
		} catch (Exception e) {
			return null;
		}
	}



    /**
     * Content type and XSLT name come from the options, then from the configuration. A non-empty
     * content type resets the response first, discarding buffered output; on a committed response
     * reset() throws and the catch falls back to the simple page. Example: "text/html" with
     * "error.xsl" goes through the XSLT branch, while "text/xml" with the same stylesheet returns
     * raw error XML because the XSLT branch excludes types containing "xml".
     */
    protected void createErrorPage(HttpServletResponse response, HttpServletRequest request, Throwable e, Hashtable options) {
        try{
            //content-type
            String contentType = getUrlParameterOrDefault(options, "jdaf.error.contenttype");
            
            //xsl filename
            String xsltFileName = getUrlParameterOrDefault(options, "jdaf.error.xslt");
            
            if(contentType != null && "".equals(contentType) == false){
                response.reset();
                response.setContentType(contentType);
            }
            
            
            
            // Matching is by case-insensitive substring, so "application/json; charset=UTF-8"
            // still selects the JSON branch.
            if(contentType != null && contentType.toLowerCase().indexOf("json") >= 0){
                response.getWriter().println(new JSONBuilder2().buildException(e));
            }else if(xsltFileName != null && xsltFileName.equals("") == false && (contentType == null || contentType.toLowerCase().indexOf("xml")<0)){
            	
                Templates xslt = GlobalRessources.getInstance().getDocumentCache().getTemplates(xsltFileName);
                
                String errorXML = createErrorXML(e, true);   
                Document errorDoc = XMLTools2.createDomDocument(errorXML);
                
                //get parameters
                URLParam inputParameters = new URLParam(request.getQueryString()); //(no default params)
                
                // create html page by transformation xml2html
                String result = XSLProcessor.transform(errorDoc, xslt, inputParameters.getProperties());
                
                response.getWriter().println(result);
            }else{
                // return the error XML directly
                if(contentType !=null && contentType.toLowerCase().indexOf("xml") >= 0){
                    String errorXML = createErrorXML(e, false);
                    response.getWriter().println(errorXML);
                }else if(contentType!=null && contentType.toLowerCase().indexOf("html") >= 0 ){
                    // create a default error page
                    createSimpleErrorPage(response, e);
                }else{
                    // With no content type, or one naming none of json, xml or html, only the
                    // exception message is written as plain text.
                    response.getWriter().println("Error: " + e.getMessage());
                }
            }
        }catch(Exception ex){
            // custom error page broken, return a default error page
            createSimpleErrorPage(response, e);
        }
    }
    
    
    /** Returns a parameter value from the passed options if found, otherwise it is looked up in the CBInfoParam configuration.
     * */
    private String getUrlParameterOrDefault(Hashtable options, String name){
        //first from the options
        String value = (String)options.get(name);
        
        //then in the config file
        if(value == null){
            // Only a null falls back to the configuration, so an empty string in the options is
            // returned as is and suppresses the configured value.
            value = getParameters().getLocalStringValue(name);
        }
        return value; 
    }

    public SessionPool getSessionPool() throws Exception {
		return GlobalRessources.getInstance().getSessionPool();
	}
    
}
