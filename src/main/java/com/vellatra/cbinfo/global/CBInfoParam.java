/*
 * Registers the application's configuration keys in the parameter store inherited from JDAFParam,
 * many with a default text and some with a description, and reads overriding values from XML. The
 * constructor calls init(), which adds the local names in one long sequence, calls super.init()
 * and then adjusts several jdaf.* defaults. The initDone flag limits that sequence to once until
 * clear() resets it. Defaults are plain strings in which var() embeds references to other keys, so
 * most directory, file and URL defaults form chains from a few roots such as cbinfo.wwwroot.dir,
 * cbinfo.site.dir, cbinfo.mapserver.dir, cbinfo.base.url and cbinfo.server.url. The static
 * accessors and loadConfiguration keep one shared instance that is a CBInfoParam, while
 * loadLocalConfiguration and loadFromW3CNode copy values from a config file or a DOM node into
 * this object.
 */
package com.vellatra.cbinfo.global;

import com.vellatra.cbinfo.request.server.system.SystemUtils;
import com.vellatra.cbinfo.servlet.CBInfoServlet;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.log.server.JdafLogger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the parameter names used across the application, together with their defaults, on top of
 * JDAFParam. A default is a plain string in which "[name]" stands for another parameter (see
 * var()). The name constants are public so that other code reads values under the same keys.
 */
public class CBInfoParam extends JDAFParam
{
    private static final JdafLogger logger = new JdafLogger(CBInfoParam.class);
    
    
    public static final String  CBINFO_COPYRIGHT                            = "cbinfo.copyright";

    public static final String  CBINFO_COPYRIGHTYEAR                        = "cbinfo.copyrightyear";

    /**
     * This one value serves three roles: the default WMS caching mode, the default legend cache
     * type and the last path segment of the transient WMS cache directory.
     */
    private static final String TRANSIENT                                   = "transient";

    /**
     * Joined under cbinfo.webinf.dir to give the WMS cache root "[cbinfo.webinf.dir]/wmscache".
     * The transient and persistent cache directories are that root plus "/transient" and
     * "/persistent", so overriding cbinfo.wms.cache.dir moves both, while overriding only one of
     * the two leaves the other under the old root.
     */
    private static final String WMSCACHE_DIR                                = "wmscache";

    /**
     * Appended to cbinfo.temp.dir, not to the WMS cache root, so the legend cache follows the temp
     * directory and is unaffected by any cbinfo.wms.cache.* setting.
     */
    private static final String LEGEND_DIR                                  = "legend";

    /**
     * Used as the default for both cbinfo.locale and cbinfo.locale.fallback.
     */
    private static final String DEFAULT_LOCALE                              = "en_GB";

    /**
     * Boolean defaults are stored as the text "true" and "false", not as Boolean objects. Some
     * calls in init() write those literals directly, for example for cbinfo.theme.failonerror and
     * several cbinfo.wms.* flags, which stores the same text.
     */
    private static final String TRUE                                        = "true";

    private static final String FALSE                                       = "false";

    /**
     * Attribute that loadFromW3CNode reads as the key of each param element. An element that lacks
     * it gives a null name and is skipped, so its value is never applied.
     */
    private static final String NAME                                        = "name";

    /**
     * Element name passed to XMLTools2.getNodeList in loadFromW3CNode. Whether that helper
     * collects only direct children of the given node or also deeper elements with this name is
     * decided there.
     */
    private static final String PARAM                                       = "param";

    /**
     * Every path default below is joined with this forward slash, on Windows as well. FS is a
     * char, so it only joins as text when a String is already to its left. var(X) + FS + "y" gives
     * "[X]/y", but FS + FS + "y" first adds the two chars as ints (47 + 47 = 94) and yields "94y".
     */
    public static final char    FS                                          = '/';

    /**
     * Last segment of the session servlet URL default, which becomes "[cbinfo.base.url]/session".
     * The main servlet URL instead ends in a literal segment written directly in init().
     */
    private static final String SESSION                                     = "session";

    /**
     * cbinfo.config.dir defaults to "[cbinfo.webinf.dir]/config". Profiles, themes, tools,
     * queries, xsl, presentations, misc, modules, datasources, pages and lang are each that
     * directory plus one segment, so overriding it moves all eleven at once.
     */
    private static final String CONFIG_DIR                                  = "config";

    /**
     * Gives cbinfo.log.dir the default "[cbinfo.webinf.dir]/log". That directory also holds the
     * MapServer log file and the jdaf.log.serverlog prefix set after super.init(), so overriding
     * cbinfo.log.dir moves both.
     */
    private static final String LOG_DIR                                     = "log";

    /**
     * The same segment appears in four defaults: cbinfo.public.tmp.dir and cbinfo.imagepath.dir
     * under the web root, cbinfo.private.tmp.dir under WEB-INF, and cbinfo.tmp.url under
     * cbinfo.base.url. Changing this constant renames all of them together.
     */
    private static final String TMP_DIR                                     = "tmp";

    /**
     * Used in two unrelated places. cbinfo.data.dir is "[cbinfo.webinf.dir]/data", while the
     * middle entry of cbinfo.expression.allowedfilepaths is "[cbinfo.site.dir]/data", a different
     * directory that only shares the last segment.
     */
    private static final String DATA_DIR                                    = "data";

    /**
     * The JS URL, and likewise the CSS and images URLs, are "[cbinfo.base.url]/" plus their
     * segment. With a base URL of "/app" they read "/app/js", "/app/css" and "/app/images".
     */
    private static final String JS_DIR                                      = "js";

    private static final String IMAGES_DIR                                  = "images";

    /**
     * Themes live in "[cbinfo.config.dir]/themes", and cbinfo.layers.dir defaults to a reference
     * to cbinfo.themes.dir. This one segment therefore names the folder for both.
     */
    private static final String THEMES_DIR                                  = "themes";

    private static final String TOOLS_DIR                                   = "tools";

    private static final String XSL_DIR                                     = "xsl";

    private static final String QUERIES_DIR                                 = "queries";

    /**
     * The profiles directory holds profiles.xml and, under includes/standard, the tool include
     * file named by cbinfo.profile.themeactions.include. Both defaults follow cbinfo.profiles.dir.
     */
    private static final String PROFILES_DIR                                = "profiles";

    private static final String PRESENTATIONS_DIR                           = "presentations";

    private static final String CSS_DIR                                     = "css";

    /**
     * Shape files default to "[cbinfo.data.dir]/shp". With the default data directory, that is
     * "[cbinfo.webinf.dir]/data/shp".
     */
    private static final String SHP_DIR                                     = "shp";

    /**
     * Appended to cbinfo.wwwroot.dir to form cbinfo.webinf.dir. The log, private tmp, lib, data,
     * resources, config and wmscache defaults all hang from it, so most file locations move with
     * the web root.
     */
    private static final String WEBINF_DIR                                  = "WEB-INF";

    /**
     * In the misc directory, services, applications, scalebars and the datasource log template
     * default to files under "standard". Functions, observers and the sfs config cache default to
     * files under "custom".
     */
    private static final String MISC_DIR                                    = "misc";

    /**
     * Used only for the directory "[cbinfo.config.dir]/modules". The modules.xml and
     * modules_standard.xml list files are written as literal names directly in cbinfo.config.dir,
     * one level above it.
     */
    private static final String MODULES_DIR                                 = "modules";

    /**
     * Serves both as the directory segment and as the base of the standard file name.
     * cbinfo.datasources therefore defaults to
     * "[cbinfo.datasources.dir]/standard/datasources.xml".
     */
    private static final String DATASOURCES_DIR                             = "datasources";

    /**
     * Used the same way as the datasources segment: cbinfo.pages defaults to
     * "[cbinfo.pages.dir]/standard/pages.xml".
     */
    private static final String PAGES_DIR                                   = "pages";

    /**
     * Parent of the fonts, symbols and truststore directory defaults. Each is cbinfo.resources.dir
     * plus a literal segment, so moving cbinfo.resources.dir moves all three.
     */
    private static final String RESOURCES_DIR                               = "resources";

    /**
     * The four language text defaults join cbinfo.lang.dir with "standard" or "custom" and "text_"
     * plus a locale, for example "[cbinfo.lang.dir]/custom/text_[cbinfo.locale]".
     */
    private static final String LANG_DIR                                    = "lang";

    /**
     * Joined to cbinfo.temp.dir, so the template file is "[cbinfo.temp.dir]/mapserver.html". With
     * the default temp setting, it lands in the private tmp directory under WEB-INF.
     */
    private static final String MAPSERVER_TEMPLATE                          = "mapserver.html";

    /**
     * These are turned into text defaults for session auto-delete, where "" + 121 gives "121" and
     * "" + 1000 gives "1000".
     */
    private static final long   AUTODELETE_FREQ                             = 121;

    /**
     * Only the session auto-delete maximum uses this constant. cbinfo.temp.autodelete.max is given
     * the same "1000" as a separate literal, so changing this value does not change the temp
     * limit.
     */
    private static final long   AUTODELETE_MAX                              = 1000;

    /**
     * Becomes the text "10000" for cbinfo.download.maxrows through "" + DOWNLOAD_MAXROWS. Joining
     * a long with a string gives plain decimal digits with no grouping.
     */
    private static final long   DOWNLOAD_MAXROWS                            = 10000;

    public static final String  CBINFO_WINDOWS_SSO_ENABLED                  = "cbinfo.windows.sso.enabled";

    /**
     * Defaults to "true", so a site counts as production unless this key is set to false.
     */
    public static final String  CBINFO_MODE_PRODUCTION                      = "cbinfo.mode.production";

    public static final String  CBINFO_SITE_TYPE                            = "cbinfo.site.type";

    public static final String  CBINFO_MODULES_PARAMETER_EXPANSION_OLDSTYLE = "cbinfo.modules.parameter.expansion.oldstyle";

    public static final String  CBINFO_LOCALE_DECIMAL_CHARACTER             = "cbinfo.locale.decimal.character";

    public static final String  CBINFO_LOCALE_GROUP_SEPARATOR               = "cbinfo.locale.group.separator";

    /**
     * Its default comes from GlobalRessources.getOsType() at the moment init() runs. It is
     * therefore a concrete value rather than a reference text, and it does not follow later
     * changes unless set explicitly.
     */
    public static final String  CBINFO_OS_TYPE                              = "cbinfo.os.type";

    public static final String  CBINFO_SPATIALMAPJSAPI_VERSION              = "cbinfo.spatialmapjsapi.version";

    public static final String  CBINFO_SPATIALSERVERJSAPI_VERSION           = "cbinfo.spatialserverjsapi.version";

    public static final String  CBINFO_CONFIG_MISSING_TOOL_ERROR            = "cbinfo.config.missing_tool.error";

    /**
     * Both deprecated keys default to the text "[spatialmap.version]". The build version key
     * therefore also forwards to the version, not to spatialmap.builddate.
     */
    public static final String  CBKORT_VERSION                              = "cbkort.version";

    public static final String  CBKORT_BUILDVERSION                         = "cbkort.buildversion";

    public static final String  CBINFO_VERSION                              = "cbinfo.version";

    public static final String  SPATIALMAP_VERSION                          = "spatialmap.version";

    public static final String  SPATIALMAP_VERSION_MAJOR                    = "spatialmap.version.major";

    public static final String  SPATIALMAP_VERSION_MINOR                    = "spatialmap.version.minor";

    public static final String  SPATIALMAP_VERSION_REVISION                 = "spatialmap.version.revision";

    public static final String  SPATIALMAP_BUILDDATE                        = "spatialmap.builddate";

    public static final String  SPATIALMAP_INSTALLVERSION                   = "spatialmap.installversion";
    
    public static final String  TORMERIA_VERSION                   		= "tormeria.version";
    
    public static final String  TORMERIA_BUILDDATE                      = "tormeria.builddate";

    public static final String  CBINFO_OUTPUT_ALLWAYSPCOMPOSITE             = "cbinfo.output.allwayspcomposite";

    public static final String  CBINFO_OUTPUT_USEREQUESTNAME                = "cbinfo.output.userequestname";

    public static final String  CBINFO_OUTPUT_NULLVALUE                     = "cbinfo.output.nullvalue";
    
    public static final String  CBINFO_POSTGIS_USEOLDSPATIAL                = "cbinfo.postgis.useoldspatial";

    /**
     * Defaults to CBInfoConst.title + "", the text form of that constant. cbinfo.site.title is a
     * separate key whose default is built from the version reference instead, so the two titles
     * need not match.
     */
    public static final String  CBINFO_TITLE                                = "cbinfo.title";

    public static final String  CBINFO_JAVA_VERSION_IGNORE                  = "cbinfo.java.version.ignore";

    public static final String  CBINFO_JAVA_VENDOR_IGNORE                   = "cbinfo.java.vendor.ignore";

    public static final String  CBINFO_WEBAPP_NAME                          = "cbinfo.webapp.name";

    /**
     * Registered in init() with no default, and no default in init() refers to it. The directory
     * chains start from cbinfo.wwwroot.dir and cbinfo.site.dir instead.
     */
    public static final String  CBINFO_HOME                                 = "cbinfo.home";

    /**
     * init() never registers this key itself, yet many defaults are built on it. These include the
     * cache, site logs, data, version, config and bin directories, the admin and sfs site paths,
     * the site log, the hotfixes and Tomcat directories, and cbinfo.installation.dir two levels
     * above it.
     */
    public static final String  CBINFO_SITE_DIR                             = "cbinfo.site.dir";

    /**
     * Defaults to "[cbinfo.site.dir]/logs" and is the parent of the pm, geoserver, sfs, export and
     * import log directories.
     */
    public static final String  CBINFO_SITE_LOGS_DIR                        = "cbinfo.site.logs.dir";

    public static final String  CBINFO_SITE_CONFIG_DIR                      = "cbinfo.site.config.dir";

    public static final String  CBINFO_SITE_DATA_DIR                        = "cbinfo.site.data.dir";

    public static final String  CBINFO_SITE_VERSION_DIR                     = "cbinfo.site.version.dir";

    /**
     * Registered without a default, yet it roots the web-side chain. cbinfo.webinf.dir,
     * cbinfo.public.tmp.dir and cbinfo.imagepath.dir are built from it, and most other file
     * defaults are built through cbinfo.webinf.dir.
     */
    public static final String  CBINFO_WWWROOT_DIR                          = "cbinfo.wwwroot.dir";

    public static final String  CBINFO_WEBINF_DIR                           = "cbinfo.webinf.dir";

    public static final String  CBINFO_LIB_DIR                              = "cbinfo.lib.dir";

    public static final String  CBINFO_DATA_DIR                             = "cbinfo.data.dir";

    public static final String  CBINFO_SHAPE_DIR                            = "cbinfo.shape.dir";

    public static final String  CBINFO_RESOURCES_DIR                        = "cbinfo.resources.dir";

    public static final String  CBINFO_FONTSET_DIR                          = "cbinfo.fontset.dir";

    public static final String  CBINFO_SYMBOLSET_DIR                        = "cbinfo.symbolset.dir";

    public static final String  CBINFO_TRUSTSTORE_DIR                       = "cbinfo.truststore.dir";

    public static final String  CBINFO_CONFIG_DIR                           = "cbinfo.config.dir";

    /**
     * Built from cbinfo.site.dir with a literal "/cache", so it lies outside the web application
     * tree. The WMS cache root, by contrast, sits under cbinfo.webinf.dir.
     */
    public static final String  CBINFO_CACHE_DIR                            = "cbinfo.cache.dir";

    public static final String  CBINFO_EMBED_DIR                            = "cbinfo.embed.dir";

    public static final String  CBINFO_SHAREDDATA_DIR                       = "cbinfo.shareddata.dir";

    public static final String  CBINFO_LAYERS_DIR                           = "cbinfo.layers.dir";

    public static final String  CBINFO_PROFILES_DIR                         = "cbinfo.profiles.dir";

    public static final String  CBINFO_THEMES_DIR                           = "cbinfo.themes.dir";

    public static final String  CBINFO_TOOLS_DIR                            = "cbinfo.tools.dir";

    public static final String  CBINFO_QUERIES_DIR                          = "cbinfo.queries.dir";

    public static final String  CBINFO_XSL_DIR                              = "cbinfo.xsl.dir";

    public static final String  CBINFO_PRESENTATIONS_DIR                    = "cbinfo.presentations.dir";

    public static final String  CBINFO_MISC_DIR                             = "cbinfo.misc.dir";

    public static final String  CBINFO_MODULES_DIR                          = "cbinfo.modules.dir";

    public static final String  CBINFO_MODULES_CONFIG_DIR                   = "cbinfo.modules.config.dir";

    public static final String  CBINFO_MODULES_AUTODEPLOY                   = "cbinfo.modules.autodeploy";

    public static final String  CBINFO_DATASOURCES_DIR                      = "cbinfo.datasources.dir";

    public static final String  CBINFO_PAGES_DIR                            = "cbinfo.pages.dir";

    public static final String  CBINFO_LANG_DIR                             = "cbinfo.lang.dir";

    public static final String  CBINFO_PROFILE_THEMEACTIONS_INCLUDE         = "cbinfo.profile.themeactions.include";

    /**
     * The three XSL defaults are files in "[cbinfo.xsl.dir]/standard": map.xsl, map-change.xsl and
     * queryresult.xsl.
     */
    public static final String  CBINFO_XSL_MAP                              = "cbinfo.xsl.map";

    public static final String  CBINFO_XSL_MAPCHANGE                        = "cbinfo.xsl.mapchange";

    public static final String  CBINFO_XSL_QUERYRESULT                      = "cbinfo.xsl.queryresult";

    public static final String  CBINFO_LOG_DIR                              = "cbinfo.log.dir";

    /**
     * Of the two temp names, only cbinfo.temp.dir is built on by other defaults: the MapServer
     * template, the legend cache and the download temp directory. No default here refers to
     * cbinfo.tmp.dir.
     */
    public static final String  CBINFO_TEMP_DIR                             = "cbinfo.temp.dir";

    public static final String  CBINFO_TMP_DIR                              = "cbinfo.tmp.dir";

    /**
     * No other default in init() refers to this key, although cbinfo.imagepath.dir names the same
     * directory with an added trailing slash.
     */
    public static final String  CBINFO_PUBLIC_TMP_DIR                       = "cbinfo.public.tmp.dir";

    /**
     * The private tmp directory is the target of cbinfo.temp.dir, cbinfo.tmp.dir,
     * cbinfo.mapserver.temppath and the first entry of cbinfo.expression.allowedfilepaths.
     * Overriding it moves all of these at once.
     */
    public static final String  CBINFO_PRIVATE_TMP_DIR                      = "cbinfo.private.tmp.dir";

    /**
     * The temp auto-delete group defaults to enabled, frequency "300", maximum "1000" and filter
     * ".*". Its age is worked out separately in init() from the session age.
     */
    public static final String  CBINFO_TEMP_AUTODELETE                      = "cbinfo.temp.autodelete";

    public static final String  CBINFO_TEMP_AUTODELETE_FREQ                 = "cbinfo.temp.autodelete.freq";

    public static final String  CBINFO_TEMP_AUTODELETE_AGE                  = "cbinfo.temp.autodelete.age";

    public static final String  CBINFO_TEMP_AUTODELETE_MAX                  = "cbinfo.temp.autodelete.max";

    public static final String  CBINFO_TEMP_AUTODELETE_FILTER               = "cbinfo.temp.autodelete.filter";

    public static final String  CBINFO_XSL_TRANSFORM_MEMORY_TRESHOLD        = "cbinfo.xsl.transform.memory.threshold";

    public static final String  CBINFO_IMAGEPATH_DIR                        = "cbinfo.imagepath.dir";

    /**
     * The image path auto-delete group defaults to enabled, frequency "67", age "3600", maximum
     * "300" and an empty filter. These are separate literals from the temp group's "300", "1000"
     * and ".*", so the two groups are set independently.
     */
    public static final String  CBINFO_IMAGEPATH_AUTODELETE                 = "cbinfo.imagepath.autodelete";

    public static final String  CBINFO_IMAGEPATH_AUTODELETE_FREQ            = "cbinfo.imagepath.autodelete.freq";

    public static final String  CBINFO_IMAGEPATH_AUTODELETE_AGE             = "cbinfo.imagepath.autodelete.age";

    public static final String  CBINFO_IMAGEPATH_AUTODELETE_MAX             = "cbinfo.imagepath.autodelete.max";

    public static final String  CBINFO_IMAGEPATH_AUTODELETE_FILTER          = "cbinfo.imagepath.autodelete.filter";

    /**
     * All four filewatch keys default to the empty string.
     */
    public static final String  CBINFO_FILEWATCH_LOGFILE                    = "cbinfo.filewatch.logfile";

    public static final String  CBINFO_FILEWATCH_FILENAME_REGEX             = "cbinfo.filewatch.filename.regex";

    public static final String  CBINFO_FILEWATCH_TEXTBEFORE_REGEX           = "cbinfo.filewatch.textbefore.regex";

    public static final String  CBINFO_FILEWATCH_TEXTAFTER_REGEX            = "cbinfo.filewatch.textafter.regex";

    public static final String  CBINFO_CONFIG                               = "cbinfo.config";

    public static final String  CBINFO_SERVLET_CONFIG                       = "cbinfo.servlet.config";

    public static final String  CBINFO_HANDLER_CONFIG                       = "cbinfo.handler.config";

    public static final String  CBINFO_PAGES                                = "cbinfo.pages";

    public static final String  CBINFO_DATASOURCES                          = "cbinfo.datasources";

    public static final String  CBINFO_PRINTFORMATS                         = "cbinfo.printformats";

    public static final String  CBINFO_SERVICES                             = "cbinfo.services";

    /**
     * Unlike the files under the modules subdirectory, both module list defaults sit directly in
     * cbinfo.config.dir: "[cbinfo.config.dir]/modules.xml" and
     * "[cbinfo.config.dir]/modules_standard.xml".
     */
    public static final String  CBINFO_MODULES                              = "cbinfo.modules";

    public static final String  CBINFO_MODULES_STANDARD                     = "cbinfo.modules.standard";

    public static final String  CBINFO_FUNCTIONS                            = "cbinfo.functions";

    public static final String  CBINFO_APPLICATIONS                         = "cbinfo.applications";

    public static final String  CBINFO_SCALEBARS                            = "cbinfo.scalebars";

    /**
     * This file default lies under the queries directory, not misc:
     * "[cbinfo.queries.dir]/standard/databases.xml".
     */
    public static final String  CBINFO_DATABASES                            = "cbinfo.databases";

    public static final String  CBINFO_PROFILES                             = "cbinfo.profiles";

    public static final String  CBINFO_PROFILE_BUILDMAPFILE                 = "cbinfo.profile.buildmapfile";

    /**
     * Registered with an empty default, and no other default in init() refers to it. The
     * executable and plugin paths are built on cbinfo.mapserver.dir instead.
     */
    public static final String  CBINFO_MAPSERVER_BASE_DIR                   = "cbinfo.mapserver.base.dir";

    public static final String  CBINFO_MAPSERVER_DIR                        = "cbinfo.mapserver.dir";

    public static final String  CBINFO_MAPSERVER_BITS                       = "cbinfo.mapserver.bits";

    public static final String  CBINFO_MAPSERVER_EXE                        = "cbinfo.mapserver.exe";

    public static final String  CBINFO_MAPSERVER_CURL_CA_BUNDLE             = "cbinfo.mapserver.curl_ca_bundle";

    public static final String  CBINFO_MAPSERVER_LOG                        = "cbinfo.mapserver.log";

    public static final String  CBINFO_MAPSERVER_TEMPLATE                   = "cbinfo.mapserver.template";

    /**
     * The standard, custom and generated symbolset and fontset keys all default to the empty
     * string, as do cbinfo.symbolset and cbinfo.fontset.
     */
    public static final String  CBINFO_MAPSERVER_SYMBOLSET_STANDARD         = "cbinfo.mapserver.symbolset.standard";

    public static final String  CBINFO_MAPSERVER_SYMBOLSET_CUSTOM           = "cbinfo.mapserver.symbolset.custom";

    public static final String  CBINFO_MAPSERVER_SYMBOLSET_GENERATED        = "cbinfo.mapserver.symbolset.generated";

    public static final String  CBINFO_MAPSERVER_FONTSET_STANDARD           = "cbinfo.mapserver.fontset.standard";

    public static final String  CBINFO_MAPSERVER_FONTSET_CUSTOM             = "cbinfo.mapserver.fontset.custom";

    public static final String  CBINFO_MAPSERVER_FONTSET_GENERATED          = "cbinfo.mapserver.fontset.generated";

    /**
     * The two oldstyle switches, for resources and for the mapfile, default to "false". The
     * classification lowercase, dual encoding and field lowercase switches default to "true".
     */
    public static final String  CBINFO_MAPSERVER_RESOURCES_OLDSTYLE         = "cbinfo.mapserver.resources.oldstyle";

    public static final String  CBINFO_MAPSERVER_EXPRESSION_CHARSET_OLDSTYLE = "cbinfo.mapserver.expression.charset.oldstyle";

    public static final String  CBINFO_MAPSERVER_MAPFILE_OLDSTYLE           = "cbinfo.mapserver.mapfile.oldstyle";

    public static final String  CBINFO_MAPSERVER_CLASSIFICATION_LOWERCASE   = "cbinfo.mapserver.classification.lowercase";

    public static final String  CBINFO_MAPSERVER_CLASSIFICATION_CHARSET_DUALENCODING       = "cbinfo.mapserver.classification.charset.dualencoding";

    public static final String  CBINFO_MAPSERVER_EXPRESSION_FIELD_LOWERCASE = "cbinfo.mapserver.expression.field.lowercase";

    public static final String  CBINFO_MAPSERVER_TEMPPATH                   = "cbinfo.mapserver.temppath";

    /**
     * cbinfo.mapserver.projlib.dir holds the cs2cs executable. cbinfo.mapserver.projlib, its
     * "share/proj" subdirectory, holds the EPSG file.
     */
    public static final String  CBINFO_MAPSERVER_PROJLIB_DIR                = "cbinfo.mapserver.projlib.dir";

    public static final String  CBINFO_MAPSERVER_PROJLIB                    = "cbinfo.mapserver.projlib";

    /**
     * Registered with no default, yet cbinfo.map.srs and cbinfo.data.srs refer to it, and
     * cbinfo.wms.srs reaches it through cbinfo.map.srs. Setting this one key therefore sets all
     * three SRS defaults.
     */
    public static final String  CBINFO_MAPSERVER_EPSG                       = "cbinfo.mapserver.epsg";

    public static final String  CBINFO_MAPSERVER_EPSG_FILE                  = "cbinfo.mapserver.epsg.file";

    /**
     * The key text is "cbinfo.mapserver.maxrendertime", with no dots inside "maxrendertime", so it
     * differs from a dotted spelling of the constant name. Look it up through the constant.
     */
    public static final String  CBINFO_MAPSERVER_MAX_RENDER_TIME            = "cbinfo.mapserver.maxrendertime";

    public static final String  CBINFO_MAPSERVER_MAPFILE_ENCODING           = "cbinfo.mapserver.mapfile.encoding";

    /**
     * Defaults to the text "5". The major, minor and patch keys are not registered in init().
     */
    public static final String  CBINFO_MAPSERVER_VERSION                    = "cbinfo.mapserver.version";

    public static final String  CBINFO_MAPSERVER_VERSION_MAJOR              = "cbinfo.mapserver.version.major";

    public static final String  CBINFO_MAPSERVER_VERSION_MINOR              = "cbinfo.mapserver.version.minor";

    public static final String  CBINFO_MAPSERVER_VERSION_PATCH              = "cbinfo.mapserver.version.patch";

    /**
     * Both plugin defaults are .dll files under the MapServer directory, in "ms_sde_plugins" and
     * in "plugins". Unlike mapserv and shptree, their names are not chosen by the OS checks in
     * init().
     */
    public static final String  CBINFO_MAPSERVER_ARCSDE_PLUGIN              = "cbinfo.mapserver.arcsde.plugin";

    public static final String  CBINFO_MAPSERVER_MSSQL_PLUGIN               = "cbinfo.mapserver.mssql.plugin";

    public static final String  CBINFO_MAPSERVER_MSSQL_CONNECTIONTYPE       = "cbinfo.mapserver.mssql.connectiontype";

    /**
     * Both showcommand switches, for MapServer and for ogr2ogr, default to "false".
     */
    public static final String  CBINFO_MAPSERVER_SHOWCOMMAND                = "cbinfo.mapserver.showcommand";

    public static final String  CBINFO_MAPSERVER_ORACLE_PLUGIN              = "cbinfo.mapserver.oracle.plugin";

    public static final String  CBINFO_MAPSERVER_POSTGIS_PLUGIN             = "cbinfo.mapserver.postgis.plugin";

    /**
     * Both debug levels default to the text "off", not to a number.
     */
    public static final String  CBINFO_MAPSERVER_DEBUG_LEVEL                = "cbinfo.mapserver.debug.level";

    public static final String  CBINFO_MAPSERVER_LAYER_DEBUG_LEVEL          = "cbinfo.mapserver.layer.debug.level";

    public static final String  CBINFO_MAPSERVER_DEBUG_FILEPREFIX           = "cbinfo.mapserver.debug.fileprefix";

    /**
     * Its default is null, where most unset text keys here get an empty string. cbinfo.ogr2ogr.env
     * is registered the same way.
     */
    public static final String  CBINFO_MAPSERVER_ENV                        = "cbinfo.mapserver.env";

    public static final String  CBINFO_MAPSERVER_USERESOLUTION              = "cbinfo.mapserver.useresolution";

    public static final String  CBINFO_SYMBOLSET                            = "cbinfo.symbolset";

    public static final String  CBINFO_FONTSET                              = "cbinfo.fontset";

    public static final String  CBINFO_DATA_SRS                             = "cbinfo.data.srs";

    public static final String  CBINFO_OGR2OGR_DIR                          = "cbinfo.ogr2ogr.dir";

    public static final String  CBINFO_OGR2OGR_EXE                          = "cbinfo.ogr2ogr.exe";

    public static final String  CBINFO_OGR2OGR_GDAL_DIR                     = "cbinfo.ogr2ogr.gdal.dir";

    public static final String  CBINFO_OGR2OGR_GDALPLUGINS_DIR              = "cbinfo.ogr2ogr.gdalplugins.dir";

    public static final String  CBINFO_OGR2OGR_ENV                          = "cbinfo.ogr2ogr.env";

    public static final String  CBINFO_OGR2OGR_SHOWCOMMAND                  = "cbinfo.ogr2ogr.showcommand";

    public static final String  CBINFO_SHPTREE_EXE                          = "cbinfo.shptree.exe";

    public static final String  CBINFO_SPATIALQUERY_RESULTFORMAT            = "cbinfo.spatialquery.resultformat";

    public static final String  CBINFO_SPATIALQUERY_PARTIALSAVE              = "cbinfo.spatialquery.partialsave";

    public static final String  CBINFO_SPATIALQUERY_VALIDATESELECTOR        = "cbinfo.spatialquery.validateselector";

    public static final String  CBINFO_SPATIALQUERY_VALIDATETARGET          = "cbinfo.spatialquery.validatetarget";

    public static final String  CBINFO_MAP_MIN_X_WC                         = "cbinfo.map.minx.wc";

    public static final String  CBINFO_MAP_MAX_X_WC                         = "cbinfo.map.maxx.wc";

    public static final String  CBINFO_MAP_MIN_Y_WC                         = "cbinfo.map.miny.wc";

    public static final String  CBINFO_MAP_MAX_Y_WC                         = "cbinfo.map.maxy.wc";

    public static final String  CBINFO_MAP_COORDINATEPRECISION              = "cbinfo.map.coordinateprecision";

    public static final String  CBINFO_MAP_DISPLAYBUFFER                    = "cbinfo.map.displaybuffer";

    public static final String  CBINFO_MAP_SRS                              = "cbinfo.map.srs";

    public static final String  CBINFO_MAP_BUILDLAYER                       = "cbinfo.map.buildlayer";

    public static final String  CBINFO_MAP_MAXEXTENT                        = "cbinfo.map.maxextent";

    public static final String  CBINFO_MAP_DEFAULTEXTENT                    = "cbinfo.map.defaultextent";

    public static final String  CBINFO_MAP_RESOLUTIONS                      = "cbinfo.map.resolutions";

    public static final String  CBINFO_MAP_RELOADATTEMPTS                   = "cbinfo.map.reloadattempts";

    public static final String  CBINFO_MAP_USEKINETICDRAG                   = "cbinfo.map.usekineticdrag";

    public static final String  CBINFO_GUI_NICESCROLL_ENABLED               = "cbinfo.gui.nicescroll.enabled";

    public static final String  CBINFO_THEME_ALLOWUNDERSCORE                = "cbinfo.theme.allowunderscore";

    public static final String  CBINFO_THEME_USEDEFAULTLAYERNAMES           = "cbinfo.theme.usedefaultlayernames";

    public static final String  CBINFO_THEME_WMSCACHING                     = "cbinfo.theme.wmscaching";

    public static final String  CBINFO_THEME_SINGLETILE_MAXSCALE            = "cbinfo.theme.singletile.maxscale";

    public static final String  CBINFO_THEME_CLIENTLAYER_FORMAT             = "cbinfo.theme.clientlayer.format";

    public static final String  CBINFO_THEME_CLIENTLAYER_RATIO              = "cbinfo.theme.clientlayer.ratio";

    public static final String  CBINFO_THEME_FAILONERROR                    = "cbinfo.theme.failonerror";
    
    public static final String  CBINFO_THEMEGROUP_SELECTABLE                = "cbinfo.themegroup.selectable";
    
    public static final String  CBINFO_GEOMETRY_CATCHERRORS              	= "cbinfo.geometry.catcherrors";

    /**
     * The cs2cs default lives in cbinfo.mapserver.projlib.dir, not in the MapServer directory.
     * Overriding the projlib directory moves cs2cs but not mapserv or shptree.
     */
    public static final String  CBINFO_TRANSFORMER_EXE                      = "cbinfo.transformer.exe";

    /**
     * Registered with no default in init() and marked hidden near the end of it, together with the
     * WMS password, the WMS address pattern and the session id check.
     */
    public static final String  CBINFO_SERVLET_CONFIG_LASTMODIFIED          = "cbinfo.servlet.config.lastmodified";

    /**
     * The error exclusion filter defaults to "Session, RequestManager", two names in one text
     * separated by a comma and a space.
     */
    public static final String  CBINFO_SERVLET_LOG_ERROREXCLUSIONFILTER     = "cbinfo.servlet.log.errorexclusionfilter";

    public static final String  CBINFO_LOCALE                               = "cbinfo.locale";

    public static final String  CBINFO_LOCALE_FALLBACK                      = "cbinfo.locale.fallback";

    public static final String  CBINFO_LANG_STANDARDTEXT                    = "cbinfo.lang.standardtext";

    public static final String  CBINFO_LANG_CUSTOMTEXT                      = "cbinfo.lang.customtext";

    public static final String  CBINFO_LANG_STANDARDTEXT_FALLBACK           = "cbinfo.lang.standardtext.fallback";

    public static final String  CBINFO_LANG_CUSTOMTEXT_FALLBACK             = "cbinfo.lang.customtext.fallback";

    /**
     * Session defaults: id check on and hidden, id parameter "sessionid", at most "10000"
     * sessions, and auto-create and auto-delete on. Auto-delete uses age "28800" measured as
     * "lastused", frequency "121" and maximum "1000", with file removal on.
     */
    public static final String  CBINFO_SES_CHECKID                          = "cbinfo.ses.checkid";

    public static final String  CBINFO_SES_IDPARAM                          = "cbinfo.ses.idparam";

    public static final String  CBINFO_SES_MAXSESSION                       = "cbinfo.ses.maxsession";

    public static final String  CBINFO_SES_AUTOCREATE                       = "cbinfo.ses.autocreate";

    public static final String  CBINFO_SES_AUTODELETE                       = "cbinfo.ses.autodelete";

    public static final String  CBINFO_SES_AUTODELETE_FREQ                  = "cbinfo.ses.autodelete.freq";

    public static final String  CBINFO_SES_AUTODELETE_AGE                   = "cbinfo.ses.autodelete.age";

    public static final String  CBINFO_SES_AUTODELETE_AGETYPE               = "cbinfo.ses.autodelete.agetype";

    public static final String  CBINFO_SES_AUTODELETE_MAX                   = "cbinfo.ses.autodelete.max";

    public static final String  CBINFO_SES_AUTODELETE_REMOVEFILES           = "cbinfo.ses.autodelete.removefiles";

    public static final String  CBINFO_SES_URLPARAMETERS_PERSISTENT         = "cbinfo.ses.urlparameters.persistent";

    /**
     * The persistent filter defaults to "*", while persistence itself defaults to off through
     * cbinfo.ses.urlparameters.persistent.
     */
    public static final String  CBINFO_SES_URLPARAMETERS_PERSISTENTFILTER   = "cbinfo.ses.urlparameters.persistentfilter";

    public static final String  CBINFO_SES_EXPORT_SESSIONDATA               = "cbinfo.ses.export.sessiondata";

    public static final String  CBINFO_SES_EXPORT_SESSIONDATA_THRESHOLD     = "cbinfo.ses.export.sessiondata.threshold";

    /**
     * Bind expressions default to on, while the db, wfs and ws debug switches default to off.
     */
    public static final String  CBINFO_DB_USEBINDEXPR                       = "cbinfo.db.usebindexpr";

    public static final String  CBINFO_DB_DEBUG                             = "cbinfo.db.debug";

    public static final String  CBINFO_WFS_DEBUG                            = "cbinfo.wfs.debug";

    public static final String  CBINFO_WS_DEBUG                            = "cbinfo.ws.debug";

    public static final String  CBINFO_WS_TIMEOUT                           = "cbinfo.ws.timeout";
    
    /**
     * The datasource log defaults name the datasource "datasourcelog", the command "write", the
     * condition "true" and the log point "after". The template is
     * "[cbinfo.misc.dir]/standard/datasourcelog.xml".
     */
    public static final String  CBINFO_DSLOG_LOGDATASOURCE                  = "cbinfo.dslog.logdatasource";

    public static final String  CBINFO_DSLOG_LOGCOMMAND                     = "cbinfo.dslog.logcommand";

    public static final String  CBINFO_DSLOG_CONDITION                      = "cbinfo.dslog.condition";

    public static final String  CBINFO_DSLOG_LOGPOINT                       = "cbinfo.dslog.logpoint";

    public static final String  CBINFO_DSLOG_TEMPLATE                       = "cbinfo.dslog.template";

    public static final String  CBINFO_DSLOG_LOG                            = "cbinfo.dslog.log";

    public static final String  CBINFO_OBSERVERS                            = "cbinfo.observers";

    public static final String  CBINFO_WMS_MAPSERVER_EXE                    = "cbinfo.wms.mapserver.exe";

    /**
     * Defaults to the empty string and is hidden by setLocalHidden near the end of init(), as is
     * the address pattern cbinfo.wms.ipaddr.regex.
     */
    public static final String  CBINFO_WMS_PASSWORD                         = "cbinfo.wms.password";

    public static final String  CBINFO_WMS_PASSWORDPARAM                    = "cbinfo.wms.passwordparam";

    public static final String  CBINFO_WMS_SERVICEPARAM                     = "cbinfo.wms.serviceparam";

    public static final String  CBINFO_WMS_IPADDR_REGEX                     = "cbinfo.wms.ipaddr.regex";

    public static final String  CBINFO_WMS_CONTENTTYPE                      = "cbinfo.wms.contenttype";

    public static final String  CBINFO_WMS_IGNORESRS                        = "cbinfo.wms.ignoresrs";

    public static final String  CBINFO_WMS_SERVICENAMEREQUIRED              = "cbinfo.wms.servicenamerequired";

    public static final String  CBINFO_WMS_OUTPUTBUFFERSIZE                 = "cbinfo.wms.outputbuffersize";

    public static final String  CBINFO_WMS_SESSIONREQUIRED                  = "cbinfo.wms.sessionrequired";

    public static final String  CBINFO_WMS_SHOWCOPYRIGHTTEXT                = "cbinfo.wms.showcopyrighttext";

    public static final String  CBINFO_WMS_SHOWDYNAMICLAYERS                = "cbinfo.wms.showdynamiclayers";

    public static final String  CBINFO_WMS_PUBLISHPROFILES                  = "cbinfo.wms.publishprofiles";
    
    public static final String  CBINFO_WMS_PROFILES_SESSIONREQUIRED         = "cbinfo.wms.profiles.sessionrequired";

    /**
     * Each override key defaults to an empty string, while its _EXPR companion is registered with
     * no default at all.
     */
    public static final String  CBINFO_WMS_EXCEPTIONOVERRIDE                = "cbinfo.wms.exceptionoverride";

    public static final String  CBINFO_WMS_EXCEPTIONOVERRIDE_EXPR           = "cbinfo.wms.exceptionoverride.expr";

    public static final String  CBINFO_WMS_FORMATOVERRIDE                   = "cbinfo.wms.formatoverride";

    public static final String  CBINFO_WMS_FORMATOVERRIDE_EXPR              = "cbinfo.wms.formatoverride.expr";

    public static final String  CBINFO_WMS_TILESIZE                         = "cbinfo.wms.tilesize";

    /**
     * cbinfo.wms.title and cbinfo.site.title get the same default text, built in two separate
     * calls, so overriding one leaves the other unchanged.
     */
    public static final String  CBINFO_WMS_TITLE                            = "cbinfo.wms.title";

    public static final String  CBINFO_WMS_SRS                              = "cbinfo.wms.srs";

    public static final String  CBINFO_WMS_ONLINERESOURCE                   = "cbinfo.wms.onlineresource";

    public static final String  CBINFO_WMS_HOST                             = "cbinfo.wms.host";

    /**
     * WMS caching defaults to "false", while the legend cache is on by default.
     */
    public static final String  CBINFO_WMS_CACHE_ENABLE                     = "cbinfo.wms.cache.enable";

    public static final String  CBINFO_WMS_CACHE_REQUESTFILTER              = "cbinfo.wms.cache.requestfilter";

    /**
     * The persistent cache filter defaults to empty text, while the request filter used for the
     * cache defaults to the expression request='getmap'.
     */
    public static final String  CBINFO_WMS_CACHE_PERSISTENT_FILTER          = "cbinfo.wms.cache.persistent.filter";

    public static final String  CBINFO_WMS_CACHE_ACCEPTLAYERS               = "cbinfo.wms.cache.acceptlayers";

    public static final String  CBINFO_WMS_CACHE_REJECTLAYERS               = "cbinfo.wms.cache.rejectlayers";

    public static final String  CBINFO_WMS_CACHE_KEYEXPRESSION              = "cbinfo.wms.cache.keyexpression";

    public static final String  CBINFO_WMS_CACHE_PERSISTENT_KEYEXPRESSION   = "cbinfo.wms.cache.persistent.keyexpression";

    public static final String  CBINFO_WMS_CACHE_KEYEXPRESSION_SEPARATOR    = "cbinfo.wms.cache.keyexpression.separator";

    /**
     * Accepted content types default to the pattern "*image*" and rejected ones to empty text.
     */
    public static final String  CBINFO_WMS_CACHE_ACCEPTCONTENTTYPES         = "cbinfo.wms.cache.acceptcontenttypes";

    public static final String  CBINFO_WMS_CACHE_REJECTCONTENTTYPES         = "cbinfo.wms.cache.rejectcontenttypes";

    /**
     * The WMS cache size defaults to "10000", ten times the legend cache size "1000".
     */
    public static final String  CBINFO_WMS_CACHE_SIZE                       = "cbinfo.wms.cache.size";

    public static final String  CBINFO_WMS_CACHE_TRANSIENT_AGE              = "cbinfo.wms.cache.transient.age";

    public static final String  CBINFO_WMS_CACHE_PERSISTENT_AGE             = "cbinfo.wms.cache.persistent.age";

    public static final String  CBINFO_WMS_CACHE_DIR                        = "cbinfo.wms.cache.dir";

    public static final String  CBINFO_WMS_CACHE_TRANSIENT_DIR              = "cbinfo.wms.cache.transient.dir";

    public static final String  CBINFO_WMS_CACHE_PERSISTENT_DIR             = "cbinfo.wms.cache.persistent.dir";

    public static final String  CBINFO_WMS_CACHE_ADMIN_SHOWLEVELS           = "cbinfo.wms.cache.admin.showlevels";

    public static final String  CBINFO_LEGEND_CACHE_ENABLE                  = "cbinfo.legend.cache.enable";

    public static final String  CBINFO_LEGEND_CACHE_SIZE                    = "cbinfo.legend.cache.size";

    public static final String  CBINFO_LEGEND_CACHE_DIR                     = "cbinfo.legend.cache.dir";

    /**
     * Its default "10800" is 3 x 3600, an eighth of the 86400 used for the WMS transient cache
     * age.
     */
    public static final String  CBINFO_LEGEND_CACHE_AGE                     = "cbinfo.legend.cache.age";

    public static final String  CBINFO_LEGEND_CACHE_TYPE                    = "cbinfo.legend.cache.type";

    /**
     * For profile p, layer l and class index 2, the expression reads as "p#l-2". It uses the same
     * '#' character as the WMS cache keys.
     */
    public static final String  CBINFO_LEGEND_CACHE_KEYEXPRESSION           = "cbinfo.legend.cache.keyexpression";

    public static final String  CBINFO_LEGEND_URLTEMPLATE                   = "cbinfo.legend.urltemplate";

    public static final String  CBINFO_LEGEND_ICONSIZE                      = "cbinfo.legend.iconsize";

    public static final String  CBINFO_TRANSFORMATION_CACHE_SIZE            = "cbinfo.transformation.cache.size";

    public static final String  CBINFO_SFS_CONFIG                           = "cbinfo.sfs.config";

    public static final String  CBINFO_SFS_CONFIG_DIR                       = "cbinfo.sfs.config.dir";

    public static final String  CBINFO_SFS_URL                              = "cbinfo.sfs.url";

    /**
     * Both public sfs URLs build on cbinfo.server.url, as "/sfs/sfsservice" and "/sfs/rest". The
     * internal REST URL is built from the site host and the Tomcat port instead.
     */
    public static final String  CBINFO_SFS_REST_URL                         = "cbinfo.sfs.rest.url";

    public static final String  CBINFO_SFS_REST_URL_INTERNAL                = "cbinfo.sfs.rest.url.internal";

    public static final String  CBINFO_PAGE_VALIDATE_EXPRESSION             = "cbinfo.page.validate.expression";

    public static final String  CBINFO_DOWNLOAD_MAXROWS                     = "cbinfo.download.maxrows";

    public static final String  CBINFO_DOWNLOAD_PROCESSORCLASSNAME          = "cbinfo.download.processorclassname";

    public static final String  CBINFO_DOWNLOAD_TEMP_DIR                    = "cbinfo.download.temp.dir";

    /**
     * Permissions default to off overall, while the datasource switch defaults to on and the WMS
     * switch to off.
     */
    public static final String  CBINFO_PERMISSIONS_ENABLED                  = "cbinfo.permissions.enabled";

    public static final String  CBINFO_PERMISSIONS_DATASOURCE_ENABLED       = "cbinfo.permissions.datasource.enabled";

    public static final String  CBINFO_PERMISSIONS_WMS_ENABLED              = "cbinfo.permissions.wms.enabled";

    public static final String  CBINFO_PERMISSIONS_DEBUG                    = "cbinfo.permissions.debug";

    /**
     * The keystore, its password and the expiration are registered without defaults; only the
     * password is also hidden.
     */
    public static final String  CBINFO_SECURITY_SSL_KEYSTORE                = "cbinfo.security.ssl.keystore";

    public static final String  CBINFO_SECURITY_SSL_KEYSTOREPASSWORD        = "cbinfo.security.ssl.keystorepassword";

    public static final String  CBINFO_SECURITY_SSL_EXPIRATION              = "cbinfo.security.ssl.expiration";

    public static final String  CBINFO_GEOCODE_DISTANCE_SERVICE             = "cbinfo.geocode.distanceservice";

    public static final String  CBINFO_APPLEXT_CLASS                        = "cbinfo.applext.class";

    public static final String  CBINFO_TEST_CREATESESSION                   = "cbinfo.test.createsession";

    public static final String  CBINFO_EXPRESSION_SHORTCIRCUITEVALUATION    = "cbinfo.expression.shortcircuitevaluation";

    public static final String  CBINFO_EXPRESSION_ALLOWEDFILEPATHS          = "cbinfo.expression.allowedfilepaths";

    public static final String  CBINFO_SITE_PROTOCOL                        = "cbinfo.site.protocol";

    public static final String  CBINFO_SITE_HOST                            = "cbinfo.site.host";

    public static final String  CBINFO_SITE_SERVICE                         = "cbinfo.site.service";

    public static final String  CBINFO_SITE_URL                             = "cbinfo.site.url";

    public static final String  CBINFO_SERVER_HOST                          = "cbinfo.server.host";

    public static final String  CBINFO_SERVER_SERVICE                       = "cbinfo.server.service";

    public static final String  CBINFO_SERVER_URL                           = "cbinfo.server.url";

    public static final String  CBINFO_SITE_PROXYPORT                       = "cbinfo.site.proxyport";

    /**
     * Registered without a default. The internal sfs REST URL inserts it after the site host, so
     * that URL depends on both keys.
     */
    public static final String  CBINFO_SITE_TOMCAT_PORT                     = "cbinfo.site.tomcat.port";

    public static final String  CBINFO_HOSTNAME                             = "cbinfo.hostname";

    /**
     * Defaults to the empty string. The JS, CSS, tmp, images, servlet and session URLs are all
     * built as this key plus a path.
     */
    public static final String  CBINFO_BASE_URL                             = "cbinfo.base.url";

    public static final String  CBINFO_JS_URL                               = "cbinfo.js.url";

    public static final String  CBINFO_CSS_URL                              = "cbinfo.css.url";

    public static final String  CBINFO_IMAGES_URL                           = "cbinfo.images.url";

    public static final String  CBINFO_TMP_URL                              = "cbinfo.tmp.url";

    public static final String  CBINFO_SERVLET_URL                          = "cbinfo.servlet.url";

    public static final String  CBINFO_SESSIONSERVLET_URL                   = "cbinfo.sessionservlet.url";

    public static final String  CBINFO_PRINT_HEADER                         = "cbinfo.print.header";

    public static final String  CBINFO_PRINT_LOGO                           = "cbinfo.print.logo";

    public static final String  CBINFO_SITE_TITLE                           = "cbinfo.site.title";

    public static final String  CBINFO_SITE_HEADER                          = "cbinfo.site.header";

    public static final String  CBINFO_SITE_LOGO                            = "cbinfo.site.logo";

    public static final String  CBINFO_SKIN_NAME                            = "cbinfo.skin.name";

    /**
     * Defaults to the literal path "/skins" and is not built on cbinfo.base.url like the other URL
     * defaults, so changing the base URL does not move it.
     */
    public static final String  CBINFO_SKIN_URL                             = "cbinfo.skin.url";

    public static final String  CBINFO_TOOLS_PANEL                          = "cbinfo.tools.panel";

    public static final String  CBINFO_TRACELASTRESPONSE                    = "cbinfo.tracelastresponse";

    public static final String  CBINFO_EMPTYPAGE                            = "cbinfo.emptypage";

    public static final String  CBINFO_CACHE_ACCESSKEY                      = "cbinfo.cache.accesskey";

    /**
     * URL and HTML encodings default to "UTF-8", and the XML encoding follows HTML. JS files
     * default to "ISO-8859-1", the same text as tomcat.uriencoding.
     */
    public static final String  CBINFO_URL_ENCODING                         = "cbinfo.url.encoding";

    public static final String  CBINFO_HTML_ENCODING                        = "cbinfo.html.encoding";

    public static final String  CBINFO_XML_ENCODING                         = "cbinfo.xml.encoding";

    public static final String  CBINFO_JS_ENCODING                          = "cbinfo.js.encoding";

    public static final String  CONFIG_PROFILE_SYSTEM_MESSAGE               = "config.profile.system.message";

    public static final String  CONFIG_PROFILE_SYSTEM_MESSAGE_ALARM         = "config.profile.system.message.alarm";

    public static final String  CBINFO_VERSIONCACHETAG                      = "cbinfo.versioncachetag";

    public static final String  CBINFO_VERSIONCACHETAG_LOCAL                = "cbinfo.versioncachetag.local";

    public static final String  CBINFO_MAXURLLENGTH                         = "cbinfo.maxurllength";

    /**
     * Defaults to "86400", which is 24 x 3600.
     */
    public static final String  CBINFO_CONFIG_RELOADFREQ                    = "cbinfo.config.reloadfreq";

    public static final String  CBINFO_CONFIG_IGNOREFILECHANGES             = "cbinfo.config.ignorefilechanges";
    
    public static final String  CBINFO_CONFIG_DEEPCHECKINTERVAL             = "cbinfo.config.deepcheckinterval";

    /**
     * Defaults to empty text. The two constants below are plain texts that init() does not
     * register as keys.
     */
    public static final String  CBINFO_PATCH                                = "cbinfo.patch";

    public static final String  PATCH_NO_CLIENTLAYER_DEFAULTS               = "no-clientlayer-defaults";

    public static final String  PATCH_USE_CLIENTLAYER_DEFAULTS              = "use-clientlayer-defaults";

    public static final String  DEV_CBINFO_USEENVIRONMENT                   = "dev.cbinfo.useenvironment";

    public static final String  DEV_CBINFO_POPULATEMODULES_DISABLE          = "dev.cbinfo.populatemodules.disable";

    public static final String  CBINFO_MODULES_CLEARONSTARTUP_ENABLE        = "cbinfo.modules.clearonstartup.enable";

    public static final String  DEV_CBINFO_LOGGING_STDOUT                   = "dev.cbinfo.logging.stdout";

    public static final String  CBINFO_DISTANCE_NUMBEROFDECIMALS_M          = "cbinfo.distance.numberofdecimals.m";

    public static final String  CBINFO_DISTANCE_NUMBEROFDECIMALS_KM         = "cbinfo.distance.numberofdecimals.km";

    /**
     * adminpass, adminpass2 and adminpass3 are only hidden and described in init(), with no
     * addLocalName call. roadminpass and userpass are added first and then hidden and described.
     */
    public static final String  CBINFO_ADMIN_ADMINPASS                      = "cbinfo.admin.adminpass";

    public static final String  CBINFO_ADMIN_ADMINPASS2                     = "cbinfo.admin.adminpass2";

    public static final String  CBINFO_ADMIN_ADMINPASS3                     = "cbinfo.admin.adminpass3";
    
    public static final String  CBINFO_ADMIN_ADMINPASS4                     = "cbinfo.admin.adminpass4";
    
    public static final String  CBINFO_ADMIN_ADMINPASS5                     = "cbinfo.admin.adminpass5";

    public static final String  CBINFO_ADMIN_ROADMINPASS                    = "cbinfo.admin.roadminpass";

    public static final String  CBINFO_ADMIN_USERPASS                       = "cbinfo.admin.userpass";

    public static final String  CBINFO_ADMIN_NOPASSWORDREQUIRED             = "cbinfo.admin.nopasswordrequired";
    
    /**
     * The hard and soft admin timeouts are read-only, and their defaults are text with units, "24
     * hours" and "8 hours", unlike the plain second counts used elsewhere.
     */
    public static final String  CBINFO_ADMIN_HARDTIMEOUT             		= "cbinfo.admin.hardtimeout";
    
    public static final String  CBINFO_ADMIN_SOFTTIMEOUT             		= "cbinfo.admin.softtimeout";
    
    public static final String  CBINFO_ADMIN_DOWNLOADSITENAME             	= "cbinfo.admin.downloadsitename";
    
    public static final String  CBINFO_TOMCAT_DIR             				= "cbinfo.tomcat.dir";
    
    public static final String  CBINFO_TOMCAT_LIB_DIR             			= "cbinfo.tomcat.lib.dir";
    
    public static final String  CBINFO_TOMCAT_BIN_DIR          				= "cbinfo.tomcat.bin.dir";
    
    public static final String  CBINFO_TOMCAT_LOG_DIR              			= "cbinfo.tomcat.log.dir";

    public static final String  CBINFO_ADMIN_PM_SITE_PATH                   = "cbinfo.admin.pm.site.path";

    public static final String  CBINFO_ADMIN_PM_LOG_DIR                     = "cbinfo.admin.pm.log.dir";

    public static final String  CBINFO_GEOSERVER_LOG_DIR                    = "cbinfo.geoserver.log.dir";

    public static final String  CBINFO_ADMIN_SFS_SITE_PATH                  = "cbinfo.admin.sfs.site.path";

    public static final String  CBINFO_ADMIN_SFS_APPBASE_PATH               = "cbinfo.admin.sfs.appbase.path";

    public static final String  CBINFO_ADMIN_SFS_SCHEMA_DIR                 = "cbinfo.admin.sfs.schema.dir";

    public static final String  CBINFO_ADMIN_SFS_LOG_DIR                    = "cbinfo.admin.sfs.log.dir";

    public static final String  CBINFO_ADMIN_SFS_CONF_DIR                   = "cbinfo.admin.sfs.conf.dir";

    public static final String  CBINFO_ADMIN_SFS_CONFIG_PATH                = "cbinfo.admin.sfs.config.path";

    /**
     * Despite the cbinfo.sfs.* prefix, this default is a file under misc/custom,
     * "[cbinfo.misc.dir]/custom/sfs_conf_cache.xml", not under any sfs directory.
     */
    public static final String  CBINFO_SFS_CONF_CACHE_PATH                  = "cbinfo.sfs.conf.cache.path";

    public static final String  CBINFO_ADMIN_SFS_STATUS_PATH                = "cbinfo.admin.sfs.status.path";

    public static final String  CBINFO_ADMIN_SSM_INSTALL_DIR                = "cbinfo.admin.ssm.install.dir";

    public static final String  CBINFO_ADMIN_URL                            = "cbinfo.admin.url";

    public static final String  CBINFO_ADMIN_TOMCAT_MANAGER_URL             = "cbinfo.admin.tomcat.manager.url";

    public static final String  CBINFO_ADMIN_PM_SITE_URL                    = "cbinfo.admin.pm.site.url";

    public static final String  CBINFO_ADMIN_GEOSERVER_SITE_URL             = "cbinfo.admin.geoserver.site.url";

    public static final String  CBINFO_SITEINSPECTOR_URL                    = "cbinfo.siteinspector.url";

    public static final String  CBINFO_SITE_DOCS_URL                   		= "cbinfo.site.docs.url";

    /**
     * The site log sits directly in cbinfo.site.dir as SITELOG.txt, while the installation log
     * sits in cbinfo.installation.dir as INSTALLATIONLOG.txt.
     */
    public static final String  CBINFO_ADMIN_SITELOG_PATH                   = "cbinfo.admin.sitelog.path";

    public static final String  CBINFO_INSTALLATION_DIR                     = "cbinfo.installation.dir";

    public static final String  CBINFO_ADMIN_INSTALLATION_DIR               = "cbinfo.admin.installation.dir";

    public static final String  CBINFO_ADMIN_INSTALLATIONLOG_PATH           = "cbinfo.admin.installationlog.path";

    public static final String  CBINFO_ADMIN_INSTALLATION_BIN_DIR           = "cbinfo.admin.installation.bin.dir";

    public static final String  CBINFO_ADMIN_INSTALLATION_LOGS_DIR          = "cbinfo.admin.installation.logs.dir";

    public static final String  CBINFO_ADMIN_INSTALLATION_RESTART_LOGS_DIR  = "cbinfo.admin.installation.restart.logs.dir";
    
    public static final String  CBINFO_ADMIN_INSTALLATION_PUBLISH_LOGS_DIR  = "cbinfo.admin.installation.publish.logs.dir";
    
    public static final String  CBINFO_ADMIN_SITE_EXPORT_LOGS_DIR  		    = "cbinfo.admin.site.export.logs.dir";
    
    public static final String  CBINFO_ADMIN_SITE_IMPORT_LOGS_DIR  		    = "cbinfo.admin.site.import.logs.dir";

    public static final String  CBINFO_ADMIN_SITE_BIN_DIR                   = "cbinfo.admin.site.bin.dir";
    
    public static final String  CBINFO_ADMIN_HOTFIXES_DIR                   = "cbinfo.admin.hotfixes.dir";

    /**
     * All four ISAPI paths are literal subpaths of cbinfo.installation.dir under app/isapi, split
     * across its bin, conf and log folders.
     */
    public static final String  CBINFO_ADMIN_ISAPI_CONF_PATH                = "cbinfo.admin.isapi.conf.path";

    public static final String  CBINFO_ADMIN_ISAPI_WORKERS_PATH             = "cbinfo.admin.isapi.workers.path";

    public static final String  CBINFO_ADMIN_ISAPI_URIMAP_PATH              = "cbinfo.admin.isapi.urimap.path";

    public static final String  CBINFO_ADMIN_ISAPI_LOG_PATH                 = "cbinfo.admin.isapi.log.path";

    public static final String  CBINFO_ADMIN_IIS_LOG_DIR                    = "cbinfo.admin.iis.log.dir";

    public static final String  CBINFO_ADMIN_IIS_SITE_ID                    = "cbinfo.admin.iis.site.id";

    public static final String  CBINFO_ADMIN_MINDISKFREE                    = "cbinfo.admin.mindiskfree";

    public static final String  CBINFO_ADMIN_PROFILEVALIDATION_ENABLED      = "cbinfo.admin.profilevalidation.enabled";

    public static final String  CBINFO_FILEHANDLER_UPDATEPATH             	= "cbinfo.filehandler.updatepath";
    
    public static final String  CBINFO_FILEHANDLER_UPDATEFILETYPES          = "cbinfo.filehandler.updatefiletypes";

    public static final String  ESDH_DEBUG                                  = "esdh.debug";

    public static final String  FESD_DEBUG                                  = "fesd.debug";

    /**
     * The userdata defaults are "1000" megabytes per upload, an age of "86400" seconds (24 x 3600)
     * and a check every "3600" seconds, as their descriptions state.
     */
    public static final String  CBINFO_USERDATA_MAXUPLOAD                   = "cbinfo.userdata.maxupload";

    public static final String  MODULE_USERDATA_DB_TABLESCHEMA              = "module.userdata.db.tableschema";

    public static final String  CBINFO_USERDATA_TEMP_AGE                    = "cbinfo.userdata.temp.age";

    public static final String  CBINFO_USERDATA_TEMP_DELETE_FREQ            = "cbinfo.userdata.temp.delete.freq";
    
    public static final String  CBINFO_DEADLOCKDETECTOR                 	= "cbinfo.deadlockdetector";

    public static final String  CBINFO_DEADLOCKDETECTOR_FREQ             	= "cbinfo.deadlockdetector.freq";
    
    public static final String  CBINFO_DEADLOCKDETECTOR_MAXLOCK            	= "cbinfo.deadlockdetector.maxlock";

    /**
     * Registered read-only with "ISO-8859-1", the same text as the JS file encoding default.
     */
    public static final String  TOMCAT_URIENCODING                          = "tomcat.uriencoding";

    /**
     * Turned true as the final step of init() and back to false only by clear(). While it is true,
     * further init() calls return at once, so the constructor's call and any later call run the
     * registration body only once.
     */
    private boolean             initDone                                    = false;

    /**
     * Returns the shared instance typed as this class. On first use it creates the instance and
     * registers it through setInstance. If instance already holds a JDAFParam that is not a
     * CBInfoParam, the cast throws ClassCastException.
     */
    public static CBInfoParam getCBInfoInstance() 
    {
        if ( instance == null ) 
        {
        		instance = new CBInfoParam();
        		setInstance( instance );
        }
        // The cast also succeeds when getInstance() created the object, since both accessors
        // create a CBInfoParam.
        return ( CBInfoParam ) instance;
    }

    /**
     * This hides JDAFParam.getInstance(). Static calls bind to the class named in the call, so
     * JDAFParam.getInstance() never reaches this method. Unlike getCBInfoInstance, this method
     * does not call setInstance.
     */
    public static JDAFParam getInstance() 
    {
        if ( instance == null ) 
        {
        		instance = new CBInfoParam();
        }
        return instance;
    }

    /**
     * Makes the shared instance a CBInfoParam, with all defaults from init(), before the base
     * class loader runs.
     */
    public static void loadConfiguration( String fileName ) throws Exception 
    {
        getCBInfoInstance();
        // The JDAFParam qualifier is needed here. An unqualified loadConfiguration(fileName)
        // inside this class would resolve to this same static method and call itself without end.
        JDAFParam.loadConfiguration( fileName );
    }

    /**
     * Reads parameters from the given XML config file.
     *
     * @param fileName
     *            the name of the xml file
     * @throws Exception if there is a loading problem
     */
    @Override
    public void loadLocalConfiguration( String fileName ) throws Exception 
    {
        try 
        {
        		// getAbsConfigFilename receives this object as well as the name, so the absolute
        		// name it returns may depend on parameter values already held here.
        		final String absFileName = FileNames.getAbsConfigFilename( this, fileName );
        		// Values go straight into the inherited parameters store, whereas loadFromW3CNode
        		// applies each entry through setStringValue.
        		parameters.loadFromXMLFile( absFileName );
        } 
        catch ( final Exception e ) 
        {
        	// Any failure is replaced by a plain Exception that carries only the original message;
        	// the original type and stack trace are not attached. The name in the message is
        	// fileName as passed, not the absolute name that was read.
        	throw new Exception( "Error when reading config file '" + fileName + "': " + e.getMessage() );
        }
    }

    /**
     * Running init() here means every new instance carries all the default names before any
     * configuration is loaded.
     */
    public CBInfoParam() 
    {
        init();
    }

    /**
     * Builds the bracketed reference text used throughout the defaults, after trimming the name:
     * var(" cbinfo.home ") returns "[cbinfo.home]". Only text is built here, so a default may name
     * a parameter that init() declares further down. A null name throws NullPointerException from
     * trim().
     */
    public static String var( String name ) 
    {
        return "[" + name.trim() + "]";
    }
    
    @Override
    public void init()
    {
    		// The guard makes the body run at most once between clear() calls. Without it, a
    		// second init() would repeat every addLocalName call and super.init() on this object.
    		if ( !initDone ) 
    		{
    			this.useLocalEnvironment( true );
    			this.addLocalName( CBINFO_WINDOWS_SSO_ENABLED, FALSE, "Must be set to true if the site runs with Integrated Windows Authentication in IIS.  This parameter controls what URL SpatialEdit uses to contact SpatialMap." );
    			this.addLocalName( CBINFO_SITE_PROXYPORT, "80", "External port number of this site, used when redirecting and by SpatialEdit.  The value is taken from the environment variable TORMERIA_PROXY_PORT, or set explicitly." );
    			// The Tomcat port gets no default, and its description is attached in a separate
    			// call. The internal sfs REST URL near the end of init() is built from it.
    			this.addLocalName( CBINFO_SITE_TOMCAT_PORT );
    			this.setLocalDescription( CBINFO_SITE_TOMCAT_PORT, "The internal http port number of the Tomcat server.  Used for internal Permission Manager connections.  The value is taken from the environment variable TORMERIA_TOMCAT_PORT, or set explicitly." );
    			this.addLocalName( CBINFO_CONFIG_MISSING_TOOL_ERROR, TRUE, "If true, missing tools in profiles cause the profile to fail to load." );
    			
    			// Registered bare, with no default, although the deprecated version keys, the WMS
    			// and site titles and the version cache tag all refer to it.
    			this.addLocalName( SPATIALMAP_VERSION );
    			// The build date is registered bare as well. No default in init() refers to it,
    			// not even the deprecated build version key.
    			this.addLocalName( SPATIALMAP_BUILDDATE );

    			// Both older names forward to spatialmap.version rather than holding a value of
    			// their own.
    			this.addLocalName( CBKORT_VERSION, var( SPATIALMAP_VERSION ), "Deprecated, use " + SPATIALMAP_VERSION + " instead" );
    			this.addLocalName( CBKORT_BUILDVERSION, var( SPATIALMAP_VERSION ), "Deprecated, use " + SPATIALMAP_VERSION + " instead" );
    			this.addLocalName( CBINFO_TITLE, CBInfoConst.title + "" );
    			this.addLocalName( CBINFO_COPYRIGHTYEAR, CBInfoConst.copyrightyear + "" );
    			this.setLocalDescription( CBINFO_COPYRIGHTYEAR, "The copyright year" );
    			this.addLocalName( CBINFO_COPYRIGHT, CBInfoConst.copyright );
    			this.setLocalDescription( CBINFO_COPYRIGHT, "The SpatialMap copyright string" );
    			this.addLocalName( CBInfoParam.CBINFO_JAVA_VERSION_IGNORE, FALSE, "Ignore bad java version and continue anyway" );
    			this.addLocalName( CBInfoParam.CBINFO_JAVA_VENDOR_IGNORE, FALSE, "Ignore bad java vendor and continue anyway" );
    			this.addLocalName( CBINFO_OUTPUT_ALLWAYSPCOMPOSITE, TRUE );
    			this.addLocalName( CBINFO_OUTPUT_USEREQUESTNAME, FALSE );
    			this.addLocalName( CBINFO_OUTPUT_NULLVALUE, "" );
    			this.addLocalName( CBINFO_POSTGIS_USEOLDSPATIAL, FALSE, "Use oldstyle Spatial functions (without \"st_\" prefix; only required for pre-8.4 postgis databases)" );
    			this.addLocalName( CBINFO_HOME );
    			this.addLocalName( CBINFO_WWWROOT_DIR );
    			// The directory defaults chain through one another. With cbinfo.wwwroot.dir
    			// expanded to /srv/www, cbinfo.webinf.dir is /srv/www/WEB-INF, cbinfo.config.dir
    			// is /srv/www/WEB-INF/config and cbinfo.profiles.dir is
    			// /srv/www/WEB-INF/config/profiles. Overriding one link therefore moves every path
    			// built on it.
    			this.addLocalName( CBINFO_WEBINF_DIR, var( CBINFO_WWWROOT_DIR ) + FS + WEBINF_DIR );
    			// This is the same directory as cbinfo.public.tmp.dir, but the default keeps a
    			// trailing slash: "[cbinfo.wwwroot.dir]/tmp/" against "[cbinfo.wwwroot.dir]/tmp".
    			this.addLocalName( CBINFO_IMAGEPATH_DIR, var( CBINFO_WWWROOT_DIR ) + FS + TMP_DIR + FS );
    			this.addLocalName( CBINFO_LOG_DIR, var( CBINFO_WEBINF_DIR ) + FS + LOG_DIR );
    			// Both temp names point at cbinfo.private.tmp.dir, which is declared three lines
    			// further down. The order is harmless because only the text
    			// "[cbinfo.private.tmp.dir]" is stored here.
    			this.addLocalName( CBINFO_TEMP_DIR, var( CBINFO_PRIVATE_TMP_DIR ) );
    			this.addLocalName( CBINFO_TMP_DIR, var( CBINFO_PRIVATE_TMP_DIR ) );
    			this.addLocalName( CBINFO_PUBLIC_TMP_DIR, var( CBINFO_WWWROOT_DIR ) + FS + TMP_DIR );
    			// The private tmp directory, like config, log, data and wmscache, lies under
    			// WEB-INF, and a servlet container does not serve WEB-INF files directly.
    			// cbinfo.public.tmp.dir lies under the web root instead and ends in the same "tmp"
    			// segment as the cbinfo.tmp.url default.
    			this.addLocalName( CBINFO_PRIVATE_TMP_DIR, var( CBINFO_WEBINF_DIR ) + FS + TMP_DIR );
    			this.addLocalName( CBINFO_LIB_DIR, var( CBINFO_WEBINF_DIR ) + FS + "lib" );
    			this.addLocalName( CBINFO_DATA_DIR, var( CBINFO_WEBINF_DIR ) + FS + DATA_DIR );
    			this.addLocalName( CBINFO_CACHE_DIR, var( CBINFO_SITE_DIR ) + "/cache" );
    			this.addLocalName( CBINFO_SHAPE_DIR, var( CBINFO_DATA_DIR ) + FS + SHP_DIR );
    			this.addLocalName( CBINFO_RESOURCES_DIR, var( CBINFO_WEBINF_DIR ) + FS + RESOURCES_DIR );
    			// Fonts and symbols sit under cbinfo.resources.dir with literal "/fonts" and
    			// "/symbols" segments. These directories are separate from the fontset and
    			// symbolset file keys, which default to empty text.
    			this.addLocalName( CBINFO_FONTSET_DIR, var( CBINFO_RESOURCES_DIR ) + "/fonts", "MapServer font resource directory" );
    			this.addLocalName( CBINFO_SYMBOLSET_DIR, var( CBINFO_RESOURCES_DIR ) + "/symbols", "MapServer symbol resource directory" );
    			this.addLocalName( CBINFO_TRUSTSTORE_DIR, var( CBINFO_RESOURCES_DIR ) + "/truststore", "SSL/TLS truststore directory" );
    			// This references cbinfo.installation.dir, which is only declared near the end of
    			// init(). Only text is stored here, so the order does not matter.
    			this.addLocalName( CBINFO_SHAREDDATA_DIR, var( CBINFO_INSTALLATION_DIR ) + "/shareddata", "Directory containing spatial data shared by sites" );
    			this.addLocalName( CBINFO_CONFIG_DIR, var( CBINFO_WEBINF_DIR ) + FS + CONFIG_DIR );
    			this.addLocalName( CBINFO_PROFILES_DIR, var( CBINFO_CONFIG_DIR ) + FS + PROFILES_DIR );
    			this.addLocalName( CBINFO_THEMES_DIR, var( CBINFO_CONFIG_DIR ) + FS + THEMES_DIR );
    			this.addLocalName( CBINFO_TOOLS_DIR, var( CBINFO_CONFIG_DIR ) + FS + TOOLS_DIR );
    			this.addLocalName( CBINFO_QUERIES_DIR, var( CBINFO_CONFIG_DIR ) + FS + QUERIES_DIR );
    			this.addLocalName( CBINFO_XSL_DIR, var( CBINFO_CONFIG_DIR ) + FS + XSL_DIR );
    			// Layers share the themes directory by default, so overriding cbinfo.themes.dir
    			// moves both.
    			this.addLocalName( CBINFO_LAYERS_DIR, var( CBINFO_THEMES_DIR ) );
    			this.addLocalName( CBINFO_PRESENTATIONS_DIR, var( CBINFO_CONFIG_DIR ) + FS + PRESENTATIONS_DIR );
    			this.addLocalName( CBINFO_MISC_DIR, var( CBINFO_CONFIG_DIR ) + FS + MISC_DIR );
    			this.addLocalName( CBINFO_MODULES_DIR, var( CBINFO_CONFIG_DIR ) + FS + MODULES_DIR );
    			// Custom module configuration sits inside the modules directory by default, so it
    			// moves along when cbinfo.modules.dir is overridden.
    			this.addLocalName( CBINFO_MODULES_CONFIG_DIR, var( CBINFO_MODULES_DIR ) + "/custom" );
    			this.addLocalName( CBINFO_DATASOURCES_DIR, var( CBINFO_CONFIG_DIR ) + FS + DATASOURCES_DIR );
    			this.addLocalName( CBINFO_PAGES_DIR, var( CBINFO_CONFIG_DIR ) + FS + PAGES_DIR );
    			this.addLocalName( CBINFO_LANG_DIR, var( CBINFO_CONFIG_DIR ) + FS + LANG_DIR );
    			// Embedded files sit under cbinfo.data.dir, so overriding the data directory moves
    			// them along with the shape directory.
    			this.addLocalName( CBINFO_EMBED_DIR, var( CBINFO_DATA_DIR ) + "/embedded" );
    			this.addLocalName( CBINFO_IMAGEPATH_AUTODELETE, TRUE );
    			// The age below is a fixed 3600 seconds, one hour, unlike the temp directory age,
    			// which is derived from the session age.
    			this.addLocalName( CBINFO_IMAGEPATH_AUTODELETE_FREQ, "67" );
    			this.addLocalName( CBINFO_IMAGEPATH_AUTODELETE_AGE, "3600", "The age in seconds before a temporary file gets deleted from the public temporary directory \"/tmp\"" );
    			this.addLocalName( CBINFO_IMAGEPATH_AUTODELETE_MAX, "300" );
    			this.addLocalName( CBINFO_IMAGEPATH_AUTODELETE_FILTER, "" );
    			this.addLocalName( CBINFO_FILEWATCH_LOGFILE, "" );
    			this.addLocalName( CBINFO_FILEWATCH_FILENAME_REGEX, "" );
    			this.addLocalName( CBINFO_FILEWATCH_TEXTBEFORE_REGEX, "" );
    			this.addLocalName( CBINFO_FILEWATCH_TEXTAFTER_REGEX, "" );
    			// This is the same default path as cbinfo.servlet.config a few lines below.
    			this.addLocalName( CBINFO_CONFIG, var( CBINFO_CONFIG_DIR ) + FS + "cbinfo.xml" );
    			this.addLocalName( CBINFO_DATASOURCES, var( "datasources.xml" ) );
    			this.addLocalName( CBINFO_PAGES, var( "pages.xml" ) );
    			// The MapServer template lies in cbinfo.temp.dir, which is the private tmp
    			// directory under WEB-INF by default.
    			this.addLocalName( CBINFO_MAPSERVER_TEMPLATE, var( CBINFO_TEMP_DIR ) + FS + MAPSERVER_TEMPLATE );
    			this.addLocalName( CBINFO_SERVLET_CONFIG, var( CBINFO_CONFIG_DIR ) + FS + "cbinfo.xml" );
    			this.addLocalName( CBINFO_HANDLER_CONFIG, "" );

    			// SystemUtils.iso8601date() is called once, while this default string is built.
    			// The date in the file name is the one current when init() runs, not when a line
    			// is written.
    			this.addLocalName( CBINFO_MAPSERVER_LOG, var( CBINFO_LOG_DIR ) + FS + "mapserver." + SystemUtils.iso8601date() + ".log" );
    			this.addLocalName( CBINFO_DATASOURCES, var( CBINFO_DATASOURCES_DIR ) + FS + "standard" + FS + DATASOURCES_DIR + ".xml" );
    			this.addLocalName( CBINFO_PAGES, var( CBINFO_PAGES_DIR ) + FS + "standard" + FS + PAGES_DIR + ".xml" );
    			this.addLocalName( CBINFO_SERVICES, var( CBINFO_MISC_DIR ) + FS + "standard" + FS + "services.xml" );
    			this.addLocalName( CBINFO_MODULES, var( CBINFO_CONFIG_DIR ) + "/modules.xml" );
    			this.addLocalName( CBINFO_MODULES_STANDARD, var( CBINFO_CONFIG_DIR ) + "/modules_standard.xml" );
    			this.addLocalName( CBINFO_FUNCTIONS, var( CBINFO_MISC_DIR ) + FS + "custom" + FS + "functions.xml" );
    			this.addLocalName( CBINFO_APPLICATIONS, var( CBINFO_MISC_DIR ) + FS + "standard" + FS + "applications.xml" );
    			this.addLocalName( CBINFO_SCALEBARS, var( CBINFO_MISC_DIR ) + FS + "standard" + FS + "scalebars.xml" );
    			this.addLocalName( CBINFO_DATABASES, var( CBINFO_QUERIES_DIR ) + FS + "standard" + FS + "databases.xml" );
    			this.addLocalName( CBINFO_PROFILES, var( CBINFO_PROFILES_DIR ) + FS + "profiles.xml" );
    			this.addLocalName( CBINFO_PROFILE_THEMEACTIONS_INCLUDE, var( CBINFO_PROFILES_DIR ) + "/includes/standard/tools_themeactions.xml", "Path to the themeactions tool include file" );
    			this.addLocalName( CBINFO_PROFILE_BUILDMAPFILE, TRUE );
    			this.addLocalName( CBINFO_XSL_MAP, var( CBINFO_XSL_DIR ) + FS + "standard" + FS + "map.xsl" );
    			this.addLocalName( CBINFO_XSL_MAPCHANGE, var( CBINFO_XSL_DIR ) + FS + "standard" + FS + "map-change.xsl" );
    			this.addLocalName( CBINFO_XSL_QUERYRESULT, var( CBINFO_XSL_DIR ) + FS + "standard" + FS + "queryresult.xsl" );
    			this.addLocalName( CBINFO_MAPSERVER_BASE_DIR, "" );
    			// The MapServer directory defaults to empty text, yet several defaults chain from
    			// it: mapserv, shptree, both plugins and ogr2ogr, and, through
    			// cbinfo.mapserver.projlib.dir, cs2cs and the EPSG file. This one key places the
    			// whole tool set.
    			this.addLocalName( CBINFO_MAPSERVER_DIR, "" );
    			this.addLocalName( CBINFO_MAPSERVER_RESOURCES_OLDSTYLE, FALSE, "If true, use oldstyle (single-file) MapServer fonts and symbol definitions" );
    			this.addLocalName( CBINFO_MAPSERVER_MAPFILE_OLDSTYLE, FALSE, "If true, use oldstyle Mapfile generation (only for MapServer 5)" );
    			this.addLocalName( CBINFO_MAPSERVER_CLASSIFICATION_LOWERCASE, TRUE, "If true, lowercase the values of CLASSITEM and LABELITEM, in order to make the Mapserver/Postgis integration case-insensitive" );
    			this.addLocalName( CBINFO_MAPSERVER_CLASSIFICATION_CHARSET_DUALENCODING, TRUE, "If true, encode non-ASCII classification expressions in both Latin1 and UTF-8" );
    			this.addLocalName( CBINFO_MAPSERVER_EXPRESSION_FIELD_LOWERCASE, TRUE, "If true, lowercase [field] references in expressions, in order to make the Mapserver/Postgis integration case-insensitive" );
    			
    			// This is the same private tmp directory that cbinfo.temp.dir and cbinfo.tmp.dir
    			// point to.
    			this.addLocalName( CBINFO_MAPSERVER_TEMPPATH, var( CBINFO_PRIVATE_TMP_DIR ), "Directory where Mapserver should put its temporary files.  Note that this directory does not get cleaned if it is changed from its default value." );
    			this.addLocalName( CBINFO_MAPSERVER_EXPRESSION_CHARSET_OLDSTYLE, TRUE, "DEPRECATED, this parameter is no longer used" );
    			
    			// The four OS checks choose the executable names once, at init time; only the
    			// ".exe" suffix differs between the branches. cbinfo.wms.mapserver.exe references
    			// cbinfo.mapserver.exe, so it inherits this choice.
    			if ( GlobalRessources.isWindows() ) 
    			{
    				this.addLocalName( CBINFO_MAPSERVER_EXE, var( CBINFO_MAPSERVER_DIR ) + FS + "mapserv.exe" );
    			} 
    			else 
    			{
    				this.addLocalName( CBINFO_MAPSERVER_EXE, var( CBINFO_MAPSERVER_DIR ) + FS + "mapserv" );
    			}
    			if ( GlobalRessources.isWindows() ) 
    			{
    				this.addLocalName( CBINFO_OGR2OGR_EXE, var( CBINFO_OGR2OGR_DIR ) + FS + "ogr2ogr.exe" );
    			} 
    			else 
    			{
    				this.addLocalName( CBINFO_OGR2OGR_EXE, var( CBINFO_OGR2OGR_DIR ) + FS + "ogr2ogr" );
    			}
    			
    			if ( GlobalRessources.isWindows() ) 
    			{
    				this.addLocalName( CBINFO_TRANSFORMER_EXE, var( CBINFO_MAPSERVER_PROJLIB_DIR ) + FS + "cs2cs.exe" );
    			} 
    			else 
    			{
    				this.addLocalName( CBINFO_TRANSFORMER_EXE, var( CBINFO_MAPSERVER_PROJLIB_DIR ) + FS + "cs2cs" );
    			}

    			if ( GlobalRessources.isWindows() ) 
    			{
    				this.addLocalName( CBINFO_SHPTREE_EXE, var( CBINFO_MAPSERVER_DIR ) + FS + "shptree.exe" );
    			} 
    			else 
    			{
    				this.addLocalName( CBINFO_SHPTREE_EXE, var( CBINFO_MAPSERVER_DIR ) + FS + "shptree" );
    			}
    			
    			// This is declared after cbinfo.ogr2ogr.exe already references it, which is
    			// harmless because only text was stored. Its default is the MapServer directory,
    			// and cbinfo.mapserver.projlib.dir defaults to that directory as well. So by
    			// default mapserv, shptree, ogr2ogr and cs2cs all resolve into one folder.
    			this.addLocalName( CBINFO_OGR2OGR_DIR, var( CBINFO_MAPSERVER_DIR ), "Base directory for ogr2ogr" );
    			this.addLocalName( CBINFO_OGR2OGR_GDAL_DIR, var( CBINFO_OGR2OGR_DIR ) + "/share/gdal" );
    			this.addLocalName( CBINFO_OGR2OGR_GDALPLUGINS_DIR, var( CBINFO_OGR2OGR_DIR ) + "/share/gdalplugins" );
    			this.addLocalName( CBINFO_OGR2OGR_ENV, null, "Comma-separated list of environment variable definitions to be passed to ogr2ogr" );
    			this.addLocalName( CBINFO_OGR2OGR_SHOWCOMMAND, FALSE, "If true, log the full ogr2ogr command in the spatialmap stdout log" );

    			this.addLocalName( CBINFO_MAPSERVER_EPSG );
    			// With cbinfo.mapserver.dir expanded to /opt/ms, the chain
    			// cbinfo.mapserver.projlib.dir -> cbinfo.mapserver.projlib gives
    			// /opt/ms/share/proj, and this file becomes /opt/ms/share/proj/epsg.
    			this.addLocalName( CBINFO_MAPSERVER_EPSG_FILE, var( CBINFO_MAPSERVER_PROJLIB ) + "/epsg", "The path the to the MapServer EPSG file" );
    			this.addLocalName( CBINFO_MAPSERVER_SHOWCOMMAND, FALSE, "If true, log the full Mapserver command in the spatialmap stdout log" );
    			this.addLocalName( CBINFO_MAPSERVER_PROJLIB_DIR, var( CBINFO_MAPSERVER_DIR ) );
    			this.addLocalName( CBINFO_MAPSERVER_PROJLIB, var( CBINFO_MAPSERVER_PROJLIB_DIR ) + FS + "share" + FS + "proj" );
    			this.addLocalName( CBINFO_MAPSERVER_MAX_RENDER_TIME, "30", "The maximum time (in seconds) to allow Mapserver to return a reply before it is aborted.  Increase this value if print is timing out." );
    			this.addLocalName( CBINFO_MAPSERVER_MAPFILE_ENCODING, "UTF-8", "The encoding used for the MapServer configuration file.  This should match the encoding of the database *connection* used (not the data encoding)." );
    			this.addLocalName( CBINFO_MAPSERVER_VERSION, "5" );
    			this.addLocalName( CBINFO_MAPSERVER_ARCSDE_PLUGIN, var( CBINFO_MAPSERVER_DIR ) + FS + "ms_sde_plugins" + FS + "msplugin_sde_92.dll" );
    			this.addLocalName( CBINFO_MAPSERVER_MSSQL_PLUGIN, var( CBINFO_MAPSERVER_DIR ) + FS + "plugins" + FS + "msplugin_mssql2008.dll" );
    			this.addLocalName( CBINFO_MAPSERVER_MSSQL_CONNECTIONTYPE, "plugin" );
    			this.addLocalName( CBINFO_MAPSERVER_ORACLE_PLUGIN );
    			this.addLocalName( CBINFO_MAPSERVER_POSTGIS_PLUGIN );
    			this.addLocalName( CBINFO_MAPSERVER_DEBUG_LEVEL, "off" );
    			this.addLocalName( CBINFO_MAPSERVER_LAYER_DEBUG_LEVEL, "off" );
    			this.addLocalName( CBINFO_MAPSERVER_ENV, null, "Comma-separated list of environment variable definitions to be passed to mapserver" );
    			this.addLocalName( CBINFO_MAPSERVER_USERESOLUTION, FALSE );
    			this.addLocalName( CBINFO_MAPSERVER_SYMBOLSET_STANDARD, "" );
    			this.addLocalName( CBINFO_MAPSERVER_SYMBOLSET_CUSTOM, "" );
    			this.addLocalName( CBINFO_MAPSERVER_SYMBOLSET_GENERATED, "" );
    			this.addLocalName( CBINFO_MAPSERVER_FONTSET_STANDARD, "" );
    			this.addLocalName( CBINFO_MAPSERVER_FONTSET_CUSTOM, "" );
    			this.addLocalName( CBINFO_MAPSERVER_FONTSET_GENERATED, "" );
    			this.addLocalName( CBINFO_SYMBOLSET, "" );
    			this.addLocalName( CBINFO_FONTSET, "" );
    			this.addLocalName( CBINFO_THEME_ALLOWUNDERSCORE, TRUE );
    			this.addLocalName( CBINFO_THEME_USEDEFAULTLAYERNAMES, FALSE );
    			this.addLocalName( CBINFO_THEME_SINGLETILE_MAXSCALE, "" );
    			this.addLocalName( CBINFO_THEME_CLIENTLAYER_FORMAT, "" );
    			this.addLocalName( CBINFO_THEME_CLIENTLAYER_RATIO, "1.5", "The default size factor for singletiles (default is 1.5)" );
    			this.addLocalName( CBINFO_THEME_FAILONERROR, "false", "Let the profile fail if the theme file is missing or contains errors" );
    			this.addLocalName( CBINFO_THEME_WMSCACHING, TRANSIENT );
    			this.addLocalName( CBINFO_THEMEGROUP_SELECTABLE, FALSE );
    			this.addLocalName( CBINFO_SERVLET_CONFIG_LASTMODIFIED );
    			this.addLocalName( CBINFO_SERVLET_LOG_ERROREXCLUSIONFILTER, "Session, RequestManager" );
    			this.addLocalName( CBINFO_SPATIALQUERY_RESULTFORMAT, "2" );
    			this.addLocalName( CBINFO_SPATIALQUERY_PARTIALSAVE, FALSE );
    			this.addLocalName( CBINFO_SPATIALQUERY_VALIDATESELECTOR, FALSE );
    			this.addLocalName( CBINFO_SPATIALQUERY_VALIDATETARGET, FALSE );
    			this.addLocalName( CBINFO_SITE_PROTOCOL, "http", "The protocol used to access the site; 'http' or 'https'" );
    			this.addLocalName( CBINFO_SITE_HOST );
    			this.addLocalName( CBINFO_SITE_SERVICE );
    			this.addLocalName( CBINFO_SITE_URL );
    			this.addLocalName( CBINFO_SERVER_HOST );
    			this.addLocalName( CBINFO_SERVER_SERVICE );
    			this.addLocalName( CBINFO_SERVER_URL );
    			this.addLocalName( CBINFO_SITE_PROXYPORT );
    			this.addLocalName( CBINFO_BASE_URL, "" );
    			// The URL defaults use a literal "/" rather than FS (the same character). With a
    			// base URL of /site, the js URL becomes "/site/js" and the session servlet URL
    			// "/site/session".
    			this.addLocalName( CBINFO_JS_URL, var( CBINFO_BASE_URL ) + "/" + JS_DIR );
    			this.addLocalName( CBINFO_CSS_URL, var( CBINFO_BASE_URL ) + "/" + CSS_DIR );
    			this.addLocalName( CBINFO_TMP_URL, var( CBINFO_BASE_URL ) + "/" + TMP_DIR );
    			this.addLocalName( CBINFO_IMAGES_URL, var( CBINFO_BASE_URL ) + "/" + IMAGES_DIR );
    			// The servlet path is a literal segment, not a named constant, unlike the js, css,
    			// tmp, images and session segments around it.
    			this.addLocalName( CBINFO_SERVLET_URL, var( CBINFO_BASE_URL ) + "/spatialmap" );
    			this.addLocalName( CBINFO_SESSIONSERVLET_URL, var( CBINFO_BASE_URL ) + "/" + SESSION );
    			this.addLocalName( CBINFO_MODULES_AUTODEPLOY, TRUE );
    			this.addLocalName( CBINFO_WEBAPP_NAME );
    			this.addLocalName( CBINFO_EMPTYPAGE );
    			this.addLocalName( CBINFO_TEST_CREATESESSION );
    			this.addLocalName( CBINFO_GEOMETRY_CATCHERRORS, FALSE );
    			this.addLocalName( CBINFO_EXPRESSION_SHORTCIRCUITEVALUATION, TRUE );
    			// This expands to three entries separated by ';'. The middle entry
    			// "[cbinfo.site.dir]/data" is the same text as the cbinfo.site.data.dir default
    			// but written out in full, so overriding cbinfo.site.data.dir does not change this
    			// list.
    			this.addLocalName( CBINFO_EXPRESSION_ALLOWEDFILEPATHS, var( CBINFO_PRIVATE_TMP_DIR ) + ";" + var( CBINFO_SITE_DIR ) + "/" + DATA_DIR + ";" + var( CBINFO_DATA_DIR ), "A semicolon separated list of filepaths where file access is allowed by the File function in datasource expressions. Filenames used in the File function must start with an allowed filepath." );
    			this.addLocalName( CBINFO_MODE_PRODUCTION, TRUE, "True if this is a production (non-test) site" );
    			this.addLocalName( CBINFO_SITE_TYPE, "", "The type of this site (\"sandkasse\", \"produktion\", \"borgersite\")" );
    			this.addLocalName( CBINFO_MODULES_PARAMETER_EXPANSION_OLDSTYLE, FALSE, "If true, module parameters are expanded on definition (old, wrong behaviour)" );
    			this.addLocalName( CBINFO_LOCALE_DECIMAL_CHARACTER, "@", "Character used to indicate decimal point (automatically derived from cbinfo.locale)" );
    			this.addLocalName( CBINFO_LOCALE_GROUP_SEPARATOR, "%", "Character used to group thousands (automatically derived from cbinfo.locale)" );
    			// The OS type is read once, while init() runs, like the executable names chosen
    			// further down.
    			this.addLocalName( CBINFO_OS_TYPE, GlobalRessources.getOsType(), "The operating system Spatial Suite is running on (windows, linux)" );
    			// These four bounds are the only input to the cbinfo.map.defaultextent default
    			// further down.
    			this.addLocalName( CBINFO_MAP_MIN_X_WC, "-99999999" );
    			this.addLocalName( CBINFO_MAP_MAX_X_WC, "99999999" );
    			this.addLocalName( CBINFO_MAP_MIN_Y_WC, "-99999999" );
    			this.addLocalName( CBINFO_MAP_MAX_Y_WC, "99999999" );
    			this.addLocalName( CBINFO_MAP_COORDINATEPRECISION, "0" );
    			this.addLocalName( CBINFO_MAP_DISPLAYBUFFER, "+20 pct!300+minimum" );
    			this.addLocalName( CBINFO_MAP_SRS, var( CBINFO_MAPSERVER_EPSG ) );
    			this.addLocalName( CBINFO_MAP_BUILDLAYER, TRUE );
    			this.addLocalName( CBINFO_MAP_MAXEXTENT, "120000 5661139.2 958860.8 6500000" );
    			// The order is min x, min y, max x, max y, separated by single spaces. From the
    			// four bounds above it expands to "-99999999 -99999999 99999999 99999999".
    			this.addLocalName( CBINFO_MAP_DEFAULTEXTENT, var( CBINFO_MAP_MIN_X_WC ) + " " + var( CBINFO_MAP_MIN_Y_WC ) + " " + var( CBINFO_MAP_MAX_X_WC ) + " " + var( CBINFO_MAP_MAX_Y_WC ) );
    			// Each resolution is double the one before it; the twelfth is 0.8 x 2^11 = 1638.4.
    			// Changing one entry without the others breaks that doubling.
    			this.addLocalName( CBINFO_MAP_RESOLUTIONS, "0.8, 1.6, 3.2, 6.4, 12.8, 25.6, 51.2, 102.4, 204.8, 409.6, 819.2, 1638.4" );
    			this.addLocalName( CBINFO_MAP_RELOADATTEMPTS, "0" );
    			this.addLocalName( CBINFO_MAP_USEKINETICDRAG, TRUE );
    			this.addLocalName( CBINFO_FILEHANDLER_UPDATEPATH );
    			this.addLocalName( CBINFO_FILEHANDLER_UPDATEFILETYPES );
    			this.addLocalName( CBINFO_GUI_NICESCROLL_ENABLED, TRUE );
    			// This uses the same cbinfo.mapserver.epsg reference as cbinfo.map.srs, so data
    			// and map share one SRS unless one of them is overridden.
    			this.addLocalName( CBINFO_DATA_SRS, var( CBINFO_MAPSERVER_EPSG ) );
    			this.addLocalName( CBINFO_SES_CHECKID, TRUE );
    			this.addLocalName( CBINFO_SES_IDPARAM, "sessionid" );
    			this.addLocalName( CBINFO_SES_MAXSESSION, "10000" );
    			this.addLocalName( CBINFO_SES_AUTOCREATE, TRUE );
    			this.addLocalName( CBINFO_SES_AUTODELETE, TRUE );
    			// Read as seconds, as the one-hour margin added to it below implies: 28800 is 8 x
    			// 3600, eight hours.
    			this.addLocalName( CBINFO_SES_AUTODELETE_AGE, "28800" );
    			this.addLocalName( CBINFO_SES_AUTODELETE_AGETYPE, "lastused" );
    			// Concatenating a long with "" gives its decimal text, so these store "121" and
    			// "1000".
    			this.addLocalName( CBINFO_SES_AUTODELETE_FREQ, "" + AUTODELETE_FREQ );
    			this.addLocalName( CBINFO_SES_AUTODELETE_MAX, "" + AUTODELETE_MAX );
    			this.addLocalName( CBINFO_SES_AUTODELETE_REMOVEFILES, TRUE );
    			this.addLocalName( CBINFO_SES_URLPARAMETERS_PERSISTENT, FALSE );
    			this.addLocalName( CBINFO_SES_URLPARAMETERS_PERSISTENTFILTER, "*" );
    			this.addLocalName( CBINFO_SES_EXPORT_SESSIONDATA, TRUE );
    			this.addLocalName( CBINFO_SES_EXPORT_SESSIONDATA_THRESHOLD, "0" );
    			this.addLocalName( CBINFO_TEMP_AUTODELETE, TRUE );
    			this.addLocalName( CBINFO_TEMP_AUTODELETE_FREQ, "300" );
    			// Long.parseLong throws NumberFormatException when its text is not a plain decimal
    			// number. The catch then stores the fixed age below, so init() carries on instead
    			// of failing.
    			try 
    			{
    				// Let the temp directory live 1 hour longer than the session directory
    				this.addLocalName( CBINFO_TEMP_AUTODELETE_AGE, "" + ( Long.parseLong( var( CBINFO_SES_AUTODELETE_AGE ) ) + 3600 ) );
    			} 
    			catch ( final Exception e ) 
    			{
    				// 32400 is the session age default 28800 plus 3600, which keeps the one-hour
    				// margin of the line above. If the session age default changes, this figure
    				// has to change with it.
    				this.addLocalName( CBINFO_TEMP_AUTODELETE_AGE, "32400" );
    			}
    			this.addLocalName( CBINFO_TEMP_AUTODELETE_MAX, "1000" );
    			// As a regular expression, ".*" matches every file name.
    			this.addLocalName( CBINFO_TEMP_AUTODELETE_FILTER, ".*" );
    			this.addLocalName( CBINFO_CONFIG_RELOADFREQ, "86400" );
    			this.addLocalName( CBINFO_CONFIG_IGNOREFILECHANGES, "false", "Don't check for modified configuration files at regular intervals.  A manual site reload is required for changes to take effect." );
    			this.addLocalName( CBINFO_CONFIG_DEEPCHECKINTERVAL, "5" );
    			this.addLocalName( CBINFO_DB_USEBINDEXPR, TRUE );
    			this.addLocalName( CBINFO_DB_DEBUG, FALSE );
    			this.addLocalName( CBINFO_WFS_DEBUG, FALSE );
    			this.addLocalName( CBINFO_WS_DEBUG, FALSE );
    			// The web service timeout "120" is the same text that jdaf.ses.connecttimeout gets
    			// after super.init(), but the two are separate literals that do not follow each
    			// other.
    			this.addLocalName( CBINFO_WS_TIMEOUT, "120" );
    			this.addLocalName( CBINFO_DSLOG_LOGDATASOURCE, "datasourcelog" );
    			this.addLocalName( CBINFO_DSLOG_LOGCOMMAND, "write" );
    			this.addLocalName( CBINFO_DSLOG_CONDITION, TRUE );
    			this.addLocalName( CBINFO_DSLOG_LOGPOINT, "after" );
    			this.addLocalName( CBINFO_DSLOG_TEMPLATE, var( CBINFO_MISC_DIR ) + FS + "standard" + FS + "datasourcelog.xml" );
    			// As with the MapServer log, the date is fixed into the name when init() runs.
    			// Unlike that default, this name has no directory part.
    			this.addLocalName( CBINFO_DSLOG_LOG, "datasource-" + SystemUtils.iso8601date() + ".log" );
    			this.addLocalName( CBINFO_XSL_TRANSFORM_MEMORY_TRESHOLD, "100" );
    			this.addLocalName( CBINFO_WMS_MAPSERVER_EXE, var( CBINFO_MAPSERVER_EXE ) );
    			this.addLocalName( CBINFO_WMS_PASSWORD, "" );
    			this.addLocalName( CBINFO_WMS_PASSWORDPARAM, "password" );
    			// The WMS request parameters default to the names "password" and "servicename".
    			// cbinfo.wms.onlineresource writes the same "servicename" text as a literal in its
    			// URL rather than referring to this key.
    			this.addLocalName( CBINFO_WMS_SERVICEPARAM, "servicename" );
    			this.addLocalName( CBINFO_WMS_IPADDR_REGEX, "" );
    			this.addLocalName( CBINFO_WMS_CONTENTTYPE );
    			this.addLocalName( CBINFO_WMS_IGNORESRS, FALSE );
    			this.addLocalName( CBINFO_WMS_SERVICENAMEREQUIRED, TRUE );
    			// 102400 is 100 x 1024.
    			this.addLocalName( CBINFO_WMS_OUTPUTBUFFERSIZE, "102400" );
    			this.addLocalName( CBINFO_WMS_SESSIONREQUIRED, "false" );
    			// This follows cbinfo.wms.sessionrequired unless it is set on its own.
    			this.addLocalName( CBINFO_WMS_PROFILES_SESSIONREQUIRED, var( CBINFO_WMS_SESSIONREQUIRED ) );
    			this.addLocalName( CBINFO_WMS_SHOWCOPYRIGHTTEXT, "false" );
    			this.addLocalName( CBINFO_WMS_SHOWDYNAMICLAYERS, "false" );
    			this.addLocalName( CBINFO_WMS_PUBLISHPROFILES, "true" );
    			this.addLocalName( CBINFO_WMS_EXCEPTIONOVERRIDE, "" );
    			this.addLocalName( CBINFO_WMS_EXCEPTIONOVERRIDE_EXPR );
    			this.addLocalName( CBINFO_WMS_FORMATOVERRIDE, "" );
    			this.addLocalName( CBINFO_WMS_FORMATOVERRIDE_EXPR );
    			this.addLocalName( CBINFO_WMS_TILESIZE, "256" );
    			this.addLocalName( CBINFO_WMS_TITLE, "SpatialMap " + var( SPATIALMAP_VERSION ) );
    			// This goes through two levels of reference: cbinfo.wms.srs -> cbinfo.map.srs ->
    			// cbinfo.mapserver.epsg. That last one is added in this method with no default, so
    			// the result is "EPSG:" followed by whatever cbinfo.mapserver.epsg is set to.
    			this.addLocalName( CBINFO_WMS_SRS, "EPSG:" + var( CBINFO_MAP_SRS ) );
    			// This is written as "[" + name + "]" rather than with var(). The text is the
    			// same, because the constant has no surrounding spaces for var() to trim.
    			this.addLocalName( CBINFO_WMS_ONLINERESOURCE, "[" + CBINFO_SERVER_URL + "]/wms?servicename={{PROFILE}}", "The value '{{PROFILE}}' automatically expands to the correct profile name" );
    			this.addLocalName( CBINFO_WMS_CACHE_ENABLE, "false" );
    			// The default filter is the expression text request='getmap', stored as a plain
    			// string like the key expressions below.
    			this.addLocalName( CBINFO_WMS_CACHE_REQUESTFILTER, "request='getmap'" );
    			this.addLocalName( CBINFO_WMS_CACHE_PERSISTENT_FILTER, "" );
    			this.addLocalName( CBINFO_WMS_CACHE_ACCEPTLAYERS, "" );
    			this.addLocalName( CBINFO_WMS_CACHE_REJECTLAYERS, "" );
    			this.addLocalName( CBINFO_WMS_CACHE_ACCEPTCONTENTTYPES, "*image*" );
    			this.addLocalName( CBINFO_WMS_CACHE_REJECTCONTENTTYPES, "" );
    			this.addLocalName( CBINFO_WMS_CACHE_KEYEXPRESSION_SEPARATOR, "#" );
    			// The '#' literals split the key into four groups: service, version and srs;
    			// layers; style and image settings; and bbox. They are the same character as the
    			// separator default above, so changing one without the other leaves them out of
    			// step.
    			this.addLocalName( CBINFO_WMS_CACHE_KEYEXPRESSION, "servicename + '-' + version + '-' + Replace(srs,':','-') + '#' +layers + '#' + sld + '-' + styles  + '-' + transparent + '-' + bgcolor + '-' + width + '-' + height + '-' + Replace(format,'/','-') + '#'+Replace(bbox,',','-')" );
    			// This follows the transient key expression unless it is set on its own.
    			this.addLocalName( CBINFO_WMS_CACHE_PERSISTENT_KEYEXPRESSION, var( CBINFO_WMS_CACHE_KEYEXPRESSION ) );
    			this.addLocalName( CBINFO_WMS_CACHE_SIZE, "10000" );
    			// One day is written out in seconds as 1 * 24 * 3600 = 86400. The persistent age
    			// below is 365 * 24 * 3600 = 31536000, well inside the int range (max 2147483647),
    			// so the int arithmetic cannot overflow.
    			this.addLocalName( CBINFO_WMS_CACHE_TRANSIENT_AGE, "" + ( 1 * 24 * 3600 ) );
    			this.addLocalName( CBINFO_WMS_CACHE_PERSISTENT_AGE, "" + ( 365 * 24 * 3600 ) );
    			this.addLocalName( CBINFO_WMS_CACHE_DIR, var( CBINFO_WEBINF_DIR ) + FS + WMSCACHE_DIR );
    			this.addLocalName( CBINFO_WMS_CACHE_TRANSIENT_DIR, var( CBINFO_WMS_CACHE_DIR ) + FS + TRANSIENT );
    			this.addLocalName( CBINFO_WMS_CACHE_PERSISTENT_DIR, var( CBINFO_WMS_CACHE_DIR ) + FS + "persistent" );
    			this.addLocalName( CBINFO_WMS_CACHE_ADMIN_SHOWLEVELS, "3" );
    			// The URL path starts with a literal path, not with cbinfo.servlet.url, so a
    			// non-empty cbinfo.base.url is not added in front of it. The bracketed names
    			// profile, layername and index are not keys registered in init().
    			this.addLocalName( CBINFO_LEGEND_URLTEMPLATE, "/spatialmap?page=legend&profile=[profile]&layer=[layername]&classindex=[index]" );
    			this.addLocalName( CBINFO_LEGEND_CACHE_ENABLE, TRUE );
    			this.addLocalName( CBINFO_LEGEND_CACHE_SIZE, "1000" );
    			// The legend cache sits under cbinfo.temp.dir, by default
    			// "[cbinfo.webinf.dir]/tmp/legend".
    			this.addLocalName( CBINFO_LEGEND_CACHE_DIR, var( CBINFO_TEMP_DIR ) + FS + LEGEND_DIR );
    			this.addLocalName( CBINFO_LEGEND_CACHE_AGE, "10800" );
    			this.addLocalName( CBINFO_LEGEND_CACHE_TYPE, TRANSIENT );
    			this.addLocalName( CBINFO_LEGEND_CACHE_KEYEXPRESSION, "profile + '#' + layer + '-' + classindex" );
    			this.addLocalName( CBINFO_LEGEND_ICONSIZE, "15 10" );
    			this.addLocalName( CBINFO_TRANSFORMATION_CACHE_SIZE, "1000" );
    			this.addLocalName( CBINFO_PAGE_VALIDATE_EXPRESSION );
    			this.addLocalName( CBINFO_OBSERVERS, var( CBINFO_MISC_DIR ) + FS + "custom" + FS + "observers.xml" );
    			// The access key defaults to empty text and is hidden right after it is added,
    			// using the one-argument setLocalHidden.
    			this.addLocalName( CBINFO_CACHE_ACCESSKEY, "" );
    			this.setLocalHidden( CBINFO_CACHE_ACCESSKEY );
    			this.addLocalName( CBINFO_APPLEXT_CLASS );
    			this.addLocalName( CBINFO_PRINT_HEADER );
    			this.addLocalName( CBINFO_PRINT_LOGO );
    			this.addLocalName( CBINFO_SITE_HEADER );
    			this.addLocalName( CBINFO_SITE_TITLE, "SpatialMap " + var( SPATIALMAP_VERSION ), "Default SpatialMap window title string, if not overridden by 'profile.title' parameter in profile" );
    			this.addLocalName( CBINFO_SITE_LOGO );
    			this.addLocalName( CBINFO_SKIN_NAME, "base" );
    			this.addLocalName( CBINFO_SKIN_URL, "/skins" );
    			this.addLocalName( CBINFO_TOOLS_PANEL, "middle-left" );
    			this.addLocalName( CBINFO_DOWNLOAD_MAXROWS, "" + DOWNLOAD_MAXROWS );
    			this.addLocalName( CBINFO_DOWNLOAD_PROCESSORCLASSNAME, "" );
    			// Downloads share cbinfo.temp.dir unless this is set on its own.
    			this.addLocalName( CBINFO_DOWNLOAD_TEMP_DIR, var( CBINFO_TEMP_DIR ) );
    			this.addLocalName( CBINFO_TRACELASTRESPONSE, FALSE );
    			this.addLocalName( CBINFO_PERMISSIONS_ENABLED, FALSE );
    			this.addLocalName( CBINFO_PERMISSIONS_DATASOURCE_ENABLED, TRUE );
    			this.addLocalName( CBINFO_PERMISSIONS_WMS_ENABLED, FALSE );
    			this.addLocalName( CBINFO_PERMISSIONS_DEBUG, FALSE );
    			this.addLocalName( CBINFO_SECURITY_SSL_KEYSTORE );
    			this.setLocalDescription( CBINFO_SECURITY_SSL_KEYSTORE, "Location of the keystore with SSL certificates" );
    			this.addLocalName( CBINFO_SECURITY_SSL_KEYSTOREPASSWORD );
    			this.setLocalHidden( CBINFO_SECURITY_SSL_KEYSTOREPASSWORD );
    			this.setLocalDescription( CBINFO_SECURITY_SSL_KEYSTOREPASSWORD, "Password for the SSL keystore" );
    			this.addLocalName( CBINFO_SECURITY_SSL_EXPIRATION );
    			this.setLocalDescription( CBINFO_SECURITY_SSL_EXPIRATION , "Date of expiration of the certificate (informational)" );
    			this.addLocalName( CBINFO_GEOCODE_DISTANCE_SERVICE, "http://remote.afstand.dk/AfstandRemote.asp" );
    			this.addLocalName( CBINFO_URL_ENCODING, "UTF-8" );
    			this.addLocalName( CBINFO_HTML_ENCODING, "UTF-8" );
    			// The XML encoding follows the HTML encoding, so changing cbinfo.html.encoding
    			// changes both. The JS encoding below is set independently.
    			this.addLocalName( CBINFO_XML_ENCODING, var( CBINFO_HTML_ENCODING ) );
    			this.addLocalName( CBINFO_JS_ENCODING, "ISO-8859-1", "Character encoding of SpatialMap javascript files" );
    			this.addLocalName( CBINFO_PATCH, "" );
    			this.addLocalName( CONFIG_PROFILE_SYSTEM_MESSAGE, "" );
    			this.addLocalName( CONFIG_PROFILE_SYSTEM_MESSAGE_ALARM, "" );
    			// The two parts are joined with no separator: version V and local tag x give "Vx".
    			// Changing the local tag therefore changes the whole tag.
    			this.addLocalName( CBINFO_VERSIONCACHETAG, var( SPATIALMAP_VERSION ) + var( CBINFO_VERSIONCACHETAG_LOCAL ), "Tag used to work around caching of javascript and css files" );
    			this.addLocalName( CBINFO_VERSIONCACHETAG_LOCAL, "", "Local versioncache tag value.  Can be set when custom css/javascript is changed and caches should be invalidated." );
    			this.addLocalName( CBINFO_MAXURLLENGTH, "2048", "Maximum length of a URL in javascript (defaults to 2048, IIS limit for query strings)" );
    			this.addLocalName( CBINFO_LOCALE, DEFAULT_LOCALE );
    			// With the default locale en_GB this becomes
    			// "[cbinfo.lang.dir]/standard/text_en_GB". The fallback lines below have the same
    			// shape but use cbinfo.locale.fallback, whose default is also en_GB. Both sets
    			// name the same files until one of the two locales is changed.
    			this.addLocalName( CBINFO_LANG_STANDARDTEXT, var( CBINFO_LANG_DIR ) + FS + "standard" + FS + "text_" + var( CBINFO_LOCALE ) );
    			this.addLocalName( CBINFO_LANG_CUSTOMTEXT, var( CBINFO_LANG_DIR ) + FS + "custom" + FS + "text_" + var( CBINFO_LOCALE ) );
    			this.addLocalName( CBINFO_LOCALE_FALLBACK, DEFAULT_LOCALE );
    			this.addLocalName( CBINFO_LANG_STANDARDTEXT_FALLBACK, var( CBINFO_LANG_DIR ) + FS + "standard" + FS + "text_" + var( CBINFO_LOCALE_FALLBACK ) );
    			this.addLocalName( CBINFO_LANG_CUSTOMTEXT_FALLBACK, var( CBINFO_LANG_DIR ) + FS + "custom" + FS + "text_" + var( CBINFO_LOCALE_FALLBACK ) );
    			// These four keys were added much earlier; here they are hidden with the
    			// two-argument form setLocalHidden(name, true). The other hidden keys use the
    			// one-argument form, most of them right after being added.
    			this.setLocalHidden( CBINFO_WMS_PASSWORD, true );
    			this.setLocalHidden( CBINFO_WMS_IPADDR_REGEX, true );
    			this.setLocalHidden( CBINFO_SERVLET_CONFIG_LASTMODIFIED, true );
    			this.setLocalHidden( CBINFO_SES_CHECKID, true );

    			// These four flags carry their meaning only in the registered descriptions.
    			// cbinfo.modules.clearonstartup.enable defaults to "true", and the three dev.*
    			// flags default to "false".
    			this.addLocalName( DEV_CBINFO_USEENVIRONMENT, FALSE, "Set to true if system environment and java properties should be used when resolving parameters" );
    			this.addLocalName( DEV_CBINFO_POPULATEMODULES_DISABLE, FALSE, "Set to true to disable module population (for development)" );
    			this.addLocalName( CBINFO_MODULES_CLEARONSTARTUP_ENABLE, TRUE, "Set to true to clear /modules and /jsp/modules on startup" );
    			this.addLocalName( DEV_CBINFO_LOGGING_STDOUT, FALSE, "Set to true to also direct spatialmap stdout to stdout (usually only logged to spatialmap-stdout.log)" );
    			this.addLocalName( CBINFO_DISTANCE_NUMBEROFDECIMALS_M, "0", "Number of decimals shown for distances and areas measured in metres (default is 0)" );
    			this.addLocalName( CBINFO_DISTANCE_NUMBEROFDECIMALS_KM, "3", "Number of decimals shown for distances and areas measured in kilometres (default is 3)" );
    			// The four site subdirectories are plain children of cbinfo.site.dir. The pm,
    			// geoserver, sfs, export and import log defaults below build on
    			// cbinfo.site.logs.dir, and the sfs conf directory builds on
    			// cbinfo.site.config.dir.
    			this.addLocalName( CBINFO_SITE_LOGS_DIR, var( CBINFO_SITE_DIR ) + "/logs", "Site logs directory" );
    			this.addLocalName( CBINFO_SITE_DATA_DIR, var( CBINFO_SITE_DIR ) + "/data", "Site data directory" );
    			this.addLocalName( CBINFO_SITE_VERSION_DIR, var( CBINFO_SITE_DIR ) + "/version", "Site version directory" );
    			this.addLocalName( CBINFO_SITE_CONFIG_DIR, var( CBINFO_SITE_DIR ) + "/config", "Site configuration directory" );

    			// The admin timeouts and the no-password switch go through addLocalNameReadonly.
    			// So do the download name prefix and, near the end of init(), the URI encoding,
    			// Tomcat version, JVM architecture and host name.
    			this.addLocalNameReadonly( CBINFO_ADMIN_HARDTIMEOUT, "24 hours", "Hard login limit for admin console" );
    			this.addLocalNameReadonly( CBINFO_ADMIN_SOFTTIMEOUT, "8 hours", "Soft login limit for admin console" );
    			this.addLocalNameReadonly( CBINFO_ADMIN_NOPASSWORDREQUIRED, FALSE, "If true, password authentication for the Admin Console is disabled (NOTE: changing this parameter requires a restart to take effect)" );
    			// The default is the reference text "[cbinfo.site.host]", so the file name prefix
    			// follows the site host.
    			this.addLocalNameReadonly( CBINFO_ADMIN_DOWNLOADSITENAME, "[" + CBINFO_SITE_HOST + "]", "Filename prefix for generated site download files" );
    			this.setLocalHidden( CBINFO_ADMIN_ADMINPASS );
    			this.setLocalDescription( CBINFO_ADMIN_ADMINPASS, "Password for the admin console user \"admin\"" );
    			this.setLocalHidden( CBINFO_ADMIN_ADMINPASS2 );
    			this.setLocalDescription( CBINFO_ADMIN_ADMINPASS2, "Password for the admin console user \"admin2\"" );
    			this.setLocalHidden( CBINFO_ADMIN_ADMINPASS3 );
    			this.setLocalDescription( CBINFO_ADMIN_ADMINPASS3, "Password for the admin console user \"admin3\"" );
    			this.addLocalName( CBINFO_ADMIN_ROADMINPASS );
    			this.setLocalHidden( CBINFO_ADMIN_ROADMINPASS );
    			this.setLocalDescription( CBINFO_ADMIN_ROADMINPASS, "Password for the admin console user \"roadmin\"" );
    			this.addLocalName( CBINFO_ADMIN_USERPASS );
    			this.setLocalHidden( CBINFO_ADMIN_USERPASS );
    			this.setLocalDescription( CBINFO_ADMIN_USERPASS, "Password for the admin console user \"user\"" );
    			// Both the pm and the sfs site paths default to cbinfo.site.dir itself, with no
    			// subfolder.
    			this.addLocalName( CBINFO_ADMIN_PM_SITE_PATH, var( CBINFO_SITE_DIR ), "Permission Manager site path" );
    			// The logs for pm, geoserver and sfs, and for export and import further down, all
    			// sit under cbinfo.site.logs.dir. Overriding that directory moves all of them.
    			this.addLocalName( CBINFO_ADMIN_PM_LOG_DIR, var( CBINFO_SITE_LOGS_DIR ) + "/pm", "Permission Manager log directory" );
    			this.addLocalName( CBINFO_GEOSERVER_LOG_DIR, var( CBINFO_SITE_LOGS_DIR ) + "/geoserver", "GeoServer log directory" );
    			this.addLocalName( CBINFO_ADMIN_SFS_SITE_PATH, var( CBINFO_SITE_DIR ), "SFS site directory" );
    			this.addLocalName( CBINFO_ADMIN_SFS_APPBASE_PATH, var( CBINFO_ADMIN_SFS_SITE_PATH ) + "/appbase/sfs", "SFS appbase path" );
    			
    			// With the sfs site path at /s, the appbase path is /s/appbase/sfs and this schema
    			// directory is /s/appbase/sfs/schemas/sfs.
    			this.addLocalName( CBINFO_ADMIN_SFS_SCHEMA_DIR, var( CBINFO_ADMIN_SFS_APPBASE_PATH ) + "/schemas/sfs", "SFS schema directory" );
    			this.addLocalName( CBINFO_ADMIN_SFS_LOG_DIR, var( CBINFO_SITE_LOGS_DIR ) + "/sfs", "SFS log directory" );
    			// The sfs conf directory builds on cbinfo.site.config.dir, giving
    			// "[cbinfo.site.dir]/config/sfs" by default. The config path then adds
    			// "/sfsconfig.xml" to it.
    			this.addLocalName( CBINFO_ADMIN_SFS_CONF_DIR, var( CBINFO_SITE_CONFIG_DIR ) + "/sfs", "SFS configuration directory" );
    			this.addLocalName( CBINFO_ADMIN_SFS_CONFIG_PATH, var( CBINFO_ADMIN_SFS_CONF_DIR ) + "/sfsconfig.xml", "SFS configuration file path (sfsconfig.xml)" );
    			this.addLocalName( CBINFO_SFS_CONF_CACHE_PATH, var( CBINFO_MISC_DIR ) + "/custom/sfs_conf_cache.xml", "SSM SFS config cache file path (sfs_conf_cache.xml)" );
    			// The status file sits in the SFS log directory, so it moves along when that
    			// directory is overridden.
    			this.addLocalName( CBINFO_ADMIN_SFS_STATUS_PATH, var( CBINFO_ADMIN_SFS_LOG_DIR ) + "/sfsstatus.txt", "SFS startup status file path (sfsstatus.txt)" );
    			
    			// Defaults to "[cbinfo.site.dir]/appbase/docs/ssm", directly under the site
    			// directory rather than under the sfs appbase path.
    			this.addLocalName( CBINFO_ADMIN_SSM_INSTALL_DIR, var( CBINFO_SITE_DIR ) + "/appbase/docs/ssm", "SSM installation directory" );
    			
    			// The /admin, /pm and /wfs URLs build on cbinfo.site.url. The Tomcat manager,
    			// siteinspector, docs and SFS service URLs build on cbinfo.server.url instead, so
    			// the two groups move independently.
    			this.addLocalName( CBINFO_ADMIN_URL, var( CBINFO_SITE_URL ) + "/admin", "Admin Console URL" );
    			this.addLocalName( CBINFO_ADMIN_PM_SITE_URL, var( CBINFO_SITE_URL ) + "/pm", "Permission Manager URL" );
    			this.addLocalName( CBINFO_ADMIN_GEOSERVER_SITE_URL, var( CBINFO_SITE_URL ) + "/wfs", "GeoServer URL" );
    			this.addLocalName( CBINFO_ADMIN_TOMCAT_MANAGER_URL, var( CBINFO_SERVER_URL ) + "/manager/html", "Tomcat Manager URL" );
    			this.addLocalName( CBINFO_SITEINSPECTOR_URL, var( CBINFO_SERVER_URL ) + "/siteinspector", "SiteInspector URL" );
    			this.addLocalName( CBINFO_SITE_DOCS_URL, var( CBINFO_SERVER_URL ) + "/docs", "Spatial Suite documenation URL" );
    			
    			this.addLocalName( CBINFO_ADMIN_SITELOG_PATH, var( CBINFO_SITE_DIR ) + "/SITELOG.txt", "Spatial Suite site log path" );
    			
    			// This is two levels above the site directory: a site at /x/sites/s gives
    			// /x/sites/s/../.., which is /x. cbinfo.shareddata.dir, much further up, already
    			// references this name.
    			this.addLocalName( CBINFO_INSTALLATION_DIR, var( CBINFO_SITE_DIR ) + "/../.." );
    			// The deprecated key holds only the reference "[cbinfo.installation.dir]", so it
    			// follows the current key unless it is set on its own.
    			this.addLocalName( CBINFO_ADMIN_INSTALLATION_DIR, var( CBINFO_INSTALLATION_DIR ), "deprecated, use cbinfo.installation.dir instead" );
    			// With cbinfo.installation.dir at /x, the installation log is
    			// /x/INSTALLATIONLOG.txt, and the bin and logs directories are /x/bin and /x/logs.
    			this.addLocalName( CBINFO_ADMIN_INSTALLATIONLOG_PATH, var( CBINFO_INSTALLATION_DIR ) + "/INSTALLATIONLOG.txt", "Spatial Suite installation log path" );
    			this.addLocalName( CBINFO_ADMIN_INSTALLATION_BIN_DIR, var( CBINFO_INSTALLATION_DIR ) + "/bin", "Installation bin directory" );
    			this.addLocalName( CBINFO_ADMIN_INSTALLATION_LOGS_DIR, var( CBINFO_INSTALLATION_DIR ) + "/logs", "Installation logs directory" );
				// The restart and publish logs sit under the installation logs directory, not
				// under the site logs directory.
				this.addLocalName( CBINFO_ADMIN_INSTALLATION_RESTART_LOGS_DIR, var( CBINFO_ADMIN_INSTALLATION_LOGS_DIR ) + "/restart", "Restart script log directory" );
				this.addLocalName( CBINFO_ADMIN_INSTALLATION_PUBLISH_LOGS_DIR, var( CBINFO_ADMIN_INSTALLATION_LOGS_DIR ) + "/publish", "Publish log directory" );
				this.addLocalName( CBINFO_ADMIN_SITE_EXPORT_LOGS_DIR, var( CBINFO_SITE_LOGS_DIR ) + "/export", "Export log directory" );
				this.addLocalName( CBINFO_ADMIN_SITE_IMPORT_LOGS_DIR, var( CBINFO_SITE_LOGS_DIR ) + "/import", "Import log directory" );
    			// The site bin directory "[cbinfo.site.dir]/bin" is separate from the installation
    			// bin directory two levels up.
    			this.addLocalName( CBINFO_ADMIN_SITE_BIN_DIR, var( CBINFO_SITE_DIR ) + "/bin", "Site bin directory" );

    			// This is built from cbinfo.site.dir rather than cbinfo.site.version.dir, so
    			// overriding the version directory does not move the hotfixes directory.
    			this.addLocalName( CBINFO_ADMIN_HOTFIXES_DIR, var( CBINFO_SITE_DIR ) + "/version/hotfixes", "Hotfixes directory" );

                // With cbinfo.installation.dir at /x, this file is
                // /x/app/isapi/bin/isapi_redirect.properties. The workers and uriworkermap files
                // sit in /x/app/isapi/conf.
                this.addLocalName( CBINFO_ADMIN_ISAPI_CONF_PATH, var( CBINFO_INSTALLATION_DIR ) + "/app/isapi/bin/isapi_redirect.properties", "ISAPI redirect.properties configuration file" );
                this.addLocalName( CBINFO_ADMIN_ISAPI_WORKERS_PATH, var( CBINFO_INSTALLATION_DIR ) + "/app/isapi/conf/workers.properties", "ISAPI workers.properties configuration file" );
                this.addLocalName( CBINFO_ADMIN_ISAPI_URIMAP_PATH, var( CBINFO_INSTALLATION_DIR ) + "/app/isapi/conf/uriworkermap.properties", "ISAPI uriworkermap.properties configuration file" );
                this.addLocalName( CBINFO_ADMIN_ISAPI_LOG_PATH, var( CBINFO_INSTALLATION_DIR ) + "/app/isapi/log/isapi_redirect2.log", "Path to ISAPI log file" );

                // This is the only default in the class written with Windows backslashes; the
                // escaped Java literal is C:\Inetpub\Logs\LogFiles.
                this.addLocalName( CBINFO_ADMIN_IIS_LOG_DIR, "C:\\Inetpub\\Logs\\LogFiles", "IIS Log directory" );
                this.addLocalName( CBINFO_ADMIN_IIS_SITE_ID );
                this.setLocalDescription( CBINFO_ADMIN_IIS_SITE_ID, "The ID of this site in IIS (used for locating IIS log files)" );
                this.addLocalName( CBINFO_ADMIN_MINDISKFREE, "2000", "Give a warning in System Health if less than this amount of disk space is free (in megabytes)" );
                this.addLocalName( CBINFO_ADMIN_PROFILEVALIDATION_ENABLED, FALSE );
                this.addLocalName( CBINFO_USERDATA_MAXUPLOAD, "1000", "Maximum userdata file upload in megabytes" );
                this.addLocalName( CBINFO_USERDATA_TEMP_AGE, "86400", "Maximum age of temporary userdata and userthemes in seconds" );
                this.addLocalName( CBINFO_USERDATA_TEMP_DELETE_FREQ, "3600", "Check for expiration of temporary userdata and userthemes every xxx seconds" );
    			// The deadlock detector is off by default. When on, its defaults are a check every
    			// "60" seconds and a stop after "10" detected locks, as the descriptions say.
    			this.addLocalName( CBINFO_DEADLOCKDETECTOR, FALSE, "Starts the JVM deadlock detector (for debug only). Results are written to the log file." );
    			this.addLocalName( CBINFO_DEADLOCKDETECTOR_FREQ, "60", "The frequency in seconds" );
    			this.addLocalName( CBINFO_DEADLOCKDETECTOR_MAXLOCK, "10", "Stop the deadlock detector after N locks are detected" );

    			// By default this is the same path as cbinfo.admin.sfs.conf.dir (the site
    			// directory plus /config/sfs), but it is built straight from cbinfo.site.dir.
    			// Overriding cbinfo.site.config.dir moves only the admin one.
    			this.addLocalName( CBINFO_SFS_CONFIG_DIR, var( CBINFO_SITE_DIR ) + "/config/sfs" );
    			// Defaults to "[cbinfo.sfs.config.dir]/sfsconfig.xml". With the default
    			// directories, that is the same file as cbinfo.admin.sfs.config.path:
    			// "[cbinfo.site.dir]/config/sfs/sfsconfig.xml".
    			this.addLocalName( CBINFO_SFS_CONFIG, var( CBINFO_SFS_CONFIG_DIR ) + "/sfsconfig.xml" );
    			this.addLocalName( CBINFO_SFS_URL, var( CBINFO_SERVER_URL ) + "/sfs/sfsservice", "URL to SFS SOAP service" );
    			this.addLocalName( CBINFO_SFS_REST_URL, var( CBINFO_SERVER_URL ) + "/sfs/rest", "URL to SFS REST service" );
    			this.addLocalName( CBINFO_SFS_REST_URL_INTERNAL, "http://" + var( CBINFO_SITE_HOST ) + ":" + var( CBINFO_SITE_TOMCAT_PORT ) + "/sfs/rest", "Internal URL to SFS REST service" );
    			
    			this.addLocalNameReadonly( TOMCAT_URIENCODING, "ISO-8859-1", "The encoding used by the servlet container when decoding URL-encoded parameters (defaults to ISO-8859-1)" );
    			// The key is a literal with no constant. Its value is the text
    			// CBInfoServlet.tomcat_version holds when init() runs, read once.
    			this.addLocalNameReadonly( "tomcat.version", CBInfoServlet.tomcat_version );
    			// System.getProperty returns null when the JVM does not set sun.arch.data.model,
    			// so this read-only value can be null.
    			this.addLocalNameReadonly( "jvm.architecture", System.getProperty( "sun.arch.data.model" ) );
    			
    			// The host name is read once, while init() runs.
    			this.addLocalNameReadonly( CBINFO_HOSTNAME, SystemUtils.getHostName(), "The (internal) name of the machine this site runs on" );
    			// This uses the same hand-built bracket form as var(). The lib, bin and log
    			// directories below all chain from it, so moving the Tomcat root moves all three.
    			this.addLocalName( CBINFO_TOMCAT_DIR, "[" + CBINFO_SITE_DIR + "]/tomcat" , "Root directory of Tomcat installation");
    			this.addLocalName( CBINFO_TOMCAT_LIB_DIR, "[" + CBINFO_TOMCAT_DIR + "]/lib", "Tomcat lib directory" );
    			this.addLocalName( CBINFO_TOMCAT_BIN_DIR, "[" + CBINFO_TOMCAT_DIR + "]/bin", "Tomcat bin directory" );
    			this.addLocalName( CBINFO_TOMCAT_LOG_DIR, "[" + CBINFO_TOMCAT_DIR + "]/logs", "Tomcat log directory" );
    			
    			// This is called after every local name above has been added and before the jdaf.*
    			// defaults below. The setLocalDefault calls therefore run only once the base class
    			// init has finished.
    			super.init();

    			// These jdaf.* names are not declared in this class; their defaults are changed
    			// here after super.init() has run.
    			this.setLocalDefault( "jdaf.ses.is2tier", TRUE );
    			// The factory is named as a fully qualified class name string. Renaming or moving
    			// that class is therefore not caught by the compiler and shows up only when the
    			// name is used.
    			this.setLocalDefault( "jdaf.factory", "com.vellatra.cbinfo.session.server.CBInfoFactory" );
    			this.setLocalDefault( "jdaf.log.usedate", TRUE );
    			// The connect timeout "120" and the session timeout "72720" are plain text
    			// numbers; nothing in this class converts them.
    			this.setLocalDefault( "jdaf.ses.connecttimeout", "120" );
    			this.setLocalDefault( "jdaf.ses.timeout", "72720" );
    			// The value ends with a dot and has no extension: "[cbinfo.log.dir]/spatialmap.".
    			this.setLocalDefault( "jdaf.log.serverlog", var( CBINFO_LOG_DIR ) + FS + "spatialmap." );
    			// Unlike the jdaf.* keys just above, the log level is added with addLocalName and
    			// a description rather than changed with setLocalDefault. It still comes after
    			// super.init().
    			this.addLocalName( "jdaf.log.level", "2", "Controls what is logged in the SpatialMap log.  A log level N logs everything at or below N.  1 = ERROR, 2 = HTTPREQUEST, 3 = HANDLERREQ, 4 = INFO, 5 = DEBUG." );
    			// initDone is set only as the last statement. If any call above throws, the flag
    			// stays false and a later init() runs the whole body again from the start.
    			initDone = true;
    		}
    }

    @Override
    public synchronized void clear()
    {
    		// super.clear() runs first and initDone is reset after it, so the next init() runs the
    		// whole registration body again. clear() itself does not call init(), so whatever
    		// super.clear() removed stays removed until something does.
    		super.clear();
    		initDone = false;
    }

    /**
     * Applies each "param" child of node as name = text value, through setStringValue. A param
     * with no name attribute or no value is skipped without error. A value that is empty text is
     * still applied, because only null is skipped. Entries are applied in document order, so for a
     * repeated name the later entry's call comes last. A null node list is treated as no params at
     * all. The method is synchronized, so two loads into the same object do not interleave.
     */
    public synchronized void loadFromW3CNode(Node node) throws Exception
    {
        NodeList nl = XMLTools2.getNodeList( node, PARAM );
        for ( int i = 0; nl != null && i < nl.getLength(); ++i ) 
        {
            final Node n = nl.item( i );
            if ( n != null ) 
            {
                final String name = XMLTools2.getAttribute( n, NAME );
                final String value = XMLTools2.getNodeValue( n );
                if ( name != null && value != null ) 
                {
                		this.setStringValue( name, value );
                }
            }
        }
        nl = null;
    }
}
