/*
 * Declares the configuration parameter names of the map application and registers a default value
 * for each with the parameter store inherited from JDAFParam. The constructor runs init(), which
 * adds these defaults, then calls super.init() and finally overrides several jdaf.* defaults. Many
 * defaults are text built by var() around another parameter's name. Directory, URL and executable
 * settings therefore form chains that start at a few root parameters such as the web root, the
 * site directory and the MapServer directory. Values read from XML files or W3C nodes are written
 * into the same store, and one shared instance is reached through the static accessors.
 */
package com.vellatra.cbinfo.global;

import com.vellatra.cbinfo.servlet.CBInfoServlet;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.JDAFParam;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("unused")
public class CBInfoParam extends JDAFParam {

	// **** STATIC VALUES
	public static final String CBINFO_COPYRIGHT = "cbinfo.copyright";

	public static final String CBINFO_COPYRIGHTYEAR = "cbinfo.copyrightyear";

	private static final String WMS = "wms";

	/**
	 * Folder name for the transient WMS cache. It is also passed as the default legend cache type,
	 * so that default reads "transient", the same text the theme WMS caching default spells out
	 * literally.
	 */
	private static final String TRANSIENT = "transient";

	/**
	 * Folder name appended below the WEB-INF directory to form the default WMS cache directory,
	 * which then holds the transient and persistent subfolders.
	 */
	private static final String WMSCACHE_DIR = "wmscache";

	/**
	 * Folder name placed under the temp directory, not under WEB-INF directly, for the default
	 * legend cache directory.
	 */
	private static final String LEGEND_DIR = "legend";

	/**
	 * Used both as the default locale and as the fallback locale. Unless either is configured, the
	 * standard, custom and fallback text names all end in text_en_GB.
	 */
	private static final String DEFAULT_LOCALE = "en_GB";

	/**
	 * Text forms of booleans handed to addLocalName as defaults. Some later calls pass the
	 * literals "true" or "false" instead, which store the same text.
	 */
	private static final String TRUE = "true";

	private static final String FALSE = "false";

	/**
	 * Element and attribute names read by loadFromW3CNode: each child element named param supplies
	 * its name attribute as the key.
	 */
	private static final String NAME = "name";

	private static final String PARAM = "param";

	/**
	 * Path separator held as a char. In init() each use comes after a String operand, so Java
	 * appends it as the character '/' rather than adding its numeric code. An expression that
	 * started with two chars would be added as ints instead.
	 */
	public static final char FS = '/';

	/**
	 * Path segment of the default servlet URL, and the first segment of the default legend URL
	 * template.
	 */
	private static final String KORT = "cbkort";

	/**
	 * Last segment of the default session servlet URL, appended to the base URL with a literal
	 * slash.
	 */
	private static final String SESSION = "session";

	/**
	 * Folder names below WEB-INF or below the config directory. init() joins each to its parent's
	 * bracketed name with FS to build the default directory parameters.
	 */
	private static final String CONFIG_DIR = "config";

	private static final String LOG_DIR = "log";

	/**
	 * Used in three places: under WEB-INF for the temp directory, directly under the web root for
	 * the image path, and as the last segment of the tmp URL.
	 */
	private static final String TMP_DIR = "tmp";

	private static final String DATA_DIR = "data";

	private static final String JS_DIR = "js";

	private static final String IMAGES_DIR = "images";

	private static final String THEMES_DIR = "themes";

	private static final String TOOLS_DIR = "tools";

	private static final String XSL_DIR = "xsl";

	private static final String QUERIES_DIR = "queries";

	private static final String PROFILES_DIR = "profiles";

	private static final String PRESENTATIONS_DIR = "presentations";

	private static final String CSS_DIR = "css";

	/**
	 * Shape file folder, placed under the data directory rather than directly under WEB-INF.
	 */
	private static final String SHP_DIR = "shp";

	/**
	 * Sits between the web root and the server-side directories. The log, temp, data, resources,
	 * config and WMS cache defaults all hang below it.
	 */
	private static final String WEBINF_DIR = "WEB-INF";

	private static final String MISC_DIR = "misc";

	private static final String MODULES_DIR = "modules";

	private static final String DATASOURCES_DIR = "datasources";

	private static final String PAGES_DIR = "pages";

	private static final String RESOURCES_DIR = "resources";

	private static final String LANG_DIR = "lang";

	/**
	 * File names placed into the temp and log directories respectively to give the default
	 * MapServer template and log paths.
	 */
	private static final String MAPSERVER_TEMPLATE = "mapserver.html";

	private static final String MAPSERVER_LOG = "mapserver.log";

	/**
	 * Default for the session autodelete frequency. It is turned into text with "" + so the stored
	 * default is "121".
	 */
	private static final long AUTODELETE_FREQ = 121;

	/**
	 * Default for the session autodelete maximum, stored as "1000". The temp autodelete maximum
	 * gets a separate literal "1000" of its own.
	 */
	private static final long AUTODELETE_MAX = 1000;

	/**
	 * Default row limit for downloads, converted with Long.toString to the text "10000".
	 */
	private static final long DOWNLOAD_MAXROWS = 10000;

	/**
	 * Version keys. The two cbkort ones start as empty text, the cbinfo version comes from
	 * CBInfoConst, and the spatialmap one is registered without a default but is embedded in the
	 * default WMS title.
	 */
	public static final String CBKORT_VERSION = "cbkort.version";

	public static final String CBKORT_BUILDVERSION = "cbkort.buildversion";

	public static final String CBINFO_VERSION = "cbinfo.version";

	public static final String SPATIALMAP_VERSION = "spatialmap.version";

	/**
	 * Output switches with text defaults: always-composite "true", use-request-name "false", and
	 * an empty null-value text.
	 */
	public static final String CBINFO_OUTPUT_ALLWAYSPCOMPOSITE = "cbinfo.output.allwayspcomposite";

	public static final String CBINFO_OUTPUT_USEREQUESTNAME = "cbinfo.output.userequestname";

	public static final String CBINFO_OUTPUT_NULLVALUE = "cbinfo.output.nullvalue";

	public static final String CBINFO_TITLE = "cbinfo.title";

	// Web application name
	public static final String CBINFO_WEBAPP_NAME = "cbinfo.webapp.name";

	/**
	 * Registered through the one-argument addLocalName, which passes no default value, as are the
	 * web root, site URL, webapp name and several other keys.
	 */
	public static final String CBINFO_HOME = "cbinfo.home";

	/**
	 * Root of the admin path chain. The site logs, Permission Manager, SFS, SSM, site log and
	 * installation defaults are all written relative to the bracketed name of this key.
	 */
	public static final String CBINFO_SITE_DIR = "cbinfo.site.dir";

	public static final String CBINFO_SITE_LOGS_DIR = "cbinfo.site.logs.dir";

	/**
	 * Root of the server-side directory chain. Its bracketed name starts the WEB-INF and image
	 * path defaults, and every directory under WEB-INF is written relative to those.
	 */
	public static final String CBINFO_WWWROOT_DIR = "cbinfo.wwwroot.dir";

	public static final String CBINFO_WEBINF_DIR = "cbinfo.webinf.dir";

	public static final String CBINFO_DATA_DIR = "cbinfo.data.dir";

	public static final String CBINFO_SHAPE_DIR = "cbinfo.shape.dir";

	public static final String CBINFO_RESOURCES_DIR = "cbinfo.resources.dir";

	/**
	 * Parent of the profiles, themes, tools, queries, xsl, presentations, misc, modules,
	 * datasources, pages and lang directory defaults, and of the default cbinfo.xml path.
	 */
	public static final String CBINFO_CONFIG_DIR = "cbinfo.config.dir";

	public static final String CBINFO_EMBED_DIR = "cbinfo.embed.dir";

	/**
	 * Its default is the themes directory itself, not a subfolder of it.
	 */
	public static final String CBINFO_LAYERS_DIR = "cbinfo.layers.dir";

	public static final String CBINFO_PROFILES_DIR = "cbinfo.profiles.dir";

	public static final String CBINFO_THEMES_DIR = "cbinfo.themes.dir";

	public static final String CBINFO_TOOLS_DIR = "cbinfo.tools.dir";

	public static final String CBINFO_QUERIES_DIR = "cbinfo.queries.dir";

	public static final String CBINFO_XSL_DIR = "cbinfo.xsl.dir";

	public static final String CBINFO_PRESENTATIONS_DIR = "cbinfo.presentations.dir";

	public static final String CBINFO_MISC_DIR = "cbinfo.misc.dir";

	public static final String CBINFO_MODULES_DIR = "cbinfo.modules.dir";

	public static final String CBINFO_MODULES_AUTODEPLOY = "cbinfo.modules.autodeploy";

	public static final String CBINFO_DATASOURCES_DIR = "cbinfo.datasources.dir";

	public static final String CBINFO_PAGES_DIR = "cbinfo.pages.dir";

	public static final String CBINFO_LANG_DIR = "cbinfo.lang.dir";

	/**
	 * Each of the three XSL keys defaults to a file in the standard subfolder of the XSL
	 * directory: map.xsl, map-change.xsl and queryresult.xsl.
	 */
	public static final String CBINFO_XSL_MAP = "cbinfo.xsl.map";

	public static final String CBINFO_XSL_MAPCHANGE = "cbinfo.xsl.mapchange";

	public static final String CBINFO_XSL_QUERYRESULT = "cbinfo.xsl.queryresult";

	public static final String CBINFO_LOG_DIR = "cbinfo.log.dir";

	public static final String CBINFO_TEMP_DIR = "cbinfo.temp.dir";

	/**
	 * Temp directory cleanup keys. They default to enabled, frequency "300", maximum "1000" and a
	 * file name filter regex.
	 */
	public static final String CBINFO_TEMP_AUTODELETE = "cbinfo.temp.autodelete";

	public static final String CBINFO_TEMP_AUTODELETE_FREQ = "cbinfo.temp.autodelete.freq";

	public static final String CBINFO_TEMP_AUTODELETE_AGE = "cbinfo.temp.autodelete.age";

	public static final String CBINFO_TEMP_AUTODELETE_MAX = "cbinfo.temp.autodelete.max";

	public static final String CBINFO_TEMP_AUTODELETE_FILTER = "cbinfo.temp.autodelete.filter";

	public static final String CBINFO_XSL_TRANSFORM_MEMORY_TRESHOLD = "cbinfo.xsl.transform.memory.threshold";

	/**
	 * Image path keys. The directory lies directly under the web root, and its cleanup defaults
	 * are separate from the temp directory ones.
	 */
	public static final String CBINFO_IMAGEPATH_DIR = "cbinfo.imagepath.dir";

	public static final String CBINFO_IMAGEPATH_AUTODELETE = "cbinfo.imagepath.autodelete";

	public static final String CBINFO_IMAGEPATH_AUTODELETE_FREQ = "cbinfo.imagepath.autodelete.freq";

	public static final String CBINFO_IMAGEPATH_AUTODELETE_AGE = "cbinfo.imagepath.autodelete.age";

	public static final String CBINFO_IMAGEPATH_AUTODELETE_MAX = "cbinfo.imagepath.autodelete.max";

	public static final String CBINFO_IMAGEPATH_AUTODELETE_FILTER = "cbinfo.imagepath.autodelete.filter";

	/**
	 * File watch keys. All four default to empty text.
	 */
	public static final String CBINFO_FILEWATCH_LOGFILE = "cbinfo.filewatch.logfile";

	public static final String CBINFO_FILEWATCH_FILENAME_REGEX = "cbinfo.filewatch.filename.regex";

	public static final String CBINFO_FILEWATCH_TEXTBEFORE_REGEX = "cbinfo.filewatch.textbefore.regex";

	public static final String CBINFO_FILEWATCH_TEXTAFTER_REGEX = "cbinfo.filewatch.textafter.regex";

	/**
	 * This key and the servlet config key both default to the same cbinfo.xml path in the config
	 * directory.
	 */
	public static final String CBINFO_CONFIG = "cbinfo.config";

	public static final String CBINFO_SERVLET_CONFIG = "cbinfo.servlet.config";

	public static final String CBINFO_HANDLER_CONFIG = "cbinfo.handler.config";

	public static final String CBINFO_PAGES = "cbinfo.pages";

	public static final String CBINFO_DATASOURCES = "cbinfo.datasources";

	public static final String CBINFO_PRINTFORMATS = "cbinfo.printformats";

	public static final String CBINFO_SERVICES = "cbinfo.services";

	public static final String CBINFO_MODULES = "cbinfo.modules";

	public static final String CBINFO_FUNCTIONS = "cbinfo.functions";

	public static final String CBINFO_APPLICATIONS = "cbinfo.applications";

	public static final String CBINFO_SCALEBARS = "cbinfo.scalebars";

	public static final String CBINFO_DATABASES = "cbinfo.databases";

	public static final String CBINFO_PROFILES = "cbinfo.profiles";

	public static final String CBINFO_PROFILE_BUILDMAPFILE = "cbinfo.profile.buildmapfile";

	/**
	 * MapServer base and binary directories. Both default to empty text, and the executable, GDAL,
	 * plugin and projection defaults are built on the bracketed name of the binary directory.
	 */
	public static final String CBINFO_MAPSERVER_BASE_DIR = "cbinfo.mapserver.base.dir";

	public static final String CBINFO_MAPSERVER_DIR = "cbinfo.mapserver.dir";

	public static final String CBINFO_MAPSERVER_EXE = "cbinfo.mapserver.exe";

	public static final String CBINFO_MAPSERVER_LOG = "cbinfo.mapserver.log";

	public static final String CBINFO_MAPSERVER_TEMPLATE = "cbinfo.mapserver.template";

	public static final String CBINFO_MAPSERVER_PROJLIB_DIR = "cbinfo.mapserver.projlib.dir";

	public static final String CBINFO_MAPSERVER_PROJLIB = "cbinfo.mapserver.projlib";

	/**
	 * The EPSG default is empty text. The map SRS and data SRS defaults refer to it by name, and
	 * the WMS SRS refers to the map SRS, giving the chain WMS SRS to map SRS to EPSG.
	 */
	public static final String CBINFO_MAPSERVER_EPSG = "cbinfo.mapserver.epsg";

	public static final String CBINFO_MAPSERVER_MAX_RENDER_TIME = "cbinfo.mapserver.maxrendertime";

	public static final String CBINFO_MAPSERVER_MAPFILE_ENCODING = "cbinfo.mapserver.mapfile.encoding";

	public static final String CBINFO_MAPSERVER_VERSION = "cbinfo.mapserver.version";

	public static final String CBINFO_MAPSERVER_ARCSDE_PLUGIN = "cbinfo.mapserver.arcsde.plugin";

	public static final String CBINFO_MAPSERVER_MSSQL_PLUGIN = "cbinfo.mapserver.mssql.plugin";

	public static final String CBINFO_MAPSERVER_MSSQL_CONNECTIONTYPE = "cbinfo.mapserver.mssql.connectiontype";

	public static final String CBINFO_MAPSERVER_ORACLE_PLUGIN = "cbinfo.mapserver.oracle.plugin";

	public static final String CBINFO_MAPSERVER_POSTGIS_PLUGIN = "cbinfo.mapserver.postgis.plugin";

	public static final String CBINFO_MAPSERVER_DEBUG_LEVEL = "cbinfo.mapserver.debug.level";

	public static final String CBINFO_MAPSERVER_LAYER_DEBUG_LEVEL = "cbinfo.mapserver.layer.debug.level";

	// Prefix that is appended to the mapfile before run
	public static final String CBINFO_MAPSERVER_DEBUG_FILEPREFIX = "cbinfo.mapserver.debug.fileprefix";

	public static final String CBINFO_MAPSERVER_ENV = "cbinfo.mapserver.env";

	public static final String CBINFO_MAPSERVER_USERESOLUTION = "cbinfo.mapserver.useresolution";

	public static final String CBINFO_DATA_SRS = "cbinfo.data.srs";

	public static final String CBINFO_OGR2OGR_EXE = "cbinfo.ogr2ogr.exe";

	public static final String CBINFO_OGR2OGR_GDAL_DIR = "cbinfo.ogr2ogr.gdal.dir";

	public static final String CBINFO_OGR2OGR_GDALPLUGINS_DIR = "cbinfo.ogr2ogr.gdalplugins.dir";

	public static final String CBINFO_OGR2OGR_ENV = "cbinfo.ogr2ogr.env";

	public static final String CBINFO_SHPTREE_EXE = "cbinfo.shptree.exe";

	public static final String CBINFO_SPATIALQUERY_RESULTFORMAT = "cbinfo.spatialquery.resultformat";

	public static final String CBINFO_SPATIALQUERY_PARTIALSAVE = "cbinfo.spatialquery.partialsave";

	public static final String CBINFO_SPATIALQUERY_VALIDATESELECTOR = "cbinfo.spatialquery.validateselector";

	public static final String CBINFO_SPATIALQUERY_VALIDATETARGET = "cbinfo.spatialquery.validatetarget";

	/**
	 * World coordinate bounds. They default to -99999999 and 99999999 on both axes, stored as
	 * text.
	 */
	public static final String CBINFO_MAP_MIN_X_WC = "cbinfo.map.minx.wc";

	public static final String CBINFO_MAP_MAX_X_WC = "cbinfo.map.maxx.wc";

	public static final String CBINFO_MAP_MIN_Y_WC = "cbinfo.map.miny.wc";

	public static final String CBINFO_MAP_MAX_Y_WC = "cbinfo.map.maxy.wc";

	public static final String CBINFO_MAP_COORDINATEPRECISION = "cbinfo.map.coordinateprecision";

	public static final String CBINFO_MAP_DISPLAYBUFFER = "cbinfo.map.displaybuffer";

	public static final String CBINFO_MAP_SRS = "cbinfo.map.srs";

	public static final String CBINFO_MAP_BUILDLAYER = "cbinfo.map.buildlayer";

	public static final String CBINFO_MAP_MAXEXTENT = "cbinfo.map.maxextent";

	/**
	 * Resolution list default. It holds twelve values, each double the one before, from 0.8 up to
	 * 1638.4 (0.8 × 2^11).
	 */
	public static final String CBINFO_MAP_RESOLUTIONS = "cbinfo.map.resolutions";

	public static final String CBINFO_MAP_RELOADATTEMPTS = "cbinfo.map.reloadattempts";

	public static final String CBINFO_SYMBOLSET = "cbinfo.symbolset";

	public static final String CBINFO_FONTSET = "cbinfo.fontset";

	public static final String CBINFO_THEME_ALLOWUNDERSCORE = "cbinfo.theme.allowunderscore";

	public static final String CBINFO_THEME_USEDEFAULTLAYERNAMES = "cbinfo.theme.usedefaultlayernames";

	public static final String CBINFO_THEME_WMSCACHING = "cbinfo.theme.wmscaching";

	public static final String CBINFO_THEME_SINGLETILE_MAXSCALE = "cbinfo.theme.singletile.maxscale";

	public static final String CBINFO_THEME_CLIENTLAYER_FORMAT = "cbinfo.theme.clientlayer.format";

	public static final String CBINFO_THEMEGROUP_SELECTABLE = "cbinfo.themegroup.selectable";

	public static final String CBINFO_GEOMETRY_CATCHERRORS = "cbinfo.geometry.catcherrors";

	public static final String CBINFO_TRANSFORMER_EXE = "cbinfo.transformer.exe";

	public static final String CBINFO_SERVLET_CONFIG_LASTMODIFIED = "cbinfo.servlet.config.lastmodified";

	public static final String CBINFO_SERVLET_LOG_ERROREXCLUSIONFILTER = "cbinfo.servlet.log.errorexclusionfilter";

	public static final String CBINFO_LOCALE = "cbinfo.locale";

	public static final String CBINFO_LOCALE_FALLBACK = "cbinfo.locale.fallback";

	public static final String CBINFO_LANG_STANDARDTEXT = "cbinfo.lang.standardtext";

	public static final String CBINFO_LANG_CUSTOMTEXT = "cbinfo.lang.customtext";

	public static final String CBINFO_LANG_STANDARDTEXT_FALLBACK = "cbinfo.lang.standardtext.fallback";

	public static final String CBINFO_LANG_CUSTOMTEXT_FALLBACK = "cbinfo.lang.customtext.fallback";

	/**
	 * Session keys. The defaults are: id checking "true", id parameter name "sessionid", at most
	 * "5000" sessions, autocreate "true", and autodelete enabled with age "3600" measured by
	 * "lastused".
	 */
	public static final String CBINFO_SES_CHECKID = "cbinfo.ses.checkid";

	public static final String CBINFO_SES_IDPARAM = "cbinfo.ses.idparam";

	public static final String CBINFO_SES_MAXSESSION = "cbinfo.ses.maxsession";

	public static final String CBINFO_SES_AUTOCREATE = "cbinfo.ses.autocreate";

	public static final String CBINFO_SES_AUTODELETE = "cbinfo.ses.autodelete";

	public static final String CBINFO_SES_AUTODELETE_FREQ = "cbinfo.ses.autodelete.freq";

	public static final String CBINFO_SES_AUTODELETE_AGE = "cbinfo.ses.autodelete.age";

	public static final String CBINFO_SES_AUTODELETE_AGETYPE = "cbinfo.ses.autodelete.agetype";

	public static final String CBINFO_SES_AUTODELETE_MAX = "cbinfo.ses.autodelete.max";

	public static final String CBINFO_SES_AUTODELETE_REMOVEFILES = "cbinfo.ses.autodelete.removefiles";

	public static final String CBINFO_SES_URLPARAMETERS_PERSISTENT = "cbinfo.ses.urlparameters.persistent";

	public static final String CBINFO_SES_URLPARAMETERS_PERSISTENTFILTER = "cbinfo.ses.urlparameters.persistentfilter";

	public static final String CBINFO_SES_EXPORT_SESSIONDATA = "cbinfo.ses.export.sessiondata";

	public static final String CBINFO_SES_EXPORT_SESSIONDATA_THRESHOLD = "cbinfo.ses.export.sessiondata.threshold";

	public static final String CBINFO_DB_USEBINDEXPR = "cbinfo.db.usebindexpr";

	public static final String CBINFO_DB_DEBUG = "cbinfo.db.debug";

	public static final String CBINFO_WFS_DEBUG = "cbinfo.wfs.debug";

	public static final String CBINFO_WS_DEBUG = "cbinfo.ws.debug";

	public static final String CBINFO_WS_TIMEOUT = "cbinfo.ws.timeout";

	/**
	 * Data source log keys. The defaults name the datasourcelog data source, the write command,
	 * condition "true", log point "after", and a template in the misc standard folder.
	 */
	public static final String CBINFO_DSLOG_LOGDATASOURCE = "cbinfo.dslog.logdatasource";

	public static final String CBINFO_DSLOG_LOGCOMMAND = "cbinfo.dslog.logcommand";

	public static final String CBINFO_DSLOG_CONDITION = "cbinfo.dslog.condition";

	public static final String CBINFO_DSLOG_LOGPOINT = "cbinfo.dslog.logpoint";

	public static final String CBINFO_DSLOG_TEMPLATE = "cbinfo.dslog.template";

	public static final String CBINFO_OBSERVERS = "cbinfo.observers";

	public static final String CBINFO_WMS_MAPSERVER_EXE = "cbinfo.wms.mapserver.exe";

	/**
	 * The WMS password defaults to empty text, and init() marks it hidden together with the IP
	 * address regex.
	 */
	public static final String CBINFO_WMS_PASSWORD = "cbinfo.wms.password";

	public static final String CBINFO_WMS_PASSWORDPARAM = "cbinfo.wms.passwordparam";

	public static final String CBINFO_WMS_SERVICEPARAM = "cbinfo.wms.serviceparam";

	public static final String CBINFO_WMS_IPADDR_REGEX = "cbinfo.wms.ipaddr.regex";

	public static final String CBINFO_WMS_CONTENTTYPE = "cbinfo.wms.contenttype";

	public static final String CBINFO_WMS_IGNORESRS = "cbinfo.wms.ignoresrs";

	public static final String CBINFO_WMS_SERVICENAMEREQUIRED = "cbinfo.wms.servicenamerequired";

	/**
	 * Default "102400", which is 100 × 1024.
	 */
	public static final String CBINFO_WMS_OUTPUTBUFFERSIZE = "cbinfo.wms.outputbuffersize";

	public static final String CBINFO_WMS_SESSIONREQUIRED = "cbinfo.wms.sessionrequired";

	public static final String CBINFO_WMS_SHOWCOPYRIGHTTEXT = "cbinfo.wms.showcopyrighttext";

	public static final String CBINFO_WMS_SHOWDYNAMICLAYERS = "cbinfo.wms.showdynamiclayers";

	public static final String CBINFO_WMS_PUBLISHPROFILES = "cbinfo.wms.publishprofiles";

	public static final String CBINFO_WMS_PROFILES_SESSIONREQUIRED = "cbinfo.wms.profiles.sessionrequired";

	public static final String CBINFO_WMS_EXCEPTIONOVERRIDE = "cbinfo.wms.exceptionoverride";

	public static final String CBINFO_WMS_EXCEPTIONOVERRIDE_EXPR = "cbinfo.wms.exceptionoverride.expr";

	public static final String CBINFO_WMS_FORMATOVERRIDE = "cbinfo.wms.formatoverride";

	public static final String CBINFO_WMS_FORMATOVERRIDE_EXPR = "cbinfo.wms.formatoverride.expr";

	public static final String CBINFO_WMS_TILESIZE = "cbinfo.wms.tilesize";

	public static final String CBINFO_WMS_TITLE = "cbinfo.wms.title";

	public static final String CBINFO_WMS_SRS = "cbinfo.wms.srs";

	public static final String CBINFO_WMS_ONLINERESOURCE = "cbinfo.wms.onlineresource";

	/**
	 * WMS cache keys. Caching is off by default; when it is on, requests matching
	 * "request='getmap'" and content types matching "*image*" are the defaults for what is
	 * considered.
	 */
	public static final String CBINFO_WMS_CACHE_ENABLE = "cbinfo.wms.cache.enable";

	public static final String CBINFO_WMS_CACHE_REQUESTFILTER = "cbinfo.wms.cache.requestfilter";

	public static final String CBINFO_WMS_CACHE_PERSISTENT_FILTER = "cbinfo.wms.cache.persistent.filter";

	public static final String CBINFO_WMS_CACHE_ACCEPTLAYERS = "cbinfo.wms.cache.acceptlayers";

	public static final String CBINFO_WMS_CACHE_REJECTLAYERS = "cbinfo.wms.cache.rejectlayers";

	public static final String CBINFO_WMS_CACHE_KEYEXPRESSION = "cbinfo.wms.cache.keyexpression";

	public static final String CBINFO_WMS_CACHE_PERSISTENT_KEYEXPRESSION = "cbinfo.wms.cache.persistent.keyexpression";

	/**
	 * Separator for cache keys. It defaults to "#", the same character the default key expression
	 * puts between its groups.
	 */
	public static final String CBINFO_WMS_CACHE_KEYEXPRESSION_SEPARATOR = "cbinfo.wms.cache.keyexpression.separator";

	public static final String CBINFO_WMS_CACHE_ACCEPTCONTENTTYPES = "cbinfo.wms.cache.acceptcontenttypes";

	public static final String CBINFO_WMS_CACHE_REJECTCONTENTTYPES = "cbinfo.wms.cache.rejectcontenttypes";

	public static final String CBINFO_WMS_CACHE_SIZE = "cbinfo.wms.cache.size";

	public static final String CBINFO_WMS_CACHE_TRANSIENT_AGE = "cbinfo.wms.cache.transient.age";

	public static final String CBINFO_WMS_CACHE_PERSISTENT_AGE = "cbinfo.wms.cache.persistent.age";

	public static final String CBINFO_WMS_CACHE_DIR = "cbinfo.wms.cache.dir";

	public static final String CBINFO_WMS_CACHE_TRANSIENT_DIR = "cbinfo.wms.cache.transient.dir";

	public static final String CBINFO_WMS_CACHE_PERSISTENT_DIR = "cbinfo.wms.cache.persistent.dir";

	public static final String CBINFO_WMS_CACHE_ADMIN_SHOWLEVELS = "cbinfo.wms.cache.admin.showlevels";

	/**
	 * Legend cache keys. The cache is enabled, holds "1000" entries, and has a transient type, an
	 * age of 10800 (60 × 60 × 3) and a key built from profile, layer and class index.
	 */
	public static final String CBINFO_LEGEND_CACHE_ENABLE = "cbinfo.legend.cache.enable";

	public static final String CBINFO_LEGEND_CACHE_SIZE = "cbinfo.legend.cache.size";

	public static final String CBINFO_LEGEND_CACHE_DIR = "cbinfo.legend.cache.dir";

	public static final String CBINFO_LEGEND_CACHE_AGE = "cbinfo.legend.cache.age";

	public static final String CBINFO_LEGEND_CACHE_TYPE = "cbinfo.legend.cache.type";

	public static final String CBINFO_LEGEND_CACHE_KEYEXPRESSION = "cbinfo.legend.cache.keyexpression";

	public static final String CBINFO_LEGEND_URLTEMPLATE = "cbinfo.legend.urltemplate";

	public static final String CBINFO_SFS_CONFIG = "cbinfo.sfs.config";

	public static final String CBINFO_SFS_CONFIG_DIR = "cbinfo.sfs.config.dir";

	public static final String CBINFO_SFS_URL = "cbinfo.sfs.url";

	public static final String CBINFO_PAGE_VALIDATE_EXPRESSION = "cbinfo.page.validate.expression";

	/**
	 * Download keys. The row limit defaults to "10000", the processor class name to empty text,
	 * and the temp directory to the general temp directory.
	 */
	public static final String CBINFO_DOWNLOAD_MAXROWS = "cbinfo.download.maxrows";

	public static final String CBINFO_DOWNLOAD_PROCESSORCLASSNAME = "cbinfo.download.processorclassname";

	public static final String CBINFO_DOWNLOAD_TEMP_DIR = "cbinfo.download.temp.dir";

	/**
	 * Both permission switches default to "false".
	 */
	public static final String CBINFO_PERMISSIONS_ENABLED = "cbinfo.permissions.enabled";

	public static final String CBINFO_PERMISSIONS_DEBUG = "cbinfo.permissions.debug";

	public static final String CBINFO_GEOCODE_DISTANCE_SERVICE = "cbinfo.geocode.distanceservice";

	public static final String CBINFO_APPLEXT_CLASS = "cbinfo.applext.class";

	public static final String CBINFO_TEST_CREATESESSION = "cbinfo.test.createsession";

	public static final String CBINFO_EXPRESSION_SHORTCIRCUITEVALUATION = "cbinfo.expression.shortcircuitevaluation";

	/**
	 * URL keys. The site URL has no default, the base URL is empty text, and the js, css, tmp,
	 * images, servlet and session URLs are built on the base URL.
	 */
	public static final String CBINFO_SITE_URL = "cbinfo.site.url";

	public static final String CBINFO_BASE_URL = "cbinfo.base.url";

	public static final String CBINFO_JS_URL = "cbinfo.js.url";

	public static final String CBINFO_CSS_URL = "cbinfo.css.url";

	public static final String CBINFO_IMAGES_URL = "cbinfo.images.url";

	public static final String CBINFO_TMP_URL = "cbinfo.tmp.url";

	public static final String CBINFO_SERVLET_URL = "cbinfo.servlet.url";

	public static final String CBINFO_SESSIONSERVLET_URL = "cbinfo.sessionservlet.url";

	// Document print header
	public static final String CBINFO_PRINT_HEADER = "cbinfo.print.header";

	// Document print header logo
	public static final String CBINFO_PRINT_LOGO = "cbinfo.print.logo";

	// Site title, can be used for menu and title
	public static final String CBINFO_SITE_TITLE = "cbinfo.site.title";

	// Site header
	public static final String CBINFO_SITE_HEADER = "cbinfo.site.header";

	// Site logo
	public static final String CBINFO_SITE_LOGO = "cbinfo.site.logo";

	// Selected skin name
	public static final String CBINFO_SKIN_NAME = "cbinfo.skin.name";

	// Skin base url
	public static final String CBINFO_SKIN_URL = "cbinfo.skin.url";

	// tools panel parameter
	public static final String CBINFO_TOOLS_PANEL = "cbinfo.tools.panel";

	// If set, makes application trace last response which is displayed on error
	// page.
	// USE WITH CAUTION!
	public static final String CBINFO_TRACELASTRESPONSE = "cbinfo.tracelastresponse";

	public static final String CBINFO_EMPTYPAGE = "cbinfo.emptypage";

	/**
	 * Defaults to empty text.
	 */
	public static final String CBINFO_CACHE_ACCESSKEY = "cbinfo.cache.accesskey";

	// url encoding
	public static final String CBINFO_URL_ENCODING = "cbinfo.url.encoding";

	// html content encoding
	public static final String CBINFO_HTML_ENCODING = "cbinfo.html.encoding";

	// xml content encoding
	public static final String CBINFO_XML_ENCODING = "cbinfo.xml.encoding";

	/**
	 * Config reload frequency defaults to 86400 (3600 × 24). Ignoring file changes defaults to
	 * "false" and the deep check interval to "5".
	 */
	public static final String CBINFO_CONFIG_RELOADFREQ = "cbinfo.config.reloadfreq";

	public static final String CBINFO_CONFIG_IGNOREFILECHANGES = "cbinfo.config.ignorefilechanges";

	public static final String CBINFO_CONFIG_DEEPCHECKINTERVAL = "cbinfo.config.deepcheckinterval";

	// Comma separated list of patches
	public static final String CBINFO_PATCH = "cbinfo.patch";

	/**
	 * Guards the body of init(). The body runs only while this is false.
	 */
	private boolean initDone = false;

	public static final String PATCH_NO_CLIENTLAYER_DEFAULTS = "no-clientlayer-defaults";

	public static final String PATCH_USE_CLIENTLAYER_DEFAULTS = "use-clientlayer-defaults";

	// ISO Latin-1 encoding
	public static final String ISO_8859_1 = "ISO-8859-1";

	// Unicode encoding, needed for international character sets
	public static final String UTF_8 = "UTF-8";

	/**
	 * Admin console password keys. The roadmin and user ones are registered without a default, and
	 * init() marks the admin, roadmin and user keys hidden and attaches a description to each.
	 */
	public static final String CBINFO_ADMIN_ADMINPASS = "cbinfo.admin.adminpass";

	public static final String CBINFO_ADMIN_ADMINPASS2 = "cbinfo.admin.adminpass2";
	public static final String CBINFO_ADMIN_ADMINPASS3 = "cbinfo.admin.adminpass3";

	public static final String CBINFO_ADMIN_ROADMINPASS = "cbinfo.admin.roadminpass";

	public static final String CBINFO_ADMIN_USERPASS = "cbinfo.admin.userpass";
	public static final String CBINFO_ADMIN_NOPASSWORDREQUIRED = "cbinfo.admin.nopasswordrequired";
	/**
	 * The hard and soft timeout defaults are plain text, "8 hours" and "2 hours", registered
	 * read-only.
	 */
	public static final String CBINFO_ADMIN_HARDTIMEOUT = "cbinfo.admin.hardtimeout";
	public static final String CBINFO_ADMIN_SOFTTIMEOUT = "cbinfo.admin.softtimeout";
	public static final String CBINFO_ADMIN_DOWNLOADSITENAME = "cbinfo.admin.downloadsitename";

	/**
	 * Defaults to the catalina.base system property followed by '/' and the TOMCAT_LOGS
	 * environment value, or "logs" when that variable is unset.
	 */
	public static final String CBINFO_TOMCAT_LOG_DIR = "cbinfo.tomcat.log.dir";
	public static final String CBINFO_ADMIN_PM_SITE_PATH = "cbinfo.admin.pm.site.path";
	public static final String CBINFO_ADMIN_PM_LOG_DIR = "cbinfo.admin.pm.log.dir";
	public static final String CBINFO_ADMIN_SFS_SITE_PATH = "cbinfo.admin.sfs.site.path";
	public static final String CBINFO_ADMIN_SFS_APPBASE_PATH = "cbinfo.admin.sfs.appbase.path";
	public static final String CBINFO_ADMIN_SFS_SCHEMA_DIR = "cbinfo.admin.sfs.schema.dir";
	public static final String CBINFO_ADMIN_SFS_LOG_DIR = "cbinfo.admin.sfs.log.dir";
	public static final String CBINFO_ADMIN_SFS_CONF_DIR = "cbinfo.admin.sfs.conf.dir";
	public static final String CBINFO_ADMIN_SFS_CONFIG_PATH = "cbinfo.admin.sfs.config.path";
	public static final String CBINFO_ADMIN_SFS_STATUS_PATH = "cbinfo.admin.sfs.status.path";
	public static final String CBINFO_ADMIN_SSM_INSTALL_DIR = "cbinfo.admin.ssm.install.dir";
	public static final String CBINFO_ADMIN_PM_SITE_URL = "cbinfo.admin.pm.site.url";
	public static final String CBINFO_ADMIN_TOMCAT_MANAGER_URL = "cbinfo.admin.tomcat.manager.url";
	public static final String CBINFO_ADMIN_SITELOG_PATH = "cbinfo.admin.sitelog.path";
	public static final String CBINFO_ADMIN_INSTALLATION_DIR = "cbinfo.admin.installation.dir";
	public static final String CBINFO_ADMIN_INSTALLATIONLOG_PATH = "cbinfo.admin.installationlog.path";
	public static final String CBINFO_ADMIN_INSTALLATION_LOGS_DIR = "cbinfo.admin.installation.logs.dir";
	public static final String CBINFO_ADMIN_INSTALLATION_RESTART_LOGS_DIR = "cbinfo.admin.installation.restart.logs.dir";

	public static final String CBINFO_ADMIN_SITE_EXPORT_LOGS_DIR = "cbinfo.admin.site.export.logs.dir";
	public static final String CBINFO_ADMIN_SITE_IMPORT_LOGS_DIR = "cbinfo.admin.site.import.logs.dir";
	/**
	 * Keys for runtime facts. init() fills tomcat.version from CBInfoServlet and jvm.architecture
	 * from the sun.arch.data.model system property, both read-only.
	 */
	public static final String S_tomcat_version = "tomcat.version";
	public static final String S_jvm_architecture = "jvm.architecture";
	public static final String S_java_runtime_version = "java.runtime.version";
	public static final String S_sun_arch_data_model = "sun.arch.data.model";
	public static final String S_java_specification_version = "java.specification.version";
	public static final String S_JAVA_HOME = "JAVA_HOME";
	public static final String S_JRE_HOME = "JRE_HOME";

	/**
	 * Lazily creates the shared instance as a CBInfoParam, which runs init() through the
	 * constructor and so registers all defaults, and then passes it to setInstance. The cast
	 * requires that any instance created earlier by another path is also a CBInfoParam; a plain
	 * JDAFParam there makes it throw ClassCastException.
	 */
	public static CBInfoParam getCBInfoInstance() {
		if (instance == null) {
			instance = new CBInfoParam();
			setInstance(instance);
		}
		return (CBInfoParam) instance;

	}

	/**
	 * Returns the shared instance, creating a CBInfoParam when none exists yet. Unlike
	 * getCBInfoInstance, it returns the JDAFParam type and does not call setInstance.
	 */
	public static JDAFParam getInstance() {
		if (instance == null) {
			instance = new CBInfoParam();
		}
		return instance;

	}

	/**
	 * Makes sure the shared instance exists as a CBInfoParam, with its defaults registered, before
	 * the base class loads the file.
	 */
	public static void loadConfiguration(String file) throws Exception {
		CBInfoParam.getCBInfoInstance();
		JDAFParam.loadConfiguration(file);
	}

	/**
	 * Reads one XML configuration file into the parameter store. FileNames first turns the given
	 * name into an absolute config path relative to this instance. Any failure in either step is
	 * rethrown as a plain Exception whose message names the file as given and repeats the original
	 * message; the original exception is not attached as its cause.
	 */
	@Override
	public void loadLocalConfiguration(String file) throws Exception {

		try {
			String xmlFile = FileNames.getAbsConfigFilename(this, file);
			parameters.loadFromXMLFile(xmlFile);

		} catch (Exception err) {
			throw new Exception("Error when reading config file '" + file + "': " + err.getMessage());
		}
	}

	/**
	 * Registers the defaults while the object is being built, so an instance returned from new
	 * already carries them.
	 */
	public CBInfoParam() {
		init();
	}

	/**
	 * Trims a parameter name and wraps it in square brackets; for example var(" cbinfo.data.dir ")
	 * gives "[cbinfo.data.dir]". Defaults built with it store the bracketed name itself, not that
	 * parameter's value at init time. A null argument throws NullPointerException at trim().
	 */
	private String var(String s) {
		return "[" + s.trim() + "]";
	}

	/**
	 * Registration order here is local names first, then super.init(), then overrides of base
	 * jdaf.* defaults. Several defaults name keys that are registered further down, which is
	 * possible because only the bracketed name text is stored.
	 */
	@Override
	public void init() {
		if (!initDone) {
			useLocalEnvironment(true);
			// Registered with an empty default, while the spatialmap version below goes through
			// the one-argument overload with no default.
			addLocalName(CBInfoParam.CBKORT_VERSION, "");
			addLocalName(CBInfoParam.CBKORT_BUILDVERSION, "");
			addLocalName(CBInfoParam.SPATIALMAP_VERSION);

			// The empty-string prefix converts the CBInfoConst value to text whatever its declared
			// type.
			addLocalName(CBInfoParam.CBINFO_VERSION, "" + CBInfoConst.version);
			addLocalName(CBInfoParam.CBINFO_TITLE, "" + CBInfoConst.title);
			addLocalName(CBInfoParam.CBINFO_COPYRIGHTYEAR, CBInfoConst.copyrightyear);
			addLocalName(CBInfoParam.CBINFO_COPYRIGHT, CBInfoConst.copyright);
			addLocalName(CBInfoParam.CBINFO_OUTPUT_ALLWAYSPCOMPOSITE, TRUE);
			addLocalName(CBInfoParam.CBINFO_OUTPUT_USEREQUESTNAME, FALSE);
			addLocalName(CBInfoParam.CBINFO_OUTPUT_NULLVALUE, "");
			addLocalName(CBInfoParam.CBINFO_HOME);

			addLocalName(CBInfoParam.CBINFO_WWWROOT_DIR);
			// Each directory default names its parent in brackets instead of copying its text. For
			// example, WEB-INF is "[cbinfo.wwwroot.dir]/WEB-INF" and the log directory is
			// "[cbinfo.webinf.dir]/log". Traced through the chain, a web root of /srv/app leads to
			// /srv/app/WEB-INF/log.
			addLocalName(CBInfoParam.CBINFO_WEBINF_DIR, var(CBInfoParam.CBINFO_WWWROOT_DIR) + FS + WEBINF_DIR);
			// The image path sits directly under the web root, unlike the temp directory under
			// WEB-INF, and ends with a trailing FS. It shares the tmp segment with the tmp URL
			// defined further down.
			addLocalName(CBInfoParam.CBINFO_IMAGEPATH_DIR,
					var(CBInfoParam.CBINFO_WWWROOT_DIR) + FS + CBInfoParam.TMP_DIR + FS);
			addLocalName(CBInfoParam.CBINFO_LOG_DIR, var(CBInfoParam.CBINFO_WEBINF_DIR) + FS + LOG_DIR);
			addLocalName(CBInfoParam.CBINFO_TEMP_DIR, var(CBInfoParam.CBINFO_WEBINF_DIR) + FS + TMP_DIR);
			addLocalName(CBInfoParam.CBINFO_DATA_DIR, var(CBInfoParam.CBINFO_WEBINF_DIR) + FS + DATA_DIR);
			// The shape directory is two steps from WEB-INF: "[cbinfo.data.dir]/shp", where the
			// data directory is "[cbinfo.webinf.dir]/data".
			addLocalName(CBInfoParam.CBINFO_SHAPE_DIR, var(CBInfoParam.CBINFO_DATA_DIR) + FS + SHP_DIR);
			addLocalName(CBInfoParam.CBINFO_RESOURCES_DIR, var(CBInfoParam.CBINFO_WEBINF_DIR) + FS + RESOURCES_DIR);
			addLocalName(CBInfoParam.CBINFO_CONFIG_DIR, var(CBInfoParam.CBINFO_WEBINF_DIR) + FS + CONFIG_DIR);

			// From here on the config directory is the parent. For example, profiles resolve
			// through the chain to web root, WEB-INF, config, profiles.
			addLocalName(CBInfoParam.CBINFO_PROFILES_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + PROFILES_DIR);

			addLocalName(CBInfoParam.CBINFO_THEMES_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + THEMES_DIR);

			addLocalName(CBInfoParam.CBINFO_TOOLS_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + TOOLS_DIR);

			addLocalName(CBInfoParam.CBINFO_QUERIES_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + QUERIES_DIR);

			addLocalName(CBInfoParam.CBINFO_XSL_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + XSL_DIR);

			// Layers reuse the themes directory name outright, so the two share one location
			// unless configured apart.
			addLocalName(CBInfoParam.CBINFO_LAYERS_DIR, var(CBInfoParam.CBINFO_THEMES_DIR));
			addLocalName(CBInfoParam.CBINFO_PRESENTATIONS_DIR,
					var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + PRESENTATIONS_DIR);
			addLocalName(CBInfoParam.CBINFO_MISC_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + MISC_DIR);
			addLocalName(CBInfoParam.CBINFO_MODULES_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + MODULES_DIR);
			addLocalName(CBInfoParam.CBINFO_DATASOURCES_DIR,
					var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + DATASOURCES_DIR);
			addLocalName(CBInfoParam.CBINFO_PAGES_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + PAGES_DIR);
			addLocalName(CBInfoParam.CBINFO_LANG_DIR, var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + LANG_DIR);
			// Uses a literal "/embedded" segment rather than FS, which yields the same separator.
			addLocalName(CBInfoParam.CBINFO_EMBED_DIR, var(CBInfoParam.CBINFO_DATA_DIR) + "/embedded");

			// Image path cleanup defaults: enabled, frequency "67", age "900", at most "300", and
			// an empty filter, all stored as text.
			addLocalName(CBInfoParam.CBINFO_IMAGEPATH_AUTODELETE, TRUE);
			addLocalName(CBInfoParam.CBINFO_IMAGEPATH_AUTODELETE_FREQ, "67");
			addLocalName(CBInfoParam.CBINFO_IMAGEPATH_AUTODELETE_AGE, "900");
			addLocalName(CBInfoParam.CBINFO_IMAGEPATH_AUTODELETE_MAX, "300");
			addLocalName(CBInfoParam.CBINFO_IMAGEPATH_AUTODELETE_FILTER, "");
			addLocalName(CBInfoParam.CBINFO_FILEWATCH_LOGFILE, "");
			addLocalName(CBInfoParam.CBINFO_FILEWATCH_FILENAME_REGEX, "");
			addLocalName(CBInfoParam.CBINFO_FILEWATCH_TEXTBEFORE_REGEX, "");
			addLocalName(CBInfoParam.CBINFO_FILEWATCH_TEXTAFTER_REGEX, "");

			// The same config/cbinfo.xml path is given to cbinfo.config here and to the servlet
			// config key below.
			addLocalName(CBInfoParam.CBINFO_CONFIG,
					var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + "cbinfo.xml");
			addLocalName(CBInfoParam.CBINFO_DATASOURCES, var("datasources.xml"));

			addLocalName(CBInfoParam.CBINFO_PAGES, var("pages.xml"));
			// The MapServer template ends up as "[cbinfo.temp.dir]/mapserver.html", under
			// WEB-INF/tmp, while the MapServer log below goes to the log directory.
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_TEMPLATE,
					var(CBInfoParam.CBINFO_TEMP_DIR) + FS + MAPSERVER_TEMPLATE);
			addLocalName(CBInfoParam.CBINFO_SERVLET_CONFIG,
					var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + "cbinfo.xml");
			addLocalName(CBInfoParam.CBINFO_HANDLER_CONFIG, "");

			addLocalName(CBInfoParam.CBINFO_MAPSERVER_LOG, var(CBInfoParam.CBINFO_LOG_DIR) + FS + MAPSERVER_LOG);
			addLocalName(CBInfoParam.CBINFO_DATASOURCES,
					var(CBInfoParam.CBINFO_DATASOURCES_DIR) + FS + "standard" + FS + "datasources.xml");
			addLocalName(CBInfoParam.CBINFO_PAGES,
					var(CBInfoParam.CBINFO_PAGES_DIR) + FS + "standard" + FS + "pages.xml");
			// Most file defaults point into a standard subfolder. Functions and observers point
			// into custom instead, and modules.xml and profiles.xml sit directly in their
			// directories.
			addLocalName(CBInfoParam.CBINFO_PRINTFORMATS,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "standard" + FS + "printformats.xml");
			addLocalName(CBInfoParam.CBINFO_SERVICES,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "standard" + FS + "services.xml");
			addLocalName(CBInfoParam.CBINFO_MODULES,
					var(CBInfoParam.CBINFO_CONFIG_DIR) + FS + "modules.xml");
			addLocalName(CBInfoParam.CBINFO_FUNCTIONS,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "custom" + FS + "functions.xml");
			addLocalName(CBInfoParam.CBINFO_APPLICATIONS,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "standard" + FS + "applications.xml");
			addLocalName(CBInfoParam.CBINFO_SCALEBARS,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "standard" + FS + "scalebars.xml");
			addLocalName(CBInfoParam.CBINFO_DATABASES,
					var(CBInfoParam.CBINFO_QUERIES_DIR) + FS + "standard" + FS + "databases.xml");
			addLocalName(CBInfoParam.CBINFO_PROFILES,
					var(CBInfoParam.CBINFO_PROFILES_DIR) + FS + "profiles.xml");
			// Building the profile map file is on by default.
			addLocalName(CBInfoParam.CBINFO_PROFILE_BUILDMAPFILE, TRUE);
			addLocalName(CBInfoParam.CBINFO_XSL_MAP,
					var(CBInfoParam.CBINFO_XSL_DIR) + FS + "standard" + FS + "map.xsl");
			addLocalName(CBInfoParam.CBINFO_XSL_MAPCHANGE,
					var(CBInfoParam.CBINFO_XSL_DIR) + FS + "standard" + FS + "map-change.xsl");
			addLocalName(CBInfoParam.CBINFO_XSL_QUERYRESULT,
					var(CBInfoParam.CBINFO_XSL_DIR) + FS + "standard" + FS + "queryresult.xsl");
			// Both MapServer directories default to empty text, so the executable, GDAL, plugin
			// and projection paths below all rest on the bracketed MapServer directory name.
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_BASE_DIR, "");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_DIR, "");
			// isWindows() picks the file name at init time. On Windows the default is
			// "[cbinfo.mapserver.dir]/mapserv.exe", elsewhere "[cbinfo.mapserver.dir]/mapserv".
			// The same choice is made again for ogr2ogr, shptree and cs2cs.
			if (isWindows()) {
				addLocalName(CBInfoParam.CBINFO_MAPSERVER_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "mapserv.exe"); // MapServer
			} else {
				addLocalName(CBInfoParam.CBINFO_MAPSERVER_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "mapserv"); // MapServer
			}
			if (isWindows()) {
				addLocalName(CBInfoParam.CBINFO_OGR2OGR_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "ogr2ogr.exe"); // Ogr2ogr
			} else {
				addLocalName(CBInfoParam.CBINFO_OGR2OGR_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "ogr2ogr"); // Ogr2ogr
			}
			// The GDAL data and plugin folders reuse the MapServer directory; here the
			// "share/gdal" and "share/gdalplugins" segments carry their own slash instead of FS.
			addLocalName(CBInfoParam.CBINFO_OGR2OGR_GDAL_DIR, var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "share/gdal");
			addLocalName(CBInfoParam.CBINFO_OGR2OGR_GDALPLUGINS_DIR,
					var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "share/gdalplugins");
			addLocalName(CBInfoParam.CBINFO_OGR2OGR_ENV, "");
			// This empty EPSG text is what the map, data and WMS SRS defaults lead back to through
			// their bracketed names.
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_EPSG, "");
			if (isWindows()) {
				addLocalName(CBInfoParam.CBINFO_SHPTREE_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "shptree.exe"); // Shptree
			} else {
				addLocalName(CBInfoParam.CBINFO_SHPTREE_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "shptree"); // Shptree
			}
			// The projection library directory defaults to the MapServer directory, and the
			// projection library is "[cbinfo.mapserver.projlib.dir]/share/proj".
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_PROJLIB_DIR, var(CBInfoParam.CBINFO_MAPSERVER_DIR));
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_PROJLIB,
					var(CBInfoParam.CBINFO_MAPSERVER_PROJLIB_DIR) + FS + "share" + FS + "proj");
			// The transformer executable is placed under the projection library directory, so
			// moving that directory moves cs2cs with it, independent of the MapServer directory.
			if (isWindows()) {
				addLocalName(CBInfoParam.CBINFO_TRANSFORMER_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_PROJLIB_DIR) + FS + "cs2cs.exe");
			} else {
				addLocalName(CBInfoParam.CBINFO_TRANSFORMER_EXE,
						var(CBInfoParam.CBINFO_MAPSERVER_PROJLIB_DIR) + FS + "cs2cs");
			}
			// MapServer run defaults: render time "30", mapfile encoding "UTF-8" and version "5",
			// all stored as text.
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_MAX_RENDER_TIME, "30");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_MAPFILE_ENCODING, "UTF-8");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_VERSION, "5");
			// The ArcSDE and MSSQL plugin defaults are .dll paths whatever isWindows() returns.
			// The Oracle and PostGIS plugins get no default.
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_ARCSDE_PLUGIN,
					var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "ms_sde_plugins" + FS + "msplugin_sde_92.dll"); // ARCSDE
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_MSSQL_PLUGIN,
					var(CBInfoParam.CBINFO_MAPSERVER_DIR) + FS + "plugins" + FS + "msplugin_mssql2008.dll");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_MSSQL_CONNECTIONTYPE, "plugin");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_ORACLE_PLUGIN);
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_POSTGIS_PLUGIN);

			// Both the map-level and layer-level debug levels default to the text "off".
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_DEBUG_LEVEL, "off");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_LAYER_DEBUG_LEVEL, "off");

			addLocalName(CBInfoParam.CBINFO_MAPSERVER_ENV, "");
			addLocalName(CBInfoParam.CBINFO_MAPSERVER_USERESOLUTION, FALSE);
			addLocalName(CBInfoParam.CBINFO_SYMBOLSET, "");
			addLocalName(CBInfoParam.CBINFO_FONTSET, "");
			// Theme defaults: underscores allowed, default layer names not used, WMS caching
			// "transient", and empty single-tile maximum scale and client layer format.
			addLocalName(CBInfoParam.CBINFO_THEME_ALLOWUNDERSCORE, "true");
			addLocalName(CBInfoParam.CBINFO_THEME_USEDEFAULTLAYERNAMES, "false");

			addLocalName(CBInfoParam.CBINFO_THEME_SINGLETILE_MAXSCALE, "");
			addLocalName(CBInfoParam.CBINFO_THEME_CLIENTLAYER_FORMAT, "");
			addLocalName(CBInfoParam.CBINFO_THEME_WMSCACHING, "transient");
			addLocalName(CBInfoParam.CBINFO_THEMEGROUP_SELECTABLE, "false");

			// Registered without a default and marked hidden further down.
			addLocalName(CBInfoParam.CBINFO_SERVLET_CONFIG_LASTMODIFIED);
			// The default exclusion filter is the single string "Session, RequestManager", with
			// its comma and space kept as written.
			addLocalName(CBInfoParam.CBINFO_SERVLET_LOG_ERROREXCLUSIONFILTER, "Session, RequestManager");
			// Spatial query defaults: result format "2", with partial save and both validations
			// off.
			addLocalName(CBInfoParam.CBINFO_SPATIALQUERY_RESULTFORMAT, "2");
			addLocalName(CBInfoParam.CBINFO_SPATIALQUERY_PARTIALSAVE, FALSE);
			addLocalName(CBInfoParam.CBINFO_SPATIALQUERY_VALIDATESELECTOR, FALSE);
			addLocalName(CBInfoParam.CBINFO_SPATIALQUERY_VALIDATETARGET, FALSE);

			addLocalName(CBInfoParam.CBINFO_SITE_URL);
			addLocalName(CBInfoParam.CBINFO_BASE_URL, "");

			// URL defaults use a literal "/" rather than FS and hang on the base URL, which
			// defaults to empty text. For example, the JS URL is "[cbinfo.base.url]/js", which
			// with an empty base URL traces to "/js".
			addLocalName(CBInfoParam.CBINFO_JS_URL, var(CBInfoParam.CBINFO_BASE_URL) + "/" + CBInfoParam.JS_DIR);

			addLocalName(CBInfoParam.CBINFO_CSS_URL, var(CBInfoParam.CBINFO_BASE_URL) + "/" + CBInfoParam.CSS_DIR);

			addLocalName(CBInfoParam.CBINFO_TMP_URL, var(CBInfoParam.CBINFO_BASE_URL) + "/" + CBInfoParam.TMP_DIR);

			addLocalName(CBInfoParam.CBINFO_IMAGES_URL,
					var(CBInfoParam.CBINFO_BASE_URL) + "/" + CBInfoParam.IMAGES_DIR);

			// The servlet URL ends in the cbkort segment and the session servlet URL ends in the
			// session segment.
			addLocalName(CBInfoParam.CBINFO_SERVLET_URL, var(CBInfoParam.CBINFO_BASE_URL) + "/" + CBInfoParam.KORT);
			addLocalName(CBInfoParam.CBINFO_SESSIONSERVLET_URL,
					var(CBInfoParam.CBINFO_BASE_URL) + "/" + CBInfoParam.SESSION);

			addLocalName(CBInfoParam.CBINFO_MODULES_AUTODEPLOY, "true");

			addLocalName(CBInfoParam.CBINFO_WEBAPP_NAME);

			addLocalName(CBInfoParam.CBINFO_EMPTYPAGE);

			addLocalName(CBInfoParam.CBINFO_TEST_CREATESESSION);

			addLocalName(CBInfoParam.CBINFO_GEOMETRY_CATCHERRORS, "false");

			addLocalName(CBInfoParam.CBINFO_EXPRESSION_SHORTCIRCUITEVALUATION, "true");

			addLocalName(CBInfoParam.CBINFO_MAP_MIN_X_WC, "-99999999");
			addLocalName(CBInfoParam.CBINFO_MAP_MAX_X_WC, "99999999");
			addLocalName(CBInfoParam.CBINFO_MAP_MIN_Y_WC, "-99999999");
			addLocalName(CBInfoParam.CBINFO_MAP_MAX_Y_WC, "99999999");
			// Coordinate precision defaults to "0".
			addLocalName(CBInfoParam.CBINFO_MAP_COORDINATEPRECISION, "0");
			addLocalName(CBInfoParam.CBINFO_MAP_DISPLAYBUFFER, "+20 pct!300+minimum");
			// The map SRS refers to the EPSG key, and the WMS SRS refers to this key in turn.
			addLocalName(CBInfoParam.CBINFO_MAP_SRS, var(CBInfoParam.CBINFO_MAPSERVER_EPSG));
			addLocalName(CBInfoParam.CBINFO_MAP_BUILDLAYER, "false");

			// The first and third values differ by 838860.8, as do the second and fourth. That
			// equals 1638.4 × 512, the largest default resolution times 512.
			addLocalName(CBInfoParam.CBINFO_MAP_MAXEXTENT,
					"120000 5661139.2 958860.8 6500000");

			// Twelve resolutions, each double the previous: 0.8, 1.6, and so on up to 1638.4.
			addLocalName(CBInfoParam.CBINFO_MAP_RESOLUTIONS,
					"0.8, 1.6, 3.2, 6.4, 12.8, 25.6, 51.2, 102.4, 204.8, 409.6, 819.2, 1638.4");

			// Reload attempts default to "0".
			addLocalName(CBInfoParam.CBINFO_MAP_RELOADATTEMPTS, "0");

			// The data SRS shares the map SRS source, the EPSG key.
			addLocalName(CBInfoParam.CBINFO_DATA_SRS, var(CBInfoParam.CBINFO_MAPSERVER_EPSG));

			addLocalName(CBInfoParam.CBINFO_SES_CHECKID, "true");

			addLocalName(CBInfoParam.CBINFO_SES_IDPARAM, "sessionid");

			addLocalName(CBInfoParam.CBINFO_SES_MAXSESSION, "5000");

			addLocalName(CBInfoParam.CBINFO_SES_AUTOCREATE, "true");

			addLocalName(CBInfoParam.CBINFO_SES_AUTODELETE, "true");
			// Session autodelete age "3600", measured by the "lastused" age type. The frequency
			// and maximum below come from the private constants.
			addLocalName(CBInfoParam.CBINFO_SES_AUTODELETE_AGE, //
					"3600");

			addLocalName(CBInfoParam.CBINFO_SES_AUTODELETE_AGETYPE, //
					"lastused");
			// "" + turns the private long constants into the texts "121" and "1000".
			addLocalName(CBInfoParam.CBINFO_SES_AUTODELETE_FREQ, //
					"" + AUTODELETE_FREQ);

			addLocalName(CBInfoParam.CBINFO_SES_AUTODELETE_MAX, //
					"" + AUTODELETE_MAX);
			addLocalName(CBInfoParam.CBINFO_SES_AUTODELETE_REMOVEFILES, TRUE);

			// URL parameters are not persistent by default; the persistence filter is "*".
			addLocalName(CBInfoParam.CBINFO_SES_URLPARAMETERS_PERSISTENT, FALSE);
			addLocalName(CBInfoParam.CBINFO_SES_URLPARAMETERS_PERSISTENTFILTER, "*");

			// Session data export is on, with threshold "0".
			addLocalName(CBInfoParam.CBINFO_SES_EXPORT_SESSIONDATA, "true");
			addLocalName(CBInfoParam.CBINFO_SES_EXPORT_SESSIONDATA_THRESHOLD, "0");

			// Temp cleanup is on, with frequency "300".
			addLocalName(CBInfoParam.CBINFO_TEMP_AUTODELETE, TRUE);

			addLocalName(CBInfoParam.CBINFO_TEMP_AUTODELETE_FREQ, "300");
			try {
				addLocalName(CBInfoParam.CBINFO_TEMP_AUTODELETE_AGE, //
						"" + (Long.parseLong(var(CBInfoParam.CBINFO_SES_AUTODELETE_AGE)) + 3600));
			} catch (Exception err) {
				addLocalName(CBInfoParam.CBINFO_TEMP_AUTODELETE_AGE, "7200");
			}
			// The temp cleanup maximum is its own literal "1000", not the AUTODELETE_MAX constant.
			addLocalName(CBInfoParam.CBINFO_TEMP_AUTODELETE_MAX, "1000");

			// The regex matches names that start with "download" or end in .xml, .shp, .shx, .qix,
			// .dbf or .zip; for example "download123.csv" and "area.shp" both match.
			addLocalName(CBInfoParam.CBINFO_TEMP_AUTODELETE_FILTER,
					"(^download|\\.xml$|\\.shp$|\\.shx$|\\.qix$|\\.dbf$|\\.zip$)");
			// 3600 × 24 is computed as int and stored as "86400".
			addLocalName(CBInfoParam.CBINFO_CONFIG_RELOADFREQ, //
					"" + (3600 * 24) /* once a day */);

			// File changes are not ignored by default, and the deep check interval is "5".
			addLocalName(CBInfoParam.CBINFO_CONFIG_IGNOREFILECHANGES, FALSE);
			addLocalName(CBInfoParam.CBINFO_CONFIG_DEEPCHECKINTERVAL, "5");

			// Bind expressions are on for databases. The DB, WFS and WS debug switches are off,
			// and the WS timeout defaults to "120".
			addLocalName(CBInfoParam.CBINFO_DB_USEBINDEXPR, TRUE);
			addLocalName(CBInfoParam.CBINFO_DB_DEBUG, FALSE);
			addLocalName(CBInfoParam.CBINFO_WFS_DEBUG, FALSE);
			addLocalName(CBInfoParam.CBINFO_WS_DEBUG, FALSE);
			addLocalName(CBInfoParam.CBINFO_WS_TIMEOUT, "120");

			// Data source logging defaults name the datasourcelog data source with the write
			// command, condition "true" and log point "after".
			addLocalName(CBInfoParam.CBINFO_DSLOG_LOGDATASOURCE, "datasourcelog");
			addLocalName(CBInfoParam.CBINFO_DSLOG_LOGCOMMAND, "write");
			addLocalName(CBInfoParam.CBINFO_DSLOG_CONDITION, "true");
			addLocalName(CBInfoParam.CBINFO_DSLOG_LOGPOINT, "after");
			addLocalName(CBInfoParam.CBINFO_DSLOG_TEMPLATE,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "standard" + FS + "datasourcelog.xml");

			// The XSL memory threshold default is "100".
			addLocalName(CBInfoParam.CBINFO_XSL_TRANSFORM_MEMORY_TRESHOLD, "100");
			// The WMS executable refers to the general MapServer executable key, so the platform
			// choice made above carries over to it.
			addLocalName(CBInfoParam.CBINFO_WMS_MAPSERVER_EXE, var(CBInfoParam.CBINFO_MAPSERVER_EXE));
			addLocalName(CBInfoParam.CBINFO_WMS_PASSWORD, "");
			// WMS defaults: empty password, password parameter "password", service parameter
			// "servicename", empty IP regex, and no content type default.
			addLocalName(CBInfoParam.CBINFO_WMS_PASSWORDPARAM, "password");
			addLocalName(CBInfoParam.CBINFO_WMS_SERVICEPARAM, "servicename");
			addLocalName(CBInfoParam.CBINFO_WMS_IPADDR_REGEX, "");
			addLocalName(CBInfoParam.CBINFO_WMS_CONTENTTYPE);
			addLocalName(CBInfoParam.CBINFO_WMS_IGNORESRS, FALSE);
			addLocalName(CBInfoParam.CBINFO_WMS_SERVICENAMEREQUIRED, TRUE);
			// "102400" is 100 × 1024.
			addLocalName(CBInfoParam.CBINFO_WMS_OUTPUTBUFFERSIZE, "102400");
			// Sessions are not required for plain WMS requests by default, but are required for
			// profile requests.
			addLocalName(CBInfoParam.CBINFO_WMS_SESSIONREQUIRED, FALSE);
			addLocalName(CBInfoParam.CBINFO_WMS_PROFILES_SESSIONREQUIRED, TRUE);
			addLocalName(CBInfoParam.CBINFO_WMS_SHOWCOPYRIGHTTEXT, FALSE);
			addLocalName(CBInfoParam.CBINFO_WMS_SHOWDYNAMICLAYERS, FALSE);
			addLocalName(CBInfoParam.CBINFO_WMS_PUBLISHPROFILES, TRUE);
			addLocalName(CBInfoParam.CBINFO_WMS_PUBLISHPROFILES, "true");
			addLocalName(CBInfoParam.CBINFO_WMS_EXCEPTIONOVERRIDE, "");
			addLocalName(CBInfoParam.CBINFO_WMS_EXCEPTIONOVERRIDE_EXPR);
			addLocalName(CBInfoParam.CBINFO_WMS_FORMATOVERRIDE, "");
			addLocalName(CBInfoParam.CBINFO_WMS_FORMATOVERRIDE_EXPR);
			// Tile size defaults to "256".
			addLocalName(CBInfoParam.CBINFO_WMS_TILESIZE, "256");
			// The title is fixed text followed by the bracketed spatialmap version name.
			addLocalName(CBInfoParam.CBINFO_WMS_TITLE, "SpatialMap " + var(CBInfoParam.SPATIALMAP_VERSION));
			addLocalName(CBInfoParam.CBINFO_WMS_SRS, var(CBInfoParam.CBINFO_MAP_SRS));
			// The online resource defaults to the relative path "/wms".
			addLocalName(CBInfoParam.CBINFO_WMS_ONLINERESOURCE, "/wms");

			// The WMS cache is off by default. Its request filter expression selects requests
			// whose request parameter equals 'getmap'.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_ENABLE, FALSE);
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_REQUESTFILTER, "request='getmap'");
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_PERSISTENT_FILTER, "");
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_ACCEPTLAYERS, "");
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_REJECTLAYERS, "");
			// Accepted content types default to "*image*". The accept and reject layer lists and
			// rejected content types are empty.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_ACCEPTCONTENTTYPES, "*image*");
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_REJECTCONTENTTYPES, "");
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_KEYEXPRESSION_SEPARATOR, "#");

			// The key joins request values with '-' and '#', replacing ':' in srs, '/' in format
			// and ',' in bbox with '-'. For example, srs EPSG:25832, format image/png and bbox
			// 0,0,10,10 contribute EPSG-25832, image-png and 0-0-10-10.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_KEYEXPRESSION,
					"servicename + '-' + version + '-' + Replace(srs,':','-') + '#' +layers + '#' +sld + '-' + styles "
							+ " + '-' + transparent + '-' + bgcolor + '-' + width + '-' + height + '-'"
							+ " + Replace(format,'/','-') + '#'" + "+Replace(bbox,',','-')");

			// The persistent cache key expression refers to the transient one by name instead of
			// repeating it.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_PERSISTENT_KEYEXPRESSION,
					var(CBInfoParam.CBINFO_WMS_CACHE_KEYEXPRESSION));

			// Cache size "10000".
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_SIZE, "10000");
			// 60 × 60 × 24 gives 86400 for the transient age, and 60 × 60 × 24 × 365 gives
			// 31536000 for the persistent age. Both products stay well below Integer.MAX_VALUE.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_TRANSIENT_AGE, "" + (60 * 60 * 24));
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_PERSISTENT_AGE, "" + (60 * 60 * 24 * 365));
			// The transient and persistent cache folders sit under "[cbinfo.wms.cache.dir]", which
			// itself is WEB-INF/wmscache.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_DIR, var(CBInfoParam.CBINFO_WEBINF_DIR) + FS + WMSCACHE_DIR);
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_TRANSIENT_DIR,
					var(CBInfoParam.CBINFO_WMS_CACHE_DIR) + FS + TRANSIENT);
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_PERSISTENT_DIR,
					var(CBInfoParam.CBINFO_WMS_CACHE_DIR) + FS + "persistent");
			// The admin view shows "3" cache levels by default.
			addLocalName(CBInfoParam.CBINFO_WMS_CACHE_ADMIN_SHOWLEVELS, "3");

			// The template uses the same bracket form as var(), with [profile], [layername] and
			// [index] as placeholders inside a query on the cbkort path.
			addLocalName(CBInfoParam.CBINFO_LEGEND_URLTEMPLATE,
					"/" + KORT + "?page=legend&profile=[profile]&layer=[layername]&classindex=[index]");

			addLocalName(CBInfoParam.CBINFO_LEGEND_CACHE_ENABLE, TRUE);
			addLocalName(CBInfoParam.CBINFO_LEGEND_CACHE_SIZE, "1000");
			addLocalName(CBInfoParam.CBINFO_LEGEND_CACHE_DIR, var(CBInfoParam.CBINFO_TEMP_DIR) + FS + LEGEND_DIR);
			// 60 × 60 × 3 is stored as "10800".
			addLocalName(CBInfoParam.CBINFO_LEGEND_CACHE_AGE, "" + (60 * 60 * 3));
			addLocalName(CBInfoParam.CBINFO_LEGEND_CACHE_TYPE, TRANSIENT);
			// The legend key joins profile, layer and class index with '#' and '-'; for example,
			// profile a, layer b and class index 2 give a#b-2.
			addLocalName(CBInfoParam.CBINFO_LEGEND_CACHE_KEYEXPRESSION, "profile + '#' + layer + '-' + classindex");

			// Registered with no default; the application extension class, print header, print
			// logo, site header and site logo below are likewise registered without defaults.
			addLocalName(CBInfoParam.CBINFO_PAGE_VALIDATE_EXPRESSION);
			addLocalName(CBInfoParam.CBINFO_OBSERVERS,
					var(CBInfoParam.CBINFO_MISC_DIR) + FS + "custom" + FS + "observers.xml");

			// The cache access key defaults to empty text.
			addLocalName(CBInfoParam.CBINFO_CACHE_ACCESSKEY, "");

			addLocalName(CBInfoParam.CBINFO_APPLEXT_CLASS);

			addLocalName(CBInfoParam.CBINFO_PRINT_HEADER);
			addLocalName(CBInfoParam.CBINFO_PRINT_LOGO);

			addLocalName(CBInfoParam.CBINFO_SITE_HEADER);
			addLocalName(CBInfoParam.CBINFO_SITE_LOGO);
			// The skin name default is "base" while the skin URL default ends in "standard"; the
			// two are set independently.
			addLocalName(CBInfoParam.CBINFO_SKIN_NAME, "base");

			addLocalName(CBInfoParam.CBINFO_SKIN_URL, "/skins" + "/" + "standard");
			// The tools panel defaults to "middle-left".
			addLocalName(CBInfoParam.CBINFO_TOOLS_PANEL, "middle-left");

			// The download row limit comes from DOWNLOAD_MAXROWS.
			addLocalName(CBInfoParam.CBINFO_DOWNLOAD_MAXROWS, Long.toString(DOWNLOAD_MAXROWS));
			addLocalName(CBInfoParam.CBINFO_DOWNLOAD_PROCESSORCLASSNAME, "");

			// Downloads reuse the temp directory unless configured separately.
			addLocalName(CBInfoParam.CBINFO_DOWNLOAD_TEMP_DIR, var(CBInfoParam.CBINFO_TEMP_DIR));

			// Tracing of the last response is off by default.
			addLocalName(CBInfoParam.CBINFO_TRACELASTRESPONSE, FALSE);

			// **** PERMISSIONS
			addLocalName(CBInfoParam.CBINFO_PERMISSIONS_ENABLED, FALSE); // Default is disabled
			addLocalName(CBInfoParam.CBINFO_PERMISSIONS_DEBUG, FALSE); // Default is disabled

			// The distance service default is fixed text, not built from the site or base URL.
			addLocalName(CBInfoParam.CBINFO_GEOCODE_DISTANCE_SERVICE, "http://remote.afstand.dk/AfstandRemote.asp");

			/**
			 * Url encoding
			 */
			addLocalName(CBInfoParam.CBINFO_URL_ENCODING, CBInfoParam.UTF_8);

			/**
			 * Html content encoding
			 */
			addLocalName(CBInfoParam.CBINFO_HTML_ENCODING, CBInfoParam.UTF_8);

			/**
			 * XML content encoding
			 */
			addLocalName(CBInfoParam.CBINFO_XML_ENCODING, "[" + CBInfoParam.CBINFO_HTML_ENCODING + "]");

			// The patch list defaults to empty text.
			addLocalName(CBInfoParam.CBINFO_PATCH, "");

			/**
			 * Format is for example da_DK or en_US.
			 */
			addLocalName(CBInfoParam.CBINFO_LOCALE, CBInfoParam.DEFAULT_LOCALE);

			/**
			 * Standard language texts, organized as resource bundles.
			 */
			addLocalName(CBInfoParam.CBINFO_LANG_STANDARDTEXT,
					var(CBInfoParam.CBINFO_LANG_DIR) + FS + "standard" + FS + "text_"
							+ var(CBInfoParam.CBINFO_LOCALE));

			/**
			 * Custom language text, organized as resource bundles.
			 */
			addLocalName(CBInfoParam.CBINFO_LANG_CUSTOMTEXT,
					var(CBInfoParam.CBINFO_LANG_DIR) + FS + "custom" + FS + "text_"
							+ var(CBInfoParam.CBINFO_LOCALE));

			/**
			 * Fallback used if no translations can be found for the supplied language.
			 */
			addLocalName(CBInfoParam.CBINFO_LOCALE_FALLBACK, CBInfoParam.DEFAULT_LOCALE /* "en_GB" */);

			/**
			 * Fallback standard text name used if no translations can be found for the
			 * supplied language.
			 */
			addLocalName(CBInfoParam.CBINFO_LANG_STANDARDTEXT_FALLBACK,
					var(CBInfoParam.CBINFO_LANG_DIR) + FS + "standard" + FS + "text_"
							+ var(CBInfoParam.CBINFO_LOCALE_FALLBACK));

			/**
			 * Fallback custom text name used if no translations can be found for the
			 * supplied language.
			 */
			addLocalName(CBInfoParam.CBINFO_LANG_CUSTOMTEXT_FALLBACK,
					var(CBInfoParam.CBINFO_LANG_DIR) + FS + "custom" + FS + "text_"
							+ var(CBInfoParam.CBINFO_LOCALE_FALLBACK));

			// **** Hidden params

			setLocalHidden(CBInfoParam.CBINFO_WMS_PASSWORD, true);
			// Hiding is applied after registration. The WMS password, IP regex and config
			// last-modified keys use the two-argument form.
			setLocalHidden(CBInfoParam.CBINFO_WMS_IPADDR_REGEX, true);
			setLocalHidden(CBInfoParam.CBINFO_SERVLET_CONFIG_LASTMODIFIED, true);

			// The session id check key is hidden as well, with its "true" default unchanged.
			setLocalHidden(CBInfoParam.CBINFO_SES_CHECKID, true);

			// ADMIN Parameters ----------------------------------------------------------------------------------------

			addLocalName(CBInfoParam.CBINFO_SITE_LOGS_DIR, var(CBInfoParam.CBINFO_SITE_DIR) + "/logs",
					"Site logs directory");

			// Admin console defaults use the read-only overload with a description as third
			// argument; the timeouts are plain text, "8 hours" and "2 hours".
			addLocalNameReadonly(CBInfoParam.CBINFO_ADMIN_HARDTIMEOUT, "8 hours",
					"Hard login limit for admin console");

			addLocalNameReadonly(CBInfoParam.CBINFO_ADMIN_SOFTTIMEOUT, "2 hours",
					"Soft login limit for admin console");

			// Password authentication for the console stays on unless this is configured to
			// "true".
			addLocalNameReadonly(CBInfoParam.CBINFO_ADMIN_NOPASSWORDREQUIRED, FALSE,
					"If true, password authentication for the Admin Console is disabled");

			// The download site name prefix defaults to "download".
			addLocalNameReadonly(CBInfoParam.CBINFO_ADMIN_DOWNLOADSITENAME, "download",
					"Filename prefix for generated site download files");

			setLocalHidden(CBInfoParam.CBINFO_ADMIN_ADMINPASS);
			setLocalComment(CBInfoParam.CBINFO_ADMIN_ADMINPASS, "Password for the admin console user \"admin\"");

			// The roadmin and user passwords are registered without a default, then hidden, then
			// given a description, in that order.
			addLocalName(CBInfoParam.CBINFO_ADMIN_ROADMINPASS);
			setLocalHidden(CBInfoParam.CBINFO_ADMIN_ROADMINPASS);
			setLocalComment(CBInfoParam.CBINFO_ADMIN_ROADMINPASS, "Password for the admin console user \"roadmin\"");

			addLocalName(CBInfoParam.CBINFO_ADMIN_USERPASS);
			setLocalHidden(CBInfoParam.CBINFO_ADMIN_USERPASS);
			setLocalComment(CBInfoParam.CBINFO_ADMIN_USERPASS, "Password for the admin console user \"user\"");

			// The Permission Manager site path defaults to the site directory, and its log
			// directory to "[cbinfo.admin.pm.site.path]/logs/pm".
			addLocalName(CBInfoParam.CBINFO_ADMIN_PM_SITE_PATH, var(CBInfoParam.CBINFO_SITE_DIR),
					"Permission Manager site path");

			addLocalName(CBInfoParam.CBINFO_ADMIN_PM_LOG_DIR,
					var(CBInfoParam.CBINFO_ADMIN_PM_SITE_PATH) + "/logs/pm", "Permission Manager log directory");

			// The SFS chain starts at the site directory. appbase/sfs leads to schemas/sfs, while
			// logs/sfs and config/sfs hold the status file and sfsconfig.xml respectively.
			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_SITE_PATH, var(CBInfoParam.CBINFO_SITE_DIR), "SFS site directory");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_APPBASE_PATH,
					var(CBInfoParam.CBINFO_ADMIN_SFS_SITE_PATH) + "/appbase/sfs", "SFS appbase path");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_SCHEMA_DIR,
					var(CBInfoParam.CBINFO_ADMIN_SFS_APPBASE_PATH) + "/schemas/sfs", "SFS schema directory");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_LOG_DIR,
					var(CBInfoParam.CBINFO_ADMIN_SFS_SITE_PATH) + "/logs/sfs", "SFS log directory");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_CONF_DIR,
					var(CBInfoParam.CBINFO_ADMIN_SFS_SITE_PATH) + "/config/sfs", "SFS configuration directory");

			// Traced through, with site directory /s the SFS config path becomes
			// /s/config/sfs/sfsconfig.xml.
			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_CONFIG_PATH,
					var(CBInfoParam.CBINFO_ADMIN_SFS_CONF_DIR) + "/sfsconfig.xml", "SFS configuration file path (sfsconfig.xml)");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SFS_STATUS_PATH,
					var(CBInfoParam.CBINFO_ADMIN_SFS_LOG_DIR) + "/sfsstatus.txt", "SFS startup status file path (sfsstatus.txt)");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SSM_INSTALL_DIR,
					var(CBInfoParam.CBINFO_SITE_DIR) + "/appbase/docs/ssm", "SSM installation directory");

			// Both URLs hang on the site URL: "/pm" for the Permission Manager and "/manager/html"
			// for the Tomcat manager.
			addLocalName(CBInfoParam.CBINFO_ADMIN_PM_SITE_URL, var(CBInfoParam.CBINFO_SITE_URL) + "/pm", "Permission Manager url");

			addLocalName(CBInfoParam.CBINFO_ADMIN_TOMCAT_MANAGER_URL,
					var(CBInfoParam.CBINFO_SITE_URL) + "/manager/html",
					"Tomcat Manager url");

			// The site log file sits directly in the site directory.
			addLocalName(CBInfoParam.CBINFO_ADMIN_SITELOG_PATH,
					var(CBInfoParam.CBINFO_SITE_DIR) + "/SITELOG.txt",
					"Spatial Suite site log path");

			// Two levels above the site directory; for example, site directory /opt/x/sites/a
			// gives /opt/x/sites/a/../.., which is /opt/x.
			addLocalName(CBInfoParam.CBINFO_ADMIN_INSTALLATION_DIR,
					var(CBInfoParam.CBINFO_SITE_DIR) + "/../..");

			// The installation log file and the logs directory sit in the installation directory;
			// restart logs go one level deeper, in logs/restart.
			addLocalName(CBInfoParam.CBINFO_ADMIN_INSTALLATIONLOG_PATH,
					var(CBInfoParam.CBINFO_ADMIN_INSTALLATION_DIR) + "/INSTALLATIONSLOG.txt",
					"Spatial Suite installation log path");

			addLocalName(CBInfoParam.CBINFO_ADMIN_INSTALLATION_LOGS_DIR,
					var(CBInfoParam.CBINFO_ADMIN_INSTALLATION_DIR) + "/logs",
					"Installation logs directory");

			addLocalName(CBInfoParam.CBINFO_ADMIN_INSTALLATION_RESTART_LOGS_DIR,
					var(CBInfoParam.CBINFO_ADMIN_INSTALLATION_LOGS_DIR) + "/restart",
					"Restart script log directory");

			// Export and import logs go under "[cbinfo.site.logs.dir]", which is
			// "[cbinfo.site.dir]/logs".
			addLocalName(CBInfoParam.CBINFO_ADMIN_SITE_EXPORT_LOGS_DIR,
					var(CBInfoParam.CBINFO_SITE_LOGS_DIR) + "/export",
					"Export log directory");

			addLocalName(CBInfoParam.CBINFO_ADMIN_SITE_IMPORT_LOGS_DIR,
					var(CBInfoParam.CBINFO_SITE_LOGS_DIR) + "/import",
					"Import log directory");

			// Traced through, this gives the same folder as the admin SFS configuration directory,
			// by way of a different chain of names.
			addLocalName(CBInfoParam.CBINFO_SFS_CONFIG_DIR,
					var(CBInfoParam.CBINFO_SITE_DIR) + "/config/sfs");

			addLocalName(CBInfoParam.CBINFO_SFS_CONFIG,
					var(CBInfoParam.CBINFO_SFS_CONFIG_DIR) + "/sfsconfig.xml");

			// The SFS service URL is the site URL plus "/sfs/sfsservice".
			addLocalName(CBInfoParam.CBINFO_SFS_URL,
					var(CBInfoParam.CBINFO_SITE_URL) + "/sfs/sfsservice");

			// Read-only value taken from a static field of CBInfoServlet when init() runs.
			addLocalNameReadonly(CBInfoParam.S_tomcat_version, CBInfoServlet.tomcat_version);

			// Taken from the JVM's sun.arch.data.model system property at init time.
			addLocalNameReadonly(CBInfoParam.S_jvm_architecture, System.getProperty("sun.arch.data.model"));

			// The TOMCAT_LOGS environment variable names the folder under catalina.base; "logs" is
			// used when it is unset.
			String tomcat_logs = System.getenv("TOMCAT_LOGS");
			if (tomcat_logs == null)
				tomcat_logs = "logs";
			// The '/' here is a char appended after a String, so it becomes a path separator.
			addLocalName(CBInfoParam.CBINFO_TOMCAT_LOG_DIR,
					System.getProperty("catalina.base") + '/' + tomcat_logs);

			// ---------------------------------------------------------------------------------------------------------

			super.init();

			// These overrides follow super.init(), so the base initialization runs before these
			// jdaf.* defaults are set.
			setLocalDefault("jdaf.ses.is2tier", "true");
			setLocalDefault("jdaf.factory", "com.vellatra.cbinfo.session.server.CBInfoFactory");
			setLocalDefault("jdaf.log.usedate", "true");
			setLocalDefault("jdaf.ses.connecttimeout", "120");
			// Session timeout default "72720", with connect timeout "120" above it.
			setLocalDefault("jdaf.ses.timeout", "72720");
			// The server log default is a prefix in the log directory ending in "spatialmap-";
			// date use is switched on above.
			setLocalDefault("jdaf.log.serverlog", var(CBInfoParam.CBINFO_LOG_DIR) + "/spatialmap-");
			setLocalDefault("jdaf.log.level", "2");
		}
	}

	/**
	 * Loads the param elements below a w3c node as string values.
	 *
	 * @param node w3c node
	 */
	public synchronized void loadFromW3CNode(Node node) throws Exception {

		Node n;
		NodeList nl;
		String name;
		String value;

		// Collects the param elements below the node through XMLTools2. The method is
		// synchronized, so two calls on the same instance run one after the other.
		nl = XMLTools2.getNodeList(node, PARAM);
		// The null check in the loop condition ends the loop at once when no list is returned.
		for (int i = 0; nl != null && i < nl.getLength(); i++) {

			n = nl.item(i);
			if (n != null) {
				name = XMLTools2.getAttribute(n, NAME);
				value = XMLTools2.getNodeValue(n);
				// Elements missing either a name attribute or a value are skipped without any
				// error.
				if (name != null && value != null) {
					// Each pair is stored as a string value under its name, in document order.
					setStringValue(name, value);
				}
			}
		}
		nl = null;

	}

	/**
	 * Matches any os.name containing "windows" after lower-casing, for example "Windows Server
	 * 2019". The result chooses the .exe names in init().
	 */
	public static boolean isWindows() {
		return (System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0);
	}

}
