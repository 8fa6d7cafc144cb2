/*
 * Serves profile-related requests, chosen by operation name, and returns each answer as a
 * PCollection built from Profile objects held by the global ProfileManager or from profile XML
 * files read through the global DocumentCache. Most operations first resolve the profile named in
 * the input row's "profile" column with getAndValidateProfile, then copy its themes, tools, client
 * map settings or datasource details into RowLists, Rows and nested PComposites whose element
 * names come from the string constants. When the local parameter "cbinfo.permissions.enabled" is
 * true, the caller's principal is taken from the session named by the "sessionid" column. Themes
 * and tools are then kept only when the principal holds "module.<module name>", and profiles are
 * kept only when it holds "profile.<profile name>". The handler keeps no per-request fields, so
 * every operation depends only on its request and the global resources.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.impl.wms.WMSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.ClientInfo;
import com.vellatra.cbinfo.request.server.profile.ClientLayer;
import com.vellatra.cbinfo.request.server.profile.ClientLayers;
import com.vellatra.cbinfo.request.server.profile.ClientMap;
import com.vellatra.cbinfo.request.server.profile.ClientOverviewMap;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.request.server.profile.ThemeConnection;
import com.vellatra.cbinfo.request.server.profile.ThemeGroup;
import com.vellatra.cbinfo.request.server.profile.Tool;
import com.vellatra.cbinfo.request.server.profile.ToolRequires;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Param;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless request handler: every operation reads the request plus global singletons and builds a
 * fresh result, so one instance can serve any number of calls.
 */
public class ProfileHandler implements RequestHandlerInterface {

	/**
	 * Only println writes to this logger, and only when the "jdaf.verbose" parameter is true.
	 */
	private static final JdafLogger logger = new JdafLogger(ProfileHandler.class);

	/**
	 * Element and column names used both to read input columns and to name the columns, rows and
	 * composites of the results; clients depend on these exact strings.
	 */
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
	private static final String CONNECTION = "connection";
	private static final String FILTERLOGGEDIN = "filterwhenloggedin";
	private static final String FILTERANONYMOUS = "filterwhenanonymous";

	/**
	 * These names are read from the input row (sessionid, profile, xpath, reverseorder) or name
	 * containers in the output.
	 */
	private static final String SESSIONID = "sessionid";
	private static final String PROFILES = "profiles";
	private static final String THEME = "theme";
	private static final String NULL = "null";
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
	private static final String GROUPS = "groups";
	private static final String EXPANDED = "expanded";
	private static final String HASSUBGROUPS = "hassubgroups";
	private static final String DISPLAYNAME = "displayname";
	private static final String HIDDEN = "hidden";
	private static final String GROUPNAME = "groupname";
	private static final String GROUP = "group";
	private static final String THEMEGROUP = "themegroup";
	private static final String REVERSEORDER = "reverseorder";
	private static final String EDITDATASOURCE = "editdatasource";

	/**
	 * Dispatches on the operation name, ignoring case, so "GET-PROFILE" and "get-profile" reach
	 * the same method; sessionState and lastResult are not consulted, and each branch returns the
	 * called method's result unchanged.
	 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult)
			throws Exception {

		String operationName = req.getOperationName();

		if (operationName.equalsIgnoreCase("get-profile")) {
			PCollection result = getProfile(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-profiles")) {
			PCollection result = getProfiles(req);
			return result;
		} else if (operationName.equalsIgnoreCase("reload-profile")) {
			PCollection result = reloadProfile(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-themes")) {
			PCollection result = getThemes(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-themes2")) {
			PCollection result = getThemes2(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-themenames")) {
			PCollection result = getThemeNames(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-tools")) {
			PCollection result = getTools(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-clientinfo")) {
			PCollection result = getClientInfo(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-spatialqueries")) {
			PCollection result = getSpatialQueries(req);
			return result;
		} else if (operationName.equalsIgnoreCase("get-nodevalue")) {
			PCollection result = getNodeValue(req);
			return result;
		} else {
			// Any name not matched above fails the whole request rather than returning an empty
			// result.
			throw new Exception("Unknown operation: " + req.getOperationName());
		}

	}

	/**
	 * Always writes the message through ServerLog; the extra write to the class logger happens
	 * only when "jdaf.verbose" is set, so verbose mode logs each message twice.
	 */
	private void println(String s) throws Exception {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		if (param.getLocalBooleanValue("jdaf.verbose") == true) {
			logger.info(s);
		}
		ServerLog.logInfo(this, null, s, s);

	}

	/**
	 * Unlike the other operations this one checks for a null input before calling toRow, then lets
	 * the resolved Profile build the whole answer from the request.
	 */
	private PCollection getProfile(SimpleRequest req) throws Exception, RowstorageSQLException {

		if (req.getInput() == null) {
			throw new Exception("'profile' parameter is missing");
		}

		Profile p = getAndValidateProfile(req.getInput().toRow());

		return p.getProfile(req);

	}

	/**
	 * Lists every profile element under the profiles root of the profiles XML file as one
	 * "profile" row, optionally filtered by the caller's permissions; unlike most operations, no
	 * profile name is needed.
	 */
	public PCollection getProfiles(SimpleRequest req) throws Exception, RowstorageSQLException {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();

		// The result always has these five columns; hidden is stored as a boolean, the rest as
		// text read from the element attributes.
		RowMetadata rm = new RowMetadata("profile",
				new ColumnMetadata[] { new ColumnMetadata(NAME, 5),
						new ColumnMetadata(DIR, 5),
						new ColumnMetadata(PERMISSIONLEVEL, 5),
						new ColumnMetadata(DISPLAYNAME, 5),
						new ColumnMetadata(HIDDEN, 1) });

		RowList rl = rm.createRowList();

		// Input is optional here: with no input there is no session id, so no filtering can happen
		// and the full list is returned.
		Row inputRow = req.getInput() == null ? null : req.getInput().toRow();

		boolean doFilter = false;
		CBInfoPMPrincipalInterface cbPrincipal = null;
		// Filtering needs three things: permissions enabled, a session id in the input and a live
		// session; if any one is missing, doFilter stays false and every profile is listed.
		String permissionsEnabled = param.getLocalStringValue("cbinfo.permissions.enabled");
		if (StringUtil.isTrue(permissionsEnabled)) {

			// CBInfo permission set -- check if this is a CBInfoUser requesting profile
			// list
			String sessionId = inputRow == null ? null : getValue(inputRow, SESSIONID, null);
			CBInfoServerSession ses = sessionId == null ? null
					: CBInfoSessionManager.getInstance().getSession(sessionId);
			if (ses != null) {
				cbPrincipal = ses.getPrincipal();
				// Whether to filter also depends on the request's own filterwhenanonymous or
				// filterwhenloggedin flag, decided in mustFilter.
				doFilter = mustFilter(cbPrincipal, permissionsEnabled, inputRow);
			}

		}

		// read profileFilename
		try {

			// The file name comes from FileNames using the current parameters; a missing file
			// fails early with a clear message instead of an error from the cache.
			String profilesFileName = FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());

			File profilesFile = new File(profilesFileName);
			// The existence check is skipped when the name is null or blank, so such a name goes
			// straight to the document cache.
			if ((profilesFileName != null && !profilesFileName.trim().equals("")) && !profilesFile.exists())
				throw new Exception("Profiles XML file '" + profilesFileName + "' does not exist");

			DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
			// The parsed document comes from the shared cache, so repeated listings do not reparse
			// the file each time.
			Document doc = docCache.getDocument(profilesFileName);

			Node profilesNode = XMLTools2.getNode(doc, PROFILES);
			NodeList profileList = XMLTools2.getNodeList(profilesNode, PROFILE);
			// The null check lets a file without profile elements produce an empty row list
			// instead of failing.
			for (int i = 0; profileList != null && i < profileList.getLength(); i++) {
				Node node = profileList.item(i);

				String name = XMLTools2.getAttribute(node, NAME);
				String dir = XMLTools2.getAttribute(node, DIR);
				String displayName = XMLTools2.getAttribute(node, DISPLAYNAME);
				boolean hidden = StringUtil.isTrue(XMLTools2.getAttribute(node, HIDDEN));
				String permissionLevel = XMLTools2.getAttribute(node, PERMISSIONLEVEL);
				// A missing permissionlevel attribute is stored as an empty string, so the column
				// is always set.
				permissionLevel = (permissionLevel == null || permissionLevel.equals("")) ? "" : permissionLevel;

				// When filtering, a profile named "km" is listed only if the principal has the
				// permission "profile.km"; without filtering every profile is listed, hidden ones
				// included, with their hidden flag.
				if ((doFilter == false)
						|| (doFilter == true && cbPrincipal != null && cbPrincipal.hasPermission("profile." + name))) {
					Row row = rl.createRow();
					row.column(NAME).set(name);
					row.column(DIR).set(dir);
					row.column(PERMISSIONLEVEL).set(permissionLevel);
					row.column(DISPLAYNAME).set(displayName);
					row.column(HIDDEN).set(hidden);
				}

			}

		} catch (Exception e) {
			// Every failure in the block, including the missing-file check, is rethrown with the
			// prefix "Error loading profile list."; copying the stack trace keeps the report
			// pointing at the original failure site.
			Exception newE = new Exception("Error loading profile list. " + e.getMessage(), e);
			newE.setStackTrace(e.getStackTrace());
			throw (newE);
		}

		return rl;
	}

	// If permissions are enabled and we get "filterwhenanonymous=true" or
	// "filterwhenloggedin=true" input parms, Profile list have to be filtered
	private boolean mustFilter(CBInfoPMPrincipalInterface cbPrincipal, String permissionsEnabled, Row inputRow)
			throws Exception {
		// Starts from false, so disabled permissions or an absent or non-true flag never filter.
		boolean doFilter = false;
		if (StringUtil.isTrue(permissionsEnabled)) {
			// getProfiles only calls this with a principal from a live session, but a direct call
			// with permissions on and no principal fails here.
			if (cbPrincipal == null)
				throw new Exception("Principal must be set if permissions are enabled");
			String doFilterParam = null;
			// Anonymous and logged-in callers are switched by different flags; for example an
			// anonymous principal with filterwhenanonymous=true and filterwhenloggedin=false gets
			// a filtered list, while a logged-in one with the same input does not.
			if (cbPrincipal.isAnonymous())
				doFilterParam = getValue(inputRow, FILTERANONYMOUS, null);
			else
				doFilterParam = getValue(inputRow, FILTERLOGGEDIN, null);
			doFilter = (doFilterParam != null && StringUtil.isTrue(doFilterParam));
		}
		return doFilter;
	}

	/**
	 * Reads a column as text, returning defaultValue when the row has no such column or its text
	 * is null or empty, so callers never see an empty string.
	 */
	private String getValue(Row r, String name, String defaultValue) {

		if (r.getMetadata().columnExist(name)) {
			String s = r.column(name).toString();
			return (s == null || s.equals("")) ? defaultValue : s;
		} else {
			return (defaultValue);
		}
	}

	/**
	 * Runs the same profile lookup and validation as the other operations, so a missing or unknown
	 * profile still fails; the request's result itself is always null.
	 */
	public PCollection reloadProfile(SimpleRequest req) throws Exception, RowstorageSQLException {

		getAndValidateProfile(req.getInput().toRow());

		return null;

	}

	/**
	 * Builds a "groups" composite with one "group" composite per theme group of the profile; each
	 * group holds its own name, display name, expanded and selectable columns, followed by one
	 * single-row RowList for each theme the caller may see.
	 */
	public PCollection getThemes(SimpleRequest req) throws Exception, RowstorageSQLException {

		// The input row feeds the principal lookup; the profile lookup below converts the input
		// again.
		Row inputRow = req.getInput().toRow();
		Profile p = getAndValidateProfile(req.getInput().toRow());
		// Null when permissions are disabled, which isAuthorized treats as full access.
		CBInfoPMPrincipalInterface cbPrincipal = getPrincipal(inputRow);

		// The low level metadata
		ColumnMetadata[] theme_cm = { new ColumnMetadata(NAME, 5),
				new ColumnMetadata(HELPURL, 5),
				new ColumnMetadata(HELPTEXT, 5),
				new ColumnMetadata(SELECTABLE, 1),
				new ColumnMetadata(GROUP, 5),
				new ColumnMetadata(DISPLAYNAME, 5),
				new ColumnMetadata(BUTTONTYPE, 5),
				new ColumnMetadata(MINSCALE, 5),
				new ColumnMetadata(MAXSCALE, 5),
				new ColumnMetadata(DOWNLOADABLE, 1),
				new ColumnMetadata(RENDERINGORDER, 4), };

		// This metadata is shared by every theme row created below, so all rows have the same
		// columns.
		RowMetadata theme_rm = new RowMetadata(THEMES, theme_cm);

		// Profile-specific metadata columns are appended so copyValuesByColumnNames below finds
		// matching columns for each theme's own metadata values.
		if (p.getThemesCBInfoMetadataRM() != null) {
			theme_rm = RowMetadata.compose(theme_rm, p.getThemesCBInfoMetadataRM());
		}

		// Define the collection
		PComposite pThemes = new PComposite(GROUPS);

		// Iterate over groups configured for this profile
		Iterator groupIterator = p.getThemeGroups();
		while (groupIterator.hasNext()) {

			// Get a group and add to pThemes
			ThemeGroup tg = (ThemeGroup) groupIterator.next();

			// Group-level columns come first, so in the output they precede the theme rows of that
			// group.
			PComposite thisGroup = new PComposite(GROUP);

			Column c = new Column(new ColumnMetadata(GROUPNAME, 5));
			c.set(tg.getName());
			thisGroup.add(c);
			c = new Column(new ColumnMetadata(DISPLAYNAME, 5));
			c.set(tg.getDisplayName());
			thisGroup.add(c);
			c = new Column(new ColumnMetadata(EXPANDED, 5));
			c.set(tg.isExpanded());
			thisGroup.add(c);
			c = new Column(new ColumnMetadata(SELECTABLE, 5));
			c.set(tg.isSelectable());
			thisGroup.add(c);

			// A group is a list of themeNames
			// For each theme get the theme def from the profile
			Iterator iter = tg.getThemes();
			while (iter.hasNext()) {
				String themeName = (String) iter.next();
				ProfileTheme theme = p.getThemeByName(themeName);
				// Must check permissions
				// (authorization check)
				if (this.isAuthorized(cbPrincipal, theme.getModuleName())) {
					// Each authorized theme gets its own RowList holding exactly one row, added to
					// the group before the row is filled.
					RowList rl = new RowList(theme_rm);
					thisGroup.add(rl);
					Row or = rl.createRow();
					or.column(NAME).set(themeName);
					or.column(SELECTABLE).set(theme.isSelectable());
					or.column(GROUP).set(theme.getGroup());
					// An empty or missing display name falls back to the theme name, so the
					// display column is never blank for a named theme.
					String displayName = theme.getDisplayName();
					if (displayName != null && !displayName.equals("")) {
						or.column(DISPLAYNAME).set(displayName);
					} else {
						or.column(DISPLAYNAME).set(themeName);
					}

					or.column(HELPURL).set(theme.getHelpUrl());
					or.column(HELPTEXT).set(theme.getHelpText());
					or.column(BUTTONTYPE).set(theme.getButtonType());

					// -1 marks an unset scale; in that case the column is left without a value
					// instead of carrying -1.
					double mScale = theme.getMinScale();
					if (mScale != -1) {
						or.column(MINSCALE).set(mScale);
					}
					mScale = theme.getMaxScale();
					if (mScale != -1) {
						or.column(MAXSCALE).set(mScale);
					}

					// Render order is written as returned, with no -1 check, unlike getThemes2.
					or.column("downloadable").set(theme.isDownloadable());

					or.column(RENDERINGORDER).set(theme.getRenderOrder());

					if (theme.getCBInfoMetadataRow() != null) {
						// Copies any theme metadata values whose names match columns composed into
						// theme_rm above.
						or.copyValuesByColumnNames(theme.getCBInfoMetadataRow());
					}

				}
			}

			// Every group is added, even one whose themes were all filtered out, so clients may
			// receive empty groups.
			pThemes.add(thisGroup);
		}

		return pThemes;

	}

	/**
	 * Returns null when permissions are disabled; otherwise a session id must name a live session,
	 * and an unknown or expired one fails the request instead of granting anonymous access.
	 */
	private CBInfoPMPrincipalInterface getPrincipal(Row inputRow) throws Exception {
		CBInfoPMPrincipalInterface cbPrincipal = null;
		if (StringUtil.isTrue(
				GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.permissions.enabled"))) {
			CBInfoServerSession ses = CBInfoSessionManager.getInstance()
					.getSession(inputRow.column(SESSIONID).toString());
			if (ses == null)
				throw new Exception("Session does not exist or has expired");
			cbPrincipal = ses.getPrincipal();
		}
		return (cbPrincipal);
	}

	/**
	 * Richer variant of getThemes: a "themes" composite of "themegroup" composites, each holding
	 * group columns and one "theme" composite per visible theme, with client layers, datasource
	 * descriptions and connection details nested inside.
	 */
	public PCollection getThemes2(SimpleRequest req) throws Exception, RowstorageSQLException {

		Row inputRow = req.getInput().toRow();
		boolean reverseOrder = false;
		// Reverse ordering is used only when the reverseorder column exists and its text is true;
		// any other value keeps the configured order.
		if (inputRow != null && inputRow.columnExists(REVERSEORDER)
				&& StringUtil.isTrue(inputRow.column(REVERSEORDER).toString())) {
			reverseOrder = true;
		}

		Profile p = getAndValidateProfile(req.getInput().toRow());
		CBInfoPMPrincipalInterface cbPrincipal = getPrincipal(inputRow);

		// Define the collection
		PComposite themesPComp = new PComposite(THEMES);

		// Define Column
		Column c;

		// Iterate over theme groups configured for this profile
		Iterator groupIterator = p.getThemeGroups(reverseOrder);
		while (groupIterator.hasNext()) {

			// Get a group and add to themesPComp
			ThemeGroup tg = (ThemeGroup) groupIterator.next();
			PComposite thisGroup = new PComposite(THEMEGROUP);
			// The group is attached before it is filled; the order of add calls decides the
			// element order in the output.
			themesPComp.add(thisGroup);

			// Get groupname
			c = new Column(new ColumnMetadata(NAME, 5));
			c.set(tg.getName());
			thisGroup.add(c);

			// Get display name
			c = new Column(new ColumnMetadata(DISPLAYNAME, 5));
			c.set(tg.getDisplayName());
			thisGroup.add(c);

			// Populate rest of group attributes
			c = new Column(new ColumnMetadata(EXPANDED, 1));
			c.set(tg.isExpanded());
			thisGroup.add(c);
			c = new Column(new ColumnMetadata(BUTTONTYPE, 5));
			c.set(tg.getTypeName());
			thisGroup.add(c);
			c = new Column(new ColumnMetadata(HASSUBGROUPS, 1));
			// Always false here: this method never emits nested groups.
			c.set(false);
			thisGroup.add(c);
			c = new Column(new ColumnMetadata(SELECTABLE, 5));
			c.set(tg.isSelectable());
			thisGroup.add(c);

			// Iterate over themes in the group
			// For each theme in the group, get the theme def from the profile
			Iterator iter = tg.getThemes(reverseOrder);
			while (iter.hasNext()) {

				// Get theme name and theme
				String themeName = (String) iter.next();
				// Looked up by name in the profile, just as in getThemes.
				ProfileTheme theme = p.getThemeByName(themeName);

				// Must check permissions (authorization check)
				if (this.isAuthorized(cbPrincipal, theme.getModuleName())) {

					// Add theme element
					PComposite thisTheme = new PComposite(THEME);
					thisGroup.add(thisTheme);

					// Add theme attributes
					c = new Column(new ColumnMetadata(NAME, 5));
					c.set(theme.getName());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(HASLAYERS, 1));
					c.set(theme.hasLayers());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(DISPLAYNAME, 5));
					// Display name falls back to the theme name when it is null or empty.
					c.set((theme.getDisplayName() == null || theme.getDisplayName().equals("")) ? theme.getName()
							: theme.getDisplayName());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(SELECTABLE, 1));
					c.set(theme.isSelectable());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(DOWNLOADABLE, 1));
					c.set(theme.isDownloadable());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(INITIALSTATE, 5));
					c.set(theme.getInitialState());
					thisTheme.add(c);

					// The min, max, render order and img columns are always present; each gets a
					// value only when set, with -1 for numbers or null for the image meaning
					// unset.
					c = new Column(new ColumnMetadata(MINSCALE, 2));
					if (theme.getMinScale() != -1)
						c.set(theme.getMinScale());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(MAXSCALE, 2));
					if (theme.getMaxScale() != -1)
						c.set(theme.getMaxScale());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(RENDERINGORDER, 3));
					if (theme.getRenderOrder() != -1)
						c.set(theme.getRenderOrder());
					thisTheme.add(c);
					c = new Column(new ColumnMetadata(IMG, 5));
					if (theme.getImg() != null)
						c.set(theme.getImg());
					thisTheme.add(c);
					
					// Add edit ds name, if it exists
					c = new Column(new ColumnMetadata(EDITDATASOURCE, 5));
					// Only the first editable datasource name is reported; the column stays empty
					// when there is none.
					if (theme.getFirstEditableDatasourceName() != null)
						c.set(theme.getFirstEditableDatasourceName());
					thisTheme.add(c);					

					// Add theme cbMetadata
					thisTheme.add(theme.getCBInfoMetadataRow());

					// Add client layers
					ClientLayers clientLayers = theme.getClientLayers();
					// The clientlayers element appears only when the theme has client layers; each
					// layer then becomes one "clientlayer" composite.
					if (clientLayers != null) {
						PComposite thisClientLayers = new PComposite(CLIENTLAYERS);
						thisTheme.add(thisClientLayers);
						Iterator<ClientLayer> iters = clientLayers.getIterator();
						while (iters != null && iters.hasNext()) {
							PComposite thisClientLayer = new PComposite(CLIENTLAYER);
							thisClientLayers.add(thisClientLayer);

							// Add definition of this ClientLayer
							ClientLayer clientLayer = iters.next();
							// Each optional layer setting is added only when present, so clients
							// must tolerate absent elements rather than empty ones.
							if (clientLayer.getMaxScale() != null) {
								c = new Column(new ColumnMetadata(MAXSCALE, 2));
								c.set(clientLayer.getMaxScale());
								thisClientLayer.add(c);
							}
							if (clientLayer.getMinScale() != null) {
								c = new Column(new ColumnMetadata(MINSCALE, 2));
								c.set(clientLayer.getMinScale());
								thisClientLayer.add(c);
							}
							if (clientLayer.getSingleTile() != null) {
								c = new Column(new ColumnMetadata(SINGLETILE, 1));
								c.set(clientLayer.getSingleTile().booleanValue());
								thisClientLayer.add(c);
							}
							if (clientLayer.getBuffer() != null) {
								c = new Column(new ColumnMetadata(TILEBUFFER, 4));
								c.set(clientLayer.getBuffer().intValue());
								thisClientLayer.add(c);
							}
							if (clientLayer.getMaxExtent() != null) {
								// The extent object becomes a row renamed "maxextent" so it nests
								// as an element of that name.
								Row r = clientLayer.getMaxExtent().toRow();
								r.setName(MAXEXTENT);
								thisClientLayer.add(r);
							}
							// An empty format string is treated like a missing one and not
							// emitted.
							if (clientLayer.getFormat() != null && !clientLayer.getFormat().equals("")) {
								c = new Column(FORMAT, clientLayer.getFormat());
								thisClientLayer.add(c);
							}

							// Add Datasource names in this Client layer
							Vector<String> v = clientLayer.getDatasourceNames();
							// Each datasource named by the layer is described by
							// createDatasourcePComposite, in the order of the layer's list.
							for (int i = 0; v != null && i < v.size(); i++) {
								String datasourceName = v.get(i);
								// Add <DATASOURCE> elem
								PComposite thisDatasource = null;
								// With a session id the datasource is resolved through that
								// session's datasource manager, otherwise through the global one;
								// see createDatasourcePComposite.
								if (inputRow.columnExists(SESSIONID)) {
									thisDatasource = this.createDatasourcePComposite(datasourceName,
											inputRow.column(SESSIONID).toString());
								} else {
									thisDatasource = this.createDatasourcePComposite(datasourceName, null);
								}
								thisClientLayer.add(thisDatasource);
							}

							// Add params <PARAMETERS
							if (clientLayer.getParameters() != null) {
								// Layer parameters are added as the collection the layer already
								// holds, without conversion.
								thisClientLayer.add(clientLayer.getParameters());
							}
						}

					}

					// Add <CONNECTION>
					ThemeConnection themeConnection = theme.getThemeConnection();
					// Connection details are emitted only when the theme defines a connection;
					// type and url are always written, parameters only if present.
					if (themeConnection != null) {
						PComposite thisConnection = new PComposite(CONNECTION);
						thisTheme.add(thisConnection);
						c = new Column(new ColumnMetadata(TYPE, 5));
						c.set(themeConnection.getType());
						thisConnection.add(c);
						c = new Column(new ColumnMetadata(URL, 5));
						c.set(themeConnection.getUrl());
						thisConnection.add(c);
						Properties parameters = themeConnection.getParameters();
						if (parameters != null) {
							// Properties are wrapped in a Param and turned into a row renamed
							// "parameters", one column per property.
							Param p2 = new Param(parameters);
							Row r = p2.toRow();
							r.setName(PARAMETERS);
							thisConnection.add(r);
						}
					}

				}
			}
		}

		return themesPComp;

	}

	// Create and return <DATASOURCE> for a given datasourceName
	private PComposite createDatasourcePComposite(String datasourceName, String sessionId) throws Exception {

		// The composite always carries the datasource name; type, url and other details follow
		// only when the datasource is found and its endpoint is WMS.
		PComposite pcomp = new PComposite(DATASOURCE);

		// Add name
		Column c = new Column(new ColumnMetadata(NAME, 5));
		c.set(datasourceName);
		pcomp.add(c);

		// Create object below by looking up the input datasourceName in the
		// session and ds manager.
		// If sessionid is not included in request, just look up in global
		// datasource manager
		Datasource ds = null;
		// A session id routes the lookup to that session's datasource manager; without one the
		// global manager is used.
		if (sessionId != null) {
			ds = CBInfoSessionManager.getCBInfoSession(sessionId).getDatasourceManager()
					.getDatasource(datasourceName);
		} else {
			ds = GlobalRessources.getInstance().getDatasourceManager().getDatasource(datasourceName);
		}

		// An unknown datasource name yields a composite containing only the name rather than an
		// error.
		if (ds != null) {

			// Get endpoint. Behavior depends on type of endpoint
			Endpoint endpoint = ds.getEndpoint();

			// Only WMS datasources are described
			if (endpoint instanceof WMSEndpoint) {

				// Get type, wms subtype
				WMSContext context = (WMSContext) ds.getContext();
				// The type column is fixed to "wms", and the subtype comes from the WMS context.
				c = new Column(new ColumnMetadata(TYPE, 5));
				c.set(WMS);
				pcomp.add(c);
				c = new Column(new ColumnMetadata(SUBTYPE, 5));
				c.set(context.getWmsSubtype());
				pcomp.add(c);

				// Get url
				String url = context.buildUrl(null, null, null);
				c = new Column(new ColumnMetadata(URL, 5));
				c.set(url);
				pcomp.add(c);

				// Add layers, version, srs, format, transparent, parameters
				if (context.getLayers() != null) {
					c = new Column(new ColumnMetadata(LAYERS, 5));
					c.set(context.getLayers());
					pcomp.add(c);
				}
				if (context.getVersion() != null) {
					c = new Column(new ColumnMetadata(VERSION, 5));
					c.set(context.getVersion());
					pcomp.add(c);
				}
				if (context.getSRS() != null) {
					c = new Column(new ColumnMetadata(SRS, 5));
					c.set(context.getSRS());
					pcomp.add(c);
				}
				if (context.getFormat() != null) {
					c = new Column(new ColumnMetadata(FORMAT, 5));
					c.set(context.getFormat());
					pcomp.add(c);
				}
				// Transparent is always emitted, as a boolean.
				c = new Column(new ColumnMetadata(TRANSPARENT, 1));
				c.set(context.isTransparent());
				pcomp.add(c);

				Properties parameters = context.getUrlParameters();
				// Parameters are emitted only when at least one property name exists, so an empty
				// Properties adds nothing.
				if (parameters != null && parameters.propertyNames().hasMoreElements()) {
					Param p = new Param(parameters);
					Row r = p.toRow();
					r.setName(PARAMETERS);
					pcomp.add(r);
				}

			}

		}

		return pcomp;
	}

	/**
	 * Returns one "themenames" row per theme of the profile the caller may see, in the profile's
	 * theme order and regardless of groups, including a space-separated list of the theme's layer
	 * names.
	 */
	public PCollection getThemeNames(SimpleRequest req) throws Exception, RowstorageSQLException {

		Row inputRow = req.getInput().toRow();
		Profile p = getAndValidateProfile(req.getInput().toRow());
		CBInfoPMPrincipalInterface cbPrincipal = getPrincipal(inputRow);

		// The low level metadata
		ColumnMetadata[] theme_cm = { new ColumnMetadata(NAME, 5),
				new ColumnMetadata(HELPURL, 5),
				new ColumnMetadata(HELPTEXT, 5),
				new ColumnMetadata(SELECTABLE, 1),
				new ColumnMetadata(GROUP, 5),
				new ColumnMetadata(DISPLAYNAME, 5),
				new ColumnMetadata(BUTTONTYPE, 5),
				new ColumnMetadata(LAYERS, 5), };

		RowMetadata theme_rm = new RowMetadata(THEMENAMES, theme_cm);

		// Define rowlist for themenames
		RowList theme_rl = theme_rm.createRowList();

		// Iterate over themes configured for this profile
		Iterator themeIterator = p.getThemes();
		// A null iterator is tolerated and yields an empty row list.
		while (themeIterator != null && themeIterator.hasNext()) {

			// Get the theme
			ProfileTheme theme = (ProfileTheme) themeIterator.next();

			// Add if authorized
			if (this.isAuthorized(cbPrincipal, theme.getModuleName())) {
				String name = theme.getName();
				Row r = theme_rl.createRow();
				r.column(NAME).set(name);
				r.column(SELECTABLE).set(theme.isSelectable());
				r.column(GROUP).set(theme.getGroup());
				r.column(HELPURL).set(theme.getHelpUrl());
				r.column(HELPTEXT).set(theme.getHelpText());
				r.column(BUTTONTYPE).set(theme.getButtonType());
				String displayName = theme.getDisplayName();
				if (displayName != null && !displayName.equals("")) {
					r.column(DISPLAYNAME).set(displayName);
				} else {
					r.column(DISPLAYNAME).set(name);
				}

				// Add layer names within this theme.
				// Themes are defined by other specific Handlers. However,
				// we can get theme layer names from the Doc.
				NodeList nodeList = XMLTools2.getNodeList(theme.getConfigDoc(), "//layer");
				// Each name is followed by a space, so layers "roads" and "rivers" give "roads
				// rivers " with a trailing space; layer elements without a name attribute are
				// skipped.
				StringBuffer layerNames = new StringBuffer();
				for (int i = 0; nodeList != null && i < nodeList.getLength(); i++) {
					Node n = nodeList.item(i);
					if (n != null) {
						String layerName = XMLTools2.getAttribute(n, "name");
						if (layerName != null) {
							layerNames.append(layerName);
							layerNames.append(" ");
						}

					}
				}
				r.column(LAYERS).set(layerNames.toString());

			}
		}

		// Return
		return theme_rl;
	}

	/**
	 * Builds a "ToolsAndRequires" composite holding a deduplicated, sorted "requires" list
	 * followed by one "tool" row per tool the caller may see.
	 */
	public PCollection getTools(SimpleRequest req) throws Exception, RowstorageSQLException {

		Row inputRow = req.getInput().toRow();

		Profile p = getAndValidateProfile(inputRow);
		CBInfoPMPrincipalInterface cbPrincipal = getPrincipal(inputRow);

		// The low level metadata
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
				new ColumnMetadata(PARAMETERS, 5), };

		// The profile's optional tool metadata columns are composed in below so
		// copyValuesByColumnNames can fill them.
		RowMetadata toolsRm = new RowMetadata("tools", toolsCm);

		// Add any optional metadata elements configured for tools
		toolsRm = RowMetadata.compose(toolsRm, p.getToolsCBInfoMetadataRM());

		// Define rowlist for tools
		RowList toolsRl = new RowList(toolsRm);

		// Container to hold all requires
		Vector requires = new Vector();

		// Iterate over tools configured for this profile
		Iterator iter = p.getTools();
		while (iter.hasNext()) {

			// Get a tool
			Tool tool = (Tool) iter.next();

			// Add if authorized
			if (this.isAuthorized(cbPrincipal, tool.getModuleName())) {
				// The row is created from the list's metadata and named "tool", then appended
				// explicitly below.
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

				// Add tool's metadata
				if (tool.getCBInfoMetadataRow() != null) {
					or.copyValuesByColumnNames(tool.getCBInfoMetadataRow());
				}

				// addMetadata returns the row to use, and that returned row, not the original, is
				// the one appended.
				or = tool.addMetadata(or);

				toolsRl.add(or);

				// Collect requires, keeping the highest priority of duplicates
				for (int i = 0; i < tool.getRequiresCount(); i++) {
					int i1;
					for (i1 = 0; i1 < requires.size(); i1++) {
						if (tool.getToolRequires(i).equals((ToolRequires) requires.get(i1))) {
							break;
						}
					}
					// Reaching the end of the list means no equal entry exists, so the requirement
					// is added; otherwise the stored entry keeps the higher priority, e.g.
					// priorities 1 and then 3 leave a single entry with 3.
					if (i1 >= requires.size()) {
						requires.add(tool.getToolRequires(i));
					} else {
						if (tool.getRequirePriority(i) > ((ToolRequires) requires.get(i1)).getPriority()) {
							((ToolRequires) requires.get(i1)).setPriority(tool.getRequirePriority(i));
						}
					}

				}

			}
		}

		// Now do requires
		ColumnMetadata[] requiresCm = { new ColumnMetadata(TYPE, 5),
				new ColumnMetadata(NAME, 5), };

		RowMetadata requiresRm = new RowMetadata(REQUIRES, requiresCm);

		RowList requiresRl = new RowList(requiresRm);

		// The comparator is taken from the first entry, so the list must be non-empty first; the
		// comparator alone decides the final order.
		if (requires.size() > 0) {
			Collections.sort(requires, ((ToolRequires) requires.get(0)).getComparator());
		}
		// Only type and name are written; priorities affect ordering but are not returned.
		for (int i = 0; i < requires.size(); i++) {
			Row or = requiresRl.getMetadata().createRow(REQUIRE);
			or.column(TYPE).set(((ToolRequires) requires.get(i)).getType());
			or.column(NAME).set(((ToolRequires) requires.get(i)).getName());
			requiresRl.add(or);
		}

		// Now create a PComposite that contains both the requires RL and
		// tools RL
		PComposite pcomp = new PComposite(TOOLS_AND_REQUIRES);
		pcomp.add(requiresRl);
		pcomp.add(toolsRl);

		return pcomp;
	}

	/**
	 * Grants access when there is no principal (permissions disabled), when the item has no module
	 * name, or when the principal holds "module.<name>"; e.g. module "print" needs "module.print".
	 */
	private boolean isAuthorized(CBInfoPMPrincipalInterface cbPrincipal, String moduleName) {
		return (cbPrincipal == null || moduleName == null
				|| (cbPrincipal != null && cbPrincipal.hasPermission("module." + moduleName)));
	}

	/**
	 * Returns a "client" composite with optional "map" and "overviewmap" parts, or null when the
	 * profile has no client information.
	 */
	public PCollection getClientInfo(SimpleRequest req) throws Exception {

		Row inputRow = req.getInput().toRow();

		Profile p = getAndValidateProfile(inputRow);

		// Get map info
		ClientInfo clientInfo = p.getClientInfo();
		PComposite result = null;
		if (clientInfo != null) {
			result = new PComposite(CLIENT);
			// Within the map part, srs, resolutions and the two extents are each included only
			// when set.
			if (clientInfo.getMap() != null) {
				ClientMap map = clientInfo.getMap();
				PComposite mapPComp = new PComposite(MAP);
				result.add(mapPComp);
				if (map.getSrs() != null) {
					mapPComp.add(new Column(SRS, map.getSrs()));
				}
				if (map.getResolutions() != null) {
					mapPComp.add(new Column(RESOLUTIONS, map.getResolutions()));
				}
				if (map.getDefaultExtent() != null) {
					Row r = map.getDefaultExtent().toRow();
					r.setName(DEFAULTEXTENT);
					mapPComp.add(r);
				}
				if (map.getMaxExtent() != null) {
					Row r = map.getMaxExtent().toRow();
					r.setName(MAXEXTENT);
					mapPComp.add(r);
				}

			}
			if (clientInfo.getOverviewMap() != null) {
				ClientOverviewMap overviewMap = clientInfo.getOverviewMap();
				PComposite ovmPComp = new PComposite(OVERVIEWMAP);
				result.add(ovmPComp);
				if (overviewMap.getSrs() != null) {
					ovmPComp.add(new Column(SRS, overviewMap.getSrs()));
				}
				if (overviewMap.getDatasourceName() != null) {
					// The overview map's datasource is always resolved through the global
					// datasource manager, since no session id is passed.
					PComposite dsComp = this.createDatasourcePComposite(overviewMap.getDatasourceName(), null);
					ovmPComp.add(dsComp);
				}
				if (overviewMap.getResolutions() != null) {
					ovmPComp.add(new Column(RESOLUTIONS, overviewMap.getResolutions()));
				}
				// Width and height are always emitted, converted to strings by concatenation.
				ovmPComp.add(new Column(WIDTH, overviewMap.getWidth() + ""));
				ovmPComp.add(new Column(HEIGHT, overviewMap.getHeight() + ""));

			}
		}

		return result;
	}

	/**
	 * Validates the profile, then returns whatever collection the profile holds for spatial
	 * queries.
	 */
	public PCollection getSpatialQueries(SimpleRequest req) throws Exception, RowstorageSQLException {

		Profile p = getAndValidateProfile(req.getInput().toRow());
		return p.getSpatialQueries();

	}

	/**
	 * Evaluates an XPath against a profile XML file read directly from disk through the document
	 * cache, bypassing ProfileManager, and returns the first-found value together with the echoed
	 * inputs.
	 */
	public PCollection getNodeValue(SimpleRequest req) throws Exception, RowstorageSQLException {

		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
		Row inputRow = req.getInput().toRow();

		// sample: <request module="ProfileHandler" operation="get-nodevalue">
		// <profile name="km"/> <xpath value="//profile/aliases/alias/@value"/>
		// </request>
		if (inputRow == null || !inputRow.getMetadata().columnExist(PROFILE)) {
			throw new Exception("'profile' parameter is missing");
		} else if (inputRow == null || !inputRow.getMetadata().columnExist(XPATH)) {
			throw new Exception("'xpath' parameter is missing");
		} else {
			String profileName = inputRow.column(PROFILE).toString();
			String xpath = inputRow.column(XPATH).toString();
			// The name must be a bare file name: a slash, a backslash, or any difference between
			// File.getName() and the full string is rejected, so "km" is accepted and "../km" or
			// "a/km" fail.
			if (profileName == null || profileName.indexOf('/') >= 0 || profileName.indexOf('\\') >= 0
					|| !new File(profileName).getName().equals(profileName)) {
				throw new Exception("Profile '" + profileName + "' does not exist");
			}
			// The file is resolved as "<name>.xml", e.g. "km" becomes "km.xml", through FileNames.
			String profileFilename = FileNames.getAbsProfileFilename(param, profileName + ".xml");

			DocumentCache docCache = GlobalRessources.getInstance().getDocumentCache();
			File profileFile = new File(profileFilename);
			// Existence is checked before the cache read so a missing file gives a clear message;
			// a file the cache cannot read fails separately below.
			if (profileFile.exists() == false)
				throw new Exception("Profile '" + profileFilename + "' does not exist");

			Document doc = docCache.getDocument(profileFilename);
			if (doc == null) {
				throw new Exception("Can't read '" + profileFilename + "'");
			}

			// The XPath is taken verbatim from the input and evaluated against the cached
			// document.
			String nodeValue = XMLTools2.getNodeValue(doc, xpath);

			// Generate return
			String name = "profile." + "get-nodevalue";
			RowMetadata rm = new RowMetadata(name, 3);
			rm.set(0, new ColumnMetadata(PROFILE, 5));
			rm.set(1, new ColumnMetadata(XPATH, 5));
			rm.set(2, new ColumnMetadata(NODEVALUE, 5));
			Row r = rm.createRow(name);
			r.column(PROFILE).set(profileName);
			r.column(XPATH).set(xpath);
			r.column(NODEVALUE).set(nodeValue);
			return (r);

		}

	}

	// Returns the requested profile, or throws if it is missing or unknown
	private Profile getAndValidateProfile(Row inputRow) throws Exception {

		// The input row must carry a profile column; otherwise every operation that uses this
		// method fails with the same message.
		if (!inputRow.getMetadata().columnExist(PROFILE)) {
			throw new Exception("'profile' parameter is missing");
		}

		String profileName = inputRow.column(PROFILE).toString();

		// The literal text "null", in any letter case, counts as a missing profile just like a
		// real null.
		if ((profileName == null) || (profileName.equalsIgnoreCase(NULL)))
			throw new Exception("'profile' parameter is missing");

		ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
		// The profile comes from the shared ProfileManager; an unknown name returns null there and
		// is reported here as not existing.
		Profile p = pm.getProfile(profileName);
		if (p == null)
			throw new Exception("Profile '" + profileName + "' does not exist");

		return p;

	}

}
