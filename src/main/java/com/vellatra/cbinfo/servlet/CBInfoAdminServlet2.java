/*
 * Serves a password-protected HTML admin console. A GET request names a command that is looked up
 * in a command table and checked against the caller's role bits. Its handler then runs inside a
 * pooled session, and the page header, top bar and tab menu are drawn around its output. A POST
 * request is dispatched by its target parameter to a smaller table covering login, password
 * hashing and parameter encryption. init builds the role, command and tab tables in a fixed order,
 * and logins travel in two cookies (a semicolon-separated data string and a ticket derived from
 * it) that every authenticated request verifies and reissues with a fresh activity time. doGet and
 * doPost are synchronized, so the per-request instance fields webpath, querycontext, login and
 * loginrole are written and read by one request at a time.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.cbinfo.servlet.adminservlet.AVP;
import com.vellatra.cbinfo.servlet.adminservlet.AccessLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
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
import com.vellatra.cbinfo.servlet.adminservlet.DownloadSiteHandler;
import com.vellatra.cbinfo.servlet.adminservlet.EndpointHandler;
import com.vellatra.cbinfo.servlet.adminservlet.EndpointsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.FontsetCustomHandler;
import com.vellatra.cbinfo.servlet.adminservlet.FontsetGeneratedHandler;
import com.vellatra.cbinfo.servlet.adminservlet.FontsetStandardHandler;
import com.vellatra.cbinfo.servlet.adminservlet.HelpHandler;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.servlet.adminservlet.HttpRequestsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.InstallationLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.IsapiConfHandler;
import com.vellatra.cbinfo.servlet.adminservlet.IsapiLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.IsapiUrimapHandler;
import com.vellatra.cbinfo.servlet.adminservlet.IsapiWorkersHandler;
import com.vellatra.cbinfo.servlet.adminservlet.LoadTimesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.MapserverDebugLogsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.MapserverEpsgFileHandler;
import com.vellatra.cbinfo.servlet.adminservlet.MapserverLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ModulesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PCollectionHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PCollectionsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PageStatHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PageStatsResetHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PagesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ParamEncrypterHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ParametersHandler;
import com.vellatra.cbinfo.servlet.adminservlet.PasswordHasher;
import com.vellatra.cbinfo.servlet.adminservlet.PasswordHasherHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ProfileHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ProfilesHandler;
import com.vellatra.cbinfo.servlet.adminservlet.QueryStringEncoder;
import com.vellatra.cbinfo.servlet.adminservlet.ReadDatasourceHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RemoveExpiredSessionsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RequestLogFilterHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RequestLogListingHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RequestStatsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.RoleDefinition;
import com.vellatra.cbinfo.servlet.adminservlet.SFSConfCacheHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SFSConfigHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SFSLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SFSStatusHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SessionCommandHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SessionsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ShowSpatialMapLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SimpleRequestHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SiteLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SortedTableHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SpatialMapStdoutHandler;
import com.vellatra.cbinfo.servlet.adminservlet.StatusHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SymbolsetCustomHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SymbolsetGeneratedHandler;
import com.vellatra.cbinfo.servlet.adminservlet.SymbolsetStandardHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TextRequestHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TextsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TomcatConfHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TomcatLogHandler;
import com.vellatra.cbinfo.servlet.adminservlet.TopLevelButton;
import com.vellatra.cbinfo.servlet.adminservlet.UnsortedTableHandler;
import com.vellatra.cbinfo.servlet.adminservlet.ValidateConfiguration;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheClearHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheDeleteHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSCacheShowHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WMSStatsHandler;
import com.vellatra.cbinfo.servlet.adminservlet.WebCommand;
import com.vellatra.cbinfo.servlet.adminservlet.WebRequestHandler;
import com.vellatra.cbinfo.servlet.adminservlet.XPathsHandler;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.vellatra.jdaf.session.client.SessionPool;
import com.tormeria.lib.util.CaselessMap;
import com.tormeria.lib.util.TimeInterval;
import com.tormeria.lib.util.TimeString;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

// For documentation, see the help pages.

public class CBInfoAdminServlet2 extends HttpServlet {

	private static final long serialVersionUID = 1L;

	/**
	 * Static so that the static dolog and the overridden log method write through the same logger
	 * as the instance code.
	 */
	private  static final JdafLogger logger = new JdafLogger(CBInfoAdminServlet2.class, "AdminConsole");

	/**
	 * Set on every GET and POST response before getWriter is called, because the servlet API fixes
	 * the writer's character encoding from the content type in force at that moment; setting it
	 * afterwards would leave the UTF-8 charset without effect on the writer.
	 */
	private static final String CONTENT_TYPE = "text/html; charset=\"utf-8\"";
	/**
	 * Written as the first field of every ticket data string and compared on each credential
	 * check, so a ticket whose data names a different realm is refused even when its signature
	 * matches.
	 */
	private static final String REALM        = "AdminServlet2";

	/**
	 * Set before the writer is obtained in doGet and doPost. response.reset, used by the login,
	 * logout and redirect handlers, only works while nothing has been committed, and a 32 KB
	 * buffer normally still holds the header and top bar already printed by doPost or
	 * handleRequest at that point.
	 */
	public static final int SERVLET_RESPONSE_BUFFER_SIZE = 32 * 1024;

	/**
	 * LoginPostHandler rejects a typed password shorter than this before comparing it with the
	 * stored hash; a four-character password is turned away and counts as a failed attempt for
	 * loginDelay.
	 */
	public static final int MINPASSLEN_PLAIN  = 5;
	public static final int MINPASSLEN_HASHED = 5;

	/**
	 * Most of these values match keys registered in buildWebCmdMap, so code holding one of these
	 * constants can name a console command without repeating the literal.
	 */
	public static final String WEBCMD_LOGOUT                  = "logout";
	public static final String WEBCMD_INVALIDATELOGINS        = "invalidatelogins";
	public static final String WEBCMD_HELP                    = "help";
	public static final String WEBCMD_SESSIONSALL             = "sessionsall";
	public static final String WEBCMD_SESSIONSNONEXPIRED      = "sessionsnonexpired";
	public static final String WEBCMD_SESSIONSMARKED          = "sessionsmarked";
	public static final String WEBCMD_SESSIONSACTIVE          = "sessionsactive";
	public static final String WEBCMD_SHOWSPATIALMAPLOGERRORS = "showspatialmaplogerrors";
	public static final String WEBCMD_PASSWORDHASHER          = "passwordhasher";
	public static final String WEBCMD_PASSWORDHASHERNOLOGIN   = "passwordhashernologin";
	public static final String WEBCMD_PARAMENCRYPTER          = "paramencrypter";
	public static final String WEBCMD_DECRYPT                 = "decrypt";
	public static final String WEBCMD_TOMCATMANAGER           = "tomcatmanager";
	public static final String WEBCMD_PERMISSIONMANAGER       = "permissionmanager";
	public static final String WEBCMD_PMTESTCONFIGURATION     = "pmtestconfiguration";
	public static final String WEBCMD_GEOSERVER               = "geoserver";
	public static final String WEBCMD_SITEINSPECTOR           = "siteinspector";
	public static final String WEBCMD_DOCUMENTATION           = "documentation";
	public static final String WEBCMD_SYMBOLSETSTANDARD       = "symbolsetstandard";
	public static final String WEBCMD_SYMBOLSETCUSTOM         = "symbolsetcustom";
	public static final String WEBCMD_SYMBOLSETGENERATED      = "symbolsetgenerated";
	public static final String WEBCMD_FONTSETSTANDARD         = "fontsetstandard";
	public static final String WEBCMD_FONTSETCUSTOM           = "fontsetcustom";
	public static final String WEBCMD_FONTSETGENERATED        = "fontsetgenerated";

	/**
	 * Used by handleRequest when the GET request has no command parameter, so the bare servlet URL
	 * shows the status page, provided the caller passes the privilege check for it.
	 */
	private static final String DEFAULT_COMMAND = "status";

	// default login timeouts: 24 hours (hard) and 8 hours (soft)
	private static final long HARDTIMEOUT_MILLIS = 86400000L;
	/**
	 * 28,800,000 ms is 8 × 3600 × 1000; the hard default above is 86,400,000 ms, that is 24 × 3600
	 * × 1000.
	 */
	private static final long SOFTTIMEOUT_MILLIS = 28800000L;


	/**
	 * Replaced in readParams when cbinfo.admin.hardtimeout is set: TimeString.parse gives a value
	 * in seconds that is multiplied by 1000, so a parsed 3600 becomes 3,600,000 ms. It is measured
	 * from the login time stored in the ticket, which is never refreshed.
	 */
	private long hardtimeout_millis = HARDTIMEOUT_MILLIS;
	/**
	 * Measured from the last-activity time in the ticket, which checkLoginCredentials rewrites to
	 * the current time on every successful check; an idle console therefore expires after this
	 * interval even though the hard limit is longer.
	 */
	private long softtimeout_millis = SOFTTIMEOUT_MILLIS;


	/**
	 * When true, a request carrying no login cookies is accepted with nopassrole instead of being
	 * sent to the login page, and the top bar prints a notice saying password checking is off.
	 */
	private boolean nopasswordrequired    = false;


	/**
	 * Assigned in initGlobalResources and read by readParams and LoginPostHandler for local
	 * parameters such as the stored password hashes.
	 */
	private GlobalRessources             gres;
	/**
	 * Created once in init. genTicket is applied both when a ticket is issued and when one is
	 * verified, and the two results must be identical strings for the login to be accepted.
	 */
	private CryptoTicket             cryptoticket;

	/**
	 * Kept outside rolemap, so no login name typed on the login page can select it; it is only
	 * assigned in checkLoginCredentials when no cookies are present and passwords are not
	 * required.
	 */
	private RoleDefinition       nopassrole;

	/**
	 * Role of the current request, or null when the request is not authenticated.
	 * checkLoginCredentials sets it, doPost clears it first, and showTab and handleRequest read it
	 * to decide what to show and allow.
	 */
	private RoleDefinition       loginrole;
	
	
	/**
	 * cmdmap serves GET requests keyed by the command parameter, postmap serves POST requests
	 * keyed by the target parameter, and rolemap maps login names to roles; all three are
	 * CaselessMap instances filled once during init.
	 */
	private CaselessMap<WebCommand> cmdmap  = new CaselessMap<WebCommand>();
	private CaselessMap<WebCommand> postmap = new CaselessMap<WebCommand>();
	private CaselessMap<RoleDefinition> rolemap = new CaselessMap<RoleDefinition>();

	/**
	 * Parallel lists: toplevel.get(i) is the heading for the button list tabs.get(i). buildTabs
	 * fills them in matching order and computePrivilegeBits and showTab rely on the shared index.
	 */
	private ArrayList<TopLevelButton>  toplevel = new ArrayList<TopLevelButton>();
	private ArrayList<List<CommandButton>>         tabs = new ArrayList<List<CommandButton>>();

	/**
	 * Drawn in the top bar rather than inside a tab, and only when showTopbar is called with
	 * showlogout true.
	 */
	private CommandButton logoutbutton;
	private CommandButton helpbutton;
	private CommandButton reloadbutton;

	/**
	 * Context path plus servlet path of the current request; used as the cookie path and as the
	 * base URL in the generated JavaScript. LoginPostHandler overwrites it with the request URI.
	 */
	private String webpath;
	/**
	 * Query-string context built by AdminServletUtils.filterQueryContext and passed to every
	 * button's genHtml, so buttons drawn on a page carry it into their links.
	 */
	private String querycontext;
	/**
	 * Login name parsed from the ticket by the last checkLoginCredentials call, or null;
	 * LogoutHandler reads it for its log line.
	 */
	private String login;




	//======================================
	// INIT
	//======================================

	public void init(ServletConfig config) throws ServletException {
		// The steps below run in a fixed order: global resources before readParams (which reads
		// parameters through gres), the role and command maps before computePrivilegeBits, and
		// buildTabs before it too, since the bits are copied from commands onto buttons.
		super.init(config);

		// Stores the container's server info string in a static field of CBInfoServlet, making it
		// available to code outside this servlet.
		CBInfoServlet.tomcat_version = config.getServletContext().getServerInfo();

		try {
			boolean assertionsenabled = false;
			// The assignment inside the assert only runs when the JVM has assertions enabled, so
			// the flag records whether the size and command checks in buildTabs and
			// computePrivilegeBits will actually be evaluated.
			assert assertionsenabled = true;
			logger.notice("Assertions are " + (assertionsenabled ? "ENABLED" : "DISABLED"));
			initGlobalResources(config);
			cryptoticket = new CryptoTicket();
			readParams();
			buildRoleMap();
			buildWebCmdMap();
			buildTabs();
			computePrivilegeBits();
		} catch (Exception e) {
			// Any failure in the chain is logged and rethrown as ServletException; the container
			// then does not put this servlet into service.
			logger.severe(e);
			throw new ServletException(e);
		}
	}

	public void destroy() {
		logger.notice("AdminServlet2 shutting down");
		logger.info("Number of log messages per log level:");
		// getStats returns per-level counters; the loop prints indices 11 down to 1 with each
		// symbolic level name padded to 20 characters, so the counts line up in one column.
		long[] stats = JdafLogger.getStats();
		for (int i = 11; i >= 1; i--)
			logger.info(rpad(JdafLogger.getSymbolicLogLevel(i), 20) + " " + stats[i]);
		long maxsessions = 0;
		// If the session manager cannot be reached at shutdown the count stays 0 and the remaining
		// summary is still logged.
		try {
			maxsessions = CBInfoSessionManager.getInstance().getMaxActiveCount();
		} catch (Exception e) {
			// do nothing
		}
		logger.info("Maximum number of sessions: " + maxsessions + " (" + CBInfoParam.getStringValue("cbinfo.ses.maxsession") + " max)");
		// maxMemory is the JVM's upper limit and totalMemory is the heap currently reserved; the
		// log line calls the latter the peak.
		long vmsize = AdminServletUtils.roundToMegabyte(Runtime.getRuntime().maxMemory());
		long vmpeak = AdminServletUtils.roundToMegabyte(Runtime.getRuntime().totalMemory());
		logger.info("Peak memory usage: " + vmpeak + " MB of " + vmsize + " MB maximum");
	}


	/**
	 * Pads with spaces up to pad characters: rpad("abc", 5) gives "abc  ". Text already at least
	 * pad long is returned unchanged and is never cut.
	 */
	private String rpad(String text, int pad) {
		StringBuilder sb = new StringBuilder(pad);
		sb.append(text);
		for (int i = text.length(); i < pad; i++)
			sb.append(' ');
		return sb.toString();
	}

	private void initGlobalResources(ServletConfig config) throws Exception {
		// The web root's real path is made canonical before it is handed to GlobalRessources as
		// its root directory.
		String wwwroot = config.getServletContext().getRealPath("/");
		String dir = new File(wwwroot).getCanonicalPath();
		try {
			gres = GlobalRessources.getInstance();
			gres.setRootDir(dir);
			// When the singleton reports it is not ok after the root directory is set, a reload is
			// attempted at once rather than waiting for the first GET request.
			if (!gres.isOk()) 
				GlobalRessources.getInstance().reloadIfNeeded();
		} catch (Throwable e) {
			// A Throwable here is only logged, not rethrown, so init carries on to readParams with
			// whatever state gres was left in.
			logger.error("Caught exception trying to initialise cbinfo.", e);
		}
	}

	//==================================================================================================
	// Read parameters
	//==================================================================================================

	private void readParams() throws Exception {

		// Each of the three parameters is optional: when getLocalStringValue returns null the
		// default set at field declaration stays in force and a warning is logged.
		String param = gres.getCBInfoParam().getLocalStringValue("cbinfo.admin.hardtimeout");
		if (param != null) 
			hardtimeout_millis = TimeString.parse(param) * 1000L;
		else
			logger.warn("CBInfo configuration parameter 'cbinfo.admin.hardtimeout' not found, falling back to defaults");
		param = gres.getCBInfoParam().getLocalStringValue("cbinfo.admin.softtimeout");
		if (param != null) 
			softtimeout_millis = TimeString.parse(param) * 1000L;
		else
			logger.warn("CBInfo configuration parameter 'cbinfo.admin.softtimeout' not found, falling back to defaults");
		param = gres.getCBInfoParam().getLocalStringValue("cbinfo.admin.nopasswordrequired");
		// StringUtil.isTrue decides which strings count as true; any other value leaves passwords
		// required.
		if (param != null) 
			nopasswordrequired = StringUtil.isTrue(param);
		else
			logger.warn("CBInfo configuration parameter 'cbinfo.admin.nopasswordrequired' not found");
		if (nopasswordrequired)
			logger.notice("Password authentication for the Admin Console disabled");
	}



	private void buildRoleMap() {
		// Each role takes a display name, the name of the configuration parameter holding its
		// password hash, and its privilege bits. The admin roles carry 0x0F, roadmin 0x07 and user
		// 0x03; in bit terms 0x03 contains the 2 bit but not the 4 bit, and whether a role may run
		// a command is decided by RoleDefinition.hasPrivilege.
		nopassrole   =            new RoleDefinition("nopass",  "",                        0x0F);
		// The keys are the login names typed on the login page; five separate admin logins exist,
		// each with its own password parameter.
		rolemap.put("admin",      new RoleDefinition("Admin",   "cbinfo.admin.adminpass",  0x0F));
		rolemap.put("admin2",     new RoleDefinition("Admin2",  "cbinfo.admin.adminpass2", 0x0F));
		rolemap.put("admin3",     new RoleDefinition("Admin3",  "cbinfo.admin.adminpass3", 0x0F));
		rolemap.put("admin4",     new RoleDefinition("Admin4",  "cbinfo.admin.adminpass4", 0x0F));
		rolemap.put("admin5",     new RoleDefinition("Admin5",  "cbinfo.admin.adminpass5", 0x0F));
		rolemap.put("roadmin",    new RoleDefinition("RO Admin","cbinfo.admin.roadminpass",0x07));
		rolemap.put("user",       new RoleDefinition("User",    "cbinfo.admin.userpass",   0x03));
	}


	//===========================================
	// WebCmdLinks
	//===========================================


	private void buildWebCmdMap() {
		// Each entry maps a command key to a title, a handler instance, a request string and
		// privilege bits; the bits are 2 or 4 throughout this map. Handler classes such as
		// DirectoryListingHandler, SessionsHandler and WMSStatsHandler are registered under
		// several keys, each with its own instance and its own request string.
		cmdmap.put("status",                new WebCommand("System Status",                    new StatusHandler(),               "status",                2));
		cmdmap.put("version",               new WebCommand("Version information",              new UnsortedTableHandler(),        "version",               2));
		cmdmap.put("hotfixes",              new WebCommand("Show what hotfixes have been applied to the standard SpatialMap installation",
															                                      new DirectoryListingByDateHandler(), "hotfixes",              2));
		// Marked 4, like other commands that change state or expose files, while read-only
		// listings such as status and version are marked 2.
		cmdmap.put("reloadconfig",   		new WebCommand("Reload Site Configuration",     		  new SimpleRequestHandler(),        "reloadconfig",          4));
		cmdmap.put("environment",           new WebCommand("Environment",  		              new SortedTableHandler(),          "environment",           2));
		cmdmap.put("properties",            new WebCommand("Java properties",                 new SortedTableHandler(),          "properties",            2));
		cmdmap.put("libs",                  new WebCommand("Libraries",                       new DirectoryListingHandler(),     "libs",                  2));
		cmdmap.put("classes",               new WebCommand("Java class files",                new DirectoryListingHandler(),     "classes",               2));
		cmdmap.put("licences",              new WebCommand("Licences",                        new DirectoryListingHandler(),     "licences",              2));
		cmdmap.put("publictempfiles",       new WebCommand("Public Temporary Files",          new DirectoryListingHandler(),     "publictempfiles",       4));
		cmdmap.put("privatetempfiles",      new WebCommand("Private Temporary Files",         new DirectoryListingHandler(),     "privatetempfiles",      4));
		cmdmap.put("downloadsite",          new WebCommand("Download Site",        			  new DownloadSiteHandler(),         "downloadsite",          4));

		cmdmap.put("memory",                new WebCommand("Memory Usage",                    new UnsortedTableHandler(),        "memory",                2));
		cmdmap.put("pagestats",             new WebCommand("Page Statistics",                 new PageStatHandler(),             "pagestats",             4));
		// An empty title is used for action commands such as this reset, which are reached from
		// links on other pages; the title feeds the page header through getTitle.
		cmdmap.put("pagestatsreset",        new WebCommand("",    							  new PageStatsResetHandler(),	     "pagestatsreset",        4));
		cmdmap.put("httprequests",          new WebCommand("Http Activity",                   new HttpRequestsHandler(),         "httprequests",          4));
		cmdmap.put("activerequests",        new WebCommand("Requests Workers",                new SortedTableHandler(),          "activerequests",        4));
		cmdmap.put("requeststats",          new WebCommand("Request Statistics",              new RequestStatsHandler(),         "requeststats",          4));
		cmdmap.put("resetrequeststats",     new WebCommand("",                                new TextRequestHandler(),          "resetrequeststats",     4));
		cmdmap.put("loadtimes",             new WebCommand("Load Timings",                    new LoadTimesHandler(),            "loadtimes",             4));
		cmdmap.put("xpaths",                new WebCommand("XPaths",                          new XPathsHandler(),               "xpaths",                4));
		cmdmap.put("sessionsnonexpired",    new WebCommand("Non-expired Sessions",            new SessionsHandler(),             "sessionsnonexpired",    4));
		cmdmap.put("sessionsactive",        new WebCommand("Running Sessions",                new SessionsHandler(),             "sessionsactive",        4));
		cmdmap.put("sessionsmarked",        new WebCommand("Marked Sessions",                 new SessionsHandler(),             "sessionsmarked",        4));
        cmdmap.put("sessionsall",           new WebCommand("All Sessions",                    new SessionsHandler(),             "sessionsall",           4));
        cmdmap.put("pcollections",          new WebCommand("PCollections for Session",        new PCollectionsHandler(),         "pcollections",          4));
        cmdmap.put("pcollection",           new WebCommand("PCollection",                     new PCollectionHandler(),          "pcollection",           4));
        cmdmap.put("removesession",         new WebCommand("",                                new SessionCommandHandler(),       "removesession",         4));
        cmdmap.put("abortsession",          new WebCommand("",                                new SessionCommandHandler(),       "abortsession",          4));
        // Unlike the other session actions this one carries bits 2.
        cmdmap.put("filtersession",         new WebCommand("",                                new SessionCommandHandler(),       "filtersession",         2));
        cmdmap.put("togglemarksession",     new WebCommand("",                                new SessionCommandHandler(),       "togglemarksession",     4));
        cmdmap.put("removeexpiredsessions", new WebCommand("",                                new RemoveExpiredSessionsHandler(),"removeexpiredsessions", 4));
        cmdmap.put("wmsstats",              new WebCommand("WMS Statistics",                  new WMSStatsHandler(),             "wmsstats",              4));
        cmdmap.put("wmsstatstiled",         new WebCommand("WMS Statistics - tiled",          new WMSStatsHandler(),             "wmsstatstiled",         4));
        cmdmap.put("wmsstatsnontiled",      new WebCommand("WMS Statistics - non-tiled",      new WMSStatsHandler(),             "wmsstatsnontiled",      4));
        cmdmap.put("wmscache",              new WebCommand("WMS Cache",                       new WMSCacheHandler(),             "wmscache",              4));
        cmdmap.put("wmscacheshow",          new WebCommand("",                                new WMSCacheShowHandler(),         "wmscacheshow",          4));
        cmdmap.put("wmscacheclear",         new WebCommand("",                                new WMSCacheClearHandler(),        "wmscacheclear",         4));
        cmdmap.put("wmscachedelete",        new WebCommand("",                                new WMSCacheDeleteHandler(),       "wmscachedelete",        4));

        cmdmap.put("symbolsetstandard",     new WebCommand("Standard Symbolset",              new SymbolsetStandardHandler(),    "symbolsetstandard",     2));
        cmdmap.put("symbolsetcustom",       new WebCommand("Custom Symbolset",                new SymbolsetCustomHandler(),      "symbolsetcustom",       2));
        cmdmap.put("symbolsetgenerated",    new WebCommand("Generated Symbolset",             new SymbolsetGeneratedHandler(),   "symbolsetgenerated",    2));
        cmdmap.put("fontsetstandard",       new WebCommand("Standard Fontset",                new FontsetStandardHandler(),      "fontsetstandard",       2));
        cmdmap.put("fontsetcustom",         new WebCommand("Custom Fontset",                  new FontsetCustomHandler(),        "fontsetcustom",         2));
        cmdmap.put("fontsetgenerated",      new WebCommand("Generated Fontset",               new FontsetGeneratedHandler(),     "fontsetgenerated",      2));
        cmdmap.put("mapserverepsgfile",     new WebCommand("MapServer EPSG file",             new MapserverEpsgFileHandler(),    "mapserverepsgfile",     2));

        cmdmap.put("parameters",            new WebCommand("Parameters",                      new ParametersHandler(),           "parameters",            2));
        cmdmap.put("profiles",              new WebCommand("Profiles",                        new ProfilesHandler(),             "profiles",              2));
        cmdmap.put("modules",               new WebCommand("Modules",                         new ModulesHandler(),              "modules",               2));
        cmdmap.put("salesmodules",          new WebCommand("Sales Modules",                   new SortedTableHandler(),          "salesmodules",          2));
        cmdmap.put("endpoints",             new WebCommand("Endpoints",                       new EndpointsHandler(),            "endpoints",             2));
        cmdmap.put("endpoint",              new WebCommand("Endpoint",                        new EndpointHandler(),             "endpoint",              2));
        cmdmap.put("datasources",           new WebCommand("Datasources",                     new DatasourcesHandler(),          "datasources",           2));
        cmdmap.put("datasource",            new WebCommand("Datasource",                      new DatasourceHandler(),           "datasource",            2));
        cmdmap.put("readdatasource",        new WebCommand("Datasource",                      new ReadDatasourceHandler(),       "readdatasource",        2));
        cmdmap.put("profile",               new WebCommand("Profile",                         new ProfileHandler(),              "profile",               2));
        cmdmap.put("pages",                 new WebCommand("Pages",        	                  new PagesHandler(),                "pages",                 2));
        cmdmap.put("texts",                 new WebCommand("Texts",                           new TextsHandler(),                "texts",                 2));
        cmdmap.put("doccache",              new WebCommand("Document Cache",                  new DocCacheHandler(),             "doccache",              2));
        // The title and handler arguments span two source lines here; the request string and bits
        // follow on the second line.
        cmdmap.put("cbinfoconfig",          new WebCommand("SpatialMap Configuration Files (top level only)",
                                                                                              new DirectoryListingHandler(),     "cbinfoconfig",          4));
        cmdmap.put("tomcatconf",            new WebCommand("Tomcat Configuration Files", 	  new TomcatConfHandler(),           "tomcatconf",            4));
        // Registered without a request string, unlike most entries, so the bits are the third
        // argument.
        cmdmap.put("validateconfiguration", new WebCommand("Validate Configuration",          new ValidateConfiguration(),                                4));

        cmdmap.put("sfsschemas",            new WebCommand("SFS GML schemas",                 new DirectoryListingHandler(),	  "sfsschemas",            2));
        cmdmap.put("sfslogfiles",           new WebCommand("SFS Log Dir",                     new DirectoryListingByDateHandler(),"sfslogfiles",          2));
        cmdmap.put("sfslog",                new WebCommand("SFS Log",                         new SFSLogHandler(),               "sfslog",                2));
        cmdmap.put("sfsconfig",             new WebCommand("SFS Configuration",               new SFSConfigHandler(),            "sfsconfig",             4));
        cmdmap.put("sfsconfcache",          new WebCommand("SSM SFS config cache",            new SFSConfCacheHandler(),	     "sfsconfcache",          4));
        cmdmap.put("sfsstatus",             new WebCommand("SFS Startup Status",              new SFSStatusHandler(),		     "sfsstatus",             2));

        cmdmap.put("tomcatlibs",            new WebCommand("Tomcat Libraries",                new DirectoryListingHandler(),	  "tomcatlibs",            2));
        cmdmap.put("tomcatbin",             new WebCommand("Tomcat bin",                      new DirectoryListingHandler(),	  "tomcatbin",             2));
        cmdmap.put("pmlogfiles",            new WebCommand("PM Log Dir",                      new DirectoryListingByDateHandler(),"pmlogfiles",	          2));
        cmdmap.put("sitelog",               new WebCommand("Site Log",                        new SiteLogHandler(),              "sitelog",               4));
        cmdmap.put("installationlog",       new WebCommand("Installation Log",                new InstallationLogHandler(),      "installationlog",       4));
        cmdmap.put("geoserverlogfiles",     new WebCommand("GeoServer log dir",               new DirectoryListingByDateHandler(),"geoserverlogfiles",	  2));
        cmdmap.put("exportlogs",            new WebCommand("Export log dir",                  new DirectoryListingByDateHandler(),"exportlogs",	          2));
        cmdmap.put("importlogs",            new WebCommand("Import log dir",                  new DirectoryListingByDateHandler(),"importlogs",	          2));
        cmdmap.put("restartlogs",           new WebCommand("Restart log dir",                 new DirectoryListingByDateHandler(),"restartlogs",           2));
        cmdmap.put("publishlogs",           new WebCommand("Publish log dir",                 new DirectoryListingByDateHandler(),"publishlogs",	          2));
        cmdmap.put("instbindir",            new WebCommand("Installation bin dir",            new DirectoryListingHandler(),	  "instbindir",            4));
        cmdmap.put("sitebindir",            new WebCommand("Site bin dir",                    new DirectoryListingHandler(),	  "sitebindir",            4));

        cmdmap.put("isapiconf",             new WebCommand("ISAPI configuration",             new IsapiConfHandler(),	          "isapiconf",             4));
        cmdmap.put("isapiworkers",          new WebCommand("ISAPI workers",                   new IsapiWorkersHandler(),	      "isapiworkers",          4));
        cmdmap.put("isapiurimap",           new WebCommand("ISAPI uri mapping",               new IsapiUrimapHandler(),	      "isapiurimap",           4));
        cmdmap.put("isapilog",              new WebCommand("ISAPI log", 					  new IsapiLogHandler(),	          "isapilog",              4));

        // The redirect commands pass null as request string; their handlers are inner classes of
        // this servlet that read the target URL from a parameter and send a redirect.
        cmdmap.put("tomcatmanager",         new WebCommand("Tomcat Manager",                  new TomcatManagerRedirect(),       null,                    2));
        cmdmap.put("permissionmanager",	    new WebCommand("Permission Manager",              new PermissionManagerRedirect(),   null,                    2));
        cmdmap.put("pmtestconfiguration",   new WebCommand("PM Testconfiguration",            new PMTestConfigurationRedirect(), null,                    2));
        cmdmap.put("geoserver",	            new WebCommand("GeoServer",                       new GeoServerRedirect(),           null,                    2));
        
        cmdmap.put("siteinspector",			new WebCommand("SiteInspector",                   new SiteInspectorRedirect(),       null,                    2));
        cmdmap.put("documentation",			new WebCommand("Documentation",                   new DocumentationRedirect(),       null,                    2));
 
        // Registered twice for GET: under passwordhasher with bits 4 and under
        // passwordhashernologin with bits 2, the latter being the one offered from the login page.
        cmdmap.put("passwordhasher",        new WebCommand("Password Hasher",                 new PasswordHasherHandler(),       null,                    4));
        cmdmap.put("paramencrypter",        new WebCommand("Parameter Encrypter",             new ParamEncrypterHandler(),       null,                    4));
        
        cmdmap.put("redeploymodules",       new WebCommand("Deploy Modules",                  new SimpleRequestHandler(),        "redeploymodules",       4));
        
        cmdmap.put("changelog",             new WebCommand("Changelog",                       new TextRequestHandler(),      	  "changelog",      	   4));
        cmdmap.put("releasehistory",        new WebCommand("Release log",                     new TextRequestHandler(),          "releasehistory",        4));

        cmdmap.put("spatialmaplog",         new WebCommand("SpatialMap Log",               	  new ShowSpatialMapLogHandler(),           "spatialmaplog",           2));
        cmdmap.put("spatialmapstdout",      new WebCommand("SpatialMap stdout",            	  new SpatialMapStdoutHandler(),            "spatialmapstdout",        2));
        cmdmap.put("clearspatialmaplog",    new WebCommand("",        				   	      new ClearLogsHandler(),                   "clearspatialmaplog",      4));
        cmdmap.put("showspatialmaplogerrors",new WebCommand("SpatialMap Log Errors",            new ShowSpatialMapLogHandler(),           "showspatialmaplogerrors", 2));
        cmdmap.put("requestloglisting",     new WebCommand("Request Logs",                      new RequestLogListingHandler(),           "requestloglisting",       2));
        cmdmap.put("requestlogfilter",      new WebCommand("",                                  new RequestLogFilterHandler(),            "requestlogfilter",        4));
        cmdmap.put("mapserverlog",          new WebCommand("MapServer Log",                     new MapserverLogHandler(),                "mapserverlog",            2));
        cmdmap.put("mapserverdebuglogs",    new WebCommand("MapServer Debug Logs",   		  new MapserverDebugLogsHandler(),	        "mapserverdebuglogs",      4));
        cmdmap.put("iisaccesslog",          new WebCommand("IIS Access Logs",            	  new DirectoryListingByDateHandler(),      "iisaccesslog",            2));
        cmdmap.put("logfiles",              new WebCommand("Log Files",                         new DirectoryListingByDateHandler(),      "logfiles",                2));
        cmdmap.put("tomcatlogfiles",        new WebCommand("Tomcat Log Files",                  new DirectoryListingByDateHandler(),      "tomcatlogfiles",          2));
        cmdmap.put("tomcatlog",             new WebCommand("Tomcat Log",                        new TomcatLogHandler(),                   "tomcatlog",               2));
        cmdmap.put("spatialmapstdout",    	new WebCommand("SpatialMap Stdout",                 new SpatialMapStdoutHandler(),            "spatialmapstdout",        2));
        cmdmap.put("accesslog",             new WebCommand("Access Log",  	                  new AccessLogHandler(),                   "accesslog",               2));

        // Logout, help and decrypt carry no request string; logout is handled by the inner
        // LogoutHandler, which clears the login cookies.
        cmdmap.put("logout",            new WebCommand("",                          new LogoutHandler(),         null,                2));
        cmdmap.put("help",              new WebCommand("Help",                      new HelpHandler(),           null,                2));
        cmdmap.put("decrypt",           new WebCommand("",                          new DecryptHandler(),        null,                4));
        cmdmap.put("passwordhashernologin",new WebCommand("Password Hasher",        new PasswordHasherHandler(), null,                2));

        // postmap entries carry no privilege bits: doPost instead requires valid login cookies for
        // every target except login and passwordhashernologin.
        postmap.put("login",            new WebCommand("Login",               		new LoginPostHandler()));
       	// The same handler class is registered under two targets; doPost treats
       	// passwordhashernologin specially, skipping the credential check and the tab menu.
       	postmap.put("passwordhasher",   new WebCommand("Password Hasher",           new PasswordHasherHandler(), "passwordhasher"));       // for when logged in
       	postmap.put("passwordhashernologin",new WebCommand("Password Hasher",       new PasswordHasherHandler(), "passwordhashernologin")); // for when not logged in
     	postmap.put("paramencrypter",   new WebCommand("Parameter Encrypter",       new ParamEncrypterHandler()));
	}

	//=========================================
	// Tab definitions
	//=========================================

	private void buildTabs() {
		// These three buttons go into the top bar, not into any tab, so computePrivilegeBits never
		// assigns them bits.
		logoutbutton  = new CommandButton("Log out",          "Log out from the admin console",                       "logout");
		helpbutton    = new CommandButton("Help",             "Help",                                                 "help");
		reloadbutton  = new CommandButton("Reload config",    "Reload site configuration and redeploy all modules",   "reloadconfig");

        // The order of these headings must match the order of the tabs.add calls below, because
        // both lists are indexed together: the eighth heading is paired with the component list
        // and the ninth with the list of redirect buttons.
        toplevel.add(new TopLevelButton("System",      null));
        toplevel.add(new TopLevelButton("Monitoring",  null));
        // The only heading given a command link, pointing at the full session list.
        toplevel.add(new TopLevelButton("Sessions",    "JDAF session management",                            "command=sessionsall"));
        toplevel.add(new TopLevelButton("WMS Server",  null));
        toplevel.add(new TopLevelButton("MapServer",   null));
        toplevel.add(new TopLevelButton("Configuration","System configuration overview"));
        toplevel.add(new TopLevelButton("SFS",         "Spatial Feature Service components"));
        toplevel.add(new TopLevelButton("Suite",       "Spatial Suite components"));
        toplevel.add(new TopLevelButton("Apps",        "Spatial Suite applications"));
        toplevel.add(new TopLevelButton("Tools",       "System administration tools"));


        toplevel.add(new TopLevelButton("Logs",        ""));

        // System 

		List<CommandButton> vec = new ArrayList<CommandButton>();
		// Every button's command must be a key in cmdmap; computePrivilegeBits asserts this and
		// otherwise fails on a null lookup during init.
		vec.add(new CommandButton("Status",       "Show system status",             "status"));
		vec.add(new CommandButton("Versions",     "Show version info",              "version"));
		vec.add(new CommandButton("Hotfixes",             "Show what hotfixes have been applied",       "hotfixes"));
		vec.add(new CommandButton("Environment",          "Show system environment variables",          "environment"));
		vec.add(new CommandButton("Properties",           "Show Java properties",                       "properties"));
		vec.add(new CommandButton("Libs",                 "Show Java library files used by SpatialMap (appbase/spatialmap/WEB-INF/lib)",
				                                          "libs"));
		vec.add(new CommandButton("Classes",              "Show Java class files used by SpatialMap (appbase/spatialmap/WEB-INF/classes)", 
				                                          "classes"));
		vec.add(new CommandButton("Licences",             "Show licence files for third party software components used by SpatialMap", 
				                                          "licences"));
		vec.add(new CommandButton("Public Temporary Files",     "Show all files in /tmp",                 "publictempfiles"));
		vec.add(new CommandButton("Private Temporary Files",    "Show all files in WEB-INF/tmp",          "privatetempfiles"));
		vec.add(new CommandButton("Site Downloads",             "List available site downloads and generate a site download",          
				                                                "downloadsite"));
		tabs.add(vec);

		// Monitoring

		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Memory",     	    "Show memory usage statistics",             "memory"));
		vec.add(new CommandButton("Pages",     	        "Show page statistics",                   	"pagestats"));
		vec.add(new CommandButton("HTTP Activity",      "Show HTTP activity",                       "httprequests"));
		vec.add(new CommandButton("Requests Workers",   "Show the state of the JDAF request workers",      "activerequests"));
		vec.add(new CommandButton("Request Statistics", "Show JDAF request handler statistics",    	"requeststats"));
		vec.add(new CommandButton("Timings",            "Show timings for loading and processing of configuration files",       "loadtimes"));
		vec.add(new CommandButton("XPaths",             "Show XPath evaluation timings",             "xpaths"));
		tabs.add(vec);

		// Sessions (JDAF session management)

		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Non-Expired",        "Show non-expired sessions",                 "sessionsnonexpired"));
		vec.add(new CommandButton("Running",            "Show all running sessions",                 "sessionsactive"));
		vec.add(new CommandButton("Marked",             "Show all marked sessions",                  "sessionsmarked"));
		vec.add(new CommandButton("All Sessions",       "Show all sessions",                         "sessionsall"));
		tabs.add(vec);

		// WMS server
		
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Layer Statistics",   "Show WMS layer statistics (all layers)",    "wmsstats"));
		vec.add(new CommandButton("Tiled Requests",     "Show WMS tiled layer statistics",           "wmsstatstiled"));
		vec.add(new CommandButton("Non-Tiled Requests", "Show WMS non-tiled layer statistics",       "wmsstatsnontiled"));
		vec.add(new CommandButton("Cache Status",       "Show WMS cache status",                     "wmscache"));
		vec.add(new CommandButton("Cache Contents",     "Show WMS cache contents",                   "wmscacheshow"));
		tabs.add(vec);

		// MapServer internals
		
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Standard Symbolset", "Show the standard symbolset",               "symbolsetstandard"));
		vec.add(new CommandButton("Custom Symbolset",   "Show the custom symbolset",                 "symbolsetcustom"));
		vec.add(new CommandButton("Generated Symbolset","Show the generated symbolset (the combination of the standard and custom symbolsets)",
				                                        "symbolsetgenerated"));
		vec.add(new CommandButton("Standard Fontset",   "Show the standard fontset",                 "fontsetstandard"));
		vec.add(new CommandButton("Custom Fontset",     "Show the custom fontset",                   "fontsetcustom"));
		vec.add(new CommandButton("Generated Fontset",  "Show the generated fontset (the combination of the standard and custom fontsets)",
				                                        "fontsetgenerated"));
		vec.add(new CommandButton("MapServer EPSG file","Show the MapServer EPSG (projection) file", "mapserverepsgfile"));
		tabs.add(vec);

		// Site engine configuration files

		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Parameters",         "Show and edit SpatialMap parameters",         "parameters"));
		vec.add(new CommandButton("Profiles",           "Show profile definitions",                 "profiles"));
		vec.add(new CommandButton("Pages",              "Show page definitions",                     "pages"));
		vec.add(new CommandButton("Modules",            "Show module information and error messages","modules"));
		vec.add(new CommandButton("Endpoints",          "Show endpoint definitions",                 "endpoints"));
		vec.add(new CommandButton("Datasources",        "Show datasource definitions",               "datasources"));
		vec.add(new CommandButton("Texts",              "Show language texts",                       "texts"));
		vec.add(new CommandButton("Document Cache",     "Show XML document cache",                   "doccache"));
		vec.add(new CommandButton("SpatialMap Configuration",
				                                        "Show Spatial Map configuration directory", "cbinfoconfig"));
		vec.add(new CommandButton("Tomcat Configuration",
				                                        "Show Tomcat configuration directory (note that the file \"tomcat-users.xml\" is not shown, since it contains plain-text passwords)", 
				                                                                                    "tomcatconf"));
		// Read once while init runs, so whether the Validate button appears is fixed until the
		// servlet is started again.
		if (CBInfoParam.getBooleanValue("cbinfo.admin.profilevalidation.enabled"))
			vec.add(new CommandButton("Validate",       "Validates the dynamic SpatialMap configuration by loading all profiles and rendering all (local) themes",
					                                                                                    "validateconfiguration"));
		tabs.add(vec);

		// SFS (Spatial Feature Service)

		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("SFS Log Dir",        "Show the SFS log directory",                "sfslogfiles"));
		vec.add(new CommandButton("SFS Log",            "Show the current SFS log",                  "sfslog"));
		vec.add(new CommandButton("SFS Configuration",  "Show the SFS configuration file (sfsconfig.xml)", 
				                                                                                    "sfsconfig"));
		vec.add(new CommandButton("SSM SFS config cache",
				                                        "Show the SSM SFS configuration cache (sfs_conf_cache.xml)",
				                                                                                    "sfsconfcache"));
		vec.add(new CommandButton("SFS Schemas",        "Show the SFS GML schema files",             "sfsschemas"));
		tabs.add(vec);

		// Components
		
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Tomcat Libs",        "Show Tomcat library files (tomcat/lib)",    "tomcatlibs"));
		vec.add(new CommandButton("Tomcat Bin",         "Show Tomcat bin (tomcat/bin)",              "tomcatbin"));
		vec.add(new CommandButton("PM Log Dir",         "Show the Permission Manager log directory", "pmlogfiles"));
		vec.add(new CommandButton("Installation Log",   "Show the installation log", 	             "installationlog"));
		vec.add(new CommandButton("Site Log",           "Show the site log", 	                     "sitelog"));
		vec.add(new CommandButton("GeoServer Logs",     "Show the GeoServer log directory",          "geoserverlogfiles"));
		vec.add(new CommandButton("Export Logs",        "Show the export log directory",             "exportlogs"));
		vec.add(new CommandButton("Import Logs",        "Show the import log directory",             "importlogs"));
		// Some buttons are only added on Windows; their commands stay registered in cmdmap on
		// every platform and can still be reached by URL.
		if (GlobalRessources.isWindows())
			vec.add(new CommandButton("Restart Logs",   "Show the restart log directory",            "restartlogs"));
		vec.add(new CommandButton("Publish Logs",       "Show the publish log directory",            "publishlogs"));
        if (GlobalRessources.isWindows())
        	vec.add(new CommandButton("Installation bin","Show the installation bin directory",      "instbindir"));
        vec.add(new CommandButton("Site bin",           "Show the site bin directory",               "sitebindir"));
        if (GlobalRessources.isWindows()) {
        	vec.add(new CommandButton("ISAPI conf",     "Show the ISAPI top-level configuration",    "isapiconf"));
        	vec.add(new CommandButton("ISAPI workers",  "Show the ISAPI workers configuration",      "isapiworkers"));
        	vec.add(new CommandButton("ISAPI URI map",  "Show the ISAPI URI mapping",                "isapiurimap"));
        	vec.add(new CommandButton("ISAPI Log",      "Show the ISAPI log",                        "isapilog"));
        }
		tabs.add(vec);

		// Overview (ie. links to various web applications)
		
		vec = new ArrayList<CommandButton>();
		// Each of these buttons runs one of the redirect commands, which reset the response and
		// send the browser to a URL read from a configuration parameter.
		vec.add(new CommandButton(">> Permission Manager",
				                                        "Redirect to the Permission Manager (requires separate login and password)",
				                                                                                    "permissionmanager"));
		vec.add(new CommandButton(">> PM Testconfiguration",
				                                        "Redirect to the Permission Manager test configuration page",
				                                                                                    "pmtestconfiguration"));
		vec.add(new CommandButton(">> Tomcat Manager",
				                                       "Redirect to the Tomcat Web Application Manager (requires separate login and password, defined in tomcat/conf/tomcat-users.xml)",
				                                                                                    "tomcatmanager"));
		vec.add(new CommandButton(">> GeoServer",
                                                        "Redirect to GeoServer (requires separate login and password)",
                                                                                                    "geoserver"));
		vec.add(new CommandButton(">> SiteInspector",
				                                        "Redirect to SiteInspector",                "siteinspector"));
		vec.add(new CommandButton(">> Documentation",
				                                        "Redirect to Spatial Suite documentation",   "documentation"));
		tabs.add(vec);

		// Tools

		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("Password Hasher",     "Generate password hashes",                  "passwordhasher"));
		vec.add(new CommandButton("Parameter Encrypter","Generate encrypted parameter values for configuration entries",                  
				                                                                                     "paramencrypter"));
		vec.add(new CommandButton("Deploy Modules",     "Deploys all modules again, but does not reload configuration", 
				                                                                                    "redeploymodules"));
		tabs.add(vec);
		
        // Logs
        
		vec = new ArrayList<CommandButton>();
		vec.add(new CommandButton("SpatialMap Log",     "Show the SpatialMap log",                   "spatialmaplog"));
		vec.add(new CommandButton("Exceptions",         "Show all Exceptions in the SpatialMap log", "showspatialmaplogerrors"));
		vec.add(new CommandButton("Requests",           "Show request log",                          "requestloglisting"));
		vec.add(new CommandButton("MapServer Log",	    "Show MapServer log",                        "mapserverlog"));
		vec.add(new CommandButton("MapServer Debugging","Show MapServer debug logs and settings",    "mapserverdebuglogs"));
		if (GlobalRessources.isWindows()) 
			vec.add(new CommandButton("IIS Access Logs","Show the IIS access log directory for this site (BEWARE: Timestamps in the IIS log are in UTC, usually off by an hour or two from local time).",
			                                                                                         "iisaccesslog"));
		vec.add(new CommandButton("SpatialMap Log Dir", "Show the SpatialMap log directory",         "logfiles"));
		vec.add(new CommandButton("Tomcat Log Dir",     "Show the Tomcat log directory",             "tomcatlogfiles"));
		vec.add(new CommandButton("Tomcat Log",         "Show the current Tomcat log (catalina.log)","tomcatlog"));
		vec.add(new CommandButton("SpatialMap Stdout",  "Show the SpatialMap Stdout Log", 	         "spatialmapstdout"));
		vec.add(new CommandButton("Access Log",         "Show the current Tomcat access log",        "accesslog"));
		tabs.add(vec);
		
		// Both lists hold 11 entries here; a mismatch is reported only when assertions are
		// enabled, and otherwise shows up as an IndexOutOfBoundsException in computePrivilegeBits
		// or a tab without buttons.
		assert toplevel.size() == tabs.size() : "AdminConsole menus must be the same size! (toplevel.size() = " + toplevel.size() + "; tabs.size() = " + tabs.size() + ")";
	}


	// compute the privilege bists for the tabs so quick checks can be made for visibility of the tabs.

	private void computePrivilegeBits() {
		// Copies each command's bits onto its button and ORs them into the heading's bits. For the
		// first tab, status (2) through licences (2) and the three file-related commands (4) give
		// 2 | 4 = 6; the session tab, with only 4s, gets 4. showTab then hides a whole heading
		// with one hasPrivilege call.
		for (int i = 0; i < toplevel.size(); i++) {
			int tabbits = 0;
			List<CommandButton> vec = tabs.get(i);
			for (int j = 0; j < vec.size(); j++) {
				CommandButton button = vec.get(j);
				WebCommand webcmd = cmdmap.get(button.getCommand());
				// Without assertions a missing command leaves webcmd null, the next line throws
				// NullPointerException, and init fails with ServletException.
				assert webcmd != null: "webcmd '" + button.getCommand() + "' is not defined in the command map";
				int bits = webcmd.getPrivilegeBits(); 
				button.setPrivilegeBits(bits);
				tabbits |= bits;
			}
			toplevel.get(i).setPrivilegeBits(tabbits);
		}
	}

	// =====================
	// doPost
	// =====================
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			// The site URL is recorded from the host name of each POST; failure ends the request
			// with a 500 before anything is written.
			GlobalRessources.getInstance().checkAndSetSiteUrl(request.getServerName());
		} catch (Exception e) {
			logger.error(e);
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "An exception occurred");
			return;
		}
		response.setContentType(CONTENT_TYPE);
		response.setBufferSize(SERVLET_RESPONSE_BUFFER_SIZE);
		PrintWriter out = response.getWriter();
		// The target selects the postmap entry; without it only an error line is written, with no
		// page header.
		String target = request.getParameter("target");
		// Recomputed per request because cookie paths and script URLs built later in this request
		// use it.
		webpath = request.getContextPath() + request.getServletPath();
		
		if (target == null) {
			out.println("<b>ERROR: Missing POST target parameter</b>");
			return;
		}

		boolean passhash = target.equals("passwordhashernologin");
		// Cleared before the check so a role left over from an earlier request cannot make this
		// one look authenticated; for the login and passwordhashernologin targets it stays null,
		// which in turn keeps the tab menu from being drawn.
		loginrole = null;
		if (!target.equals("login") && !passhash && !checkLoginCredentials(request, response)) {
			out.println("<b>ERROR: NOT LOGGED IN</b>");
			return;
		}

		// The redirect parameter suppresses the header, top bar and trailer, leaving the response
		// free for a handler that resets it and sends a redirect.
		boolean nojquery = request.getParameter("nojquery") != null; 
		boolean redirect = request.getParameter("redirect") != null; 
		
		if (!redirect) {
			showHtmlHeader(out, null, request);
			showTopbar(out, null, !passhash, request);
			// The tab menu is drawn only for authenticated, non-hasher POSTs; the top bar's help,
			// logout and reload buttons are likewise off for the hasher page.
			if (!passhash) {
				String tab = request.getParameter("tab");
				if (loginrole != null)
					showTab(tab, target, out, nojquery);
			}
		}
		
		try {
			WebCommand postcmd = postmap.get(target);
			if (postcmd == null) {
				out.println("<b>ERROR: Unknown POST target \"" + HtmlUtils.htmlescape(target) + "\"</b><p/>");
				return;
			}
			// POST handlers run without a pooled session or request string, unlike GET commands in
			// showCommand, and receive the role found by checkLoginCredentials, null for the two
			// public targets.
			out.print(postcmd.getWebRequest().execute(this, request, response, null, null, loginrole));
		} catch (Exception e) {
			logger.error(e);
			// The exception is logged, the page gets a generic error line, and the trailer is
			// still written below.
			out.println("<b>ERROR: An exception occurred</b><p/>");
		}
		
		if (!redirect) 
			showHtmlTrailer(out);
		out.close();
	}



	// =====================
	// doGet
	// =====================

	public synchronized void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// The elapsed time is recorded below as a statistic in seconds: a request taking 250 ms
		// adds 0.25.
		long startTime = System.currentTimeMillis();
		try {
			try {
				// Errors from the reload are logged and swallowed, so the console still answers
				// even when the site configuration failed to load.
				GlobalRessources.getInstance().reloadIfNeeded();
			} catch (Throwable t) {
				logger.error("Caught exception calling reloadIfNeeded().", t);
			}
			GlobalRessources.getInstance().checkAndSetSiteUrl(request.getServerName());
			webpath = request.getContextPath() + request.getServletPath();
			handleRequest(request, response);	
			GlobalRessources.getInstance().updateStat("stat.admin.servlet2", (System.currentTimeMillis() - startTime)/1000.0);

		} catch (Exception e) {
			logger.error(e);
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "An exception occurred");
		}
	}

	//========================================
	//Workhorse for handling the GET requests
	//========================================

	private void handleRequest(HttpServletRequest request, HttpServletResponse response) throws Exception {
		
		response.setContentType(CONTENT_TYPE);
		response.setBufferSize(SERVLET_RESPONSE_BUFFER_SIZE);
		PrintWriter out = response.getWriter();
		// The context is rebuilt from the current request for the tab and nojquery parameters
		// before any button is drawn.
		querycontext = AdminServletUtils.filterQueryContext(request, "tab", "nojquery");

		// Login request.  Just show the login page and return, without any tabs or anything.

		if (request.getParameter("login") != null) {
			showLoginPage(request, out);
			return;
		}

		String command = request.getParameter("command");
		if (command == null)
			command = DEFAULT_COMMAND;
		
		// Get the command, check that it exists, and if it is not public, that we are already logged in

		WebCommand webcmd = cmdmap.get(command);

		// The unknown name is HTML-escaped before being echoed, since it comes straight from the
		// query string.
		if (webcmd == null) {
			out.append("<b>ERROR: Unknown web command '" + HtmlUtils.htmlescape(command) + "'</b>");
			out.close();
			return;
		}

		// Commands whose bits AdminServletUtils.isPublic accepts skip authentication entirely. For
		// the others, a failed credential check has already sent a redirect, so the method just
		// returns.
		if (!AdminServletUtils.isPublic(webcmd.getPrivilegeBits())) {
			if (!checkLoginCredentials(request, response)) 
				return;
			// A role that logged in but lacks the command's bits gets an error line with no header
			// or tab menu.
			if (!loginrole.hasPrivilege(webcmd.getPrivilegeBits())) {
				out.println("<b>ERROR: INSUFFICIENT PRIVILEGES FOR COMMAND</b><p/>");
				return;
			}
		}
		
		boolean nojquery = request.getParameter("nojquery") != null; 
		boolean redirect = request.getParameter("redirect") != null; 

		if (!redirect) {
			showHtmlHeader(out, webcmd != null ? webcmd.getTitle() : null, request);
			String loginname = loginrole != null ? loginrole.getName() : null;
			showTopbar(out, loginname, true, request);
			String tab = request.getParameter("tab");
			// A notabs parameter suppresses the tab menu while keeping the header and top bar.
			if (request.getParameter("notabs") == null && loginrole != null)
				showTab(tab, command, out, nojquery);
		} 

		// The command output follows the menu; with redirect set, a handler may write the entire
		// response itself.
		if (webcmd != null)
			showCommand(request, response, webcmd, out);
		if (!redirect) 
			showHtmlTrailer(out);
		// Closing the writer flushes the 32 KB buffer and commits the response.
		out.close();
	}
	

	//==================
	

	// Check the login credentials.  If valid, true is returned and the login role is set.  If invalid,
	// the browser is redirected to the login page and false is returned.

	private boolean checkLoginCredentials(HttpServletRequest request, HttpServletResponse response) throws IOException {

		Cookie[] cookies = request.getCookies();

		// Both cookie values are still encoded here; CookieEncoder.decode gives the ticket data
		// string and the ticket is compared in encoded form.
		String logindata       = AdminServletUtils.getCookie(cookies, S_cbinfo_admin_logindata);
		String ticket          = AdminServletUtils.getCookie(cookies, S_cbinfo_admin_ticket);

		// Cleared on every call so that LogoutHandler sees null rather than a name from an earlier
		// request when no valid ticket is present.
		login = null;
		String logintime = null;
		String lastactivitytime = null;

		// Only when both cookies are present is a ticket checked; if either is missing the request
		// is treated as having no login at all and falls to the else branch.
		if (logindata != null && ticket != null) {
			// The ticket is recomputed from the decoded data and re-encoded, then compared with
			// the raw ticket cookie, so any change to the data string (a different login name or a
			// moved timestamp) produces a mismatch.
			String verify = CookieEncoder.encode(cryptoticket.genTicket(CookieEncoder.decode(logindata)));
			if (!ticket.equals(verify)) {
				logger.info("LOGIN: Ticket verification failed for \"" + logindata + "\" (ticket \"" + ticket + "\") from " 
						    + request.getRemoteAddr());
				// A bad ticket also deletes both cookies, whereas the realm and address failures
				// below only redirect.
				clearCookies(response);
				redirectToLoginPage(request, response, login, "Invalid login ticket");
				return false;
			}

			TicketDataFields fields = parseTicketData(CookieEncoder.decode(logindata));
			login            = fields.login;
			logintime        = fields.logintime;
			lastactivitytime = fields.lastactivitytime;

			// The data string is REALM;remote address;login;login time;last activity, so a ticket
			// issued by a servlet using another realm name is refused here.
			if (!REALM.equals(fields.realm)) {
				logger.error("LOGIN: Trying to log in with another Realm \"" + fields.realm + "\" from " + request.getRemoteAddr());
				redirectToLoginPage(request, response, login, "Wrong authentication realm");
				return false;
			}
			// The ticket is bound to the client address that logged in; the same cookies sent from
			// another address are refused.
			if (!request.getRemoteAddr().equals(fields.remoteip)) {
				logger.error("LOGIN: Trying to log in with ticket generated for \"" + fields.remoteip + "\" from " + request.getRemoteAddr());
				redirectToLoginPage(request, response, login, "Trying to authenticate from another IP address");
				return false;
			}
			long now = System.currentTimeMillis();
			// Either limit ends the login. With the defaults, a login at time 0 whose last
			// activity was also 0 is refused at 32,400,000 ms (9 hours), since 0 + 28,800,000 is
			// less than that, even though the 24-hour hard limit has not been reached.
			if (Long.parseLong(logintime)        + hardtimeout_millis < now
				|| Long.parseLong(lastactivitytime) + softtimeout_millis < now) {
				logger.info("LOGIN: Login timed out for \"" + fields.login + "\" (from " + request.getRemoteAddr() + ")");
				clearCookies(response);
				redirectToLoginPage(request, response, login, "Login timed out, please log in again");
				return false;
			}
			// login ok. Update login data and ticket, and set cookies.

			String newticketdata = genTicketData(request, login, logintime, Long.toString(now));
			String newticket = cryptoticket.genTicket(newticketdata);

			Cookie logindataCookie = new Cookie(S_cbinfo_admin_logindata, CookieEncoder.encode(newticketdata));
			Cookie ticketCookie    = new Cookie(S_cbinfo_admin_ticket,    CookieEncoder.encode(newticket));

			// The path must equal the one used when the cookies were first set, or the browser
			// would keep two copies under different paths.
			logindataCookie.setPath(webpath);
			ticketCookie.setPath(webpath);
			
			response.addCookie(logindataCookie);
			response.addCookie(ticketCookie);
			
			// The role is looked up by the login name from the verified ticket; the name was a
			// rolemap key when LoginPostHandler issued it.
			loginrole = rolemap.get(login);

		} else {
			// With passwords required the caller is redirected with no login name or message;
			// otherwise nopassrole is used and the request proceeds.
			if (!nopasswordrequired) {
				redirectToLoginPage(request, response);
				return false;
			} 
			loginrole = nopassrole;
		}
		return true;
	}

	// delay on login failure.  Max 5 seconds

	private int waittime = 0;
	/**
	 * Caps the sleep in loginDelay at five seconds.
	 */
	private static final int MAXLOGINDELAY_SECS = 5;

	/**
	 * Consecutive failures sleep 0, 1, 2, 3, 4, 5, 5… seconds: the sleep uses the current
	 * waittime, which then goes 0 to 1 or rises by one, capped at 5. Any successful or
	 * configuration-error call resets it to 0. The counter is one instance field shared by every
	 * caller, and since doPost holds this servlet's lock the sleep also holds back other admin
	 * requests.
	 */
	private synchronized void loginDelay(boolean failed) {
		if (failed) {
			try {
				Thread.sleep(waittime * 1000);
			} catch (InterruptedException ignored) {}
			if (waittime == 0)
				waittime = 1;
			else 
				waittime++;
			if (waittime > MAXLOGINDELAY_SECS)
				waittime = MAXLOGINDELAY_SECS;
		} else {
			waittime = 0;
		}
	}

	/**
	 * Tooltip for the password-hash button shown on the login page.
	 */
	private static final String hashbuttonhelp = "Generate a password hash without logging in.  This is useful for setting the initial password hash, or when a password has been lost.";

	// Parse ticket data, return separate fields in a TicketDataFields object

	private static class TicketDataFields {
		/**
		 * Field order matches genTicketData: realm, remote address, login, login time,
		 * last-activity time.
		 */
		public final String realm;
		public final String remoteip;
		public final String login;
		public final String logintime;
		public final String lastactivitytime;
		public TicketDataFields(String realm, String remoteip, String login, String logintime, String lastactivitytime) {
			this.realm            = realm;
			this.remoteip         = remoteip;
			this.login            = login;
			this.logintime        = logintime;
			this.lastactivitytime = lastactivitytime;
		}
	}

	/**
	 * Splits on semicolons and takes the first five pieces; fewer than five throws
	 * ArrayIndexOutOfBoundsException. checkLoginCredentials only parses data whose ticket it has
	 * just verified.
	 */
	private static TicketDataFields parseTicketData(String ticketdata) {
		String[] params = ticketdata.split(";");
		return new TicketDataFields(params[0], params[1], params[2], params[3], params[4]);
	}


	/**
	 * Only reached from handleRequest when a login parameter is present, so login is non-null here
	 * and the length call further down cannot hit null.
	 */
	private void showLoginPage(HttpServletRequest request, PrintWriter out) {
		String login   = request.getParameter("login");
		String message = request.getParameter("message");

		// An empty login name is replaced by "admin" when no second admin password is configured.
		if (login != null && login.isEmpty() && CBInfoParam.getInstance().getLocalStringValue("cbinfo.admin.adminpass2") == null)
			login = "admin";

		showHtmlHeader(out, "Login Page", request);
		showTopbar(out, null, false, request);
		
		out.println("<div align='right'>");
		// The hasher form posts to the full request URL with target passwordhashernologin, which
		// doPost lets through without credentials.
		out.println("<form name='pwhashform' method='POST' action='" + HtmlUtils.attrescape(request.getRequestURL().toString()) + "'>");
		out.println("   <input name='target' type='hidden' value='passwordhashernologin'><br/>");
		if (request.getParameter("nojquery") != null)
			out.println("   <input name='nojquery' type='hidden' value='" + HtmlUtils.attrescape(request.getParameter("nojquery")) + "'><br/>");
		out.println("   <button name='button' class='myButton3' type='submit' title='" + HtmlUtils.attrescape(hashbuttonhelp) + "'>Generate Password Hash</button>");
		out.println("</form>");
		out.println("</div>");

		out.println("<br/>");
		out.println("<b>Admin Console Login Page</b><br/>");

		if (null != message) {
			out.println("<br/><font color='red'>");
			out.println(HtmlUtils.htmlescape(message));
			out.println("</font><br/>");
		}
		out.println("<br/>");
		out.println("<table border='0'>");
		// The login form posts target login to the request URI, which LoginPostHandler handles;
		// nojquery is carried along so the chosen layout survives the redirect after login.
		out.println("<form name='loginform' method='POST' action='" + HtmlUtils.attrescape(request.getRequestURI()) + "'>");
		out.println("   <input name='target' type='hidden' value='login'><br/>");
		if (request.getParameter("nojquery") != null)
			out.println("   <input name='nojquery' type='hidden' value='" + HtmlUtils.attrescape(request.getParameter("nojquery")) + "'><br/>");
		out.println("   <tr><td><b>Login</b></td><td>");
		// The pre-filled login name and the message above come from the query string and are
		// escaped before being placed in the page.
		out.println("   <input name='login' type='text' value='" + HtmlUtils.attrescape(login) + "' size='20'><br/>");
		out.println("   <tr><td><b>Password</b></td><td>");
		out.println("   <input name='password' type='password' value='' size='20'><br/>");
		out.println("   <tr><td></td><td>");
		out.println("   <button name='button' type='submit'>Log in</button><br/>");
		out.println("</form>");
		out.println("</table>");
		out.println("<script type='text/javascript'>");
		// Focus goes to the login field when it is empty and to the password field when a name is
		// already filled in.
		out.println("   document.loginform." + (login.length() == 0 ? "login" : "password") + ".focus();");
		out.println("</script>");
		showHtmlTrailer(out);
	}



	//Generate the ticket data

	private String genTicketData(HttpServletRequest request, String login, String logintime, String lastactivitytime) {
		// Builds the string that parseTicketData splits, in the same field order; the client
		// address is taken from this request, so a ticket only verifies from the address that
		// produced it.
		return REALM + ";" + request.getRemoteAddr() + ";" + login + ";" + logintime + ";" + lastactivitytime;
	}


	/**
	 * A pooled session is allocated for the command and handed to its handler together with the
	 * command's request string and the current role.
	 */
	private void showCommand(HttpServletRequest request, HttpServletResponse response, WebCommand webcmd, PrintWriter out) throws Exception {
		SessionPool pool = null;
		SessionFacade session = null;
		int sessionid = -1;

		try {
			pool = GlobalRessources.getInstance().getSessionPool();
			
			sessionid = pool.allocatePooledSession();
			session = pool.getPooledSession(sessionid);

			out.print(webcmd.getWebRequest().execute(this, request, response, session, webcmd.getJdafRequest(), loginrole));
		} catch (Exception e) {
			logger.error(e);
			out.println("An exception occurred while executing command (stack trace in log): " + e.toString());
			return;
		} finally {
			// The finally block returns the pooled session on both success and failure, as long as
			// the pool itself was obtained.
			if (pool != null)
				pool.freePooledSession(sessionid);
		}
	}

	//===========================
	// Show HTML page header
	//===========================

	public void showHtmlHeader(PrintWriter out, String title, HttpServletRequest request) {
		// The placeholder shows only if the parameter lookup throws; a lookup that returns null
		// drops the site part from the title instead.
		String site = "[cbinfo.site.header] IS UNDEFINED";
		try {
			site = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.site.header");
		} catch (Exception e) {
			logger.error(e);
		}

		out.println("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">");
		out.println("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" xmlns:mso=\"urn:schemas-microsoft-com:office:office\" xmlns:msdt=\"uuid:C2F41010-65B3-11d1-A29F-00AA00C14882\">");
		out.println("<head>");
		out.println("   <meta http-equiv=\"X-UA-Compatible\" content=\"IE=7\" />");
		// For title "Memory Usage" and site "X" the title reads "… - Memory Usage - X"; the site
		// text is HTML-escaped, the command title is not.
		out.println("   <title>SpatialMap Admin Console " + (title != null ? " - " + title : "") + (site != null ? " - " + HtmlUtils.htmlescape(site) : "") + "</title>");

		out.println("   <link rel=\"stylesheet\" href=\"" + JQUERYSRC_UI_CSS + "\" type=\"text/css\" media=\"all\"/>");
		out.println("   <link rel=\"stylesheet\" href=\"" + BUTTONS_CSS       + "\" type=\"text/css\" media=\"all\"/>");
		out.println("   <!--[if IE 7]>");                    
		out.println("      <link href=\"" + IE7_CSS           + "\" rel=\"stylesheet\" type=\"text/css\" />");
		out.println("   <![endif]-->");

		out.println("</head>");
		out.println("\n\n<body>\n");
		out.println("<a name=\"top\"></a>\n");
	}

	/**
	 * Names of the two login cookies, shared by login, credential checking and clearCookies.
	 */
	private static final String S_cbinfo_admin_logindata = "cbinfo.admin.logindata";
	private static final String S_cbinfo_admin_ticket    = "cbinfo.admin.ticket";

	//================================
	// Show top bar
	//================================

	public void showTopbar(PrintWriter out, String loginname, boolean showlogout, HttpServletRequest request) {
		// Three figures rounded by AdminServletUtils.roundToMegabyte: used is total minus free
		// heap, the second is the heap currently reserved, the last is the JVM maximum.
		long vmsize = AdminServletUtils.roundToMegabyte(Runtime.getRuntime().maxMemory());
		long vmused = AdminServletUtils.roundToMegabyte(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory());
		long vmpeak = AdminServletUtils.roundToMegabyte(Runtime.getRuntime().totalMemory());
		String memory = "" + vmused + "&nbsp;/&nbsp;" + vmpeak + "&nbsp;/&nbsp;" + vmsize + "&nbsp;MB";
		String memorytooltip = "" + vmused + " MB currently used by Tomcat / " + vmpeak + " MB peak usage / " + vmsize + " MB maximum available"; 
        String servername = request.getScheme() + "://" + request.getServerName() + optionalPortnumber(request.getServerPort(), request.getScheme());
        String mainsiteurl = servername;

        String mainsite = optionalScheme(request.getScheme()) + request.getServerName() + ":" + request.getServerPort();
		if (SystemUtils.getHostName() != null)
			mainsite += " (" + SystemUtils.getHostName() + ")";
		final String COMPANYURL      = "http://www.company.example";
		final String COMPANYLOGOFILE = "images/standard/admin/sweco_white150x43.png";
		
		String site = "null";
		String spmver = null;
		String spmdate = null;
		String spsver = null;
		String spsdate = null;
		try {
			// The header parameter falls back to the placeholder text; the version and build-date
			// parameters have no fallback.
			site = GlobalRessources.getInstance().getCBInfoParam()       .getLocalStringValueFallback("cbinfo.site.header", "[cbinfo.site.header] IS UNDEFINED");
			spmver = GlobalRessources.getInstance().getCBInfoParam()     .getLocalStringValue("spatialmap.version");
			spmdate = GlobalRessources.getInstance().getCBInfoParam()    .getLocalStringValue("spatialmap.builddate");
			spsver = GlobalRessources.getInstance().getCBInfoParam()     .getLocalStringValue("tormeria.version");
			spsdate = GlobalRessources.getInstance().getCBInfoParam()    .getLocalStringValue("tormeria.builddate");
		} catch (Exception e) {
			logger.error(e);
		}
		// A missing version parameter appears as the word "null", since string concatenation
		// prints null references that way.
		String versionstr = "SpatialMap " + spmver + " / Spatial Suite " + spsver;
		String versiontooltip = "SpatialMap " + spmver + " (" + spmdate + ") / Spatial Suite " + spsver + " (" + spsdate + ")";
		
		out.println("\n\n");

		// The helper script is written before the table, so the functions exist before any button
		// in the page can use them.
		out.println(genJavascript());

		out.println("<table id='toptable'>");
		out.println("   <tr>");
        out.println("   <td width='130px'><a target='_blank' href='" + mainsiteurl + "" + "' title='Go to the SpatialMap main page (opens in a new tab)'><img src='/images/standard/admin/ss_logo2.gif' class='sslogo'></a></td>");
		out.println("   <td><table id='toptableInner'>");
		out.println("   <tr>");
		out.println("      <td width='480px'><span class='title'>" + HtmlUtils.makeLink(request.getRequestURL().toString(), "SpatialMap Admin Console", "style='color: white; text-decoration: none' target='_blank' title='Open a new Admin Console tab'") + "</span><br/>");
		out.println("      " + HtmlUtils.htmlescape(site) + " (" + mainsite + ")<br/><span title='Internal server IP and port: " + request.getLocalAddr() + ":" + request.getLocalPort() + "'>RmtIP:&nbsp;" + request.getRemoteAddr() + "</span>; <span title='" + HtmlUtils.htmlescape(memorytooltip) + "'>Mem:&nbsp;" + memory + "</span><br/>");
		out.println("         <span class='lightblue'>Versions: </span><span title='" + versiontooltip + "'>" + HtmlUtils.htmlescape(versionstr) + "</span>");
		out.println("      </td>");
		out.println("	   <td width='180px'>");
		// Help, logout and reload buttons appear only when showlogout is true; the login page and
		// the password hasher page pass false.
		if (showlogout) {
			out.println("          " + helpbutton.genHtml(querycontext, false, "myButton3"));
			out.println("          " + logoutbutton.genHtml(querycontext, false, "myButton3"));
			// The reload button's tooltip is extended with the time of the last site reload; if
			// that time cannot be read the exception is dropped and the reload button is left out.
			try {
				long lastreload = GlobalRessources.getInstance().getLastModifiedTimeInMillis();
				long ago = System.currentTimeMillis() - lastreload;
				String reloadtime = ".  Last site reload as of this page load was " + SystemUtils.iso8601(lastreload) + " (" + TimeInterval.timeIntervalStringSeconds(ago) + " ago)";
				out.println("          " + reloadbutton.genHtml(querycontext, false, "myButton3", reloadbutton.getTooltip() + reloadtime));
			} catch (Exception e) {}
		}
		out.println("      </td>");
		out.println("   </td>");
		out.println("   <td class='tdmid' width='240px'>");
		if (loginname != null)
			out.println("      <span class='lightblue'>Logged in as:</span> '" + loginname + "'<br/>");
		// Shown on every page drawn through this method while passwords are not required,
		// including the login page.
		if (nopasswordrequired)
			out.println("      <br/><b>PASSWORD CHECKING DISABLED</b>");
		out.println("   </td>");
		out.println("   </tr>");
		out.println("   </table>");
		out.println("   </td>");
		out.println("   <td align='right'><a href='http://www.company.example' title='Company home page'><img src='images/standard/admin/sweco_white150x43.png' class='gmlogo' style='padding: 10px'/></a><br/>"); 
		out.println("       <div class='small' style='padding-right: 34px; margin-top: -11px;'>" + CBInfoConst.copyright + "</div></td> ");
		out.println("   </tr>");
		out.println("</table>");
	}


	private static String optionalScheme(String scheme) {
		if (scheme.equalsIgnoreCase("https"))
			return scheme + "://";
		return "";
	}

	/**
	 * Ports 80 with http and 443 with https are left out; any other combination, such as 443 with
	 * http, gets ":" plus the port.
	 */
	private static String optionalPortnumber(int serverPort, String scheme) {
		if (serverPort == 80 && scheme.equals("http"))
			return "";
		if (serverPort == 443 && scheme.equals("https"))
			return "";
		return ":" + serverPort;
	}


	/**
	 * Closes the body and html opened by showHtmlHeader, plus one div.
	 */
	public void showHtmlTrailer(PrintWriter out) {
		out.println("<a name='bottom'></a>\n");
		out.println("</div>\n</body>\n</html>\n");
	}


	/**
	 * The generated functions build URLs from webpath: dotab(3) navigates to webpath?tab=3 and
	 * docommand("command=status") to webpath?command=status. Since webpath is per request, the
	 * script is regenerated for each page.
	 */
	private String genJavascript() {
		StringBuilder script = new StringBuilder();
		script.append("<script type='text/javascript'>\n");
		script.append("function dotab(tab)\n");
		script.append("{\n");
		script.append("   location.href='" + webpath + "?" + "tab" + "=' + tab;\n");
		script.append("}\n");
		script.append("\n");
		script.append("function docommand(command)\n");
		script.append("{\n");
		script.append("   location.href='" + webpath + "?' + command;\n");
		script.append("}\n");
		script.append("\n");
		script.append("function href(url)\n");
		script.append("{\n");
		script.append("   location.href= url;\n");
		script.append("}\n");
		script.append("\n");
		script.append("function goback()\n");
		script.append("{\n");
		script.append("   window.history.back();\n");
		script.append("}\n");
		script.append("\n");
		script.append("</script>\n");
		return script.toString();
	}

	/**
	 * Callers pass a non-null loginrole; every heading and button is filtered through
	 * loginrole.hasPrivilege. With jQuery the whole menu is emitted at once; without it only the
	 * headings and the chosen tab's buttons are drawn.
	 */
	private void showTab(String tab, String command, PrintWriter out, boolean nojquery) {
		if (!nojquery) {
			out.println("<script src='" + JQUERYSRC        + "'></script>");
			out.println("<script src='" + JQUERYSRC_UI     + "'></script>");
			out.println("<script src='" + JQUERYSRC_COOKIE + "'></script>");

	        out.println("<script>");
	        out.println("   $(function() {");
	        // The jQuery UI tabs widget stores the selected tab in a cookie that lasts one day, so
	        // the console reopens on the same tab.
	        out.println("	    $( '#tabs' ).tabs({");
	        out.println("           cookie: {");
	        out.println("               expires: 1 // store cookie for a day, without, it would be a session cookie");
	        out.println("           },");
	        out.println("           select: function(event, ui) { location.href='?#tabs-' + ui.panel.id; }");
	        out.println("       });");
	        out.println("   });");
	        out.println("</script>");
			out.println("<div id='contentcontainer'>");
			out.println("<div class='demo'>");
			out.println("<div id='tabs'>");
			out.println("<ul>");
			// Panel ids use the list index i, not a running count of visible headings, so a hidden
			// heading leaves a gap and each id stays tied to its position.
			for (int i = 0; i < toplevel.size(); i++) {
				if (loginrole.hasPrivilege(toplevel.get(i).getPrivilegeBits()))
					out.println("   <li><a href='#tabs-" + i + "'>" + toplevel.get(i).getTitle() + "</a></li>");
			}
			out.println("</ul>");
			for (int i = 0; i < toplevel.size(); i++) {
				if (loginrole.hasPrivilege(toplevel.get(i).getPrivilegeBits())) {
					out.println("<div id='tabs-" + i + "'>");
					List<CommandButton> vec = tabs.get(i);
					for (int j = 0; j < vec.size(); j++) {
						if (loginrole.hasPrivilege(vec.get(j).getPrivilegeBits())) {
							// The button matching the current command is drawn as selected.
							boolean selected = vec.get(j).getCommand().equals(command);
							out.println(vec.get(j).genHtml(querycontext, selected));
						}
					}
					out.println("</div>");
				}
			}
			out.println("</div>");
			out.println("</div>");
		} else {
			// Without jQuery the tab index comes from the tab parameter; a missing or non-numeric
			// value gives -1, which draws the headings but no buttons.
			int idx;
			try {
				idx = Integer.parseInt(tab);
			} catch (Exception e) {
				idx = -1;
			}

			for (int i = 0; i < toplevel.size(); i++) {
				if (loginrole.hasPrivilege(toplevel.get(i).getPrivilegeBits())) 
					out.println(toplevel.get(i).genHtml(Integer.toString(i), idx == i));
			}
			out.println("<hr/>\n");
			// An index outside 0 to size minus one is ignored rather than failing.
			if (idx >= 0 && idx < toplevel.size()) {
				List<CommandButton> vec = tabs.get(idx);
				for (int i = 0; i < vec.size(); i++) {
					if (loginrole.hasPrivilege(vec.get(i).getPrivilegeBits())) {
						boolean selected = vec.get(i).getCommand().equals(command);
						out.println(vec.get(i).genHtml(querycontext, selected));
					}
				}
				out.println("<hr/>\n");
			}
		}
	}


	// JQUERYSRC is only needed to make the tabs work.

	private static final String JQUERYSRC =              "/js/standard/jquery/jquery-1.7.2.min.js";
	private static final String JQUERYSRC_UI =           "/js/standard/jquery/jquery-ui-1.8.20.min.js";
	private static final String JQUERYSRC_COOKIE =       "/js/standard/jquery/jquery.cookie.js";

	/**
	 * Style sheets linked from showHtmlHeader; the IE7 sheet sits inside a conditional comment
	 * that only that browser honours.
	 */
	private static final String JQUERYSRC_UI_CSS =       "/css/standard/jquery-ui/1.8.20/smoothness/jquery-ui-1.8.20.custom.css";

	private static final String BUTTONS_CSS =            "/css/standard/admin/buttons.css";
	private static final String IE7_CSS =                "/css/standard/admin/ie7.css";


	/**
	 * Handles the login POST: it checks the form fields against the stored password hash and, on
	 * success, issues the two login cookies and redirects to the status page.
	 */
	public class LoginPostHandler extends WebRequestHandler {

		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {

			String login    = servreq.getParameter("login");
			String password = servreq.getParameter("password");

			// Missing fields cannot come from the console's own login form, so they are logged as
			// an internal error.
			if (login == null || password == null) {
				logger.error("INTERNAL ERROR: missing 'login' or 'password' fields in POST (from " + servreq.getRemoteAddr() + ")");
				redirectToLoginPage(servreq, response, login, "INTERNAL ERROR");
				return null;
			}

			// Surrounding whitespace is trimmed from both the name and the password before they
			// are used.
			login    = login.trim();
			password = password.trim();

			// Unknown names are refused before any password work; the name is echoed in the
			// message, but not pre-filled on the login page.
			RoleDefinition loginrole = rolemap.get(login);

			if (loginrole == null) {
				logger.warn("Non-existing user name '" + login + "' from " + servreq.getRemoteAddr());
				redirectToLoginPage(servreq, response, null, "User name '" + login + "' does not exist");
				return null;
			}

			try {
				// The parameter named by the role holds a password hash, not the password; a
				// missing or malformed hash is a configuration problem and resets the delay
				// counter instead of raising it.
				String storedpass = gres.getCBInfoParam().getLocalStringValue(loginrole.getPasswdConfLabel());
				if (storedpass == null) {
					logger.error("Password not configured for role '" + login + "' [Parameter: " + loginrole.getPasswdConfLabel() + "]");
					redirectToLoginPage(servreq, response, login, "No password has been configured for user '" + login + "'!");
					loginDelay(false);
					return null;
				}
				// A password under MINPASSLEN_PLAIN characters fails next and counts toward the
				// delay like a wrong password.
				if (!PasswordHasher.isValidHash(storedpass)) {
					logger.error("Invalid password hash for user '" + login + "' [Parameter: " + loginrole.getPasswdConfLabel() + "]");
					redirectToLoginPage(servreq, response, login, "Stored password hash for user '" + login + "' is invalid!  Fix the configuration.");
					loginDelay(false);
					return null;
				}
				// min password length check
				if (password.length() < CBInfoAdminServlet2.MINPASSLEN_PLAIN) {
					logger.info("Password too short for '" + login + "' [Parameter: " + loginrole.getPasswdConfLabel() + "]");
					redirectToLoginPage(servreq, response, login, "Password too short (must be at least " + CBInfoAdminServlet2.MINPASSLEN_PLAIN + " characters)");
					loginDelay(true);
					return null;
				}
				// check that the stored password is really a hash.
				if (!PasswordHasher.isValidHash(storedpass)) {
					logger.error("Stored password hash is invalid for '" + login + "' [Parameter: " + loginrole.getPasswdConfLabel() + "]");
					redirectToLoginPage(servreq, response, login, "Invalid password hash, contact administrator");
					loginDelay(false);
					return null;
				}
				// The typed password is checked against the stored hash with PasswordHasher; on
				// mismatch PasswordHasher.capsLockWarn picks a message hinting at the caps-lock
				// key.
				if (!PasswordHasher.comparePasswordToHash(password, storedpass)) {
					logger.warn("Bad login attempt on '" + login + "' (from " + servreq.getRemoteAddr() + ")");
					String message = "Wrong password, please try again";
					if (PasswordHasher.capsLockWarn(password))
						message = "Wrong password.  Check CAPS LOCK and try again";
					redirectToLoginPage(servreq, response, login, message);
					loginDelay(true);
					return null;
				}

				// Success resets the shared delay counter, so the next failure sleeps 0 seconds.
				loginDelay(false);

				// A fresh ticket starts with login time and last-activity time both at now, so the
				// soft and hard limits start together.
				String now = Long.toString(System.currentTimeMillis());
				String logindata = genTicketData(servreq, login, now, now);
				String ticket = cryptoticket.genTicket(logindata);

				Cookie logindataCookie = new Cookie(S_cbinfo_admin_logindata, CookieEncoder.encode(logindata));
				Cookie ticketCookie    = new Cookie(S_cbinfo_admin_ticket,    CookieEncoder.encode(ticket));

				querycontext = AdminServletUtils.filterQueryContext(servreq, "tab");
				// The cookie path becomes the request URI of this POST, which is also the path the
				// redirect below points at.
				webpath = servreq.getRequestURI();
				
				logindataCookie.setPath(webpath);
				ticketCookie.setPath(webpath);

				// Clears the header and top bar doPost already buffered, so the response carries
				// only the cookies and the redirect.
				response.reset();
				response.addCookie(logindataCookie);
				response.addCookie(ticketCookie);

				String nojquerystring = servreq.getParameter("nojquery") != null ? "nojquery" : "";
				// Sends the browser to the status command on tab 0, adding nojquery when the form
				// carried it, for example "…?command=status&tab=0" joined with "nojquery" by
				// QueryStringEncoder.join.
				response.sendRedirect(servreq.getRequestURL() + "?" + QueryStringEncoder.join("command=status&tab=0", nojquerystring));

				logger.info("User '" + login + "' logged in from " + servreq.getRemoteAddr());

				// The empty string is what doPost prints into the redirect response.
				return "";

			} catch (Exception e) {
				// Any exception inside the check is logged and rethrown as ServletException;
				// doPost catches it and prints a generic error line.
				logger.error(e);
				throw new ServletException(e);
			}
		}
	}

	/**
	 * Logs out by resetting the buffered response, deleting both login cookies and redirecting to
	 * the login page with the message "Logged out".
	 */
	public class LogoutHandler extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			clearCookies(response);
			// login holds the name parsed from the ticket by checkLoginCredentials in this
			// request, or null when none was checked.
			logger.info("User '" + login + "' logged out from " + servreq.getRemoteAddr());
			redirectToLoginPage(servreq, response, null, "Logged out");
			return "";
		}
	}

	/**
	 * Sends the browser to the URL in cbinfo.admin.tomcat.manager.url after discarding the
	 * buffered page output; the other redirect handlers below follow the same pattern with their
	 * own parameters.
	 */
	public class TomcatManagerRedirect extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			String managerurl = CBInfoParam.getStringValue("cbinfo.admin.tomcat.manager.url");
			response.sendRedirect(managerurl);
			return "";
		}
	}

	public class PermissionManagerRedirect extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			String pmurl = CBInfoParam.getStringValue("cbinfo.admin.pm.site.url");
			response.sendRedirect(pmurl);
			return "";
		}
	}

	public class PMTestConfigurationRedirect extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			String pmurl = CBInfoParam.getStringValue("cbinfo.admin.pm.site.url");
			// Uses the same base URL parameter as the previous handler and appends the fixed page
			// name.
			response.sendRedirect(pmurl + "/testconfiguration.jsp");
			return "";
		}
	}

	public class GeoServerRedirect extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			String geosrvurl = CBInfoParam.getStringValue("cbinfo.admin.geoserver.site.url");
			response.sendRedirect(geosrvurl);
			return "";
		}
	}

	public class SiteInspectorRedirect extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			String siurl = CBInfoParam.getStringValue("cbinfo.siteinspector.url");
			response.sendRedirect(siurl);
			return "";
		}
	}

	public class DocumentationRedirect extends WebRequestHandler {
		public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception {
			response.reset();
			String siurl = CBInfoParam.getStringValue("cbinfo.site.docs.url");
			response.sendRedirect(siurl);
			return "";
		}
	}


	/**
	 * The two shorter overloads fill in null for the login name and the message and end in the
	 * four-argument form.
	 */
	private static void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response) throws IOException {
		redirectToLoginPage(request, response, null);
	}

	private static void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response, String login) throws IOException {
		redirectToLoginPage(request, response, login, null);
	}


	private static void redirectToLoginPage(HttpServletRequest request, HttpServletResponse response, String login, String message) throws IOException {
		// The login name and message are passed as attribute-value pairs to
		// QueryStringEncoder.genQueryStringWithContext together with the name "command", and the
		// redirect goes to the request URI with that query string.
		String querystring = QueryStringEncoder.genQueryStringWithContext(request, new AVP[] { new AVP("login", login), new AVP("message", message)}, "command");
		response.sendRedirect(request.getRequestURI() + '?' + querystring);
	}

	// log on behalf of this servlet

	public void log(String message) {
		// Overrides the servlet's log method so messages sent to it reach this servlet's logger at
		// info level.
		dolog(message);
	}

	public static void dolog(String message) {
		logger.info(message);
	}

	/**
	 * Deleting a cookie takes a cookie of the same name and path with max age 0; the path is
	 * webpath, so it must match the path used when the cookies were set.
	 */
	public void clearCookies(HttpServletResponse response) {
		Cookie logindataCookie = new Cookie(S_cbinfo_admin_logindata, "empty");
		logindataCookie.setPath(webpath);
		logindataCookie.setMaxAge(0);
		response.addCookie(logindataCookie);
		Cookie ticketCookie    = new Cookie(S_cbinfo_admin_ticket,    "empty");
		ticketCookie.setPath(webpath);
		ticketCookie.setMaxAge(0);
		response.addCookie(ticketCookie);
	}

}
