/*
 * Runs administrative "system" subrequests by looking up the request's operation name in a table
 * of command objects and handing the request to the matching one. The constructor fills that table
 * once, and afterwards it is only read by execute, so every instance offers the same fixed set of
 * operation names. Each registered SystemRequest is wrapped in a SystemCommand holder before it is
 * stored. An operation name with no entry ends in an exception rather than an empty result.
 */
package com.vellatra.cbinfo.request.server;

import com.vellatra.cbinfo.request.server.system.SystemAbortSession;
import com.vellatra.cbinfo.request.server.system.SystemActiveRequests;
import com.vellatra.cbinfo.request.server.system.SystemCBInfoConfig;
import com.vellatra.cbinfo.request.server.system.SystemChangeLog;
import com.vellatra.cbinfo.request.server.system.SystemClasses;
import com.vellatra.cbinfo.request.server.system.SystemClearSpatialMapLog;
import com.vellatra.cbinfo.request.server.system.SystemDatasource;
import com.vellatra.cbinfo.request.server.system.SystemDatasources;
import com.vellatra.cbinfo.request.server.system.SystemDocCache;
import com.vellatra.cbinfo.request.server.system.SystemDownloadSite;
import com.vellatra.cbinfo.request.server.system.SystemEndpoint;
import com.vellatra.cbinfo.request.server.system.SystemEndpoints;
import com.vellatra.cbinfo.request.server.system.SystemEnvironment;
import com.vellatra.cbinfo.request.server.system.SystemExportLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemFilterSession;
import com.vellatra.cbinfo.request.server.system.SystemGeoServerLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemGetParam;
import com.vellatra.cbinfo.request.server.system.SystemHotfixDir;
import com.vellatra.cbinfo.request.server.system.SystemHttpRequests;
import com.vellatra.cbinfo.request.server.system.SystemIisAccessLog;
import com.vellatra.cbinfo.request.server.system.SystemImportLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemInstBinDir;
import com.vellatra.cbinfo.request.server.system.SystemLibs;
import com.vellatra.cbinfo.request.server.system.SystemLicences;
import com.vellatra.cbinfo.request.server.system.SystemListSiteDownloads;
import com.vellatra.cbinfo.request.server.system.SystemLoadTimes;
import com.vellatra.cbinfo.request.server.system.SystemLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemMapserverDebug;
import com.vellatra.cbinfo.request.server.system.SystemMapserverEpsgFile;
import com.vellatra.cbinfo.request.server.system.SystemMapserverLog;
import com.vellatra.cbinfo.request.server.system.SystemMemory;
import com.vellatra.cbinfo.request.server.system.SystemModules;
import com.vellatra.cbinfo.request.server.system.SystemPCollection;
import com.vellatra.cbinfo.request.server.system.SystemPCollections;
import com.vellatra.cbinfo.request.server.system.SystemPMLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemPageStat;
import com.vellatra.cbinfo.request.server.system.SystemPageStatReset;
import com.vellatra.cbinfo.request.server.system.SystemPages;
import com.vellatra.cbinfo.request.server.system.SystemParameters;
import com.vellatra.cbinfo.request.server.system.SystemPrivateTempFiles;
import com.vellatra.cbinfo.request.server.system.SystemProfile;
import com.vellatra.cbinfo.request.server.system.SystemProfiles;
import com.vellatra.cbinfo.request.server.system.SystemProperties;
import com.vellatra.cbinfo.request.server.system.SystemPublicTempFiles;
import com.vellatra.cbinfo.request.server.system.SystemPublishLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemReadDatasource;
import com.vellatra.cbinfo.request.server.system.SystemRedeployModules;
import com.vellatra.cbinfo.request.server.system.SystemReleaseHistory;
import com.vellatra.cbinfo.request.server.system.SystemReloadConfig;
import com.vellatra.cbinfo.request.server.system.SystemRemoveExpiredSessions;
import com.vellatra.cbinfo.request.server.system.SystemRemoveSession;
import com.vellatra.cbinfo.request.server.system.SystemRequest;
import com.vellatra.cbinfo.request.server.system.SystemRequestLogFilter;
import com.vellatra.cbinfo.request.server.system.SystemRequestLogListing;
import com.vellatra.cbinfo.request.server.system.SystemRequestLogStartStop;
import com.vellatra.cbinfo.request.server.system.SystemRequestStats;
import com.vellatra.cbinfo.request.server.system.SystemRequestStatsReset;
import com.vellatra.cbinfo.request.server.system.SystemRestartLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemSFSLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemSSMInstallDir;
import com.vellatra.cbinfo.request.server.system.SystemSalesModules;
import com.vellatra.cbinfo.request.server.system.SystemSessions;
import com.vellatra.cbinfo.request.server.system.SystemSetParam;
import com.vellatra.cbinfo.request.server.system.SystemSfsSchemas;
import com.vellatra.cbinfo.request.server.system.SystemSiteBinDir;
import com.vellatra.cbinfo.request.server.system.SystemSpatialMapLog;
import com.vellatra.cbinfo.request.server.system.SystemSpatialMapStdoutDir;
import com.vellatra.cbinfo.request.server.system.SystemStatus;
import com.vellatra.cbinfo.request.server.system.SystemSystemHealth;
import com.vellatra.cbinfo.request.server.system.SystemTextFile;
import com.vellatra.cbinfo.request.server.system.SystemTexts;
import com.vellatra.cbinfo.request.server.system.SystemToggleMarkSession;
import com.vellatra.cbinfo.request.server.system.SystemTomcatBin;
import com.vellatra.cbinfo.request.server.system.SystemTomcatConf;
import com.vellatra.cbinfo.request.server.system.SystemTomcatLibs;
import com.vellatra.cbinfo.request.server.system.SystemTomcatLogFiles;
import com.vellatra.cbinfo.request.server.system.SystemVersion;
import com.vellatra.cbinfo.request.server.system.SystemWMSCache;
import com.vellatra.cbinfo.request.server.system.SystemWMSCacheClear;
import com.vellatra.cbinfo.request.server.system.SystemWMSCacheDelete;
import com.vellatra.cbinfo.request.server.system.SystemWMSCacheShow;
import com.vellatra.cbinfo.request.server.system.SystemWMSStats;
import com.vellatra.cbinfo.request.server.system.SystemWMSStatsReset;
import com.vellatra.cbinfo.request.server.system.SystemXMLFile;
import com.vellatra.cbinfo.request.server.system.SystemXMLFileRemoveFromCache;
import com.vellatra.cbinfo.request.server.system.SystemXMLFileWithIncludes;
import com.vellatra.cbinfo.request.server.system.SystemXpaths;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.request.server.RequestHandlerInterface;
import com.vellatra.jdaf.session.server.SessionState;
import com.tormeria.lib.util.CaselessMap;

public class SystemHandler implements RequestHandlerInterface {

	/**
	 * Table from operation name to command, keyed by the lowercase names passed to putInMap in the
	 * constructor; as a CaselessMap it is looked up with the name exactly as the request carries
	 * it, without lowercasing it first.
	 */
	protected CaselessMap<SystemCommand> reqmap = new CaselessMap<SystemCommand>();



	/**
	 * Registers every supported operation under its name, creating one new SystemRequest object
	 * per name. Several names reuse a class with a separate instance each (the three wmsstats
	 * names, requestlogstart and requestlogstop). Because execute hands over the whole request,
	 * such a shared class can still read which operation name was asked for. Adding an operation
	 * means adding one putInMap line here.
	 */
	public SystemHandler() {
		putInMap("version", new SystemVersion());

                putInMap("properties", new SystemProperties());
		putInMap("environment", new SystemEnvironment());
                putInMap("status", new SystemStatus());
                putInMap("memory", new SystemMemory());
                putInMap("loadtimes", new SystemLoadTimes());



		putInMap("texts", new SystemTexts());
                putInMap("libs", new SystemLibs());
                putInMap("classes", new SystemClasses());
                putInMap("licences", new SystemLicences());
		// Tomcat-related commands for its library and bin folders; the Tomcat log and conf
		// commands are registered further down.
		putInMap("tomcatlibs", new SystemTomcatLibs());
		putInMap("tomcatbin", new SystemTomcatBin());


                putInMap("xpaths", new SystemXpaths());
                putInMap("mapserverlog", new SystemMapserverLog());
                putInMap("mapserverepsgfile", new SystemMapserverEpsgFile());
                putInMap("mapserverdebuglogs", new SystemMapserverDebug());

                putInMap("downloadsite", new SystemDownloadSite());
		putInMap("listsitedownloads", new SystemListSiteDownloads());

		// Besides read-only listings, this group registers commands whose names point to actions
		// (reload config, redeploy modules, reset statistics), all dispatched the same way as the
		// listings.
		putInMap("reloadconfig", new SystemReloadConfig());
		putInMap("redeploymodules", new SystemRedeployModules());
		putInMap("parameters", new SystemParameters());
                putInMap("requeststats", new SystemRequestStats());
		putInMap("resetrequeststats", new SystemRequestStatsReset());
		putInMap("activerequests", new SystemActiveRequests());
		putInMap("httprequests", new SystemHttpRequests());
		putInMap("modules", new SystemModules());
		putInMap("salesmodules", new SystemSalesModules());
		putInMap("systemhealth", new SystemSystemHealth());
		putInMap("spatialmaplog", new SystemSpatialMapLog());
		putInMap("clearspatialmaplog", new SystemClearSpatialMapLog());
		putInMap("spatialmapstdoutdir", new SystemSpatialMapStdoutDir());

		putInMap("pages", new SystemPages());
		putInMap("pagestats", new SystemPageStat());
		putInMap("pagestatsreset", new SystemPageStatReset());

		putInMap("wmscache", new SystemWMSCache());
		putInMap("wmscacheshow", new SystemWMSCacheShow());
		putInMap("wmscacheclear", new SystemWMSCacheClear());
		putInMap("wmscachedelete", new SystemWMSCacheDelete());
		putInMap("wmsstats", new SystemWMSStats());
		// Same class as "wmsstats" under two more names, each with its own instance; the instance
		// can tell the names apart through the operation name on the request it receives.
		putInMap("wmsstatstiled", new SystemWMSStats());
		putInMap("wmsstatsnontiled", new SystemWMSStats());
		putInMap("wmsstatsreset", new SystemWMSStatsReset());

		putInMap("textfile", new SystemTextFile());
		putInMap("xmlfile", new SystemXMLFile());
		putInMap("xmlfilewithincludes", new SystemXMLFileWithIncludes());
		putInMap("xmlfileremovefromcache", new SystemXMLFileRemoveFromCache());

		putInMap("getparam", new SystemGetParam());
		putInMap("setparam", new SystemSetParam());

		putInMap("datasources", new SystemDatasources());
		putInMap("datasource", new SystemDatasource());
		putInMap("readdatasource", new SystemReadDatasource());

		putInMap("endpoints", new SystemEndpoints());
		putInMap("endpoint", new SystemEndpoint());

		putInMap("profiles", new SystemProfiles());
		putInMap("profile", new SystemProfile());

		putInMap("doccache", new SystemDocCache());
		putInMap("publictempfiles", new SystemPublicTempFiles());
		putInMap("privatetempfiles", new SystemPrivateTempFiles());


		putInMap("iisaccesslog", new SystemIisAccessLog());


		putInMap("logfiles", new SystemLogFiles());
		putInMap("tomcatlogfiles", new SystemTomcatLogFiles());
		putInMap("tomcatconf", new SystemTomcatConf());


		putInMap("requestloglisting", new SystemRequestLogListing());
		// Start and stop share one class; the operation name on the request is what separates the
		// two.
		putInMap("requestlogstart", new SystemRequestLogStartStop());
		putInMap("requestlogstop", new SystemRequestLogStartStop());
		putInMap("requestlogfilter", new SystemRequestLogFilter());

		// Session and PCollection commands; those that act on one session still receive only the
		// request, since execute does not pass the SessionState on.
		putInMap("sessions", new SystemSessions());
		putInMap("removeexpiredsessions", new SystemRemoveExpiredSessions());
		putInMap("pcollections", new SystemPCollections());
		putInMap("pcollection", new SystemPCollection());
		putInMap("removesession", new SystemRemoveSession());
		putInMap("abortsession", new SystemAbortSession());
		putInMap("filtersession", new SystemFilterSession());
		putInMap("togglemarksession", new SystemToggleMarkSession());


                putInMap("cbinfoconfig", new SystemCBInfoConfig());
		putInMap("hotfixes", new SystemHotfixDir());
                putInMap("changelog", new SystemChangeLog());
                putInMap("releasehistory", new SystemReleaseHistory());


                putInMap("pmlogfiles", new SystemPMLogFiles());

                putInMap("sfslogfiles", new SystemSFSLogFiles());
                putInMap("sfsschemas", new SystemSfsSchemas());
                putInMap("ssminstalldir",new SystemSSMInstallDir());

                putInMap("geoserverlogfiles", new SystemGeoServerLogFiles());


                putInMap("exportlogs", new SystemExportLogFiles());
                putInMap("importlogs", new SystemImportLogFiles());
                putInMap("restartlogs", new SystemRestartLogFiles());
                putInMap("publishlogs", new SystemPublishLogFiles());


                putInMap("instbindir", new SystemInstBinDir());
                putInMap("sitebindir", new SystemSiteBinDir());



	}



	/**
	 * Wraps the request object in a SystemCommand and stores it under the given name. The null
	 * checks are Java assert statements, so they only run when the JVM has assertions enabled;
	 * without them a null name or request reaches the map unchecked.
	 */
	protected void putInMap(String name, SystemRequest sysreq) {
		assert name != null;
		assert sysreq != null;

		// A second call with an already used name goes to the same map key, so the table keeps a
		// single entry for that name.
		reqmap.put(name, new SystemCommand(sysreq));
	}



	/**
	 * Dispatches one system subrequest: the operation name picks the command and the request is
	 * passed to its SystemRequest. Only the request is forwarded; sessionState and lastResult are
	 * used for nothing beyond the assertion on sessionState. The returned PCollection is whatever
	 * the chosen command returns.
	 */
	@Override
	public PCollection execute(SessionState sessionState, SimpleRequest req, PCollection lastResult) throws Exception {
		assert sessionState != null;
		assert req != null;

		// The lookup returns null for a name that was never registered; that null is what the next
		// line turns into an error.
		SystemCommand cmd = reqmap.get(req.getOperationName());
		// The message quotes the unknown operation name, e.g. a request for "verison" fails with:
		// Unknown JDAF SYSTEM subrequest "verison".
		if (cmd == null) throw new Exception("Unknown JDAF SYSTEM subrequest \"" + req.getOperationName() + "\"");

		// Runs the command directly on the caller's thread; any exception it throws propagates
		// unchanged out of execute.
		return cmd.getSystemRequest().execute(req);
	}




	/**
	 * Holder that keeps the SystemRequest for one registered name; the table stores these holders,
	 * and execute unwraps them through getSystemRequest.
	 */
	protected class SystemCommand {

		/**
		 * Final and set once in the constructor, so a holder always refers to the same request
		 * object.
		 */
		protected final SystemRequest sysreq;



		public SystemCommand(SystemRequest sysreq) {
			assert sysreq != null;

			this.sysreq = sysreq;
		}



		public SystemRequest getSystemRequest() {
			return this.sysreq;
		}

	}



}
