/*
 * Gathers shared string literals as public static final fields so other code can name keys,
 * keywords and values instead of retyping them. Each field is a compile-time constant, so the
 * compiler copies its value into every class that uses it; after a value changes, those classes
 * must be recompiled or they keep the old text. The fields hold no state and need no setup or call
 * order. Many values come in upper- and lowercase pairs and a few appear under two names, so the
 * field a caller picks decides how case-sensitive comparisons turn out.
 */
package com.vellatra.jdaf.global;

/**
 * The field names mostly mirror their values behind an S_ prefix, with dots and spaces written as
 * underscores; USERTHEMES_MODULE, USERDATA_MODULE and the two javax_ names do not follow that
 * scheme.
 */
public class StringConst {
	/**
	 * Dotted lowercase keys in the form of Java system properties; java.specification.version and
	 * java.vm.vendor are standard JVM properties, and HotSpot-based JVMs also set
	 * java.runtime.version and sun.arch.data.model, the latter to "32" or "64".
	 */
	public static final String S_tomcat_version = "tomcat.version";
	public static final String S_jvm_architecture = "jvm.architecture";
	public static final String S_java_runtime_version = "java.runtime.version";
	public static final String S_sun_arch_data_model = "sun.arch.data.model";
	public static final String S_java_specification_version = "java.specification.version";
	public static final String S_java_vm_vendor = "java.vm.vendor";
	/**
	 * AES is the standard algorithm name accepted by Cipher.getInstance and
	 * KeyGenerator.getInstance.
	 */
	public static final String S_AES = "AES";
	/**
	 * BBOX, FORMAT, HEIGHT, LAYERS, REQUEST, SERVICE, SRS, STYLES, TRANSPARENT, VERSION and WIDTH
	 * spell OGC WMS request parameter names in capitals; the lowercase fields below with the same
	 * letters are different strings to equals.
	 */
	public static final String S_BBOX = "BBOX";
	public static final String S_CHARACTER = "CHARACTER";
	/**
	 * Cp1252 is a name Java accepts for the windows-1252 charset in Charset.forName.
	 */
	public static final String S_Cp1252 = "Cp1252";
	/**
	 * S_end below holds "end", so matching either form needs the right field or equalsIgnoreCase.
	 */
	public static final String S_END = "END";
	/**
	 * GDAL_DATA and GDAL_DRIVER_PATH are names GDAL reads as configuration settings or environment
	 * variables.
	 */
	public static final String S_GDAL_DATA = "GDAL_DATA";
	public static final String S_GDAL_DRIVER_PATH = "GDAL_DRIVER_PATH";
	public static final String S_GEOMETRY = "GEOMETRY";
	public static final String S_FORMAT = "FORMAT";
	public static final String S_HEIGHT = "HEIGHT";
	/**
	 * ISO-8859-1 and UTF-8 are among the charsets every Java platform must support, so looking
	 * them up never throws UnsupportedCharsetException.
	 */
	public static final String S_ISO_8859_1 = "ISO-8859-1";
	/**
	 * These are environment variable names, found by System.getenv rather than by
	 * System.getProperty.
	 */
	public static final String S_JAVA_HOME = "JAVA_HOME";
	public static final String S_JRE_HOME = "JRE_HOME";
	public static final String S_LAYERS = "LAYERS";
	/**
	 * The six geometry type names are the Well-Known Text keywords; S_MULTI holds only the prefix
	 * shared by the three multi types.
	 */
	public static final String S_LINESTRING = "LINESTRING";
	public static final String S_MAP = "MAP";
	public static final String S_MSSQLSpatial = "MSSQLSpatial";
	public static final String S_MULTI = "MULTI";
	public static final String S_MULTILINESTRING = "MULTILINESTRING";
	public static final String S_MULTIPOINT = "MULTIPOINT";
	public static final String S_MULTIPOLYGON = "MULTIPOLYGON";
	public static final String S_OCI = "OCI";
	public static final String S_POINT = "POINT";
	public static final String S_POLYGON = "POLYGON";
	/**
	 * POST is the HTTP method name in the uppercase form HTTP uses.
	 */
	public static final String S_POST = "POST";
	public static final String S_REQUEST = "REQUEST";
	public static final String S_SERVICE = "SERVICE";
	public static final String S_SERVICENAME = "SERVICENAME";
	public static final String S_SRS = "SRS";
	public static final String S_STYLES = "STYLES";
	public static final String S_SYMBOLSET = "SYMBOLSET";
	public static final String S_TRANSPARENT = "TRANSPARENT";
	public static final String S_TRUE = "TRUE";
	public static final String S_UTF_8 = "UTF-8";
	public static final String S_VERSION = "VERSION";
	public static final String S_WIDTH = "WIDTH";
	public static final String S_WMS = "WMS";
	/**
	 * Unlike S_ISO_8859_1 and S_Cp1252, none of these three is a canonical Java charset name, and
	 * their field names cannot mirror a value that starts with a digit or holds a space.
	 */
	public static final String S_88591 = "88591";
	public static final String S_1252 = "1252";
	public static final String S_ANSI_1252 = "ANSI 1252";
	/**
	 * From here the values are mostly lowercase words; several share their letters with uppercase
	 * fields above, such as "map" against "MAP".
	 */
	public static final String S_action = "action";
	public static final String S_active = "active";
	public static final String S_administrator = "administrator";
	public static final String S_age = "age";
	public static final String S_all = "all";
	public static final String S_anonymous = "anonymous";
	public static final String S_arcgisrest = "arcgisrest";
	public static final String S_attribute = "attribute";
	public static final String S_attributes = "attributes";
	public static final String S_authenticated = "authenticated";
	public static final String S_authorized = "authorized";
	public static final String S_autocreatetable = "autocreatetable";
	public static final String S_backgroundcolor = "backgroundcolor";
	public static final String S_backgroundshadowcolor = "backgroundshadowcolor";
	public static final String S_backgroundshadowsize = "backgroundshadowsize";
	public static final String S_buffer = "buffer";
	public static final String S_button = "button";
	public static final String S_buttontype = "buttontype";
	public static final String S_character = "character";
	public static final String S_charset = "charset";
	public static final String S_circle = "circle";
	public static final String S_class = "class";
	public static final String S_classitem = "classitem";
	public static final String S_cluster = "cluster";
	public static final String S_color = "color";
	public static final String S_command = "command";
	public static final String S_configurationorder = "configurationorder";
	public static final String S_connection = "connection";
	public static final String S_connectiontype = "connectiontype";
	public static final String S_custom = "custom";
	/**
	 * A numbered series whose four values differ only in the final digit.
	 */
	public static final String S_dashed1 = "dashed1";
	public static final String S_dashed2 = "dashed2";
	public static final String S_dashed3 = "dashed3";
	public static final String S_dashed4 = "dashed4";
	public static final String S_data = "data";
	public static final String S_database = "database";
	public static final String S_datapattern = "datapattern";
	public static final String S_datasource = "datasource";
	public static final String S_datasources = "datasources";
	public static final String S_debug = "debug";
	public static final String S_default = "default";
	public static final String S_deprecated = "deprecated";
	public static final String S_description = "description";
	public static final String S_displayname = "displayname";
	public static final String S_driver = "driver";
	public static final String S_embedded = "embedded";
	/**
	 * Holds the five-letter word, not "", so isEmpty() on it is false.
	 */
	public static final String S_empty = "empty";
	public static final String S_encoding = "encoding";
	public static final String S_end = "end";
	public static final String S_endpoint = "endpoint";
	public static final String S_endpoints = "endpoints";
	public static final String S_error = "error";
	public static final String S_exists = "exists";
	public static final String S_expanded = "expanded";
	public static final String S_expression = "expression";
	public static final String S_extension = "extension";
	/**
	 * "false" and "true" are what Boolean.toString produces, and Boolean.parseBoolean accepts
	 * both.
	 */
	public static final String S_false = "false";
	public static final String S_feature = "feature";
	public static final String S_fesd_debug = "fesd.debug";
	public static final String S_filter = "filter";
	public static final String S_fontset = "fontset";
	public static final String S_footer = "footer";
	public static final String S_form = "form";
	public static final String S_format = "format";
	public static final String S_formatoption = "formatoption";
	public static final String S_geometry = "geometry";
	/**
	 * Each key joins "geometry." to the lowercase form of one of the six WKT type names above,
	 * single before multi.
	 */
	public static final String S_geometry_point = "geometry.point";
	public static final String S_geometry_multipoint = "geometry.multipoint";
	public static final String S_geometry_linestring = "geometry.linestring";
	public static final String S_geometry_multilinestring = "geometry.multilinestring";
	public static final String S_geometry_polygon = "geometry.polygon";
	public static final String S_geometry_multipolygon = "geometry.multipolygon";
	public static final String S_geometrycolumn = "geometrycolumn";
	public static final String S_geometrytype = "geometrytype";
	public static final String S_geomtransform = "geomtransform";
	public static final String S_group = "group";
	public static final String S_header = "header";
	public static final String S_hidden = "hidden";
	public static final String S_html = "html";
	/**
	 * Bare scheme names without "://", unlike getProtocol in SSOUtils, which per its tests returns
	 * the scheme with the separator, so comparing the two needs "://" appended.
	 */
	public static final String S_http = "http";
	public static final String S_https = "https";
	public static final String S_id = "id";
	public static final String S_initialstate = "initialstate";
	public static final String S_datasourceid = "datasourceid";
	public static final String S_dsshortname = "dsshortname";
	public static final String S_hassubgroups = "hassubgroups";
	public static final String S_image = "image";
	public static final String S_imagepath = "imagepath";
	public static final String S_img = "img";
	public static final String S_initialvalue = "initialvalue";
	public static final String S_input = "input";
	public static final String S_isanonymous = "isanonymous";
	public static final String S_keysize = "keysize";
	public static final String S_label = "label";
	public static final String S_labelitem = "labelitem";
	/**
	 * latin1 is an alias Java accepts for ISO-8859-1, so Charset.forName gives the same charset
	 * for it as for S_ISO_8859_1.
	 */
	public static final String S_latin1 = "latin1";
	public static final String S_layer = "layer";
	public static final String S_layers = "layers";
	public static final String S_legend = "legend";
	public static final String S_line = "line";
	public static final String S_linux = "linux";
	public static final String S_log = "log";
	public static final String S_login = "login";
	public static final String S_map = "map";
	public static final String S_maxextent = "maxextent";
	public static final String S_maxfeatures = "maxfeatures";
	public static final String S_maxscale = "maxscale";
	public static final String S_maxsize = "maxsize";
	public static final String S_memory = "memory";
	public static final String S_message = "message";
	public static final String S_metadata = "metadata";
	public static final String S_method = "method";
	public static final String S_mimetype = "mimetype";
	public static final String S_minimap = "minimap";
	public static final String S_minscale = "minscale";
	public static final String S_mssql = "mssql";
	public static final String S_mustexist = "mustexist";
	public static final String S_name = "name";
	/**
	 * Holds the four-letter text, which is also what String.valueOf and concatenation produce for
	 * a null reference; equals against it never matches an actual null.
	 */
	public static final String S_null = "null";
	public static final String S_no = "no";
	public static final String S_offset = "offset";
	public static final String S_ogc_fid = "ogc_fid";
	public static final String S_ogr = "ogr";
	public static final String S_ogr_fid = "ogr_fid";
	public static final String S_opacity = "opacity";
	public static final String S_ora_geometry = "ora_geometry";
	public static final String S_oraclespatial = "oraclespatial";
	/**
	 * os.name is a standard system property whose values are capitalized, such as "Linux" or
	 * "Windows 10", so matching S_linux or S_windows needs lowercasing and, for Windows, a prefix
	 * test.
	 */
	public static final String S_os_name = "os.name";
	public static final String S_outlinecolor = "outlinecolor";
	public static final String S_output = "output";
	public static final String S_outputformat = "outputformat";
	public static final String S_overlaysymbol = "overlaysymbol";
	public static final String S_override = "override";
	public static final String S_parameter = "parameter";
	public static final String S_parameters = "parameters";
	public static final String S_parentgroup = "parentgroup";
	public static final String S_password = "password";
	public static final String S_pattern = "pattern";
	public static final String S_permission = "permission";
	public static final String S_permissions = "permissions";
	public static final String S_permissionlevel = "permissionlevel";
	public static final String S_persistent = "persistent";
	public static final String S_pkcolumn = "pkcolumn";
	public static final String S_pkcolumnname = "pkcolumnname";
	public static final String S_plugin = "plugin";
	public static final String S_points = "points";
	public static final String S_polygon = "polygon";
	public static final String S_postgis = "postgis";
	public static final String S_principal = "principal";
	public static final String S_profile = "profile";
	public static final String S_projection = "projection";
	public static final String S_public = "public";
	public static final String S_publiconly = "publiconly";
	public static final String S_querymap = "querymap";
	public static final String S_raster = "raster";
	public static final String S_read = "read";
	public static final String S_redirect = "redirect";
	public static final String S_reference = "reference";
	public static final String S_region = "region";
	public static final String S_replacetext = "replacetext";
	public static final String S_request = "request";
	public static final String S_resolution = "resolution";
	public static final String S_resource = "resource";
	public static final String S_resources = "resources";
	public static final String S_reverseorder = "reverseorder";
	public static final String S_salesdescription = "salesdescription";
	public static final String S_salesname = "salesname";
	public static final String S_scalebar = "scalebar";
	public static final String S_sde2 = "sde2";
	public static final String S_selectable = "selectable";
	public static final String S_service = "service";
	public static final String S_sessionid = "sessionid";
	public static final String S_sequencename = "sequencename";
	public static final String S_shapefile = "shapefile";
	public static final String S_shapepath = "shapepath";
	public static final String S_singletile = "singletile";
	public static final String S_size = "size";
	public static final String S_srs = "srs";
	public static final String S_smql = "smql";
	public static final String S_srsname = "srsname";
	public static final String S_standard = "standard";
	public static final String S_status = "status";
	public static final String S_style = "style";
	public static final String S_subtype = "subtype";
	public static final String S_symbol = "symbol";
	public static final String S_symbolset = "symbolset";
	public static final String S_table = "table";
	public static final String S_tablename = "tablename";
	public static final String S_template = "template";
	public static final String S_templatepattern = "templatepattern";
	public static final String S_temppath = "temppath";
	public static final String S_text = "text";
	public static final String S_theme = "theme";
	public static final String S_themegroup = "themegroup";
	public static final String S_themes = "themes";
	public static final String S_title = "title";
	public static final String S_tooltip = "tooltip";
	public static final String S_transparency = "transparency";
	public static final String S_transparent = "transparent";
	public static final String S_true = "true";
	public static final String S_type = "type";
	public static final String S_typename = "typename";
	public static final String S_unknown = "unknown";
	public static final String S_url = "url";
	public static final String S_userdata = "userdata";
	/**
	 * These extend the userdata prefix with dotted parts, as userthemes.catalog does for
	 * userthemes.
	 */
	public static final String S_userdata_catalog = "userdata.catalog";
	public static final String S_userdata_tables = "userdata.tables";
	public static final String S_userdatasystem_datacatalog = "userdatasystem.datacatalog";
	public static final String S_userthemes = "userthemes";
	public static final String S_userthemes_catalog = "userthemes.catalog";
	public static final String S_userid = "userid";
	public static final String S_uuid = "uuid";
	public static final String S_validation = "validation";
	public static final String S_value = "value";
	public static final String S_valueadded = "valueadded";
	public static final String S_version = "version";
	public static final String S_warning = "warning";
	public static final String S_web = "web";
	public static final String S_width = "width";
	public static final String S_windows = "windows";
	public static final String S_wkb_geometry = "wkb_geometry";
	public static final String S_wrap = "wrap";
	public static final String S_xmax = "xmax";
	public static final String S_xmin = "xmin";
	public static final String S_xml = "xml";
	public static final String S_yes = "yes";
	public static final String S_ymax = "ymax";
	public static final String S_ymin = "ymin";
	public static final String S_temp = "temp";
	public static final String S_todatasource = "todatasource";
	/**
	 * These repeat the values of S_userthemes and S_userdata; being compile-time constants, each
	 * pair is even the same interned String instance.
	 */
	public static final String USERTHEMES_MODULE = "userthemes";
	public static final String USERDATA_MODULE = "userdata";
	/**
	 * Differs from S_redirect only by its capital R, so case-sensitive lookups treat the two as
	 * different keys.
	 */
	public static final String S_Redirect = "Redirect";
	public static final String S_TORMERIA_SITE_NAME = "TORMERIA_SITE_NAME";
	public static final String S_TORMERIA_TOMCAT_PORT = "TORMERIA_TOMCAT_PORT";
	public static final String S_TORMERIA_PROXY_PORT = "TORMERIA_PROXY_PORT";
	public static final String S_TORMERIA_SITE_PROTOCOL = "TORMERIA_SITE_PROTOCOL";
	/**
	 * These are the JSSE system properties naming the default trust store file and its password;
	 * they are read when the default SSL context is first built, so they must be set before that.
	 */
	public static final String javax_net_ssl_trustStore = "javax.net.ssl.trustStore";
	public static final String javax_net_ssl_trustStorePassword = "javax.net.ssl.trustStorePassword";

}
