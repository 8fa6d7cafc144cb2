/*
 * Holds the string names used to address work. Each handler constant names a handler, and the
 * constants after it, whose names start with that handler's constant name, name the operations it
 * takes. A caller passes one of each to RequestFactory.createRequest; for example, SESSION with
 * SESSION_GET_SESSION gives a request for handler "session" and operation "get-session". The class
 * declares no methods and no mutable state. Every field is a static final String set from a
 * literal, so each is a compile-time constant that the compiler copies into the classes that use
 * it.
 */
package com.vellatra.cbinfo.request.pub;

/**
 * Contains all CBInfo operations + more
 *
 */
public class RequestConst {
    /**
     * Only the string value travels in a request, so renaming a Java constant changes nothing at
     * run time, while changing a value changes the name every caller sends. Because the values are
     * inlined at compile time, classes that use a changed constant must be recompiled to see the
     * new text.
     */
    public static final String DATASOURCEWRAPPERHANDLER = "datasourcewrapper";

    public static final String DATASOURCEWRAPPER_WRAP_LASTOUTPUT = "wrap-lastoutput"; // Outputs a wrapped request out of the data in the latest output in the hashmap

    public static final String OFFICEFORMATTERHANDLER = "officeformatter";

    /**
     * The only operation declared for the officeformatter handler.
     */
    public static final String OFFICEFORMATTER_FORMAT_EXCEL = "format-excel";

    public static final String DBLISTHANDLER = "dblist";

    /**
     * Unlike most operation values here, "getlist" has no hyphen, so callers should use the
     * constant rather than retype a hyphenated form.
     */
    public static final String DBLISTHANDLER_GETLIST = "getlist";

    /**
     * The value "profile" is the same text as SYSTEM_PROFILE further down; the two differ only in
     * which slot of a request they fill, handler name or operation name.
     */
    public static final String PROFILEHANDLER = "profile";

    /**
     * Get profile as xml
     */
    public static final String PROFILEHANDLER_GETPROFILE = "get-profile";

    /**
     * Get profiles as xml
     */
    public static final String PROFILEHANDLER_GETPROFILES = "get-profiles";

    /**
     * Get spatial themes, temp themes
     */
    public static final String PROFILEHANDLER_GETTHEMES = "get-themes";

    /**
     * Get spatial themes, temp themes, stylemap, themategorygroups
     */
    public static final String PROFILEHANDLER_GETTHEMES2 = "get-themes2";

    /**
     * Get spatial themes, temp themes
     */
    public static final String PROFILEHANDLER_GETTHEMENAMES = "get-themenames";

    /**
     * Get saved spatial queries for current profile as xml
     */
    public static final String PROFILEHANDLER_GETSPATIALQUERIES = "get-spatialqueries";

    /**
     * Get saved queries for current profile as xml
     */
    public static final String PROFILEHANDLER_GETQUERIES = "get-queries";

    /**
     * Get tools for current profile as xml
     */
    public static final String PROFILEHANDLER_GETTOOLS = "get-tools";

    /**
     * Get all relevant data about client
     */
    public static final String PROFILEHANDLER_GETCLIENTINFO = "get-clientinfo";

    /**
     * Reload profiles
     */
    public static final String PROFILEHANDLER_RELOADPROFILE = "reload-profile";

    public static final String PROFILEHANDLER_GETNODEVALUE = "get-nodevalue";

    /**
     * The handler name for every SESSION_ operation below, although, unlike most handler
     * constants, its name has no HANDLER suffix.
     */
    public static final String SESSION = "session";

    public static final String SESSION_GETSESSION = "get-session";

    public static final String SESSION_CREATESESSION = "create-session";

    /**
     * The three create operations share the "create-session" prefix but are separate operation
     * strings, not options of one operation, so a request names exactly one of them.
     */
    public static final String SESSION_CREATESESSION_NOCHECK = "create-session-nocheck";

    /**
     * Declared "final static" rather than "static final"; Java treats the two modifier orders the
     * same.
     */
    public final static String SESSION_CREATESESSION_SIMPLE = "create-session-simple";

    public static final String SESSION_REMOVESESSION = "remove-session";

    public static final String SESSION_REMOVEEXPIRED = "remove-expired";

    public static final String SESSION_VALIDATESESSION = "validate-session";

    public static final String SESSION_UPDATE_SESSION_TIMESTAMP = "update-session-timestamp";

    /**
     * The increase and decrease operations form a matching pair on the same count.
     */
    public static final String SESSION_INCREASE_ACTIVECOUNT = "increase-activecount";

    public static final String SESSION_DECREASE_ACTIVECOUNT = "decrease-activecount";

    /**
     * The abort and is-abort-pending operations form a pair: one for the request and one for the
     * query about it.
     */
    public static final String SESSION_ABORT = "abort";

    public static final String SESSION_IS_ABORT_PENDING = "is-abort-pending";

    /**
     * The dynamic-layer operations form families: single-layer add, remove, show, hide and get;
     * "all" variants for every layer; and "level" variants. The add operation comes in several
     * source-specific names after this one.
     */
    public static final String SESSION_ADD_DYNAMICLAYER = "add-dynamiclayer";

    public static final String SESSION_ADD_DYNAMICLAYER_FROM_COLUMNS = "add-dynamiclayer-from-columns";

    /**
     * The value is split across two lines only in the source; it is a single literal with no space
     * or break in it.
     */
    public static final String SESSION_ADD_DYNAMICLAYER_FROM_SINGLEROW_EXPR =
            "add-dynamiclayer-from-singlerow-expr";

    public static final String SESSION_ADD_DYNAMICLAYER_FROM_PCOL = "add-dynamiclayer-from-pcol";

    public static final String SESSION_ADD_DYNAMICLAYER_FROM_DATASOURCE = "add-dynamiclayer-from-datasource";

    /**
     * This combines the datasource and singlerow-expr suffixes of the two preceding add variants
     * into one operation name.
     */
    public static final String SESSION_ADD_DYNAMICLAYER_FROM_DATASOURCE_SINGLEROW_EXPR =
            "add-dynamiclayer-from-datasource-singlerow-expr";

    public static final String SESSION_REMOVE_DYNAMICLAYER = "remove-dynamiclayer";

    public static final String SESSION_SHOW_DYNAMICLAYER = "show-dynamiclayer";

    public static final String SESSION_HIDE_DYNAMICLAYER = "hide-dynamiclayer";

    public static final String SESSION_GET_DYNAMICLAYER = "get-dynamiclayer";

    /**
     * The "all" variants mirror the single-layer remove, show, hide and get operations above.
     */
    public static final String SESSION_REMOVE_ALL_DYNAMICLAYERS = "remove-all-dynamiclayers";

    public static final String SESSION_SHOW_ALL_DYNAMICLAYERS = "show-all-dynamiclayers";

    public static final String SESSION_HIDE_ALL_DYNAMICLAYERS = "hide-all-dynamiclayers";

    public static final String SESSION_GET_ALL_DYNAMICLAYERS = "get-all-dynamiclayers";

    /**
     * Only remove, show and hide have a "level" variant; there are no level forms of add or get.
     */
    public static final String SESSION_REMOVE_DYNAMICLAYER_LEVEL = "remove-dynamiclayer-level";

    public static final String SESSION_SHOW_DYNAMICLAYER_LEVEL = "show-dynamiclayer-level";

    public static final String SESSION_HIDE_DYNAMICLAYER_LEVEL = "hide-dynamiclayer-level";

    /**
     * Saved values have save, get and remove operations, plus "all" and "by-regex" variants of get
     * and remove below.
     */
    public static final String SESSION_SAVE_VALUES = "save-values";

    public static final String SESSION_GET_SAVED_VALUES = "get-saved-values";

    public static final String SESSION_REMOVE_SAVED_VALUES = "remove-saved-values";

    public static final String SESSION_GET_ALL_SAVED_VALUES = "get-all-saved-values";

    public static final String SESSION_GET_SAVED_VALUES_BY_REGEX = "get-saved-values-by-regex";

    public static final String SESSION_REMOVE_ALL_SAVED_VALUES = "remove-all-saved-values";

    public static final String SESSION_REMOVE_SAVED_VALUES_BY_REGEX = "remove-saved-values-by-regex";

    public static final String SESSION_DELAY_IN_MILLIS = "delay-in-millis";

    /**
     * The constant name says LASTQUERY, but the value says "lastspatialquery"; callers and
     * receivers depend on the value, not the Java name.
     */
    public static final String SESSION_GET_LASTQUERY_RESULT = "get-lastspatialquery-result";

    public static final String SESSION_GET_LASTQUERY = "get-lastspatialquery";

    public static final String SESSION_GET_LASTMAPRESULT = "get-lastmap-result";

    /**
     * Plural and singular forms of the parameter read operation.
     */
    public static final String SESSION_GET_PARAMETERS = "get-parameters";

    public static final String SESSION_GET_PARAMETER = "get-parameter";

    /**
     * Set, get and clear operations for the same URL parameters.
     */
    public static final String SESSION_SET_URLPARAMETERS = "set-urlparameters";

    public static final String SESSION_GET_URLPARAMETERS = "get-urlparameters";

    public static final String SESSION_CLEAR_URLPARAMETERS = "clear-urlparameters";

    /**
     * Save, get and remove operations for session output.
     */
    public static final String SESSION_SAVE_OUTPUT = "save-output";

    public static final String SESSION_GET_OUTPUT = "get-output";

    public static final String SESSION_REMOVE_OUTPUT = "remove-output"; // Remove output from session

    public static final String SESSION_WRITE_LOG = "write-log";

    public static final String SESSION_SET_PRINCIPAL = "set-principal";

    public static final String SESSION_GET_PRINCIPAL = "get-principal";

    /**
     * Add, remove and create operations for dynamic datasources.
     */
    public static final String SESSION_ADD_DYNAMICDATASOURCE = "add-dynamicdatasource";

    public static final String SESSION_REMOVE_DYNAMICDATASOURCE = "remove-dynamicdatasource";

    public static final String SESSION_CREATE_DYNAMICDATASOURCE = "create-dynamicdatasource";

    /**
     * The constant is named CACHEHANDLER, but the handler name it carries is "documentcache".
     */
    public static final String CACHEHANDLER = "documentcache";

    public static final String CACHEHANDLER_CLEARCACHE = "clear";

    public static final String SPATIALQUERY2HANDLER = "spatialquery2";

    public static final String SPATIALQUERY2HANDLER_EXECUTE_QUERY = "execute-query";

    /**
     * The async variant sits beside execute-query, and the ready, status and result operations are
     * listed after it.
     */
    public static final String SPATIALQUERY2HANDLER_EXECUTE_QUERY_ASYNC = "execute-query-async";

    public static final String SPATIALQUERY2HANDLER_IS_QUERY_READY = "is-query-ready";

    public static final String SPATIALQUERY2HANDLER_GET_QUERY_STATUS = "get-query-status";

    /**
     * Results come in raw and formatted forms, each for a single result and, further down, for all
     * results.
     */
    public static final String SPATIALQUERY2HANDLER_GET_RESULT_RAW = "get-result-raw";

    public static final String SPATIALQUERY2HANDLER_GET_RESULT_FORMATTED = "get-result-formatted";

    public static final String SPATIALQUERY2HANDLER_GET_SELECTORS = "get-selectors";

    public static final String SPATIALQUERY2HANDLER_GET_ALL_RESULTS_RAW = "get-all-results-raw";

    public static final String SPATIALQUERY2HANDLER_GET_ALL_RESULTS_FORMATTED = "get-all-results-formatted";

    public static final String MAPHANDLER = "map";

    /**
     * The constant name says RENDERMAP, but the value is "get-map-raw". The RENDERMAPTEMPLATE
     * constants all carry values that start with "get-map-data".
     */
    public static final String MAPHANDLER_RENDERMAP = "get-map-raw";

    public static final String MAPHANDLER_RENDERMAPTEMPLATE = "get-map-data";

    public static final String MAPHANDLER_RENDERMAPTEMPLATE_NATIVE = "get-map-data-native";

    public static final String MAPHANDLER_RENDERMAPTEMPLATE_IMAGEMAP = "get-map-data-and-imagemap";

    public static final String MAPHANDLER_GET_COPYRIGHT_TEXT = "get-copyright-text";

    public static final String MAPHANDLER_RENDER_FIXED_SCALE_MAP = "get-fixed-scale-map";

    /**
     * @see #MAPHANDLER_RENDERMAPTEMPLATE_DETAILQUERY
     */
    public static final String MAPHANDLER_RENDERMAPTEMPLATE_QUERY = "get-map-data-query";

    public static final String MAPHANDLER_RENDERMAPTEMPLATE_SPATIALQUERY = "get-map-data-spatialquery";

    /**
     * @see #MAPHANDLER_RENDERMAPTEMPLATE_QUERY
     */
    public static final String MAPHANDLER_RENDERMAPTEMPLATE_DETAILQUERY = "get-map-data-detailquery";

    /**
     * The locate operations come in four values: plain, use-saved-row, and a "-2" form of each.
     */
    public static final String MAPHANDLER_LOCATE_AND_GET_MAP_DATA = "locate-and-get-map-data";

    public static final String MAPHANDLER_LOCATE_AND_GET_MAP_DATA_USE_SAVED_ROW =
            "locate-and-get-map-data-use-saved-row";

    // These methods return more data than "1" methods
    public static final String MAPHANDLER_LOCATE_AND_GET_MAP_DATA_2 = "locate-and-get-map-data-2";

    public static final String MAPHANDLER_LOCATE_AND_GET_MAP_DATA_USE_SAVED_ROW_2 =
            "locate-and-get-map-data-use-saved-row-2";

    /**
     * The constant is TRANSFORMATION_HANDLER, but the handler name is "transformer". The three
     * operations after it end in EPSG in Java, yet their values do not.
     */
    public static final String TRANSFORMATION_HANDLER = "transformer";

    public static final String TRANSFORM_POINT_EPSG = "transform-point";

    public static final String TRANSFORM_POINTS_EPSG = "transform-points";

    public static final String TRANSFORM_WKT_EPSG = "transform-wkt";

    public static final String PROCESSHANDLER = "process";

    public static final String PROCESSHANDLER_RUN = "run";

    public static final String PRINTFORMATTER = "printformatter";

    public static final String PRINTFORMATTER_FORMAT_MAP = "format-map";

    /**
     * The constant says GENERATE_REPORT, but the operation value is "create-report".
     */
    public static final String PRINTFORMATTER_GENERATE_REPORT = "create-report";

    public static final String PRINTFORMATTER_GET_ORIENTATIONS = "get-orientations";

    public static final String PRINTFORMATTER_GET_PAGEFORMATS = "get-pageformats";

    public static final String PRINTFORMATTER_GET_PAGEDESCRIPTIONS = "get-pagedescriptions";

    public static final String WEBSERVICE = "webservice";

    public static final String WEBSERVICE_SIMPLE_HTTP_GET = "simple-http-get";

    /**
     * The value "datasource" is the same text as SYSTEM_DATASOURCE; one is used as a handler name
     * and the other as an operation of the system handler.
     */
    public static final String DATASOURCE = "datasource";

    public static final String DATASOURCE_EXECUTE_COMMAND = "execute-command";

    /**
     * Three variants of execute-command that differ only by suffix: use-saved-row, use-lastresult
     * and includelastresult.
     */
    public static final String DATASOURCE_EXECUTE_COMMAND_USE_SAVED_ROW = "execute-command-use-saved-row";

    public static final String DATASOURCE_EXECUTE_COMMAND_USE_LASTRESULT = "execute-command-use-lastresult";

    public static final String DATASOURCE_EXECUTE_COMMAND_INCLUDELASTRESULT = "execute-command-includelastresult";

    /**
     * SFS_GET_DATASOURCES carries the same "get-datasources" value, so the handler name is what
     * tells the two requests apart.
     */
    public static final String DATASOURCE_GET_DATASOURCES = "get-datasources";

    public static final String DATASOURCE_GET_DATASOURCE = "get-datasource";

    public static final String DATASOURCE_VALIDATE_ALL_DATASOURCES = "validate-all-datasources";

    public static final String DATASOURCE_VALIDATE_SINGLE_SPATIAL_DATASOURCE =
            "validate-single-spatial-datasource";

    public static final String DATASOURCE_COPY = "copy";

    /**
     * The value "export" is also the value of EXPORTHANDLER; here it is an operation of the
     * datasource handler.
     */
    public static final String DATASOURCE_EXPORT = "export";

    public static final String DATASOURCE_IMPORT = "import";

    public static final String PRESENTATION = "presentation";

    public static final String PRESENTATION_FORMAT_REQUEST = "format-request";

    public static final String DOWNLOADHANDLER = "download";

    public static final String DOWNLOADHANDLER_MAKEFILE = "make-file";

    /**
     * Same text as WorkspaceFactory.HANDLER_NAME, which is declared separately as its own literal,
     * so the two must be changed together.
     */
    public static final String WORKSPACEHANDLER = "workspace";

    public static final String WORKSPACEHANDLER_NEW_WORKSPACE = "new-workspace"; // Replaces all points in

    // workspace

    public static final String WORKSPACEHANDLER_ADD_TO_WORKSPACE = "add-to-workspace"; // Adds or replaces/updates

    // points into workspace

    public static final String WORKSPACEHANDLER_DELETE_FROM_WORKSPACE = "delete-from-workspace"; // Deletes

    // specific

    // points

    // from

    // workspace

    public static final String WORKSPACEHANDLER_LIST_WORKSPACES = "list-workspaces";

    // Returns list of all workspaces from database
    public static final String WORKSPACEHANDLER_LIST_WORKSPACES2 = "list-workspaces2";
    // Returns list of all workspaces from memory (both from database and temporary workspaces from session)
    public static final String WORKSPACEHANDLER_DELETE_WORKSPACE = "delete-workspace";
    // Deletes the workspace from DB and memory

    public static final String EXPORTHANDLER = "export";

    /**
     * These operation constants belong to the export handler declared just above.
     */
    public static final String EXPORTEHANDLER_EXPORT_FROM_DATASOURCE = "export-from-datasource";

    public static final String EXPORTEHANDLER_EXPORT_SAVED_VALUES = "export-saved-values";

    public static final String SPATIALANALYZEHANDLER = "spatialanalyze";

    public static final String SPATIALANALYZE_ANALYZE = "analyze";

    public static final String SPATIALANALYZE_AND_WRITE_RESULT = "analyze-and-write-result";

    /**
     * The dynamic-layer variant also has a use-saved-row form on the next constant, matching the
     * pattern of the map and datasource operations.
     */
    public static final String SPATIALANALYZE_AND_CREATE_DYNAMICLAYER = "analyze-and-create-dynamiclayer";

    public static final String SPATIALANALYZE_AND_CREATE_DYNAMICLAYER_USE_SAVED_ROW =
            "analyze-and-create-dynamiclayer-use-saved-row";

    public static final String SPATIALANALYZE_AND_CREATE_MAP = "analyze-and-create-map";

    public static final String EXPRESSIONHANDLER = "expression";

    /**
     * Evaluate and parse are the two operations of the expression handler.
     */
    public static final String EXPRESSION_EVALUATE = "evaluate";

    public static final String EXPRESSION_PARSE = "parse";

    public static final String LANGUAGEHANDLER = "language";

    public static final String LANGUAGE_GET_STRING = "get-string";

    public static final String PDFFORMATTERHANDLER = "pdfformatter";

    public static final String PDFFORMATER_FORMAT_PDF = "format-pdf";

    public static final String NEARESTFINDERHANDLER = "nearestfinder";

    /**
     * The nearestfinder operations follow a get-targets, find-nearest, show-found sequence; the
     * routefinder operations below follow the same find-then-show pair.
     */
    public static final String NEARESTFINDER_GET_TARGETS = "get-targets";

    public static final String NEARESTFINDER_FIND_NEAREST = "find-nearest";

    public static final String NEARESTFINDER_SHOW_FOUND = "show-found";

    public static final String ROUTEFINDERHANDLER = "routefinder";

    public static final String ROUTEFINDER_FIND_ROUTE = "find-route";

    public static final String ROUTEFINDER_SHOW_ROUTE = "show-route";

    public static final String GEOCODEHANDLER = "geocode";

    /**
     * The only operation declared for the geocode handler. Its constant does not start with the
     * handler's constant name, so it pairs with GEOCODEHANDLER only by position.
     */
    public static final String GEOKOD_AFSTAND_DK_OPERATION = "geokod-afstand.dk";

    public static final String LEGENDHANDLER = "legend";

    /**
     * The legend handler has two operations: get-legend-data and get-icon.
     */
    public static final String LEGEND_GET_LEGEND_DATA = "get-legend-data";

    public static final String LEGEND_GET_ICON = "get-icon";

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Administrative methods
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////

    public static final String SYSTEMHANDLER = "system";

    /**
     * Every system operation value is a single lowercase word with no hyphens, unlike the
     * hyphenated operations of the other handlers.
     */
    public static final String SYSTEM_VERSION = "version";

    public static final String SYSTEM_PROPERTIES = "properties";

    public static final String SYSTEM_ENVIRONMENT = "environment";

    public static final String SYSTEM_WINDOWSCODEPAGE = "windowscodepage";

    public static final String SYSTEM_MEMORY = "memory";

    public static final String SYSTEM_STATUS = "status";

    public static final String SYSTEM_LOADTIMES = "loadtimes";

    public static final String SYSTEM_TEXTS = "texts";

    public static final String SYSTEM_LIBS = "libs";

    public static final String SYSTEM_XPATHS = "xpaths";

    public static final String SYSTEM_MAPSERVERLOG = "mapserverlog";

    public static final String SYSTEM_MAPSERVERDEBUGLOGS = "mapserverdebuglogs";

    public static final String SYSTEM_DOWNLOADSITE = "downloadsite";

    public static final String SYSTEM_LISTSITEDOWNLOADS = "listsitedownloads";

    public static final String SYSTEM_PAGESTATS = "pagestats";

    /**
     * This reset value puts "reset" last, as does wmsstatsreset.
     */
    public static final String SYSTEM_PAGESTATSRESET = "pagestatsreset";

    public static final String SYSTEM_HTTPREQUESTS = "httprequests";

    public static final String SYSTEM_REQUESTSTATS = "requeststats";

    /**
     * Unlike pagestatsreset and wmsstatsreset, this value puts "reset" first
     * ("resetrequeststats"), so the pattern of the other reset values does not apply here.
     */
    public static final String SYSTEM_REQUESTSTATSRESET = "resetrequeststats";

    public static final String SYSTEM_ACTIVEREQUESTS = "activerequests";

    /**
     * The WMS cache operations are show, clear and delete, next to the base wmscache value.
     */
    public static final String SYSTEM_WMSCACHE = "wmscache";

    public static final String SYSTEM_WMSCACHESHOW = "wmscacheshow";

    public static final String SYSTEM_WMSCACHECLEAR = "wmscacheclear";

    public static final String SYSTEM_WMSCACHEDELETE = "wmscachedelete";

    /**
     * The WMS statistics operations have tiled, nontiled and reset variants.
     */
    public static final String SYSTEM_WMSSTATS = "wmsstats";

    public static final String SYSTEM_WMSSTATSTILED = "wmsstatstiled";

    public static final String SYSTEM_WMSSTATSNONTILED = "wmsstatsnontiled";

    public static final String SYSTEM_WMSSTATSRESET = "wmsstatsreset";

    public static final String SYSTEM_PARAMETERS = "parameters";

    public static final String SYSTEM_SERVLETSTATS = "servletstats";

    public static final String SYSTEM_RELOADCONFIG = "reloadconfig";

    public static final String SYSTEM_MODULES = "modules";

    public static final String SYSTEM_DATASOURCES = "datasources";

    /**
     * The value "datasource" is the same as the DATASOURCE handler name, but here it travels as an
     * operation of the system handler.
     */
    public static final String SYSTEM_DATASOURCE = "datasource";

    public static final String SYSTEM_READDATASOURCE = "readdatasource";

    public static final String SYSTEM_ENDPOINTS = "endpoints";

    public static final String SYSTEM_ENDPOINT = "endpoint";

    public static final String SYSTEM_PROFILES = "profiles";

    /**
     * The value "profile" is the same as PROFILEHANDLER, but here it is an operation name.
     */
    public static final String SYSTEM_PROFILE = "profile";

    public static final String SYSTEM_DOCCACHE = "doccache";

    public static final String SYSTEM_LOGFILES = "logfiles";

    public static final String SYSTEM_TEMPFILES = "tempfiles";

    public static final String SYSTEM_TOMCATLOGFILES = "tomcatlogfiles";

    public static final String SYSTEM_TOMCATCONF = "tomcatconf";

    public static final String SYSTEM_TOMCATLOG = "tomcatlog";

    public static final String SYSTEM_SESSIONS = "sessions";

    public static final String SYSTEM_REMOVEEXPIREDSESSIONS = "removeexpiredsessions";

    public static final String SYSTEM_SPATIALMAPLOG = "spatialmaplog";

    public static final String SYSTEM_CLEARSPATIALMAPLOG = "clearspatialmaplog";

    public static final String SYSTEM_REQUESTLOGLISTING = "requestloglisting";

    /**
     * Request logging has listing, start, stop and filter operations.
     */
    public static final String SYSTEM_REQUESTLOGSTART = "requestlogstart";

    public static final String SYSTEM_REQUESTLOGSTOP = "requestlogstop";

    public static final String SYSTEM_REQUESTLOGFILTER = "requestlogfilter";

    public static final String SYSTEM_TEXTFILE = "textfile";

    public static final String SYSTEM_XMLFILE = "xmlfile";

    /**
     * The three xmlfile variants differ by suffix: plain, withincludes and removefromcache.
     */
    public static final String SYSTEM_XMLFILEWITHINCLUDES = "xmlfilewithincludes";

    public static final String SYSTEM_XMLFILEREMOVEFROMCACHE = "xmlfileremovefromcache";

    /**
     * Set and get operations for the same system parameter store.
     */
    public static final String SYSTEM_SETPARAM = "setparam";

    public static final String SYSTEM_GETPARAM = "getparam";

    public static final String SYSTEM_SYSTEMHEALTH = "systemhealth";

    public static final String SYSTEM_CBINFOSERVLETSTATS = "cbinfoservletstats";

    /**
     * Per-session administrative operations: remove, abort, filter and toggle-mark.
     */
    public static final String SYSTEM_REMOVESESSION = "removesession";

    public static final String SYSTEM_ABORTSESSION = "abortsession";

    public static final String SYSTEM_FILTERSESSION = "filtersession";

    public static final String SYSTEM_TOGGLEMARKSESSION = "togglemarksession";

    public static final String SYSTEM_PCOLLECTIONS = "pcollections";

    public static final String SYSTEM_PCOLLECTION = "pcollection";

    public static final String SYSTEM_CBINFOCONFIG = "cbinfoconfig";

    public static final String SYSTEM_CHANGELOG = "changelog";

    public static final String SYSTEM_RELEASEHISTORY = "releasehistory";

    public static final String SYSTEM_ACCESSLOG = "accesslog";

    public static final String SYSTEM_PMLOGFILES = "pmlogfiles";

    public static final String SYSTEM_SFSLOGFILES = "sfslogfiles";

    /**
     * The SFS administrative operations cover logfiles, schemas, log, config and status.
     */
    public static final String SYSTEM_SFSSCHEMAS = "sfsschemas";

    public static final String SYSTEM_SFSLOG = "sfslog";

    public static final String SYSTEM_SFSCONFIG = "sfsconfig";

    public static final String SYSTEM_SFSSTATUS = "sfsstatus";

    public static final String SYSTEM_SITELOG = "sitelog";

    public static final String SYSTEM_INSTALLATIONLOG = "installationlog";

    public static final String SYSTEM_SSMINSTALLDIR = "ssminstalldir";

    public static final String SYSTEM_EXPORTLOGS = "exportlogs";

    public static final String SYSTEM_IMPORTLOGS = "importlogs";

    public static final String SYSTEM_RESTARTLOGS = "restartlogs";

    /**
     * Handler name for the operation below; that operation's value collides with
     * DATASOURCE_GET_DATASOURCES, so it is told apart only by pairing it with "sfs".
     */
    public static final String SFSHANDLER = "sfs";

    public static final String SFS_GET_DATASOURCES = "get-datasources";


}
