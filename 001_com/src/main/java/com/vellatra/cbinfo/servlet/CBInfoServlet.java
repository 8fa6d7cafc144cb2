/*
 * Serves configured pages over HTTP. GET and POST input is folded into one query string, parsed
 * into a URLParam and passed to doGetOrPost. That method resolves the profile, page and content
 * type, checks validation, SSL and session ids, and runs permission checks that build a principal
 * and store it on the server session. It then produces output through handlers, a file, a URL,
 * externals or a proxy. Handler results are written as XML, JSON, image bytes or XSL-transformed
 * output, while page statistics, the running-request list and session active counts are updated
 * around the request.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.MIMETypes;
import com.vellatra.cbinfo.json.JSONBuilder2;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.security.JDafPrincipal;
import com.vellatra.cbinfo.servlet.pagedispatcher.HandlerSpecification;
import com.vellatra.cbinfo.servlet.pagedispatcher.Page;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageException;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageMapper;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageParams;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageStats;
import com.vellatra.cbinfo.servlet.pagedispatcher.PostProcessPage;
import com.vellatra.cbinfo.session.client.CBInfoSessionFacade;
import com.vellatra.cbinfo.session.pub.CBInfoPubSession;
import com.vellatra.cbinfo.session.pub.InvalidSessionException;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.cbinfo.util.TempDir;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.ParamAdapter;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.pcollection.action.Count;
import com.vellatra.jdaf.request.pub.CompositeRequest;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.xml.XmlBuilder;
import com.vellatra.permissionserver.api.PMPrincipal;
import com.vellatra.permissionserver.pmclient.PMConnection;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Relies on CBInfoAbstractServlet for getParameters(), isDebug(), isVerbose(), showHttpRequest()
 * and getSessionIdParam(), which the methods below call throughout.
 */
public class CBInfoServlet extends CBInfoAbstractServlet 
{
	private static final JdafLogger logger = new JdafLogger(CBInfoServlet.class);


	private static final String TEXT  = "text";
	private static final String CHARSET  = "charset";
	
	private static final String OUTPUTFORMAT  = "outputformat";
	private static final String UTF_8  = "UTF-8";
	
	
	
	/**
	 * Configured page to redirect to when an anonymous principal is denied on a request whose URI
	 * is /cblogout.
	 */
	private static final String CBINFO_PERMISSIONS_LOGOUTPAGE = "cbinfo.permissions.logoutpage";


	/**
	 * Its value selects the reaction to an anonymous denial: "redirect", "redirect.top", "403" or
	 * "noaccesspage". Any other value raises an exception.
	 */
	private static final String CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS = "cbinfo.permissions.onnoanonymousaccess";


	/**
	 * Servlet name prefixed with "/" and used as the redirect target for the "redirect" and
	 * "redirect.top" reactions.
	 */
	private static final String CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS_REDIRECT_SERVLET = "cbinfo.permissions.onnoanonymousaccess.redirect.servlet";


	/**
	 * Redirect target when a signed-in principal lacks "module.<name>". The profile key below
	 * plays the same role for "profile.<name>".
	 */
	private static final String CBINFO_PERMISSIONS_ONNOACCESS_MODULE = "cbinfo.permissions.onnoaccess.module";
	private static final String CBINFO_PERMISSIONS_ONNOACCESS_PROFILE = "cbinfo.permissions.onnoaccess.profile";

	/**
	 * Checked with StringUtil.isTrue. If it is absent or not true, doGetOrPost builds an anonymous
	 * principal without any access check.
	 */
	private static final String CBINFO_PERMISSIONS_ENABLED = "cbinfo.permissions.enabled";
	private static final String CBINFO_PERMISSIONS_ANONOMOUSPRICIPALNAME = "cbinfo.permissions.anonomouspricipalname";
	/**
	 * Prefix removed from permission-manager permission names. A configured "gis" becomes "gis.",
	 * and an empty or absent value falls back to "webgis.".
	 */
	public  static final String CBINFO_PERMISSIONS_RESSOURCE_PREFIX = "cbinfo.permissions.ressource.prefix";
	/**
	 * The four managerconnect keys must all be non-empty before establishPrincipal opens a
	 * PMConnection. Otherwise it throws.
	 */
	private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE = "cbinfo.permissions.managerconnect.pmService";
	private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE_HOST = "cbinfo.permissions.managerconnect.pmServiceHost";
	private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_KEY = "cbinfo.permissions.managerconnect.key";
	private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_SYSTEM_ID = "cbinfo.permissions.managerconnect.systemId";

	private static final String CBINFO_PERMISSIONS_ONNOACCESS = "cbinfo.permissions.onnoaccess";

	
	private static final String SLASH_CBLOGIN = "/cblogin";
	private static final String SLASH_CBLOGOUT = "/cblogout";
	private static final String SLASH_LOGOUT_HTML = "/logout.html";

	private static final String SLASH_MODULE_ERRROR_HTML = "/profileError.html";

	private static final String PERMISSION = "permission";
	
	private static final String LASTUSED = "lastused";

	private static final String RESULT = "result";

	private static final String COMPOSITE = "composite";

	/**
	 * Request cookies become input parameters under this prefix, so a cookie "lang" is read as
	 * parameter "cookie.lang".
	 */
	private static final String COOKIE_DOT = "cookie.";

	private static final String IMAGE_SLASH = "image/";

	/**
	 * Pseudo content type meaning the MIME type is taken from the result row's "imagetype" column
	 * when that column holds a valid type.
	 */
	private static final String IMAGE_AUTODETECT = "image-autodetect";

	private static final String STANDARD = "standard";
	
	private static final String MODULE = "module";
	private static final String RESSOURCE_NAME = "ressource_name";
	private static final String RESSOURCE_TYPE = "ressource_type";
	private static final String GET_AUTHORISATIONS = "get-authorisations";

	private static final String COM_VELLATRA_CBINFO_REQUEST_SERVER_SECURITY_HANDLER = "com.vellatra.cbinfo.request.server.SecurityHandler";

	private static final String USER_INITIALS = "user_initials";
	/**
	 * Evaluates to "module.standard", which every principal built here receives.
	 */
	private static final String MODULE_STANDARD = MODULE+"."+STANDARD;

	private static final String NAME = "name";

	private static final String PERMISSIONLEVEL = "permissionlevel"; 
	private static final String SESSION = "session";

	private static final String PAGEPARAM = "page";

	private static final String PROFILE = "profile";
	private static final String QUERYSTRING = "querystring";
	private static final String SESSIONID = "sessionid";
	/**
	 * Handled exactly like "redirect" by handleAnonymousAccessAttemptToProtectedResource.
	 */
	private static final String REDIRECT_TOP = "redirect.top";

	/**
	 * Seconds since the epoch of the last temp-dir cleanup. It is static, so all requests share
	 * it, and its start value of 0 lets the first eligible request run a cleanup.
	 */
	protected static long lastTempDirDeleteTimestamp = 0L;
	/**
	 * Set after each cleanup from TempDir.hasRemainingTempFiles(). While true, the next request
	 * cleans again whatever the configured frequency.
	 */
	private static boolean remainingFiles = false;
	
	/**
	 * Filled in init() from the servlet context's server info string.
	 */
	public static String tomcat_version = null;
	public static String host_name = null;

	/**
	 * Any failure during initialisation is wrapped in a ServletException that carries the original
	 * stack trace, so the container log points at the real failure site.
	 */
	public void init(ServletConfig config) throws javax.servlet.ServletException
	{
		try
		{
			super.init(config);
			tomcat_version = config.getServletContext().getServerInfo();
		} catch (Exception e) {
			logger.fatal(e);
			ServletException ex = new ServletException("Error initialising CBInfoServlet: " +e,e);
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

	/**
	 * A GET has no body, so the raw query string is the whole input.
	 */
	public void doGet(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, Hashtable options) throws Exception
	{
		doGetOrPost(jdafSession, request, response, request.getQueryString(), options);
	}

	/**
	 * Merges the POST body, or the container's parsed form parameters, with the URL query string,
	 * then hands the merged string to doGetOrPost.
	 */
	public void doPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, Hashtable options) throws Exception
	{
		// Try to find POST parameters
		BufferedReader rd = new BufferedReader(new InputStreamReader(request.getInputStream()));
		// Lines are appended without their line terminators, so a body like "a=1\nb=2" arrives as
		// "a=1b=2".
		String postReqString = "";
		String line;
		while ((line = rd.readLine()) != null) {
			postReqString += line;
		}
		rd.close();

		// Otherwise collect the form parameters from the request
		if (postReqString.equals(""))
		{
			// Reached when the body read above was empty, for example when the container had
			// already consumed it for form parsing.
			Enumeration<String> paramNames = request.getParameterNames();
			String postEncoding = request.getCharacterEncoding();
			if (postEncoding == null || postEncoding.equals(""))
				postEncoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
			while(paramNames.hasMoreElements())
			{
				String paramName = paramNames.nextElement();
					// Only the last value of a multi-valued parameter is kept. For a=1 and a=2 the
					// string gets "a=2&". Values are re-encoded with the request encoding or
					// cbinfo.url.encoding.
					String[] paramValues = request.getParameterValues(paramName);
					int valLength = paramValues.length;
					if(valLength>0)
						postReqString += paramName + "=" + URLEncoder.encode(paramValues[valLength - 1], postEncoding) + "&";
					else
						postReqString += paramName + "=&";
			}
		}

		// Append request string to now complete httprequest string
		String queryString = request.getQueryString();
		// Joins query and body with "&" only when neither side already supplies one, so "page=x"
		// and "a=1" become "page=x&a=1". If either part is empty, the query string is reset and
		// only the POST string remains.
		if (queryString != null && !queryString.equals("") && !postReqString.equals("")) {
			if (!queryString.endsWith("&") && !postReqString.startsWith("&"))
				queryString += "&";
		} else {
			queryString = "";
		}
		queryString += postReqString;

		// Invoke handler
		doGetOrPost(jdafSession, request, response, queryString, options);

	}

	/**
	 * Runs one page request from parsing to output. Statistics, the activity record, session
	 * counters and any auto-created transient session are cleaned up in the finally block whether
	 * the request succeeds or fails.
	 */
	public void doGetOrPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, String queryString, Hashtable options) throws Exception {
		
		long startTime = System.currentTimeMillis();
		
		// Marks every page response as non-cacheable. A later response.reset() in
		// callHandlersAndTransformOutput discards these headers again.
		response.addHeader("Pragma", "No-cache");
		response.addHeader("Cache-Control", "no-cache");
		response.addDateHeader("Expires", 0);

		CBInfoParam param = (CBInfoParam) getParameters();
		
		String siteUrl = param.getLocalStringValue("cbinfo.site.url");
		if(siteUrl == null || siteUrl.trim().equals(""))
		{
			siteUrl = request.getServerName()+":"+request.getServerPort();	
			param.setLocalStringValue("cbinfo.site.url", "http://"+siteUrl);
		}
		
		if (param == null)
			throw new Exception("No configuration parameters (no CBInfoParam object)");

		showHttpRequest(queryString);

		ServerLog.logHttpRequest(this, null, "Parameters", queryString);
		
		ActivityRecord activityRecord = null;
		
		// Falls back to cbinfo.url.encoding when the request declares no character encoding. The
		// same rule is used for form values in doPost.
		String inputEncoding = request.getCharacterEncoding();
		if (inputEncoding == null || inputEncoding.equals(""))
		{
			inputEncoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
		}
		
		URLParam inputParameters = new URLParam(queryString, inputEncoding, true, "_base64");
		
		// Makes the raw query string available to handlers and stylesheets as parameter
		// "querystring", unless the client already sent one with that name.
		if(!inputParameters.exist(QUERYSTRING))
		{
			inputParameters.set(QUERYSTRING, queryString);
		}

		
		// Lets the client choose how errors are rendered. The options table belongs to the caller,
		// which presumably uses it when reporting a failure.
		if(inputParameters.exist("jdaf.error.contenttype"))
		{
			options.put("jdaf.error.contenttype", inputParameters.getString("jdaf.error.contenttype"));
		}

		if(inputParameters.exist("jdaf.error.xslt"))
		{
			options.put("jdaf.error.xslt", inputParameters.getString("jdaf.error.xslt"));
		}

		PageMapper pageMapper = getPageMapper();

		PCollection pCol = null;
		String sessionId = null;
		Page page = null;
		boolean sessionIdIsAutocreated = false;
		String pageName = null;
		PageStats pageStats = null;
		boolean noErrors = false;
		try {
			
			// http-request tracking tool
			activityRecord = new ActivityRecord("Page", queryString);
			// Registered as a running request here and removed again in the finally block.
			GlobalRessources.getInstance().getRunningHttpRequests().add(activityRecord);
			

			// Overwrites any client-supplied "ipaddr" with the connection's remote address.
			inputParameters.set("ipaddr", request.getRemoteAddr());

			String profile = inputParameters.getString(PROFILE);

				
			pageName = inputParameters.getString(PAGEPARAM);
			// An absent profile is replaced by the profile manager's default and written back so
			// later steps and handlers see it.
			if (profile == null || profile.equals("")) {
				profile = GlobalRessources.getInstance().getProfileManager().getDefaultProfileName();
				inputParameters.set(PROFILE, profile);
			}
			
			// getDefaultPage writes the page into inputParameters, which is why the name is read
			// again right after. If it is still empty afterwards, the request fails.
			if (pageName.equals("")) 
				getDefaultPage(jdafSession,inputParameters, pageMapper, profile);
			pageName = inputParameters.getString(PAGEPARAM);
			if (pageName.equals(""))
				throw new Exception("Page parameter and profile parameter is not present");

			// Page settings used below, such as validation, SSL, session handling, module and
			// output source, all come from this mapped page.
			page = pageMapper.getPage(pageName);
			
			String contentType = page.getContentType();

			// Map short output formats to MIME types and add a charset if not set
			if (inputParameters.exist(OUTPUTFORMAT)) contentType = inputParameters.getString(OUTPUTFORMAT);
			if (contentType.equalsIgnoreCase("xml")) {
				contentType = "text/xml";
			} else if (contentType.equalsIgnoreCase("json")) {
				contentType = "application/json";
			} else if (contentType.equalsIgnoreCase("html")) {
				contentType = "text/html";
			} else if (contentType.equalsIgnoreCase("pdf")) {
				contentType = "application/pdf";
			}

			if (contentType.toLowerCase().indexOf(CHARSET) < 0 && contentType.toLowerCase().startsWith("text/xml")) 
			{
				contentType = contentType + "; " + CHARSET + "=" + param.getLocalStringValue("cbinfo.xml.encoding");
			}
			if (contentType.toLowerCase().indexOf(CHARSET) < 0 && contentType.toLowerCase().startsWith("application/json")) 
			{
				contentType = contentType + "; " + CHARSET + "=" + param.getLocalStringValue("cbinfo.xml.encoding");
			} 
			else if (contentType.toLowerCase().indexOf(CHARSET) < 0 && contentType.toLowerCase().startsWith("text")) 
			{
				contentType = contentType + "; " + CHARSET + "=" + param.getLocalStringValue("cbinfo.html.encoding");
			}
			
			
			// For textual and JSON responses, errors are reported in the same content type as the
			// page itself.
			if(contentType.toLowerCase().indexOf(TEXT) >= 0 || contentType.toLowerCase().indexOf("application/json") >= 0)
			{
				options.put("jdaf.error.contenttype", contentType);
			}

			pageStats = pageMapper.getPageStats(page.getName());
			pageStats.addCount(1);
			pageStats.setLastParm(queryString);

			// The rule is evaluated against the full input row. A failure sends the page's
			// configured HTTP status when it is positive, and throws otherwise.
			Predicate validationRule = page.getValidationRule();
			if(validationRule != null && !validationRule.evaluate(inputParameters.toRow()))
			{
				if(page.getValidationErrorHTTPResponseCode()>0)
				{
					response.sendError(page.getValidationErrorHTTPResponseCode(), "Page validation failed");
					return;
				}
				else
				{
					throw new Exception("Page validation failed");
				}
			}
			
			if(page.requiresSSL() && (!request.isSecure()))
			{
				throw new Exception("The page "+pageName+" requires SSL. Current connection is not secure");
			}

			// A session is auto-created for pages that need none when autocreate is on, and always
			// for transient pages. The returned flag is true only if a new session was made, so
			// the finally block removes only sessions created here.
			if ((doAutocreateSessionId() && !page.isSessionRequired()) || page.isTransientSession()) {
				sessionIdIsAutocreated = createSessionId(jdafSession, inputParameters);
			}
			
			// Read after createSessionId, because that call may have just written the id into the
			// parameters.
			sessionId = inputParameters.getString(getSessionIdParam());
			
			CBInfoPubSession ses = null;
			
			if (doCheckSessionId()) {
				ses = validateSessionId(jdafSession, inputParameters);
			}
			
			// With agetype "lastused", each request refreshes the session timestamp that age-based
			// expiry is measured against.
			if( timestampIsLastUsed() )
			{
				CBInfoSessionFacade.updateSessionTimestamp(jdafSession, inputParameters.getString(getSessionIdParam()));
			}
			
			// Paired with decreaseSessionActiveCount in the finally block, which also records the
			// elapsed time.
			CBInfoSessionFacade.increaseSessionActiveCount(jdafSession, sessionId);

			// tempDir (image-paths) delete cycle function
			checkAndDeleteInTempDir(param);

			// The page's parameter rules may add, rename or change input values before the
			// permission checks and handlers see them.
			PageParams pp = page.getPageParams();
			if (pp != null) {
				pp.modifyURLParam(inputParameters);
			}

			// Only reachable when the profile manager's default profile name was itself empty.
			if (profile == null || profile.equals("")) {
				profile = page.getProfile();
				inputParameters.set(PROFILE, profile);
			}

			// Add possible cookies
			addCookiesToInput(request, inputParameters);

			
			// Three cases skip the access check: pages in module "permission", transient pages in
			// module "standard", and transient pages whose module permission level is "public".
			// Every other page needs a validated session and a principal.
			if(page.getModuleName().equalsIgnoreCase(PERMISSION))
			{
				permissionsDebug(page.getName() + " is in module "+PERMISSION+". No access check - continuing");
			}
			else if(page.isTransientSession() && page.getModuleName().equalsIgnoreCase(STANDARD))
			{
				permissionsDebug(page.getName() + " is a transient standard page. No access check - continuing");
			}
			else if(page.isTransientSession() && ModuleManager.getInstance().getModule(page.getModuleName()).getPermissionLevel().equalsIgnoreCase("public"))
			{
				permissionsDebug(page.getName() + " is a transient public page. No access check - continuing");
			}
			else
			{
				CBInfoPMPrincipalInterface cbPrincipal = null;
				// Session validation is only needed here when cbinfo.ses.checkid did not already
				// validate it.
				if (ses == null)
					ses = CBInfoSessionFacade.validateSession(jdafSession, sessionId);

				String permissionsEnabled = ((CBInfoParam) getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_ENABLED);
				if (permissionsEnabled != null && StringUtil.isTrue(permissionsEnabled))
				{
					permissionsDebug("Permissions are enabled ("+CBINFO_PERMISSIONS_ENABLED+" == "+permissionsEnabled+") - Establishing principal");
					cbPrincipal = establishPrincipal(jdafSession, request, ses);
					permissionsDebug("Principal established: " +cbPrincipal.getName() + ". Calling handleAccessAttempt()");
					handleAccessAttempt(page, profile, jdafSession, contentType, response, request, cbPrincipal);
					// handleAccessAttempt signals denial by committing the response with a
					// redirect or an error. An uncommitted response means access was granted.
					if (response.isCommitted())
					{
						permissionsDebug("handleAccessAttempt denied access - stopping");
						return;
					}
					permissionsDebug("handleAccessAttempt returned - continuing");
				}
				else 
				{
					if(permissionsEnabled!=null)
						permissionsDebug("Permissions are disabled ("+CBINFO_PERMISSIONS_ENABLED+" == "+permissionsEnabled+") - Establishing anonymous principal");
					else
						permissionsDebug("Permissions are disabled ("+CBINFO_PERMISSIONS_ENABLED+" == null) - Establishing anonymous principal");
					cbPrincipal = establishAnonymousPrincipal(jdafSession, request, ses);
					permissionsDebug("Anonymous principal established - continuing");
				}
			}

			// Save url parameters in session
			if (param.getLocalBooleanValue("cbinfo.ses.urlparameters.persistent")) {
				inputParameters = saveInputParameters(jdafSession, inputParameters);
			}

			if (isDebug()) {
				String[] keys = inputParameters.getKeys();
				for (int i = 0; keys != null && i < keys.length; i++) {
					showMessage("Using " + keys[i] + " = " + inputParameters.getString(keys[i]));
				}
			}

			if (profile != null && !profile.equals("")) {
				prepareProfile(jdafSession, profile, inputParameters);
			}

			String sid = inputParameters.getString(SESSIONID);

			// Output sources are tried in this fixed order. Only the handler path returns a
			// collection, so pCol stays null for the others.
			if (page.hasHandler()) {
				pCol = callHandlersAndTransformOutput(jdafSession, response, inputParameters, pageMapper, pCol, page, contentType);
			} else if (page.hasFile()) {
				pageMapper.getTransformedFilePage(page, response, inputParameters, contentType);
			} else if (page.hasUrl()) {
				pageMapper.getTransformedUrlPage(page, response, inputParameters, contentType);
			} else if(page.hasExternal()) {
				pageMapper.callExternals(page, this, request,response, GlobalRessources.getInstance(), jdafSession, inputParameters);
			} else if(page.hasProxy()) {
				pageMapper.callProxy(page, request,response, inputParameters, contentType);
			}
			
			else {
				throw new Exception("Page must have either a 'data', 'file' or 'url' tag.");
			}
			// Set only after output is complete. The finally block uses it to tell success from
			// failure.
			noErrors=true;
		} 
		catch (Exception e)
		{
			// Records the failure in the page's statistics and in the global exception statistic,
			// keyed by exception class with elapsed seconds, then rethrows to the caller.
			if (pageStats != null) {
				pageStats.addErrorCount(1);
				pageStats.setLastException(e.toString());
				pageStats.setLastResponse(null);
			}
			GlobalRessources.getInstance().getCBInfoExceptionStat().update(e.getClass().getName(), (System.currentTimeMillis() - startTime) / 1000d);
			throw e;
			
		} 
		finally 
		{
			// Elapsed time is counted for failed requests too. On success the last response is
			// kept only when cbinfo.tracelastresponse is on.
			if (pageStats != null) {
				pageStats.addElapsedTime((System.currentTimeMillis() - startTime) / 1000d);
				if(noErrors)
				{
					pageStats.setLastException("");
					if( GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.tracelastresponse") )
						pageStats.setLastResponse(pCol);
					else
						pageStats.setLastResponse(null);
				}	
			}
			// Cleanup errors are swallowed so they cannot replace the request's own outcome or
			// exception.
			try {
				if(activityRecord != null)
					GlobalRessources.getInstance().getRunningHttpRequests().remove(activityRecord);
				long elapsed = System.currentTimeMillis() - startTime;
				CBInfoSessionFacade.decreaseSessionActiveCount(jdafSession, sessionId, elapsed); //dec the active count on the Session
				GlobalRessources.getInstance().updateStat("stat.cbmap.servlet", elapsed / 1000d);
				// Removes the session only when this request created it for a transient page. A
				// session id supplied by the client is left alone.
				if (page != null && page.isTransientSession())
					if (sessionIdIsAutocreated)
						CBInfoSessionFacade.removeSession(jdafSession, sessionId);
			} catch (Exception e) {
			}
			// Empties the result collection once the response has been written.
			try {
				if(pCol!=null)
					if(pCol instanceof PComposite)
						((PComposite)pCol).removeAll();
					else if(pCol instanceof RowList)
						((RowList)pCol).removeAll();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Checks "profile.<name>" first and then "module.<name>". It returns after the first denial,
	 * which is either handled by the anonymous rules, redirected to a configured page, or raised
	 * as an exception. An empty profile name skips the profile denial and only the module is
	 * checked.
	 */
	private void handleAccessAttempt(Page page, String profileName, SessionFacade jdafSession, String contentType, HttpServletResponse response, HttpServletRequest request, CBInfoPMPrincipalInterface cbPrincipal) throws Exception 
	{
		permissionsDebug("handleAccessAttempt().start");
		CBInfoParam param = (CBInfoParam) getParameters();

		boolean profileAuthorized = true;
		boolean moduleAuthorized = true;

		boolean pmAnnonymous = cbPrincipal.isAnonymous();
		if (profileName != null)
		{
			profileAuthorized = cbPrincipal.hasPermission("profile."+profileName);
			if (!profileAuthorized && !profileName.equals("")) 
			{
				if (pmAnnonymous) 
				{
					handleAnonymousAccessAttemptToProtectedResource(response, request, param, contentType);
				} 
				else 
				{
					String onNoAccessProfile = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOACCESS_PROFILE);
					if (onNoAccessProfile == null || onNoAccessProfile.equals("")) 
					{
						// A denied signed-in principal must have a configured target page. Without
						// one the request fails instead of silently passing.
						throw new Exception("Missing html page for "+CBINFO_PERMISSIONS_ONNOACCESS_PROFILE);
					}
					permissionsDebug("Principal has no access to " + profileName + ". response.sendRedirect (onNoAccessProfile)");
					// Goes through loginRedirect, so XML and JSON requests get an exception
					// instead of a redirect.
					loginRedirect(contentType, response, onNoAccessProfile);
				}
				return;
			}
		}

		String moduleName = page.getModuleName();
		moduleAuthorized = cbPrincipal.hasPermission("module."+moduleName);
		if (!moduleAuthorized) 
		{
			if (pmAnnonymous) 
			{
				handleAnonymousAccessAttemptToProtectedResource(response, request, param, contentType);
			} 
			else 
			{
				String onNoAccessModule = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOACCESS_MODULE);
				if (onNoAccessModule == null || onNoAccessModule.equals("")) 
				{
					throw new Exception("Missing html page for "+CBINFO_PERMISSIONS_ONNOACCESS_PROFILE);
				}
				permissionsDebug("Principal has no access to " + moduleName + ". response.sendRedirect (onNoAccessModule)");
				// Unlike the profile case, the module denial redirects directly whatever the
				// content type.
				response.sendRedirect(onNoAccessModule);
			}
			return;
		}
		
		
	}

	/**
	 * Null, XML or JSON content types throw "No access" instead of redirecting, so a data client
	 * receives an error response rather than an HTML page.
	 */
	private void loginRedirect(String contentType, HttpServletResponse response, String onNoAccessProfile) throws IOException, Exception 
	{
		if(contentType== null || contentType.toLowerCase().contains("xml") || contentType.toLowerCase().contains("json"))
		{
			throw new Exception("No access");
		}

		response.sendRedirect(onNoAccessProfile);
	}

	/**
	 * Chooses the reaction to an anonymous principal hitting a protected page. A request to
	 * /cblogout always goes to the logout page. The onnoanonymousaccess setting chooses among
	 * redirecting to a login servlet, sending 403, or sending a no-access page, and any other
	 * value throws.
	 */
	private void handleAnonymousAccessAttemptToProtectedResource( HttpServletResponse response, HttpServletRequest request, CBInfoParam param,String contentType) throws Exception 
	{
		String redirectServlet = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS_REDIRECT_SERVLET);
		String onNoAnnonAccess = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS);
		String logoutPage = param.getLocalStringValue(CBINFO_PERMISSIONS_LOGOUTPAGE);

		if(request.getRequestURI().equalsIgnoreCase(SLASH_CBLOGOUT))
		{
			if (logoutPage == null || logoutPage.equals("")) 
			{
				throw new Exception("Missing permissions.logoutpage");
			}
			loginRedirect(contentType, response, logoutPage);
		}
		else if (onNoAnnonAccess.equalsIgnoreCase("redirect"))
		{
			
			if (redirectServlet == null || redirectServlet.equals("")) 
			{
				throw new Exception("Missing permissions.redirect.servlet name");
			}
			Cookie c = new Cookie("afterLoginUrl",URLEncoder.encode(request.getQueryString() == null ? request.getRequestURL().toString() : request.getRequestURL().append("?").append(request.getQueryString()).toString(), UTF_8));
			response.addCookie(c);
			loginRedirect(contentType, response, "/" + redirectServlet);
		}
		
		else if (onNoAnnonAccess.equalsIgnoreCase(REDIRECT_TOP))
		{
			
			if (redirectServlet == null || redirectServlet.equals("")) 
			{
				throw new Exception("Missing permissions.redirect.servlet name");
			}
			Cookie c = new Cookie("afterLoginUrl",URLEncoder.encode(request.getQueryString() == null ? request.getRequestURL().toString() : request.getRequestURL().append("?").append(request.getQueryString()).toString(), UTF_8));
			response.addCookie(c);
			
			loginRedirect(contentType, response, "/" + redirectServlet);
		}
		
		else if (onNoAnnonAccess.equalsIgnoreCase("403")) 
		{
			// Unlike the redirect branches, this sends the error for every content type.
			response.sendError(403);
		} 
		else if (onNoAnnonAccess.equalsIgnoreCase("noaccesspage")) 
		{
			String onNoAccessPage = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOACCESS);
			if (onNoAccessPage == null || onNoAccessPage.equals("")) 
			{
				throw new Exception("Missing page for "+CBINFO_PERMISSIONS_ONNOACCESS);
			}
			loginRedirect(contentType, response, onNoAccessPage);
		} 
		else 
		{
			throw new Exception("Error determing action on "+ CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS);
		}
	}

	/**
	 * Reconciles the principal stored on the server session with the container's authenticated
	 * user. Matching names reuse the stored principal. A different or new user is rebuilt from the
	 * permission manager principal and saved with "set-principal". With no user, a stored
	 * anonymous principal is reused, or a fresh anonymous principal is fetched from the permission
	 * manager and saved.
	 */
	private CBInfoPMPrincipalInterface establishPrincipal(
			SessionFacade jdafSession, 
			HttpServletRequest request, 
			CBInfoPubSession ses)
			throws Exception {
		permissionsDebug("establishPrincipal().start");

		PCollection pCol = internalExecuteRequest(jdafSession, SESSION, "get-principal", this.getSessionRow(ses));
		
		CBInfoPMPrincipalInterface cbInfoPrincipal = pCol !=null  ?  new JDafPrincipal(pCol):  null;

		if(cbInfoPrincipal != null )
		{
			permissionsDebug("cbInfoPrincipal from session "+ses.getSessionId()+": "+cbInfoPrincipal.getName());
		}
		else
		{
			permissionsDebug("cbInfoPrincipal from session "+ses.getSessionId()+": null");
		}


		CBInfoPMPrincipalInterface returnPrincipal = null; // Need to look up CBInfo equivalent using principal from request or session
		// The container principal is cast directly, so any other Principal type fails here with a
		// ClassCastException.
		PMPrincipal httpPrincipal = (PMPrincipal) request.getUserPrincipal();

		String jSessionId = "<no jsession set>";
		if(request.getSession(false)!=null)
		{
			jSessionId = request.getSession(false).getId();
		}
		
		if(httpPrincipal != null)
		{
			permissionsDebug("PMPrincipal from request (jSession: "+jSessionId +"): "+httpPrincipal.getName());
		}
		else
		{
			permissionsDebug("PMPrincipal from request (jSession: "+jSessionId +"): null");
		}

		// A logout invalidates the HTTP session and treats the request as having no authenticated
		// user. getSession() creates a session when none exists, so invalidate() always has a
		// target.
		if (request.getRequestURI().equalsIgnoreCase(SLASH_CBLOGOUT)) 
		{
			permissionsDebug("request.getRequestURI ().equalsIgnoreCase (/cblogout). Invalidating sesion");

			request.getSession().invalidate();
			httpPrincipal = null;
		}

		if (httpPrincipal != null) 
		{
			// Check if PMPrincipal is equal to cbInfoPrincipal
			if (cbInfoPrincipal != null && cbInfoPrincipal.getName() != null && cbInfoPrincipal.getName().equals(httpPrincipal.getName())) 
			{
				permissionsDebug("httpPrincipal equals cbInfoPrincipal. Setting returnPrincipal = cbInfoPrincipal");
				returnPrincipal = cbInfoPrincipal;
			} 
			else 
			{
				permissionsDebug("httpPrincipal !equals cbInfoPrincipal. Setting returnPrincipal = buildCBInfoPrincipalFromPmPrincipal()");
				returnPrincipal = buildCBInfoPrincipalFromPmPrincipal(jdafSession, httpPrincipal, false);
				// Save on session
				permissionsDebug("Saving Principal on CBInfoServerSession");
				// The session row is appended so the "set-principal" operation knows which server
				// session the principal belongs to.
				PComposite principalPCol = returnPrincipal.toPCol().toPComposite();
				principalPCol.add(this.getSessionRow(ses));
				internalExecuteRequest(jdafSession, SESSION, "set-principal", principalPCol);
			}
		} 
		else 
		{
			if (cbInfoPrincipal != null && cbInfoPrincipal.isAnonymous()) 
			{
				permissionsDebug("we already have an anonymous user in the CBInfo session. Setting returnPrincipal = cbInfoPrincipal");
				returnPrincipal = cbInfoPrincipal;
			} 
			else 
			{
				permissionsDebug("we don't have an anonymous user in the CBInfo session. Construct an anonymous principal");
				// we don't have an anonymous user in the CBInfo session.
				CBInfoParam param = (CBInfoParam) getParameters();
				String systemId = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_SYSTEM_ID);
				String key = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_KEY);
				String pmServiceHost = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE_HOST);
				String pmService = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE);

				if (systemId == null || key == null || pmServiceHost == null || pmService == null || systemId.equals("") || key.equals("") || pmServiceHost.equals("")	|| pmService.equals(""))
				{
					showMessage("Connection parameters for Permission manager not correctly defined");
					throw new Exception("Connection parameters for Permission manager not correctly defined ");
				}

				// Strips one trailing slash, so "host/" becomes "host".
				if (pmServiceHost.endsWith("/")) {
					pmServiceHost = pmServiceHost.substring(0,pmServiceHost.length() - 1);
					logger.warn("Stripping trailing slash from pmServiceHost.  Note that this configuration will not work with a pre-2.9.0 SpatialMap");
					logger.info("pmServiceHost = " + pmServiceHost);
				}
					
				try {
					PMConnection pmConnection = new PMConnection(systemId, key, pmServiceHost, pmService);

					permissionsDebug("Calling pmConnection.getAnonymousPrincipal ()");
					PMPrincipal pmPrincipal = pmConnection.getAnonymousPrincipal();
					
					permissionsDebug("Setting returnPrincipal = buildCBInfoPrincipalFromPmPrincipal()");
					returnPrincipal = buildCBInfoPrincipalFromPmPrincipal(jdafSession, pmPrincipal, true);

				} catch (Exception e) {
					// Any failure while connecting or building is rethrown with a clearer message,
					// keeping the original as its cause and stack trace.
					Exception e2 = new Exception("Error connecting to permission manager. ",e);
					e2.setStackTrace(e.getStackTrace());
					throw e2;
				}

				permissionsDebug("Saving Principal on CBInfoServerSession");
				PComposite principalPCol = returnPrincipal.toPCol().toPComposite();
				principalPCol.add(this.getSessionRow(ses));

				// Save on session
				internalExecuteRequest(jdafSession, SESSION, "set-principal",
						principalPCol);

			}
		}
		permissionsDebug("establishPrincipal().returning returnPrincipal: "+returnPrincipal.getName());

		return returnPrincipal;
	}
	
	/**
	 * Used when permissions are disabled. It reuses an anonymous principal already stored on the
	 * session, and otherwise builds one with full access and saves it with "set-principal".
	 */
	private CBInfoPMPrincipalInterface establishAnonymousPrincipal(
			SessionFacade jdafSession, 
			HttpServletRequest request, 
			CBInfoPubSession ses)
			throws Exception {
		

		PCollection pCol = internalExecuteRequest(jdafSession, SESSION, "get-principal", this.getSessionRow(ses));
		CBInfoPMPrincipalInterface cbInfoPrincipal = pCol !=null  ?  new JDafPrincipal(pCol):  null;

		
		CBInfoPMPrincipalInterface returnPrincipal = null; 
		if(cbInfoPrincipal != null && cbInfoPrincipal.isAnonymous())
		{
			returnPrincipal = cbInfoPrincipal;
		}
		else
		{
			returnPrincipal = buildAnonymousCBInfoPrincipal(jdafSession);
			// Save on session
			PComposite principalPCol = returnPrincipal.toPCol().toPComposite();
			principalPCol.add(this.getSessionRow(ses));
			internalExecuteRequest(jdafSession, SESSION, "set-principal",
					principalPCol);
		}
		return returnPrincipal;
	}

	/**
	 * Grants "profile.<name>" for every profile returned by "get-profiles", "module.<name>" for
	 * every module, and module.standard, with no permission-level filtering. Every access check
	 * therefore passes for this principal.
	 */
	private CBInfoPMPrincipalInterface buildAnonymousCBInfoPrincipal(SessionFacade jdafSession) throws Exception {
		String prefix = ((CBInfoParam) getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_RESSOURCE_PREFIX);
		if (prefix == null || prefix.equals("")) 
		{
			prefix = "webgis.";
		} 
		else 
		{
			prefix += ".";
		}

		String anonomousName = ((CBInfoParam) getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_ANONOMOUSPRICIPALNAME);

		CBInfoPrincipal cbPrincipal = new CBInfoPrincipal();
		cbPrincipal.setId("anonymous");
		cbPrincipal.setName(anonomousName);
		cbPrincipal.setAnonymous(true);
		
		List<String> permissions = new ArrayList<String>();
		// Need a call here to get the profiles
		RowList profiles = internalExecuteRequest(jdafSession, "profile", "get-profiles", new URLParam()).toRowList();
		for (int i = 0; i < profiles.size(); i++) {
			Row profile = profiles.row(i);
			permissions.add("profile." + profile.column(NAME).toString());
		}
		Vector modules = ModuleManager.getInstance().getModules();
		for (int i = 0; i < modules.size(); i++) {
			Module module = ((Module) modules.get(i));
			permissions.add("module." + module.getModuleName());
		}

		permissions.add(MODULE_STANDARD);
		cbPrincipal.addPermissions(permissions);
		
		return cbPrincipal;
	}
	
	/**
	 * Builds a one-column row named "session" holding the session id, the input format that
	 * get-principal and set-principal expect here. ses must not be null.
	 */
	private Row getSessionRow(CBInfoPubSession ses)
	{
		ColumnMetadata[] cm =	{ new ColumnMetadata("sessionid", 5) };
		RowMetadata rm = new RowMetadata(SESSION, cm);
		Row sessionRow = rm.createRow();  
		sessionRow.column(SESSIONID).set(ses.getSessionId());
		return sessionRow;
	}

	/**
	 * Converts a permission-manager principal into a CBInfoPrincipal. Id and name come from the PM
	 * principal unless anonymous is true, in which case they are "anonymous" and the configured
	 * anonymous name. PM permissions lose the resource prefix, attributes are copied, and profile
	 * and module permissions are added by permission level.
	 */
	private CBInfoPMPrincipalInterface buildCBInfoPrincipalFromPmPrincipal(
			SessionFacade jdafSession, PMPrincipal pmPrincipal,
			boolean anonymous) throws Exception {
		permissionsDebug("buildCBInfoPrincipalFromPmPrincipal().start");

		String prefix = ((CBInfoParam) getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_RESSOURCE_PREFIX);
		if (prefix == null || prefix.equals("")) 
		{
			prefix = "webgis.";
		} 
		else 
		{
			prefix += ".";
		}

		String anonomousName = ((CBInfoParam) getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_ANONOMOUSPRICIPALNAME);

		CBInfoPrincipal cbPrincipal = new CBInfoPrincipal();
		cbPrincipal.setId(pmPrincipal != null && !anonymous ? pmPrincipal.getId() : "anonymous");
		cbPrincipal.setName(pmPrincipal != null && !anonymous ? pmPrincipal.getName() : anonomousName);
		cbPrincipal.setAnonymous(anonymous);

		String shortId = cbPrincipal.getId();
		
		List<String> permissions = new ArrayList<String>();

		if (pmPrincipal != null) {
			Iterator pmPermissionsIt = pmPrincipal.getPermissions().iterator();
			while (pmPermissionsIt.hasNext()) {
				// replace removes every occurrence of the prefix. With the default prefix,
				// "webgis.profile.maps" becomes "profile.maps".
				permissions.add(pmPermissionsIt.next().toString().replace(prefix, ""));
			}
		}

		Map<String, String> pmAttributes = pmPrincipal.getAttributes();
		if (pmAttributes != null) {
			Map<String, String> attributes = new HashMap<String, String>();
			Iterator<Map.Entry<String, String>> it = pmAttributes.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<String, String> att = it.next();
				String attribute = att.getKey();
				String value = att.getValue();
				// A "shortId" attribute, matched case-insensitively, overrides the principal id as
				// the short id.
				if (attribute.equalsIgnoreCase("shortId")) shortId = value;
				attributes.put(attribute, value);
			}
			cbPrincipal.addAttributes(attributes);
		}

		cbPrincipal.setShortId(shortId);

		RowList profiles = internalExecuteRequest(jdafSession, "profile", "get-profiles", new URLParam()).toRowList();
		for (int i = 0; i < profiles.size(); i++) {
			Row profile = profiles.row(i);
			String permLevel = profile.column(PERMISSIONLEVEL).toString();
			// "public" profiles and modules are granted to everyone, while "authenticated" ones go
			// only to non-anonymous principals. Other levels are never granted here, so they must
			// come from the permission manager's own list.
			if (permLevel.equalsIgnoreCase("public") || (permLevel.equalsIgnoreCase("authenticated") && !cbPrincipal.isAnonymous()) )
			{	
				permissions.add("profile." + profile.column(NAME).toString());
			}
		}

		Vector modules = ModuleManager.getInstance().getModules();
		for (int i = 0; i < modules.size(); i++) {
			Module module = ((Module) modules.get(i));
			if (module.getPermissionLevel().equalsIgnoreCase("public") || (module.getPermissionLevel().equalsIgnoreCase("authenticated") && !cbPrincipal.isAnonymous())) 
			{	
				permissions.add("module." + module.getModuleName());
			}
		}
		
		permissions.add(MODULE_STANDARD);
		cbPrincipal.addPermissions(permissions);
		
		
		// The original SAML assertion is passed on only for a non-anonymous PM principal that
		// carries the attribute.
		if(pmPrincipal!= null && !pmPrincipal.isAnonymous() && pmPrincipal.getAttributes().containsKey("samlAssertion.original"))
		{
			cbPrincipal.addSamlToken(pmPrincipal.getAttribute("samlAssertion.original"));
		}

		permissionsDebug("buildCBInfoPrincipalFromPmPrincipal().returning "+cbPrincipal.getName());
		return cbPrincipal;
	}

	/**
	 * Sends the parameters to the server session with "set-urlparameters" and rebuilds a URLParam
	 * from the returned row, using key translation mode 2.
	 */
	private URLParam saveInputParameters(SessionFacade jdafSession,
			URLParam inputParameters) throws Exception {
		Row r = internalExecuteRequest(jdafSession,
				"session", "set-urlparameters", inputParameters).toRow();

		inputParameters = new URLParam();
		inputParameters.setKeyTranslation(2);
		inputParameters.setFrom(r);

		return inputParameters;
	}

	/**
	 * Returns false and creates nothing when a non-empty session id is already present. Otherwise
	 * it creates a server session from the current parameters, writes its id into them and returns
	 * true.
	 */
	private boolean createSessionId(SessionFacade jdafSession, URLParam inputParameters) throws Exception {

		// Make the sessionid for the session to run the transient page in
		if (inputParameters.exist(getSessionIdParam())
				&& !inputParameters.getString(getSessionIdParam()).equals("")) 
		{
			return false;
		} 
		else 
		{
			CBInfoServerSession ses = new CBInfoServerSession(inputParameters.toRow());
			ses = CBInfoSessionManager.getInstance().createSession(ses, false);
			
			inputParameters.set(getSessionIdParam(), ses.getSessionId());
			
			return true;
		}
	}

	/**
	 * Runs the page's handlers and writes the result to the response, returning the collection so
	 * the caller can keep it for statistics. The path depends on whether a stylesheet applies, and
	 * otherwise on the content type. Content types other than XML, JSON or image write nothing
	 * here.
	 */
	private PCollection callHandlersAndTransformOutput(SessionFacade jdafSession,
			HttpServletResponse response, URLParam inputParameters,
			PageMapper pageMapper, PCollection pCol, Page page, String contentType) throws Exception, PageException, IOException {
	
		try 
		{
			// cbinfo.output.allwayspcomposite forces the composite path even for single-handler
			// pages.
			if (!page.isComposite() && !jdafSession.getParams().getLocalBooleanValue("cbinfo.output.allwayspcomposite"))
			{
				pCol = executeRequest(jdafSession, page, inputParameters);
			}
			else 
			{
				pCol = executeCompositeRequest(jdafSession, page, inputParameters);
				if( page.hasFile())
				{
					// This check runs after the composite request has already executed.
					throw new Exception("This version cannot execute composite request with file");
				}
			}
		}
		catch(Exception e)
		{
			// Print exception on serverconsole also
			logger.error(e);
			throw e;
		}


		// Run possible post processing
		PostProcessPage ppp = page.getPostProcessPage();

		// Post-processing may replace the result. When it also changes parameters, these are
		// merged into inputParameters with key translation mode 0.
		if (ppp != null) {
			pCol = ppp.postProcess(this, pCol, inputParameters.toRow());
			if (ppp.modifiesParameters()) {
				inputParameters.setKeyTranslation(0);
				inputParameters.setFrom(ppp.getParameters());
			}

		}

		// Copies every configuration value into the parameters so stylesheets can read them. A
		// request parameter with the same name is overwritten.
		CBInfoParam localParam = (CBInfoParam) getParameters();
		Vector names = CBInfoParam.getNames();
		for (int i = 0; (names != null) && (i < names.size()); i++) {
			String name = (String) names.get(i);
			inputParameters.set(name, localParam.getLocalStringValue(name));
		}
		
		//check if a stylesheet is specified
		String stylesheet = page.getXslFile(inputParameters.toRow());

		if (stylesheet != null) {

			Count count = new Count();
			count.execute(pCol);

			// reset() discards buffered output and headers set so far, so the content type must be
			// set again right after.
			response.reset();
			response.setContentType(contentType);

			
			// Small results are serialised to an XML string and transformed from it, while large
			// ones are transformed from the collection. With a threshold of 10000, a 500-row
			// result takes the string path.
			if (count.getRowCount() < getParameters().getLocalLongValue("cbinfo.xsl.transform.memory.threshold")) 
			{
				StringBuffer s = getXmlString(page, pCol, contentType);
				if (s == null)
					s = new StringBuffer("");
				pageMapper.getTransformedPage(s, page, response, inputParameters, contentType);
				s = null;
			} else {
				pageMapper.getTransformedPage(pCol, page, response, inputParameters);
			}
		} else {

			// Without a stylesheet, XML and JSON bodies are written with the charset carried in
			// the content type.
			if (contentType.startsWith("text/xml")) {
				response.reset();
				response.setContentType(contentType);

				StringBuffer s = getXmlString(page, pCol, contentType);
				if (s != null) {
					// Fetch encoding from content type
					writeToResponse(response, s, contentType);
					
					s = null;
				}
			}
			
			else if (contentType.startsWith("application/json")) 
			{
				response.reset();
				response.setContentType(contentType);
				
				StringBuffer s = getJSonString(page,inputParameters, pCol, contentType);
				if (s != null) {
					// Get encoding from content type
					writeToResponse(response, s, contentType);
					
					s = null;
				}
			}
			
			else if (contentType.startsWith(IMAGE_SLASH) || contentType.equals(IMAGE_AUTODETECT)) {
				// Get the image
				Row r = getImageRow(pCol);

				response.reset();
				// For image-autodetect, the "imagetype" column wins if it is a valid MIME type.
				// Otherwise the literal "image-autodetect" is sent as the content type.
				if (contentType.equals(IMAGE_AUTODETECT)) {
					// Use the image type from the result if it is a valid MIME type
					String newContentType = r.column("imagetype").toString();
					if (MIMETypes.isValid(newContentType)) {
						response.setContentType(newContentType);
					} else {
						response.setContentType(contentType);
					}
				} else {
					response.setContentType(contentType);
				}

				OutputStream os = response.getOutputStream();
				byte[] b = r.column("image").toBytes();
				// A null image column produces an empty body with the chosen content type.
				if (b != null) {
					os.write(b);
				}
			}
		}
		return pCol;
	}

	/**
	 * Without a charset the writer's println is used, which appends a line separator. With a
	 * charset, the text is encoded to bytes in that charset.
	 */
	private void writeToResponse(HttpServletResponse response, StringBuffer data, String contentType) throws IOException {
		// Get encoding from content type
		String charset = getCharsetFromContenttype(contentType); 
		
		if (charset == null) {
			PrintWriter w = response.getWriter();
			w.println(data);
		} else {
			OutputStream os = response.getOutputStream();
			os.write(data.toString().getBytes(charset));					
		}	
	}

	/**
	 * Returns everything after "charset=", whose length is 8. For "text/xml; charset=UTF-8" the
	 * result is "UTF-8", and it is null when no charset is present.
	 */
	private String getCharsetFromContenttype(String contentType) {
		String charset = null;
		if (contentType != null) {
			int pos = contentType.toLowerCase().indexOf(CHARSET+"=");
			if (pos >= 0) {
				charset = contentType.substring(pos + 8);
			}
		}
		return charset;
	}

	private void addCookiesToInput(HttpServletRequest request,
			URLParam inputParameters) {
		// getCookies() can return null when the request has no cookies, which the loop condition
		// allows for.
		Cookie[] cookies = request.getCookies();

		for (int i = 0; cookies != null && i < cookies.length; i++) {
			String cookieName = COOKIE_DOT + cookies[i].getName();
			String cookieValue = cookies[i].getValue();
			inputParameters.set(cookieName, cookieValue);
		}
	}

	/**
	 * A missing session id parameter, an expired session or an invalid session each raise
	 * InvalidSessionException with its own message. Otherwise the validated session is returned.
	 */
	private CBInfoPubSession validateSessionId(SessionFacade jdafSession,URLParam inputParameters) throws InvalidSessionException, Exception {
		if (!inputParameters.exist(getSessionIdParam())) {
			throw new InvalidSessionException("Sessionid parameter not present");
		}

		CBInfoPubSession ses = CBInfoSessionFacade.validateSession(jdafSession, inputParameters.getString(getSessionIdParam()));

		if (ses.isExpired()) {
			throw new InvalidSessionException("Sessionid " + ses.getSessionId()+ " has expired");
		}
		if (ses.isInvalid()) {
			throw new InvalidSessionException("Sessionid " + ses.getSessionId()+ " is not valid");
		}

		return ses;
	}

	/**
	 * Looks up the profile and uses its non-empty "defaultpage" column when present. Otherwise it
	 * falls back to the page mapper's default page, and throws if there is none. The result is
	 * written into inputParameters.
	 */
	private void getDefaultPage(SessionFacade jdafSession, URLParam inputParameters, PageMapper pageMapper, String profile)throws Exception
	{
			URLParam up = new URLParam();
			up.set(PROFILE, profile);
			Row r = internalExecuteRequest(jdafSession, "profile", "get-profile", up).toRow();
	
			if (r.columnExists("defaultpage") && !r.column("defaultpage").toString().equals("")) 
			{
				inputParameters.set(PAGEPARAM, r.column("defaultpage").toString());
			} 
			else 
			{
				if (pageMapper.hasDefaultPage()) 
				{
					inputParameters.set(PAGEPARAM, pageMapper.getDefaultPage());
				} else 
				{
					throw new Exception("Page parameter not present");
				}
			}
	}
	
	/**
	 * Image data comes either from a single-row result or from the "map.get-map-raw" entry of a
	 * composite.
	 */
	private Row getImageRow(PCollection pCol) {
		if (pCol.isRow()) {
			return pCol.toRow();
		}
		PComposite pComp = pCol.toPComposite();
		return pComp.get("map.get-map-raw").toRow();
	}

	/**
	 * Fetches the named profile from the profile manager and discards the result.
	 */
	private void prepareProfile(SessionFacade jdafSession, String profileName, URLParam inputParameters) throws Exception
	{
		GlobalRessources.getInstance().getProfileManager().getProfile(profileName);
	}
	
	private PCollection internalExecuteRequest(SessionFacade jdafSession, String handler, String operation, URLParam inputParameters) throws Exception {
		PCollection result = internalExecuteRequest(jdafSession, handler, operation, inputParameters.toRow());
		return result;
	}

	/**
	 * Runs a single handler operation on the session and returns its output collection. It is used
	 * for internal calls such as principal storage and profile lookup.
	 */
	private PCollection internalExecuteRequest(SessionFacade jdafSession, String handler,
			String operation, PCollection input) throws Exception {

		SimpleRequest req = jdafSession.prepareRequest(handler, operation);
		req.setInput(input);

		PCollection result = jdafSession.executeRequest(req).getOutput();

		return result;
	}

	/**
	 * Runs the page's single handler. The first handler specification's parameter rules are
	 * applied to a new URLParam built from the input row, not to inputParameters itself.
	 */
	private PCollection executeRequest(SessionFacade jdafSession, Page page,
			URLParam inputParameters) throws Exception {

		String handler = page.getHandler();
		String operation = page.getOperation();

		SimpleRequest req = jdafSession.prepareRequest(handler, operation);
		
		req.setSuppressOutput(page.isSuppressOutput(inputParameters.toRow()));
		
	
		
		HandlerSpecification handlerSpec = page.getFirstHandlerSpecifications();	
		PageParams handlerParams = handlerSpec.getHandlerParams();
		if (handlerParams != null) {
			URLParam p = new URLParam(inputParameters.toRow());
			handlerParams.modifyURLParam(p);
			req.setInput(p.toRow());
		} else {
			req.setInput(inputParameters.toRow());
		}

		// cbinfo.output.userequestname names the output "<handler>.<operation>", such as
		// "map.get-map-raw".
		if (jdafSession.getParams().getLocalBooleanValue("cbinfo.output.userequestname")) {
			req.setOverrideOutputName(handler + "." + operation);
		}

		PCollection result = jdafSession.executeRequest(req).getOutput();

		return result;
	}

	/**
	 * Builds one composite request from the page's handler specifications and runs it in a single
	 * call, naming the output "result".
	 */
	private PCollection executeCompositeRequest(SessionFacade jdafSession,
			Page page, URLParam inputParameters) throws Exception {

		Row inputParametersRow = null;
		
		if( inputParameters != null )
			inputParametersRow = inputParameters.toRow();
			
		CompositeRequest compReq = new CompositeRequest(page.getParameterPassingSemantics());
		compReq.setName(COMPOSITE);
		// Conditions look up names in the request parameters first and fall back to the global
		// configuration.
		ValueInterface conditionValues = new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam());
		if( inputParametersRow != null )
		{
			conditionValues = new CascadingAdapter(new RowAdapter(inputParametersRow), conditionValues);
		}
		
		PCollection result = null;
		
		Iterator handlerSpecs = page.getHandlerSpecifications();
		while (handlerSpecs.hasNext()) {
			HandlerSpecification hs = (HandlerSpecification) handlerSpecs.next();
			Predicate condition = hs.getCondition();
			// A specification whose condition is false is left out. If every one is skipped, an
			// empty composite request is still executed.
			if (condition != null && !condition.evaluate(conditionValues)) 
			{
				continue;
			}

			String handler = hs.getHandler();
			String operation = hs.getOperation();
			String inputTransformationSpecification = hs.getInputTransformationSpecification();
			String outputTransformationSpecification = hs.getOutputTransformationSpecification();
			PageParams handlerParams = hs.getHandlerParams();

			SimpleRequest req = jdafSession.prepareRequest(handler, operation);

			req.setSuppressOutput(hs.isSuppressOutput(inputParametersRow));
			
			if (hs.getOutputName() != null && !hs.getOutputName().equals("")) {
				req.setOverrideOutputName(hs.getOutputName());
			}

			if (!inputTransformationSpecification.equals("")) {
				req.setInputTransformationSpecification(inputTransformationSpecification);
			}
			if (!outputTransformationSpecification.equals("")) {
				req.setOutputTransformationSpecification(outputTransformationSpecification);
			}
		

			// When enabled, the request-name rule overrides any output name from the
			// specification.
			if (jdafSession.getParams().getLocalBooleanValue("cbinfo.output.userequestname")) {
				req.setOverrideOutputName(handler + "." + operation);
			}

			if (handlerParams != null) {
				URLParam p = new URLParam(inputParametersRow);
				handlerParams.modifyURLParam(p);
				req.setInput(p.toRow());
			} else {
				req.setInput(inputParameters.toRow());
			}
	

			compReq.add(req);
		}

		result = jdafSession.executeRequest(compReq).getOutput();

		result.setName(RESULT);

		return result;
	}

	
	/**
	 * Deletes old files from the image temp directory. It runs at most once per configured
	 * frequency in seconds, unless files remained after the previous pass. Errors are only logged,
	 * so a failed cleanup never fails the page.
	 */
	private void checkAndDeleteInTempDir(CBInfoParam param) 
	{
		if (param == null)
			return;
		try {
			boolean autodelete = param.getLocalBooleanValue("cbinfo.imagepath.autodelete");
			long freq = param.getLocalLongValue("cbinfo.imagepath.autodelete.freq");
			long now = (System.currentTimeMillis() / 1000);
			
			//Check remaining files as well
			if (autodelete && ((now - lastTempDirDeleteTimestamp) > freq || (remainingFiles==true ) ))
			{
				// The timestamp is updated before deleting, so a failing cleanup is not retried by
				// every following request.
				lastTempDirDeleteTimestamp = now;
				boolean localDebug = param.getLocalBooleanValue("jdaf.verbose");
				long age = param.getLocalLongValue("cbinfo.imagepath.autodelete.age");
				long max = param.getLocalLongValue("cbinfo.imagepath.autodelete.max");

				String tempDir = param.getLocalStringValue("cbinfo.imagepath.dir");
				String regExpr = param.getLocalStringValue("cbinfo.imagepath.autodelete.filter");

				TempDir dir = new TempDir(tempDir);
				// The configured maximum limits how many files one pass deletes. Leftovers set
				// remainingFiles, which triggers the next request to continue.
				dir.setMaxDeletes((int) max);
				dir.setVerbose(localDebug);
				int count = dir.deleteOlderThan(age, regExpr);
				
				remainingFiles = dir.hasRemainingTempFiles();
				
				showMessage(count + " files has been deleted from '" + tempDir + "'");
			}
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private boolean doCheckSessionId() {
		return getParameters().getLocalBooleanValue("cbinfo.ses.checkid");
	}
	
	/**
	 * True only for agetype "lastused", ignoring case. A null or other value leaves session
	 * timestamps untouched by requests.
	 */
	private boolean timestampIsLastUsed() {
		String type = getParameters().getLocalStringValue("cbinfo.ses.autodelete.agetype");
		return  (type!=null && type.equalsIgnoreCase(LASTUSED));
	}

	private boolean doAutocreateSessionId() {
		return getParameters().getLocalBooleanValue("cbinfo.ses.autocreate");
	}

	private PageMapper getPageMapper() throws Exception {
		return GlobalRessources.getInstance().getPageMapper();
	}


	/**
	 * Obtain the XML String from the PCollection
	 * 
	 * @param pCol
	 *            the PCollection to serialize to string
	 * @return the XML as a StringBuffer
	 * @throws Exception
	 *             if error occurs during serialization
	 */
	private StringBuffer getXmlString(Page page, PCollection pCol, String contentType)throws Exception
	{
		return getXmlString(page, pCol, contentType, false);
	}
	
	/**
	 * The XML encoding follows the content type's charset and defaults to UTF-8. Row metadata and
	 * datatypes are included only when the page asks for metadata, and nulls are written as
	 * cbinfo.output.nullvalue.
	 */
	private StringBuffer getXmlString(Page page, PCollection pCol, String contentType, boolean nameAsElement)throws Exception
	{
		XmlBuilder xmlBuilder = new XmlBuilder();

		String charset = getCharsetFromContenttype(contentType); 
		

		if (charset == null) {
				xmlBuilder.setEncoding(UTF_8);
		} else {
			xmlBuilder.setEncoding(charset);					
		}	
		
		xmlBuilder.setHeader(true, false, "");
		xmlBuilder.setSuppressNullColumns(false);
		xmlBuilder.setSuppressRowMetadata(!page.isReturnMetadata());
		xmlBuilder.setSuppressDatatypes(!page.isReturnMetadata());
		xmlBuilder.setNameAsElement(nameAsElement);
		xmlBuilder.setNullValue(getParameters().getLocalStringValue("cbinfo.output.nullvalue"));

		StringBuffer xmlString = xmlBuilder.buildPCollectionSB(pCol);
		return xmlString;
	}

	/**
	 * Obtain the JSON document String from the PCollection
	 * 
	 * @param pCol
	 *            the PCollection to serialize to string
	 * @return the JSON as a StringBuffer
	 * @throws Exception
	 *             if error occurs during serialization
	 */
	private StringBuffer getJSonString(Page page, URLParam inputParameters, PCollection pCol, String contentType)throws Exception
	{
		
		StringWriter writer = new StringWriter();
		JSONBuilder2 jsonBuilder = new JSONBuilder2();

		if( inputParameters.exist("json.callback") )
		{
			String permissions = ((CBInfoParam) getParameters()).getLocalStringValue("cbinfo.permissions.enabled");
			if (permissions != null && !StringUtil.isFalse(permissions))
			{
				jsonBuilder.writePCollection(pCol, writer);
			}
			else
			{
				String callback = inputParameters.getString("json.callback");
				if (!callback.matches("([A-Za-z_$][A-Za-z0-9_$.]*)?"))
					throw new Exception("Invalid json.callback parameter");
				writer.write(callback+"(");
				jsonBuilder.writePCollection(pCol, writer);
				writer.write(");");
			}
		}
		else
		{
			jsonBuilder.writePCollection(pCol, writer);
		}
		StringBuffer buf = writer.getBuffer();
		writer.close();
	
		return buf;
	}
	
	/**
	 * Logs at info level only in verbose mode.
	 */
	public void showMessage(String text) {
		if (isVerbose())
			logger.info(text);
	}
	
	/**
	 * Reads the debug flag from the CBInfoParam singleton on each call, so changing
	 * cbinfo.permissions.debug takes effect without a restart.
	 */
	private void permissionsDebug(String msg)
	{
		if( CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.permissions.debug"))
			logger.debug(msg);
	}

	/**
	 * Creates a servlet instance and opens and closes a writer on stdout;
	 * no request is processed.
	 * 
	 * @param args
	 *            Command-line arguments
	 */
	public static void main(String[] args) {
		try {
			CBInfoServlet servlet = new CBInfoServlet();

			PrintWriter writer = new PrintWriter(System.out);

			writer.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
