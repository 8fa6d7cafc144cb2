/*
 * Serves WMS GET requests by checking the request, then returning either bytes from a shared
 * binary cache or the output of an external MapServer process. doGet validates the request type,
 * the configured service, the password, the caller IP and the session. It then rewrites the query
 * string and uses that one rewritten string both to build the cache key and as the QUERY_STRING
 * handed to MapServer. All shared state, such as configuration, the running-request list, the
 * statistics and the WMS cache, is reached through the GlobalRessources singleton. Every failure
 * is answered with an XML ServiceExceptionReport from writeErrorMessage.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.MapHandler;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.services.Service;
import com.vellatra.cbinfo.services.WMSService;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ActivityList;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.DefaultStringValueAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.servlet.ServletStats;
import com.vellatra.jdaf.session.client.SessionFacade;

import java.io.BufferedOutputStream;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Declares no instance fields of its own, so concurrent doGet calls share data only through
 * GlobalRessources and the cache.
 */
public class CBInfoWmsServlet extends CBInfoAbstractServlet {

	private static final String HEIGHT = "height";
	private static final String WIDTH = "width";
	private static final String UTF_8 = "UTF-8";
	private static final String TEXT = "text";
	/**
	 * GETMAP and GET_MAP differ only in case, and every comparison with them uses
	 * equalsIgnoreCase, so both match the same request names.
	 */
	private static final String GETMAP = "getmap";
	private static final String FORMAT = "format";
	private static final String LAYERS = "layers";
	private static final String WMS = "wms";
	private static final String SERVICE = "service";
	private static final String GET_CAPABILITIES = "GetCapabilities";
	private static final String GET_MAP = "GetMap";
	private static final String REQUEST = "request";
	private static final String PROFILE = "profile";
	/**
	 * Used only by writeErrorMessage as the content type of the exception report.
	 */
	private static final String CONTENTTYPE_ERROR = "application/xml; charset=utf-8";
	private static final String MAPFILENAME = "mapfilename";
	
	/**
	 * Prints the stack trace of any failure from the superclass initialisation and rethrows it as
	 * a ServletException that carries only the message text.
	 */
	public void init(ServletConfig config) throws ServletException {
		try {
			super.init(config);
		} catch (Exception e) {
			e.printStackTrace();
			throw new ServletException (
					"Error initialising CBInfoWmsServlet: " + e.getMessage());			
		}		
	}		
	
	/**
	 * Early checks write an error report and return, and exceptions thrown inside the try are
	 * reported by the catch block. The finally block runs in both cases, so the activity record is
	 * always removed and the timing statistics are always updated.
	 */
	public void doGet(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, Hashtable options) throws Exception {
		long startTime = System.currentTimeMillis();
		// These headers only affect browsers and proxies. The server-side WMS cache used further
		// down is separate.
		response.addHeader("Pragma", "No-cache");
		response.addHeader("Cache-Control", "no-cache");
		response.addDateHeader("Expires", 0);

		String queryString = request.getQueryString();
		showHttpRequest(queryString);
		ServerLog.logHttpRequest(this, null, "Parameters", queryString);
		String wmsRequest = null;
		ActivityRecord activityRecord = null;
		BufferedOutputStream bos = null;
		String serviceName = null;
		String layers = null;
		String requestName = null;
		String width = null;
		String height = null;
		try {
			// The record stays in the running-requests list until the outer finally removes it, so
			// the list shows requests still in progress.
			activityRecord = new ActivityRecord("WMS", queryString);
			GlobalRessources.getInstance().getRunningHttpRequests().add(activityRecord);
			CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
			String siteUrl = param.getLocalStringValue("cbinfo.site.url");
			if (siteUrl == null || siteUrl.trim().equals("")) {
				siteUrl = request.getServerName() + ":" + request.getServerPort();
				param.setLocalStringValue("cbinfo.site.url",  "http://" + siteUrl);
			}
						
			// get params
			wmsRequest = this.getParameter(request, REQUEST);
			// GetCapabilities additionally requires SERVICE=WMS in any case. Other request names
			// pass through unchecked.
			if (wmsRequest != null) {
				if (wmsRequest.equalsIgnoreCase(GET_CAPABILITIES)) {
					String service = getParameter(request, SERVICE);
					if (service == null || ! service.equalsIgnoreCase(WMS)) {
						throw new Exception ("SERVICE parameter must exist and shall be 'WMS'");
					}
				}
				// Width and height are read only for GetMap and are used only by the tiled and
				// non-tiled statistics in the finally block.
				if (wmsRequest.equalsIgnoreCase(GETMAP)) {
					width = getParameter(request, WIDTH);
					height = getParameter(request, HEIGHT);
				}
			}
			CBInfoParam p = GlobalRessources.getInstance().getCBInfoParam();
			// These values are the names of the query parameters that carry the password and the
			// service name, not the values themselves.
			String passwordParam = p.getLocalStringValue("cbinfo.wms.passwordparam");
			String serviceParam = p.getLocalStringValue("cbinfo.wms.serviceparam"); 
			String mapServerExe = p.getLocalStringValue("cbinfo.wms.mapserver.exe");
			boolean verbose = p.getLocalBooleanValue("jdaf.verbose");
			boolean debug = p.getLocalBooleanValue("jdaf.debug");
			
			// set default exception format and override if specified
			String exceptionsOverride = p.getLocalStringValue("cbinfo.wms.exceptionoverride");
			String exceptionsOverrideExpr = p.getLocalStringValue("cbinfo.wms.exceptionoverride.expr");
			// The configured value is the default. If an expression is configured, it is evaluated
			// against the query parameters as a row and its result replaces the default. An
			// evaluation error is only logged, and the default is kept.
			if (exceptionsOverrideExpr != null && ! exceptionsOverrideExpr.equals("")) {
				URLParam urlParam = new URLParam(queryString);
				Row r = urlParam.toRow();
				if (r != null) {
					try {
						exceptionsOverride = new StringExpression(exceptionsOverrideExpr).evaluate(r);
					} catch (Exception e) {
						ServerLog.logInfo(this, null, "Error evaluating cbinfo.wms.exceptionoverride.expr ", e.getMessage() + ", " + exceptionsOverrideExpr + ", " + queryString);
					}
				}
			}
			
			// set default format and override if specified
			String formatOverride = p.getLocalStringValue("cbinfo.wms.formatoverride");
			String formatOverrideExpr = p.getLocalStringValue("cbinfo.wms.formatoverride.expr");
			// Same scheme as for the exceptions override: the configured default is replaced by
			// the expression result unless the evaluation fails.
			if (formatOverrideExpr != null && ! formatOverrideExpr.equals("")) {
				URLParam urlParam = new URLParam(queryString);
				Row r = urlParam.toRow();
				if (r != null) {
					try {
						formatOverride = new StringExpression(formatOverrideExpr).evaluate(r);
					} catch (Exception e) {
						ServerLog.logInfo(this, null, "Error evaluating cbinfo.wms.formatoverride.expr ", e.getMessage() + ", " + formatOverrideExpr + ", " + queryString);
					}
				}
			}
			
			// Stays null when the request names no service, because it is only taken from a named
			// WMSService's profile element.
			String profile = null;
						
			// set mapserver max time
			String strMaxRTime = p.getLocalStringValue("cbinfo.mapserver.maxrendertime");
			// Defaults to 200 and is passed to runner.run as the render limit. A non-numeric
			// setting throws NumberFormatException, which the outer catch reports as a system
			// error.
			int intMaxRTime = 200;
			if (strMaxRTime != null && strMaxRTime.length() > 0) {
				intMaxRTime = Integer.parseInt(strMaxRTime);
			}			

			// set output buffer size
			String strBufSize = p.getLocalStringValue("cbinfo.wms.outputbuffersize");
			// -1 leaves the ProcessRunner buffer size untouched, because only positive values are
			// applied before the run.
			int bufSize = -1;
			if (strBufSize != null && strBufSize.length() > 0) {
				bufSize = Integer.parseInt(strBufSize);
			}
			// These are declared outside the try so the finally block can key the per-layer
			// statistics on them. requestName holds the same value as wmsRequest.
			serviceName = getParameter(request, serviceParam);
			requestName = getParameter(request, REQUEST);
			layers = getParameter(request, LAYERS);
			
			WMSService wmsService = null;
			// Without a service name, the request is either rejected when servicenamerequired is
			// true, or served by a new default WMSService whose password, IP and session settings
			// then apply.
			if (serviceName == null || serviceName.equals("")) {
				// no servicename parameter
				boolean servicenameRequired = StringUtil.isTrue(p.getLocalStringValue("cbinfo.wms.servicenamerequired"));
				if (servicenameRequired) {
					this.writeErrorMessage(request, response, "servicename parameter missing", null);
					return;
				}
				wmsService = new WMSService();
			} else {
				// get WMS service and check servicename
				Service service = GlobalRessources.getInstance().getServiceManager().getService(serviceName);
				if (service == null) {
					throw new Exception("Servicename '" + serviceName + "' is not defined.");
				}
				if (! (service instanceof WMSService)) {
					throw new Exception("Servicename '" + serviceName + "' is not a WMS service.");					
				}
				wmsService = (WMSService)service;
				if (wmsService.getProfile() == null) {
					throw new Exception("No <profile> element is defined for wms service '" + serviceName + "'.");										
				}
				profile = wmsService.getProfile();
			}
						
			// check password
			if (! isPasswordOk(getParameter(request, passwordParam), wmsService.getPassword())) {
				this.writeErrorMessage(request, response, "Wrong or missing password", null);
				return;
			}
			if (! isIpOk(request.getRemoteAddr(), wmsService.getIpAddrRegex())) {
				this.writeErrorMessage(request, response, "Invalid response IP address", null);
				return;
			}

			// From here on, string operations on the query string cannot fail on a null value.
			if (queryString == null) {
				queryString = "";
			}
			
			// check session id
			if (wmsService.isSessionRequired() && (queryString.toLowerCase().indexOf("sessionid=") < 0
					|| CBInfoSessionManager.getCBInfoSession(new URLParam(queryString).toRow()) == null)) {
				this.writeErrorMessage(request, response, "A valid sessionid is required", null);
				return;
			}
			// The rewrite comes before the cache step so that the cache key and the MapServer call
			// both see the same rewritten parameters.
			queryString = changeQueryString(wmsRequest, exceptionsOverride, formatOverride, profile, wmsService, queryString);

			// cacheKey, persistent and layerList are filled only when every cache check passes.
			// The later cache write relies on them only in that case.
			BinaryCache.Content content = null;
			String cacheKey = null;
			boolean persistent = false;
			ValueInterface inputRowValues = null;
			Row inputRow = null;
			String[] layerList = null;
			
			// First read from cache
			BinaryCache binaryCache = GlobalRessources.getInstance().getWmsCache();	
			boolean useCache = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.wms.cache.enable");
			// Caching is decided step by step: the global flag, then the cache's own filter on the
			// parameters, then the content-type and layer filters. Parameters missing from the row
			// are read as empty strings through the cascading adapter.
			if (useCache) {
				inputRow = new URLParam(queryString).toRow();
				inputRowValues = new CascadingAdapter(new RowAdapter(inputRow), new DefaultStringValueAdapter(""));
				useCache = binaryCache.doCacheOutput(inputRowValues);
				if (useCache) {
					// For GetMap, addAdditionalLayers has already turned spaces in layers into
					// commas, so splitting on commas yields one name per layer.
					layerList = inputRow.column("layers").toString().split(",");
					String format = inputRow.column("format").toString();
					useCache = useCacheForLayers(profile, layerList, format);
					if (useCache) {
						// Persistent and ordinary entries use different key builders, so the same
						// parameters can map to two distinct keys.
						persistent = isPersistent(binaryCache, profile, layerList, inputRowValues);
						if (persistent) {
							cacheKey = binaryCache.createPersistentCacheKey(inputRowValues);
						} else {
							cacheKey = binaryCache.createCacheKey(inputRowValues);
						}
						String contentType = inputRow.column("format").toString();
						// A null result is a cache miss and sends the request down the rendering
						// path below.
						content = this.readFromCache(request, cacheKey, contentType);
					}
				}
			}
			if (content == null) {
				long renderStart = System.currentTimeMillis();
				ProcessRunner runner = null;
				try {
					// call MapServer
					String mapFile = this.getMapFileName(jdafSession, profile);
					// An empty or missing map file ends the request with an error before any
					// process is started.
					if (mapFile == null || mapFile.equals("")) {
						this.writeErrorMessage(request, response, "Map file for profile '" + profile + "' is missing", null);
						return;
					}				
					String cmd = mapServerExe + " QUERY_STRING=\"map=" + mapFile + "&" + percentEncodeCommandChars(queryString);
					cmd = cmd + "\"";
					runner = new ProcessRunner();
					runner.useDefaultEnvironment(true);
					runner.setDebug(debug);
					runner.setVerbose(verbose);
					// Remove output's content type from stdout to clients
					runner.checkAndSkipOutputContentType(true);
					if (bufSize > 0) {
						runner.setOutputBufferSize(bufSize);
					}
					String[] env = getEnvironment(p);
					// Any non-zero exit code or any stderr output counts as failure. For example,
					// exit code 0 with stderr "warning" gives the message "MapServer exit code is
					// 0. warning".
					int rc = runner.run(cmd, env, intMaxRTime);
					String errStr = runner.getStdErrAsString();
					if (rc != 0 || (errStr != null && errStr.length() > 0)) {
						if (errStr == null) {
							errStr = "MapServer exit code is " + rc;
						} else {
							errStr = "MapServer exit code is " + rc + ". " + errStr;
						}
						errStr = errStr.trim();
						this.writeErrorMessage(request, response, errStr, null);
						return;
					}
					// The content type is the one taken from the header line that MapServer
					// printed, not the requested format.
					content = new BinaryCache.Content(runner.getStdOutAsByteArray(), runner.getStdOutContentType());
				} finally {
					// close() fails on a runner whose run never started; that must not hide the first error
					try {
						if (runner != null) runner.close();
					} catch (Exception ignored) {}
					// Write to rendering stats
					if (wmsRequest != null && wmsRequest.equalsIgnoreCase(GET_MAP)) {
						GlobalRessources.getInstance().updateStat(
								"stat.rendering", (System.currentTimeMillis() - renderStart)/1000.0);
					}
				}
				// The filter is checked again with the content type MapServer actually returned.
				// When it differs from the requested format, for example an XML exception instead
				// of an image, the filter can exclude it from the cache.
				if (content != null && useCache && useCacheForLayers(profile, layerList, content.getContentType())) {
					// A cache write failure is rethrown, so the client then gets an error report
					// even though rendering succeeded.
					writeToCache(request, content, cacheKey, persistent);
				}
			}
			// MapServer errors returned as content are only logged: XML containing a service
			// exception, or a text reply to GetMap. The bytes are still sent to the client
			// unchanged.
			if (content.getContentType() != null && content.getLength() > 0) {
				if (content.getContentType().toLowerCase().indexOf("xml") >= 0) {
					String s = new String(content.getByteArray());
					if (s.toLowerCase().indexOf("<serviceexception") > 0) {
						showHttpRequest("Mapserver error: " + s);
						ServerLog.logError(this, null, "Mapserver error", s, null);
					}
				} else if (GETMAP.equalsIgnoreCase(wmsRequest) && content.getContentType().toLowerCase().indexOf(TEXT) >= 0) {
					String s = new String(content.getByteArray());
					showHttpRequest("Mapserver error: " + s);
					ServerLog.logError(this, null, "Mapserver error", s, null);					
				}
			}

			// reset discards any buffered output, the status and the headers set so far. Content
			// type and exact length are then set from the byte array.
			response.reset();
			response.setContentType(content.getContentType());
			response.setContentLength(content.getByteArray().length);
			bos = new BufferedOutputStream(response.getOutputStream());
			bos.write(content.getByteArray());
			bos.close();
		} catch (Exception e) {
			// Errors are counted by exception class in both the servlet and the WMS exception
			// statistics before the report, which includes the exception's toString, is written.
			showError(e.getMessage());
			ServletStats stats = this.getServletStats(); 
			if (stats != null) {
				stats.updateError(e.getClass().getName(), System.currentTimeMillis() - startTime);
			}
			GlobalRessources.getInstance().getWmsExceptionStat().update(e.getClass().getName(), (System.currentTimeMillis() - startTime)/1000.0);
			this.writeErrorMessage(request, response, "System error '" + e + "'", e);
		} finally {
			// Any failure in this cleanup is swallowed, so it cannot replace the response or the
			// original exception.
			try {
				if (activityRecord != null) {
					ActivityList components = GlobalRessources.getInstance().getRunningHttpRequests();
					if (components != null) {
						components.remove(activityRecord);
					}
				}
				double elapsed = (System.currentTimeMillis() - startTime)/1000.0;
				try {
					// Statistics are keyed as "service: layers", for example "roads: a,b", using
					// the layers value as the client sent it. A request counts as tiled when width
					// and height both equal the configured tile size as strings: with tile size
					// 256, 256x256 is tiled and 512x256 is not.
					if (serviceName != null && layers != null && requestName != null && requestName.equalsIgnoreCase(GETMAP)) { 
						GlobalRessources.Stats wmsStats = GlobalRessources.getInstance().getWmsLayersStat();
						wmsStats.update(serviceName + ": " + layers, elapsed);
						String tileSize = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.tilesize");
						if (width != null && height != null && tileSize != null) {
							if (tileSize.equals(width) && tileSize.equals(height)) {
								GlobalRessources.Stats stats = GlobalRessources.getInstance().getWmsLayerTiledStat();
								stats.update(serviceName + ": " + layers, elapsed);
							} else {
								GlobalRessources.Stats stats = GlobalRessources.getInstance().getWmsLayerNonTiledStat();
								stats.update(serviceName + ": " + layers, elapsed);
							}
						}
					}
				} catch (Exception e1) {
				}
				// Recorded for every request, including rejected and failed ones.
				GlobalRessources.getInstance().updateStat("stat.wms.servlet", elapsed);				
				if (bos != null) {
					bos.close();
					bos = null;
				}
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * PROJ_LIB and GDAL_DATA come first when configured, with canonicalised paths. They are
	 * followed by the trimmed comma-separated entries of cbinfo.mapserver.env. For example, with a
	 * projlib setting, no gdal setting and env "A=1, B=2", the result is [PROJ_LIB=..., A=1, B=2].
	 */
	private String[] getEnvironment(CBInfoParam params) throws Exception {
		String projLib = params.getLocalStringValue("cbinfo.mapserver.projlib");
		String gdalData = params.getLocalStringValue("cbinfo.ogr2ogr.gdal.dir");
		String envVars = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.env");
		String[] e1 = null;
		int size = 0;
		if (envVars != null && ! envVars.trim().equals("")) {
			e1 = envVars.trim().split(",");
			size += e1.length;
		}
		Vector<String> v = new Vector<String>();
		if (projLib != null && projLib.trim().length() > 0) {
			size++;
			projLib = FileNames.getCanonicalFilename(projLib);
			v.add("PROJ_LIB=" + projLib.trim());
		}
		if (gdalData != null && gdalData.trim().length() > 0) {
			size++;
			gdalData = FileNames.getCanonicalFilename(gdalData);
			v.add("GDAL_DATA=" + gdalData.trim());
		}		
		String[] env = new String[size];
		
		// Copy PROJ_LIB and GDAL_DATA vars
		for (int i = 0; i < v.size(); i++) {
			env[i] = v.get(i);
		}
		
		// Copy env var
		int h = 0;
		// size is e1.length plus v.size(), so this loop copies exactly the env entries. When e1 is
		// null, size equals v.size() and the body never runs.
		for (int i = v.size(); i < size; i++) {
			env[i] = e1[h++].trim();
		}		
		return env;
	}

	/**
	 * Marks the persistence flag on the content before adding it. A failure is logged and rethrown
	 * with the original stack trace, and the cache timing statistic is updated either way.
	 */
	private void writeToCache(
			HttpServletRequest request, BinaryCache.Content content, String cacheKey, boolean isPersistent)
			throws ExprException, Exception {
		BinaryCache binaryCache = GlobalRessources.getInstance().getWmsCache();
		content.setPersistent(isPersistent);
		long start = System.currentTimeMillis();
		try {
			binaryCache.add(cacheKey, content);
		} catch (Exception e) {
			String error = "WMS cache write error: " + e.getMessage();
			ServerLog.logError(this, "writeToCache", "Error", error, e);
			Exception e2 = new Exception(error, e); 
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		} finally {
			GlobalRessources.getInstance().updateStat(
					"stat.wms.cache", (System.currentTimeMillis() - start)/1000.0);
		}		
	}

	/**
	 * The cache's own persistent filter decides when one is configured. Otherwise the decision
	 * falls to the per-layer theme settings in enablePersistence.
	 */
	private boolean isPersistent(
			BinaryCache binaryCache, String profile, String[] layerList, ValueInterface inputRow)
			throws Exception {
		if (binaryCache.hasPersistentFilter()) {
			return binaryCache.doPersistOutput(inputRow);
		} else {
			return this.enablePersistence(profile, layerList);
		}
	}

	/**
	 * Uses the same error wrapping as writeToCache, and read time goes to the same stat.wms.cache
	 * statistic.
	 */
	private BinaryCache.Content readFromCache(
			HttpServletRequest request, String cacheKey, String contentType)
			throws Exception {
		BinaryCache binaryCache = GlobalRessources.getInstance().getWmsCache();		
		long start = System.currentTimeMillis();
		try {
			return binaryCache.get(cacheKey, contentType);
		} catch (Exception e) {
			String error = "WMS cache read error: " + e.getMessage();
			ServerLog.logError(this, "readFromCache", "Error", error, e);
			Exception e2 = new Exception(error, e); 
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		} finally {
			GlobalRessources.getInstance().updateStat(
					"stat.wms.cache", (System.currentTimeMillis() - start)/1000.0);
		}
	}
	
	/**
	 * First the single content type is checked against the configured accept and reject lists,
	 * then the layers through disableCaching. Caching is allowed only when both checks pass.
	 */
	private boolean useCacheForLayers(String profile, String[] layerList, String contentType) throws Exception {
		// Check for accepted/rejected content types
		String acceptContentTypes = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptcontenttypes");
		String rejectContentTypes = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectcontenttypes");		
		String[] ct = new String[] {contentType};
		String[] acceptCt = acceptContentTypes.split(",");
		String[] rejectCt = rejectContentTypes.split(",");
		if (! StringUtil.inputAccepted(ct, acceptCt, rejectCt, true)) {
			return false;
		}
		
		// Check for accepted/rejected layers
		String acceptLayers = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptlayers");
		String rejectLayers = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectlayers");
		String[] acceptL = acceptLayers.split(",");
		String[] rejectL = rejectLayers.split(",");
		if (disableCaching(profile, layerList, acceptL, rejectL)) {
			return false;
		}
		return true;		
	}
	
	/**
	 * Returns true, which disables caching, when a theme lookup throws, when a layer whose caching
	 * type is set and not "none" is in the reject list, or when a layer without caching is not
	 * admitted by the accept and reject lists. Layers with no theme, and a missing profile, never
	 * block caching.
	 */
	private boolean disableCaching(String profile, String[] layerList, String[] acceptList, String[] rejectList) throws Exception {
		Profile p = GlobalRessources.getInstance().getProfileManager().getProfile(profile);
		if (p != null) {
			for (String l: layerList) {
				l = l.trim();
				ProfileTheme t = null;
				try {
					t = p.getThemeByName(l);
				} catch (Exception e) {
					return true;
				}
				if (t != null) {
					String cachingType = t.getWmsCachingType();
					String[] l2 = new String[] {l};
					if (! (cachingType == null || cachingType.equalsIgnoreCase("none"))) {
						// caching enabled
						if (StringUtil.inputRejected(l2, rejectList, true)) {
							return true;
						}
					} else {
						// caching disabled
						if (! StringUtil.inputAccepted(l2, acceptList, rejectList, true)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * True only when every layer found in the profile has caching type "persistent", ignoring
	 * case. For example, layers a,b with a persistent and b none give false. Unknown layers are
	 * ignored, a missing profile gives true, and a lookup exception gives false.
	 */
	private boolean enablePersistence(String profile, String[] layerList) throws Exception {
		Profile p = GlobalRessources.getInstance().getProfileManager().getProfile(profile);
		if (p != null) {
			for (String l: layerList) {
				l = l.trim();
				ProfileTheme t = null;
				try {
					t = p.getThemeByName(l);
				} catch (Exception e) {
					return false;
				}
				if (t != null) {
					String cachingType = t.getWmsCachingType();
					if (cachingType == null || ! cachingType.equalsIgnoreCase("persistent")) {
						return false;
					}					
				}
			}
		} 
		return true;		
	}

	/**
	 * Steps run in this order: SRS removal, exceptions override, format override, then the
	 * additional layers for GetMap. The overrides only replace parameters already present and
	 * never add them. The last step rebuilds the whole string.
	 */
	private String changeQueryString(
			String wmsRequest, String exceptionsOverride, String formatOverride, String profile,
			WMSService wmsService, String querystring
			) throws Exception {
		// Remove SRS param
		if (wmsService.isIgnoreSRS() && (querystring.toLowerCase().indexOf("&srs=") >= 0 || querystring.toLowerCase().startsWith("srs="))) {
			querystring = this.removeParameter(querystring, "srs"); 
		}

		// Change EXCEPTIONS param
		if (exceptionsOverride != null && ! exceptionsOverride.equalsIgnoreCase("")) {
			if (querystring.toLowerCase().indexOf("exceptions=") >= 0) {
				querystring = this.changeParameterValue(querystring, "exceptions", exceptionsOverride); 
			}			
		}
		
		// Change FORMAT param
		if (formatOverride != null && ! formatOverride.equalsIgnoreCase("")) {
			if (querystring.toLowerCase().indexOf("format=") >= 0) {
				querystring = this.changeParameterValue(querystring, "format", formatOverride); 
			}			
		}
		
		// Add additional layers if GetMap request
		if (wmsRequest != null && wmsRequest.equalsIgnoreCase(GETMAP)) {
			querystring = this.addAdditionalLayers(querystring, profile, wmsService.isShowDynamicLayers(), wmsService.isShowCopyRightText());
		}
		
		return querystring;
	}

	/**
	 * Removes the parameter and its value together with one separating ampersand. For example,
	 * "a=1&srs=X&b=2" gives startPos 3, searches "X&b=2" from index 8, finds endPos 1 and returns
	 * "a=1&b=2". "srs=X&b=2" gives "b=2", and "a=1&srs=X" gives "a=1".
	 */
	private String removeParameter(String querystring, String parameter) {
		String qsLower = querystring.toLowerCase();
		int startPos = qsLower.indexOf("&" + parameter + "=");
		if (startPos < 0 && qsLower.startsWith(parameter + "=")) {
			startPos = 0;
		}
		int endPos = qsLower.substring(startPos + parameter.length() + 2).indexOf("&");
		if (endPos >= 0) {
			if (startPos == 0) {
				endPos++;
			}
			querystring = querystring.substring(0, startPos) + querystring.substring(startPos + parameter.length() + 2 + endPos);
		} else {
			querystring = querystring.substring(0, startPos);
		}
		return querystring;
	}

	/**
	 * startPos points at the first value character: just after "&name=", or at name length plus
	 * one when the parameter starts the string. For "a=1&format=image/png&b=2" with image/jpeg,
	 * startPos is 11 and the result is "a=1&format=image/jpeg&b=2". The value is inserted as
	 * given, without URL-encoding.
	 */
	private String changeParameterValue(String querystring, String parameter, String value) {
		String qsLower = querystring.toLowerCase();
		int startPos = qsLower.indexOf("&" + parameter + "=");
		if (startPos >= 0) {
			startPos += parameter.length() + 2;
		} else {
			startPos = parameter.length() + 1;
		}
		int endPos = qsLower.substring(startPos).indexOf("&");
		if (endPos >= 0) {
			querystring = querystring.substring(0, startPos)
					+ value 
					+ querystring.substring(startPos).substring(endPos);
		} else {
			querystring = querystring.substring(0, startPos)
					+ value;					
		}
		return querystring;
	}


	/**
	 * Tries the exact, all-lowercase and all-uppercase forms only. For "layers", both layers and
	 * LAYERS are found, but a mixed form such as Layers returns null.
	 */
	private String getParameter(HttpServletRequest request, String paramName) {
		// Check exact parameter name
		String value = request.getParameter(paramName);
		
		// Check if fully lower cased
		if (value == null) {
			value = request.getParameter(paramName.toLowerCase());
		}
		
		// Check if fully upper cased
		if (value == null) {
			value = request.getParameter(paramName.toUpperCase());
		}
		return value;
	}
	
	/**
	 * Every POST is answered with an exception report.
	 */
	public void doPost(SessionFacade jdafSession, HttpServletRequest request, HttpServletResponse response, Hashtable options) throws Exception {
		this.writeErrorMessage(request, response, "HTTP Post not supported", null);
	}	
	
	/**
	 * Uses the profile's default map file as a canonical file name. The session argument plays no
	 * part in the result.
	 */
	private String getMapFileName(SessionFacade jdafSession, String profile) throws Exception {
		String s = GlobalRessources.getInstance().getProfileManager().getProfile(profile).getDefaultMapFileName();
		s = FileNames.getCanonicalFilename(s);
		return s;
	}			
	
	/**
	 * The pattern is compiled on every call. An empty or null regex admits every address.
	 */
	private boolean isIpOk(String ip, String ipRegex) {
		if (ipRegex != null && ! ipRegex.equals("")) {
			Pattern pattern = Pattern.compile(ipRegex);
			Matcher m = pattern.matcher(ip);
			return (m.matches());
		}
		return true;
	}
		
	/**
	 * A null or empty configured password admits any input, including none.
	 */
	private boolean isPasswordOk(String input, String password) {
		if ( ! (password == null || password.equals(""))) {
			if ( ! (input == null || input.equals(""))) {
				return (input.equalsIgnoreCase(password));
			} else {
				return false;
			}
		}
		return true;
	}
			
	/**
	 * The report is always logged. The body is skipped when the exception is a SocketException,
	 * since that signals the connection itself failed.
	 */
	private void writeErrorMessage(HttpServletRequest request, HttpServletResponse response, String msg, Exception e) throws Exception {
		StringBuffer err = new StringBuffer();
		err.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		err.append("<ServiceExceptionReport>\n");
		err.append("  <ServiceException version=\"1.1.1\">" + escapeXml(msg) + "</ServiceException>\n");
		err.append("</ServiceExceptionReport>");
		response.setContentType(CONTENTTYPE_ERROR);
		ServerLog.logError(this, null, "Error", msg, e);
		if (e == null || ! (e instanceof SocketException)) {
			response.getOutputStream().write(err.toString().getBytes(UTF_8));
		}
	}

	// Percent-encodes characters that would end the quoted QUERY_STRING argument or split the command line;
	// MapServer decodes them back to the same query values
	private String percentEncodeCommandChars(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Covers all control characters and space (code 0x20 or below), DEL and four
			// shell-significant characters. For example, "a b" becomes "a%20b" and '"' becomes
			// %22.
			if (c <= ' ' || c == 0x7f || c == '"' || c == '\\' || c == '`' || c == '$') {
				sb.append('%').append(String.format("%02X", (int) c));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Escapes markup characters so message text cannot inject XML into the report
	private String escapeXml(String s) {
		if (s == null) {
			return null;
		}
		// & is replaced first so the entities produced by the later replacements are not escaped
		// again: "<" becomes "&lt;", not "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Dynamic layers are requested only when a session is found for the parsed parameters. The row
	 * returned by MapHandler is serialised back as name=value pairs, each followed by "&". Values
	 * are URL-encoded in the configured encoding, and null columns become "name=". For example,
	 * layers "a b" becomes "layers=a%2Cb&".
	 */
	private String addAdditionalLayers(String querystring, String profileName, boolean showDynamicLayers, boolean showCopyrightText) throws Exception {
		String inputEncoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
		if (inputEncoding == null) {
			inputEncoding = UTF_8;
		}
		URLParam p = new URLParam(querystring, inputEncoding);
		Row r = p.toRow();
		CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(r);
		if (ses == null) {
			showDynamicLayers = false;
		}
		r = MapHandler.getAdditionalLayers(ses, profileName, r, showDynamicLayers, showCopyrightText);
		String layers = r.column(LAYERS).toString();
		if (layers != null) {
			r.column(LAYERS).set(layers.replace(' ', ','));
		}
		StringBuffer newQs = new StringBuffer();
		for (int i = 0; i < r.size(); i++) {
			newQs.append(r.column(i).getName());
			newQs.append("=");
			if (! r.column(i).isNull()) {
				newQs.append(URLEncoder.encode(r.column(i).toString(), inputEncoding));
			}
			newQs.append("&");
		}
		return newQs.toString();
	}
}
