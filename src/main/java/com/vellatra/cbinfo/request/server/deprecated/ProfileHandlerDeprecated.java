/*
 * Serves profile requests for a map client. execute sends each operation name to one method, which
 * resolves the named profile through getAndValidateProfile and the global ProfileManager. It may
 * also look up the caller's principal from a session, then build a RowList, Row or nested
 * PComposite describing profiles, theme groups, themes, tools, client map settings or one XML node
 * value. Permission checks depend on the cbinfo.permissions.enabled parameter: when it is true,
 * the sessionid input column selects a session whose principal filters themes and tools through
 * isAuthorized. WMS datasources named by themes or the overview map are expanded into connection
 * details by createDatasourcePComposite.
 */
package com.vellatra.cbinfo.request.server.deprecated;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.impl.wms.WMSContext;
import com.vellatra.cbinfo.datasource.impl.wms.WMSEndpoint;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.SFSHandler;
import com.vellatra.cbinfo.request.server.profile.ClientInfo;
import com.vellatra.cbinfo.request.server.profile.ClientLayer;
import com.vellatra.cbinfo.request.server.profile.ClientLayers;
import com.vellatra.cbinfo.request.server.profile.ClientMap;
import com.vellatra.cbinfo.request.server.profile.ClientOverviewMap;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.request.server.profile.ThemeConnection;
import com.vellatra.cbinfo.request.server.profile.ThemeGroup;
import com.vellatra.cbinfo.request.server.profile.Tool;
import com.vellatra.cbinfo.request.server.profile.ToolRequires;
import com.vellatra.cbinfo.security.CBInfoPMPrincipalInterface;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.XMLTools2;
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
import com.vellatra.jdaf.request.pub.DefaultFactory;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds no per-request fields: every field is a static constant, and all request state travels
 * through method arguments or the global GlobalRessources and CBInfoSessionManager singletons.
 */
public class ProfileHandlerDeprecated extends DefaultFactory implements RequestHandlerInterface {
	private static final JdafLogger logger = new JdafLogger(ProfileHandlerDeprecated.class);
	/**
	 * These constants name XML elements, attributes, input columns, result columns and composites,
	 * so changing a value changes both what is read from profile XML and what clients receive.
	 */
	private static final String PRIMARYDATASOURCE = "primarydatasource";
	private static final String ISPRIMARYDATASOURCESPATIAL = "isprimarydatasourcespatial";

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
	private static final String CONNECTION = "connection";
	private static final String FILTERLOGGEDIN = "filterwhenloggedin";
	private static final String FILTERANONYMOUS = "filterwhenanonymous";
	private static final String SESSIONID = "sessionid";
	private static final String PROFILES = "profiles";
	private static final String THEME = "theme";
	/**
	 * Literal text compared case-insensitively against the profile parameter in
	 * getAndValidateProfile, so a client sending the word null or NULL is treated as having sent
	 * no profile at all.
	 */
	private static final String NULL = "null";
	private static final String NODEVALUE = "nodevalue";
	private static final String XPATH = "xpath";
	/**
	 * Name of the composite returned by getTools, which wraps the merged requires list and the
	 * list of authorized tools.
	 */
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
	private static final String HASPERMISSION = "haspermission";
	private static final String FILTER = "filter";
	
	

	/**
	 * Is initialized with an internal name to identify the handler.
	 */
	public ProfileHandlerDeprecated() {
		super("profiledeprecated");
	}

	/**
	 * This method must be implemented due to the framework design. The return value depends on the operation of the request.
	 * 
	 * @param sessionState a collection with (possible) state variables
	 * @param req the request that defines the operation and its input
	 * @param lastResult the result from a "child" request in the dependencyTree
	 * @return return must return an object conform to the return rules. All "ConcreteFactories" (handlers) must honor this rule.
	 * @exception Exception in the case of an error or an unknown operation
	 */
	@Override
	public PCollection execute(
			SessionState sessionState, 
			SimpleRequest req, 
			PCollection lastResult
	) throws Exception {
		// Operation names are matched case-insensitively, so get-profile and GET-PROFILE reach the
		// same method, and each branch returns at once without falling through to later tests.
		String operationName=req.getOperationName();
		if (operationName.equalsIgnoreCase("get-profile")) { 
			return getProfile(req);
		}
		if (operationName.equalsIgnoreCase("get-profiles")) { 
			return getProfiles(req);
		}
		if (operationName.equalsIgnoreCase("reload-profile")) { 
			return reloadProfile(req);
		}
		if (operationName.equalsIgnoreCase("get-theme")) { 
			return getTheme(req);
		}
		if (operationName.equalsIgnoreCase("get-themes")) { 
			return getThemes(req);
		}
		if (operationName.equalsIgnoreCase("get-themes2")) { 
			return getThemes2(req);
		}
		if (operationName.equalsIgnoreCase("get-themenames")) { 
			return getThemeNames(req);
		}
		if (operationName.equalsIgnoreCase("get-tools")) { 
			return getTools(req);
		}
		if (operationName.equalsIgnoreCase("get-clientinfo")) { 
			return getClientInfo(req);
		}
		if (operationName.equalsIgnoreCase("get-spatialqueries")) { 
			return getSpatialQueries(req);
		}
		if (operationName.equalsIgnoreCase("get-nodevalue")) { 
			return getNodeValue(req);
		}
		
		// Any operation not matched above ends here, so a new operation needs its own branch
		// before this point.
		throw new Exception("Unknown operation: "+req.getOperationName());
	}

	private PCollection getProfile(SimpleRequest req) throws Exception, RowstorageSQLException {
		// This operation checks for a missing input before converting it to a row; the profile
		// content itself is built by Profile.getProfile, which receives the whole request.
		if (req.getInput()==null) {
			throw new Exception("'profile' parameter is missing");
		}
		
		Profile p=getAndValidateProfile(req.getInput().toRow());

		return p.getProfile(req);
	}

	/**
	 * Get the list of profiles from the profiles XML file and supply the caller with name, dir, permissionlevel, displayname and hidden attributes.
	 * If permissions are enabled the list may be filtered by the principal's profile permissions, and an optional filter expression is applied.
	 * @param req						 The request, optionally with filter, sessionid, filterwhenanonymous and filterwhenloggedin
	 * @return  rl					 A RowList with a row for each profile
	 * @throws Exception
	 * @throws RowstorageSQLException
	 */
	public PCollection getProfiles(SimpleRequest req) throws Exception, RowstorageSQLException {
		CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();
		
		/*
		 * build a RowList containing the profile names of the profile XML and return it
		 */
		RowMetadata rm=new RowMetadata(
				PROFILE,
				new ColumnMetadata[] {
						new ColumnMetadata(NAME, 5),
						new ColumnMetadata(DIR, 5),
						new ColumnMetadata(PERMISSIONLEVEL, 5),
						new ColumnMetadata(DISPLAYNAME, 5),
						new ColumnMetadata(HIDDEN, 1),
				}
		);
		// Each profile element becomes one row of this list; HIDDEN is set from a boolean so the
		// optional filter predicate can test it.
		RowList rl=rm.createRowList();

		Row inputRow=(req.getInput()==null?null:req.getInput().toRow());

		boolean doFilter=false;
		// The optional filter column holds a Predicate expression evaluated against each built
		// profile row, so it can refer to name, dir, permissionlevel, displayname and hidden.
		// Absent input or an absent column means no predicate, and every row that passes the
		// permission step is kept.
		String filterExpr=(inputRow==null || !inputRow.columnExists(FILTER) ? null:inputRow.column(FILTER).toString());
		Predicate filter=(filterExpr!=null ? new Predicate(filterExpr):null);

		CBInfoPMPrincipalInterface cbPrincipal=null;
		// Permission filtering is considered only when cbinfo.permissions.enabled is true and the
		// input names an existing session; otherwise cbPrincipal stays null, doFilter stays false,
		// and every profile is listed.
		String permissionsEnabled=param.getLocalStringValue("cbinfo.permissions.enabled");
		if (StringUtil.isTrue(permissionsEnabled)) {
			String sessionId=(inputRow==null ? null:getValue(inputRow, SESSIONID, null));
			CBInfoServerSession ses=(sessionId==null?null:CBInfoSessionManager.getInstance().getSession(sessionId));

			if (ses!=null) {
				cbPrincipal=ses.getPrincipal();
				// mustFilter decides from the principal kind which input flag applies, so a
				// session alone does not turn filtering on.
				doFilter=mustFilter(cbPrincipal, permissionsEnabled, inputRow);
			}
		}

		try {
			String profilesFileName=FileNames.getAbsProfilesFilename(GlobalRessources.getInstance().getCBInfoParam());

			File profilesFile=new File(profilesFileName);
			
			// The missing-file error is raised only when the configured name is non-blank and no
			// file exists at that path.
			if (profilesFileName!=null && !profilesFileName.trim().equals("") && !profilesFile.exists()) {
				throw new Exception("Profiles XML file '"+profilesFileName+"' does not exist");
			}

			// read the XML
			DocumentCache docCache=GlobalRessources.getInstance().getDocumentCache();

			Document doc=docCache.getDocument(profilesFileName);
			// Reads profile elements under the profiles node; if no list is found the loop runs
			// zero times and an empty RowList is returned.
			Node profilesNode=XMLTools2.getNode(doc, PROFILES);
			NodeList profileList=XMLTools2.getNodeList(profilesNode, PROFILE);
			for (int i=0; profileList!=null && i<profileList.getLength(); i++) {
				Node node=profileList.item(i);
		        String name=XMLTools2.getAttribute(node, NAME);
		        String dir=XMLTools2.getAttribute(node, DIR);
		        String displayName=XMLTools2.getAttribute(node, DISPLAYNAME);
		        boolean hidden=StringUtil.isTrue(XMLTools2.getAttribute(node, HIDDEN));
		        String permissionLevel=XMLTools2.getAttribute(node, PERMISSIONLEVEL);
		        // A missing or empty permissionlevel attribute defaults to public.
		        // validatePermissionLevel runs for every profile, including ones later dropped by
		        // filtering, and if it throws, the whole listing fails with the wrapped error
		        // below.
		        permissionLevel=(permissionLevel!=null && !permissionLevel.equals("") ? permissionLevel:"public");

		        PermissionUtil.validatePermissionLevel(permissionLevel);

		        // Under filtering, a profile named roads is kept only if the principal holds the
		        // permission profile.roads. The predicate filter is applied afterwards, so a row
		        // must pass both tests to be added.
		        if (!doFilter || (doFilter && cbPrincipal!=null && cbPrincipal.hasPermission("profile."+name))) {
			        Row row=rl.getMetadata().createRow();
			        
			        row.column(NAME).set(name);
			        row.column(DIR).set(dir);
			        row.column(PERMISSIONLEVEL).set(permissionLevel);
			        row.column(DISPLAYNAME).set(displayName);
			        row.column(HIDDEN).set(hidden);
	
			        if (filter==null || filter.evaluate(row)) {
			        	rl.add(row);
			        }
		        }
			}
			return rl;
		} catch (Exception e) {
			// Every failure inside the try, including validation errors, is rethrown with the
			// prefix Error loading profile list, keeping the original exception as cause and its
			// stack trace.
			Exception newE=new Exception("Error loading profile list. "+e.getMessage(), e);
			newE.setStackTrace(e.getStackTrace());
			throw newE;
		}
	}

	/**
	 * Anonymous principals read the filterwhenanonymous flag and logged-in principals read
	 * filterwhenloggedin. Only a non-empty value that StringUtil.isTrue accepts turns filtering
	 * on, and a missing column gives false. With permissions disabled the result is always false.
	 */
	private boolean mustFilter(CBInfoPMPrincipalInterface cbPrincipal, String permissionsEnabled, Row inputRow) throws Exception {
		boolean doFilter=false;

		if (StringUtil.isTrue(permissionsEnabled)) {
			// A principal is required whenever permissions are enabled; with permissions disabled
			// a null principal is accepted because this branch is skipped.
			if (cbPrincipal==null) {
				throw new Exception("Principal must be set if permissions are enabled");
			}
			String doFilterParam=null;
			
			if (cbPrincipal.isAnonymous()) {
				doFilterParam=getValue(inputRow, FILTERANONYMOUS, null);
			} else {
				doFilterParam=getValue(inputRow, FILTERLOGGEDIN, null);
			}
			doFilter=(doFilterParam!=null && StringUtil.isTrue(doFilterParam));
		}
		
		return doFilter;
	}

	/**
	 * Returns the column's text, or defaultValue when the column is absent or its text is empty;
	 * for example a sessionid column holding an empty string yields the default, which callers
	 * here pass as null and treat as no session.
	 */
	private String getValue(Row r, String name, String defaultValue) {
		if (r.getMetadata().columnExist(name)) {
			String s=r.column(name).toString();
			if (s!=null && !s.equals("")) 
				return s;
			else return defaultValue;
		} 
		else return defaultValue;
	}

	/**
	 * Look up the profile named in the request and fail if it does not exist.
	 * 
	 * @param    req                              The Request including a row with profile attribute
	 * @return null
	 * @throws Exception
	 * @throws RowstorageSQLException
	 */
	public PCollection reloadProfile(SimpleRequest req) throws Exception, RowstorageSQLException {
		// Only checks that the profile resolves through ProfileManager; any reload effect depends
		// on ProfileManager.getProfile, and this method itself always returns null.
		getAndValidateProfile(req.getInput().toRow());

		return null;
	}


	/**
	 * Builds a GROUPS composite with one GROUP composite per theme group, each holding the group's
	 * name, display name, expanded and selectable flags, then one single-row RowList per theme the
	 * principal may use. Groups are added even when none of their themes passes the module check,
	 * and the session-based theme.hasPermission test used by getTheme and getThemes2 is not
	 * applied here.
	 */
	public PCollection getThemes(SimpleRequest req) throws Exception, RowstorageSQLException {
		Row inputRow=req.getInput().toRow();
		

		Profile p=getAndValidateProfile(req.getInput().toRow());

		// TODO: Are we sure this will always be relevant?!
		// TODO Maybe a session should be used in the GET_THEMES request too. But then it becomes much more complicated.
		CBInfoPMPrincipalInterface cbPrincipal=getPrincipal(inputRow);

		ColumnMetadata[] theme_cm=new ColumnMetadata[] {
			new ColumnMetadata(NAME, 5),
			new ColumnMetadata(HELPURL, 5),
			new ColumnMetadata(HELPTEXT, 5),
			new ColumnMetadata(SELECTABLE, 1),
			new ColumnMetadata(GROUP, 5),
			new ColumnMetadata(DISPLAYNAME, 5),
			new ColumnMetadata(BUTTONTYPE, 5),
			new ColumnMetadata(MINSCALE, 5),
			new ColumnMetadata(MAXSCALE, 5),
			new ColumnMetadata(DOWNLOADABLE, 1),
			new ColumnMetadata(RENDERINGORDER, 4),
			
			// *What about resolutions and scales?
		};

		RowMetadata theme_rm=new RowMetadata(THEMES, theme_cm);
		// The profile may declare extra theme metadata columns; composing them into the row layout
		// lets copyValuesByColumnNames fill them from each theme's metadata row by matching column
		// names.
		if (p.getThemesCBInfoMetadataRM()!=null) {
			theme_rm=RowMetadata.compose(theme_rm, p.getThemesCBInfoMetadataRM());
		}

		PComposite pThemes=new PComposite(GROUPS);

		// Iterate through the groups and themes. Get only those the user has permission to
		Iterator groupIterator=p.getThemeGroups();
		while (groupIterator.hasNext()) {
			ThemeGroup tg=(ThemeGroup)groupIterator.next();

			PComposite thisGroup=new PComposite(GROUP);

			Column c=new Column(new ColumnMetadata(GROUPNAME, 5));
			c.set(tg.getName());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(DISPLAYNAME, 5));
			c.set(tg.getDisplayName());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(EXPANDED, 5));
			c.set(tg.isExpanded());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(SELECTABLE, 5));
			c.set(tg.isSelectable());
			thisGroup.add(c);

			Iterator iter=tg.getThemes();
			while (iter.hasNext()) {
				String themeName=(String)iter.next();
				ProfileTheme theme=p.getThemeByName(themeName);

				// Check that the user is allowed to access this theme
				if (isAuthorized(cbPrincipal, theme.getModuleName())) { 
					// A new RowList per theme keeps each theme as a separate child of the group,
					// after the group's header columns and in group iteration order.
					RowList rl=new RowList(theme_rm);
					thisGroup.add(rl);

					Row or=rl.createRow();
					
					or.column(NAME).set(themeName);
					or.column(SELECTABLE).set(theme.isSelectable());
					or.column(GROUP).set(theme.getGroup());
					// An empty or missing display name falls back to the theme name, so a theme
					// named roads without a displayname is shown as roads.
					String displayName=theme.getDisplayName();
					if (displayName!=null && !displayName.equals("")) {
						or.column(DISPLAYNAME).set(displayName);
					} else {
						or.column(DISPLAYNAME).set(themeName);
					}
					/*
					 * The String value for helpurl and helptext is copied
					 */
					or.column(HELPURL).set(theme.getHelpUrl());
					or.column(HELPTEXT).set(theme.getHelpText());
					or.column(BUTTONTYPE).set(theme.getButtonType());
					// -1.0 means no scale is set
					double mScale=theme.getMinScale();
					// A scale holding the -1.0 marker leaves the column empty instead of sending
					// -1.0 to the client.
					if (mScale!=-1.0) or.column(MINSCALE).set(mScale);
					mScale=theme.getMaxScale();
					if (mScale!=-1.0) or.column(MAXSCALE).set(mScale);
					or.column(DOWNLOADABLE).set(theme.isDownloadable());
					if (theme.getCBInfoMetadataRow()!=null) {
						or.copyValuesByColumnNames(theme.getCBInfoMetadataRow());
					}
				}
			}
			
			pThemes.add(thisGroup);
		}
		
		return pThemes;
	}

	/**
	 * With permissions enabled the input is expected to carry a sessionid column naming an
	 * existing session, because both the column and the returned session are used directly. With
	 * permissions disabled the input is not read and null is returned.
	 */
	private CBInfoPMPrincipalInterface getPrincipal(Row inputRow) throws Exception {
		CBInfoPMPrincipalInterface cbPrincipal=null;

		// if no persmission subsystem is used - no need to check the theme
		if (StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.permissions.enabled"))) {
			// get the session and its principal
			CBInfoServerSession ses=CBInfoSessionManager.getInstance().getSession(inputRow.column(SESSIONID).toString());
			cbPrincipal=ses.getPrincipal();
		}
		return cbPrincipal;
	}

	/**
	 * Returns a THEME composite for the theme named by the name column. Access needs both the
	 * module permission and theme.hasPermission for the request's session; if either fails, an
	 * empty composite is returned instead of an error. Compared with theme entries in getThemes2
	 * it adds a group column but no haspermission column and no connection composite.
	 */
	public PCollection getTheme(SimpleRequest req) throws Exception, RowstorageSQLException {
		Row inputRow=req.getInput().toRow();
		

		Profile p=getAndValidateProfile(req.getInput().toRow());

		
		String themeName=inputRow.column(NAME).toString();
		ProfileTheme theme=p.getThemeByName(themeName);

		CBInfoPMPrincipalInterface cbPrincipal=getPrincipal(inputRow);

		PComposite thisTheme=new PComposite(THEME);
		
		// Check that the user is allowed to access this theme
		if (isAuthorized(cbPrincipal, theme.getModuleName()) && theme.hasPermission(CBInfoSessionManager.getCBInfoSession(inputRow))) { 
			Column c=new Column(new ColumnMetadata(NAME, 5));
			c.set(theme.getName());
			thisTheme.add(c);

			c=new Column(new ColumnMetadata(GROUP, 5));
			c.set(theme.getGroup());
			thisTheme.add(c);
			
			c=new Column(new ColumnMetadata(HASLAYERS, 1));
			c.set(theme.hasLayers());
			thisTheme.add(c);
			
			c=new Column(new ColumnMetadata(DISPLAYNAME, 5));
			c.set(theme.getDisplayName()!=null && !theme.getDisplayName().equals("") ? theme.getDisplayName():theme.getName());
			thisTheme.add(c);

			c=new Column(new ColumnMetadata(SELECTABLE, 1));
			c.set(theme.isSelectable());
			thisTheme.add(c);

			c=new Column(new ColumnMetadata(DOWNLOADABLE, 1));
			c.set(theme.isDownloadable());
			thisTheme.add(c);
			
			c=new Column(new ColumnMetadata(INITIALSTATE, 5));
			c.set(theme.getInitialState());
			thisTheme.add(c);
			
			// MINSCALE and MAXSCALE columns are always added so the client sees a fixed set of
			// fields, but they stay unset when the theme stores the -1.0 marker.
			c=new Column(new ColumnMetadata(MINSCALE, 2));
			if (theme.getMinScale()!=-1.0) {
				c.set(theme.getMinScale());
			}
			thisTheme.add(c);
			
			c=new Column(new ColumnMetadata(MAXSCALE, 2));
			if (theme.getMaxScale()!=-1.0) {
				c.set(theme.getMaxScale());
			}
			thisTheme.add(c);
			
			c=new Column(new ColumnMetadata(IMG, 5));
			if (theme.getImg()!=null) {
				c.set(theme.getImg());
			}
			thisTheme.add(c);

			/*
			 * Get the first (as set in the theme config doc) editable datasource in
			 * the theme. A theme may contain more than one editable datasource
			 */
			c=new Column(new ColumnMetadata(EDITDATASOURCE, 5));
			// The edit datasource is reported only when an SFS table datasource of that name
			// exists, so a theme whose first editable datasource has no such table sends an empty
			// editdatasource.
			String firstEditDsName=theme.getFirstEditableDatasourceName();
			if (firstEditDsName!=null && SFSHandler.sfsTableDatasourceExist(firstEditDsName)) {
				c.set(firstEditDsName);
			}
			thisTheme.add(c);
			
			/*
			 * Get the name of the first (as set in the theme config doc)  datasource in the theme
			 */
			c=new Column(new ColumnMetadata(PRIMARYDATASOURCE, 5));
			String primaryDsName=theme.getPrimaryDatasourceName(); 
			if (primaryDsName!=null) {
				c.set(primaryDsName);
			}
			thisTheme.add(c);

			/*
			 * Tell if the (first) datasource in the theme is spatial or not
			 */
			c=new Column(new ColumnMetadata(ISPRIMARYDATASOURCESPATIAL, 1));
			if (primaryDsName!=null) {
				Datasource ds=GlobalRessources.getInstance().getDatasourceManager().getDatasource(primaryDsName);

				// A datasource counts as spatial when it defines a read-spatial command and its
				// endpoint type name is not wms, compared case-insensitively; a WMS datasource
				// with read-spatial therefore still reports false. With no primary datasource the
				// column stays unset.
				String epTypeName=GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(ds.getEndpoint().getName());
				boolean isWms=(epTypeName!=null ? epTypeName.equalsIgnoreCase(WMS):false);

				boolean isSpatial=ds.getCommand("read-spatial")!=null && !isWms;
				c.set(isSpatial);
			}
			thisTheme.add(c);
			
			/*
			 * add metadata
			 */
			thisTheme.add(theme.getCBInfoMetadataRow());

			// Each client layer becomes a CLIENTLAYER composite whose settings are added only when
			// present, so clients must treat every child as optional.
			ClientLayers clientLayers=theme.getClientLayers();
			if (clientLayers!=null) {
				PComposite thisClientLayers=new PComposite(CLIENTLAYERS);
				thisTheme.add(thisClientLayers);
				
				Iterator<ClientLayer> iters=clientLayers.getIterator();
				while (iters!=null && iters.hasNext()) {
					PComposite thisClientLayer=new PComposite(CLIENTLAYER);
					thisClientLayers.add(thisClientLayer);
					
					ClientLayer clientLayer=iters.next();
					if (clientLayer.getMaxScale()!=null) {
						c=new Column(new ColumnMetadata(MAXSCALE, 2));
						c.set(clientLayer.getMaxScale());
						thisClientLayer.add(c);
					}
					if (clientLayer.getMinScale()!=null) {
						c=new Column(new ColumnMetadata(MINSCALE, 2));
						c.set(clientLayer.getMinScale());
						thisClientLayer.add(c);
					}
					if (clientLayer.getSingleTile()!=null) {
						c=new Column(new ColumnMetadata(SINGLETILE, 1));
						c.set(clientLayer.getSingleTile().booleanValue());
						thisClientLayer.add(c);
					}
					if (clientLayer.getBuffer()!=null) {
		 				c=new Column(new ColumnMetadata(TILEBUFFER, 4));
						c.set(clientLayer.getBuffer().intValue());
						thisClientLayer.add(c);
					}
				
					if (clientLayer.getRatio()!=null) {
						c=new Column(new ColumnMetadata(RATIO, 2));
						c.set(clientLayer.getRatio().doubleValue());
						thisClientLayer.add(c);
					}
					if (clientLayer.getMaxExtent()!=null) {
						// The max extent is converted to a row and renamed maxextent so it nests
						// under the client layer with a fixed name.
						Row r=clientLayer.getMaxExtent().toRow(); 
						r.setName(MAXEXTENT);
						thisClientLayer.add(r);
					}
					if (clientLayer.getFormat()!=null && !clientLayer.getFormat().equals("")) {
						c=new Column(FORMAT, clientLayer.getFormat());
						thisClientLayer.add(c);
					}
					Vector<String> v=clientLayer.getDatasourceNames();
					for (int i=0; v!=null && i<v.size(); i++) {
						String datasourceName=v.get(i);
						
						PComposite thisDatasource=null;
	
						// Datasources resolve through the session's datasource manager when the
						// input has a sessionid column, otherwise through the global one.
						if (inputRow.columnExists(SESSIONID)) {
							thisDatasource=createDatasourcePComposite(datasourceName, inputRow.column(SESSIONID).toString());
						} else {
							thisDatasource=createDatasourcePComposite(datasourceName, null);
						}
						
						thisClientLayer.add(thisDatasource);
					}
					if (clientLayer.getParameters()!=null) {
						thisClientLayer.add(clientLayer.getParameters());
					}
				}
			}

			// Each layer becomes a LAYER composite with name, datasource and type columns, each
			// added only when non-null.
			Vector<Layer> layers=theme.getLayers();
			if (layers!=null) {
				PComposite thisLayers=new PComposite(LAYERS);
				thisTheme.add(thisLayers);

				for (Layer layer : layers) {
					PComposite thisLayer=new PComposite(LAYER);
					thisLayers.add(thisLayer);
					
					if (layer.getName()!=null) {
						c=new Column(new ColumnMetadata(NAME, 5));
						c.set(layer.getName());
						thisLayer.add(c);
					}
					if (layer.getDatasourceName()!=null) {
						c=new Column(new ColumnMetadata(DATASOURCE, 5));
						c.set(layer.getDatasourceName());
						thisLayer.add(c);
					}
					if (layer.getType()!=null) {
						c=new Column(new ColumnMetadata(TYPE, 5));
						c.set(layer.getType());
						thisLayer.add(c);
					}
				}			
				
			}
		}

		return thisTheme;
	}

	/**
	 * Builds a THEMES composite of THEMEGROUP composites, optionally in reverse order and limited
	 * to a list of theme names. A theme is included only if it is in that list (when given),
	 * passes the module check and passes theme.hasPermission for the session. A group with no
	 * included theme is left out entirely. Each theme adds a haspermission column and an optional
	 * connection composite.
	 */
	public PCollection getThemes2(SimpleRequest req) throws Exception, RowstorageSQLException {
		Row inputRow=req.getInput().toRow();
		
		// The session is looked up here as well as in getPrincipal because hasSfsPermission below
		// takes the session itself; it stays null when sessionid is absent or empty.
		String sessionId=(inputRow==null ? null:getValue(inputRow, SESSIONID, null));
		CBInfoServerSession ses=(sessionId==null?null:CBInfoSessionManager.getInstance().getSession(sessionId));

		
		CBInfoPMPrincipalInterface cbPrincipal=getPrincipal(inputRow);

		boolean reverseOrder=false;
		// reverseorder accepts whatever StringUtil.isTrue accepts, and the flag reverses both the
		// group order and the theme order within each group.
		if (inputRow!=null && inputRow.columnExists(REVERSEORDER) && StringUtil.isTrue(inputRow.column(REVERSEORDER).toString())) {
			reverseOrder=true;
		}
		// optional comma separated list of the themes to include
		HashSet<String> includeThemes=null;
		// Example: themes set to ' Roads, ,parks ' gives the set {roads, parks}; empty entries are
		// dropped, and the theme name is lowercased before matching, so the comparison ignores
		// case and surrounding spaces.
		if (inputRow!=null && inputRow.columnExists(THEMES) && !inputRow.column(THEMES).toString().equals("")) {
			includeThemes=new HashSet<String>();
			String[] themes=inputRow.column(THEMES).toString().split(",");
			for (int i=0; themes!=null && i<themes.length; i++) {
				if (themes[i]!=null && !themes[i].trim().equals("")) {
					includeThemes.add(themes[i].trim().toLowerCase());
				}
			}
		}

		Profile p=getAndValidateProfile(req.getInput().toRow());
		
		PComposite themesPComp=new PComposite(THEMES);

		// Iterate through the groups and themes. Get only those the user has permission to
		Iterator groupIterator=p.getThemeGroups(reverseOrder);
		while (groupIterator.hasNext()) {
			ThemeGroup tg=(ThemeGroup)groupIterator.next();
			PComposite thisGroup=new PComposite(THEMEGROUP);
			Column c=new Column(new ColumnMetadata(NAME, 5));
			c.set(tg.getName());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(DISPLAYNAME, 5));
			c.set(tg.getDisplayName());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(EXPANDED, 1));
			c.set(tg.isExpanded());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(BUTTONTYPE, 5));
			c.set(tg.getTypeName());
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(HASSUBGROUPS, 1));
			// hassubgroups is always sent as false because this response never nests groups.
			c.set(false);
			thisGroup.add(c);
			c=new Column(new ColumnMetadata(SELECTABLE, 5));
			c.set(tg.isSelectable());
			thisGroup.add(c);
			Iterator iter=tg.getThemes(reverseOrder);
			// Records whether at least one theme passed all checks, which decides after the loop
			// whether the group is emitted.
			boolean groupHasThemes=false;
			while (iter.hasNext()) {
				String themeName=(String)iter.next();
				ProfileTheme theme=p.getThemeByName(themeName);

				if ((includeThemes==null || includeThemes.contains(themeName.toLowerCase())) && isAuthorized(cbPrincipal, theme.getModuleName()) 
						&& theme.hasPermission(CBInfoSessionManager.getCBInfoSession(inputRow))) { 
					groupHasThemes=true;
					PComposite thisTheme=new PComposite(THEME);
					thisGroup.add(thisTheme);
					c=new Column(new ColumnMetadata(NAME, 5));
					c.set(theme.getName());
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(HASLAYERS, 1));
					c.set(theme.hasLayers());
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(DISPLAYNAME, 5));
					c.set(theme.getDisplayName()!=null && !theme.getDisplayName().equals("") ? theme.getDisplayName():theme.getName());
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(SELECTABLE, 1));
					c.set(theme.isSelectable());
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(DOWNLOADABLE, 1));
					c.set(theme.isDownloadable());
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(INITIALSTATE, 5));
					c.set(theme.getInitialState());
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(MINSCALE, 2));
					if (theme.getMinScale()!=-1.0) {
						c.set(theme.getMinScale());
					}
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(MAXSCALE, 2));
					if (theme.getMaxScale()!=-1.0) {
						c.set(theme.getMaxScale());
					}
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(IMG, 5));
					if (theme.getImg()!=null) {
						c.set(theme.getImg());
					}
					thisTheme.add(c);
					/*
					 * Get the first (as set in the theme config doc) editable datasource in
					 * the theme. A theme may contain more than one editable datasource
					 */
					c=new Column(new ColumnMetadata(EDITDATASOURCE, 5));
					String firstEditDsName=theme.getFirstEditableDatasourceName();
					if (firstEditDsName!=null && SFSHandler.sfsTableDatasourceExist(firstEditDsName)) {
						c.set(firstEditDsName);
					}
					thisTheme.add(c);
					c=new Column(new ColumnMetadata(HASPERMISSION, 1));
					// hasSfsPermission receives the session looked up at the start, which may be
					// null when no sessionid was given.
					c.set(theme.hasSfsPermission(ses));
					thisTheme.add(c);
					/*
					 * Get the name of the first (as set in the theme config doc)  datasource in the theme
					 */
					c=new Column(new ColumnMetadata(PRIMARYDATASOURCE, 5));
					String primaryDsName=theme.getPrimaryDatasourceName(); 
					if (primaryDsName!=null) {
						c.set(primaryDsName);
					}
					thisTheme.add(c);
					/*
					 * Tell if the (first) datasource in the theme is spatial or not
					 */
					c=new Column(new ColumnMetadata(ISPRIMARYDATASOURCESPATIAL, 1));
					if (primaryDsName!=null) {
						Datasource ds=GlobalRessources.getInstance().getDatasourceManager().getDatasource(primaryDsName);

						String epTypeName=GlobalRessources.getInstance().getDatasourceManager().getEndpointTypeName(ds.getEndpoint().getName());
						boolean isWms=(epTypeName!=null ? epTypeName.equalsIgnoreCase(WMS):false);

						boolean isSpatial=ds.getCommand("read-spatial")!=null && !isWms;
						c.set(isSpatial);
					}
					thisTheme.add(c);
					/*
					 * add metadata
					 */
					thisTheme.add(theme.getCBInfoMetadataRow());

					ClientLayers clientLayers=theme.getClientLayers();
					if (clientLayers!=null) {
						PComposite thisClientLayers=new PComposite(CLIENTLAYERS);
						thisTheme.add(thisClientLayers);
						
						Iterator<ClientLayer> iters=clientLayers.getIterator();
						while (iters!=null && iters.hasNext()) {
							PComposite thisClientLayer=new PComposite(CLIENTLAYER);
							thisClientLayers.add(thisClientLayer);
							
							ClientLayer clientLayer=iters.next();
							if (clientLayer.getMaxScale()!=null) {
								c=new Column(new ColumnMetadata(MAXSCALE, 2));
								c.set(clientLayer.getMaxScale());
								thisClientLayer.add(c);
							}
							if (clientLayer.getMinScale()!=null) {
								c=new Column(new ColumnMetadata(MINSCALE, 2));
								c.set(clientLayer.getMinScale());
								thisClientLayer.add(c);
							}
							if (clientLayer.getSingleTile()!=null) {
								c=new Column(new ColumnMetadata(SINGLETILE, 1));
								c.set(clientLayer.getSingleTile().booleanValue());
								thisClientLayer.add(c);
							}
							if (clientLayer.getBuffer()!=null) {
				 				c=new Column(new ColumnMetadata(TILEBUFFER, 4));
								c.set(clientLayer.getBuffer().intValue());
								thisClientLayer.add(c);
							}
						
							if (clientLayer.getRatio()!=null) {
								c=new Column(new ColumnMetadata(RATIO, 2));
 								c.set(clientLayer.getRatio().doubleValue());
								thisClientLayer.add(c);
							}
							if (clientLayer.getMaxExtent()!=null) {
								Row r=clientLayer.getMaxExtent().toRow(); 
								r.setName(MAXEXTENT);
								thisClientLayer.add(r);
							}
							if (clientLayer.getFormat()!=null && !clientLayer.getFormat().equals("")) {
								c=new Column(FORMAT, clientLayer.getFormat());
								thisClientLayer.add(c);
							}
							Vector<String> v=clientLayer.getDatasourceNames();
							for (int i=0; v!=null && i<v.size(); i++) {
								String datasourceName=v.get(i);
								
								PComposite thisDatasource=null;
			
								if (inputRow.columnExists(SESSIONID)) {
									thisDatasource=createDatasourcePComposite(datasourceName, inputRow.column(SESSIONID).toString());
								} else {
									thisDatasource=createDatasourcePComposite(datasourceName, null);
								}
								
								thisClientLayer.add(thisDatasource);
							}
							if (clientLayer.getParameters()!=null) {
								thisClientLayer.add(clientLayer.getParameters());
							}
						}
					}

					Vector<Layer> layers=theme.getLayers();
					if (layers!=null) {
						PComposite thisLayers=new PComposite(LAYERS);
						thisTheme.add(thisLayers);

						for (Layer layer : layers) {
							PComposite thisLayer=new PComposite(LAYER);
							thisLayers.add(thisLayer);
							
							if (layer.getName()!=null) {
								c=new Column(new ColumnMetadata(NAME, 5));
								c.set(layer.getName());
								thisLayer.add(c);
							}
							if (layer.getDatasourceName()!=null) {
								c=new Column(new ColumnMetadata(DATASOURCE, 5));
								c.set(layer.getDatasourceName());
								thisLayer.add(c);
							}
							if (layer.getType()!=null) {
								c=new Column(new ColumnMetadata(TYPE, 5));
								c.set(layer.getType());
								thisLayer.add(c);
							}
						}			
					}
					
					/*
					 * Add connection
					 */
					ThemeConnection themeConnection=theme.getThemeConnection();
					// The connection composite carries type and url, plus a parameters row built
					// from the connection's Properties when they exist.
					if (themeConnection!=null) {
						PComposite thisConnection=new PComposite(CONNECTION);
						thisTheme.add(thisConnection);
						
						c=new Column(new ColumnMetadata(TYPE, 5));
						c.set(themeConnection.getType());
						thisConnection.add(c);
						
						c=new Column(new ColumnMetadata(URL, 5));
						c.set(themeConnection.getUrl());
						thisConnection.add(c);
						Properties parameters=themeConnection.getParameters();
						if (parameters!=null) {
							Param paramHolder=new Param(parameters);							
							Row r=paramHolder.toRow();
							r.setName(PARAMETERS);
							thisConnection.add(r);
						}
					}
				}
			}// end while (iter.hasNext()) {
			/*
			 * If the group contains one or more themes the group must be added.
			 * Otherwise this group won't be included in the result set
			 */
			if (groupHasThemes) {
				themesPComp.add(thisGroup);
			}
		}
		
		return themesPComp;
	}


	/**
	 * Always returns a DATASOURCE composite with a name column; connection details are added only
	 * when the datasource is found and its endpoint is a WMSEndpoint. With a sessionId the
	 * session's datasource manager resolves the name, otherwise the global manager does. An
	 * unknown name or a non-WMS endpoint yields a composite holding just the name.
	 */
	private PComposite createDatasourcePComposite(
			String datasourceName, 
			String sessionId
	) throws Exception {

		PComposite pcomp=new PComposite(DATASOURCE);		

		Column c=new Column(new ColumnMetadata(NAME, 5));
		c.set(datasourceName);
		pcomp.add(c);
		
		Datasource ds=null;
		if (sessionId!=null) {
			ds=CBInfoSessionManager.getCBInfoSession(sessionId).getDatasourceManager().getDatasource(datasourceName);
		} else {
			ds=GlobalRessources.getInstance().getDatasourceManager().getDatasource(datasourceName);
		}
		
		if (ds!=null) {
			Endpoint endpoint=ds.getEndpoint();
			
			if (endpoint instanceof WMSEndpoint) {
				// The cast relies on a WMS endpoint being paired with a WMSContext for its
				// datasource.
				WMSContext context=(WMSContext)ds.getContext();
				
				c=new Column(new ColumnMetadata(TYPE, 5));
				c.set(WMS);
				pcomp.add(c);
				
				c=new Column(new ColumnMetadata(SUBTYPE, 5));
				c.set(context.getWmsSubtype());
				pcomp.add(c);
				
				String url=context.buildUrl(null, null);
				c=new Column(new ColumnMetadata(URL, 5));
				c.set(url);
				pcomp.add(c);

				if (context.getLayers()!=null) {
					c=new Column(new ColumnMetadata(LAYERS, 5));
					c.set(context.getLayers());
					pcomp.add(c);
				}

				if (context.getVersion()!=null) {
					c=new Column(new ColumnMetadata(VERSION, 5));
					c.set(context.getVersion());
					pcomp.add(c);
				}

				if (context.getSRS()!=null) {
					c=new Column(new ColumnMetadata(SRS, 5));
					c.set(context.getSRS());
					pcomp.add(c);
				}

				if (context.getFormat()!=null) {
					c=new Column(new ColumnMetadata(FORMAT, 5));
					c.set(context.getFormat());
					pcomp.add(c);
				}

				// transparent is always sent, unlike the layers, version, srs and format columns,
				// which appear only when set.
				c=new Column(new ColumnMetadata(TRANSPARENT, 1));
				c.set(context.isTransparent());
				pcomp.add(c);

				Properties parameters=context.getUrlParameters();
				// The parameters row is added only when the Properties hold at least one name, so
				// an empty set adds nothing.
				if (parameters!=null && parameters.propertyNames().hasMoreElements()) {
					Param paramHolder=new Param(parameters);							
					Row r=paramHolder.toRow();
					r.setName(PARAMETERS);
					pcomp.add(r);
				}
			}
		}

		return pcomp;
	}
	
	/**
	 * Return a list of theme names with their helptext, helpurl and other display values, and the names
	 * of the layers in the theme's config document. Only themes the user is authorized to access are included.
	 * @param   req                   The request including a row with profile attribute
	 * @return  rl                    The RowList containing the themenames and corresponding helptext and helpurl values
	 * @throws Exception
	 * @throws RowstorageSQLException
	 */
	public PCollection getThemeNames(SimpleRequest req) throws Exception, RowstorageSQLException {
		Row inputRow=req.getInput().toRow();

		Profile p=getAndValidateProfile(req.getInput().toRow());

		// TODO: Are we sure this will always be relevant?!
		// TODO Maybe a session should be used in the GET_THEMES request too. But then it becomes much more complicated.
		CBInfoPMPrincipalInterface cbPrincipal=getPrincipal(inputRow);

		ColumnMetadata[] theme_cm=new ColumnMetadata[] {
			new ColumnMetadata(NAME, 5),
			new ColumnMetadata(HELPURL, 5),
			new ColumnMetadata(HELPTEXT, 5),
			new ColumnMetadata(SELECTABLE, 1),
			new ColumnMetadata(GROUP, 5),
			new ColumnMetadata(DISPLAYNAME, 5),
			new ColumnMetadata(BUTTONTYPE, 5),
			new ColumnMetadata(LAYERS, 5),
			
			// *What about resolutions and scales?
		};

		RowMetadata theme_rm=new RowMetadata(THEMENAMES, theme_cm);
		RowList theme_rl=theme_rm.createRowList();

		// Iterates the profile's theme list directly rather than the theme groups; only the module
		// check applies, not the session-based theme permission.
		Iterator themeIterator=p.getThemes();
		while (themeIterator!=null && themeIterator.hasNext()) {
			ProfileTheme theme=(ProfileTheme)themeIterator.next();
			
			// Check that the user is allowed to access this theme
			if (isAuthorized(cbPrincipal, theme.getModuleName())) { 
				String name=theme.getName();
				
				Row r=theme_rl.createRow();
	
				r.column(NAME).set(name);
				r.column(SELECTABLE).set(theme.isSelectable());
				r.column(GROUP).set(theme.getGroup());
				/*
				 * The String value for helpurl and helptext is copied
				 */
				r.column(HELPURL).set(theme.getHelpUrl());
				r.column(HELPTEXT).set(theme.getHelpText());
				r.column(BUTTONTYPE).set(theme.getButtonType());
				String displayName=theme.getDisplayName();
				if (displayName!=null && !displayName.equals("")) {
					r.column(DISPLAYNAME).set(displayName);
				} else {
					r.column(DISPLAYNAME).set(name);
				}

				// space separated names of all layers in the theme's config document
				NodeList nodeList=XMLTools2.getNodeList(theme.getConfigDoc() , "//layer");
				StringBuilder layerNames=new StringBuilder();
				
				for (int i=0; nodeList!=null && i<nodeList.getLength(); i++) {
					Node n=nodeList.item(i);
					if (n!=null) {
						String layerName=XMLTools2.getAttribute(n, NAME);
						if (layerName!=null) {
							layerNames.append(layerName);
							layerNames.append(" ");
						}
					}
				}

				r.column(LAYERS).set(layerNames.toString());
			}				
		}

		return theme_rl;
	}

	/**	
	 * Returns the tools of the profile that the user is authorized to access, together with
	 * the requires of these tools. The requires are merged (keeping the highest priority)
	 * and sorted.
	 * @param    req               The request including a row with profile attribute
	 * @return  results            A PComposite with the requires and the tools
	 * @throws Exception
	 * @throws RowstorageSQLException
	 */
	public PCollection getTools(SimpleRequest req) throws Exception, RowstorageSQLException {
		Row inputRow=req.getInput().toRow();

		Profile p=getAndValidateProfile(inputRow);

		// TODO: Are we sure this will always be relevant?!
		// TODO Maybe a session should be used in the GET_THEMES request too. But then it becomes much more complicated.
		CBInfoPMPrincipalInterface cbPrincipal=getPrincipal(inputRow);

		ColumnMetadata[] toolsCm=new ColumnMetadata[] {
			new ColumnMetadata(NAME, 5),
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
			new ColumnMetadata(PARAMETERS, 5),
		};
		RowMetadata toolsRm=new RowMetadata(TOOLS, toolsCm);
		// Composing the profile's tool metadata layout onto the fixed columns lets each tool's
		// metadata row be copied in by column name below.
		toolsRm=RowMetadata.compose(toolsRm, p.getToolsCBInfoMetadataRM());
		RowList toolsRl=new RowList(toolsRm);
		Vector requires=new Vector();

		Iterator iter=p.getTools();
		while (iter.hasNext()) {
			Tool tool=(Tool)iter.next();
			
			// Check that the user is allowed to access this tool
			if (isAuthorized(cbPrincipal, tool.getModuleName())) {
				Row or=toolsRl.getMetadata().createRow(TOOL);
				
				/*
				 * Add all columns
				 */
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
	
				if (tool.getCBInfoMetadataRow()!=null) {
					or.copyValuesByColumnNames(tool.getCBInfoMetadataRow());
				}
				// The row returned by addMetadata replaces or, and that returned row is the one
				// added to the list.
				or=tool.addMetadata(or);
				
				toolsRl.add(or);
				
				/*
				 * Merge the tool's requires into the common list, keeping the highest priority
				 */
				for (int i=0; i<tool.getRequiresCount(); i++) {
					int j=0;
					// This linear search ends with j equal to the list size when no equal entry
					// exists, which the test below uses to tell a new entry from a duplicate.
					for (; j<requires.size() && !tool.getToolRequires(i).equals((ToolRequires)requires.get(j)); j++);
					
					if (j>=requires.size()) {
						requires.add(tool.getToolRequires(i));
					} else {
						if (tool.getRequirePriority(i)>((ToolRequires)requires.get(j)).getPriority()) {
							((ToolRequires)requires.get(j)).setPriority(tool.getRequirePriority(i));
						}
					}

				}
			}
		}
		
		ColumnMetadata[] requiresCm=new ColumnMetadata[] {
			new ColumnMetadata(TYPE, 5),
			new ColumnMetadata(NAME, 5),
		};
		
		RowMetadata requiresRm=new RowMetadata(REQUIRES, requiresCm);
		RowList requiresRl=new RowList(requiresRm);

		if (requires.size()>0) {
			// The comparator is taken from the first entry, so the size check is needed to avoid
			// get(0) on an empty list.
			Collections.sort(requires, ((ToolRequires)requires.get(0)).getComparator());
		}
		/*
		 * Add the requires information to the resultset
		 */
		for (int i=0; i<requires.size(); i++) {
			Row or=requiresRl.getMetadata().createRow(REQUIRE);
			or.column(TYPE).set(((ToolRequires)requires.get(i)).getType());
			or.column(NAME).set(((ToolRequires)requires.get(i)).getName());
			requiresRl.add(or);
		}
		
		PComposite pcomp=new PComposite(TOOLS_AND_REQUIRES);
		
		// The requires list is added before the tools list, so clients read them in that order.
		pcomp.add(requiresRl);
		pcomp.add(toolsRl);
		
		return pcomp;
	}
	
	/**
	 * Return true if there is no principal (permissions not enabled), if no module name is given,
	 * or if the principal has the permission "module.&lt;moduleName&gt;".
	 * Return false otherwise.
	 * @param    cbPrincipal                        The principal of the session, or null
	 * @param    moduleName	                        The module name to check, or null
	 * @return                   true if access is granted
	 */
	private boolean isAuthorized(CBInfoPMPrincipalInterface cbPrincipal, String moduleName) {
		
		// For example, a module name of print checks the permission module.print, while a null
		// principal or a null module name grants access without any check.
		return cbPrincipal==null || (moduleName==null || (cbPrincipal!=null && cbPrincipal.hasPermission("module."+moduleName)));
	}
	
	/**
	 * Retrieve from the profile the map's SRS, resolutions, default extent, and max extent. Also, get the
	 * overviewmap's SRS, the overview map's datasource, the overview map's resolutions, and the overview map's width 
	 * and height.
	 * @param    req          The request including a row with profile attribute
	 * @return  result	      PComposite containing those nodes listed above, or null if the profile has no client info
	 * @throws Exception
	 */
	public PCollection getClientInfo(SimpleRequest req) throws Exception {
		Row inputRow=req.getInput().toRow();
		

		Profile p=getAndValidateProfile(inputRow);
		
		// Retrieve the client info
		ClientInfo clientInfo=p.getClientInfo();
		PComposite result=null;

		if (clientInfo!=null) {
			result=new PComposite(CLIENT);
			
			// Map and overview map are independent: each child composite appears only when
			// configured, and each setting inside it only when non-null; a profile without client
			// info returns null instead of an empty composite.
			if (clientInfo.getMap()!=null) {
				ClientMap map=clientInfo.getMap();
				PComposite mapPComp=new PComposite(MAP);
				result.add(mapPComp);
				if (map.getSrs()!=null) {
					mapPComp.add(new Column(SRS, map.getSrs()));
				}
				if (map.getResolutions()!=null) {
					mapPComp.add(new Column(RESOLUTIONS, map.getResolutions()));
				}
				if (map.getDefaultExtent()!=null) {
					Row r=map.getDefaultExtent().toRow();
					r.setName(DEFAULTEXTENT);
					mapPComp.add(r);
				}
				if (map.getMaxExtent()!=null) {
					Row r=map.getMaxExtent().toRow(); 
					r.setName(MAXEXTENT);
					mapPComp.add(r);
				}
				
			} 
			if (clientInfo.getOverviewMap()!=null) {
				ClientOverviewMap overviewMap=clientInfo.getOverviewMap();
				PComposite ovmPComp=new PComposite(OVERVIEWMAP);
				result.add(ovmPComp);
				if (overviewMap.getSrs()!=null) {
					ovmPComp.add(new Column(SRS, overviewMap.getSrs()));
				}
				if (overviewMap.getDatasourceName()!=null) {
					// The overview datasource always resolves through the global datasource
					// manager because no session id is passed.
					PComposite dsComp=createDatasourcePComposite(overviewMap.getDatasourceName(), null);
					ovmPComp.add(dsComp);
				}
				if (overviewMap.getResolutions()!=null) {
					ovmPComp.add(new Column(RESOLUTIONS, overviewMap.getResolutions()));
				}
				// Width and height are always sent, turned into text by string concatenation, so a
				// width of 200 becomes the text 200.
				ovmPComp.add(new Column(WIDTH, ""+overviewMap.getWidth()));
				ovmPComp.add(new Column(HEIGHT, ""+overviewMap.getHeight()));
		
			}
		}

		return result;
	}
	
	/**
	 * Convenience method to call the getSpatialQueries routine in the Profile class.
	 * @param    req               
	 * @return                 The reference to a list of custom spatial query definitions.
	 * @throws Exception
	 * @throws RowstorageSQLException
	 */
	public PCollection getSpatialQueries(SimpleRequest req) throws Exception, RowstorageSQLException {
		
		// No module or session check is applied; the spatial query list is returned as the Profile
		// provides it.
		Profile p=getAndValidateProfile(req.getInput().toRow());

		return p.getSpatialQueries();
	}
	
	/**
	 * Convenience method to quickly return definitions made in the profile xml file.
	 * NOTE: The return format is very simple: profile, xpath and the value.
	 * @param    req               A request containing the nesseary parameters
	 * @return 
	 * @throws Exception
	 * @throws RowstorageSQLException
	 */
	public PCollection getNodeValue(SimpleRequest req) throws Exception, RowstorageSQLException {
		CBInfoParam param=GlobalRessources.getInstance().getCBInfoParam();

		/*
		 * Check request parameters
		 */
		String profileName=null;
		Row inputRow=req.getInput().toRow();
		// The profile column is checked before xpath, so a request missing both reports the
		// missing profile.
		if (inputRow==null || !inputRow.getMetadata().columnExist(PROFILE)) {
			throw new Exception("'profile' parameter is missing");
		} else if (inputRow!=null && inputRow.getMetadata().columnExist(XPATH)) {

			profileName=inputRow.column(PROFILE).toString();
			String xpath=inputRow.column(XPATH).toString();

			// The profile file is the profile name plus .xml in the profile directory, and
			// resolving an empty file name gives the directory the file is checked against.
			String profileFilename=FileNames.getAbsProfileFilename(param, profileName+".xml");
			String profileDirname=FileNames.getAbsProfileFilename(param, "");

			// read the XML
			DocumentCache docCache=GlobalRessources.getInstance().getDocumentCache();

			// Canonical paths are compared so that a name such as ../other cannot select an XML
			// file outside the profile directory; such a name gets the same does-not-exist message
			// as an unknown profile.
			if (!isInsideDir(new File(profileDirname), new File(profileFilename))) {
				throw new Exception("Profile '"+profileName+"' does not exist");
			}

			if (!new File(profileFilename).exists()) {
				throw new Exception("Profile '"+profileFilename+"' does not exist");
			}
			
			Document doc=docCache.getDocument(profileFilename);
			if (doc==null) {
				throw new Exception("Can't read '"+profileFilename+"'");
			}
			// The value found for the XPath is echoed with the profile name and xpath in a
			// three-column row named profile.get-nodevalue.
			String nodeValue=XMLTools2.getNodeValue(doc, xpath);
			String name=PROFILE+".get-"+NODEVALUE;
			RowMetadata rm=new RowMetadata(name, 3);

			rm.set(0, new ColumnMetadata(PROFILE, 5));
			rm.set(1, new ColumnMetadata(XPATH, 5));
			rm.set(2, new ColumnMetadata(NODEVALUE, 5));

			Row r=rm.createRow(name);
			r.column(PROFILE).set(profileName);
			r.column(XPATH).set(xpath);
			r.column(NODEVALUE).set(nodeValue);
			
			return r;
		} else {
			throw new Exception("'xpath' parameter is missing");
		}
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath=dir.getCanonicalPath();
		String filePath=file.getCanonicalPath();
		// A separator is appended before the prefix test, so a sibling such as
		// /data/profiles2/x.xml does not match /data/profiles. Both paths are canonicalized first,
		// which resolves .. segments.
		String prefix=dirPath.endsWith(File.separator) ? dirPath:dirPath+File.separator;
		return filePath.startsWith(prefix);
	}

	/**
	 * Shared check used by most operations: it requires a profile column whose text is neither
	 * null nor the word null in any case, then asks the global ProfileManager. An unknown name
	 * raises a does-not-exist error, so callers always receive a non-null Profile.
	 */
	private Profile getAndValidateProfile(Row inputRow) throws Exception {

		String profileName=null;
		if (!inputRow.getMetadata().columnExist(PROFILE)) {
			throw new Exception("'profile' parameter is missing");
		} else {
			profileName=inputRow.column(PROFILE).toString();

			if (profileName==null || profileName.equalsIgnoreCase(NULL)) {
				throw new Exception("'profile' parameter is missing");
			}

			ProfileManager pm=GlobalRessources.getInstance().getProfileManager();
			Profile p=pm.getProfile(profileName);
			if (p==null) {
				throw new Exception("Profile '"+profileName+"' does not exist");
			}
			
			return p;
		}
	}
}
