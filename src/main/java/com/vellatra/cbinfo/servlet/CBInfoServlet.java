/*
 * Serves configured pages over HTTP. POST form parameters are rebuilt into a query string, so GET
 * and POST both run through doGetOrPost. doGetOrPost parses the parameters, fills in the default
 * profile and page, derives the content type with its charset, validates the request and prepares
 * the session. It then establishes a principal, either from the container user and the permission
 * manager or as a local anonymous one, caches it in the server session through 'get-principal' and
 * 'set-principal' requests, and checks profile and module permissions. The page is served by its
 * handlers, a file, a URL, external code or a proxy, and handler output is rendered by XSL or as
 * XML, JSON, GeoJSON or image bytes. Statistics, the running-request list and the session active
 * count are updated around each request.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.MIMETypes;
import com.vellatra.cbinfo.json.GeoJSONBuilder;
import com.vellatra.cbinfo.json.JSONBuilder2;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.CBInfoPrincipal;
import com.vellatra.cbinfo.security.JDafPrincipal;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.servlet.adminservlet.URLParamEncoder;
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
import com.vellatra.cbinfo.util.HttpUtil;
import com.vellatra.cbinfo.util.TempDir;
import com.vellatra.jdaf.exception.SingleLineStackTraceException;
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
import com.vellatra.jdaf.pcollection.Param;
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
import com.tormeria.lib.util.Pluralize;
import com.tormeria.lib.util.StringBuilderWriter;
import com.tormeria.lib.util.StringUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds only static fields, so the temp-dir cleanup state below is shared by every request this
 * servlet class handles.
 */
public class CBInfoServlet extends CBInfoAbstractServlet {
    private static final JdafLogger logger = new JdafLogger(CBInfoServlet.class);
    private static final long serialVersionUID = 1L;
    private static final String SRS = "srs";
    private static final String TEXT = "text";
    private static final String CHARSET = "charset";
    private static final String OUTPUTFORMAT = "outputformat";
    private final static String CBINFO_PERMISSIONS_LOGOUTPAGE = "cbinfo.permissions.logoutpage";
    private final static String CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS = "cbinfo.permissions.onnoanonymousaccess";
    private final static String CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS_REDIRECT_SERVLET =
        "cbinfo.permissions.onnoanonymousaccess.redirect.servlet";
    private final static String CBINFO_PERMISSIONS_ONNOACCESS_MODULE = "cbinfo.permissions.onnoaccess.module";
    private final static String CBINFO_PERMISSIONS_ONNOACCESS_PROFILE = "cbinfo.permissions.onnoaccess.profile";
    private static final String CBINFO_PERMISSIONS_ENABLED = "cbinfo.permissions.enabled";
    private static final String CBINFO_PERMISSIONS_ANONYMOUSPRINCIPALNAME = "cbinfo.permissions.anonymousprincipalname";
    public static final String CBINFO_PERMISSIONS_RESSOURCE_PREFIX = "cbinfo.permissions.ressource.prefix";
    private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE = "cbinfo.permissions.managerconnect.pmService";
    private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE_HOST = "cbinfo.permissions.managerconnect.pmServiceHost";
    private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_KEY = "cbinfo.permissions.managerconnect.key";
    private static final String CBINFO_PERMISSIONS_MANAGERCONNECT_SYSTEM_ID = "cbinfo.permissions.managerconnect.systemId";
    private final static String CBINFO_PERMISSIONS_ONNOACCESS = "cbinfo.permissions.onnoaccess";
    private final static String SLASH_CBLOGOUT = "/cblogout";
    private static final String PERMISSION = "permission";
    private static final String LASTUSED = "lastused";
    private static final String RESULT = "result";
    private static final String COMPOSITE = "composite";
    private static final String COOKIE_DOT = "cookie.";
    private static final String IMAGE_SLASH = "image/";
    private static final String IMAGE_AUTODETECT = "image-autodetect";
    private static final String STANDARD = "standard";
    private static final String MODULE_STANDARD = "module.standard";
    private static final String NAME = "name";
    private static final String PERMISSIONLEVEL = "permissionlevel";
    private static final String SESSION = "session";
    private static final String PAGEPARAM = "page";
    private static final String PROFILE = "profile";
    private static final String QUERYSTRING = "querystring";
    private static final String SESSIONID = "sessionid";
    private static final String REDIRECT_TOP = "redirect.top";
    private static final String REDIRECT = "redirect";
    private static final String JSONCALLBACK = "jsoncallback";
    private static final String JSON_CALLBACK = "json.callback";
    private static final String PCOLID = "pcolid";
    private static final String JSONTYPES = "jsontypes";
    /**
     * Accepts an empty string, or an identifier that starts with a letter, '$' or '_' followed by
     * letters, digits, '$', '_' or dots. So 'app.handlers.cb_1' passes while 'alert(1)' or '1cb'
     * fails. getJsonCallback tests the whole value with matches().
     */
    private static final Pattern JSON_CALLBACK_PATTERN = Pattern.compile("([$A-Za-z_][$0-9A-Za-z_.]*)?");
    /**
     * Time of the last temp-dir cleanup in seconds since the epoch, as computed in
     * checkAndDeleteInTempDir. The initial 0 lets the first request with autodelete enabled run a
     * cleanup.
     */
    protected static long lastTempDirDeleteTimestamp = 0;
    /**
     * Set from TempDir.hasRemainingTempFiles after each cleanup. While it is true, the next
     * request cleans again even if the freq interval has not yet elapsed.
     */
    private static boolean remainingFiles = false;
    /**
     * Filled in init from ServletContext.getServerInfo(), the container's name and version string.
     */
    public static String tomcat_version = null;
    public static String host_name = null;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // Any failure while initialising, including one from the superclass, is logged as fatal
        // and rethrown as a ServletException that carries the original cause.
        try {
            super.init(config);
            tomcat_version = config.getServletContext().getServerInfo();
        } catch (Exception e) {
            logger.fatal(e);
            ServletException e2 = new ServletException("Error initialising CBInfoServlet: " + e, e);
            // Copying the cause's stack trace makes the log show where initialisation actually
            // failed rather than this wrapping line.
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }

    /**
     * Entry for a HTTP GET request.
     *
     * @param jdafSession
     * @param request
     * @param response
     * @param options
     */
    @Override
    public void doGet(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response,
        Hashtable options) throws Exception {

        // GET passes the raw query string from the URL; decoding is left to the URLParam built in
        // doGetOrPost.
        doGetOrPost(jdafSession, request, response, request.getQueryString(), options);
    }

    /**
     * Entry for a HTTP POST request. doPost() takes the parameters
     * in the HTTP Body of the request, not the ones in the query string.
     * This code transforms the parameters in the body to a comparable query string,
     * and calls doGetOrPost()
     */
    @Override
    public void doPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response,
        Hashtable options) throws Exception {

        // Callers that send doubly encoded parameters set the non-standard
        // parameter "__doubly_decode__" to have the values decoded once more here.
        boolean doubledecode = false;
        if (request.getParameter("__doubly_decode__") != null) {
            doubledecode = true;
        }

        // Rebuilds a query string from the request parameters in the order getParameterNames
        // returns them. For example, fields a and b become 'a=…&b=…', with each name and value
        // passed through URLParamEncoder.minEncode so doGetOrPost can parse the result like a URL
        // query string.
        StringBuilder sb = new StringBuilder(512);
        Enumeration<String> paramNames = request.getParameterNames();
        while (paramNames.hasMoreElements()) {
            String paramName = paramNames.nextElement();
            // When a name was sent several times, e.g. a=1 and a=2, only the last value, a=2,
            // reaches the rebuilt query string.
            String[] paramValues = request.getParameterValues(paramName);

            // Ignore other values than the last one
            String paramValue = paramValues[paramValues.length - 1];

            if (doubledecode) {
                // Decoded with UTF-8 regardless of the request's character encoding; this runs
                // before the value is encoded again for the query string.
                paramValue = URLDecoder.decode(paramValue, "UTF-8");
            }

            if (sb.length() > 0) {
                sb.append('&');
            }

            sb.append(URLParamEncoder.minEncode(paramName));
            sb.append('=');
            sb.append(URLParamEncoder.minEncode(paramValue));
        }
        // For POST, the rebuilt string replaces request.getQueryString(), so page statistics,
        // logging and the 'querystring' parameter all see the body parameters.
        String queryString = sb.toString();
        doGetOrPost(jdafSession, request, response, queryString, options);
    }

    /**
     * Common code for a HTTP "POST" or "GET" request
     *
     * @param jdafSession
     * @param request
     * @param response
     * @param queryString
     * @param options
     */
    public void doGetOrPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response,
        String queryString, Hashtable options) throws Exception {
        // Timer
        long startTime = System.currentTimeMillis();
        // Add a new header
        addHttpHeader(response, null);

        // Verify that we have a CBInfo parameter object
        CBInfoParam param = (CBInfoParam)getParameters();
        // When getParameters() returns null, the request fails before it is registered as running
        // or counted in page statistics, so the finally block below has nothing to undo.
        if (param == null) {
            throw new Exception("No configuration parameters (no CBInfoParam object)");
        }

        // Update the site URL if a name is given
        GlobalRessources.getInstance().checkAndSetSiteUrl(request.getServerName());

        // Debug Http Request parameters
        showHttpRequest(queryString);

        // Logged before parsing, so the log holds the raw or rebuilt query string even when
        // parsing or a later step fails.
        ServerLog.logHttpRequest(this, null, "Parameters", queryString);

        // Created inside the try block and removed in finally. It stays null if the failure
        // happens before registration, which the finally block checks.
        ActivityRecord activityRecord = null;
        String inputEncoding = null;

        // inputParameters are URL Parameters
        {
            // Query string encoding charset (used in the ServletEngine)
            inputEncoding = request.getCharacterEncoding();
            // An empty or missing request encoding falls back to the configured
            // 'cbinfo.url.encoding' value, which is then used to decode the query string.
            if ((inputEncoding == null) || inputEncoding.equals("")) {
                inputEncoding =
                        GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
            }
        }

        // Parses the query string with the encoding chosen above. Every later step reads and
        // writes parameters through this object, and its contents form the input that handlers
        // receive.
        URLParam inputParameters = new URLParam(queryString, inputEncoding, true, "_base64");
        
        // A 'querystring' parameter already sent by the client is kept. Otherwise the full raw
        // string is stored so later consumers of the parameters can see it unchanged.
        if (!inputParameters.exist(QUERYSTRING)) {
        	inputParameters.set(QUERYSTRING, queryString);
        }
        


        // Copy error options from inputParameters
        if (inputParameters.exist("jdaf.error.contenttype")) {
            // Error output settings from the URL are copied into the per-request options table.
            // For text, JSON and GeoJSON pages the content type entry is replaced further down
            // with the page's resolved type.
            options.put("jdaf.error.contenttype", inputParameters.getString("jdaf.error.contenttype"));
        }
        if (inputParameters.exist("jdaf.error.xslt")) {
            options.put("jdaf.error.xslt", inputParameters.getString("jdaf.error.xslt"));
        }

        // Local variables
        PageMapper pageMapper = getPageMapper();
        // pCol is only assigned when page handlers run. The finally block uses it for the
        // last-response trace and to empty the collection.
        PCollection pCol = null;

        // Declared outside the try so finally can lower the session active count and remove an
        // autocreated session after a failure. It stays null when the request fails before the id
        // is read.
        String sessionId = null;

        // Page Information in case of an error
        Page page = null;
        // True only when createSessionId made a new session for this request. Together with a
        // transient page, it makes the finally block delete that session.
        boolean sessionIdIsAutocreated = false;
        String pageName = null;
        // Null until the page has been found; the catch and finally blocks only touch page
        // statistics when it was set.
        PageStats pageStats = null;
        
        // Set as the last step of the try block, so the finally block can tell a completed request
        // from one that threw or returned early.
        boolean noErrors = false;       // True if no errors were found

        try {
            // Add the query string to the list of executed requests in the GlobalRessources class
            activityRecord = new ActivityRecord("Page", queryString);
            GlobalRessources.getInstance().getRunningHttpRequests().add(activityRecord);

            // Add the IP address to the query parameter
            inputParameters.set("ipaddr", request.getRemoteAddr());

            String profileName = inputParameters.getString(PROFILE);
            pageName = inputParameters.getString(PAGEPARAM);
            // These two flags decide whether the profile counts as chosen for this request. It is
            // permission-checked and prepared only when it came from the URL or a page handler, or
            // when the page itself was not given.
            boolean profileProvidedInUrl = true;
            boolean pageProvidedInUrl = true;

            // Get profile name and add it to URL parameters if not set
            if ((profileName == null) || profileName.equals("")) {
                // The default profile is written back into the parameters so handlers see it, but
                // the flag records that it was not requested.
                profileName = GlobalRessources.getInstance().getProfileManager().getDefaultProfileName();
                inputParameters.set(PROFILE, profileName);
                profileProvidedInUrl = false;
            }

            if (pageName.equals("")) {
                // getDefaultPage writes the chosen page name into the parameters rather than
                // returning it, hence the re-read below.
                getDefaultPage(jdafSession, inputParameters, pageMapper, profileName);
                // pageName now points to default page
                pageName = inputParameters.getString(PAGEPARAM);
                pageProvidedInUrl = false;
            }

            // Error if Page name is empty
            if (pageName.equals("")) {
                // Guards the case where the default page resolved to an empty name.
                throw new Exception("Page parameter and profile parameter is not present");
            }

            // Find page
            page = pageMapper.getPage(pageName);

            //
            // if we find a handlespec with profile as handler, then the
            // page specifies a profile - consider it as given in the URL
            //
            Iterator iter = page.getHandlerSpecifications();
            // A page that names 'profile' among its handlers, compared case-insensitively, is
            // treated as if the profile had come from the URL, even when the default profile was
            // filled in above.
            while (iter.hasNext()) {
                HandlerSpecification hs = (HandlerSpecification)iter.next();
                if (hs.getHandler().equalsIgnoreCase(PROFILE)) {
                    profileProvidedInUrl = true;
                    
                }
            }

            // The page's configured content type can be overridden per request with outputformat,
            // e.g. outputformat=json on an HTML page.
            String contentType = page.getContentType();

            // Set the contenttype according to outputFormat
            if (inputParameters.exists(OUTPUTFORMAT)) {
                contentType = inputParameters.getString(OUTPUTFORMAT);
            }

            // Specific output types
            if(contentType.equalsIgnoreCase("xml")) {
                contentType = "text/xml";
            } else if (contentType.equalsIgnoreCase("json")) {
                contentType = "application/json";
            } else if (contentType.equalsIgnoreCase("geojson")) {
                contentType = "application/vnd.geo+json";
            } else if (contentType.equalsIgnoreCase("html")) {
                contentType = "text/html";
            } else if (contentType.equalsIgnoreCase("pdf")) {
                    contentType = "application/pdf";
            }

            // Generic case
            if ((contentType.toLowerCase().indexOf(CHARSET) < 0) && contentType.toLowerCase().startsWith("text/xml")) {
                contentType = contentType + ";" + " " + CHARSET + "=" + param.getLocalStringValue("cbinfo.xml.encoding");
                
            } else if ((contentType.toLowerCase().indexOf(CHARSET) < 0) && contentType.toLowerCase().startsWith("application/json")) {
                contentType = contentType + ";" + " " + CHARSET + "=" + param.getLocalStringValue("cbinfo.xml.encoding");
            } else 
            	if ((contentType.toLowerCase().indexOf(CHARSET) < 0) && contentType.toLowerCase().startsWith(TEXT)) {
                contentType = contentType + ";" + " " + CHARSET + "=" + param.getLocalStringValue("cbinfo.html.encoding");
            }

            // The 'text' test matches anywhere in the type, so 'text/html' and 'text/plain'
            // qualify. Binary types such as images keep whatever error content type the options
            // already held.
            if (contentType.toLowerCase().indexOf(TEXT) >= 0 || contentType.toLowerCase().indexOf("application/json") >= 0 || 
            		contentType.toLowerCase().indexOf("application/vnd.geo+json") >= 0) {
                options.put("jdaf.error.contenttype", contentType);
            }

            // Statistics are updated before validation and permission checks, so requests rejected
            // later still count as calls of the page, each with a new sequence number.
            pageStats = pageMapper.getPageStats(page.getName());
            pageStats.addCount(1L);
            pageStats.setLastParm(queryString);
            pageStats.setSequence(pageMapper.getNewPageSequenceNumber());

            // Validate parameters
            Predicate validationRule = page.getValidationRule();
            // Validation runs against a row of all parameters, including querystring, the default
            // profile and ipaddr, which was set from the remote address and replaces any value the
            // client sent. With a configured HTTP code, the error is sent and the method returns
            // without an exception, so finally records elapsed time but no error. Without a code,
            // the failure is thrown.
            if ((validationRule != null) && !validationRule.evaluate(inputParameters.toRow())) {
                if (page.getValidationErrorHTTPResponseCode() > 0) {
                    response.sendError(page.getValidationErrorHTTPResponseCode(), "Page validation failed");
                    return;
                } else {
                    throw new Exception("Page validation failed");
                }
            }

            // Test if the page requires SSL and the connection is not secure
            if (page.requiresSSL() && !request.isSecure()) {
                // Checked after validation, so an invalid request over plain HTTP reports the
                // validation failure first.
                throw new Exception("The page " + pageName + " requires SSL. Current connection is not secure");
            }

            // Autocreate a sessionId if autocreation is on and the page needs no session.
            // Transient pages always get an autocreated sessionId
            if ((doAutocreateSessionId() && !page.isSessionRequired()) || page.isTransientSession()) {
                // Autocreation happens only when no non-empty session id was sent (see
                // createSessionId). Transient pages get one even when autocreation is switched
                // off.
                sessionIdIsAutocreated = createSessionId(jdafSession, inputParameters);
            }

            // Read after autocreation, so it holds the new id when one was made.
            sessionId = inputParameters.getString(getSessionIdParam());

            // Verify sessionId only if doCheckSessionId is true
            CBInfoPubSession ses = null;
            // With checking on, a missing, expired or invalid session stops the request with
            // InvalidSessionException before any page work.
            if (doCheckSessionId()) {
                ses = validateSessionId(jdafSession, inputParameters);
            }

            // Update timestamp in session if parameter is set
            if (timestampIsLastUsed()) {
                CBInfoSessionFacade.updateSessionTimestamp(jdafSession, inputParameters.getString(getSessionIdParam()));
            }

            // Raised for the id read above and lowered in finally with the elapsed time. The
            // temp-dir cleanup that follows catches and logs its own exceptions, so it does not
            // fail the page request.
            CBInfoSessionFacade.increaseSessionActiveCount(jdafSession, sessionId);

            // Delete files in the temp dir
            checkAndDeleteInTempDir(param);

            // Preprocessing of parameters within the page
            PageParams pp = page.getPageParams();
            // Page parameter rules run before the srs check, so an srs they set is kept. The
            // profileName variable, however, was read earlier and is not refreshed from their
            // changes.
            if (pp != null) {
                pp.modifyURLParam(inputParameters);
            }

            // Reached only when no profile came in the URL and the profile manager has no default
            // name; the page's own profile is then used and counted as requested.
            if (profileName == null || profileName.equals("")) {
                // No profile yet: take it from the page
                profileName = page.getProfile();
                inputParameters.set(PROFILE, profileName);
                profileProvidedInUrl = true;
            }

            // If the profile defines an srs, it overrides the srs defined in the page.
            // This is the only dataaccess independent way of obtaining the srs
            if ((profileName != null) && !profileName.equals("")) {
                // An srs already in the parameters wins over the profile's. A profile name unknown
                // to the profile manager stops the request here.
                if (!inputParameters.exist(SRS)) {
                    // get the srs from the profile and add it to the urlparams
                    Profile profile = GlobalRessources.getInstance().getProfileManager().getProfile(profileName);
                    if (profile == null) {
                        throw new SingleLineStackTraceException("Profile '" + profileName + "' does not exist.");
                    }
                    String srs = profile.getProfileSrs();
                    if ((srs != null) && !srs.equals("")) {
                        inputParameters.set(SRS, srs);
                    }
                }
            }

            // Add cookies to inputParameters
            addCookiesToInput(request, inputParameters);

            // Without the sessionId check the session is not read above; the principal checks below need it
            if (ses == null) {
                ses = CBInfoSessionFacade.validateSession(jdafSession, sessionId);
            }

            //
            // Check permissions
            //
            if (page.getModuleName().equalsIgnoreCase(PERMISSION)) {

                // Permission module is always allowed
                permissionsDebug(page.getName() + " is in module " + PERMISSION + ". No access check - continuing");
            } else if (page.isTransientSession() && page.getModuleName().equalsIgnoreCase(STANDARD)) {
                // Transient standard module is always allowed
                permissionsDebug(page.getName() + " is a transient standard page. No access check - continuing");
            } else if (page.isTransientSession()
                    && ModuleManager.getInstance().getModule(page.getModuleName()).getPermissionLevel().equalsIgnoreCase("public")) {
                // Reached when the page's module, looked up in ModuleManager, has permission level
                // 'public' (case-insensitive). Non-transient pages of public modules get the full
                // check below instead.
                permissionsDebug(page.getName() + " is a transient public page. No access check - continuing");
                // Transient public module is always allowed
            } else {
                // A principal is only checked for access when permissions are enabled; with them
                // disabled, any page reaching this branch is allowed.
                CBInfoPMPrincipalInterface cbPrincipal = null;
                if (PermissionUtil.isPermissionEnabled()) {
                    permissionsDebug("Permissions are enabled (" + CBINFO_PERMISSIONS_ENABLED + " == true) - Establishing principal");

                    // The cached session principal is reused only when the page sets getprincipal
                    // to false and the session already holds a non-anonymous principal. In every
                    // other case establishPrincipal rebuilds it, so an anonymous session picks up
                    // a container login on its next request.
                    if (!(page.isGetPrincipal() || ses.getPrincipal() == null || ses.getPrincipal().isAnonymous())) {
                        // Principal is stored in the CBInfo Session (CBINFO_SES). It may not be necessary to retrieve it
                        permissionsDebug("\"getprincipal\" is set to false in the page. The principal is retrieved from the CBInfo session");

                        cbPrincipal = ses.getPrincipal();
                    } else {
                        cbPrincipal = establishPrincipal(jdafSession, request, ses);
                    }
                    permissionsDebug("Principal established: " + cbPrincipal.getName() + ". Calling handleAccessAttempt()");

                    // We have a principal. Check to see if he has access to page
                    handleAccessAttempt(page, pageProvidedInUrl, profileName, profileProvidedInUrl, jdafSession, contentType, response,
                        request, cbPrincipal);
                    // handleAccessAttempt denies access either by redirecting or sending an error,
                    // which commits the response, or by throwing. A committed response ends
                    // processing here without an error being counted.
                    if (response.isCommitted()) {
                        return;
                    }
                    permissionsDebug("handleAccessAttempt returned - continuing");
                } else {
                    permissionsDebug("Permissions are disabled (" + CBINFO_PERMISSIONS_ENABLED
                            + " == false) - Establishing anonymous principal");

                    // With permissions disabled, the test is inverted: a cached principal is kept
                    // only when getprincipal is false and the principal is anonymous. Otherwise an
                    // anonymous principal is loaded from or stored into the session.
                    if (!(page.isGetPrincipal() || ses.getPrincipal() == null || !ses.getPrincipal().isAnonymous())) {
                        // Principal is stored in the CBInfo Session (CBINFO_SES). It may not be necessary to retrieve it
                        permissionsDebug("\"getprincipal\" is set to false in the page. The principal is retrieved from the CBInfo session");

                        cbPrincipal = ses.getPrincipal();
                    } else {
                        establishAnonymousPrincipal(jdafSession, request, ses);
                    }

                    permissionsDebug("Anonymous principal established - continuing");
                }
            }
            // Make sure the session has a principal
            if (ses.getPrincipal() == null) {
                if (PermissionUtil.isPermissionEnabled()) {
                    establishPrincipal(jdafSession, request, ses);
                } else {
                    establishAnonymousPrincipal(jdafSession, request, ses);
                }
            }

            // With persistent URL parameters on, the parameters are replaced by the row the
            // session handler returns. Everything after this line, handlers included, works with
            // that returned set.
            if (param.getLocalBooleanValue("cbinfo.ses.urlparameters.persistent")) {
                // Save URLParam into session
                inputParameters = saveInputParameters(jdafSession, inputParameters);
            }

            // Only in debug mode: each final parameter is shown by name and value, after session
            // persistence and cookies have been applied.
            if (isDebug()) {
                // Debug URL parameters
                String[] keys = inputParameters.getKeys();
                for (int i = 0; (keys != null) && (i < keys.length); i++) {
                    showMessage("Using " + keys[i] + " = " + inputParameters.getString(keys[i]));
                }
            }

            // Same rule as the profile permission check: a default profile is prepared only when
            // the page was not given either.
            if ((profileName != null) && !profileName.equals("") && (profileProvidedInUrl || !pageProvidedInUrl)) {
                // Call profile handler to set up the profile configuration
                prepareProfile(jdafSession, profileName, inputParameters);
            }
            inputParameters.getString(SESSIONID);

            // Exactly one source serves the page, tried in the order handler, file, URL, external,
            // proxy; a page configured with several uses the first. Only the handler path assigns
            // pCol.
            if (page.hasHandler()) {
                // a) Found a handler
                // => PCollection was produced
                // => transform PCollection with the XSL and apply the specific CONTENTTYPE (XML or HTML)
                pCol = callHandlersAndTransformOutput(jdafSession, response, inputParameters, pageMapper, pCol, page, contentType);
            } else if (page.hasFile()) {
                // Stylesheet transform on a file
                pageMapper.getTransformedFilePage(page, response, inputParameters, contentType);
            } else if (page.hasUrl()) {
                // Stylesheet transform on a document read from an URL
                pageMapper.getTransformedUrlPage(page, response, inputParameters, contentType);
            } else if (page.hasExternal()) {
                // Resolve any external references
                pageMapper.callExternals(page, this, request, response, GlobalRessources.getInstance(), jdafSession, inputParameters);
            } else if (page.hasProxy()) {
                // Call the named proxy
                pageMapper.callProxy(page, request, response, inputParameters, contentType);
            } else {
                throw new Exception("Page must have either a 'data', 'file' or 'url' tag.");
            }

            noErrors = true;
        } catch (Exception e) {
            // Errors are counted on the page's statistics when the page got that far, and in the
            // global exception statistics keyed by exception class with elapsed seconds; a failure
            // after 1500 ms is recorded as 1.5. The exception is then rethrown unchanged.
            if (pageStats != null) {
                pageStats.addErrorCount(1L);
                pageStats.setLastException(e.toString());
                pageStats.setLastResponse(null);
            }

            GlobalRessources.getInstance().getCBInfoExceptionStat().update(e.getClass().getName(),
                (System.currentTimeMillis() - startTime) / 1000d);

            throw e;
        } finally {
            // Finish requests
            /* Inserted the elapsed time for this page */
            if (pageStats != null) {
                // Elapsed time is added whether the request succeeded, failed or returned early.
                // On success, the last response is kept only when 'cbinfo.tracelastresponse' is on
                // and is cleared otherwise.
                pageStats.addElapsedTime((System.currentTimeMillis() - startTime) / 1000d);
                if (noErrors) {
                    pageStats.setLastException("");
                    if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.tracelastresponse")) {
                        pageStats.setLastResponse(pCol);
                    } else {
                        pageStats.setLastResponse(null);
                    }
                }
            }

            // This cleanup has its own catch, so an exception here is only logged and cannot
            // replace an exception already propagating from the try block.
            try {
                // Remove the query string from the list of executed requests in the GlobalRessources class
                if (activityRecord != null) {
                    GlobalRessources.getInstance().getRunningHttpRequests().remove(activityRecord);
                }

                long elapsed = System.currentTimeMillis() - startTime;

                // Pairs with increaseSessionActiveCount above and also passes the elapsed
                // milliseconds.
                CBInfoSessionFacade.decreaseSessionActiveCount(jdafSession, sessionId, elapsed);

                // Update statistics
                GlobalRessources.getInstance().updateStat("stat.cbmap.servlet", elapsed / 1000d);

                // A session created just for a transient page is removed again; sessions supplied
                // by the caller are kept.
                if ((page != null) && page.isTransientSession() && sessionIdIsAutocreated) {
                    CBInfoSessionFacade.removeSession(jdafSession, sessionId);
                }
            } catch (Exception e) {
                logger.error(e);
            }

            // Remove PCollection, if we have not yet returned to the Servlet Engine
            try {
                // Empties the output collection once the response has been produced; errors while
                // doing so are ignored.
                if (pCol != null) {
                    if (pCol instanceof PComposite) {
                        ((PComposite)pCol).removeAll();
                    } else if (pCol instanceof RowList) {
                        ((RowList)pCol).removeAll();
                    }
                }
            } catch (Exception e) {
                // Do nothing
            }
        }
    }


	/**
	 * Marks the response as uncacheable; an Expires date of 0 ms is the epoch, which is already
	 * past. Headers are added rather than set, and response.reset() clears them, which is why
	 * resetHttpResponse calls this again. A null content type leaves the type unset.
	 */
	private void addHttpHeader(HttpServletResponse response, String contentType) {
		response.addHeader ("Pragma", "no-cache, no-store, must-revalidate");
        response.addHeader ("Cache-Control", "no-cache");
        response.addDateHeader ("Expires", 0L);
        if (contentType != null) {
        	response.setContentType(contentType);
        }
        return;	
	}

    /**
     * Checks 'profile.<name>' and then 'module.<name>' permissions on the principal. The profile
     * is checked only when the profile manager knows it and it was requested, the same rule as in
     * doGetOrPost. Anonymous principals go through the anonymous-access policy; others are
     * redirected to the configured no-access pages. The module check runs after the profile check
     * whatever its outcome, and the caller stops when the response is committed.
     */
    private void handleAccessAttempt(Page page, boolean pageProvidedInUrl, String profileName, boolean profileProvidedInUrl, SessionFacade jdafSession,
        String contentType, HttpServletResponse response, HttpServletRequest request, CBInfoPMPrincipalInterface cbPrincipal)
        throws Exception {
        permissionsDebug("handleAccessAttempt().start");
        CBInfoParam param = (CBInfoParam)getParameters();
        boolean profileAuthorized = true;
        boolean moduleAuthorized = true;
        boolean pmAnonymous = cbPrincipal.isAnonymous();
        if (profileName != null && !profileName.equals("") && (profileProvidedInUrl || !pageProvidedInUrl) &&
            GlobalRessources.getInstance().getProfileManager().getProfile(profileName) != null) {

            // For a profile named 'city', the principal needs the permission 'profile.city'.
            // buildCBInfoPrincipalFromPmPrincipal grants such permissions by permission level or
            // takes them from the permission manager.
            profileAuthorized = cbPrincipal.hasPermission("profile." + profileName);
            if (!profileAuthorized) {
                if (pmAnonymous) {
                    handleAnonymousAccessAttemptToProtectedResource(response, request, param, contentType);
                } else {
                    String onNoAccessProfile = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOACCESS_PROFILE);
                    if (onNoAccessProfile == null || onNoAccessProfile.equals("")) {
                        throw new Exception("Missing html page for " + CBINFO_PERMISSIONS_ONNOACCESS_PROFILE);
                    }
                    permissionsDebug("Principal has no access to " + profileName + ". response.sendRedirect (onNoAccessProfile)");

                    // Goes through loginRedirect, so XML and JSON requests get an exception
                    // instead of an HTML redirect.
                    loginRedirect(contentType, response, onNoAccessProfile);
                }
            }
        }
        {
            // check module authorization
            String moduleName = page.getModuleName();
            moduleAuthorized = cbPrincipal.hasPermission("module." + moduleName);
            if (!moduleAuthorized) {
                if (pmAnonymous) {
                    handleAnonymousAccessAttemptToProtectedResource(response, request, param, contentType);
                } else {
                    String onNoAccessModule = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOACCESS_MODULE);
                    if (onNoAccessModule == null || onNoAccessModule.equals("")) {
                        throw new Exception("Missing html page for " + CBINFO_PERMISSIONS_ONNOACCESS_PROFILE);
                    }
                    permissionsDebug("Principal has no access to " + moduleName + ". response.sendRedirect (onNoAccessModule)");

                    // Unlike the profile case, a module refusal redirects directly for every
                    // content type.
                    response.sendRedirect(onNoAccessModule);
                }
            }
        }
    }

    /**
     * Redirects only when the content type is known and mentions neither XML nor JSON. 'text/html;
     * charset=UTF-8' is redirected, while 'text/xml', 'application/json',
     * 'application/vnd.geo+json' or a null type raise 'No access'.
     */
    private void loginRedirect(String contentType, HttpServletResponse response, String onNoAccessProfile) throws IOException,
        Exception {
        if (contentType != null && !contentType.toLowerCase().contains("xml") && !contentType.toLowerCase().contains("json") && !contentType.toLowerCase().contains("geojson")) {
             // normal redirect
            response.sendRedirect(onNoAccessProfile);
        } else {
            // data requests (and unknown content types) get an exception instead of a redirect
            throw new Exception("No access");
        }
    }

    /**
     * Applies the configured policy for anonymous users reaching a protected profile or module, in
     * this order. A request to /cblogout goes to the logout page. 'redirect' or 'redirect.top'
     * sets the return cookie and redirects to the configured redirect servlet. '403' sends
     * Forbidden, 'noaccesspage' redirects to the no-access page, and any other value is a
     * configuration error.
     */
    private void handleAnonymousAccessAttemptToProtectedResource(HttpServletResponse response, HttpServletRequest request,
        CBInfoParam param, String contentType)
            throws Exception {
        String redirectServlet = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS_REDIRECT_SERVLET);

        String onNoAnnonAccess = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS);

        String logoutPage = param.getLocalStringValue(CBINFO_PERMISSIONS_LOGOUTPAGE);

        // The URI is compared whole and case-insensitively: '/CBLogout' matches but
        // '/app/cblogout' does not.
        if (request.getRequestURI().equalsIgnoreCase(SLASH_CBLOGOUT)) {
            // we just logged out - go to an appropriate page
            if (logoutPage == null || logoutPage.equals("")) {
                throw new Exception("Missing permissions.logoutpage");
            }
            // The logout page is reached via loginRedirect, so a data request to /cblogout gets an
            // exception instead.
            loginRedirect(contentType, response, logoutPage);
        } else if (onNoAnnonAccess.equalsIgnoreCase(REDIRECT) || onNoAnnonAccess.equalsIgnoreCase(REDIRECT_TOP)) {
            // redirect to an appropriate servlet
            if (redirectServlet == null || redirectServlet.equals("")) {
                throw new Exception("Missing permissions.redirect.servlet name");
            }
            addCookieAndRedirect(response, request, contentType, redirectServlet);
        } else if (onNoAnnonAccess.equalsIgnoreCase("403")) {
            // send 403 error on no anonymous access
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
        } else if (onNoAnnonAccess.equalsIgnoreCase("noaccesspage")) {
            // onNoAnnonAccess => "noaccesspage". send the user to a page instead of anonymous login
            String onNoAccessPage = param.getLocalStringValue(CBINFO_PERMISSIONS_ONNOACCESS);
            if (onNoAccessPage == null || onNoAccessPage.equals("")) {
                throw new Exception("Missing page for " + CBINFO_PERMISSIONS_ONNOACCESS);
            }
            loginRedirect(contentType, response, onNoAccessPage);
        } else {
            throw new Exception("Error determing action on " + CBINFO_PERMISSIONS_ONNOANONYMOUSACCESS);
        }
    }

    /**
     * Rebuilds the requested URL with its query, e.g. a request to /cbinfo?page=map, and
     * URL-encodes it with UTF-8. It stores the result in the 'afterLoginUrl' cookie and redirects
     * to '/<servlet>?redirectto=<encoded URL>'. For POST only the URL's own query is kept, not the
     * body parameters. Because loginRedirect is used, data requests get an exception, though the
     * cookie has already been added.
     */
    private void addCookieAndRedirect(HttpServletResponse response, HttpServletRequest request, String contentType,
        String redirectServlet) throws Exception, IOException {
        String url = request.getQueryString() != null ? request.getRequestURL().append("?").append(request.getQueryString()).toString()
                : request.getRequestURL().toString();

        url = HttpUtil.UrlEncode(url, "UTF-8");
        Cookie c = new Cookie("afterLoginUrl", url);
        response.addCookie(c);
        loginRedirect(contentType, response, "/" + redirectServlet + "?redirectto=" + url);
    }

    /**
     * Chooses the request's principal from three sources: the one cached in the server session
     * ('get-principal'), the container's logged-in user, and the permission manager's anonymous
     * principal. A container user with the cached name reuses the cache. A different user is
     * rebuilt from the permission manager principal and stored with 'set-principal'. With no
     * container user, a cached anonymous principal is reused; otherwise a new one is fetched over
     * PMConnection and stored. Requests to /cblogout count as having no user.
     */
    private CBInfoPMPrincipalInterface establishPrincipal(SessionFacade jdafSession, HttpServletRequest request,
        CBInfoPubSession ses) throws Exception {
        permissionsDebug("establishPrincipal().start");
        //Try get a CBINFO session and it's principal
        PCollection pCol = internalExecuteRequest(jdafSession, SESSION, "get-principal", getSessionRow(ses));
        CBInfoPMPrincipalInterface cbInfoPrincipal = pCol != null ? new JDafPrincipal(pCol) : null;
        if (cbInfoPrincipal != null) {
            permissionsDebug("cbInfoPrincipal from session " + ses.getSessionId() + ": " + cbInfoPrincipal.getName());
        } else {
        	permissionsDebug("cbInfoPrincipal from session " + ses.getSessionId() + ": null");
        }

        CBInfoPMPrincipalInterface returnPrincipal = null;

        // Get principal. This does not cause an error in case it is null
        PMPrincipal httpPrincipal = (PMPrincipal)request.getUserPrincipal();
        String jSessionId = "<no jsession set>";
        // getSession(false) avoids creating an HTTP session just to log its id.
        if (request.getSession(false) != null) {
            jSessionId = request.getSession(false).getId();
        }
        
        // The container principal was cast to PMPrincipal, so the container's authentication must
        // supply principals of that type; null simply means no logged-in user.
        if (httpPrincipal != null) {
            permissionsDebug("PMPrincipal from request (jSession: " + jSessionId + "): " + httpPrincipal.getName());
        } else {
        	permissionsDebug("PMPrincipal from request (jSession: " + jSessionId + "): null");
        }
        if (request.getRequestURI().equalsIgnoreCase(SLASH_CBLOGOUT)) {
            permissionsDebug("request.getRequestURI ().equalsIgnoreCase (" + SLASH_CBLOGOUT + "). Invalidating sesion");

            // getSession() without an argument creates a session if none exists, then invalidates
            // it. The container principal is dropped so the logout request continues as anonymous.
            request.getSession().invalidate();
            httpPrincipal = null;
        }
        // If we have a principal from the request, use it. Otherwise, we take our anonymous permission from the cbInfoPrincipal, if not null
        // otherwise, we use the anonymous principal
        if (httpPrincipal != null) {
            // Names are compared exactly, so a cached principal is only reused for the same user
            // name; any other logged-in user replaces it.
            if (cbInfoPrincipal != null && cbInfoPrincipal.getName() != null && cbInfoPrincipal.getName().equals(httpPrincipal.getName())) {
                permissionsDebug("httpPrincipal equals cbInfoPrincipal. Setting returnPrincipal = cbInfoPrincipal");

                returnPrincipal = cbInfoPrincipal;
            } else {
                // Create a new principal and cache it in the CBInfo session
                permissionsDebug("httpPrincipal !equals cbInfoPrincipal. Setting returnPrincipal = buildCBInfoPrincipalFromPmPrincipal()");

                returnPrincipal = buildCBInfoPrincipalFromPmPrincipal(jdafSession, httpPrincipal, false);

                permissionsDebug("Saving Principal on CBInfoServerSession");

                PComposite principalPCol = returnPrincipal.toPCol().toPComposite();
                principalPCol.add(getSessionRow(ses));
                internalExecuteRequest(jdafSession, SESSION, "set-principal", principalPCol);
            }
        } else if (cbInfoPrincipal != null && cbInfoPrincipal.isAnonymous()) {
            permissionsDebug("we already have an anonymous user in the CBInfo session. Setting returnPrincipal = cbInfoPrincipal");

            returnPrincipal = cbInfoPrincipal;
        } else {
            permissionsDebug("we don't have an anonymous user in the CBInfo session. Construct an anonymous principal");

            CBInfoParam param = (CBInfoParam)getParameters();
            String systemId = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_SYSTEM_ID);
            String key = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_KEY);
            String pmServiceHost = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE_HOST);
            String pmService = param.getLocalStringValue(CBINFO_PERMISSIONS_MANAGERCONNECT_PM_SERVICE);

            // Fails before any connection is attempted, listing every missing or empty connection
            // setting.
            checkPermissionsConfiguration(systemId, key, pmServiceHost, pmService);

            // Only a single trailing slash is removed, e.g. 'pmhost/' becomes 'pmhost'.
            if (pmServiceHost.endsWith("/")) {
                // Remove the last char. We assume a valid name is passed hence no more /
                pmServiceHost = pmServiceHost.substring(0, pmServiceHost.length() - 1);
            }

            try {
                permissionsDebug("Creating PMConnection with systemid: " + systemId + ", pmservicehost: " +
                    pmServiceHost + ", pmservice: " + pmService);

                // A new connection is made each time this branch builds an anonymous principal;
                // its settings are logged through permissionsDebug first.
                PMConnection pmConnection = new PMConnection(systemId, key, pmServiceHost, pmService);

                permissionsDebug("Calling pmConnection.getAnonymousPrincipal()");

                PMPrincipal pmPrincipal = pmConnection.getAnonymousPrincipal();

                permissionsDebug("Setting returnPrincipal = buildCBInfoPrincipalFromPmPrincipal()");

                returnPrincipal = buildCBInfoPrincipalFromPmPrincipal(jdafSession, pmPrincipal, true);
            } catch (Exception e) {
                // The wrapper keeps the cause and copies its stack trace, so the log points at the
                // failing permission manager call.
                Exception e2 = new Exception(
                        "Error creating the Permission Manager principal (the access list for the user). " + e.getMessage(), e);

                e2.setStackTrace(e.getStackTrace());
                throw e2;
            }
            permissionsDebug("Saving Principal on CBInfoServerSession");

            // The session row is appended to the principal's composite so the 'set-principal'
            // request carries the session id along with the principal.
            PComposite principalPCol = returnPrincipal.toPCol().toPComposite();
            principalPCol.add(getSessionRow(ses));
            internalExecuteRequest(jdafSession, SESSION, "set-principal", principalPCol);
        }
        permissionsDebug("establishPrincipal().returning returnPrincipal: " + returnPrincipal.getName());
        return returnPrincipal;
    }

    /**
     * Each problem is appended with a leading ', ', and substring(2) removes the first separator.
     * A null key and an empty pmService give "'key' is null, 'pmService' is empty". Null and empty
     * are reported separately for each setting.
     */
    private void checkPermissionsConfiguration(String systemId, String key, String pmServiceHost, String pmService) throws Exception {
        if (systemId == null || key == null || pmServiceHost == null || pmService == null
                ||
                // sanity check too
            systemId.isEmpty() || key.isEmpty() || pmServiceHost.isEmpty() || pmService.isEmpty()) {
            StringBuilder sb = new StringBuilder(128);
            if (systemId == null) {
                sb.append(", 'systemId' is null");
            } else if (systemId.isEmpty()) {
                sb.append(", 'systemId' is empty");
            }
            if (key == null) {
                sb.append(", 'key' is null");
            } else if (key.isEmpty()) {
                sb.append(", 'key' is empty");
            }
            if (pmServiceHost == null) {
                sb.append(", 'pmServiceHost' is null");
            } else if (pmServiceHost.isEmpty()) {
                sb.append(", 'pmServiceHost' is empty");
            }
            if (pmService == null) {
                sb.append(", 'pmService' is null");
            } else if (pmService.isEmpty()) {
                sb.append(", 'pmService' is empty");
            }

            String problems = sb.toString().substring(2);
            showMessage("Connection parameters for Permission manager not correctly defined: " + problems);

            throw new Exception("Connection parameters for Permission manager not correctly defined: " + problems);
        }
    }

    /**
     * Used when permissions are disabled. Reuses an anonymous principal cached in the server
     * session; otherwise builds a local one without contacting the permission manager and caches
     * it with 'set-principal'. A cached non-anonymous principal is replaced.
     */
    private CBInfoPMPrincipalInterface establishAnonymousPrincipal(SessionFacade jdafSession, HttpServletRequest request,
        CBInfoPubSession ses) throws Exception {

        CBInfoPMPrincipalInterface returnPrincipal = null;

        PCollection pCol = internalExecuteRequest(jdafSession, SESSION, "get-principal", getSessionRow(ses));
        CBInfoPMPrincipalInterface cbInfoPrincipal = pCol != null ? new JDafPrincipal(pCol) : null;
        if (cbInfoPrincipal != null && cbInfoPrincipal.isAnonymous()) {
            returnPrincipal = cbInfoPrincipal;
        } else {
            returnPrincipal = buildAnonymousCBInfoPrincipal(jdafSession);

            PComposite principalPCol = returnPrincipal.toPCol().toPComposite();
            principalPCol.add(getSessionRow(ses));
            internalExecuteRequest(jdafSession, SESSION, "set-principal", principalPCol);
        }
        return returnPrincipal;
    }

    /**
     * Builds a principal whose permissions are 'profile.<name>' per row of 'get-profiles',
     * 'module.<name>' per registered module, 'module.standard', and 'endpoint.<name>' per
     * datasource endpoint. Unlike buildCBInfoPrincipalFromPmPrincipal, it applies no
     * permission-level filtering. Both ids are fixed to 'anonymous'; the name comes from
     * 'cbinfo.permissions.anonymousprincipalname'.
     */
    private CBInfoPMPrincipalInterface buildAnonymousCBInfoPrincipal(SessionFacade jdafSession) throws Exception {
        String anonymousName = ((CBInfoParam)getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_ANONYMOUSPRINCIPALNAME);

        CBInfoPrincipal cbPrincipal = new CBInfoPrincipal();
        cbPrincipal.setLongId("anonymous");
        cbPrincipal.setShortId("anonymous");
        cbPrincipal.setName(anonymousName);
        cbPrincipal.setAnonymous(true);

        List<String> permissions = new ArrayList<String>();
        // The anonymous principal gets access to all profiles, modules and endpoints

        RowList profiles = internalExecuteRequest(jdafSession, "profile", "get-profiles", new URLParam()).toRowList();
        // Profiles come from the profile handler's 'get-profiles' operation as a row list whose
        // 'name' column forms the permission.
        for (int i = 0; i < profiles.size(); i++) {
            Row profile = profiles.row(i);
            permissions.add("profile." + profile.column(NAME).toString());
        }

        java.util.Vector<Module> Modules = ModuleManager.getInstance().getModules();
        for (int i = 0; i < Modules.size(); i++) {
            Module module = Modules.get(i);
            permissions.add("module." + module.getModuleName());
        }

        // The standard module is always allowed, so standard pages are reachable for anonymous
        permissions.add(MODULE_STANDARD);

        // Add all known endpoints as permissions for anonymous
        DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();

        Iterator it1 = dm.createEndpointIterator();
        // A null iterator from the datasource manager adds no endpoints.
        while (it1 != null && it1.hasNext()) {
            Endpoint endp = (Endpoint)it1.next();
            permissions.add("endpoint." + endp.getName());
        }
        cbPrincipal.addPermissions(permissions);
        return cbPrincipal;
    }

    /**
     * Builds a one-column row named 'session' holding the session id; the session handler's
     * 'get-principal' and 'set-principal' requests receive it as input.
     */
    private Row getSessionRow(CBInfoPubSession ses) {
        ColumnMetadata[] cm = { new ColumnMetadata(SESSIONID, 5) };
        RowMetadata rm = new RowMetadata(SESSION, cm);
        Row sessionRow = rm.createRow();

        sessionRow.column(SESSIONID).set(ses.getSessionId());

        return sessionRow;
    }

    /**
     * Turns a permission manager principal into the local principal type. Its permissions are
     * copied after stripping the configured resource prefix and then 'resources.'. Its attributes
     * are copied, and a 'shortId' attribute overrides the short id. Profiles, modules and
     * endpoints whose permission level grants access by default are added, plus 'module.standard'.
     * When anonymous is true, the id is 'anonymous' and the name comes from configuration,
     * whatever the permission manager principal holds.
     */
    private CBInfoPMPrincipalInterface buildCBInfoPrincipalFromPmPrincipal(SessionFacade jdafSession, PMPrincipal pmPrincipal,
        boolean anonymous) throws Exception {
        permissionsDebug("buildCBInfoPrincipalFromPmPrincipal().start");
        String prefix = "resources.";

        String localprefix = ((CBInfoParam)getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_RESSOURCE_PREFIX);

        // With prefix 'app' configured, localprefix becomes 'app.'; without one, both strip steps
        // use 'resources.'.
        localprefix = StringUtils.isNullOrEmpty(localprefix) ? prefix : localprefix + ".";

        String anonymousName = ((CBInfoParam)getParameters()).getLocalStringValue(CBINFO_PERMISSIONS_ANONYMOUSPRINCIPALNAME);

        CBInfoPrincipal cbPrincipal = new CBInfoPrincipal();
        cbPrincipal.setLongId(pmPrincipal != null && !anonymous ? pmPrincipal.getId() : "anonymous");
        cbPrincipal.setName(pmPrincipal != null && !anonymous ? pmPrincipal.getName() : anonymousName);
        cbPrincipal.setAnonymous(anonymous);

        String shortId = cbPrincipal.getLongId();

        List<String> permissions = new ArrayList<String>();
        if (pmPrincipal != null) {
            // Step 1: get permissions from PM principal
            Iterator pmPermissionsIt = pmPrincipal.getPermissions().iterator();
            while (pmPermissionsIt.hasNext()) {
                // The two strips run in sequence. With localprefix 'app.', the permission
                // 'app.resources.module.map' becomes 'module.map', and 'resources.profile.city'
                // becomes 'profile.city'.
                String s = pmPermissionsIt.next().toString();
                // Check the local prefix first before we check the "resources." prefix
                s = stripPrefix(s, localprefix);
                s = stripPrefix(s, prefix);
                permissions.add(s);
            }
        }
        Map<String, String> pmAttributes = pmPrincipal.getAttributes();
        if (pmAttributes != null) {
            Map<String, String> attributes = new HashMap<String, String>();
            for (Map.Entry<String, String> att : pmAttributes.entrySet()) {

                String attribute = att.getKey();
                String value = att.getValue();

                // The attribute name is matched case-insensitively. Without such an attribute, the
                // short id stays equal to the long id.
                if (attribute.equalsIgnoreCase("shortId")) {
                    shortId = value;
                }

                attributes.put(attribute, value);
            }

            cbPrincipal.addAttributes(attributes);
        }

        // Set after the attributes have been read so the shortId attribute can take effect.
        cbPrincipal.setShortId(shortId);

        // Step 2: get all profiles for which the user has access
        RowList profiles = internalExecuteRequest(jdafSession, "profile", "get-profiles", new URLParam()).toRowList();
        for (int i = 0; i < profiles.size(); i++) {
            Row profile = profiles.row(i);
            String permLevel = profile.column(PERMISSIONLEVEL).toString();
            // A profile with permission level 'public' is always granted, and 'authenticated' only
            // when this principal is not anonymous. Other levels have to come from the permission
            // manager list above.
            if (hasDefaultPermission(cbPrincipal, permLevel)) {
                permissions.add("profile." + profile.column(NAME).toString());
            }
        }

        // Step 3: get all modules for which the user has access
        Vector Modules = ModuleManager.getInstance().getModules();
        for (int i = 0; i < Modules.size(); i++) {
            Module module = (Module)Modules.get(i);
            String permLevel = module.getPermissionLevel();
            if (hasDefaultPermission(cbPrincipal, permLevel)) {
                permissions.add("module." + module.getModuleName());
            }
        }
        // The standard module is an implicit permission
        permissions.add("module.standard");

        // Step 4: add all endpoints for which the user has access
        DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();

        Iterator it1 = dm.createEndpointIterator();
        while (it1 != null && it1.hasNext()) {
            Endpoint endp = (Endpoint)it1.next();
            String permLevel = dm.getEndpointPermissionLevel(endp.getName());

            if (hasDefaultPermission(cbPrincipal, permLevel)) {
                permissions.add("endpoint." + endp.getName());
            }
        }

        cbPrincipal.addPermissions(permissions);

        // The original SAML assertion is attached only for non-anonymous principals that carry the
        // 'samlAssertion.original' attribute.
        if (pmPrincipal != null && !pmPrincipal.isAnonymous() && pmPrincipal.getAttributes().containsKey("samlAssertion.original")) {
            cbPrincipal.addSamlToken(pmPrincipal.getAttribute("samlAssertion.original"));
        }
        permissionsDebug("buildCBInfoPrincipalFromPmPrincipal().returning " + cbPrincipal.getName());
        return cbPrincipal;
    }

    /**
     * Removes the prefix case-insensitively: 'Resources.module.x' with prefix 'resources.' gives
     * 'module.x'. Strings without the prefix are returned unchanged.
     */
    private String stripPrefix(String str, String prefix) {
        if (str.toLowerCase().startsWith(prefix.toLowerCase())) {
            return str.substring(prefix.length());
        } else {
            return str;
        }
    }

    /**
     * Decides whether a resource's permission level grants access without an explicit permission.
     * A null level or principal grants it, 'public' grants it to everyone, and 'authenticated'
     * only to non-anonymous principals. Any other level, such as 'restricted', grants nothing.
     * Surrounding blanks are ignored, so ' Public ' counts as public.
     */
    private boolean hasDefaultPermission(CBInfoPrincipal cbPrincipal, String permLevel) {
        if (permLevel == null || cbPrincipal == null) {
            return true;
        }

        permLevel = permLevel.trim();
        return permLevel.equalsIgnoreCase("public") || (permLevel.equalsIgnoreCase("authenticated") && !cbPrincipal.isAnonymous());
    }

    /**
     * Sends all current parameters to the session handler's 'set-urlparameters'. Returns a new
     * URLParam filled from the row the handler answers, with keys translated to lower case; the
     * caller replaces its own parameters with this result.
     */
    private URLParam saveInputParameters(SessionFacade jdafSession, URLParam inputParameters) throws Exception {
        Row r = (internalExecuteRequest(jdafSession, SESSION, "set-urlparameters", inputParameters)).toRow();

        inputParameters = new URLParam();
        inputParameters.setKeyTranslation(Param.KEYS_LOWERCASE);
        inputParameters.setFrom(r);

        return inputParameters;
    }

    /**
     * Returns false and does nothing when a non-empty session id parameter is present. Otherwise
     * it creates a server session from the parameters, stores its id under the session id
     * parameter and returns true. doGetOrPost uses that true value to delete the session
     * afterwards for transient pages.
     */
    private boolean createSessionId(SessionFacade jdafSession, URLParam inputParameters) throws Exception {
        // If sessionid is present, do not autocreate a session
        if (inputParameters.exists(getSessionIdParam()) && !inputParameters.getString(getSessionIdParam()).equals("")) {
            return false;
        }
        // Create session
        CBInfoServerSession ses = new CBInfoServerSession(inputParameters.toRow());
        // The id is taken from the session the session manager returns, not from the object built
        // from the parameters.
        ses = CBInfoSessionManager.getInstance().createSession(ses, false);

        inputParameters.set(getSessionIdParam(), ses.getSessionId());
        return true;
    }

    /**
     * Runs the page's handlers and writes their output in the form the content type asks for. A
     * stylesheet, if the page selects one for these parameters, takes precedence. Otherwise
     * text/xml, application/json, GeoJSON and image types are rendered directly, and any other
     * type writes nothing here. The response is reset before writing, discarding earlier unflushed
     * output. Returns the handler output for statistics and cleanup.
     */
    private PCollection callHandlersAndTransformOutput(SessionFacade jdafSession, HttpServletResponse response,
        URLParam inputParameters, PageMapper pageMapper, PCollection pCol, Page page, String contentType)
        throws Exception, PageException, IOException {
        try {
            // A single request is used only for non-composite pages while
            // 'cbinfo.output.allwayspcomposite' is off. Otherwise even a one-handler page runs as
            // a composite request whose output is named 'result'.
            if (!page.isComposite() && !jdafSession.getParams().getLocalBooleanValue("cbinfo.output.allwayspcomposite")) {
                pCol = executeRequest(jdafSession, page, inputParameters);
            }
            // Use CompositeRequest to also allow single handlers
            else {
                pCol = executeCompositeRequest(jdafSession, page, inputParameters);
                // Checked after the requests have already run, so their effects happen before this
                // exception.
                if (page.hasFile()) {
                    throw new Exception("This version cannot execute composite request with file");
                }
            }
        } catch (InvalidSessionException ise) {
            // Invalid sessions are logged as info, not as errors
            logger.info(ise);
            throw ise;
        } catch (Exception e) {
            // Other failures are logged here and propagated; doGetOrPost's catch then counts them.
            logger.error(e);
            throw e;
        } 

        // check if a pp has been defined - if so run it
        PostProcessPage ppp = page.getPostProcessPage();
        // A post-processing step may replace the output. When it modifies parameters, its
        // parameters are copied in with keys kept as given rather than lower-cased.
        if (ppp != null) {
            pCol = ppp.postProcess(this, pCol, inputParameters.toRow());

            if (ppp.modifiesParameters()) {
                inputParameters.setKeyTranslation(Param.KEYS_AS_IS);
                inputParameters.setFrom(ppp.getParameters());
            }
        }

        // Add Application parameters to the inputParameters
        CBInfoParam localParam = (CBInfoParam)getParameters();
        // Every application parameter name is copied into the request parameters with its
        // configured value, replacing a request parameter of the same name. Stylesheet selection
        // and the transformation therefore see configuration values.
        Vector<String> names = CBInfoParam.getNames();
        for (int i = 0; names != null && i < names.size(); i++) {
            String name = names.get(i);
            inputParameters.set(name, localParam.getLocalStringValue(name));
        }

        // The stylesheet may depend on the parameters, including the configuration values just
        // added; null means the output is written without XSL.
        String stylesheet = page.getXslFile(inputParameters.toRow());

        // There is a stylesheet
        // - so transform the document accordingly
        if (stylesheet != null) {
            // Row count decides between memory and streaming. With a threshold of 1000, 999 rows
            // are serialised to an XML string first, while 1000 or more are streamed to the
            // transformer.
            Count count = new Count();
            count.execute(pCol);

            resetHttpResponse(response, contentType);

            if (count.getRowCount() < getParameters().getLocalLongValue("cbinfo.xsl.transform.memory.threshold")) {
                // Small size => use memory
                StringBuilder s = getXmlString(page, pCol, contentType);

                // A null XML string is replaced by an empty one so the transformer still runs.
                if (s == null) {
                    s = new StringBuilder("");
                }
                pageMapper.getTransformedPage(s, page, response, inputParameters, contentType);
                s = null;
            } else {
                // Large size => use stream
                pageMapper.getTransformedPage(pCol, page, response, inputParameters);
            }
        } else
            // Text/XML page  
            if (contentType.startsWith("text/xml")) {
                // => build XML output directly
                resetHttpResponse(response, contentType);

                StringBuilder s = getXmlString(page, pCol, contentType);
                // A null XML string writes no body; the headers set by resetHttpResponse remain.
                if (s != null) {
                    writeToResponse(response, s, contentType);
                    s = null;
                }
            }
            // Text/JSON page
            else if (contentType.startsWith("application/json")) {
                // Build JSON output directly
                resetHttpResponse(response, contentType);

                // The page's jsontypes default applies only when the request did not set jsontypes
                // itself.
                if (!inputParameters.exists(JSONTYPES)) {
                    inputParameters.set(JSONTYPES, page.isJsonTypes());
                }
                StringBuilder s = getJSonString(inputParameters, pCol);

                if (s != null) {
                    writeToResponse(response, s, contentType);
                    s = null;
                }
            }
            // Text/GeoJSON page
            else if (contentType.startsWith("application/vnd.geo+json")) {
                // Build JSON output directly
                resetHttpResponse(response, contentType);

                StringBuilder s = getGeoJSonString(inputParameters, pCol);

                if (s != null) {
                    writeToResponse(response, s, contentType);
                    s = null;
                }
            }
            // binary
            else if (contentType.startsWith(IMAGE_SLASH) || contentType.equals(IMAGE_AUTODETECT)) {
                // Return an image from the output
                Row r = getImageRow(pCol);

                // With 'image-autodetect', the row's 'imagetype' column supplies the type when
                // MIMETypes accepts it. Otherwise the literal 'image-autodetect' stays as the
                // content type.
                if (contentType.equals(IMAGE_AUTODETECT)) {
                    // Attempt to automatically detect the image type
                    String newContentType = r.column("imagetype").toString();
                    if (MIMETypes.isValid(newContentType)) {
                        contentType = newContentType;
                    }
                }
                resetHttpResponse(response, contentType);
                OutputStream os = response.getOutputStream();
                // A null image column leaves the body empty, with the headers already set.
                byte b[] = r.column("image").toBytes();
                if (b != null) {
                    os.write(b);
                }
            }
        return pCol;
    }

    /**
     * Discards headers and buffered output written so far, then re-adds the no-cache headers with
     * the final content type. Once the response is committed, nothing is reset and the content
     * type is not changed; a reset failure is only logged.
     */
    private void resetHttpResponse(HttpServletResponse response, String contentType) {
        // In case somebody has already written to the response, reset it
        if (!response.isCommitted()) {
            try {
                response.reset();
                addHttpHeader(response, contentType);
            } catch (Exception e) {
                logger.warn("Error when resetting the HttpServletResponse", e);
            }
        }
    }

    /**
     * Without a charset in the content type, the text goes through the response writer with
     * println, which appends a line separator. With a charset, the text is encoded to bytes in
     * exactly that charset and written to the output stream.
     */
    private void writeToResponse(HttpServletResponse response, StringBuilder data, String contentType) throws IOException {
    	String charset = getCharsetFromContenttype(contentType);
        if (charset == null) {
            response.getWriter().println(data);
        } else {
            response.getOutputStream().write(data.toString().getBytes(charset));
        }
    }


    /**
     * Returns everything after 'charset=', which is 8 characters long and found
     * case-insensitively. 'text/xml; charset=UTF-8' gives 'UTF-8'; the result is null when the
     * type is null or has no charset.
     */
    private String getCharsetFromContenttype(String contentType) {
    	String charset = null;
        if (contentType != null) {
            int pos = contentType.toLowerCase().indexOf(CHARSET + "=");
            if (pos >= 0) {
            	charset = contentType.substring(pos+8);
            }
        }
		return charset;
    }

    /**
     * Exposes each cookie as a parameter named 'cookie.' plus the cookie name, so a cookie lang=de
     * becomes cookie.lang=de. Later cookies with the same name overwrite earlier ones, and a
     * request without cookies adds nothing. doGetOrPost calls this after page validation, so the
     * validation rule cannot see cookies.
     */
    private void addCookiesToInput(HttpServletRequest request, URLParam inputParameters) {
        // Add cookies to inputParameters
        Cookie[] cookies = request.getCookies();
        for (int i = 0; (cookies != null) && (i < cookies.length); i++) {
            String cookieName = COOKIE_DOT + cookies[i].getName();
            String cookieValue = cookies[i].getValue();
            inputParameters.set(cookieName, cookieValue);
        }
    }

    /**
     * Requires the session id parameter to exist, then asks the session facade to validate it. An
     * expired session is reported before an invalid one, both as InvalidSessionException.
     */
    private CBInfoPubSession validateSessionId(SessionFacade jdafSession, URLParam inputParameters)
        throws InvalidSessionException, Exception {
        if (!inputParameters.exist(getSessionIdParam())) {
            throw new InvalidSessionException("Sessionid parameter not present");
        }

        // Validate the sessionid - call server to valide sessionid
        CBInfoPubSession ses = CBInfoSessionFacade.validateSession(jdafSession, inputParameters.getString(getSessionIdParam()));

        if (ses.isExpired()) {
            throw new InvalidSessionException("Sessionid " + ses.getSessionId() + " has expired");
        }

        if (ses.isInvalid()) {
            throw new InvalidSessionException("Sessionid " + ses.getSessionId() + " is not valid");
        }
        return ses;
    }

    /**
     * Picks the default page by asking the profile handler's 'get-profile' for the given profile.
     * Its 'defaultpage' column is used when it exists and is neither null nor empty; otherwise the
     * page mapper's default page is used, and with neither the request fails. The result is
     * written into the page parameter, not returned.
     */
    private void getDefaultPage(SessionFacade jdafSession, URLParam inputParameters, PageMapper pageMapper, String profile)
        throws Exception {
        URLParam up = new URLParam();
        up.set(PROFILE, profile);
        Row r = (internalExecuteRequest(jdafSession, PROFILE, "get-profile", up)).toRow();
        if (r.columnExists("defaultpage") && !r.column("defaultpage").isNull() && !r.column("defaultpage").toString().equals("")) {
            // Use configured profile default page
            inputParameters.set(PAGEPARAM, r.column("defaultpage").toString());
        } else {
            // Fall back to the default page of the page mapper
            if (pageMapper.hasDefaultPage()) {
                inputParameters.set(PAGEPARAM, pageMapper.getDefaultPage());
            } else {
                // => show error
                throw new Exception("Page parameter not present");
            }
        }
    }

    // ========================================
    // IMAGES (in CBInfo .config handlers)
    // ========================================
    private Row getImageRow(PCollection pCol) {
        // The image must be either the output row itself or, in a composite output, the entry
        // named 'map.get-map-raw'; the caller reads its 'image' and 'imagetype' columns.
        if (pCol.isRow()) {
            return pCol.toRow();
        }
        PComposite pComp = pCol.toPComposite();
        return pComp.get("map.get-map-raw").toRow();
    }

    // ========================================
    // PROFILE (in CBInfo .config handlers)
    // ========================================
    private void prepareProfile(SessionFacade jdafSession, String profileName, URLParam inputParameters) throws Exception {
        GlobalRessources.getInstance().getProfileManager().getProfile(profileName);
    }

    /**
     * Overload that sends the parameters as a single row.
     */
    private PCollection internalExecuteRequest(SessionFacade jdafSession, String handler, String operation, URLParam inputParameters)
        throws Exception {
        return internalExecuteRequest(jdafSession, handler, operation, inputParameters.toRow());
    }

    /**
     * Runs one handler operation outside any page and returns the raw output collection. It is
     * used for session principals, profile lookups and parameter persistence.
     */
    private PCollection internalExecuteRequest(SessionFacade jdafSession, String handler, String operation, PCollection input)
        throws Exception {
        SimpleRequest req = jdafSession.prepareRequest(handler, operation);
        req.setInput(input);
        return jdafSession.executeRequest(req).getOutput();
    }

    /**
     * Executes the page's own handler and operation. Parameters from the first handler
     * specification are applied to a copy, so the caller's parameters stay unchanged. Output
     * suppression is decided from the current parameters, and 'cbinfo.output.userequestname' names
     * the output 'handler.operation', e.g. 'map.get-map'.
     */
    private PCollection executeRequest(SessionFacade jdafSession, Page page, URLParam inputParameters) throws Exception {
        String handler = page.getHandler();
        String operation = page.getOperation();

        // Call handler/operation
        SimpleRequest req = jdafSession.prepareRequest(handler, operation);
        req.setSuppressOutput(page.isSuppressOutput(inputParameters.toRow()));
        HandlerSpecification handlerSpec = page.getFirstHandlerSpecifications();
        PageParams handlerParams = handlerSpec.getHandlerParams();

        // Add handlerparameters for set-* operations
        if (handlerParams != null) {
            URLParam p = new URLParam(inputParameters.toRow());
            handlerParams.modifyURLParam(p);
            req.setInput(p.toRow());
        } else {
            req.setInput(inputParameters.toRow());
        }

        if (jdafSession.getParams().getLocalBooleanValue("cbinfo.output.userequestname")) {
            req.setOverrideOutputName(handler + "." + operation);
        }
        return jdafSession.executeRequest(req).getOutput();
    }

    /**
     * Bundles one request per handler specification whose condition holds into a single composite
     * request, using the page's parameter passing semantics, and names the output 'result'. Each
     * request gets its own parameters, adjusted by its handler parameters, plus optional input and
     * output transformations and an output name.
     */
    private PCollection executeCompositeRequest(SessionFacade jdafSession, Page page, URLParam inputParameters) throws Exception {
        Row inputParametersRow = null;
        if (inputParameters != null) {
            inputParametersRow = inputParameters.toRow();
        }

        CompositeRequest compReq = new CompositeRequest(page.getParameterPassingSemantics());
        compReq.setName(COMPOSITE);

        // Conditions are evaluated against the input parameters first, then the CBInfo parameters
        ValueInterface conditionValues = new ParamAdapter(GlobalRessources.getInstance().getCBInfoParam());
        if (inputParametersRow != null) {
            conditionValues = new CascadingAdapter(new RowAdapter(inputParametersRow), conditionValues);
        }

        // Set up multiple HandlerSpecifications and call multiple handlers in a composite PRequest
        PCollection result = null;
        for (Iterator handlerSpecs = page.getHandlerSpecifications(); handlerSpecs.hasNext();) {
            // A SimpleRequest can have only one input and one output in JDAF
            HandlerSpecification hs = (HandlerSpecification)handlerSpecs.next();
            Predicate condition = hs.getCondition();
            if (condition != null) {
                // A false condition drops only that handler; the remaining specifications are
                // still added.
                if (!condition.evaluate(conditionValues)) {
                    // The condition evaluated to a value different than true and we do not execute the handler
                    continue;
                }
            }

            String handler = hs.getHandler();
            String operation = hs.getOperation();
            String inputTransformationSpecification = hs.getInputTransformationSpecification();
            String outputTransformationSpecification = hs.getOutputTransformationSpecification();

            PageParams handlerParams = hs.getHandlerParams();

            // Call handler/operation, and add to composite request
            SimpleRequest req = jdafSession.prepareRequest(handler, operation);
            req.setSuppressOutput(hs.isSuppressOutput(inputParametersRow));
            if (hs.getOutputName() != null && !hs.getOutputName().equals("")) {
                req.setOverrideOutputName(hs.getOutputName());
            }

            // Empty transformation specifications are left unset on the request.
            if (!inputTransformationSpecification.equals("")) {
                req.setInputTransformationSpecification(inputTransformationSpecification);
            }

            if (!outputTransformationSpecification.equals("")) {
                req.setOutputTransformationSpecification(outputTransformationSpecification);
            }

            // Applied after the specification's own output name, so with
            // 'cbinfo.output.userequestname' on, 'handler.operation' wins over a configured output
            // name.
            if (jdafSession.getParams().getLocalBooleanValue("cbinfo.output.userequestname")) {
                req.setOverrideOutputName(handler + "." + operation);
            }

            // Add handlerparameters for set-* operations
            if (handlerParams != null) {
                // Each specification with handler parameters gets its own copy built from the same
                // parameter row, so one handler's changes do not reach another handler's input.
                URLParam p = new URLParam(inputParametersRow);
                handlerParams.modifyURLParam(p);
                req.setInput(p.toRow());
            } else {
                req.setInput(inputParameters.toRow());
            }
            compReq.add(req);
        }

        // All collected requests run in one call, and the combined output is renamed 'result'
        // regardless of the request name 'composite'.
        result = jdafSession.executeRequest(compReq).getOutput();
        result.setName(RESULT);

        return result;
    }

    // ========================================
    // TEMP DIR (in CBInfo .config)
    // ========================================
    private void checkAndDeleteInTempDir(CBInfoParam param) {
        // Deletes old files from the image directory at most once per
        // 'cbinfo.imagepath.autodelete.freq' seconds, or on the next request when the last run
        // left files. With freq 600 and the last run at second 1000, a request at 1500 skips and
        // one at 1601 cleans. Exceptions are logged and not passed to the page request.
        if (param == null) {
            return;
        }

        try {
            // Delete all files in the temp dir older than a fixed age but not more often than freq
            boolean autodelete = param.getLocalBooleanValue("cbinfo.imagepath.autodelete");
            long freq = param.getLocalLongValue("cbinfo.imagepath.autodelete.freq");
            long now = System.currentTimeMillis() / 1000;
            if (autodelete && ((now - lastTempDirDeleteTimestamp > freq) || remainingFiles)) {
                // The timestamp is stored before deleting, so even a cleanup that throws waits a
                // full freq interval before the next attempt, unless remainingFiles is still set
                // from an earlier run.
                lastTempDirDeleteTimestamp = now;

                // Debug messages
                boolean localDebug = param.getLocalBooleanValue("jdaf.verbose");

                long age = param.getLocalLongValue("cbinfo.imagepath.autodelete.age");
                long max = param.getLocalLongValue("cbinfo.imagepath.autodelete.max");
                String tempDir = param.getLocalStringValue("cbinfo.imagepath.dir");

                // Only files matching this filter are deleted
                String regExpr = param.getLocalStringValue("cbinfo.imagepath.autodelete.filter");

                TempDir dir = new TempDir(tempDir);
                // The configured maximum is narrowed to int for TempDir.
                dir.setMaxDeletes((int)max);
                dir.setVerbose(localDebug);

                int count = dir.deleteOlderThan(age, regExpr);
                remainingFiles = dir.hasRemainingTempFiles();

                showMessage(count + " files " + Pluralize.plural_have(count) + " been deleted from '" +
                    tempDir + "'");
            }
        } catch (Exception e) {
            logger.error(e);
        }
    }


    /**
     * Whether every request must carry a valid session id ('cbinfo.ses.checkid').
     */
    private boolean doCheckSessionId() {
        return getParameters().getLocalBooleanValue("cbinfo.ses.checkid");
    }

    /**
     * True when 'cbinfo.ses.autodelete.agetype' equals 'lastused' ignoring case; a missing value
     * gives false.
     */
    private boolean timestampIsLastUsed() {
        String type = getParameters().getLocalStringValue("cbinfo.ses.autodelete.agetype");
        return type != null && type.equalsIgnoreCase(LASTUSED);
    }

    private boolean doAutocreateSessionId() {
        return getParameters().getLocalBooleanValue("cbinfo.ses.autocreate");
    }

    private PageMapper getPageMapper() throws Exception {
        return GlobalRessources.getInstance().getPageMapper();
    }

    private StringBuilder getXmlString(Page page, PCollection pCol, String contentType) throws Exception {
        return getXmlString(page, pCol, contentType, false);
    }

    /**
     * Serialises the output to XML in memory using the content type's charset, or UTF-8 when there
     * is none. Null columns are kept, and row metadata and datatypes are included only when the
     * page returns metadata. Nulls are written as 'cbinfo.output.nullvalue'. The three-argument
     * overload passes nameAsElement as false.
     */
    private StringBuilder getXmlString(Page page, PCollection pCol, String contentType, boolean nameAsElement) throws Exception {
        XmlBuilder xmlBuilder = new XmlBuilder();

        String charset = getCharsetFromContenttype(contentType);
        if (charset == null) {
            xmlBuilder.setEncoding("UTF-8");
        } else {
        	xmlBuilder.setEncoding(charset);
        }
        xmlBuilder.setHeader(true, false, "");

        // Column metadata is the same for nulls as for nonnulls; row metadata is kept per page
        xmlBuilder.setSuppressNullColumns(false);

        xmlBuilder.setSuppressRowMetadata(!page.isReturnMetadata());
        xmlBuilder.setSuppressDatatypes(!page.isReturnMetadata());
        xmlBuilder.setNameAsElement(nameAsElement);
        xmlBuilder.setNullValue(getParameters().getLocalStringValue("cbinfo.output.nullvalue"));

        // Use a StringBuilder here instead of PrintWriter to speed up further
        // encoding of the page
        StringBuilder xmlString = xmlBuilder.buildPCollectionSB(pCol);
        return xmlString;
    }

    /**
     * Writes the output as JSON into a string buffer. 'pcolid=false' suppresses collection ids and
     * 'jsontypes=true' turns on typed output; when these parameters are absent, ids are kept and
     * types are off. With a callback 'cb', the result is 'cb(' followed by the JSON and ');'.
     */
    private StringBuilder getJSonString(URLParam inputParameters, PCollection pCol) throws Exception {
        StringBuilderWriter writer = new StringBuilderWriter();
        try {
            JSONBuilder2 jsonBuilder = new JSONBuilder2();

            // SuppressPcolid
            boolean suppressPcolid = inputParameters.exists(PCOLID) ? StringUtil.isFalse(inputParameters.getString(PCOLID)) : false;
            jsonBuilder.setSuppressPcolid(suppressPcolid);

            // jsonTypes
            boolean jsonTypes = inputParameters.exists(JSONTYPES) ? StringUtil.isTrue(inputParameters.getString(JSONTYPES)) : false;
            jsonBuilder.setJsonTypes(jsonTypes);

            // Use callback function with name json.callback unless the legacy jsoncallback is set.
            String callback = getJsonCallback(inputParameters);
            if (callback != null) {
                writer.write(callback + "(");
                jsonBuilder.writePCollection(pCol, writer);
                writer.write(");");
                } else {
                jsonBuilder.writePCollection(pCol, writer);
                }
            StringBuilder buf = writer.getBuffer();
            return buf;
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Reduces the output to a row list before building a GeoJSON FeatureCollection. A composite
     * must hold exactly one entry, which is unwrapped. A row list is used as is, a single row
     * becomes a one-row list, and a geometry column becomes one row with a single 'shape_wkt'
     * column; anything else fails. The srs passed to the builder is 'cbinfo.data.srs', and a null
     * output returns null, so nothing is written.
     */
    private StringBuilder getGeoJSonString(URLParam inputParameters, PCollection pCol) throws Exception {
        RowList rl = null;

        if (pCol != null) {
            PCollection pc = pCol;

            // Try to retrieve a "rowlist" PCollection - this is our one and only requirement :-)
            if (pc.isPComposite()) {
                if (pc.toPComposite().size() == 1) {
                    pc = pc.toPComposite().get(0);
                } else {
                    throw new Exception("Output can not be returned as a GeoJSON FeatureCollection");
                }
            }

            if (pc.isRowList()) {
                rl = pc.toRowList();
            } else if (pc.isRow()) {
                rl = pc.toRow().getMetadata().createRowList();
                rl.add(pc.toRow());
            } else if (pc.isColumn() && pc.toColumn().isGeometry()) {
                RowMetadata rm = new RowMetadata(0);
                rm.add(new ColumnMetadata("shape_wkt", 9));
                rl = rm.createRowList();
                rl.createRow().setColumn(0, pc.toColumn());
            }
            // ... otherwise we have a no-go ...
            else {
                throw new Exception("Output can not be returned as a GeoJSON FeatureCollection");
            }

            // Use callback function with name json.callback unless the legacy jsoncallback is set.
            String callback = getJsonCallback(inputParameters);

            String epsgCode = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.data.srs");

            StringBuilder s = new StringBuilder();
            if (callback != null) {
                s.append(callback + "(");
                s.append(GeoJSONBuilder.buildFeatureCollection(rl, epsgCode));
                s.append(");");
            } else {
                s.append(GeoJSONBuilder.buildFeatureCollection(rl, epsgCode));
            }

            return s;
        }
        return null;
    }

    /**
     * 'json.callback' takes precedence over 'jsoncallback' when both are sent. The value must
     * match JSON_CALLBACK_PATTERN entirely, so 'cb' or 'app.cb' is accepted and 'cb();x' is
     * rejected. Null means the output is not wrapped.
     */
    private String getJsonCallback(URLParam inputParameters) throws Exception {
        String callback = inputParameters.exists(JSON_CALLBACK) ? inputParameters.getString(JSON_CALLBACK) :
                (inputParameters.exists(JSONCALLBACK) ? inputParameters.getString(JSONCALLBACK) : null);
        if (callback != null && !JSON_CALLBACK_PATTERN.matcher(callback).matches()) {
            throw new Exception("Invalid JSON callback function name");
        }
        return callback;
    }

    /**
     * Reads 'cbinfo.permissions.debug' from the shared CBInfoParam instance on every call, so
     * permission trace messages are logged at debug level only while that flag is on.
     */
    private void permissionsDebug(String msg) {
        if (CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.permissions.debug")) {
            logger.debug(msg);
        }
    }

    public static void main(String[] args) {
        try {
            new CBInfoServlet();
            PrintWriter writer = new PrintWriter(System.out);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
