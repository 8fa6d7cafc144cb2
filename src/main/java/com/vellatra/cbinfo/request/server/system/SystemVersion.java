/*
 * Builds a two-column Name/Value table that describes the running installation, for display as a
 * single result. It starts with warning rows when duplicate jars are detected, then lists product
 * versions, configuration parameters, external executable paths, host, OS and JVM properties,
 * selected environment variables, free disk space and a set of flags, and ends with the current
 * time. Values come from three sources: the shared parameter store through getCbinfoParameter,
 * Java system properties, and System.getenv. The protected static helpers addCBInfoParam and
 * addEnvironmentVariable each append exactly one row, so the order of calls in execute is the
 * order of rows in the table.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.tormeria.lib.util.StringUtils;

import java.io.File;

public class SystemVersion extends SystemRequest
{
    public SystemVersion()
    {
    }

    public PCollection execute(SimpleRequest req) throws Exception
    {
	// Each later addRow passes a two-element array whose entries fill these two columns in order,
	// label first and value second.
	ColumnMetadata cm[] = { new ColumnMetadata("Name",5), new ColumnMetadata("Value",5), };
	// The row metadata is named after the requested operation, so the returned table carries the
	// request's name.
	RowMetadata rm = new RowMetadata(req.getOperationName(),cm);
	RowList rl = rm.createRowList();

	// The parameter holds a base path without an extension; the file counts as present if either
	// the .properties or the .xml variant exists.
	String custLangFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.lang.customtext");
	if (!(new File(custLangFile + ".properties")).exists() && !(new File(custLangFile + ".xml")).exists())
	{
	    // With base "/x/custom" and neither "/x/custom.properties" nor "/x/custom.xml" on disk,
	    // the row shows "/x/custom (file missing)".
	    custLangFile = custLangFile + " (file missing)";
	}

	// These warning rows are added only when a duplicate is detected, and because they come before
	// everything else they appear at the top of the table.
	if (SystemSystemHealth.duplicateJars("cbinfo"))
	{
	    RowListUtils.addRow(rl,new String[]{"CBINFO jars", "WARNING  *** Possible duplicate CBINFO lib. Please check the jar files (lib) ***"});
	}
	if (SystemSystemHealth.duplicateJars("jdaf"))
	{
	    RowListUtils.addRow(rl,new String[]{"JDAF jars", "WARNING  *** Possible duplicate LDAF lib. Please check the jar files (lib) ***"});
	}

	// The value joins two parameters as "version (date)", so a missing build date still leaves the
	// version text in place.
	RowListUtils.addRow(rl,new String[]{"Spatial Suite version", getCbinfoParameter("tormeria.version") + " (" + getCbinfoParameter("tormeria.builddate") + ")"});
	RowListUtils.addRow(rl,new String[]{"SpatialMap version", GlobalRessources.getInstance().getSpatialMapVersion() + " (" + GlobalRessources.getInstance().getSpatialMapDate() + ")"});
	RowListUtils.addRow(rl,new String[]{"SpatialMap jar version", "3.12.2 (2017-01-27)"});
	RowListUtils.addRow(rl,new String[]{"Locale", getCbinfoParameter("cbinfo.locale")});
	RowListUtils.addRow(rl,new String[]{"Fallback locale", getCbinfoParameter("cbinfo.locale.fallback")});
	RowListUtils.addRow(rl,new String[]{"Default data SRS", getCbinfoParameter("cbinfo.data.srs")});
	RowListUtils.addRow(rl,new String[]{"Default map SRS", getCbinfoParameter("cbinfo.map.srs")});
	RowListUtils.addRow(rl,new String[]{"Std. html encoding", getCbinfoParameter("cbinfo.html.encoding")});
	RowListUtils.addRow(rl,new String[]{"Std. xml encoding", getCbinfoParameter("cbinfo.xml.encoding")});
	RowListUtils.addRow(rl,new String[]{"Std. url encoding", getCbinfoParameter("cbinfo.url.encoding")});
	RowListUtils.addRow(rl,new String[]{"Configuration files (spatialmap.ini)", GlobalRessources.getInstance().getCBInfoXml()});
	// These three rows use custom labels, while the value is the raw parameter string.
	addCBInfoParam(rl,"Modules","cbinfo.modules");
	addCBInfoParam(rl,"Datasources","cbinfo.datasources");
	addCBInfoParam(rl,"Profiles","cbinfo.profiles");
	
	RowListUtils.addRow(rl,new String[]{"Custom text", custLangFile});
	RowListUtils.addRow(rl,new String[]{"Default profile", ProfileManager.getInstance().getDefaultProfileName()});

	addCBInfoParam(rl,"SpatialMap JS API","cbinfo.spatialmapjsapi.version");
	addCBInfoParam(rl,"SpatialServer JS API","cbinfo.spatialserverjsapi.version");
	RowListUtils.addRow(rl,new String[]{"MapServer version", getCbinfoParameter("cbinfo.mapserver.version")});
	// These three parameters go through mapNullToTextEmpty, so an unset value reads "(empty)"
	// instead of being passed as null like the other rows.
	RowListUtils.addRow(rl,new String[]{"cbinfo.mapserver.env", mapNullToTextEmpty(getCbinfoParameter("cbinfo.mapserver.env"))});
	RowListUtils.addRow(rl,new String[]{"cbinfo.ogr2ogr.env", mapNullToTextEmpty(getCbinfoParameter("cbinfo.ogr2ogr.env"))});
	RowListUtils.addRow(rl,new String[]{"cbinfo.mapserver.curl_ca_bundle", mapNullToTextEmpty(getCbinfoParameter("cbinfo.mapserver.curl_ca_bundle"))});

	RowListUtils.addRow(rl,new String[]{"Mapserver Renderer", getCbinfoParameter("cbinfo.mapserver.exe")});
	RowListUtils.addRow(rl,new String[]{"Mapserver Converter", getCbinfoParameter("cbinfo.ogr2ogr.exe")});
	RowListUtils.addRow(rl,new String[]{"Mapserver Transformer", getCbinfoParameter("cbinfo.transformer.exe")});
	RowListUtils.addRow(rl,new String[]{"Mapserver Shptree", getCbinfoParameter("cbinfo.shptree.exe")});
	RowListUtils.addRow(rl,new String[]{"Mapserver Projection lib", getCbinfoParameter("cbinfo.mapserver.projlib")});

	RowListUtils.addRow(rl,new String[]{"Host name", SystemUtils.getHostName()});
	RowListUtils.addRow(rl,new String[]{"OS Name", System.getProperty("os.name")});
	RowListUtils.addRow(rl,new String[]{"OS Architecture", System.getProperty("os.arch")});
	RowListUtils.addRow(rl,new String[]{"Tomcat version", getCbinfoParameter("tomcat.version")});
	RowListUtils.addRow(rl,new String[]{"Java Runtime", System.getProperty("java.runtime.name")});
	RowListUtils.addRow(rl,new String[]{"Java Version", System.getProperty("java.runtime.version")});
	RowListUtils.addRow(rl,new String[]{"Java Vendor", System.getProperty("java.vm.vendor")});
	RowListUtils.addRow(rl,new String[]{"JVM architecture", System.getProperty("sun.arch.data.model") + " bits"});

	// maxMemory is the heap ceiling the JVM may grow to, not the memory currently in use.
	RowListUtils.addRow(rl,new String[]{"JVM memory", AdminServletUtils.roundToMegabyte(Runtime.getRuntime().maxMemory()) + " MB"});
	RowListUtils.addRow(rl,new String[]{"Java VM Version", System.getProperty("java.vm.version")});
	RowListUtils.addRow(rl,new String[]{"file.encoding", System.getProperty("file.encoding")});
	
	// Each of these rows shows "(not set)" when the variable is absent from the process
	// environment.
	addEnvironmentVariable(rl,"NLS_LANG (used by Oracle) env. var.", "NLS_LANG");
	addEnvironmentVariable(rl,"TNS_ADMIN (used by Oracle) env. var.", "TNS_ADMIN");
	addEnvironmentVariable(rl,"ORACLE_HOME (used by Oracle) env. var.", "ORACLE_HOME");
	addEnvironmentVariable(rl,"ORACLE_SID (used by Oracle) env. var.", "ORACLE_SID");
	addEnvironmentVariable(rl,"PGCLIENTENCODING (used by PostGIS) env. var.", "PGCLIENTENCODING");
	addEnvironmentVariable(rl,"PATH env. var.", "PATH");

	// The codepage row is added only on Windows, so the row count differs by platform.
	if (GlobalRessources.isWindows())
	{
	    RowListUtils.addRow(rl,new String[]{"Windows Codepage", AdminServletUtils.windowsCodepage()});
	}

	// File.getFreeSpace reports the free bytes of the partition that holds the site directory; it
	// returns 0 when the path names no partition.
	long free = new java.io.File(getCbinfoParameter("cbinfo.site.dir")).getFreeSpace();

	RowListUtils.addRow(rl,new String[]{"Free disk space", AdminServletUtils.roundToMegabyte(free) + " MB"});

	RowListUtils.addRow(rl,new String[]{"cbinfo.wms.cache.enable", getCbinfoParameter("cbinfo.wms.cache.enable")});
	// This overload uses the parameter key itself as the row label.
	addCBInfoParam(rl,"cbinfo.wms.host");
	RowListUtils.addRow(rl,new String[]{"cbinfo.config.ignorefilechanges", getCbinfoParameter("cbinfo.config.ignorefilechanges")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.admin.nopasswordrequired", getCbinfoParameter("cbinfo.admin.nopasswordrequired")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.permissions.enabled", getCbinfoParameter("cbinfo.permissions.enabled")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.permissions.datasource.enabled", getCbinfoParameter("cbinfo.permissions.datasource.enabled")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.site.host", getCbinfoParameter("cbinfo.site.host")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.site.tomcat.port", getCbinfoParameter("cbinfo.site.tomcat.port")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.site.proxyport", getCbinfoParameter("cbinfo.site.proxyport")});
	// These variables are read with System.getenv directly rather than through
	// addEnvironmentVariable, so an unset one yields a null value instead of "(not set)".
	RowListUtils.addRow(rl,new String[]{"TORMERIA_SITE_NAME", System.getenv("TORMERIA_SITE_NAME")});
	RowListUtils.addRow(rl,new String[]{"TORMERIA_SITE_PROTOCOL", System.getenv("TORMERIA_SITE_PROTOCOL")});
	RowListUtils.addRow(rl,new String[]{"TORMERIA_TOMCAT_PORT", System.getenv("TORMERIA_TOMCAT_PORT")});
	RowListUtils.addRow(rl,new String[]{"TORMERIA_PROXY_PORT", System.getenv("TORMERIA_PROXY_PORT")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.windows.sso.enabled", getCbinfoParameter("cbinfo.windows.sso.enabled")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.site.type", getCbinfoParameter("cbinfo.site.type")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.mode.production", getCbinfoParameter("cbinfo.mode.production")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.os.type", getCbinfoParameter("cbinfo.os.type")});
	RowListUtils.addRow(rl,new String[]{"jdaf.log.level", getCbinfoParameter("jdaf.log.level")});
	RowListUtils.addRow(rl,new String[]{"jdaf.verbose", getCbinfoParameter("jdaf.verbose")});
	RowListUtils.addRow(rl,new String[]{"jdaf.debug", getCbinfoParameter("jdaf.debug")});
	RowListUtils.addRow(rl,new String[]{"cbinfo.permissions.debug", getCbinfoParameter("cbinfo.permissions.debug")});
	
	addCBInfoParam(rl,"fesd.debug");
	addCBInfoParam(rl,"cbinfo.mapserver.mapfile.oldstyle");
	addCBInfoParam(rl,"cbinfo.mapserver.mapfile.encoding");
	addCBInfoParam(rl,"cbinfo.mapserver.classification.lowercase");
	addCBInfoParam(rl,"cbinfo.mapserver.bits");
	
	
	// The timestamp is taken while the table is being built, so it shows when this request ran.
	RowListUtils.addRow(rl,new String[]{"System time", SystemUtils.iso8601millis(System.currentTimeMillis()) + " (at the time of page fetch)"});

	return rl;
    }
    
    /**
     * Only null is replaced; an empty string is returned unchanged.
     */
    private String mapNullToTextEmpty(String value)
    {
	    if (value == null) return "(empty)";
	    return value;
    }

    /**
     * Appends one row labelled name with the value of parameter param, as returned by
     * getCbinfoParameter.
     */
    protected static void addCBInfoParam(RowList rl, String name, String param) throws Exception
    {
	    RowListUtils.addRow(rl,new String[]{ name, getCbinfoParameter(param) } );
    }

    /**
     * Uses the key as both label and lookup, so addCBInfoParam(rl, "fesd.debug") adds the row
     * "fesd.debug" holding that parameter's value.
     */
    protected static void addCBInfoParam(RowList rl, String param) throws Exception
    {
	    addCBInfoParam(rl, param, param);
    }

    /**
     * The variable name doubles as the row label.
     */
    protected static void addEnvironmentVariable(RowList rl, String var) throws Exception
    {
	addEnvironmentVariable(rl, var, var);
    }

    protected static void addEnvironmentVariable(RowList rl, String text, String var) throws Exception
    {
	String value = System.getenv(var);
	// A null result from getenv becomes "(not set)"; a non-null value is first passed through
	// StringUtils.quoteIfLeadingTrailingWhitespace.
	RowListUtils.addRow(rl,new String[]{text, value != null ? StringUtils.quoteIfLeadingTrailingWhitespace(value) : "(not set)"});
    }

    /**
     * Every configuration lookup in this class goes through the GlobalRessources singleton and
     * reads a local string value by key.
     */
    protected static String getCbinfoParameter(String name) throws Exception
    {
    	return GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(name);
    }
}
