/*
 * Answers WMS HTTP GET requests by resolving a WMS service and map profile, checking password,
 * client IP, session and layer permissions, and rewriting the query string. It then either takes
 * the rendered bytes from the shared WMS binary cache or runs the MapServer executable as a
 * separate process with a QUERY_STRING argument. The bytes go back to the client, and failures are
 * answered with an XML ServiceExceptionReport. State shared with other requests lives in the
 * GlobalRessources singleton: the running-requests list, timing statistics, configuration and the
 * WMS cache. The query string must be fully rewritten before the cache key and the command line
 * are built. A session created just for the request is removed again in the final cleanup.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.MapHandler;
import com.vellatra.cbinfo.request.server.mapserver.MapserverCGIRenderer;
import com.vellatra.cbinfo.request.server.mapserver.MapserverQueryStringEncoder;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.security.PermissionUtil;
import com.vellatra.cbinfo.services.Service;
import com.vellatra.cbinfo.services.WMSService;
import com.vellatra.cbinfo.servlet.adminservlet.XmlUtils;
import com.vellatra.cbinfo.session.server.CBInfoServerSession;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.user.UserProfile;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.ActivityList;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.exception.SingleLineStackTraceException;
import com.vellatra.jdaf.expression.CascadingAdapter;
import com.vellatra.jdaf.expression.DefaultStringValueAdapter;
import com.vellatra.jdaf.expression.ExprException;
import com.vellatra.jdaf.expression.RowAdapter;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.expression.ValueInterface;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.servlet.ServletStats;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.tormeria.lib.util.CaselessMap;
import com.tormeria.lib.util.StringUtils;

import java.io.BufferedOutputStream;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only GET is served; POST gets an error report, and every GET passes through the single pipeline
 * in doGet.
 */
public class CBInfoWmsServlet extends CBInfoAbstractServlet {
	
	
	private static final long serialVersionUID = 1L;

    private static final JdafLogger logger = new JdafLogger(CBInfoWmsServlet.class);
   
    /**
     * Request parameter names, looked up case-insensitively through a CaselessMap, so "LAYERS",
     * "Layers" and "layers" all hit the same entry.
     */
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    private static final String UTF_8 = "UTF-8";
    private static final String TEXT = "text";
    private static final String GETMAP = "getmap";
    private static final String FORMAT = "format";
	private static final String LAYERS = "layers";
    private static final String WMS = "wms";
	private static final String SERVICE = "service";
    private static final String GET_CAPABILITIES = "GetCapabilities";
    private static final String GET_MAP = "GetMap";
    private static final String REQUEST = "request";
    
	/**
	 * Content type used by writeErrorMessage for every ServiceExceptionReport body.
	 */
	private final static String CONTENTTYPE_ERROR = "application/xml; charset=utf-8";
	
	@Override
	public void init(ServletConfig config) throws ServletException {
        // Any failure in the parent initialisation is logged as fatal and turned into a
        // ServletException, so the container will not put the servlet into service.
        try {
            super.init(config);
        } catch(Exception e) {
            logger.fatal(e);
            throw new ServletException("Error initialising CBInfoWmsServlet: "+e.getMessage());
        }
    }

	/**
	 * Runs in a fixed order: parse parameters, apply configured overrides, resolve service and
	 * profile, run the security checks, fix up the session, rewrite the query string, check
	 * permissions, try the cache, render on a miss, then write the bytes. Early failures write an
	 * error report and return, and the finally block still runs on those returns.
	 */
	@Override
	public void doGet(SessionFacade jdafSession, HttpServletRequest request, 
            HttpServletResponse response, Hashtable options) throws Exception {
		
	    // Start time feeds the error statistics in the catch block and the elapsed-time statistics
	    // in the finally block.
	    long startTime = System.currentTimeMillis();
	    // No-cache headers are set here so that early error replies carry them; they are set again
	    // before the image is written because response.reset() clears them.
	    response.addHeader("Pragma", "No-cache");
	    response.addHeader("Cache-Control", "no-cache");
	    response.addDateHeader("Expires", 0);
	
	    // May be null when the URL has no query part; it is set to an empty string before the
	    // first text search on it.
	    String queryString = request.getQueryString();
	    showHttpRequest(queryString);
	
	    ServerLog.logHttpRequest(this, null, "Parameters", queryString);
	    String wmsRequest = null;
	    ActivityRecord activityRecord = null;
	    BufferedOutputStream bos = null;
	    
	    String serviceName= null;
        String layers = null;
        String requestName= null;
        String width= null;
        String height= null;
        CBInfoServerSession ses = null;
        // Set only when a session was created for this request alone, so that the finally block
        // removes just that session.
        boolean transientSession = false;
		
	    // Collects every request parameter once, and getParameter returns the first value when a
	    // name is repeated.
	    CaselessMap<String> urlparams = new CaselessMap<String>();

        @SuppressWarnings("unchecked")
		Enumeration<String> enu = request.getParameterNames();  
	    while (enu.hasMoreElements()) {
	  		String param = enu.nextElement();
	  		urlparams.put(param, request.getParameter(param));
	  	}

        try {
    
                // Registers the request in the global running-requests list; the finally block
                // removes it even on early return or exception.
                activityRecord = new ActivityRecord("WMS", queryString);
                GlobalRessources.getInstance().getRunningHttpRequests().add(activityRecord);
                
                // A missing REQUEST parameter throws, and the outer catch reports it as a system
                // error.
                wmsRequest = getCaseInsensitiveParameter(urlparams, REQUEST);
                if (wmsRequest == null) {
                    throw new SingleLineStackTraceException("Missing REQUEST parameter");
                }
                // GetCapabilities additionally demands SERVICE=WMS, compared case-insensitively.
                if (wmsRequest.equalsIgnoreCase(GET_CAPABILITIES)) {
                    String service = getCaseInsensitiveParameter(urlparams, SERVICE);
                    if (service == null || !service.equalsIgnoreCase(WMS)) {
                        throw new Exception("SERVICE parameter must exist and must be '"+WMS.toUpperCase()+"'");
                    }
                }

                // Width and height are kept only for GetMap, where the final statistics use them
                // to tell tiled from non-tiled requests.
                if (wmsRequest.equalsIgnoreCase(GETMAP)) {
                	width = getCaseInsensitiveParameter(urlparams, WIDTH);
                	height= getCaseInsensitiveParameter(urlparams, HEIGHT);
                }

                // Names of the password and service-name request parameters come from
                // configuration, so the client-facing parameter names can change without code
                // changes.
                CBInfoParam params = GlobalRessources.getInstance().getCBInfoParam();
                String passwordParam= params.getLocalStringValue("cbinfo.wms.passwordparam");
                String serviceParam = params.getLocalStringValue("cbinfo.wms.serviceparam");
                String mapServerExe = params.getLocalStringValue("cbinfo.wms.mapserver.exe");
                boolean verbose = params.getLocalBooleanValue("jdaf.verbose");
                boolean debug = params.getLocalBooleanValue("jdaf.debug");
          
                // *** use base or exceptions override defined by expression:
                String exceptionsOverride = params.getLocalStringValue("cbinfo.wms.exceptionoverride");
                
                // The expression is evaluated against the original query parameters as a Row; on
                // an evaluation error the base override value stays in force and the error is
                // logged at info level only.
                String exceptionsOverrideExpr = params.getLocalStringValue("cbinfo.wms.exceptionoverride.expr");
                if (exceptionsOverrideExpr != null && !exceptionsOverrideExpr.equals("")) {
                	Row r = new URLParam(queryString).toRow();
                	if (r != null) {
                		try {
                			exceptionsOverride = new StringExpression(exceptionsOverrideExpr).evaluate(r); 
                	    } catch (Exception e) {
                	    	ServerLog.logInfo(this, null, "Error evaluating cbinfo.wms.exceptionoverride.expr ", e.getMessage()+", "+exceptionsOverrideExpr+", "+queryString);
                        }
                	}
                }
                
                // *** use base or formatoverride defined by expression:
                String formatOverride = params.getLocalStringValue("cbinfo.wms.formatoverride");
                // Same pattern as the exceptions override: the expression result replaces the
                // configured format override, and an evaluation failure leaves the configured
                // value.
                String formatOverrideExpr = params.getLocalStringValue("cbinfo.wms.formatoverride.expr");
                if (formatOverrideExpr != null && !formatOverrideExpr.equals("")) {
                	Row r = new URLParam(queryString).toRow();
                	if (r != null) {
                		try {
                			formatOverride = new StringExpression(formatOverrideExpr).evaluate(r); 
                	    } catch (Exception e) {
                	    	ServerLog.logInfo(this, null, "Error evaluating cbinfo.wms.formatoverride.expr ", e.getMessage()+", "+formatOverrideExpr+", "+queryString);
                        }
                	}
                }
                
                String profileName = null;
                String strMaxRTime = params.getLocalStringValue("cbinfo.mapserver.maxrendertime");
                // An empty or absent setting keeps 200; a non-numeric value throws
                // NumberFormatException, which the outer catch reports as a system error.
                int intMaxRTime = 200; // Default max render time

                if (strMaxRTime != null && strMaxRTime.length() > 0)
                    intMaxRTime = Integer.parseInt(strMaxRTime);

                // *** Optional output buffer size for the map server process
                String strBufSize = params.getLocalStringValue("cbinfo.wms.outputbuffersize");
                // -1 means "not configured", and the runner's buffer size is only changed for
                // values above zero.
                int bufSize = -1;

                if (strBufSize != null && strBufSize.length() > 0) {
                    bufSize = Integer.parseInt(strBufSize);
                }

                // requestName duplicates wmsRequest, but these three are assigned here so the
                // per-layer statistics in the finally block can see them.
                serviceName= getCaseInsensitiveParameter(urlparams, serviceParam);
                requestName= getCaseInsensitiveParameter(urlparams, REQUEST);
                layers = getCaseInsensitiveParameter(urlparams, LAYERS);
                
                WMSService wmsService = null;
                
                if (serviceName != null && !serviceName.equals("")) {
                    // A "user." prefix selects a user profile: the part after the first dot, e.g.
                    // "abc" from "user.abc", is turned into a profile name, and a default
                    // WMSService supplies the password, IP and session settings.
                    if (serviceName.startsWith("user.")) {
                    	String[] s = serviceName.split("\\.");
                    	GlobalRessources.getInstance().getUserProfileManager();
                    	profileName = UserProfileManager.getUserProfileName(s[1]);
                    	wmsService = new WMSService();
                    } else {
                        // A named service must exist, must be a WMSService and must declare a
                        // profile, otherwise an exception goes to the outer catch.
                        Service service = GlobalRessources.getInstance().getServiceManager().getService(serviceName);
                        if (service == null) {
                            throw new SingleLineStackTraceException("Servicename '"+serviceName+"' is not defined.");
                        }
                        if (!(service instanceof WMSService)) {
                            throw new Exception("Servicename '"+serviceName+"' is not a WMS service.");
                        }
                        wmsService = (WMSService) service;
                        if (wmsService.getProfile() == null) {
                            throw new Exception("No <profile> element is defined for wms service '"+serviceName+"'.");
                        }
                        profileName = wmsService.getProfile();
                    }
                } else {
                	// Without a service name the request is refused only when
                	// cbinfo.wms.servicenamerequired is true; otherwise a default WMSService is
                	// used with a null profile name.
                	if (StringUtil.isTrue(params.getLocalStringValue("cbinfo.wms.servicenamerequired"))) {
                		writeErrorMessage(request, response, "servicename parameter missing", null);
                        return;
                	} else {
                		wmsService = new WMSService();
                	}
                }
                 
                // The password is read from the request parameter whose name is configured in
                // cbinfo.wms.passwordparam.
                if (!isPasswordOk(getCaseInsensitiveParameter(urlparams, passwordParam),
                		wmsService.getPassword(), wmsService.getName())) {
                    writeErrorMessage(request, response, "Wrong or missing password", null);
                    return;
                }

                // The service's regex must match the whole remote address, not a part of it.
                if (!isIpOk(request.getRemoteAddr(), wmsService.getIpAddrRegex())) {
                    writeErrorMessage(request, response, "Invalid request IP address", null);	
                	return;
                }
                
                // Normalised so that the lowercase search and the "&sessionid=" concatenation
                // below cannot fail on a URL without parameters.
                if (queryString == null) queryString = "";
                // The text check only makes sure some sessionid parameter is present; whether it
                // names a live session is checked after the lookup below.
                if (wmsService.isSessionRequired() && queryString.toLowerCase().indexOf("sessionid=") < 0) {
                	writeErrorMessage(request, response, "A valid sessionid is required", null);
                	return;
                }
                // Query parameters are decoded with the configured URL encoding, falling back to
                // UTF-8.
                String inputEncoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
	    		if (inputEncoding == null) inputEncoding = UTF_8;
                URLParam p = new URLParam(queryString, inputEncoding);
                ses = CBInfoSessionManager.getCBInfoSession(p.toRow());
                
                if(ses == null) {
                	if (wmsService.isSessionRequired()) {
                		writeErrorMessage(request, response, "A valid sessionid is required", null);
                		return;
                	}
                	// *** No session given: create a transient one, removed again when the request is done
                	ses = createSession(p);
                	// The new session id is appended to the query string so that
                	// addAdditionalLayers and MapServer see the same session as this request.
                	queryString += "&sessionid="+ses.getSessionId();
                	transientSession = true;
                }
                
                // The profile name may be replaced here, based on the session and the requested
                // layers, before it is used for the map file, permissions and cache decisions.
                profileName = UserProfileManager.changeProfileName(ses, profileName, layers);
                               
                // Every later step, including the cache key and the MapServer command, works on
                // this rewritten query string.
                queryString = changeQueryString(wmsRequest, exceptionsOverride, formatOverride, profileName, wmsService, queryString);
                
                // The layer list is taken from the rewritten query, so layers added by
                // addAdditionalLayers are included; entries are split on commas but not trimmed
                // here.
                Row inputRow = new URLParam(queryString, inputEncoding).toRow();
				String[] layerList = inputRow.columnExists("layers") ? inputRow.column("layers").toString().split(",") : null;
                
                
                // *** Check permissions for layers ***
                Profile profile = GlobalRessources.getInstance().getProfileManager().getProfile(profileName);
				// Layer permissions are enforced only for services that require a session.
				if (wmsService.isSessionRequired()) {
					checkPermissions(ses, profile, layerList);
				}
				
				// Parameters that are missing from the request read as an empty string when the
				// cache evaluates its filters and builds keys.
				ValueInterface inputRowValues = new CascadingAdapter(new RowAdapter(inputRow), new DefaultStringValueAdapter(""));
				BinaryCache.Content content = null;
				String cacheKey = null;
				boolean persistent = false;
				BinaryCache wmsCache = GlobalRessources.getInstance().getWmsCache();
				
				// Check for cache
				boolean useCache = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.wms.cache.enable");
				// Caching applies only if it is enabled globally, the cache's own output filter
				// accepts the request, and the requested format and layers pass the accept and
				// reject lists. Only then is a persistent or ordinary key built and the cache
				// read.
				if (useCache) {
					useCache = wmsCache.doCacheOutput(inputRowValues);
					if (useCache) {
						String format = inputRow.column(FORMAT).toString();
						useCache = useCacheForLayers(profile, layerList, format);
						if (useCache) {
							persistent = isPersistent(wmsCache, profileName, layerList, inputRowValues);
							if (persistent) {
								cacheKey = wmsCache.createPersistentCacheKey(inputRowValues);
							} else {
								cacheKey = wmsCache.createCacheKey(inputRowValues);
							}
							String contentType = inputRow.column(FORMAT).toString();
							content = readFromCache(request, cacheKey, contentType);
						}
					}
				}
				
                // Records whether a MapServer process was started, so the error logging further
                // down only prints cmd when it holds a real command line.
                boolean rancommand = false;
                String cmd = null;
				String[] env = null;
				
				// Rendering happens when the cache is off, rejected the request, or had no entry
				// for the key.
				if (content == null) {
	                rancommand = true;
                    long renderStart = System.currentTimeMillis();
                    ProcessRunner runner = null;
                    try {
                    	String mapFile = getMapFileName(jdafSession, profileName);	
                    	if (mapFile== null || mapFile.equals("")) {
                            writeErrorMessage(request, response, "Map file for profile '"+profileName+"' is missing", null);
                    		return;
                    	}
                    	// Removes the trailing '&' that toQueryString always leaves, before map=
                    	// is put in front.
                    	if (StringUtils.lastChar(queryString) == '&') {
                    		queryString = queryString.substring(0,queryString.length()-1);
                    	}
                    	
                        // For example, a map file /maps/a.map and the query "layers=x&format=png"
                        // give: executable QUERY_STRING="map=/maps/a.map&layers=x&format=png".
                        cmd = mapServerExe + " QUERY_STRING=\"map="+mapFile+"&"+queryString+"\"";
                         
                        runner = new ProcessRunner();
                        runner.useDefaultEnvironment(true);
                        runner.setDebug(debug);
                        runner.setVerbose(verbose);
                        // The content type taken from the process output by the runner becomes the
                        // content type of the response and of the cache entry.
                        runner.checkAndSkipOutputContentType(true);
                        if (bufSize > 0) {
                            runner.setOutputBufferSize(bufSize);
                        }
                        env = MapserverCGIRenderer.getEnvironment(params);
    
                        MapserverCGIRenderer.logMapserverCallConditionally(logger, cmd, env);
                        // Waits at most intMaxRTime for the process; the exit code and stderr
                        // decide below whether the output is usable.
                        int rc = runner.run(cmd, env, intMaxRTime);
                        
                        // *** Check for errors ***
                        String errStr = runner.getStdErrAsString();
                        // *** FIXME: The code belows handles warnings, as errors...      
                        boolean error = errStr != null && errStr.toLowerCase().indexOf("warning") == 0;
                        // The message carries the exit code, e.g. "MapServer exit code is 1" when
                        // stderr is empty, with stderr appended when there is any. The finally
                        // block still closes the runner and records the time despite the return.
                        if (rc != 0 || error) {
                            if (errStr == null) errStr = "MapServer exit code is "+rc; else errStr = "MapServer exit code is "+rc+". "+errStr;
                            MapserverCGIRenderer.logMapserverCall(logger, cmd, env);
                            errStr = errStr.trim();
                            
                            writeErrorMessage(request, response, errStr, null);
                            return;
                        }
                        
                        content = new BinaryCache.Content(runner.getStdOutAsByteArray(),	runner.getStdOutContentType());
                    } finally {	                    
                        // close() fails on a runner whose run never started; that must not hide the first error
                        try {
                            if (runner != null) runner.close();
                        } catch (Exception ignored) {}
                        // Render time is recorded in seconds for GetMap requests only, and also
                        // when rendering failed.
                        if (wmsRequest != null && wmsRequest.equalsIgnoreCase(GET_MAP)) {
                            GlobalRessources.getInstance().updateStat("stat.rendering", (System.currentTimeMillis()-renderStart)/1000.0);
                        }
                    }
                    
                    if (content != null) {
                    	// The cache rules are checked again against the content type MapServer
                    	// actually returned, which can differ from the requested format.
                    	if (useCache && useCacheForLayers(profile, layerList, content.getContentType())) {
                    		writeToCache(request, content, cacheKey, persistent);
                    	}
                    }
				}
				// The response is still sent in these cases, but MapServer service exceptions in
				// XML output, and text output returned for a GetMap, are logged as MapServer
				// errors.
				if (content.getContentType() != null && content.getLength() > 0) {
                    // *** Log any WMS errors
                    if (content.getContentType().toLowerCase().indexOf("xml") >= 0) {
                    	String s = new String(content.getByteArray());
                    	if (s.toLowerCase().indexOf("<serviceexception") > 0) {
                    		showHttpRequest("Mapserver error: "+s);
        					ServerLog.logError(this, null, "Mapserver error", s, null);
        					if (rancommand) logger.error("Failing mapserver call: "+cmd);
                    	}
                    } else if (wmsRequest.equalsIgnoreCase(GETMAP) && content.getContentType().toLowerCase().indexOf(TEXT) >= 0) {
                    	String s = new String(content.getByteArray());
        				showHttpRequest("Mapserver error: "+s);
    					ServerLog.logError(this, null, "Mapserver error", s, null);
    					if (rancommand) logger.error("Failing mapserver call: "+cmd);
                    } 
				}                                                
				// Discards headers and any buffered output from earlier steps, so the no-cache
				// headers are added again before the content is written.
				response.reset();
                response.addHeader("Pragma", "No-cache");
                response.addHeader("Cache-Control", "no-cache");
                response.addDateHeader("Expires", 0);
                response.setContentType(content.getContentType());
                // Content length is set from the byte array, so the client gets the exact size of
                // the rendered or cached image.
                response.setContentLength(content.getByteArray().length);
        	    bos = new BufferedOutputStream(response.getOutputStream());
                bos.write(content.getByteArray());
                bos.close();
            } catch(Exception e) {
                // Errors are counted by exception class name, in milliseconds for the servlet
                // stats and in seconds for the WMS exception stats, before the error report is
                // written.
                logger.error(e);
                
                ServletStats stats = getServletStats();
                if (stats != null) {
                    stats.updateError(e.getClass().getName(), System.currentTimeMillis()-startTime);
                }
                GlobalRessources.getInstance().getWmsExceptionStat().update(e.getClass().getName(), (System.currentTimeMillis()-startTime)/1000.0);
                writeErrorMessage(request, response, "System error '"+e+"'", e);
            } finally {
                try {
                	// Removes a session only when it was created for this request, so sessions
                	// passed in by the client are left alone.
                	if (transientSession && ses != null) {
                		CBInfoSessionManager.getInstance().removeSession(ses.getSessionId());
                	}
                    if (activityRecord != null) {
                        ActivityList running = GlobalRessources.getInstance().getRunningHttpRequests();
                        if (running != null) running.remove(activityRecord);
                    }

                    // *** Update durations ***
                    double elapsed = (System.currentTimeMillis()-startTime)/1000.0;
                    
                    try {
                        // Per-layer timings are kept only for GetMap with a service name and
                        // layers. With tilesize "256", width=256 and height=256 counts as tiled,
                        // width=512 counts as non-tiled, and if any of the three values is missing
                        // neither stat is updated.
                        if (serviceName != null && layers != null && requestName != null && requestName.equalsIgnoreCase(GETMAP)) {
        		        	GlobalRessources.Stats wmsStats = GlobalRessources.getInstance().getWmsLayersStat();
		                	wmsStats.update(serviceName+": "+layers, elapsed);
		                	String tileSize = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.tilesize");
		                	if (width != null && height != null && tileSize != null) {
		                		if (tileSize.equals(width) && tileSize.equals(height)) {
		                		    GlobalRessources.Stats stats = GlobalRessources.getInstance().getWmsLayerTiledStat();
		    		                stats.update(serviceName+": "+layers, elapsed);
		                		} else {
		                            GlobalRessources.Stats stats = GlobalRessources.getInstance().getWmsLayerNonTiledStat();
		    		                stats.update(serviceName+": "+layers, elapsed);
		                		}
		                	}
                        }
                    } catch(Exception e1) {
                        // A failure in the statistics is only logged, so it cannot replace the
                        // response already written.
                        logger.error(e1);
                    }
                    
                    // Total servlet time in seconds is recorded for every request, successful or
                    // not.
                    GlobalRessources.getInstance().updateStat("stat.wms.servlet", elapsed);
                    
                    if (bos != null) {
                        bos.close();
                        bos = null;
                    }
                } catch(Exception e2) {
                    logger.error(e2);
                }
            }
    }

    /**
     * Marks the content as persistent or not and adds it under the given key. A failure is logged
     * and rethrown with the original stack trace, so doGet's catch answers with an error report
     * instead of the image. The time spent is added to stat.wms.cache in every case.
     */
    private void writeToCache(HttpServletRequest request, BinaryCache.Content content, String cacheKey, boolean isPersistent) throws ExprException, Exception {
    	BinaryCache wmsCache = GlobalRessources.getInstance().getWmsCache();
    	content.setPersistent(isPersistent);
		long start = System.currentTimeMillis();
		try {
			wmsCache.add(cacheKey, content);
		} catch (Exception e) {
			String error ="WMS cache write error: "+e.getMessage();
			ServerLog.logError(this, "writeToCache", "Error", error, e);
			Exception e2 = new Exception(error,e); 
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		} finally {
			GlobalRessources.getInstance().updateStat("stat.wms.cache", (System.currentTimeMillis()-start)/1000.0);
		}
	}

	/**
	 * A persistent filter configured on the cache takes precedence; without one, persistence
	 * depends on the caching type of each requested layer's theme.
	 */
	private boolean isPersistent(BinaryCache wmsCache, String profile, String[] layerList, ValueInterface inputRow) throws Exception {
		if (wmsCache.hasPersistentFilter()) {
			return wmsCache.doPersistOutput(inputRow);
		} else {
			return enablePersistence(profile, layerList);
		}
	}

	/**
	 * Looks up the key for the requested content type; doGet treats a null result as a miss and
	 * renders. Read errors are logged and rethrown like write errors, and the time spent is added
	 * to stat.wms.cache.
	 */
	private BinaryCache.Content readFromCache(HttpServletRequest request, String cacheKey, String contentType) throws Exception {
		BinaryCache wmsCache = GlobalRessources.getInstance().getWmsCache();
		long start = System.currentTimeMillis();
		try {
			return wmsCache.get(cacheKey, contentType);
		} catch (Exception e) {
			String error ="WMS cache read error: "+e.getMessage();
			ServerLog.logError(this, "readFromCache", "Error", error, e);
			Exception e2 = new Exception(error,e); 
			e2.setStackTrace(e.getStackTrace());
			throw e2;
		} finally {
			GlobalRessources.getInstance().updateStat("stat.wms.cache", (System.currentTimeMillis()-start)/1000.0);
		}
		
	}

	
	/**
	 * The content type is checked first against the comma-separated accept and reject lists, e.g.
	 * "image/png,image/jpeg" gives two entries. Only if it passes are the layers checked, and a
	 * single rejected layer disables caching for the whole request.
	 */
	private boolean useCacheForLayers(Profile profile, String[] layerList, String contentType) throws Exception {
		String acceptContentTypes = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptcontenttypes");
		String rejectContentTypes = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectcontenttypes");
		String[] ct = {contentType};
		String[] acceptCt = acceptContentTypes.split(",");
		String[] rejectCt = rejectContentTypes.split(",");
		if (!StringUtil.inputAccepted(ct, acceptCt, rejectCt, true)) return false;
		String acceptLayers = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptlayers");
		String rejectLayers = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectlayers");
		String[] acceptL = acceptLayers.split(",");
		String[] rejectL = rejectLayers.split(",");
		if (disableCaching(profile, layerList, acceptL, rejectL)) return false;
		return true;
	}

	/**
	 * Returns true when caching must be skipped, and allows caching when profile or layer list is
	 * null. A theme lookup that throws disables caching. A theme with no caching type or "none"
	 * must pass both accept and reject lists, any other caching type only has to avoid the reject
	 * list, and layers without a theme are ignored.
	 */
	private boolean disableCaching(Profile p, String[] layerList, String[] acceptList, String[] rejectList) throws Exception {
		if (p == null || layerList == null) return false;
		for(String l : layerList) {
			l = l.trim();
			ProfileTheme t = null;
			try {
				t = p.getThemeByName(l);
			} catch (Exception e) {
				return true;
			}
			if (t != null) {
				String cachingType = t.getWmsCachingType();
				String[] layerArray = { l };
				if (cachingType == null || cachingType.equalsIgnoreCase("none")) {
					if (!StringUtil.inputAccepted(layerArray, acceptList, rejectList, true)) {
						return true;
					}
				} else {
					
					if (StringUtil.inputRejected(layerArray, rejectList, true)) return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns true only if every requested layer that has a theme uses caching type "persistent".
	 * It also returns true when profile or layer list is null, and returns false as soon as a
	 * lookup throws or a theme has another caching type; layers without a theme are skipped.
	 */
	private boolean enablePersistence(String profile, String[] layerList) throws Exception {
		Profile p = GlobalRessources.getInstance().getProfileManager().getProfile(profile);
		if (p == null || layerList == null) return true;
		for(String l : layerList) {
			l = l.trim();
			ProfileTheme t = null;
			try {
				t = p.getThemeByName(l);
			} catch (Exception e) {
				return false;
			}
			if (t != null) {
				String cachingType = t.getWmsCachingType();
				if (cachingType != null && cachingType.equalsIgnoreCase("persistent")) {
				} else {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Rewrites in a fixed order: drop srs when the service ignores it, then replace exceptions and
	 * format values, but only if the request already has them. A GetMap then gets its layer list
	 * extended, and any other request is only re-encoded. Both branches return a string ending in
	 * '&'.
	 */
	private String changeQueryString(String wmsRequest, String exceptionsOverride, String formatOverride, String profile, WMSService wmsService, String querystring) throws Exception {
    	 if (wmsService.isIgnoreSRS()) {
         	if (querystring.toLowerCase().indexOf("&srs=") >= 0 || querystring.toLowerCase().startsWith("srs=")) {
         		querystring = removeParameter(querystring, "srs");
         	}
         }
         if (exceptionsOverride != null && !exceptionsOverride.equalsIgnoreCase("")) {
         	if (querystring.toLowerCase().indexOf("exceptions=") >= 0) {
         		querystring = changeParameterValue(querystring, "exceptions", exceptionsOverride);
         	}
         }
    	 if (formatOverride!= null && !formatOverride.equalsIgnoreCase("")) {
         	if (querystring.toLowerCase().indexOf("format=") >= 0) {
         		querystring = changeParameterValue(querystring, "format", formatOverride);
         	}
         }
         if (wmsRequest != null && wmsRequest.equalsIgnoreCase(GETMAP)) {
         	querystring = addAdditionalLayers(querystring, profile, wmsService.isShowDynamicLayers(), wmsService.isShowCopyRightText());
         } else {
         	String inputEncoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
         	if (inputEncoding == null) inputEncoding = UTF_8;
         	querystring = toQueryString(new URLParam(querystring, inputEncoding).toRow());
         }
         return querystring;
	}

	/**
	 * The caller has already made sure the parameter is present. For "a=1&srs=X&b=2", startPos is
	 * 3 and the part from "&srs=" up to the next '&' is cut, giving "a=1&b=2". For a leading
	 * "srs=X&b=2" the extra endPos++ also drops the '&', giving "b=2". When the parameter is last,
	 * everything from startPos on is removed.
	 */
	private String removeParameter(String querystring, String parameter) {
		String qsLower = querystring.toLowerCase();
		int startPos = qsLower.indexOf("&"+parameter+"=");
		if (startPos < 0 && qsLower.startsWith(parameter+"=")) {
			startPos = 0;
		}
		int endPos = qsLower.substring(startPos+parameter.length()+2).indexOf("&");
		if (endPos >= 0) { 
			if (startPos == 0) endPos++;
			querystring = querystring.substring(0, startPos)+querystring.substring(startPos+parameter.length()+2+endPos);
		} else {
			querystring = querystring.substring(0, startPos);
		}
		return querystring;
	}
	
	/**
	 * Replaces only the first occurrence, matched case-insensitively, and keeps the original
	 * spelling of the name. For "format=png&x=1" with value "jpeg", startPos is 7 and endPos 3,
	 * giving "format=jpeg&x=1". The string is returned unchanged when the parameter is absent.
	 */
	private String changeParameterValue(String querystring, String parameter, String value) {
		String qsLower = querystring.toLowerCase();
		int startPos = qsLower.indexOf("&"+parameter+"=");
		if (startPos >= 0) {
			startPos += parameter.length()+2;
		} else if (qsLower.startsWith(parameter+"=")) {
			startPos = parameter.length()+1;
		} else {
			return querystring;
		}
		int endPos = qsLower.substring(startPos).indexOf("&");
		if (endPos >= 0) { 
			querystring = querystring.substring(0, startPos)+value+querystring.substring(startPos).substring(endPos);
		} else {
			querystring = querystring.substring(0, startPos)+value;
		}
		return querystring;
	}

	
	
	/**
	 * Returns null when the parameter is absent, and callers rely on that null for their
	 * missing-parameter checks.
	 */
	private String getCaseInsensitiveParameter(CaselessMap<String> map, String paramName) {
		return map.get(paramName);
	}

	/**
	 * POST is refused with a ServiceExceptionReport rather than an HTTP error status.
	 */
	@Override
	public void doPost(SessionFacade jdafSession, HttpServletRequest request, 
			HttpServletResponse response, Hashtable options) throws Exception {
	   	  writeErrorMessage(request, response, "HTTP Post not supported", null);
	}

    /**
     * User profile names resolve through the user profile manager and all other names through the
     * profile manager. An unknown ordinary profile yields null, which doGet reports as a missing
     * map file, and the path is made canonical before it is put into the command.
     */
    private String getMapFileName(SessionFacade jdafSession, String profile) throws Exception  {
    	
    	if (UserProfileManager.isUserProfileName(profile)) {
    		String userShortId= UserProfileManager.getUserIdByProfileName(profile);
    		UserProfile up = GlobalRessources.getInstance().getUserProfileManager().getUserProfile(userShortId);
    		String s = up.getProfile().getDefaultMapFileName();
    		s = FileNames.getCanonicalFilename(s);
        	return s;
    	}
    	
        Profile prof = GlobalRessources.getInstance().getProfileManager().getProfile(profile);
        if(prof == null) return null;
        String s = prof.getDefaultMapFileName();
        s = FileNames.getCanonicalFilename(s);
        
    	return s;

    }    
    
    private boolean isIpOk(String ip, String ipRegex) {
    	if (ipRegex == null || ipRegex.equals("")) {
    		return true;
    	}
    	Pattern pattern = Pattern.compile(ipRegex);
    	Matcher m = pattern.matcher(ip);
    	return m.matches();    	
    }

    /**
     * A service without a password accepts any input, and once a password is set an empty input is
     * refused. A match that differs only in letter case is still accepted but logged as a caution.
     */
    private boolean isPasswordOk(String input, String password, String wmsServiceName) {
    	if (password == null || password.equals("")) return true;
    	if (input != null && !input.equals("")) {
    		if (input.equals(password)) return true;
			if (input.equalsIgnoreCase(password)) {
    			logger.caution("Accepting password with differing casing for WMS service '"+wmsServiceName+"' (this is deprecated behaviour)");
    			return true;
    		}
    	}
    	return false;
    }

    /**
     * Builds a ServiceExceptionReport with version 1.1.1 and the XML-escaped message, and always
     * logs it. The body is skipped when the cause is a SocketException, since the client
     * connection is then already gone.
     */
    private void writeErrorMessage(HttpServletRequest request, HttpServletResponse response, String msg, Exception e) throws Exception {
        StringBuilder err = new StringBuilder(200);
        err.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        err.append("<ServiceExceptionReport>\n");
        err.append("    <ServiceException version=\"1.1.1\">\n        ");
        XmlUtils.xmlescape(err, msg);
        err.append("\n    </ServiceException>\n");
        err.append("</ServiceExceptionReport>\n");
        response.setContentType(CONTENTTYPE_ERROR);
        ServerLog.logError(this, null, "Error", msg, e);
        if (e == null || !(e instanceof SocketException)) {
	        response.getOutputStream().write(err.toString().getBytes(UTF_8));
        }
    }
    
    /**
     * Looks the session up again from the rewritten parameters, which include any transient
     * sessionid. Dynamic layers are turned off when no session is found, and MapHandler extends
     * the layer list. Spaces in the merged layers value become commas, e.g. "roads rivers" becomes
     * "roads,rivers", before the row is encoded back into a query string.
     */
    private String addAdditionalLayers(String querystring, String profileName, boolean showDynamicLayers, boolean showCopyrightText) throws Exception {
    	
    	String inputEncoding = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.url.encoding");
		if (inputEncoding == null) inputEncoding = UTF_8;
    	
        URLParam p = new URLParam(querystring, inputEncoding);
        
        Row r = p.toRow();
        
        CBInfoServerSession ses = CBInfoSessionManager.getCBInfoSession(r);
        if (ses == null) {
            showDynamicLayers = false;
        }
        List<String> addLayers = MapHandler.buildLayerList(ses, r, showDynamicLayers);
        r =  MapHandler.prepareAdditionalLayers(ses, addLayers, profileName, r, showDynamicLayers, showCopyrightText);
        String layers = r.column("layers").toString();
        if (layers != null) { 
        	r.column("layers").set(layers.replace(' ', ','));
        } else {
        	r.column("layers").set("");
        }
        
        return toQueryString(r);
    }

    /**
     * Writes every column as name=value&, leaves the value empty for null columns, e.g. "width=&",
     * and so always ends a non-empty result with '&', which doGet strips before running MapServer.
     */
    private String toQueryString(Row r) throws Exception {
        StringBuilder newQs = new StringBuilder();
        
        for (int i=0; i<r.size(); i++ ) {
            newQs.append(MapserverQueryStringEncoder.encode(r.column(i).getName()));
            newQs.append('=');
            if (!r.column(i).isNull()) {
           		newQs.append(MapserverQueryStringEncoder.encode(r.column(i).toString()));
            }
            newQs.append('&');
        }
        
        return newQs.toString();
    }

	/**
	 * Does nothing when WMS permissions are disabled globally or no layers were requested, and
	 * skips blank entries. Because nothing is returned, a denial can only stop the request by
	 * throwing, which doGet reports as a system error.
	 */
	private void checkPermissions(CBInfoServerSession ses, Profile profile, String[] layerList) throws Exception {
		if (!PermissionUtil.isWmsPermissionEnabled()) return;
		if (layerList == null) return;
		for (String l : layerList) {
			if (l != null && l.trim().length() > 0) {
				PermissionUtil.checkLayerPermission(ses, profile, l); 
			}
		}
	}
    
    /**
     * The session is built from the request parameters and registered with the session manager;
     * the registered instance is returned, and its id is what doGet appends and later removes.
     */
    private CBInfoServerSession createSession(URLParam inputParameters) throws Exception {
        
        CBInfoServerSession ses = new CBInfoServerSession(inputParameters.toRow());
        ses = CBInfoSessionManager.getInstance().createSession(ses, false);
        return ses;
    }
    
}
