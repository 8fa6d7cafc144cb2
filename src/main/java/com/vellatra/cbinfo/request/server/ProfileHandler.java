/*
 * Answers profile requests for a map client and returns each answer as a PCollection tree of rows
 * and composites. The trees describe profiles, theme groups with their themes and layers, tools,
 * client map settings or a single XML node value. execute picks a builder by operation name, and
 * most builders resolve the named profile through getAndValidateProfile before reading from it.
 * Permission checks use the session's principal when cbinfo.permissions.enabled is true, and a
 * null principal counts as authorized. The get-themes2 path goes deepest: user-theme groups and
 * profile theme groups recurse into one shared theme builder, and two counters passed through the
 * whole call number configuration and rendering order. Display names have backslashes turned into
 * forward slashes before output.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.impl.wms.WMSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.pub.ProfileException;
import com.vellatra.cbinfo.request.server.profile.ClientInfo;
import com.vellatra.cbinfo.request.server.profile.ClientLayer;
import com.vellatra.cbinfo.request.server.profile.ClientLayers;
import com.vellatra.cbinfo.request.server.profile.ClientMap;
import com.vellatra.cbinfo.request.server.profile.ClientOverviewMap;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.request.server.profile.ThemeGroup;
import com.vellatra.cbinfo.request.server.profile.Tool;
import com.vellatra.cbinfo.request.server.profile.ToolRequires;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.servlet.adminservlet.HtmlUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.user.UserDataManager;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.EPSGManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.Predicate;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.PredicateSelectRows;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.DocumentCache;
import com.tormeria.lib.util.StringUtils;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Keeps no instance fields, so each result depends only on the request and the shared managers.
 * Profiles come from the ProfileManager. Sessions come from CBInfoSessionManager, and with them
 * the principals and session datasource managers used in permission and datasource checks.
 */
public class ProfileHandler implements RequestHandlerInterface

{

    // Logger
    private static final JdafLogger logger = new JdafLogger(
	    ProfileHandler.class);

    /**
     * Names shared by request parameters, result row, column and composite names, and profile XML
     * attributes. One string serves as both input key and output name where both occur; e.g.
     * PROFILE is the request parameter and also the row name of get-profiles.
     */
    private static final String PRIMARYDATASOURCE = "primarydatasource";
    private static final String PRIMARYGEOMETRYTYPE = "primarygeometrytype";
    private static final String ISPRIMARYDATASOURCESPATIAL = "isprimarydatasourcespatial";
    private static final String SRSDEFINITION = "srsdefinition";
    private static final String PUBLICONLY = "publiconly";
    private static final String RATIO = "ratio";
    private static final String PANEL = "panel";
    private static final String RENDERINGORDER = "renderingorder";
    private static final String TILEBUFFER = "tilebuffer";
    private static final String SUBTYPE = "subtype";
    private static final String WMS = "wms";
    private static final String MAXEXTENT = "maxextent";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final String OVERVIEWMAP = "overviewmap";
    private static final String DEFAULTEXTENT = "defaultextent";
    private static final String MAP = "map";
    private static final String RESOLUTIONS = "resolutions";
    private static final String CLIENT = "client";
    private static final String HASLAYERS = "haslayers";
    private static final String SINGLETILE = "singletile";
    private static final String TRANSPARENT = "transparent";
    private static final String FORMAT = "format";
    private static final String SRS = "srs";
    private static final String VERSION = "version";
    private static final String DATASOURCE = "datasource";
    private static final String CLIENTLAYERS = "clientlayers";
    private static final String CLIENTLAYER = "clientlayer";
    private static final String INITIALSTATE = "initialstate";
    private static final String URL = "url";
    /**
     * Input flags for get-profiles: only the one matching the principal's kind is read, logged-in
     * or anonymous.
     */
    private static final String FILTERLOGGEDIN = "filterwhenloggedin";
    private static final String FILTERANONYMOUS = "filterwhenanonymous";
    /**
     * Input column naming the session whose principal and datasource manager are used. Without it
     * get-profiles skips permission filtering, and get-themes2 falls back to the global datasource
     * manager for the spatial flag.
     */
    private static final String SESSIONID = "sessionid";
    private static final String PROFILES = "profiles";
    private static final String THEME = "theme";
    private static final String NODEVALUE = "nodevalue";
    private static final String XPATH = "xpath";
    private static final String TOOLS_AND_REQUIRES = "ToolsAndRequires";
    private static final String REQUIRE = "require";
    private static final String REQUIRES = "requires";
    private static final String TOOL = "tool";
    private static final String TOOLS = "tools";
    private static final String ONCLICK = "onclick";
    private static final String PARAMETERS = "parameters";
    private static final String TOOLTIP = "tooltip";
    private static final String DEFAULT = "default";
    private static final String PARENTTOOL = "parenttool";
    private static final String HTMLSRC = "htmlsrc";
    private static final String MODULE = "module";
    private static final String TYPE = "type";
    private static final String JSSRC = "jssrc";
    private static final String TITLE = "title";
    private static final String SRC = "src";
    private static final String IMG = "img";
    private static final String THEMENAMES = "themenames";
    private static final String LAYERS = "layers";
    private static final String LAYER = "layer";
    private static final String DIR = "dir";
    private static final String PERMISSIONLEVEL = "permissionlevel";
    private static final String PROFILE = "profile";
    private static final String DOWNLOADABLE = "downloadable";
    private static final String MAXSCALE = "maxscale";
    private static final String MINSCALE = "minscale";
    private static final String BUTTONTYPE = "buttontype";
    private static final String NAME = "name";
    private static final String SELECTABLE = "selectable";
    private static final String HELPTEXT = "helptext";
    private static final String HELPURL = "helpurl";
    private static final String THEMES = "themes";
    private static final String EXPANDED = "expanded";
    private static final String HASSUBGROUPS = "hassubgroups";
    private static final String DISPLAYNAME = "displayname";
    private static final String HIDDEN = "hidden";
    private static final String GROUP = "group";
    private static final String THEMEGROUP = "themegroup";
    private static final String REVERSEORDER = "reverseorder";
    private static final String EDITDATASOURCE = "editdatasource";
    private static final String HASPERMISSION = "haspermission";
    private static final String FILTER = "filter";
    /**
     * Internal names of the two user-theme groups built by get-themes2; the visible group names
     * come from the language bundle instead.
     */
    private static final String USERTHEMES_PUBLIC = "userthemes-public";
    private static final String USERTHEMES_PRIVATE = "userthemes-private";
    private static final String TEMP = "temp";
    /**
     * Input flag of get-themes2. When the column is absent, user themes are included; only a value
     * that StringUtil.isTrue rejects leaves them out.
     */
    private static final String USERTHEMES = "userthemes";
    private static final String ISDYNAMIC = "isdynamic";
    private static final String OWNER = "owner";
    private static final String EXTENT = "extent";

    /**
     * Executes a profile request by dispatching on the operation name.
     * 
     * @param sessionState
     *            The CBInfo User's Session
     * @param req
     *            The request to execute on this thread
     * @param lastResult
     *            Not used
     * @return PCollection depending on the request
     * @throws Exception
     *             if the Operation Name is not one of the following:
     *             <ul>
     *             <li>get-profile
     *             <li>get-profiles
     *             <li>reload-profile
     *             <li>get-themes2
     *             <li>get-themenames
     *             <li>get-tools
     *             <li>get-clientinfo
     *             <li>get-spatialqueries
     *             <li>get-nodevalue
     *             </ul>
     */
    public PCollection execute(SessionState sessionState, SimpleRequest req,
	    com.vellatra.jdaf.pcollection.PCollection lastResult)
	    throws Exception
    {
	// Matching ignores case, so 'GET-PROFILE' and 'get-profile' reach the same builder; each
	// builder reads its own parameters from req's input row.
	String operationName = req.getOperationName();
	if (operationName.equalsIgnoreCase("get-profile"))
	{
	    return getProfile(req);
	}
	else if (operationName.equalsIgnoreCase("get-profiles"))
	{
	    return getProfiles(req);
	}
	else if (operationName.equalsIgnoreCase("reload-profile"))
	{
	    return reloadProfile(req);
	}
	else if (operationName.equalsIgnoreCase("get-themes2"))
	{
	    return getThemes2(req);
	}
	else if (operationName.equalsIgnoreCase("get-themenames"))
	{
	    return getThemeNames(req);
	}
	else if (operationName.equalsIgnoreCase("get-tools"))
	{
	    return getTools(req);
	}
	else if (operationName.equalsIgnoreCase("get-clientinfo"))
	{
	    return getClientInfo(req);
	}	
	else if (operationName.equalsIgnoreCase("get-spatialqueries"))
	{
	    return getSpatialQueries(req);
	}	
	else if (operationName.equalsIgnoreCase("get-nodevalue"))
	{
	    return getNodeValue(req);
	}
	// Any name not matched above, including an empty one, ends here with an exception that names
	// the operation.
	throw new Exception("Unknown operation: " + req.getOperationName());
    }

    /**
     * Runs the get-profile method of the profile matching the profile name in
     * the 'req' argument and returns its result.
     * 
     * @param req
     *            Must contain a 'profile' parameter.
     * @return The result of the profile's get-profile method
     * @throws Exception
     * @throws RowstorageSQLException
     */
    private PCollection getProfile(SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	// A request without an input row cannot carry the 'profile' parameter, so it fails here before
	// the row is dereferenced.
	if (req.getInput() == null)
	    throw new Exception("'profile' parameter is missing");

	// Throws when the profile column is absent or empty, or names a profile unknown to the
	// ProfileManager; the profile's own get-profile then receives the whole request, not just the
	// row.
	Profile p = getAndValidateProfile(req.getInput().toRow());

	// Run get-profile method of the profile and return its results.
	return p.getProfile(req);
    }

    /**
     * Returns basic parameters for multiple profiles, e.g. the permission level
     * and whether the module is hidden or not.
     * <p>
     * If permissions are enabled and the request asks for filtering (for
     * anonymous or logged in users), the returned profiles will be filtered by
     * 'profile' permission.
     */
    private PCollection getProfiles(SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

	// One row per profile element of the profiles XML. These six columns are also all the optional
	// 'filter' predicate can refer to, e.g. a condition on name or hidden.
	RowMetadata rm = new RowMetadata(PROFILE, new ColumnMetadata[] {
		new ColumnMetadata(NAME, 5),
		new ColumnMetadata(DIR, 5),
		new ColumnMetadata(PERMISSIONLEVEL, 5),
		new ColumnMetadata(DISPLAYNAME, 5),
		new ColumnMetadata(HIDDEN, 1),
		new ColumnMetadata("minimap", 1) });

	RowList rl = rm.createRowList();

	// get-profiles is the one operation that accepts a missing input row; then no predicate, no
	// session and no permission filtering apply.
	Row inputRow = req.getInput() == null ? null : req.getInput().toRow();

	// Filter by profile permission when permissions are enabled and the request asks for it:
	boolean doFilter = false;

	// The optional 'filter' is a predicate expression parsed once here and evaluated in the loop
	// against each row that passed the permission check.
	String filterExpr = inputRow != null && inputRow.columnExists(FILTER) ? inputRow
		.column(FILTER).toString() : null;
	Predicate filter = filterExpr != null ? new Predicate(filterExpr) : null;

	CBInfoPMPrincipalInterface cbPrincipal = null;

	String permissionsEnabled = param
		.getLocalStringValue("cbinfo.permissions.enabled");

	// Permission filtering needs three things: permissions enabled, a session id that resolves to
	// a live session, and the matching filterwhen flag set. An unknown or missing session means no
	// filtering rather than an error.
	if (StringUtil.isTrue(permissionsEnabled))
	{
	    String sessionId = inputRow == null ? null : getValue(inputRow,
		    SESSIONID, null);
	    CBInfoServerSession ses = sessionId == null ? null
		    : CBInfoSessionManager.getInstance().getSession(sessionId);
	    if (ses != null)
	    {
		cbPrincipal = ses.getPrincipal();
		doFilter = mustFilter(cbPrincipal, permissionsEnabled, inputRow);
	    }
	}

	try
	{
	    // Path of the profiles list file derived from CBInfoParam. A blank name skips the
	    // existence check and goes straight to the document cache.
	    String profilesFileName = FileNames
		    .getAbsProfilesFilename(GlobalRessources.getInstance()
			    .getCBInfoParam());

	    File profilesFile = new File(profilesFileName);

	    if (profilesFileName != null && !profilesFileName.trim().equals("")
		    && !profilesFile.exists())
		throw new Exception("Profiles XML file '" + profilesFileName
			+ "' does not exist");

	    DocumentCache docCache = GlobalRessources.getInstance()
		    .getDocumentCache();
	    Document doc = docCache.getDocument(profilesFileName);

	    // A null node list leaves the loop without iterations, so the result is an empty row list
	    // rather than an error.
	    Node profilesNode = XMLTools2.getNode(doc, PROFILES);
	    NodeList profileList = XMLTools2
		    .getNodeList(profilesNode, PROFILE);

	    for (int i = 0; profileList != null && i < profileList.getLength(); i++)
	    {
		Node n = profileList.item(i);
		String name = XMLTools2.getAttribute(n, NAME);
		String dir = XMLTools2.getAttribute(n, DIR);
		String displayName = XMLTools2.getAttribute(n, DISPLAYNAME);
		boolean hidden = StringUtil.isTrue(XMLTools2.getAttribute(n,
				HIDDEN));
		// An explicit minimap attribute wins. Otherwise minimap is the inverse of hidden, e.g.
		// hidden="true" with no minimap gives false, and hidden="false" gives true.
		String minimapstr = XMLTools2.getAttribute(n, "minimap");
		boolean minimap;
		if (minimapstr != null)
		{
		    minimap = StringUtil.isTrue(minimapstr);
		}
		else
		{
		    // When 'minimap' is not set, modules marked as 'hidden' are NOT treated as visible in mini map.
		    minimap = !hidden;
		}

		String permissionLevel = XMLTools2.getAttribute(n,
			PERMISSIONLEVEL);
		// A missing or empty permissionlevel becomes "public" before PermissionUtil validates it,
		// so every listed row carries a level.
		permissionLevel = (permissionLevel != null && !permissionLevel
			.equals("")) ? permissionLevel : "public";
		PermissionUtil.validatePermissionLevel(permissionLevel);

		// With filtering on, a profile named 'roads' is listed only if the principal holds
		// 'profile.roads'. With filtering off, every profile passes on to the predicate check.
		if (!(doFilter)
			|| (doFilter && cbPrincipal != null
				&& cbPrincipal.hasPermission("profile." + name)))
		{

		    Row row = rl.getMetadata().createRow();
		    row.column(NAME).set(name);
		    row.column(DIR).set(dir);
		    row.column(PERMISSIONLEVEL).set(permissionLevel);
		    row.column(DISPLAYNAME).set(displayName);
		    row.column(HIDDEN).set(hidden);
		    row.column("minimap").set(minimap);
		    
		    // The predicate sees the finished row, so it can test derived values such as minimap
		    // and the defaulted permissionlevel.
		    if (filter == null || filter.evaluate(row))
			rl.add(row);
		}
	    }
	    return rl;
	}
	catch (Exception e)
	{
	    // Every failure in the load, including the missing-file case above, is rethrown with the
	    // 'Error loading profile list.' prefix. The original stack trace is copied over, so logs
	    // point at the failing call rather than this line.
	    Exception newE = new Exception("Error loading profile list. "
		    + e.getMessage(), e);
	    newE.setStackTrace(e.getStackTrace());
	    throw newE;
	}
    }

    /**
     * Decides whether get-profiles must drop profiles for which the principal lacks
     * 'profile.<name>'. With permissions enabled a principal is required. An anonymous principal
     * is governed by filterwhenanonymous and a logged-in one by filterwhenloggedin, and filtering
     * happens only when that flag is present and true. With permissions disabled it returns false
     * without reading the row.
     */
    private boolean mustFilter(
	    CBInfoPMPrincipalInterface cbPrincipal,
	    String permissionsEnabled, Row inputRow) throws Exception
    {
	boolean doFilter = false;

	if (StringUtil.isTrue(permissionsEnabled))
	{
	    if (cbPrincipal == null)
		throw new Exception(
			"Principal must be set if permissions are enabled");

	    String doFilterParam = null;

	    if (cbPrincipal.isAnonymous())
	    {
		// Anonymous user:
		doFilterParam = getValue(inputRow, FILTERANONYMOUS, null);
	    }
	    else
	    {
		// Logged in user:
		doFilterParam = getValue(inputRow, FILTERLOGGEDIN, null);
	    }

	    doFilter = doFilterParam != null
		    && StringUtil.isTrue(doFilterParam);
	}

	return doFilter;
    }

    /**
     * Reads a column as a string and maps an absent column, a null value and an empty string all
     * to defaultValue. E.g. sessionid="" with default null yields null, so callers skip the
     * session lookup. r must not be null.
     */
    private String getValue(Row r, String name, String defaultValue)
    {
	if (r.getMetadata().columnExists(name))
	{
	    String s = r.column(name).toString();
	    if (s == null || s.equals(""))
	    {
		return defaultValue;
	    }
	    return s;
	}
	else
	{
	    return defaultValue;
	}
    }   

    /**
     * Validates that the requested profile exists.
     * 
     * @param req
     * @return null
     * @throws Exception
     * @throws RowstorageSQLException
     */
    private PCollection reloadProfile(SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	// The only work done is the profile lookup: success returns null, and a missing or unknown
	// profile name throws.
	getAndValidateProfile(req.getInput().toRow());

	return null;
    }

    /**
     * Returns null when permissions are disabled, which isAuthorized treats as full access. When
     * they are enabled, the input must carry a sessionid that resolves to a live session,
     * otherwise the request fails. So get-themenames and get-tools need a valid session whenever
     * permissions are on.
     */
    private CBInfoPMPrincipalInterface getPrincipal(Row inputRow)
	    throws Exception
    {
	CBInfoPMPrincipalInterface cbPrincipal = null;
	
	if (StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam()
		.getLocalStringValue("cbinfo.permissions.enabled")))
	{
	    CBInfoServerSession ses = CBInfoSessionManager.getInstance()
		    .getSession(inputRow.column(SESSIONID).toString());
	    if (ses == null)
		throw new Exception("Session does not exist or has expired");
	    cbPrincipal = ses.getPrincipal();
	}
	return cbPrincipal;		
    }

    /**
     * Returns the theme groups of the requested profile with their themes and
     * layers, optionally preceded by the private and public user themes.
     * 
     * @param req
     *            The request to execute on this thread
     * @return a PComposite of theme groups containing the themes and their
     *         properties.
     * @throws Exception
     * @throws RowstorageSQLException
     */
    private com.vellatra.jdaf.pcollection.PCollection getThemes2(
	    com.vellatra.jdaf.request.pub.SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	Row inputRow = req.getInput().toRow();
	// A missing or unknown session leaves ses null. User themes then end in the logged warning of
	// addUserThemes, and per-theme checks run without a principal.
	String sessionId = inputRow == null ? null : getValue(inputRow,
		SESSIONID, null);
	CBInfoServerSession ses = sessionId == null ? null : CBInfoSessionManager
		.getInstance().getSession(sessionId);

	boolean reverseOrder = false;

	// reverseorder flips the order of top-level groups and of themes inside each group; sub-group
	// order and user themes are unaffected.
	if (inputRow != null && inputRow.columnExists(REVERSEORDER)
		&& StringUtil.isTrue(inputRow.column(REVERSEORDER).toString()))
	    reverseOrder = true;
	boolean userThemes = false;
	
	// User themes (and public themes) are included unless the request sets the flag to false.
	if (!inputRow.columnExists(USERTHEMES) || StringUtil.isTrue(inputRow.column(USERTHEMES).toString())) 
	{
	    userThemes = true;
	}	
		
	// publiconly keeps only the current user's own themes whose permissions are above zero; it
	// does not filter other users' public themes.
	boolean publicOnly = inputRow.columnExists(PUBLICONLY)
		&& StringUtil.isTrue(inputRow.column(PUBLICONLY).toString());
	HashSet<String> includeThemes = null;

	// The optional themes list limits which themes appear, matched case-insensitively after
	// trimming; e.g. " Roads, ,Water " gives {"roads","water"}. Groups left without any theme then
	// disappear too.
	if (inputRow != null && inputRow.columnExists(THEMES)
		&& inputRow.column(THEMES).toString() != null
		&& !inputRow.column(THEMES).toString().equals(""))
	{
	    includeThemes = new HashSet<String>();
	    String[] themes = inputRow.column(THEMES).toString().split(",");
	    for (int i = 0; themes != null && i < themes.length; i++)
	    {
		if (themes[i] != null && !themes[i].trim().equals(""))
		{
		    includeThemes.add(themes[i].trim().toLowerCase());
		}
	    }
	}

	Profile profile = getAndValidateProfile(req.getInput().toRow());

	PComposite themesPComp = new PComposite(THEMES);
	
	// The counters will be unique within the whole themes document pcomposite.
	Counter configCounter = new Counter(0);
	Counter themeCounter = new Counter(0);

	if (userThemes)
	{
	    PComposite userthemesPComp = new PComposite("themes");
	    // User themes are built first, so they take the lowest counter values before any profile
	    // group is numbered.
	    addUserThemes(ses, profile, publicOnly, includeThemes, userthemesPComp, themeCounter, configCounter);

	    // Add the user theme groups first:
	    for (int i = 0; i < userthemesPComp.size(); i++)
	    {
		// Inserting each group at index 0 reverses their order: with [private, public] built, the
		// result begins public, then private, followed by the profile groups appended below.
		themesPComp.add(0, userthemesPComp.get(i));
	    }
	}

	// Add the profile theme groups last:
	addProfileThemes(ses, profile, includeThemes, reverseOrder, themesPComp, themeCounter, configCounter);

	return themesPComp;
    }

    private void addProfileThemes(CBInfoServerSession ses, Profile profile,
	    HashSet<String> includeThemes, boolean reverseOrder,
	    PComposite themesPComp, Counter themeCounter, Counter configCounter) throws Exception
    {
	// Top-level groups come in configured or reversed order. A group is added only when
	// getThemeGroupWithThemesPCol finds at least one visible theme or sub-group in it.
	Iterator groupIterator = profile.getTopLevelThemeGroups(reverseOrder);

	while (groupIterator.hasNext())
	{
	    ThemeGroup themeGroup = (ThemeGroup) groupIterator.next();
	    PComposite thisGroup = getThemeGroupWithThemesPCol(ses, themeGroup,
		    profile, reverseOrder, includeThemes, themeCounter, configCounter);

	    if (thisGroup != null)
	    {
		themesPComp.add(thisGroup);
	    }
	}
    }

    /**
     * Appends up to two groups: the current user's own themes, and other users' public themes.
     * Runs only when the userthemes module exists. Any exception, such as a failed user profile
     * lookup or a null session, is logged as a warning and swallowed, so get-themes2 still returns
     * the profile themes. A group appended before the failure stays.
     */
    private void addUserThemes(CBInfoServerSession ses, Profile profile,
	    boolean publicOnly, HashSet<String> includeThemes,
	    PComposite themesPComp, Counter themeCounter, Counter configCounter) throws Exception
    {
	if (GlobalRessources.getInstance().getModuleManager()
		.moduleExists(USERTHEMES))
	{
	    try
	    {
		UserProfileManager upm = GlobalRessources.getInstance()
			.getModuleManager().moduleExists(USERTHEMES) ? GlobalRessources
			.getInstance().getUserProfileManager() : null;

		// The principal's short id both loads the user's own themes and excludes that user's rows
		// from the public list.
		String userShortId = ses.getPrincipal().getShortId();

		if (upm != null)
		{
		    RowList userThemeRL = upm.getUserProfile(userShortId)
			    .getUserThemes();

		    // With publiconly, only rows whose permissions column is above zero survive; a null
		    // selection result leaves no private group.
		    if (publicOnly)
		    {
			PredicateSelectRows psr = new PredicateSelectRows(
				new Predicate("permissions > 0"));
			PCollection pcol = psr.execute(userThemeRL);

			if (pcol != null)
			    userThemeRL = pcol.toRowList();
			else
			    userThemeRL = null;
		    }

		    if (userThemeRL != null)
		    {
			String groupDisplayName = GlobalRessources
				.getInstance()
				.getLanguageBundle()
				.getString(
					"standard.themegroups.privateuserthemes");
			// Bundle text goes through the same backslash replacement as every other display name
			// before output.
			groupDisplayName = replaceInvalidXsltChars(groupDisplayName);

			PComposite privateUserThemeGroup = getUserThemeGroup(
				ses, profile, includeThemes, userThemeRL,
				USERTHEMES_PRIVATE, groupDisplayName,
				themeCounter, configCounter);

			if (privateUserThemeGroup != null)
			{
			    themesPComp.add(privateUserThemeGroup);
			}
		    }
		}

		if (upm != null)
		{
		    RowList publicThemeRL = upm.getPublicThemes();

		    // The current user's rows are dropped because they already appear in the private
		    // group; every other owner's public theme remains.
		    if (publicThemeRL != null)
		    {
			// Remove the current user's public themes, since they have already been added as private:
			PredicateSelectRows psr = new PredicateSelectRows(
				new Predicate("userid != '" + userShortId + "'"));
			PCollection pcol = psr.execute(publicThemeRL);

			if (pcol != null)
			    publicThemeRL = pcol.toRowList();
			else
			    publicThemeRL = null;
		    }

		    if (publicThemeRL != null)
		    {
			String groupDisplayName = GlobalRessources
				.getInstance()
				.getLanguageBundle()
				.getString(
					"standard.themegroups.publicuserthemes");
			groupDisplayName = replaceInvalidXsltChars(groupDisplayName);

			PComposite publicUserThemeGroup = getUserThemeGroup(ses,
				profile, includeThemes, publicThemeRL,
				USERTHEMES_PUBLIC, groupDisplayName,
				themeCounter, configCounter);

			if (publicUserThemeGroup != null)
			{
			    themesPComp.add(publicUserThemeGroup);
			}
		    }
		}
	    }
	    catch (Exception e)
	    {
		logger.warn(
			"Error loading user themes in profile / get-themes2", e);
	    }
	}
    }

    /**
     * Builds one user-theme group from a row list in which each row's id is the theme name and its
     * themexml the theme definition. The group is neither selectable nor expanded. It is returned
     * only if at least one row matched the themes filter and passed the datasource check. A row
     * that throws is logged and skipped without counting.
     */
    private PComposite getUserThemeGroup(CBInfoServerSession ses,
	    Profile profile, HashSet<String> includeThemes,
	    RowList userThemeRL, String groupName, String groupDisplayName, 
	    Counter themeCounter, Counter configCounter)
	    throws Exception, ExprException, ProfileException
    {
	// groupName is the name assigned internally to the theme group ('USERTHEMES_PRIVATE' or 'USERTHEMES_PUBLIC').
	// groupDisplayName is the display name to render in the clients (private or public user themes).

	PComposite thisGroup = null;

	int count = 0;

	if (userThemeRL != null)
	{
	    ThemeGroup themeGroup = new ThemeGroup(groupName, groupDisplayName);
	    themeGroup.setSelectable(false);
	    themeGroup.setExpanded(false);

	    // The group takes a configurationorder number here even if it is discarded later for
	    // having no counted rows, so the numbers can have gaps.
	    thisGroup = createThemeGroupPCol(themeGroup, configCounter);
	    
	    // Iterate through the user themes rowlist:
	    for (int i = 0; i < userThemeRL.size(); i++)
	    {
		Row r = userThemeRL.row(i);
		String themeName = r.column("id").toString();

		try
		{
		    // If specific themes have been selected, then check whether current theme needs to be displayed:
		    if (themeName != null
			    && (includeThemes == null || includeThemes
				    .contains(themeName.toLowerCase())))
		    {
			String datasource = r.column(DATASOURCE).toString();

			// A row naming a datasource that the session's manager does not know throws here. The
			// catch below logs it and moves to the next row, so one broken theme does not hide the
			// rest.
			if (datasource != null
				&& !ses.getDatasourceManager().datasourceExist(
					datasource))
			{
			    throw new Exception(
				    "Datasource '"
					    + datasource
					    + "' does not exist or user '"
					    + ses.getPrincipal().getShortId()
					    + "' has no access.");
			}

			// The theme is rebuilt from the row: its owner is the row's userid, it starts hidden,
			// belongs to the given internal group and is always selectable.
			ProfileTheme pt = new ProfileTheme();
			pt.setName(themeName);
			// User themes are marked as owned by the specific user:
			String userid = r.column("userid").toString();
			pt.setOwner(userid);
			pt.setDisplayName(replaceInvalidXsltChars(r.column(
				DISPLAYNAME).toString()));
			pt.setInitialState("hidden");
			// Assign the user themes to a specific group:
			pt.setGroup(groupName);
			pt.setSelectable(true);

			Document doc = null;

			String themeXml = r.column("themexml").toString();
			// A row without themexml still counts toward the group but contributes no theme
			// element.
			if (themeXml != null && !themeXml.equals(""))
			{
			    doc = XMLTools2.createDomDocument(themeXml);
			}
			if (doc != null)
			{
			    // Metadata is taken from the document before its root node is read as a theme
			    // definition, together with the profile's layer-to-theme matrix.
			    pt.extractAndSetMetadata(doc);
			    Node n = XMLTools2.getRootNode(doc);

			    pt.readThemeDefinition(n, profile
				    .getLayerToThemeMatrix());

			    PComposite thisTheme = getThemeWithLayersPCol(ses,
				    pt, themeCounter, configCounter);

			    thisGroup.add(thisTheme);
			}

			count++;
		    }
		}
		catch (Exception e)
		{
		    logger.warn("Failed loading user theme '" + themeName + "'. "
			    + e.getMessage());
		}
	    }
	}

	return count > 0 ? thisGroup : null;
    }

    /**
     * Builds one theme group recursively: first each named sub-group, looked up in the profile and
     * built the same way, then the group's own themes. A theme is dropped when it is outside
     * includeThemes or when getThemeWithLayersPCol returns null for lack of permission. A group
     * with no surviving sub-group or theme returns null, so empty branches are pruned bottom-up;
     * e.g. a group whose only sub-group holds only filtered-out themes disappears entirely.
     */
    private PComposite getThemeGroupWithThemesPCol(CBInfoServerSession ses,
	    ThemeGroup themeGroup, Profile profile, boolean reverseOrder,
	    HashSet<String> includeThemes, Counter themeCounter, Counter configCounter) throws Exception
    {
	PComposite thisGroup = createThemeGroupPCol(themeGroup, configCounter);

	int count = 0;

	// Iterate through the themegroups in this themegroup.
	Iterator iter = themeGroup.getThemeGroups();
	// Sub-groups are listed in their configured order; reverseOrder is passed on only to their own
	// themes.
	while (iter.hasNext())
	{
	    String themeGroupName = (String) iter.next();
	    ThemeGroup theme = profile.getThemeGroupByName(themeGroupName);

	    PComposite thisThemeGroup = getThemeGroupWithThemesPCol(ses, theme,
		    profile, reverseOrder, includeThemes, themeCounter, configCounter);

	    if (thisThemeGroup != null)
	    {
		count++;
		thisGroup.add(thisThemeGroup);
	    }
	}

	// Iterate through the themes in the themegroups.
	iter = themeGroup.getThemes(reverseOrder);
	while (iter.hasNext())
	{
	    String themeName = (String) iter.next();
	    ProfileTheme theme = profile.getThemeByName(themeName);

	    // The theme name is lowercased for the lookup because includeThemes holds lowercased
	    // names.
	    if (includeThemes != null
		    && !includeThemes.contains(themeName.toLowerCase()))
	    {
		continue;
	    }

	    PComposite thisTheme = getThemeWithLayersPCol(ses, theme, themeCounter, configCounter);

	    if (thisTheme != null)
	    {
		count++;

		// Add the theme to the PComposite object.
		thisGroup.add(thisTheme);
	    }
	}

	if (count > 0)
	{
	    return thisGroup;
	}
	else
	{
	    return null;
	}
    }

    /**
     * Creates the group element with its seven descriptive columns but no children; callers add
     * sub-groups and themes afterwards. Each call takes the next configurationorder value, so
     * groups and themes share one sequence, e.g. a group numbered 1, its first sub-group 2, and
     * that sub-group's first theme 3.
     */
    private PComposite createThemeGroupPCol(ThemeGroup themeGroup, Counter configCounter)
    {
	// Create the theme group 
	PComposite thisGroup = new PComposite(THEMEGROUP);
	// The group's name:
	Column c = new Column(new ColumnMetadata(NAME, 5));
	c.set(themeGroup.getName());
	thisGroup.add(c);
	// The group's displayname:
	c = new Column(
		new ColumnMetadata(DISPLAYNAME, 5));
	c.set(replaceInvalidXsltChars(themeGroup.getDisplayName()));
	thisGroup.add(c);
	// Whether the menu is to be expanded or contracted.
	c = new Column(new ColumnMetadata(EXPANDED,
			1));
	c.set(themeGroup.isExpanded());
	thisGroup.add(c);
	// The type of the group.
	c = new Column(new ColumnMetadata(BUTTONTYPE, 5));
	c.set(themeGroup.getTypeName());
	thisGroup.add(c);
	// Whether it has sub-groups.
	c = new Column(new ColumnMetadata(HASSUBGROUPS, 1));
	c.set(themeGroup.hasSubgroups());
	thisGroup.add(c);
	// Whether it's selectable
	c = new Column(new ColumnMetadata(SELECTABLE, 5));
	c.set(themeGroup.isSelectable());
	thisGroup.add(c);
	// Configuration order
	c = new Column(new ColumnMetadata("configurationorder", 3));
	c.set(configCounter.getAndIncrease());
	thisGroup.add(c);
	
	return thisGroup;
    }

    /**
     * Turns one profile theme into a theme element, or returns null when the principal lacks the
     * theme's module permission or theme.hasPermission(ses) is false. With no session the module
     * check passes, because isAuthorized accepts a null principal. Both counters advance only for
     * themes that are built, so renderingorder counts built themes in build order.
     */
    private PComposite getThemeWithLayersPCol(CBInfoServerSession ses,
	    ProfileTheme theme, Counter themeCounter, Counter configCounter) throws Exception
    {
	Column c = null;
	
	// Stays null if the user lacks module or theme permission.
	PComposite thisTheme = null;
	
	if (isAuthorized(ses != null ? ses.getPrincipal() : null, theme.getModuleName())
		&& theme.hasPermission(ses))
	{
	    thisTheme = new PComposite(THEME);    
	       
	    // The theme's name:
	    c = new Column(new ColumnMetadata(NAME, 5));
	    c.set(theme.getName());
	    thisTheme.add(c);
	    
	    // The theme's owner:
	    c = new Column(new ColumnMetadata(OWNER, 5));
	    c.set(theme.getOwner());
	    thisTheme.add(c);
	    
	    // Whether the theme is dynamic:
	    c = new Column(new ColumnMetadata(ISDYNAMIC, 1));
	    c.set(theme.isDynamicTheme());
	    thisTheme.add(c);

	    // Whether this theme has layers:
	    c = new Column(new ColumnMetadata(HASLAYERS, 1));
	    c.set(theme.hasLayers());
	    thisTheme.add(c);
	    
	    // The theme's displayname:
	    c = new Column(new ColumnMetadata(DISPLAYNAME, 5));
	    c.set((theme.getDisplayName() != null && !theme.getDisplayName().equals(""))
		    ? replaceInvalidXsltChars(theme.getDisplayName()) : theme.getName());
	    thisTheme.add(c);
	    
	    // Whether the theme is selectable:
	    c = new Column(new ColumnMetadata(SELECTABLE, 1));
	    c.set(theme.isSelectable());
	    thisTheme.add(c);
	    //The theme's 'downloadable' attribute.
	    c = new Column(new ColumnMetadata(DOWNLOADABLE, 1));
	    c.set(theme.isDownloadable());
	    thisTheme.add(c);
	    
	    // The theme's initialState.
	    c = new Column(new ColumnMetadata(INITIALSTATE, 5));
	    c.set(theme.getInitialState());
	    thisTheme.add(c);
	    
	    // The theme's minimum scale.
	    c = new Column(new ColumnMetadata(MINSCALE, 2));
	    // A scale of -1 leaves the column in place without a value.
	    if (theme.getMinScale() != -1)
	    {
		c.set(theme.getMinScale());
	    }
	    thisTheme.add(c);
	    
	    // The theme's maximum scale.
	    c = new Column(new ColumnMetadata(MAXSCALE, 2));
	    if (theme.getMaxScale() != -1)
	    {
		c.set(theme.getMaxScale());
	    }
	    thisTheme.add(c);
	    
	    // The theme's rendering order.
	    c = new Column(new ColumnMetadata(RENDERINGORDER, 3));
	    c.set(themeCounter.getAndIncrease());
	    thisTheme.add(c);
	    
	    // Configuration order
	    c = new Column(new ColumnMetadata("configurationorder", 3));
	    c.set(configCounter.getAndIncrease());
	    thisTheme.add(c);
	    
	    // The theme's image.
	    c = new Column(new ColumnMetadata(IMG, 5));
	    if (theme.getImg() != null)
	    {
		c.set(theme.getImg());
	    }
	    thisTheme.add(c);
	    
	    // The first editable datasource name:
	    c = new Column(new ColumnMetadata(EDITDATASOURCE, 5));
	    String firstEditDsName = theme.getFirstEditableDatasourceName();
	    
	    // editdatasource is filled only when the name refers to a user datasource or to an
	    // existing SFS table datasource. Otherwise the column stays empty and clients get no edit
	    // target.
	    if (firstEditDsName != null && 
		    (UserDataManager.isUserDatasource(firstEditDsName) || SFSHandler.sfsTableDatasourceExist(firstEditDsName)))
	    {
		c.set(firstEditDsName);
	    }
	    thisTheme.add(c);
	    
	    // Whether the user has permission to update the theme:
	    c = new Column(new ColumnMetadata(HASPERMISSION, 1));	
	    
	    // For userdata datasources the logged in owner has permission, otherwise the SFS permission decides:
	    if (firstEditDsName != null && UserDataManager.isUserDatasource(firstEditDsName))
	    {
		// Short-circuit order matters: without a session, or for an anonymous principal,
		// isUserdataOwner is never called.
		c.set(ses != null && !ses.getPrincipal().isAnonymous() && isUserdataOwner(firstEditDsName, ses));
	    }
	    else
	    {
		c.set(theme.hasSfsPermission(ses));
	    }
	    thisTheme.add(c);
	    
	    // Primary datasource
	    c = new Column(new ColumnMetadata(PRIMARYDATASOURCE, 5));
	    // For a dynamic theme without a primary datasource the column gets the theme name.
	    // primaryDsName still stays null, so the geometry type, temp and spatial columns below
	    // treat the theme as having no primary datasource.
	    String primaryDsName = null;
	    primaryDsName = theme.getPrimaryDatasourceName();
	    if (primaryDsName != null)
	    {
		c.set(primaryDsName);
	    }
	    else if (theme.isDynamicTheme())
	    {
		// Dynamic themes use their name as primary datasource:
		c.set(theme.getName());
	    }
	    thisTheme.add(c);
	    
	    // Primary geometry type
	    c = new Column(new ColumnMetadata(PRIMARYGEOMETRYTYPE, 5));
	    String primaryType = null;
	    if (primaryDsName != null)
	    {
		primaryType = theme.getPrimaryGeometryType();
		if (primaryType != null)
		{
		    c.set(primaryType);
		}
	    }
	    thisTheme.add(c);
	    
	    // Add session temp flag:
	    c = new Column(new ColumnMetadata(TEMP, 5));
	    // temp is known only through the session's datasource manager. Without a session, or when
	    // the datasource is not found there, the column has no value.
	    if (primaryDsName != null && ses != null)
	    {
		Datasource ds = ses.getDatasourceManager().getDatasource(primaryDsName);
		if (ds != null)
		    c.set(ds.isTemp());
	    }
	    thisTheme.add(c);	    	    
	    
	    // Whether the primary datasource is spatial:
	    c = new Column(new ColumnMetadata(ISPRIMARYDATASOURCESPATIAL, 1));
	    if (primaryDsName != null)
	    {
		// Without a session the global datasource manager decides. A datasource that manager does
		// not know counts as not spatial.
		DatasourceManager dm = ses != null ? ses.getDatasourceManager() : GlobalRessources.getInstance().getDatasourceManager();		    
		
		// The primary datasource may not exist in the datasource manager:
		if (dm.datasourceExist(primaryDsName))
		{
		    Datasource ds = dm.getDatasource(primaryDsName);
			
		    // WMS datasources have 'read-spatial' but are not treated as spatial:
		    String epTypeName = dm.getEndpointTypeName(ds.getEndpoint().getName());
		    boolean isWms = epTypeName != null ? epTypeName.equalsIgnoreCase("wms") : false;
		    
		    // A datasource is spatial only when it offers a read-spatial command and its endpoint
		    // type is not wms, compared case-insensitively; e.g. a WMS datasource with
		    // read-spatial gives false.
		    boolean isSpatial = ds.getCommand("read-spatial") != null && !isWms;
		    c.set(isSpatial);
		}
		else
		    c.set(false);
	    }
	    else
	    {
		c.set(false);
	    }
	    thisTheme.add(c);
	    	    
	    // Theme extent:	
	    c = new Column(new ColumnMetadata("extent", 5));
	    if (theme != null)
	    {
		c.set(theme.getExtent());
	    }
	    thisTheme.add(c);
	    	    
	    // The theme's metadata:
	    Row cbinfoMetadata = theme.getCBInfoMetadataRow();
	    // Only metadata.text is rewritten. Both a real newline and the two characters backslash
	    // and n become <br/>. For usertheme.* names, HTML is escaped first, so the inserted <br/>
	    // tags are not escaped.
	    if (cbinfoMetadata != null &&  cbinfoMetadata.columnExists("metadata.text")) 
	    {
		Column col = cbinfoMetadata.column("metadata.text");
		if (col.toString() != null)
		{
		    // Description	    
		    String description = col.toString();
		    
		    // For user themes escape description so it can be used in client application 'as is':
		    if (theme.getName().startsWith("usertheme."))
		    {
			description = HtmlUtils.htmlescape(description);
		    }	
		
		    // Replace newlines in text with <br/>:
		    description = StringUtils.replace(description, "\n", "<br/>");
		    description = StringUtils.replace(description, "\\n", "<br/>");
		    col.set(description);
		}
	    }
	    thisTheme.add(cbinfoMetadata);

	    // The theme's clientlayers:
	    ClientLayers clientLayers = theme.getClientLayers();

	    // The clientlayers element is attached before it is filled, so it is present even when the
	    // iterator yields nothing.
	    if (clientLayers != null)
	    {
		PComposite thisClientLayers = new PComposite(CLIENTLAYERS);
		thisTheme.add(thisClientLayers);

		Iterator<ClientLayer> iters = clientLayers.getIterator();
		while (iters != null && iters.hasNext())
		{
		    ClientLayer clientLayer = iters.next();

		    PComposite thisClientLayer = getClientLayerPCol(ses,
			    clientLayer);
		    if (thisClientLayer != null)
		    {
			thisClientLayers.add(thisClientLayer);
		    }
		}
	    }

	    // Add the theme's layers
	    Vector<Layer> layers = theme.getLayers();

	    // Each layer becomes a layer element holding only whichever of name, datasource and type
	    // are set.
	    if (layers != null)
	    {
		PComposite thisLayers = new PComposite(LAYERS);
		thisTheme.add(thisLayers);

		for (Layer layer : layers)
		{
		    PComposite thisLayer = getLayerPCol(layer);
		    thisLayers.add(thisLayer);
		}
	    }
	}		
	
	return thisTheme;
    }

    /**
     * Compares the datasource's owner with the principal's short id ignoring case, e.g. owner 'AB'
     * matches short id 'ab'.
     */
    private boolean isUserdataOwner(String editdatasource,
	    CBInfoServerSession ses) throws Exception
    {
	return ses.getDatasourceManager().getDatasource(editdatasource)
		.getOwner().equalsIgnoreCase(ses.getPrincipal().getShortId());
    }

    /**
     * Absent fields are left out rather than added as empty columns, so a client must test whether
     * each column is present.
     */
    private PComposite getLayerPCol(Layer layer)
    {
	Column c = null;
	
	PComposite thisLayer = new PComposite(LAYER);
	if (layer.getName() != null)
	{
	    c = new Column(new ColumnMetadata(NAME, 5));
	    c.set(layer.getName());
	    thisLayer.add(c);
	}
	if (layer.getDatasourceName() != null)
	{
	    c = new Column(
		    new ColumnMetadata(DATASOURCE, 5));
	    c.set(layer.getDatasourceName());
	    thisLayer.add(c);
	}
	if (layer.getType() != null)
	{
	    c = new Column(new ColumnMetadata(TYPE, 5));
	    c.set(layer.getType());
	    thisLayer.add(c);
	}
	return thisLayer;
    }

    /**
     * Builds a clientlayer element. It holds only the display settings that are set, then one
     * datasource element per referenced datasource name, then the parameters object if present.
     */
    private PComposite getClientLayerPCol(CBInfoServerSession ses,
	    ClientLayer clientLayer) throws Exception
    {
	Column c = null;
	PComposite thisClientLayer = new PComposite(CLIENTLAYER);
	if (clientLayer.getMaxScale() != null)
	{
	    c = new Column(new ColumnMetadata(MAXSCALE, 2));
	    c.set(clientLayer.getMaxScale());
	    thisClientLayer.add(c);
	}
	if (clientLayer.getMinScale() != null)
	{
	    c = new Column(new ColumnMetadata(MINSCALE, 2));
	    c.set(clientLayer.getMinScale());
	    thisClientLayer.add(c);
	}

	if (clientLayer.getSingleTile() != null)
	{
	    c = new Column(new ColumnMetadata(SINGLETILE,
			    1));
	    c.set(clientLayer.getSingleTile().booleanValue());
	    thisClientLayer.add(c);
	}

	if (clientLayer.getBuffer() != null)
	{
	    c = new Column(new ColumnMetadata(TILEBUFFER,
			    4));
	    c.set(clientLayer.getBuffer().intValue());
	    thisClientLayer.add(c);
	}
	
	if (clientLayer.getRatio() != null)
	{
	    c = new Column(new ColumnMetadata(RATIO, 2));
	    c.set(clientLayer.getRatio().doubleValue());
	    thisClientLayer.add(c);
	}
	
	if (clientLayer.getMaxExtent() != null)
	{
	    Row r = clientLayer.getMaxExtent().toRow();
	    r.setName(MAXEXTENT);
	    thisClientLayer.add(r);
	}

	// An empty format string is treated like a missing one.
	if (clientLayer.getFormat() != null && !clientLayer.getFormat().equals(""))
	{
	    c = new Column(FORMAT, clientLayer.getFormat());
	    thisClientLayer.add(c);
	}
	
	Vector<String> v = clientLayer.getDatasourceNames();

	for (int i = 0; v != null && i < v.size(); i++)
	{
	    // Create a PComposite object for the datasource.
	    String datasourceName = v.get(i);

	    PComposite thisDatasource = null;

	    // With a session id, the datasource is looked up in that session's manager; otherwise the
	    // global manager is used.
	    if (ses != null && ses.getSessionId() != null)
	    {
		thisDatasource = createDatasourcePComposite(datasourceName, ses.getSessionId());
	    }
	    else
	    {
		thisDatasource = createDatasourcePComposite(datasourceName, null);
	    }

	    thisClientLayer.add(thisDatasource);
	}

	if (clientLayer.getParameters() != null)
	{
	    thisClientLayer.add(clientLayer.getParameters());
	}

	return thisClientLayer;
    }
    
    /**
     * Describes one datasource for the client. The name column is always present. Every other
     * column is added only when the datasource resolves and its endpoint is a WMSEndpoint, so an
     * unknown or non-WMS datasource yields a name-only element. For WMS it adds type, subtype, a
     * URL built by the context with no extra arguments, optional layers, version, srs and format,
     * the transparent flag, and a parameters row when the context has at least one URL parameter.
     */
    private PComposite createDatasourcePComposite(String datasourceName, String sessionId) throws Exception
    {
	PComposite pcomp = new PComposite(DATASOURCE);

	Column c = new Column(new ColumnMetadata(NAME, 5));
	c.set(datasourceName);
	pcomp.add(c);

	Datasource ds = null;
	if (sessionId != null) 
	{
	    ds = CBInfoSessionManager 
		    .getCBInfoSession(sessionId)
		    .getDatasourceManager().getDatasource(datasourceName);
	}
	else 
	{
	    ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource(datasourceName);
	}
	
	if (ds != null) 
	{
	    Endpoint endpoint = ds.getEndpoint();

	    if (endpoint instanceof WMSEndpoint)
	    {
		WMSContext context = (WMSContext) ds.getContext();
		
		// This will ALWAYS be WMS/raster datasource, so typeName 'type' will ALWAYS be 'wms':
		c = new Column(new ColumnMetadata(TYPE, 5));
		c.set("wms");
		pcomp.add(c);
		
		// The WMS subtype:				
		c = new Column(new ColumnMetadata(SUBTYPE, 5));
		c.set(context.getWmsSubtype());
		pcomp.add(c);
		
		String url = context.buildUrl(null, null);					
		c = new Column(new ColumnMetadata(URL, 5));
		c.set(url);
		pcomp.add(c);
		
		// Layers is optional
		if (context.getLayers() != null)
		{
		    c = new Column(new ColumnMetadata(LAYERS, 5));
		    c.set(context.getLayers());
		    pcomp.add(c);
		}
				
		if (context.getVersion() != null)
		{
		    c = new Column(new ColumnMetadata(VERSION, 5));
		    c.set(context.getVersion());
		    pcomp.add(c);
		}
				
		if (context.getSRS() != null)
		{
		    c = new Column(new ColumnMetadata(SRS, 5));
		    c.set(context.getSRS());
		    pcomp.add(c);
		}
		// The image format:
		if (context.getFormat() != null) 
		{
		    c = new Column(new ColumnMetadata(FORMAT, 5));
		    c.set(context.getFormat());
		    pcomp.add(c);
		}

		c = new Column(new ColumnMetadata(TRANSPARENT, 1));
		c.set(context.isTransparent());
		pcomp.add(c);
		
		Properties parameters = context.getUrlParameters();
		// An empty Properties object adds no parameters row, so the row's presence means there is
		// at least one URL parameter.
		if (parameters != null && parameters.propertyNames().hasMoreElements())
		{			
		    Param paramObj = new Param(parameters);
		    Row r = paramObj.toRow();
		    r.setName(PARAMETERS);

		    pcomp.add(r);
		}				
	    }					
	}
	return pcomp;
    }

    /**
     * This method returns the themenames (with layers) in the current profile.
     * 
     * @param req
     *            The request to execute on this thread
     * @return a RowList with one row per authorized theme, including the names
     *         of its layers
     * @throws Exception
     * @throws RowstorageSQLException
     */
    private com.vellatra.jdaf.pcollection.PCollection getThemeNames(
	    com.vellatra.jdaf.request.pub.SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	// Produces one row per theme whose module the principal may use. Only module permission is
	// checked here, not the per-theme hasPermission check that get-themes2 applies.
	Row inputRow = req.getInput().toRow();
	Profile p = getAndValidateProfile(req.getInput().toRow());
	
	// Fails when permissions are enabled and the session is missing; with permissions off every
	// theme passes isAuthorized.
	CBInfoPMPrincipalInterface cbPrincipal = getPrincipal(inputRow);

	ColumnMetadata[] theme_cm;
	theme_cm = new ColumnMetadata[] {
		new ColumnMetadata(NAME, 5),
		new ColumnMetadata(HELPURL, 5),
		new ColumnMetadata(HELPTEXT, 5),
		new ColumnMetadata(SELECTABLE, 1),
		new ColumnMetadata(GROUP, 5),
		new ColumnMetadata(DISPLAYNAME, 5),
		new ColumnMetadata(BUTTONTYPE, 5),
		new ColumnMetadata(LAYERS, 5) };
	RowMetadata theme_rm = new RowMetadata(THEMENAMES, theme_cm);
	RowList theme_rl = theme_rm.createRowList();

	Iterator themeIterator = p.getThemes();
	while (themeIterator != null && themeIterator.hasNext())
	{
	    ProfileTheme theme = (ProfileTheme) themeIterator.next();

	    if (isAuthorized(cbPrincipal, theme.getModuleName()))
	    {
		String name = theme.getName();
		Row r = theme_rl.createRow();

		r.column(NAME).set(name);
		r.column(SELECTABLE).set(theme.isSelectable());
		r.column(GROUP).set(theme.getGroup());
		r.column(HELPURL).set(theme.getHelpUrl());
		r.column(HELPTEXT).set(theme.getHelpText());
		r.column(BUTTONTYPE).set(theme.getButtonType());

		// An empty or missing displayname falls back to the theme name, as in get-themes2, but
		// without the backslash replacement applied there.
		String displayName = theme.getDisplayName();
		if (displayName != null && !displayName.equals(""))
		{
		    r.column(DISPLAYNAME).set(displayName);
		}
		else
		{
		    r.column(DISPLAYNAME).set(name);
		}

		// Layer names come from every layer element anywhere in the theme's config document and
		// are joined with a trailing space, e.g. layers 'a' and 'b' give "a b ". Layer elements
		// without a name are skipped.
		NodeList nodeList = XMLTools2.getNodeList(theme.getConfigDoc(),
			"//layer");

		StringBuilder layerNames = new StringBuilder();

		for (int i = 0; nodeList != null && i < nodeList.getLength(); i++)
		{
		    Node n = nodeList.item(i);

		    if (n != null)
		    {
			String layerName = XMLTools2.getAttribute(n, NAME);

			if (layerName != null)
			{
			    layerNames.append(layerName).append(" ");
			}
		    }
		}

		r.column(LAYERS).set(layerNames.toString());
	    }
	}

	return theme_rl;
    }

    private com.vellatra.jdaf.pcollection.PCollection getTools(
	    com.vellatra.jdaf.request.pub.SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	// The result is a composite of the tools whose module the principal may use, plus the merged
	// list of resources those tools require.
	Row inputRow = req.getInput().toRow();
	Profile p = getAndValidateProfile(inputRow);
		
	CBInfoPMPrincipalInterface cbPrincipal = getPrincipal(inputRow);

	ColumnMetadata[] toolsCm = { new ColumnMetadata(NAME, 5),
		new ColumnMetadata(IMG, 5),
		new ColumnMetadata(TITLE, 5),
		new ColumnMetadata(SRC, 5),
		new ColumnMetadata(JSSRC, 5),
		new ColumnMetadata(HTMLSRC, 5),
		new ColumnMetadata(TYPE, 5),
		new ColumnMetadata(PARENTTOOL, 5),
		new ColumnMetadata(PANEL, 5),
		new ColumnMetadata(DEFAULT, 5),
		new ColumnMetadata(MODULE, 5),
		new ColumnMetadata(DISPLAYNAME, 5),
		new ColumnMetadata(TOOLTIP, 5),
		new ColumnMetadata(HELPURL, 5),
		new ColumnMetadata(ONCLICK, 5),
		new ColumnMetadata(PARAMETERS, 5)
		};

	RowMetadata toolsRm = new RowMetadata(TOOLS, toolsCm);
	// The tool columns are extended with the profile's tool metadata columns, so
	// copyValuesByColumnNames below has matching columns to fill.
	toolsRm = RowMetadata.compose(toolsRm, p.getToolsCBInfoMetadataRM());
	
	RowList toolsRl = new RowList(toolsRm);

	// Collects each distinct requirement once across all authorized tools; ToolRequires.equals
	// decides what counts as the same requirement.
	Vector requires = new Vector();

	Iterator iter = p.getTools();
	while (iter.hasNext())
	{
	    int matchIndex;
	    Tool tool = (Tool) iter.next();

	    if (isAuthorized(cbPrincipal, tool.getModuleName()))
	    {
		Row or = toolsRl.getMetadata().createRow(TOOL);

		or.column(NAME).set(tool.getName());
		or.column(IMG).set(tool.getImg());
		or.column(TITLE).set(tool.getTitle());
		or.column(SRC).set(tool.getSrc());
		or.column(JSSRC).set(tool.getJsSrc());
		or.column(HTMLSRC).set(tool.getHtmlSrc());
		or.column(TYPE).set(tool.getType());
		or.column(PARENTTOOL).set(tool.getParentTool());
		or.column(PANEL).set(tool.getPanel());
		or.column(DEFAULT).set(tool.isDefaultButton());
		or.column(MODULE).set(tool.getModuleName());
		or.column(DISPLAYNAME).set(tool.getDisplayname());
		or.column(TOOLTIP).set(tool.getTooltip());
		or.column(HELPURL).set(tool.getHelpUrl());
		or.column(ONCLICK).set(tool.getOnClick());
		or.column(PARAMETERS).set(tool.getParameters());
		if (tool.getCBInfoMetadataRow() != null)
		{
		    or.copyValuesByColumnNames(tool.getCBInfoMetadataRow()); // If the tool has Metadata, copy the values to the row.
		}				
		// addMetadata may return a different row, so the returned row is the one added.
		or = tool.addMetadata(or);
		toolsRl.add(or);

		// Merging keeps the highest priority. If tool A requires X at priority 2 and tool B
		// requires X at 5, one entry for X remains: the first one stored, raised in place to
		// priority 5.
		for (int i = 0; i < tool.getRequiresCount(); i++)
		{
		    for (matchIndex = 0; matchIndex < requires.size()
			    && !(tool.getToolRequires(i)
				    .equals((ToolRequires) requires
					    .get(matchIndex))); matchIndex++)
			;

		    // If a match wasn't found then add this instance of required
		    // tool to the list, otherwise increase the priority of the
		    // existing entry if this requires had a higher priority.
		    if (matchIndex >= requires.size())
		    {
			requires.add(tool.getToolRequires(i));
		    }
		    else if (tool.getRequirePriority(i) > ((ToolRequires) requires
			    .get(matchIndex)).getPriority())
		    {
			((ToolRequires) requires.get(matchIndex))
				.setPriority(tool.getRequirePriority(i));
		    }
		}

	    }
	}

	ColumnMetadata[] requiresCm = {
		new ColumnMetadata(TYPE, 5),
		new ColumnMetadata(NAME, 5) };
	RowMetadata requiresRm = new RowMetadata(REQUIRES, requiresCm);
	RowList requiresRl = new RowList(requiresRm);

	// Order the required tools by importance and add them to the output
	// row list.
	if (requires.size() > 0)
	    Collections.sort(requires,
		    ((ToolRequires) requires.get(0)).getComparator());

	for (int i = 0; i < requires.size(); i++)
	{
	    Row or = requiresRl.getMetadata().createRow(REQUIRE);
	    or.column(TYPE).set(((ToolRequires) requires.get(i)).getType());
	    or.column(NAME).set(((ToolRequires) requires.get(i)).getName());

	    requiresRl.add(or);
	}

	// Requires come before tools in the returned composite.
	PComposite pcomp = new PComposite(TOOLS_AND_REQUIRES);
	pcomp.add(requiresRl);
	pcomp.add(toolsRl);

	return pcomp;
    }
    
       
    /**
     * True when no principal is given (permissions off or no session), when the item has no
     * module, or when the principal holds 'module.<name>'; e.g. module 'print' needs
     * 'module.print'.
     */
    private boolean isAuthorized(CBInfoPMPrincipalInterface cbPrincipal, String moduleName)
    {
	return (cbPrincipal == null 
		|| moduleName == null)
		|| (cbPrincipal != null && cbPrincipal.hasPermission("module." + moduleName));
    }

    /**
     * Replaces every backslash with a forward slash, e.g. 'a\b' becomes 'a/b'.
     */
    private String replaceInvalidXsltChars(String s)
    {
	// Replace backslashes with forward slashes for the XSLT processing.

	s = StringUtil.replaceAllIgnoreCase(s, "\\", "/");

	return s;
    }

    /**
     * Returns null when the profile has no client info. Otherwise returns a client composite with
     * a map element and an overview map element, each present only when that part is configured.
     */
    private PCollection getClientInfo(SimpleRequest req) throws Exception
    {
	Row inputRow = req.getInput().toRow();

	Profile p = getAndValidateProfile(inputRow);

	ClientInfo clientInfo = p.getClientInfo();

	PComposite result = null;

	if (clientInfo != null)
	{
	    result = new PComposite(CLIENT);

	    if (clientInfo.getMap() != null)
	    {
		ClientMap map = clientInfo.getMap();

		PComposite mapPComp = new PComposite(MAP);
		result.add(mapPComp);

		if (map.getSrs() != null)
		{
		    mapPComp.add(new Column(SRS, map.getSrs()));
		    
		    // Add SRS epsg definition:
		    EPSGManager epsgFile = GlobalRessources.getInstance().getEPSGFile();
		    
		    // The definition starts empty, so without an EPSG manager the srsdefinition column is
		    // added with an empty string. When the manager returns null for the SRS, the column is
		    // left out.
		    String definition = "";
		    if (epsgFile != null) 
		    {
			definition = epsgFile.getDefinition(map.getSrs());
		    }
		    if (definition != null)
		    {
			mapPComp.add(new Column(SRSDEFINITION, definition));
		    }
		}

		if (map.getResolutions() != null)
		    mapPComp.add(new Column(RESOLUTIONS, map.getResolutions()));

		if (map.getDefaultExtent() != null)
		{
		    Row r = map.getDefaultExtent().toRow();
		    r.setName(DEFAULTEXTENT);
		    mapPComp.add(r);
		}

		if (map.getMaxExtent() != null)
		{
		    Row r = map.getMaxExtent().toRow();
		    r.setName(MAXEXTENT);
		    mapPComp.add(r);
		}
	    }

	    if (clientInfo.getOverviewMap() != null)
	    {
		ClientOverviewMap overviewMap = clientInfo.getOverviewMap();

		PComposite ovmPComp = new PComposite(OVERVIEWMAP);
		result.add(ovmPComp);

		if (overviewMap.getSrs() != null)
		    ovmPComp.add(new Column(SRS, overviewMap.getSrs()));

		if (overviewMap.getDatasourceName() != null)
		{
		    // The overview datasource is always resolved through the global manager, because no
		    // session id is passed.
		    PComposite dsComp = createDatasourcePComposite(
			    overviewMap.getDatasourceName(), null);
		    ovmPComp.add(dsComp);
		}

		if (overviewMap.getResolutions() != null)
		    ovmPComp.add(new Column(RESOLUTIONS, overviewMap
			    .getResolutions()));

		// Width and height are always added, converted to strings.
		ovmPComp.add(new Column(WIDTH, "" + overviewMap.getWidth()));

		ovmPComp.add(new Column(HEIGHT, "" + overviewMap.getHeight()));
	    }

	}
	return result;
    }

    public PCollection getSpatialQueries(SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	// Reached from execute through get-spatialqueries; the profile supplies the result unchanged.
	Profile p = getAndValidateProfile(req.getInput().toRow());
	return p.getSpatialQueries();
    }


    /**
     * Return the value of an XPath node in a profile config document.
     * 
     * @param req
     * @return
     * @throws Exception
     * @throws RowstorageSQLException
     */
    private PCollection getNodeValue(SimpleRequest req) throws Exception,
	    RowstorageSQLException
    {
	CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

	Row inputRow = req.getInput().toRow();

	// Both profile and xpath columns are required. The profile check comes first, so a request
	// missing both reports the missing profile.
	if (inputRow != null && inputRow.getMetadata().columnExists(PROFILE))
	{
	    if (inputRow != null && inputRow.getMetadata().columnExists(XPATH))
	    {
		String profileName = inputRow.column(PROFILE).toString();
		String xpath = inputRow.column(XPATH).toString();

		// Load the current profile's XML document.
		String profileFile = profileName + ".xml";
		// The profile name must be a bare file name. A path is stripped by File.getName and the
		// comparison fails, e.g. 'sub/x' gives 'x.xml' against 'sub/x.xml' and is rejected as
		// nonexistent.
		if (!new File(profileFile).getName().equals(profileFile))
		    throw new Exception("Profile '" + profileName
			    + "' does not exist");

		String profileFilename = FileNames.getAbsProfileFilename(param,
			profileFile);
		DocumentCache docCache = GlobalRessources.getInstance()
			.getDocumentCache();

		// The file must exist before the cache is asked, and a cache that yields null is reported
		// as unreadable.
		if (!new File(profileFilename).exists())
		    throw new Exception("Profile '" + profileFilename
			    + "' does not exist");

		Document doc = docCache.getDocument(profileFilename);

		if (doc == null)
		    throw new Exception("Can't read '" + profileFilename + "'");
		
		// XMLTools2 evaluates the XPath against the cached document. The request's profile and
		// xpath are echoed back with the value in a single row named profile.get-nodevalue.
		String nodeValue = XMLTools2.getNodeValue(doc, xpath);

		String name = "profile.get-nodevalue";

		RowMetadata rm = new RowMetadata(name, 3);
		rm.set(0, new ColumnMetadata(PROFILE, 5));
		rm.set(1, new ColumnMetadata(XPATH, 5));
		rm.set(2, new ColumnMetadata(NODEVALUE, 5));

		Row r = rm.createRow(name);
		r.column(PROFILE).set(profileName);
		r.column(XPATH).set(xpath);
		r.column(NODEVALUE).set(nodeValue);

		return r;
	    }
	    else
	    {
		throw new Exception("'xpath' parameter is missing");
	    }
	}
	else
	{
	    throw new Exception("'profile' parameter is missing");
	}
    }

    /**
     * Used by every operation except get-profiles and get-nodevalue. It requires a non-empty
     * profile column naming a profile known to the ProfileManager, and otherwise throws with a
     * message naming the problem.
     */
    private Profile getAndValidateProfile(Row inputRow) throws Exception
    {
	// Validate profile name:
	if (!inputRow.getMetadata().columnExists(PROFILE))
	{
	    throw new Exception("'profile' parameter is missing");
	}

	String profileName = inputRow.column(PROFILE).toString();

	if (profileName == null || profileName.equals(""))
	    throw new Exception("'profile' parameter is missing");

	// Get the profile from the profile manager.
	ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
	Profile p = pm.getProfile(profileName);

	if (p == null)
	    throw new Exception("Profile '" + profileName + "' does not exist");
	
	return p;
    }


    /**
     * Mutable long holder passed into the recursive builders, so numbering continues across
     * user-theme groups, profile groups and themes within one get-themes2 call. Each call creates
     * a new pair, so numbers restart for every request.
     */
    private class Counter
    {
	private long count = 0;
	
	public Counter(long value) 
	{
	    set(value);
	}
	public long get()
	{
	    return count;
	}
	public void set(long value) 
	{
	    this.count = value;
	}
	public long add(long delta) 
	{
	    this.count += delta;
	    return count;
	}
	/**
	 * Returns the value after incrementing: a counter at 0 returns 1.
	 */
	public long getAndIncrease() 
	{
	    return add(1);
	}
    };
}
