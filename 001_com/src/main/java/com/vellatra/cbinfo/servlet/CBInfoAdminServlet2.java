/*
 * Serves the administration console as an HTTP servlet: GET requests resolve a "command" parameter
 * through a command map to a WebRequestHandler and print its HTML inside a shared header, top bar
 * and tab menu, while POST requests dispatch a "target" parameter through a separate map that
 * holds the login form, the password hasher and the parameter encrypter. init builds the role,
 * command and tab tables once, then ORs each tab's command privilege bits so menus can be filtered
 * per role. A login lives in two cookies: one carries a semicolon-separated ticket string (realm,
 * remote address, login, login time, last activity time), the other a CryptoTicket value generated
 * from that string, and every checked request verifies, times out and reissues both. Per-request
 * state (role, web path, query context, login) sits in thread-locals that doGet and doPost reset
 * or set before handlers and the rendering methods read it.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AVP;
import com.vellatra.cbinfo.servlet.adminservlet.AccessLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.CaselessMap;
import com.vellatra.cbinfo.servlet.adminservlet.ClearLogsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.CommandButton;
import com.vellatra.cbinfo.servlet.adminservlet.CookieEncoder;
import com.vellatra.cbinfo.servlet.adminservlet.CryptoTicket;
import com.vellatra.cbinfo.servlet.adminservlet.DatasourceHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DatasourcesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DecryptHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DirectoryListingByDateHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DirectoryListingHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DocCacheHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DownloadListingHandler;
import com.vellatra.cbinfo.servlet.adminservlet.DownloadSiteHandler;
import com.vellatra.cbinfo.servlet.adminservlet.EndpointHandler;
import com.vellatra.cbinfo.servlet.adminservlet.EndpointsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.EnvironmentHandler;
import com.vellatra.cbinfo.servlet.adminservlet.HelpHandler;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.servlet.adminservlet.HttpRequestsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.InstallationLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.MapserverDebugLogsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.MapserverLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ModulesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PCollectionHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PCollectionsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PageStatHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PageStatsResetHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ParamEncrypterHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ParametersHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PasswordHasher;
import com.vellatra.cbinfo.servlet.adminservlet.PasswordHasherHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ProfileHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ProfilesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.QueryStringEncoder;
import com.vellatra.cbinfo.servlet.adminservlet.ReadDatasourceHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ReloadConfigHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RemoveExpiredSessionsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RequestLogFilterHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RequestLogListingHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RequestStatsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RoleDefinition;
import com.vellatra.cbinfo.servlet.adminservlet.SFSConfigHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SFSLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SFSStatusHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SessionCommandHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SessionsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ShowSpatialMapLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SiteLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SortedTableHandler;
import com.vellatra.cbinfo.servlet.adminservlet.StatusHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TextRequestHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TextsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TimeString;
import com.vellatra.cbinfo.servlet.adminservlet.TomcatConfHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TomcatLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TopLevelButton;
import com.vellatra.cbinfo.servlet.adminservlet.UnsortedTableHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheClearHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheDeleteHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheShowHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSStatsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WebCommand;
import com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler;
import com.vellatra.cbinfo.servlet.adminservlet.XPathsHandler;
import com.vellatra.cbinfo.servlet.adminservlet._LoadTimesHandler;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.session.client.SessionPool;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The SpatialMap Admin Servlet.<p/>
 * 
 * Supports password protected logins.<p/>
 */
public class CBInfoAdminServlet2 extends HttpServlet
{

	private static final long	  serialVersionUID	= 1L;

	/**
	 * Single logger shared by every instance, used through dolog, which is static so the static
	 * redirect helpers and inner handlers can log as well.
	 */
	private static final JdafLogger logger = new JdafLogger(CBInfoAdminServlet2.class, "AdminConsole");
	
	/* contents type */
	private static final String CONTENT_TYPE = "text/html; charset=\"utf-8\"";

	/* realm for this login session */
	private static final String REALM = "AdminServlet2";
	
	/* minimum sizes of passwords (needs to be long enough) */
	public  static final int 	MINPASSLEN_PLAIN = 5;
	public  static final int 	MINPASSLEN_HASHED = 5;

	/* cookie names */
	private static final String S_cbinfo_admin_logindata		= "cbinfo.admin.logindata";
	/**
	 * The two cookies form a pair: logindata holds the encoded ticket string and ticket holds the
	 * encoded CryptoTicket output for that same string. checkLoginCredentials regenerates the
	 * second from the first and rejects the request when they differ.
	 */
	private static final String S_cbinfo_admin_ticket			= "cbinfo.admin.ticket";

	/* Log out */
	public static final String WEBCMD_LOGOUT = "logout";
	
	/* List of the webcommands */
	public static final String WEBCMD_INVALIDATELOGINS	 		= "invalidatelogins";
	/**
	 * These names serve as keys into cmdmap or postmap and as the command values of buttons, so a
	 * key and a button that should meet must use the same string.
	 */
	public static final String WEBCMD_HELP			 			= "help";
	public static final String WEBCMD_SESSIONSALL				= "sessionsall";
	public static final String WEBCMD_SESSIONSNONEXPIRED 		= "sessionsnonexpired";
	public static final String WEBCMD_SESSIONSMARKED			= "sessionsmarked";
	public static final String WEBCMD_SESSIONSACTIVE			= "sessionsactive";
	public static final String WEBCMD_SHOWSPATIALMAPLOGERRORS	= "showspatialmaplogerrors";
	public static final String WEBCMD_PASSWORDHASHER	 		= "passwordhasher";
	public static final String WEBCMD_PASSWORDHASHERNOLOGIN		= "passwordhashernologin";
	public static final String WEBCMD_PARAMENCRYPTER	 		= "paramencrypter";
	public static final String WEBCMD_DECRYPT			 		= "decrypt";
	public static final String WEBCMD_TOMCATMANAGER				= "tomcatmanager";
	public static final String WEBCMD_PERMISSIONMANAGER			= "permissionmanager";


	/* The default time out values for logins */
	private static final long HARDTIMEOUT_MILLIS			= 28800000L;	/* 8 hours */
	/**
	 * The hard limit is measured from the login time stored in the ticket, and the soft limit from
	 * the last activity time, which every accepted request refreshes. readParams may overwrite
	 * both.
	 */
	private static final long SOFTTIMEOUT_MILLIS			= 7200000L;		/* 2 hours */

	/* jQuery scripts and style sheets */
	private static final String JQUERYSRC			= "/js/standard/jquery/jquery.min.js";
	private static final String JQUERYSRC_UI		= "/js/standard/jquery/jquery-ui.min.js";
	private static final String JQUERYSRC_COOKIE	= "/js/standard/jquery/jquery.cookie.js";
	private static final String JQUERYSRC_UI_CSS	= "/css/standard/jquery/jquery-ui-1.8.14.custom.css";
	private static final String BUTTONS_CSS			= "/css/standard/admin/buttons.css";
	private static final String IE7_CSS				= "/css/standard/admin/ie7.css";

	/**
	 * Per-instance copies of the defaults; readParams replaces them only when the matching
	 * configuration parameter exists.
	 */
	private long hardtimeout_millis		= HARDTIMEOUT_MILLIS;
	private long softtimeout_millis		= SOFTTIMEOUT_MILLIS;

	/* override password check (if false, passwords are forced to be set) */
	private boolean nopasswordrequired	= false;

	/* global resources and the ticket generator */
	private GlobalRessources gres;
	/**
	 * Created once in init before any request is served. The same instance both issues tickets in
	 * LoginPostHandler and re-derives them in checkLoginCredentials, so both sides must use it.
	 */
	private CryptoTicket cryptoticket;

	/* dummy nopass role */
	private RoleDefinition nopassrole;

	/* the role corresponding to the login privileges (set on login) */
	private RoleDefinition loginrole;

	/* the login role of the request handled by the current thread */
	private final ThreadLocal<RoleDefinition> requestrole = new ThreadLocal<RoleDefinition>();


	/* map of the supported web commands */
	private CaselessMap<WebCommand> cmdmap = new CaselessMap<WebCommand>();

	/* map of supported httpposts */
	private CaselessMap<WebCommand> postmap = new CaselessMap<WebCommand>();

	/* map of defined roles */
	private CaselessMap<RoleDefinition> rolemap = new CaselessMap<RoleDefinition>();

	/* toplevel menu items */
	private ArrayList<TopLevelButton>	toplevel = new ArrayList<TopLevelButton>();

	/* command buttons for each top-level menu */
	private ArrayList<ArrayList<CommandButton>>	tabs = new ArrayList<ArrayList<CommandButton>>();

	/* the logout commandbutton */
	private CommandButton logoutbutton;

	/* the help button */
	private CommandButton helpbutton;

	/* the reload button */
	private CommandButton reloadbutton;
	
	/* the SSM Download button */
	private CommandButton ssmbutton;

	/* webpath to this servlet */
	private String webpath;

	/* the query query string for this session */
	private String querycontext;
	

	/* The UID of the currently logged in user */
	private String login;

	/* the webpath, query context and login of the request handled by the current thread */
	private final ThreadLocal<String> requestwebpath = new ThreadLocal<String>();
	/**
	 * Query string of the current request with the tab and nojquery parameters filtered out;
	 * buttons receive it in genHtml when they build their links.
	 */
	private final ThreadLocal<String> requestquerycontext = new ThreadLocal<String>();
	/**
	 * Set only by checkLoginCredentials from a verified ticket, and read by LogoutHandler to name
	 * the user in the log.
	 */
	private final ThreadLocal<String> requestlogin = new ThreadLocal<String>();

	/* tooltip of the password hash button on the login page */
	private static final String hashbuttonhelp = "Generate a password hash without logging in." + 
                              "  This is useful for setting the initial password hash," +
                              " or when a password has been lost.";


	/** init
	 * 
	 */
	@Override
	public void init(ServletConfig config) throws ServletException
	{
		// Must run first so that the GenericServlet methods relying on the stored ServletConfig
		// work for the rest of init.
		super.init(config);

		// Records the container's server info string in a static field of CBInfoServlet, where
		// other code can read it.
		CBInfoServlet.tomcat_version = config.getServletContext().getServerInfo();
		
		try
		{
			
			/* ** This assert statement see whether asserts have been enabled. ** */
	    	boolean assertionsenabled = false; 
	    	// The assignment inside the assert runs only when the JVM enables assertions, so the
	    	// flag becomes true exactly in that case. The asserts in buildTabs and
	    	// computePrivilegeBits are also checked only then.
	    	assert assertionsenabled = true; 
	    	if (assertionsenabled)
	    	{
	    	logger.info("Assertions are ENABLED");
	    	}	
	    	/* ** End assertions ** */

			// Init the global resources
			initGlobalResources(config);

			/* for encoding/decoding password tickets */
			cryptoticket = new CryptoTicket();

			/* read the configuration parameters */
			readParams();
	
			/* build the role map */
			buildRoleMap();
	
			/* build the web command map */
			buildWebCmdMap();
	
			/* build the tabs */
			buildTabs();
	
			/* precompute the bits field for the auth labels */
			computePrivilegeBits();
		} 
		catch (Exception e)
		{
			// Wrapping the failure in a ServletException tells the container that init failed, and
			// under the servlet specification the servlet is then not put into service.
			logger.error(e);
			throw new ServletException(e);
		}
	}

	private void initGlobalResources(ServletConfig config) throws Exception
	{
		
		// The web application root is resolved to a canonical directory and handed to
		// GlobalRessources so it can locate its files relative to that root.
		String wwwroot = config.getServletContext().getRealPath("/");
		String dir = new File(wwwroot).getCanonicalPath();
		try
		{
			gres = GlobalRessources.getInstance();
			/* set the root dir so GlobalRessources can find its files */
			gres.setRootDir(dir); 
			// When the shared resources report that they are not ready, module deployment is
			// switched on and a reload is requested before the admin tables are built.
			if(!gres.isOk()) //force a reload... this would never happen if SpatialMapServlet has been loaded correctly, but...
			{
				gres.setDeployModules(true);
				GlobalRessources.getInstance().reloadIfNeeded();
			}
		}
		catch (Exception e)
		{
			// Failures from the resource singleton are logged here rather than rethrown, so init
			// goes on with readParams and the table builders.
			logger.error("Caught exception trying to initialise cbinfo.", e);
		}
	}


	/**
	 * Read the admin configuration parameters
	 * @throws Exception 
	 */
	private void readParams() throws Exception
	{
		/* read params */
		String param;

		/* read hardtimeout parameter */
		param = gres.getCBInfoParam().getLocalStringValue("cbinfo.admin.hardtimeout");
		// The parsed value is multiplied by 1000, so TimeString.parse must yield seconds for the
		// field to hold milliseconds. For example, a parse result of 3600 gives 3600000 ms.
		if (param != null)
		{
			hardtimeout_millis = TimeString.parse(param)*1000L;
		}
		else
		{
			logger.warn("CBInfo configuration parameter \"cbinfo.admin.hardtimeout\" not found, falling back to defaults");
		}
		
		/* read softtimeout parameter */
		param = gres.getCBInfoParam().getLocalStringValue("cbinfo.admin.softtimeout");
		if (param != null)
		{
			softtimeout_millis = TimeString.parse(param)*1000L;
		}
		else
		{
			logger.warn("CBInfo configuration parameter \"cbinfo.admin.softtimeout\" not found, falling back to defaults");
		}
		
		/* read nopasswordrequired parameter */
		param = gres.getCBInfoParam().getLocalStringValue("cbinfo.admin.nopasswordrequired");
		if (param != null)
		{
			// Any value that StringUtil.isTrue rejects leaves password checking on, because the
			// field starts out false.
			nopasswordrequired = StringUtil.isTrue(param);
		}
		else
		{
			logger.warn("CBInfo configuration parameter \"cbinfo.admin.nopasswordrequired\" not found");
		}
		
		// Logged once at startup. showTopbar also shows a banner on every page while this flag is
		// set.
		if (nopasswordrequired)
		{
			dolog("LOGIN: Password authentication disabled");
		}


	}


	/**
	 * Build the rolemap
	 */
	private void buildRoleMap()
	{
		// The no-password role is kept outside rolemap, so it can never be chosen through the
		// login form. checkLoginCredentials assigns it only when no cookies are present and
		// nopasswordrequired is true.
		nopassrole = new RoleDefinition("nopass",   "",                       				15);

		// Each key is the login name typed on the form and the key that a verified ticket's login
		// is looked up by. The second argument is the configuration label whose value is the
		// stored password hash, and the number is the privilege value that hasPrivilege compares
		// against command bits.
		rolemap.put("admin",	new RoleDefinition("Admin",     "cbinfo.admin.adminpass", 	15));
		rolemap.put("admin2",	new RoleDefinition("Admin2",    "cbinfo.admin.adminpass2", 	15));
		rolemap.put("admin3",	new RoleDefinition("Admin3",    "cbinfo.admin.adminpass3", 	15));
		rolemap.put("roadmin",	new RoleDefinition("RO Admin",  "cbinfo.admin.roadminpass",   7));
		rolemap.put("user",		new RoleDefinition("User",      "cbinfo.admin.userpass",   	  3));
	}





	/** 
	 * build the map of supported web commands
	 */
	private void buildWebCmdMap()
	{
		// Each entry is a title, a handler instance, a further string and the privilege bits.
		// computePrivilegeBits copies those bits onto the button with the same command, and
		// handleRequest uses them for the public and privilege checks.
		cmdmap.put("status",			 			new WebCommand("System Status", 							new StatusHandler()							  , "status"			  		, 2));
		cmdmap.put("version",			 			new WebCommand("Version information", 						new UnsortedTableHandler()			  		  , "version"			  		, 2));
		cmdmap.put("reloadconfig",		 			new WebCommand("Reload Site Configuration", 				new ReloadConfigHandler() 					  	  , "reloadconfig"		  		, 4));
		cmdmap.put("environment",		 			new WebCommand("Environment", 								new EnvironmentHandler()  					  	  , "environment"		  		, 2));
		cmdmap.put("properties",		 			new WebCommand("Java properties", 							new SortedTableHandler() 					  	  , "properties"		  		, 2));
		cmdmap.put("libs",            	 			new WebCommand("Libraries",     							new DirectoryListingHandler() 				  	  , "libs"               		, 2));
		cmdmap.put("tempfiles",          			new WebCommand("Temporary Files",     						new DirectoryListingHandler() 				  	  , "tempfiles"          		, 4));
		cmdmap.put("downloadsite",		 			new WebCommand("Download Site", 							new DownloadSiteHandler()			  		  , "downloadsite"		  		, 4));
		cmdmap.put("memory",			 			new WebCommand("Memory Usage",   							new UnsortedTableHandler()  			  	  , "memory"				  	, 2));
		cmdmap.put("modules",			 			new WebCommand("Modules",       							new ModulesHandler()        	  			  , "modules"				  	, 2));
		cmdmap.put("pagestats",			 			new WebCommand("Page Statistics",         					new PageStatHandler()                         , "pagestats"               	, 4));
		// Entries with an empty title have no button in buildTabs; they are reached through links
		// or forms produced by other pages.
		cmdmap.put("pagestatsreset",	 			new WebCommand("",         									new PageStatsResetHandler()                   , "pagestatsreset"          	, 4));
		cmdmap.put("httprequests",       			new WebCommand("Http Activity",							 	new HttpRequestsHandler() 					  	  , "httprequests"       		, 4));
		cmdmap.put("activerequests",        		new WebCommand("Requests Workers",						 	new SortedTableHandler() 					  	  , "activerequests"       		, 4));
		cmdmap.put("requeststats",			 		new WebCommand("Request Statistics", 						new RequestStatsHandler()              	      , "requeststats"            	, 4));
		cmdmap.put("resetrequeststats",	 			new WebCommand("",         									new TextRequestHandler()      				  , "resetrequeststats"       	, 4));
		cmdmap.put("loadtimes",          			new WebCommand("Load Timings",       						new _LoadTimesHandler()               		  , "loadtimes"          		, 4));
		cmdmap.put("xpaths",          				new WebCommand("XPaths",       								new XPathsHandler()               			  , "xpaths"        	  		, 4));
		cmdmap.put("sessionsnonexpired", 			new WebCommand("Non-expired Sessions",     					new SessionsHandler() 						  , "sessionsnonexpired" 		, 4));
		cmdmap.put("sessionsactive", 				new WebCommand("Running Sessions",     						new SessionsHandler() 						  , "sessionsactive" 	 		, 4));
		cmdmap.put("sessionsmarked", 				new WebCommand("Marked Sessions",     						new SessionsHandler() 						  , "sessionsmarked" 	 		, 4));
		cmdmap.put("sessionsall",         	 		new WebCommand("All Sessions",       	 					new SessionsHandler()                         , "sessionsall"             	, 4));
		cmdmap.put("pcollections",		 			new WebCommand("PCollections for Session",         			new PCollectionsHandler()          			  , "pcollections"              , 4));
		cmdmap.put("pcollection",		 			new WebCommand("PCollection",         						new PCollectionHandler()          			  , "pcollection"               , 4));
		cmdmap.put("removesession",      			new WebCommand("",      									new SessionCommandHandler()          		  , "removesession"          	, 4));
		cmdmap.put("abortsession",       			new WebCommand("",      									new SessionCommandHandler()          		  , "abortsession"           	, 4));
		cmdmap.put("filtersession",      			new WebCommand("",      									new SessionCommandHandler()          		  , "filtersession"          	, 2));
		cmdmap.put("togglemarksession",  			new WebCommand("",      									new SessionCommandHandler()          		  , "togglemarksession"      	, 4));
		cmdmap.put("removeexpiredsessions", 		new WebCommand("",      									new RemoveExpiredSessionsHandler()    		  , "removeexpiredsessions"   	, 4));
		cmdmap.put("wmsstats",          			new WebCommand("WMS Statistics", 							new WMSStatsHandler()       				  , "wmsstats"          		, 4));
		cmdmap.put("wmsstatstiled",     			new WebCommand("WMS Statistics - tiled", 					new WMSStatsHandler()       				  , "wmsstatstiled"     		, 4));
		cmdmap.put("wmsstatsnontiled",  			new WebCommand("WMS Statistics - non-tiled", 				new WMSStatsHandler()       				  , "wmsstatsnontiled"  		, 4));
		cmdmap.put("wmscache",          			new WebCommand("WMS Cache", 	  							new WMSCacheHandler()          				  , "wmscache"          		, 4));
		cmdmap.put("wmscacheshow",      			new WebCommand("", 											new WMSCacheShowHandler()          			  , "wmscacheshow"      		, 4));
		cmdmap.put("wmscacheclear",     			new WebCommand("", 											new WMSCacheClearHandler()         			  , "wmscacheclear"     		, 4));
		cmdmap.put("wmscachedelete",    			new WebCommand("", 											new WMSCacheDeleteHandler()          		  , "wmscachedelete"    		, 4));
		cmdmap.put("parameters",         			new WebCommand("Parameters",      							new ParametersHandler()              		  , "parameters"             	, 2));
		cmdmap.put("endpoints",          			new WebCommand("Endpoints",   								new EndpointsHandler()               		  , "endpoints"              	, 2));
		cmdmap.put("endpoint",           			new WebCommand("Endpoint",   								new EndpointHandler()                		  , "endpoint"               	, 2));
		cmdmap.put("datasources",        			new WebCommand("Datasources",   							new DatasourcesHandler()             		  , "datasources"            	, 2));
		cmdmap.put("datasource",         			new WebCommand("Datasource",   								new DatasourceHandler()              		  , "datasource"             	, 2));
		cmdmap.put("readdatasource",     			new WebCommand("Datasource",   								new ReadDatasourceHandler()                   , "readdatasource"         	, 2));
		cmdmap.put("profiles",           			new WebCommand("Profiles",   								new ProfilesHandler()                		  , "profiles"               	, 2));
		cmdmap.put("profile",            			new WebCommand("Profile",   								new ProfileHandler()                 		  , "profile"                	, 2));
		cmdmap.put("texts",              			new WebCommand("Texts",   									new TextsHandler()                   		  , "texts"                  	, 2));
		cmdmap.put("doccache",           			new WebCommand("Document Cache",   							new DocCacheHandler()                		  , "doccache"               	, 2));
		cmdmap.put("cbinfoconfig",       			new WebCommand("SpatialMap Configuration Files",      		new DirectoryListingHandler()     			  , "cbinfoconfig"           	, 4));
		cmdmap.put("tomcatconf",                                        new WebCommand("Tomcat Configuration Files",      new TomcatConfHandler()                           , "tomcatconf"                    , 4));
		cmdmap.put("spatialmaplog",		 			new WebCommand("SpatialMap Log", 							new ShowSpatialMapLogHandler()       		  , "spatialmaplog"          	, 2));
		cmdmap.put("clearspatialmaplog",	 		new WebCommand("",											new ClearLogsHandler()       		  		  , "clearspatialmaplog"        , 4));
		cmdmap.put("showspatialmaplogerrors",		new WebCommand("SpatialMap Log Errors", 					new ShowSpatialMapLogHandler()       		  , "showspatialmaplogerrors"	, 2));
		cmdmap.put("requestloglisting",	 			new WebCommand("Request Logs", 								new RequestLogListingHandler()       		  , "requestloglisting"         , 2));
		cmdmap.put("requestlogfilter",	 			new WebCommand("",											new RequestLogFilterHandler()       		  , "requestlogfilter"          , 4));
		cmdmap.put("mapserverlog",       			new WebCommand("MapServer Log",              				new MapserverLogHandler()                     , "mapserverlog"           	, 2));
		cmdmap.put("mapserverdebuglogs", 			new WebCommand("MapServer Debug Logs",       				new MapserverDebugLogsHandler()               , "mapserverdebuglogs"     	, 4));
		cmdmap.put("logfiles",                      new WebCommand("Log Files",             					new DirectoryListingByDateHandler()           , "logfiles"               	, 2));
		cmdmap.put("tomcatlogfiles",                new WebCommand("Tomcat Log Files",             				new DirectoryListingByDateHandler()           , "tomcatlogfiles"            , 2));
		cmdmap.put("tomcatlog",     	 			new WebCommand("Tomcat Log",             					new TomcatLogHandler()           			  , "tomcatlog"            		, 2));
		cmdmap.put("accesslog",     	 			new WebCommand("Access Log",             				    new AccessLogHandler()                        , "accesslog"                 , 2));
		cmdmap.put("ssminstalldir",      			new WebCommand("SSM Downloads",             				new DownloadListingHandler()                  , "ssminstalldir"          	, 1));
		cmdmap.put("pmlogfiles",         			new WebCommand("PM Log Dir",             					new DirectoryListingByDateHandler()           , "pmlogfiles"             	, 2));
		cmdmap.put("sfsschemas",         			new WebCommand("SFS GML schemas",             				new DirectoryListingHandler() 				  , "sfsschemas"             	, 2));
		cmdmap.put("sfslogfiles",        			new WebCommand("SFS Log Dir",             					new DirectoryListingByDateHandler()           , "sfslogfiles"             	, 2));
		cmdmap.put("sfslog",	         			new WebCommand("SFS Log",         							new SFSLogHandler()                			  , "sfslog"                 	, 2));
		cmdmap.put("sfsconfig",          			new WebCommand("SFS Configuration",             			new SFSConfigHandler()                   	  , "sfsconfig"             	, 4));
		cmdmap.put("sfsstatus",	         			new WebCommand("SFS Startup Status",         				new SFSStatusHandler()          			  , "sfsstatus"                	, 2));
		cmdmap.put("sitelog",            			new WebCommand("Site Log",             						new SiteLogHandler()                          , "sitelog"                	, 4));
		cmdmap.put("installationlog",    			new WebCommand("Installation Log",   						new InstallationLogHandler()                  , "installationlog"        	, 4));
		cmdmap.put("exportlogs",	     			new WebCommand("Export log dir",							new DirectoryListingByDateHandler()           , "exportlogs"             	, 2));
		cmdmap.put("importlogs",	     			new WebCommand("Import log dir",							new DirectoryListingByDateHandler()           , "importlogs"             	, 2));
		cmdmap.put("restartlogs",        			new WebCommand("Restart log dir",							new DirectoryListingByDateHandler()           , "restartlogs"            	, 2));
		// The permission manager command has a button in tab 6, and its handler sends the browser
		// to a configured address instead of producing HTML.
		cmdmap.put(WEBCMD_PERMISSIONMANAGER, 		new WebCommand("Permission Manager",						new PermissionManagerRedirect()				  , null					    , 2));
		cmdmap.put("passwordhasher",	 			new WebCommand("Password Hasher",          					new PasswordHasherHandler()              	  , null                		, 4));
		cmdmap.put("paramencrypter",	 			new WebCommand("Parameter Encrypter",          				new ParamEncrypterHandler()         		  , null                		, 4));
		cmdmap.put("changelog",		     			new WebCommand("Changelog", 								new TextRequestHandler()       		  		  , "changelog"     			, 4));
		cmdmap.put("releasehistory",     			new WebCommand("Release log", 								new TextRequestHandler()       		  		  , "releasehistory"            , 4));
		// Logout goes through the normal GET path. checkLoginCredentials therefore runs first and
		// fills requestlogin, which LogoutHandler then logs.
		cmdmap.put(WEBCMD_LOGOUT,		 			new WebCommand("",											new LogoutHandler()        	        		  , null                		, 2));
		cmdmap.put(WEBCMD_HELP,			 			new WebCommand("Help",										new HelpHandler()        	        		  , null                		, 2));
		cmdmap.put(WEBCMD_DECRYPT,	     			new WebCommand("",											new DecryptHandler()            			  , null					    , 4));
		
		/* commands available without a login */
		cmdmap.put(WEBCMD_PASSWORDHASHERNOLOGIN,	new WebCommand("Password Hasher",          					new PasswordHasherHandler()              	  , null                		, 2));



		/* the supported HTTPPOST commands */
		postmap.put("login",				 new WebCommand("Login",          					new LoginPostHandler()                		));
		// POST targets are looked up here by doPost. Only "login" and the no-login hasher target
		// are exempt from the login check there.
		postmap.put(WEBCMD_PASSWORDHASHER,		 	 new WebCommand("Password Hasher",          		new PasswordHasherHandler()              	  , WEBCMD_PASSWORDHASHER));
		postmap.put(WEBCMD_PASSWORDHASHERNOLOGIN,	 new WebCommand("Password Hasher",          		new PasswordHasherHandler()              	  , WEBCMD_PASSWORDHASHERNOLOGIN));
		postmap.put(WEBCMD_PARAMENCRYPTER,			 new WebCommand("Parameter Encrypter",          	new ParamEncrypterHandler()         		  ));
	}


	/** 
	 * build the tabs
	 */
	private void buildTabs()
	{
		ArrayList<CommandButton> vec;

		/* the logout button */
		logoutbutton = new CommandButton("Log out", "Log out from the admin console", WEBCMD_LOGOUT);

		/* the help button */
		helpbutton = new CommandButton("Help", "Help", WEBCMD_HELP);

		/* the reload button */
		reloadbutton = new CommandButton( "Reload config", "Reload site configuration and redeploy all modules", "reloadconfig");


		/* toplevel menu items */
		toplevel.add(new TopLevelButton("System",      null));
		// The order of toplevel entries must match the order of the tabs.add calls below, because
		// index i links button list tabs.get(i) to toplevel.get(i) and to the HTML id tabs-i.
		toplevel.add(new TopLevelButton("Monitoring",  null));
		// This top-level button carries its own command string, the sessions-all view.
		toplevel.add(new TopLevelButton("Sessions", 	  "JDAF session management", "command=" + WEBCMD_SESSIONSALL));
		toplevel.add(new TopLevelButton("WMS Server",   null));
		toplevel.add(new TopLevelButton("Configuration",  "System configuration overview"));
		toplevel.add(new TopLevelButton("Logs", 			  ""));
		toplevel.add(new TopLevelButton("Suite",			  "Spatial Suite components"));
		toplevel.add(new TopLevelButton("Admin",			  "System administration tools"));

		
		/* Button index 0 */
		vec = new ArrayList<CommandButton>();
		// Every command named by a button here must exist in cmdmap; computePrivilegeBits asserts
		// this and reads the bits from the map entry.
		vec.add(new CommandButton("Status",        "Show system status", 						 "status"));
		vec.add(new CommandButton("Versions",      "Show version info", 						 "version"));
		vec.add(new CommandButton("Environment",   "Show system environment variables", "environment"));
		vec.add(new CommandButton("Properties",    "Show Java properties", 			 "properties"));
		vec.add(new CommandButton("Libs",          "Show Java library files used by SpatialMap", "libs"));
		vec.add(new CommandButton("Temporary Files","Show all files in WEB-INF/tmp",  	 "tempfiles"));
		vec.add(new CommandButton("Download Site", "List available site downloads and generate a site download", "downloadsite"));
		vec.add(new CommandButton("Reload Config", "Reload site configuration and redeploy all modules", "reloadconfig"));
		tabs.add(vec);
		
		/* Button index 1 */
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Memory",        "Show memory usage statistics", "memory"));
		vec.add(new CommandButton("Pages", 		   "Show page statistics", 	  "pagestats"));
		vec.add(new CommandButton("HTTP Activity", "Show HTTP activity",		  "httprequests"));
		vec.add(new CommandButton("Requests Workers", "Show the state of the JDAF request workers", "activerequests"));
		vec.add(new CommandButton("Request Statistics", "Show request-handler statistics", "requeststats"));
		vec.add(new CommandButton("Timings",       "Show timings for loading and processing configuration files", "loadtimes"));
		vec.add(new CommandButton("XPaths",        "Show XPath evaluation timings", "xpaths"));
		tabs.add(vec);

		/* Button index 2 */
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Non-Expired",    "Show non-expired sessions",  WEBCMD_SESSIONSNONEXPIRED));
		vec.add(new CommandButton("Running",    	"Show all running sessions",  WEBCMD_SESSIONSACTIVE));
		vec.add(new CommandButton("Marked",       	"Show all marked sessions",   WEBCMD_SESSIONSMARKED));
		vec.add(new CommandButton("All Sessions",   "Show all sessions",  WEBCMD_SESSIONSALL));
		tabs.add(vec);

		/* Button index 3 */
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Layer Statistics",        "Show WMS layer statistics (all layers)", "wmsstats"));
		vec.add(new CommandButton("Tiled Requests", 		"Show WMS tiled layer statistics",	  "wmsstatstiled"));
		vec.add(new CommandButton("Non-Tiled Requests", 		"Show WMS non-tiled layer statistics",	  "wmsstatsnontiled"));
		vec.add(new CommandButton("Cache Status",		"Show WMS cache status",		  "wmscache"));
		vec.add(new CommandButton("Cache Contents",		"Show WMS cache contents",		  "wmscacheshow"));
		tabs.add(vec);

		/* Button index 4 */
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Parameters",          "Show and edit SpatialMap parameters", "parameters"));
		vec.add(new CommandButton("Profiles",            "Show profile definitions", "profiles"));
		vec.add(new CommandButton("Modules",       		"Show module information and error messages", "modules"));
		vec.add(new CommandButton("Endpoints",           "Show endpoint definitions", "endpoints"));
		vec.add(new CommandButton("Datasources",         "Show datasource definitions", "datasources"));
		vec.add(new CommandButton("Texts",         	 	"Show language texts", "texts"));
		vec.add(new CommandButton("Document Cache",  	"Show XML document cache",  "doccache"));
		vec.add(new CommandButton("SpatialMap Configuration",    "Show Spatial Map configuration directory",  "cbinfoconfig"));
		// The configuration tab shows the container configuration through TomcatConfHandler; its
		// tooltip states that the users file is left out.
		vec.add(new CommandButton("Tomcat Configuration",		 "Show Tomcat configuration directory (note that the file \"tomcat-users.xml\" is not shown, since it contains plain-text passwords)", "tomcatconf"));
		tabs.add(vec);

		/* Button index 5 */
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Current Log",         "Show current log",  "spatialmaplog"));
		vec.add(new CommandButton("Exceptions",  		"Show all logged exceptions in the current log",  WEBCMD_SHOWSPATIALMAPLOGERRORS));
		vec.add(new CommandButton("Requests", 	 		"Show request log",  "requestloglisting"));
		vec.add(new CommandButton("MapServer Log",		 	"Show MapServer log",  		"mapserverlog"));
		vec.add(new CommandButton("MapServer Debugging",	 "Show MapServer debug logs and settings",  "mapserverdebuglogs"));
		vec.add(new CommandButton("SpatialMap Log Dir",			"Show SpatialMap log directory",  	"logfiles"));
		vec.add(new CommandButton("Tomcat Log Dir",		"Show Tomcat log directory",  		"tomcatlogfiles"));
		vec.add(new CommandButton("Access Log",		"Show current access log",  		"accesslog"));
		vec.add(new CommandButton("Tomcat Log",		"Show current Tomcat log",  		"tomcatlog"));
		tabs.add(vec);

		/* Button index 6 */
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("SSM Downloads", "Show the SSM download directory",		"ssminstalldir"));
		vec.add(new CommandButton("PM Log Dir",  "Show the Permission Manager log directory",	"pmlogfiles"));
		vec.add(new CommandButton("SFS Log Dir",  "Show the SFS log directory",		"sfslogfiles"));
		vec.add(new CommandButton("SFS Log",  "Show the current SFS log",		"sfslog"));
		vec.add(new CommandButton("SFS Configuration",  "Show the SFS configuration file (sfsconfig.xml)",		"sfsconfig"));
		vec.add(new CommandButton("SFS Startup Status",  "Show the SFS startup status (sfs-startup.txt)",		"sfsstatus"));
		vec.add(new CommandButton("SFS Schemas",  "Show the SFS GML schema files",		"sfsschemas"));
		vec.add(new CommandButton("Installation Log",  "Show the installation log",		"installationlog"));
		vec.add(new CommandButton("Site Log",  "Show the site log",	"sitelog"));
		vec.add(new CommandButton("Export Logs",		  "Show the export log directory",		"exportlogs"));
		vec.add(new CommandButton("Import Logs",		  "Show the import log directory",		"importlogs"));
		vec.add(new CommandButton("Restart Logs",		  "Show the restart log directory",		"restartlogs"));
		// The last button of tab 6 leaves the console through PermissionManagerRedirect.
		vec.add(new CommandButton(">> Permission Manager", "Redirect to the Permission Manager (requires separate login and password)", WEBCMD_PERMISSIONMANAGER));
		tabs.add(vec);

		/* Button index 7 */
		vec = new ArrayList<CommandButton>();
		// The admin tab uses the login-protected hasher and encrypter commands, not the no-login
		// variant offered on the login page.
		vec.add(new CommandButton("Password Hasher", "Generate password hashes",		WEBCMD_PASSWORDHASHER));
		vec.add(new CommandButton("Parameter Encrypter", "Generate encrypted parameter values for configuration entries", WEBCMD_PARAMENCRYPTER));
		tabs.add(vec);


		/* check that tabs is correctly set up */
		assert(toplevel.size() == tabs.size()) : "AdminConsole menus must be the same size! (toplevel.size() = " + toplevel.size() + "; tabs.size() = " + tabs.size() + ")"; 
	}


	/**
	 * compute bin bits corresponding to the AUTH strings
	 */
	private void  computePrivilegeBits()
	{
		/* for all top-level menus */
		for (int i = 0; i < toplevel.size(); i++)
		{
			// A tab's bits are the OR of its buttons' bits. For example, buttons with bits 2, 2
			// and 4 give 2|2|4 = 6, so showTab displays the tab whenever the role has privilege
			// for that combined value.
			int tabbits = 0;
			ArrayList<CommandButton> vec = tabs.get(i);
			
			/* repeat for all the buttons in the top-level menu */
			for (int j = 0; j < vec.size(); j++)
			{
				CommandButton cmd = vec.get(j);
				// The button's command string is the key, so renaming a cmdmap key without its
				// button breaks this lookup.
				WebCommand webcmd = (WebCommand)cmdmap.get(cmd.getCommand());
				// Without -ea this check is skipped and a missing entry fails at the next line
				// with a NullPointerException during init, which init turns into a
				// ServletException.
				assert(webcmd != null):"webcmd '" + cmd.getCommand() + "' is not defined in the command map";
				int bits = webcmd.getPrivilegeBits();
				cmd.setPrivilegeBits(bits);
				tabbits |= bits;
			}
			// Written after the inner loop so the tab holds the union of all its buttons' bits.
			toplevel.get(i).setPrivilegeBits(tabbits);
		}
	}






	/** 
	 * log entry point
	 */
	public void log(String msg)
	{
		// Overrides GenericServlet.log so messages sent through the servlet API go to the admin
		// logger instead of the container log.
		dolog(msg);
	}

	/** 
	 * log entry point
	 */
	public static void dolog(String msg)
	{
		logger.info(msg);
	}

	


	/** 
	 * HTTP POST handler (login and form submissions)<br/>
	 * note that this is done through a POST method, while the tab selection is still done using a GET request
	 */
	@Override
	public void doPost(HttpServletRequest servreq, HttpServletResponse servresp) throws ServletException, IOException
	{
		// Container threads are reused across requests, so the role left behind by an earlier
		// request on this thread must be cleared before any check reads it.
		requestrole.remove();

		// Sets cbinfo.site.url from this request when it is not configured yet.
		try
		{
			// check if server/port has been configured, if not set it from request
			checkAndSetSiteUrl(servreq);
		} 
		catch (Exception e1)
		{
			logger.error(e1);
			servresp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An exception occurred");
		}
		
		
		PrintWriter out;
		String target;
		boolean nojquery;
		boolean redirect;

		/* set contents type */
		servresp.setContentType(CONTENT_TYPE);

		/* get a writer */
		out = servresp.getWriter();

		/* get the POST target, ignore null targets */
		target = servreq.getParameter("target");
		// Set before checkLoginCredentials, which uses it as the path of the reissued cookies.
		requestwebpath.set(servreq.getContextPath() + servreq.getServletPath());
		requestquerycontext.set(AdminServletUtils.filterQueryContext(servreq, "tab", "nojquery"));

		// A POST without a target only gets this message, without page header or trailer.
		if (target == null) 
		{
			out.println("<b>ERROR: Missing POST target parameter</b>");
			return;
		}

		/* do not bother to check that we are logged in if the user is trying to log in */
		boolean passhash = target.equals(WEBCMD_PASSWORDHASHERNOLOGIN);
		// Logging in and hashing a password without a login are the only targets accepted without
		// valid cookies; every other target needs a verified ticket or the no-password mode.
		if (!target.equals("login") && !passhash)
		{
			if (!checkLoginCredentials(servreq, servresp))
			{
				out.println("<b>ERROR: NOT LOGGED IN" + "</b>");
				return;
			}
			
		}

		/* find out whether jQuery is enabled or not */
		nojquery = (servreq.getParameter("nojquery") != null);

		/* skip page header and trailer if "redirect" is in the URL */
		redirect = servreq.getParameter("redirect") != null;

		// With "redirect" in the request the handler's output is written alone, which lets
		// handlers that send redirects or raw output avoid the surrounding page.
		if (!redirect)
		{
			/* show java html header */
			showHtmlHeader(out, null);

			/* show the top bar */
			showTopbar(out, null, !passhash, servreq);

			/* show tabs */
			if (!passhash)
			{
				String tab = servreq.getParameter("tab");
				// requestrole is set only if checkLoginCredentials succeeded earlier in this
				// request, so the login post shows no tabs and only target-specific output
				// follows.
				if (requestrole.get() != null)  showTab(tab, target, out, nojquery);
			}
		}

		/* the generated post target */
		try
		{
			// The target is looked up in postmap, not cmdmap, so GET commands cannot be invoked
			// through POST unless they are also registered here.
			WebCommand postcmd = (WebCommand)postmap.get(target);
			if (postcmd == null)
			{
				out.println("<b>ERROR: Unknown POST target \"" + HtmlUtils.htmlescape(target) + "\"" + "</b><p/>");
				return;
			}

			/* return the post  */
			out.print(postcmd.getWebRequest().execute(this, servreq, servresp, null, null, requestrole.get()));
		}
		catch (Exception e)
		{
			/* log and continue */
			logger.error(e);
			// A handler failure still lets the trailer below be written, so the page stays
			// complete.
			out.println("<b>ERROR: An exception occurred</b><p/>");
		}


		if (!redirect)
		{
			/* show html trailer */
			showHtmlTrailer(out);
		}

		/* close the writer */
		out.close();
	}



	/** 
	 * HTTP GET handler 
	 */
	@Override
	public void doGet(HttpServletRequest servreq, HttpServletResponse servresp) throws ServletException, IOException
	{

		// Start time for the timing statistic recorded after the request has been handled.
		long startTime = System.currentTimeMillis();
		// Cleared for the same reason as in doPost: a pooled thread may still hold the previous
		// request's role.
		requestrole.remove();
		
		try
		{
			// A reload failure is logged and the request is still handled with whatever
			// configuration is loaded.
			try
			{
				/* reload start and module configuration files if needed */
				GlobalRessources.getInstance().reloadIfNeeded();
			}
			catch(Exception e_reload )
			{
				logger.error("Caught exception calling reloadIfNeeded().", e_reload);
			}
			
			// check if server/port has been configured, if not set it from request
			checkAndSetSiteUrl(servreq);
			
			/* update webpath (used by checkLoginCredentials) */
			requestwebpath.set(servreq.getContextPath() + servreq.getServletPath());
	
			/* call handleRequest */
			handleRequest(servreq, servresp);

			// Elapsed time is stored in seconds as a double; for example, 250 ms becomes 0.25
			// under "stat.admin.servlet2".
			GlobalRessources.getInstance().updateStat("stat.admin.servlet2", (System.currentTimeMillis() - startTime)/(double)1000);
		}
		catch (Exception e)
		{
			/* something occurred on the way... */
			logger.error(e);
			// Every exception escaping handleRequest or the site-URL check ends as a 403 with a
			// generic message; details go only to the log.
			servresp.sendError(HttpServletResponse.SC_FORBIDDEN, "An exception occurred");
		}

	}
	
	/* check if server/port has been configured, if not set it from request */
	private void checkAndSetSiteUrl(HttpServletRequest servreq) throws Exception
	{
		// Reads and writes the local parameter store through the GlobalRessources singleton, so
		// the derived value is visible to other code using it.
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		String siteUrl = param.getLocalStringValue("cbinfo.site.url");
		// A missing value and a value of only whitespace are treated alike.
		if(siteUrl == null || siteUrl.trim().equals(""))
		{
			siteUrl = servreq.getServerName() + ":" + servreq.getServerPort();
			param.setLocalStringValue("cbinfo.site.url", "http://"+siteUrl);
		}
	}


	/**
	 * Main action method called by doGet
	 * @param servreq
	 * @param servresp
	 * @throws Exception
	 */
	private void handleRequest(HttpServletRequest servreq, HttpServletResponse servresp) throws Exception
	{
		PrintWriter out;
		String command;
		WebCommand webcmd;
		String tab;
		String loginname;
		boolean nojquery;
		boolean redirect;

		/* set contents type */
		servresp.setContentType(CONTENT_TYPE);

		/* get a writer */
		out = servresp.getWriter();

		/* reserve space at once in the bufferSize */
		servresp.setBufferSize(16384);

		/* build the return query string, without the tab and nojquery parameters */
		requestquerycontext.set(AdminServletUtils.filterQueryContext(servreq, "tab", "nojquery"));

		/* show login form if requested */
		if (servreq.getParameter("login") != null)
		{
			// Any "login" parameter, even an empty one, selects the login page before any command
			// or credential check. redirectToLoginPage relies on this by adding a login parameter
			// to its redirect.
			showLoginPage(servreq, out);
			return;
		}




		/* If the request contains a command, fetch from the command map and execute the command.  
		 * if not, check that we are logged in; if not: redirect to the login page */
		if (((command = servreq.getParameter("command")) != null))
		{
			/* Find the command in the WebPathMap */ 
			if ((webcmd = (WebCommand)cmdmap.get(command)) == null)
			{
				// The command name is HTML-escaped because it comes straight from the query
				// string.
				out.append("<b>ERROR: Unknown web command '" + HtmlUtils.htmlescape(command) + "'" + "</b>");

				/* close the writer */
				out.close();
				return;
			}

			// Commands that AdminServletUtils.isPublic accepts skip both the credential check and
			// the role check, and requestrole stays null for them.
			if (!AdminServletUtils.isPublic(webcmd.getPrivilegeBits()))
			{
				/* restricted command */
				if (!checkLoginCredentials(servreq, servresp))
				{
					// checkLoginCredentials has already sent a redirect to the login page, so
					// nothing more may be written.
					return;
				}
				
				/* continue and check that the command is allowed by this login role */ 
				if (!requestrole.get().hasPrivilege(webcmd.getPrivilegeBits()))
				{
					// A valid login whose role lacks the bits of this command gets only this
					// message, without page header or tabs.
					out.println("<b>ERROR: INSUFFICIENT PRIVILEGES FOR COMMAND" + "</b><p/>");
					return;
				}
			}
		}
		else
		{
			
			/* restricted command */
			if (!checkLoginCredentials(servreq, servresp))
			{
				// A request without a command still needs a valid login; on success it gets only
				// the page frame and tabs.
				return;
			}
			// A null command means showCommand is skipped and only the header, top bar, tabs and
			// trailer are written.
			webcmd = null;
		}


		/* find out whether we should avoid showing JQuery */
		nojquery = (servreq.getParameter("nojquery") != null);

		/* skip page header and trailer if "redirect" is in the URL */
		redirect = (servreq.getParameter("redirect") != null);


		// The title passed to the header is the command's title, so commands with an empty title
		// produce a page title ending in " - ".
		if (!redirect)
		{

			/* show java html header */
			showHtmlHeader(out, webcmd != null ? webcmd.getTitle() : null);

			/* show the top bar */
			RoleDefinition currentrole = requestrole.get();
			// Public commands run without a role, so no login name is shown and the tab menu is
			// left out.
			loginname = (currentrole != null) ? currentrole.getName() : null;
			showTopbar(out, loginname, true, servreq);


			/* find out if we should show tabs at all */
			tab = servreq.getParameter("tab");
			// The "notabs" parameter lets a command page be shown without the menu, and a missing
			// role suppresses it too, because showTab reads the role.
			if ((servreq.getParameter("notabs") == null) && (currentrole != null))
			{
				showTab(tab, command, out, nojquery);
			}
		}


		/* execute the command */
		if (webcmd != null) showCommand(servreq, servresp, webcmd, out);

		// The trailer closes the markup opened by showHtmlHeader and is skipped in redirect mode
		// for the same reason as the header.
		if (!redirect)
		{
			/* show html trailer */
			showHtmlTrailer(out);
		}

		/* close the writer */
		out.close();
	}



	/** 
	 * Check for valid login 
	 */
	private boolean checkLoginCredentials(HttpServletRequest servreq, HttpServletResponse servresp) throws IOException
	{
		Cookie cookies[];
		String logindata;
		String ticket;
		String message;

		/* get user info */
		logindata = null;
		ticket = null;
		// login is local to this call, and requestlogin is reset here, so it holds only what this
		// call reads from the ticket.
		String login = null;
		// Cleared before reading the cookies so a failed check never leaves a login from an
		// earlier request on this thread.
		requestlogin.remove();
		String logintime = null;
		String lastactivitytime = null;

		// Both cookies must be present to treat the request as logged in; a single one counts like
		// none.
		cookies = servreq.getCookies();
		logindata = AdminServletUtils.getCookie(cookies, S_cbinfo_admin_logindata);
		ticket = AdminServletUtils.getCookie(cookies, S_cbinfo_admin_ticket);

		if (logindata != null && ticket != null)
		{
			/* verify the ticket by comparing to cryptoticket(logindata) */
			String verify = CookieEncoder.encode(cryptoticket.genTicket(CookieEncoder.decode(logindata)));
			// The ticket is recomputed from the decoded logindata and compared as encoded strings.
			// A logindata value edited in the browser gives a different ticket and is rejected
			// before any field is trusted.
			if (!ticket.equals(verify))
			{
				/* get a new logindata */
				dolog("LOGIN: Ticket verification failed for \"" + logindata + "\" (ticket \"" + ticket + "\") from " + servreq.getRemoteAddr());
				redirectToLoginPage(servreq, servresp, login, "Invalid login ticket");
				return false;
			}

			/* ticket is OK, verify parameters */
			TicketDataFields fields = parseTicketData(CookieEncoder.decode(logindata));
			// The login is stored both locally and in requestlogin, so the later redirects carry
			// the name back to the login form and LogoutHandler can log it.
			login = fields.login;
			requestlogin.set(login);
			logintime = fields.logintime;
			lastactivitytime = fields.lastactivitytime;

			// Ticket strings are built with REALM as their first field, so a string built with
			// another realm name is refused here.
			if (!REALM.equals(fields.realm))
			{
				message = "LOGIN: Trying to log in with another Realm \"" + fields.realm + "\" from " + servreq.getRemoteAddr();
				logger.error(message);
				redirectToLoginPage(servreq, servresp, login, "Wrong authentication realm");
				return false;
			}

			// The ticket is bound to the address it was issued to; a request arriving from another
			// remote address is sent back to the login page.
			if (!servreq.getRemoteAddr().equals(fields.remoteip))
			{
				message = "LOGIN: Trying to log in with ticket generated for \"" + fields.remoteip + "\" from " + servreq.getRemoteAddr();
				logger.error(message);
				redirectToLoginPage(servreq, servresp, login, "Trying to authenticate from another IP address");
				return false;
			}

			long now = System.currentTimeMillis();
			// Either limit ends the login. Example with the defaults: login at 0, last activity at
			// 7000000 and now 14000000 give 0+28800000 >= now and 7000000+7200000 = 14200000 >=
			// now, so the login stays valid; with now at 14300000 the soft check fails.
			if (Long.parseLong(logintime)+hardtimeout_millis < now || Long.parseLong(lastactivitytime)+softtimeout_millis < now)
			{
				message = "LOGIN: Login timed out for \"" + fields.login + "\" (from " + servreq.getRemoteAddr() + ")";
				dolog(message);
				redirectToLoginPage(servreq, servresp, login, "Login timed out, please log in again");
				return false;
			}

			/* regenerate the ticket (soft timeout) */
			String newticketdata = genTicketData(servreq, login, logintime, Long.toString(now));
			// Only the last activity time changes; keeping the original login time means the hard
			// limit still counts from the first login.
			String newticket = cryptoticket.genTicket(newticketdata);

			/* set the logindata and ticket cookies */
			Cookie logindataCookie = new Cookie(S_cbinfo_admin_logindata, CookieEncoder.encode(newticketdata));
			Cookie ticketCookie = new Cookie(S_cbinfo_admin_ticket, CookieEncoder.encode(newticket));
			// Cookies are scoped to the servlet's own path, taken from the value doGet or doPost
			// stored for this request.
			logindataCookie.setPath(requestwebpath.get());
			ticketCookie.setPath(requestwebpath.get());
			servresp.addCookie(logindataCookie);
			servresp.addCookie(ticketCookie);

			/* get the role from the role map */
			requestrole.set((RoleDefinition)rolemap.get(login));
		}
		else
		{
			// Without both cookies the request passes only in no-password mode, and then gets the
			// no-password role.
			if (nopasswordrequired)
			{
				/* assume nopass login role */
				requestrole.set(nopassrole);
			}
			else
			{
				// No message is added here, so a first visit simply lands on the login form.
				redirectToLoginPage(servreq, servresp);
				return false;
			}
		}
		
		// Reaching this point means requestrole has been set, either from rolemap or to the
		// no-password role.
		return true;
	}

	/**
	 * Upper bound in seconds for the delay applied after failed logins.
	 */
	private static final int MAXLOGINDELAY_SECS = 30;
	/**
	 * Shared by every request on this servlet instance and changed only inside the synchronized
	 * loginDelay.
	 */
	private int waittime = 0;

	/**
	 * Delay/undelay logins (to prevent brute force attacks)<br/>
	 * This code slows down password attacks by stating a delay (exponentially increasing with bad requests)
	 * after each incorrect password, and automatically returns to normal mode after a proper login.<br/>
	 * Valid logins are therefore NOT affected at all by this...
	 * 
	 * @param failed true if login has failed; false otherwise
	 */
	private synchronized void loginDelay(boolean failed)
	{
		if (failed)
		{
			// The sleep uses the delay left by the previous failure, so the first failure after a
			// reset waits 0 s. Because the method is synchronized, other callers of loginDelay
			// wait until this sleep ends.
			try { Thread.sleep(waittime*1000); } catch (InterruptedException e) { }
			if (waittime == 0)
			{
				// The delay then grows as 5, 10, 20 and 30 seconds across consecutive failures,
				// since 40 is cut back to the cap below.
				waittime = 5;
			}
			else
			{
				waittime *= 2;
			}
			if (waittime > MAXLOGINDELAY_SECS) waittime = MAXLOGINDELAY_SECS;
		}
		else
		{
			// Any call with false resets the delay, including the configuration-error paths of
			// LoginPostHandler.
			waittime = 0;
		}
	}

	/**
	 * Data fields for the ticket
	 */
	private static class TicketDataFields
	{
		/**
		 * All fields are kept as strings; checkLoginCredentials turns the two times into
		 * milliseconds with Long.parseLong.
		 */
		public final String realm;
		public final String remoteip;
		public final String login;
		public final String logintime;
		public final String lastactivitytime;

		public TicketDataFields(String realm, String remoteip, String login, String logintime, String lastactivitytime)
		{
			this.realm = realm;
			this.remoteip = remoteip;
			this.login = login;
			this.logintime = logintime;
			this.lastactivitytime = lastactivitytime;
		}
	}

	/**
	 * Parse the ticket data (string) into separate fields
	 * @param ticketdata
	 * @return
	 */
	private static TicketDataFields parseTicketData(String ticketdata)
	{
		// The string must hold at least five semicolon-separated fields in the order genTicketData
		// writes them; fewer would throw ArrayIndexOutOfBoundsException, which doGet turns into a
		// 403 response.
		String params[] = ticketdata.split(";");
		
		return new TicketDataFields(params[0],  // realm
								    params[1],  // remoteIP
								    params[2],  // login
								    params[3],  // loginTime
								    params[4]); // lastactivityTime
	}

	/**
	 * Show the login page
	 * @param servreq
	 * @param out
	 */
	private void showLoginPage(HttpServletRequest servreq, PrintWriter out)
	{

		// The login name pre-fills the form field, and the message carries the reason set by
		// redirectToLoginPage.
		String login = servreq.getParameter("login");
		String message = servreq.getParameter("message");

		// The download button is created here, at the first login page shown, and showTopbar does
		// not use it.
		this.ssmbutton		  = new CommandButton("SSM Download", "Show SSM binary and documentation downloads", "ssminstalldir");

		
		// Only a missing parameter falls back to "admin"; an empty login parameter stays empty and
		// moves the focus to the login field below.
		if (login == null) login = "admin";

		/* show initial part of page */
		showHtmlHeader(out, "Login Page");
		showTopbar(out, null, false, servreq);

		/* show button for generating password */
		out.println("<div align=\"right\">");
	
		// The hash form posts back to this servlet with the no-login hasher target, so doPost lets
		// it through without cookies.
		out.println("<form name=\"pwhashform\" method=\"POST\" action=\"" + HtmlUtils.attrescape(servreq.getRequestURL().toString()) + "\">");
		out.println("   <input name=\"target\" type=\"hidden\" value=\"" + WEBCMD_PASSWORDHASHERNOLOGIN + "\"><br/>");
		// nojquery is carried as a hidden field so the page reached after the POST keeps the plain
		// button menu.
		if (servreq.getParameter("nojquery") != null)
		{
			out.println("   <input name=\"nojquery\" type=\"hidden\" value=\"" + HtmlUtils.attrescape(servreq.getParameter("nojquery")) + "\"><br/>");
		}
		out.println("   <button name=\"button\" class=\"myButton3\" type=\"submit\" title=\"" + HtmlUtils.attrescape(hashbuttonhelp) + "\">Generate Password Hash</button>");
		out.println("</form>");

		/* show button with link to SSM download */
		out.println(ssmbutton.genHtml(requestquerycontext.get(), false, "myButton3"));
		out.println("</div>");

		

		/* show login form */
		out.println("<br/>");
		out.println("<b>Admin Console Login Page</b><br/>");

		/* show needed messages */
		if (message != null)
		{
			out.println("<br/><b>");
			out.println(HtmlUtils.htmlescape(message));
			out.println("</b><br/>");
		}

		out.println("<br/>");

		out.println("<table border=\"0\">");
		// The login form posts to the same URL with target "login", which doPost dispatches to
		// LoginPostHandler.
		out.println("<form name=\"loginform\" method=\"POST\" action=\"" + HtmlUtils.attrescape(servreq.getRequestURL().toString()) + "\">");
		out.println("   <input name=\"target\" type=\"hidden\" value=\"login\"><br/>");
		if (servreq.getParameter("nojquery") != null)
		{
			out.println("   <input name=\"nojquery\" type=\"hidden\" value=\"" + HtmlUtils.attrescape(servreq.getParameter("nojquery")) + "\"><br/>");
		}
		out.println("   <tr><td><b>Login</b></td><td>");
		// The login value comes from the request, so it is escaped before being placed in the
		// attribute.
		out.println("   <input name=\"login\" type=\"text\" value=\"" + HtmlUtils.attrescape(login) + "\" size=\"20\"><br/>");
		out.println("   <tr><td><b>Password</b></td><td>");
		out.println("   <input name=\"password\" type=\"password\" value=\"\" size=\"20\"><br/>");
		out.println("   <tr><td></td><td>");
		out.println("   <button name=\"button\" type=\"submit\">Log in</button><br/>");
		out.println("</form>");
		out.println("</table>");

		/* focus on field text */
		out.println("<script type=\"text/javascript\">");
		// Focus goes to the password field when a login name is pre-filled, and to the login field
		// when it is empty.
		out.println("   document.loginform." + (login.length() == 0? "login" : "password") + ".focus();");
		out.println("</script>");

		/* show final part of page */
		showHtmlTrailer(out);
	}

	

	/**
	 * Generate the ticket data.
	 * @param servreq
	 * @return
	 */
	private String genTicketData(HttpServletRequest servreq, String login, String logintime, String lastactivitytime)
	{
		// Example with login "admin" at time 1000: "AdminServlet2;" + remote address +
		// ";admin;1000;1000". The semicolons are the separators parseTicketData splits on.
		return REALM + ";" + servreq.getRemoteAddr() + ";" + login + ";" + logintime + ";" + lastactivitytime;
	}

	/** 
	 * Show the HTML generated for the command
	 * @param webcmd
	 * @param out
	 * @throws Exception 
	 */
	private void showCommand(HttpServletRequest request, HttpServletResponse response, WebCommand webcmd, PrintWriter out) throws Exception
	{
		// sessionid stays -1 and pool stays null when no JDAF request is needed, which tells the
		// finally block there is nothing to free.
		SessionPool pool = null;
		SessionFacade session = null;
		int sessionid = -1;

		try
		{
			/* get a pooled session if the command needs a JDAF request */
			if (webcmd.getJdafRequest() != null)
			{
				pool = GlobalRessources.getInstance().getSessionPool();
				// The session is allocated before the handler runs and released in the finally
				// block, so a failing handler still returns it to the pool.
				sessionid = pool.allocatePooledSession();
				session = pool.getPooledSession(sessionid);
			}

			/* get and execute the requesthandler, and print the result */
			out.print(webcmd.getWebRequest().execute(this, request, response, session, webcmd.getJdafRequest(), requestrole.get()));

		} 
		catch (Exception e)
		{
			logger.error(JdafLogger.getStackTrace(e));
			// The exception text is printed into the page and the stack trace goes only to the
			// log.
			out.println("An exception occurred while executing command (stack trace in log): " + e.toString());
		}
		finally 
		{
			if (pool != null)
			{
				/* free the session */
				pool.freePooledSession(sessionid);
			}
		}
	}



	/** 
	 * Show the HTML header
	 * @param out
	 */
	public void showHtmlHeader(PrintWriter out, String title)
	{
		// The site header is optional; when it cannot be read the title is just the console name.
		String site = null; 
		try
		{
			/* may fail if the configuration is not loaded */
			site = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.site.header");
		} catch (Exception e)
		{
			/* not a problem */
		}
		
		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" xmlns:mso=\"urn:schemas-microsoft-com:office:office\" xmlns:msdt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\">");

		/* start head */
		out.println("<head>");

		/* force IE7 rendering */
		out.println("   <meta http-equiv=\"X-UA-Compatible\" content=\"IE=7\" />");

		/* page title */
		out.println("   <title>" + (site != null ? HtmlUtils.htmlescape(site) + " - " : "") + "SpatialMap Admin Console" + (title != null ? " - " + title : "") + "</title>");
		
		/* include jquery styles */
		out.println("   <link rel=\"stylesheet\" href=\"" + JQUERYSRC_UI_CSS + "\" type=\"text/css\" media=\"all\"/>");
		// The stylesheet paths are fixed absolute paths on the server, independent of this
		// servlet's context path.
		out.println("   <link rel=\"stylesheet\" href=\"" + BUTTONS_CSS + "\" type=\"text/css\" media=\"all\"/>");
		
		
		/* IE7 fix */
		out.println("   <!--[if IE 7]>");
		// The conditional comment loads the extra stylesheet only in browsers that handle that
		// comment form.
		out.println("      <link href=\"" + IE7_CSS + "\" rel=\"stylesheet\" type=\"text/css\" />");
		out.println("   <![endif]-->");

		/* end head */
		out.println("</head>");
		
		// The body opened here is closed by showHtmlTrailer.
		out.println("\n\n<body>\n");
		out.println("<a name=\"top\"></a>\n");

	}


	/**
	 * Show the top bar
	 * @param out
	 * @param loginname
	 * @param showlogout
	 * @param request 
	 */
	public void showTopbar(PrintWriter out, String loginname, boolean showlogout, HttpServletRequest request)
	{

		// Get memory statistics
		long vmsize = AdminServletUtils.roundToMegabyte(Runtime.getRuntime().maxMemory());
		
		// Port 80 is omitted from the displayed name; port 8080 on server "host" gives
		// "host:8080".
		String mainsite = request.getServerName();
		if(request.getServerPort() != 80)
		{
			mainsite += ":"+request.getServerPort();
		}
		
		// Target of the vendor logo link in the right cell of the top bar.
		String COMPANYURL = "http://www.vendor.example";
		
		String site = null; 
		try
		{
			/* may fail if the configuration is not loaded */
			site = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.site.header");
		} catch (Exception e)
		{
			/* not a problem */
		}
		
		out.println("\n\n");

		// The script functions build links from requestwebpath, so it must be set for this thread
		// before the top bar is printed.
		out.println(genJavascript());

		out.println("<table id=\"toptable\">");
		out.println("   <tr>");
		// The logo links to the site root on the same host and port.
		out.println("   <td width=\"130px\"><a href=\"" + "http://" + mainsite + "" + "\" title=\"Go to the SpatialMap main page\"><img src=\"" + "/images/standard/admin/ss_logo2.gif"  + "\" class=\"sslogo\"></a></td>");

		
		out.println("   <td><table id=\"toptableInner\">");
		out.println("   <tr>");


		/* show software title */
		out.println("      <td width=\"480px\"><span class=\"title\">SpatialMap Admin Console</span> (v.&nbsp;" + HtmlUtils.htmlescape("2.8.0_3") + ")<br/>");

		
		/* Show servername, Release date & memory usage */
		out.println("          (" + HtmlUtils.htmlescape("2012-11-23") + ") Name: " + mainsite + "; Remote&nbsp;IP:&nbsp;" + request.getRemoteAddr() + "&nbsp;(" + vmsize + "&nbsp;MB)<br/>");
		if (site != null)
		{
			out.println("         <span class=\"lightblue\">Site: </span>" + HtmlUtils.htmlescape(site));
		}
		out.println("      </td>");

		
		/* Show buttons */
	 	out.println("\t   <td width=\"180px\">");
	    // Help, logout and reload are hidden on the login page and on the no-login hasher page,
	    // where they would only lead back to the login.
	    if (showlogout)
	    {
	    	out.println("          " + helpbutton.genHtml(requestquerycontext.get(), false, "myButton3"));
	    	out.println("          " + logoutbutton.genHtml(requestquerycontext.get(), false, "myButton3"));
	    	out.println("          " + reloadbutton.genHtml(requestquerycontext.get(), false, "myButton3"));
	    }
		out.println("      </td>");


		/* Show logged in user & nopasswordrequired message */
		out.println("   </td>");
		out.println("   <td class=\"tdmid\" width=\"240px\">");
		
		
		// The name comes from the role definition, not from the login cookie.
		if (loginname != null)
		{
			out.println("      <span class=\"lightblue\">Logged in as:</span> \"" + loginname + "\"<br/>");
		}

		// Shown on every page while password checking is off.
		if (nopasswordrequired)
		{
			out.println("      <br/><b>PASSWORD CHECKING DISABLED" + "</b>");
		}

		out.println("   </td>");
		out.println("   </tr>");
		
		out.println("   </table>");
		out.println("   </td>");
		

		/* Show company logo & copyright statement */
		out.println("   <td align=\"right\"><a href=\"" + COMPANYURL + "\" title=\"Vendor home page\"><img src=\"" + "images/standard/admin/" + "logo_grontmij.gif\" class=\"gmlogo\" /></a><br/>");
		out.println("       <span class=\"small\">" + CBInfoConst.copyright + "</span></td> ");
		out.println("   </tr>");
		
		
		out.println("</table>");
	}


	/** 
	 * Show the HTML trailer
	 * @param out
	 */
	public void showHtmlTrailer(PrintWriter out)
	{
		
		// Anchor matching the "top" anchor written by showHtmlHeader.
		out.println("<a name=\"bottom\"></a>\n");
		
		out.println("</div>\n</body>\n</html>\n");
	}

	/** the local javascript */
	private String genJavascript()
	{
		StringBuilder script;

		script = new StringBuilder();
		script.append("<script type=\"text/javascript\">\n");

		/* top-level tab selection */
		script.append("function dotab(tab)\n");
		script.append("{\n");
		// dotab reloads the servlet with only a tab parameter; that request has no command, so
		// handleRequest just shows the menu.
		script.append("   location.href='" + requestwebpath.get() + "?" + "tab" + "=' + tab;\n");
		script.append("}\n");
		script.append("\n");

		/* command selection */
		script.append("function docommand(command)\n");
		script.append("{\n");
		// docommand expects its argument to be a complete query string, such as "command=status".
		script.append("   location.href='" + requestwebpath.get() + "?' + command;\n");
		script.append("}\n");
		script.append("\n");

		/* link to other page */
		script.append("function href(url)\n");
		script.append("{\n");
		script.append("   location.href= url;\n");
		script.append("}\n");
		script.append("\n");

		/* back button should go backwards */
		script.append("function goback()\n");
		script.append("{\n");
		script.append("   window.history.back();\n");
		script.append("}\n");
		script.append("\n");

		/* end script */
		script.append("</script>\n");

		return script.toString();
	}

	/**
	 * Show the current (possibly new) set of tabs
	 * @param tab the current active tab
	 * @param command current command
	 * @param out
	 * @param nojquery true if jquery should not be used, false otherwise
	 */
	private void showTab(String tab, String command, PrintWriter out, boolean nojquery)
	{
		// Callers check that the role is not null before calling, since both branches below call
		// hasPrivilege on it.
		RoleDefinition role = requestrole.get();

		// The jQuery mode writes every permitted tab and its buttons at once and lets the tabs
		// widget switch between them in the browser; the other mode writes only the tab given by
		// the "tab" parameter.
		if (!nojquery)
		{

			/* include JQuery source code */
			out.println("<script src=\"" + JQUERYSRC + "\"></script>");
			out.println("<script src=\"" + JQUERYSRC_UI + "\"></script>");
			out.println("<script src=\"" + JQUERYSRC_COOKIE + "\"></script>");

			// use jquery to keep tab state
			out.println("<script>");
			out.println("   $(function() {");
			out.println("\t    $( \"#tabs\" ).tabs({");
			out.println("           cookie: {");
			out.println("               expires: 1 // store cookie for a day, without, it would be a session cookie");
			out.println("           },");
			out.println("           select: function(event, ui) { location.href='?#tabs-' + ui.panel.id; }");
			out.println("       });");
			out.println("   });");
			out.println("</script>");

			
			out.println("<div id=\"contentcontainer\">");
			out.println("<div class=\"demo\">");
			
			/* <div id="tabs"> start */
			out.println("<div id=\"tabs\">");

			/* generate the tab menu header */
			out.println("<ul>");
			// The anchors use the toplevel index, so a hidden tab leaves a gap in the numbering
			// while ids and anchors still match.
			for (int i = 0; i < toplevel.size(); i++)
			{
				/* only show permitted top-level menus */
				if (role.hasPrivilege(toplevel.get(i).getPrivilegeBits()))
				{
					out.println("   <li><a href=\"#tabs-" + i + "\">" + toplevel.get(i).getTitle() + "</a></li>");
				}
			}
			out.println("</ul>");

			/* for all top-level menus */
			for (int i = 0; i < toplevel.size(); i++)
			{
				/* only show permitted top-level menus */
				if (role.hasPrivilege(toplevel.get(i).getPrivilegeBits()))
				{
	
					/* id = tabs-i */
					out.println("<div id=\"tabs-" + i + "\">");
				
					/* show all the command buttons belonging to the top-level menu */
					ArrayList<CommandButton> vec = tabs.get(i);
					for (int j = 0; j < vec.size(); j++)
					{
						if (role.hasPrivilege(vec.get(j).getPrivilegeBits()))
						{
							// The button of the command now being shown is marked selected; in a
							// POST the target serves as the command.
							boolean selected = vec.get(j).getCommand().equals(command);
							out.println(vec.get(j).genHtml(requestquerycontext.get(), selected));
						}
					}
					
					/* </div> for tabs-i */
					out.println("</div>");
				}
			}
			
			/* </div> for tabs */
			out.println("</div>");
			out.println("</div>");
		}
		else
		{
			int idx;
			try 
			{
				// A missing or non-numeric tab parameter makes idx -1, so the top-level row is
				// written without a selection and no command row follows.
				idx = Integer.parseInt(tab);
			} catch (Exception e)
			{
				idx = -1;
			}


			/* print command buttons for all tabs */
			for (int i = 0; i < toplevel.size(); i++)
			{
				if (role.hasPrivilege(toplevel.get(i).getPrivilegeBits()))
				{
					// Top-level buttons are given their index as the value later passed back as
					// the tab parameter.
					out.println(toplevel.get(i).genHtml(Integer.toString(i), idx == i));
				}
			}

			out.println("<hr/>\n");

			/* print command buttons for selected tab */
			if (idx >= 0 && idx < toplevel.size())
			{
				// Example: tab=3 selects the WMS buttons; tab=9 is outside the eight menus, so
				// only the top-level row is shown.
				ArrayList<CommandButton> vec = tabs.get(idx);
				for (int i = 0; i < vec.size(); i++)
				{
					if (role.hasPrivilege(vec.get(i).getPrivilegeBits()))
					{
						boolean selected = vec.get(i).getCommand().equals(command);
						out.println(vec.get(i).genHtml(requestquerycontext.get(), selected));
					}
				}

				out.println("<hr/>\n");
			}
		}
	}




	

	/**
	 * Redirects to the login page
	 * @param servreq
	 * @param servresp
	 * @throws IOException
	 */
	private static void redirectToLoginPage(HttpServletRequest servreq, HttpServletResponse servresp) throws IOException
	{
		// No login name and no message are passed, so the login form starts with the default name
		// and no notice.
		redirectToLoginPage(servreq, servresp, null);
	}

	/**
	 * Redirects to the login page
	 * @param servreq
	 * @param servresp
	 * @throws IOException
	 */
	private static void redirectToLoginPage(HttpServletRequest servreq, HttpServletResponse servresp, String login) throws IOException
	{
		redirectToLoginPage(servreq, servresp, login, null);
	}

	/**
	 * Redirects to the login page
	 * @param servreq
	 * @param servresp
	 * @param login
	 * @param message
	 * @throws IOException
	 */
	private static void redirectToLoginPage(HttpServletRequest servreq, HttpServletResponse servresp, String login, String message) throws IOException
	{
		// The new query string adds login and message to the request's parameters; the presence of
		// "login" is what makes handleRequest show the login page.
		String querystring = QueryStringEncoder.genNewQueryString(servreq, new AVP("login", login), new AVP("message", message));
		// Redirects to the same URI, so the login page is served by this servlet's GET path.
		servresp.sendRedirect(servreq.getRequestURI() + '?' + querystring);
	}



	/**
	 * Logs out by clearing the login cookies and redirecting to the login page.
	 */
	public class LogoutHandler extends WebRequestHandler
	{
		@Override
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception{

			/* flag removal of the logindata and ticket cookies */
			response.reset();
			// response.reset drops the page header already buffered by handleRequest before these
			// cookies are added, so the redirect is sent alone.
			Cookie logindataCookie = new Cookie(S_cbinfo_admin_logindata, "empty");
			logindataCookie.setPath(requestwebpath.get());
			// A max age of 0 with the same name and path as the login cookies tells the browser to
			// delete them.
			logindataCookie.setMaxAge(0);
			response.addCookie(logindataCookie);
			
			Cookie ticketCookie = new Cookie(S_cbinfo_admin_ticket, "empty");
			ticketCookie.setPath(requestwebpath.get());
			ticketCookie.setMaxAge(0);
			response.addCookie(ticketCookie);
			// requestlogin holds the login read by checkLoginCredentials for this request.
			dolog("User \"" + requestlogin.get() + "\" logged out from " + servreq.getRemoteAddr());
			
			// Returns an empty string because the response is now a redirect and the caller only
			// prints the result.
			redirectToLoginPage(servreq, response, null, "Logged out");
			return("");
		}

	}

	/**
	 * Redirect to the Permission Manager
	 */
	public class PermissionManagerRedirect extends WebRequestHandler
	{
		@Override
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception{

			// Clears the already buffered page so the redirect can replace it.
			response.reset();
			// The target is the configured value of "cbinfo.admin.pm.site.url", read through the
			// static CBInfoParam accessor.
			String pmurl = CBInfoParam.getStringValue("cbinfo.admin.pm.site.url");
			response.sendRedirect(pmurl);
			return("");
		}

	}
	
	/** 
	 * Redirect to the Tomcat Manager
	 */
	public class TomcatManagerRedirect extends WebRequestHandler
	{
		@Override
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception{

			// Same pattern as PermissionManagerRedirect, using the
			// "cbinfo.admin.tomcat.manager.url" parameter.
			response.reset();
			String managerurl = CBInfoParam.getStringValue("cbinfo.admin.tomcat.manager.url");
			response.sendRedirect(managerurl);
			return("");
		}

	}
	

	/**
	 * Handles the login form POST: checks the password and sets the login cookies.
	 */
	public class LoginPostHandler extends WebRequestHandler
	{
		@Override
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse servresp, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
		{

			String login = servreq.getParameter("login");
			String password = servreq.getParameter("password");
			String storedpass;
			String logindata;
			String message;

			// Both form fields must be present; a missing field leads to the internal-error
			// redirect at the end of the method.
			if (login != null && password != null)
			{
				// The typed name is the rolemap key, so only the names registered in buildRoleMap
				// can log in.
				RoleDefinition loginrole = rolemap.get(login);
				// The role is stored before the null check, so on an unknown name requestrole
				// holds null for the rest of this request.
				requestrole.set(loginrole);
				if (loginrole == null)
				{
					// An unknown user name neither raises nor resets the login delay.
					logger.warn("Non-existing user name \"" + login + "\" from " + servreq.getRemoteAddr());
					redirectToLoginPage(servreq, servresp, null, "User name does not exist");
					return null;
				}
				
				/* check password */
				try
				{
					// The stored hash is read from the configuration label of the role, such as
					// "cbinfo.admin.adminpass" for admin.
					storedpass = gres.getCBInfoParam().getLocalStringValue(loginrole.getPasswdConfLabel());
					// A role without a configured password cannot log in at all, even in
					// no-password mode, which applies only to requests without cookies.
					if (storedpass == null)
					{
						logger.error("Password not configured for role \"" + login + "\" [Parameter: " + loginrole.getPasswdConfLabel() + "]");
						redirectToLoginPage(servreq, servresp, login, "No password has been configured for user!");
						loginDelay(false);
						return null;
					}
					
					// Configuration errors reset the delay, because they are not guessing
					// attempts.
					if (!PasswordHasher.isValidHash(storedpass))
					{
						logger.error("Invalid password hash for user \"" + login + "\" [Parameter: " + loginrole.getPasswdConfLabel() + "]");
						redirectToLoginPage(servreq, servresp, login, "Stored password hash is invalid!  Fix the configuration.");
						loginDelay(false);
						return null;
					}
					
					// A password shorter than MINPASSLEN_PLAIN (five characters) is rejected
					// before hashing and counts as a failed attempt.
					if (password.length() < MINPASSLEN_PLAIN)
					{
						dolog("Password too short for \"" + login + "\" [Parameter: " + loginrole.getPasswdConfLabel() + "]");
						redirectToLoginPage(servreq, servresp, login, "Password too short");
						loginDelay(true);
						return null;
					}
					
					if (!PasswordHasher.isValidHash(storedpass))
					{
						logger.error("Stored password hash is invalid for \"" + login + "\" [Parameter: " + loginrole.getPasswdConfLabel() + "]");
						redirectToLoginPage(servreq, servresp, login, "Invalid password hash, contact administrator");
						loginDelay(false);
						return null;
					}
					
					// This branch and the too-short check raise the login delay.
					if (!PasswordHasher.comparePasswordToHash(password, storedpass))
					{
						logger.warn("Bad login attempt on \"" + login + "\" " + " (from " + servreq.getRemoteAddr() + ")");
						message = "Wrong password, please try again";
						// The CAPS LOCK hint only changes the message; the attempt still counts as
						// a failure.
						if (PasswordHasher.capsLockWarn(password))
						{
							message = "Wrong password.  Check CAPS LOCK and try again";
						}
						redirectToLoginPage(servreq, servresp, login, message);
						loginDelay(true);
						return null;
					}
					
					/* password matches, reset the login delay */
					loginDelay(false);
					
					/* log in: generate the logindata and ticket cookies */
					String now = Long.toString(System.currentTimeMillis());
					// On a fresh login the login time and the last activity time are the same
					// instant, so both timeouts start at that moment.
					logindata = genTicketData(servreq, login, now, now);
					String ticket = cryptoticket.genTicket(logindata);
					Cookie logindataCookie = new Cookie(S_cbinfo_admin_logindata, CookieEncoder.encode(logindata));
					Cookie ticketCookie = new Cookie(S_cbinfo_admin_ticket, CookieEncoder.encode(ticket));
					
					
					/* set webpath from the POST request URI */
					requestquerycontext.set(AdminServletUtils.filterQueryContext(servreq, "tab"));
					// The cookie path is the URI of this POST, which checkLoginCredentials must
					// reproduce from the context and servlet path when it reissues the cookies.
					requestwebpath.set(servreq.getRequestURI());
					logindataCookie.setPath(requestwebpath.get());
					ticketCookie.setPath(requestwebpath.get());
					servresp.addCookie(logindataCookie);
					servresp.addCookie(ticketCookie);
	
					/* keep parameter "nojquery" */
					String nojquerystring = servreq.getParameter("nojquery") != null ? "nojquery" : "";
	
					/* redirect to a default tab */
					servresp.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.join("command=status&tab=0", nojquerystring));
					// The redirect sent just before this lands on the status command in tab 0, so
					// the first page after login is the System tab.
					dolog("User \"" + login + "\" logged in from " + servreq.getRemoteAddr());
					
					/* all right! */
					return "";
				}
				catch (Exception e)
				{
					// Any failure from reading the configuration, hashing or writing the cookies
					// is wrapped, so the caller sees a ServletException.
					logger.error(e);
					// doPost catches this, logs it and shows an error message in the page.
					throw new ServletException(e);
				}
			}

			/* else: missing login or password, for some reason */
			logger.error("INTERNAL ERROR: missing login or password fields in POST (from " + servreq.getRemoteAddr() + ")");
			// The internal-error redirect keeps any login name that was sent, so the form can be
			// pre-filled.
			redirectToLoginPage(servreq, servresp, login, "INTERNAL ERROR");
			return null;
		}
	}



}
