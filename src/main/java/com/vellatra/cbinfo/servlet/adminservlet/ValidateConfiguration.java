/*
 * Builds an admin HTML report with three sections: whether each profile loads, the theme
 * validation status of each profile, and which modules failed to load. Theme validation is slow,
 * so a request carrying the validateprofiletheme parameter starts a background thread, for one
 * profile or for "all", and redirects to the same page without that parameter. The page then only
 * reads what those threads left in the static results map. A validation run keeps one
 * ThemeValidationResult per profile name, moves its state from "Validating..." to "Validated" or
 * "Error", and tests each theme that has a local-endpoint layer by running the MapServer
 * executable for a tiny 10x10 WMS GetMap near the lower-left corner of the profile's full extent.
 * All reads and writes of the map and of the result objects' fields happen inside
 * synchronized(results).
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.datasourcemanager.EndpointType;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.server.MapHandler;
import com.vellatra.cbinfo.request.server.mapserver.MapserverCGIRenderer;
import com.vellatra.cbinfo.request.server.profile.Extent;
import com.vellatra.cbinfo.request.server.profile.Layer;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.profile.ProfileTheme;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.session.client.SessionFacade;
import com.tormeria.lib.util.CaselessMap;
import com.tormeria.lib.util.Pluralize;
import com.tormeria.lib.util.StringUtils;
import com.tormeria.lib.util.TimeInterval;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@SuppressWarnings("javadoc")
public class ValidateConfiguration extends WebRequestHandler
{
    private static final JdafLogger logger = new JdafLogger(ValidateConfiguration.class);
    /**
     * Request parameter name used to start validations and to build the Validate links; its value
     * is either "all" or a profile name.
     */
    private static final String S_validateprofiletheme = "validateprofiletheme";
    /**
     * Shared by every request and every background validation thread, keyed case-insensitively by
     * profile name; entries are only added, never removed, so a profile shows its last result
     * until it is validated again.
     */
    private static CaselessMap<ThemeValidationResult> results = new CaselessMap<ThemeValidationResult>();
    
    /**
     * Production Constructor
     */
    public ValidateConfiguration()
    {
        super();
    }

    /**
     * Called from CBInfoAdminServlet2 to process a web request for the validation report
     */
    @Override
    public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq, 
        HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role)
        throws Exception 
    {
        // A null value means a plain page view, and no validation is started.
        String validate = servreq.getParameter(S_validateprofiletheme);
        if (validate != null) {
            if (validate.equals("all")) {
                // The thread is started and never joined, so the request returns without waiting
                // for validation to finish.
                Thread t = new Thread(new ValidateAllProfileThemesThread());
                t.start();
            } else {
                // The profile is resolved on the request thread and handed to the worker, which
                // validates that object.
                Profile pro = ProfileManager.getInstance().getProfile(validate);
                Thread t = new Thread(new ValidateProfileThemeThread(pro));
                t.start();
            }
            // Reset drops any buffered output before the redirect; the target is the same URI with
            // the parameter removed, so refreshing the page afterwards does not start another
            // validation.
            response.reset();
            String mainpage = servreq.getRequestURI()+"?"+
                    QueryStringEncoder.genNewQueryStringDelete(servreq, S_validateprofiletheme);
            response.sendRedirect(mainpage);
        }

        // Sections are appended in order profiles, themes, modules inside one scroll box, and the
        // combined HTML is returned.
        StringBuilder sb = new StringBuilder(16*1024);
        sb.append(HtmlUtils.beginScrollBox());
        checkProfiles(sb);
        sb.append("<br/>\n<br/>\n<br/>\n");
        checkProfileThemes(sb, servreq);
        sb.append("<br/>\n<br/>\n<br/>\n");
        checkModules(sb, session);
        sb.append(HtmlUtils.endScrollBox());
        return sb.toString();
    }
    
    /**
     * Produces a one-row table of the error count and the failed module names; the heading's
     * totals come from ModuleManager's counters, while the name list is built separately from each
     * module's status.
     */
    private void checkModules(StringBuilder sb, SessionFacade session) throws Exception
    {
        // total modules, modules with errors
        int nmodules = ModuleManager.getInstance().getModuleCount();
        int errormodules = ModuleManager.getInstance().getErrorCount(); 
        
        ColumnMetadata[] cm = {
                new ColumnMetadata("Errors", 5),
                new ColumnMetadata("Failed modules list", 5),
            };

        RowMetadata rm = new RowMetadata("Profile Validation", cm);
        RowList rl = rm.createRowList();
        RowListUtils.addRow(rl, new String[] {
                ""+errormodules,
                failedModulesList(),
            });
        
        sb.append("<h3>Modules</h3>\n");
        sb.append("List of all modules that failed to load<br/>\n");
        sb.append("<br/><b>"+Pluralize.plural_s(nmodules, "module")+", "+
                Pluralize.plural_s(errormodules, "module")+" with errors</b>\n");
        RowListUtils.createRawHtmlTableOmitCount(sb, rl);
    }

    /**
     * Comma-separated names of all modules whose status is not "ok"
     */
    private static String failedModulesList() throws Exception
    {
        // Returns an empty string when every module is "ok"; the separator is added only before
        // the second and later names, so "a, b" never has a leading comma.
        StringBuilder sb = new StringBuilder(512);
        Vector<Module> modules = ModuleManager.getInstance().getModules();

        for (Module m : modules) {
            // Status is compared ignoring case, so "OK" and "Ok" also count as loaded.
            if (!m.getStatus().equalsIgnoreCase("ok")) {
                if (sb.length() > 0) sb.append(", ");
                sb.append(m.getName());
            }
        }
        return sb.toString();
    }

    /**
     * Tries to load every profile listed by the ProfileManager and shows one row per profile; each
     * entry of getProfileNames is used as [name, display name].
     */
    private void checkProfiles(StringBuilder out) throws Exception
    {
        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        Vector<String[]> profiles = pm.getProfileNames();
        
        ColumnMetadata[] cm = {
                new ColumnMetadata("Profile", 5),
                new ColumnMetadata("Displayname", 5),
                new ColumnMetadata("Status", 5),
                new ColumnMetadata("Error Message", 5),
            };

        RowMetadata rm = new RowMetadata("Profile Validation", cm);
        RowList rl = rm.createRowList();
        
        int errors=0;
        for (int i=0; i<profiles.size(); i++) {
            String profile = profiles.get(i)[0];
            String displayname = profiles.get(i)[1];
            String status;
            String errmsg;
            try {
                // The returned profile is discarded; only whether loading throws matters for the
                // status.
                ProfileManager.getInstance().getProfile(profile);
                status = "Ok";
                errmsg = null;
            } catch (Exception e) {
                status = "ERROR";
                // The full stack trace becomes the row's error message; rows with status "Ok" have
                // a null message.
                errmsg = StringUtils.stackTraceToString(e);
                errors++;
            }
            RowListUtils.addRow(rl, new String[] {
                profile,
                displayname,
                status,
                errmsg
                });
        }
        
        out.append("<h3>Profiles</h3>\n");
        out.append("This table lists the status of all profiles.  Profiles with load errors show the error message.<br/><br/>\n");
        out.append("<b>"+Pluralize.plural_s(profiles.size(), "profile")+" checked, "+
                Pluralize.plural_s(errors, "profile")+" had errors</b><br/>\n");
        RowListUtils.createRawHtmlTableOmitCount(out, rl);
    }
    
    /**
     * For each profile, displays a link to validate it, or the results from validating it
     */
    private void checkProfileThemes(StringBuilder out, HttpServletRequest servreq) throws Exception
    {
        // Reads profile names fresh on each page view, so a profile without an entry in results
        // shows "Not validated" with an empty status.
        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        Vector<String[]> profiles = pm.getProfileNames();
        
        ColumnMetadata[] cm = {
                new ColumnMetadata("Profile", 5),
                new ColumnMetadata("Action", 5),
                new ColumnMetadata("State", 5),
                new ColumnMetadata("Status", 5),
                new ColumnMetadata("Local themes", 5),
                new ColumnMetadata("Error count", 5),
                new ColumnMetadata("Failed local themes (hover on theme name to see error message)", 5),
            };

        RowMetadata rm = new RowMetadata("Theme Validation", cm);
        RowList rl = rm.createRowList();
        
        // roll-ups
        long totaltime = 0;
        // The totals below count only profiles whose result is in the "Validated" state; rows
        // still validating or in error add nothing.
        int validated = 0;
        int errors = 0;
        int layersvalidated = 0;
        int layererrors = 0;
        
        // The lock is held while every row is read, so a background thread cannot change a
        // result's state or counts halfway through building a row.
        synchronized (results) {
            for (int i=0; i<profiles.size(); i++) {
                String profile = profiles.get(i)[0];
                // Each row's link is the current URI with the parameter set to that profile's
                // name, which leads to the redirect path in execute.
                String url = servreq.getRequestURI()+"?"+
                    QueryStringEncoder.genNewQueryString(servreq, new AVP(S_validateprofiletheme, profile));
                String action = HtmlUtils.makeLink(url, "Validate");
                ThemeValidationResult res = results.get(profile);
                if (res == null) {
                    RowListUtils.addRow(rl, new String[] { profile, action, "Not validated", "", "", "" });
                } else {
                    // States compare ignoring case: "Validated" and "Validating..." are set by
                    // validateProfileThemes, and any other state, such as "Error", is shown as
                    // plain text with empty columns.
                    if (res.getState().equalsIgnoreCase("Validated")) {
                        validated++;
                        StringBuilder sb = new StringBuilder();
                        List<ThemeError> layers = res.getLayerErrors();
                        if (layers != null) {
                            for (ThemeError layer : layers) {
                                if (sb.length() > 0) sb.append(", ");
                                // Each failed theme shows as its underlined name, with the
                                // MapServer error in the title tooltip; attrescape protects the
                                // attribute and htmlescape the visible name.
                                sb.append("<span title='"+HtmlUtils.attrescape(layer.getError())+"'><u>"+
                                        HtmlUtils.htmlescape(layer.getTheme())+"</u></span>");
                            }
                        }
                        
                        // Shows "0" for no local themes; otherwise the count carries a tooltip
                        // listing the local theme names.
                        String themeCount = "0";
                        if (res.getThemeCount() > 0) {
                            themeCount = "<span title='"+HtmlUtils.attrescape(formatList(res.getLocalThemes()))+"'><u>"+
                                res.getThemeCount()+"</u></span>\n";
                        }
                        
                        RowListUtils.addRow(rl, profile, action, res.getState(), 
                                res.hasErrors()? "Error" : "OK",
                                themeCount,
                                ""+res.getErrorCount(),
                                sb.toString());
                        
                        if (res.hasErrors) errors++;
                        // Totals add across profiles: for example, validated profiles with 5 and 3
                        // local themes, one of them with 2 failures, give 8 local themes validated
                        // and 2 errors.
                        layersvalidated += res.getThemeCount();
                        layererrors += res.getErrorCount();
                        totaltime += res.getValidationTime();
                    } else if (res.getState().equalsIgnoreCase("validating...")) {
                        RowListUtils.addRow(rl, new String[] { 
                                profile, 
                                action, 
                                "<i>"+res.getState()+"</i>", "", "", "" });
                    } else {
                        RowListUtils.addRow(rl, new String[] { 
                                profile, action, res.getState(), 
                                "", "", "" });
                    }
                }
            }
        }

        out.append("<h3>Themes</h3>\n");
        out.append("This table lists the validation status of themes for all profiles.  Since theme validation is slow, it must be started manually.<br/>\n");
        // The "Validate All Themes" link carries the value "all", which execute maps to the thread
        // that validates every profile.
        String url = servreq.getRequestURI()+"?"+
            QueryStringEncoder.genNewQueryString(servreq, new AVP(S_validateprofiletheme, "all"));
        String link = HtmlUtils.makeLink(url, "Validate All Themes");
        out.append("Click on the 'Validate' link for a profile to start validating the profile's local themes.  Refresh the page (F5) to see the results.<br/>\n");
        out.append("Click here: <b>"+link+"</b> to start validating all profile themes.<br/><br/>\n");
        
        out.append("<b>Local themes for "+
                Pluralize.plural_s(validated, "profile")+" validated in "+TimeInterval.timeIntervalStringSeconds(totaltime)+"; "+
                Pluralize.plural_s(errors, "validated profile")+" had theme errors ("+
                Pluralize.plural_s(layersvalidated, "local theme")+" validated, "+layererrors+" had errors)</b><br/>\n");
        RowListUtils.createRawHtmlTableOmitCount(out, rl);
    }
    
    /**
     * Joins the strings with ", "; an empty list gives an empty string.
     */
    private String formatList(List<String> list)
    {
        StringBuilder sb = new StringBuilder(500);
        for (String str : list) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(str);
        }
        return sb.toString();
    }
    
    //========================================================================
    // Static validation methods
    //========================================================================
    
    /**
     * For each profile, calls validateProfileThemes for it
     */
    private static void validateAllProfileThemes() throws Exception
    {
        // Validates the profiles one after another on the calling thread; an exception for one
        // profile is caught and ignored so the rest still run.
        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        Vector<String[]> profiles = pm.getProfileNames();
        for (int i=0; i<profiles.size(); i++) {
            String profile = profiles.get(i)[0];
            try {
                Profile pro = ProfileManager.getInstance().getProfile(profile);
                logger.test("Validating layers for profile '"+pro.getName()+"'");
                // Returns at once for a profile already marked as validating, so a second
                // concurrent request does not duplicate its work.
                validateProfileThemes(pro);
            } catch (Exception e) { 
            }
        }
    }
    
    /**
     * Validates a profile's themes (not all layers!)
     */
    private static void validateProfileThemes(Profile pro) throws Exception
    {
        // Timing starts before the lock is taken, so the recorded validation time covers the whole
        // run including any wait for the lock.
        long start = System.currentTimeMillis();
        ThemeValidationResult res;
        
        synchronized(results) {
            // Looking up and setting the state under one lock makes the claim atomic: at most one
            // thread moves a given result into "Validating..." at a time.
            res = results.get(pro.getName());
            if (res == null) {
                res = new ThemeValidationResult(pro.getName(), "Validating...");
                results.put(pro.getName(), res);
            } else {
                // The comparison ignores case, so it matches the initial state "Validating...". A
                // result in any other state is reused and marked "Validating..." again until the
                // rerun finishes.
                if (res.getState().equalsIgnoreCase("validating...")) return;
                res.setState("Validating...");
            }
        }
        
        try {
            // The map file name is resolved with index 0 and used for every theme in this profile.
            String mapfile = MapHandler.getMapFileName(pro.getName(), 0);
            String fullextent = pro.getFullExtent();

            // make a small mapserver call in the lower-left corner of the full extent
            String extent = reduceExtent(fullextent);
            
            // Themes whose layers are all non-local are skipped and counted separately; each
            // remaining theme gets exactly one MapServer run, and nlayers counts those local
            // themes rather than layers.
            Iterator<ProfileTheme> it = pro.getThemes();
            int nlayers=0;
            int errors=0;
            int nonlocalthemes=0;
            List<String> localthemes = new ArrayList<String>();
            List<ThemeError> errorlist = new ArrayList<ThemeError>();
            while (it.hasNext()) {
                ProfileTheme theme = it.next();
                if (!themeHasLocalLayers(theme.getName(), theme.getLayers())) {
                    nonlocalthemes++;
                    logger.info("Profile '"+pro.getName()+"': theme '"+theme.getName()+"': All layers are non-local");
                    continue;
                }
                localthemes.add(theme.getName());
                logger.info("Profile '"+pro.getName()+"': theme '"+theme.getName()+"': validating theme");
                nlayers++;
                // The SRS passed to MapServer is the profile's SRS with an "epsg:" prefix.
                String error = checkMapserverTheme(mapfile, theme.getName(), "epsg:"+	pro.getProfileSrs(), extent);
                if (error != null) {
                    errorlist.add(new ThemeError(theme.getName(), error));
                    errors++;
                }
            }
            
            // All fields are set in one synchronized block with the state changed last, so the
            // page sees either the old values or a complete "Validated" result.
            long end = System.currentTimeMillis();
            synchronized(results) {
                res.setValidationTime(end-start);
                res.setThemeCount(nlayers);
                res.setNonLocalThemeCount(nonlocalthemes);
                res.setErrorCount(errors);
                res.setLocalThemes(localthemes);
                res.setThemeErrors(errorlist);
                res.setErrors(errors>0);
                res.setState("Validated");
            }
        } catch (Exception e) {
            // On failure the state becomes "Error", the counts keep their previous values, and the
            // exception is rethrown to the caller.
            logger.error(StringUtils.stackTraceToString(e));
            synchronized(results) {
                res.setState("Error");
            }
            throw e;
        }
    }
    
    /**
     * Returns true if at least one layer's datasource endpoint type is local. The loop does not
     * stop at the first local layer, so every non-local layer is still logged. Layers with a null
     * datasource name are skipped and not counted, so a theme made only of such layers returns
     * false.
     */
    private static boolean themeHasLocalLayers(String theme, Vector<Layer> layers) throws Exception
    {
        // if the theme has one or more local layers, we produce a theme validation result
        boolean islocal = false;
        int layercount = 0;
        for (Layer layer : layers) {
            if (layer.getDatasourceName() == null) {
                logger.debug("Layer '"+layer.getName()+"' has null DatasourceName");
                continue;
            }
            layercount++;
            Datasource ds = DatasourceManager.getInstance().getDatasource(layer.getDatasourceName());
            // The endpoint type name is looked up through the datasource's endpoint name and then
            // tested by EndpointType.
            String endpointtype = DatasourceManager.getInstance().getEndpointTypeName(ds.getEndpoint().getName());
            if (EndpointType.isLocalEndpointType(endpointtype)) {
                islocal = true;
            } else {
                logger.debug("Layer '"+layer.getName()+"': endpointtype '"+endpointtype+"' is not local");
            }
        }
        if (layercount == 0) logger.debug("Theme '"+theme+"' has zero layers!");
        return islocal;
    }
    
    /**
     * Builds a WMS 1.1.1 GetMap query for a 10x10 transparent PNG of a single layer named after
     * the theme, and runs the MapServer executable with it as a QUERY_STRING argument. Returns
     * null on success or the error text from runMapserverCommand.
     */
    private static String checkMapserverTheme(String mapfile, String layername, String srs, String extent) throws Exception
    {
        StringBuilder sb = new StringBuilder(512);
        QueryStringEncoder.append(sb, "map", mapfile);
        QueryStringEncoder.append(sb, "LAYERS", layername);
        QueryStringEncoder.append(sb, "TRANSPARENT", "TRUE");
        QueryStringEncoder.append(sb, "FORMAT", "image/png");
        QueryStringEncoder.append(sb, "SERVICE", "WMS");
        QueryStringEncoder.append(sb, "VERSION", "1.1.1");
        QueryStringEncoder.append(sb, "REQUEST", "GetMap");
        QueryStringEncoder.append(sb, "STYLES", "");
        QueryStringEncoder.append(sb, "SRS", srs);
        // The extent is space-separated, while BBOX needs commas, so "0 0 50 25" becomes
        // "0,0,50,25".
        QueryStringEncoder.append(sb, "BBOX", extent.replace(' ', ','));
        QueryStringEncoder.append(sb, "WIDTH", "10");
        QueryStringEncoder.append(sb, "HEIGHT", "10");
        
        // issue the request
        String mapServerExe = CBInfoParam.getInstance().getLocalStringValue("cbinfo.wms.mapserver.exe");
        // The whole query string is quoted as one QUERY_STRING argument on a single command
        // string.
        String cmd = mapServerExe+" QUERY_STRING=\""+sb+"\"";
        
        // log the environment
        String env[] = MapserverCGIRenderer.getEnvironment((CBInfoParam)CBInfoParam.getInstance());

        String error = runMapserverCommand(cmd);
        if (error != null) {
            MapserverCGIRenderer.logMapserverCall(logger, cmd, env);
        }
        return error;
    }

    
    /**
     * Reduce the extent to a small sub-volume in the lower-left corner of a bigger volume
     */
    private static String reduceExtent(String fullextent)
    {
        // Spaces are turned into commas before parsing. The minimum corner is kept and the width
        // and height shrink to one twentieth: for example, "0 0 1000 500" gives xmax 50 and ymax
        // 25. The result is formatted by mapServerExtentString.
        Extent e = Extent.parseMapserverExtent(fullextent.replace(' ', ','));
        double width = e.getXMax()-e.getXMin();
        double height = e.getYMax()-e.getYMin();
        e.setXMax(e.getXMin()+ (width/20.0));
        e.setYMax(e.getYMin() + (height/20.0));
        return e.mapServerExtentString();
    }
    
    /**
     * Returns null if the MapServer call succeeds.
     * Otherwise returns non-null string describing the validation error
     */
    private static String runMapserverCommand(String cmd)
    {
        // Checks run in this order: exit code and stderr first, then the content type of the
        // output.
        ProcessRunner runner = new ProcessRunner();
        
        try {
            runner.useDefaultEnvironment(true);
            runner.checkAndSkipOutputContentType(true);
            String env[] = MapserverCGIRenderer.getEnvironment((CBInfoParam)CBInfoParam.getInstance());
            // Passed to ProcessRunner.run as its maximum run time; the unit is defined by
            // ProcessRunner.
            int intMaxRTime = 200;
            int rc = runner.run(cmd, env, intMaxRTime);
            
            // Check error
            String errStr = runner.getStdErrAsString();
            // Stderr counts as an error only when it begins with "warning", in any case; other
            // stderr text with exit code 0 is not treated as a failure.
            boolean error = (errStr!=null && errStr.toLowerCase().indexOf("warning") == 0);
            if ((rc!=0) || error) {
                if (errStr==null) {
                    // For example, exit code 1 with no stderr gives "MapServer exit code is 1",
                    // and with stderr the stderr text is appended after a period.
                    errStr = "MapServer exit code is "+rc;
                } else {
                    errStr = "MapServer exit code is "+rc+". "+errStr;
                }
                return errStr;
            }
            
            String content = runner.getStdOutAsString();
            String contenttype = runner.getStdOutContentType();
            // XML output fails only if it contains a "<serviceexception" element, and any text
            // content type fails with its body as the message; other types such as image/png, or a
            // null type, count as success.
            if ((contenttype!=null) && (contenttype.toLowerCase().indexOf("xml")>= 0)) {
                if (content.toLowerCase().indexOf("<serviceexception") >= 0) {
                    return content;
                }
            } else if ((contenttype!=null) && (contenttype.toLowerCase().indexOf("text")>= 0)) {
                return content;
            }
            return null;
        } catch (Exception e) {
            // Exceptions are turned into a message so the caller records them as a failed theme
            // instead of aborting the profile's validation.
            String msg = StringUtils.stackTraceToString(e);
            logger.error(msg);
            return msg;
        } finally {
            try {
                // Close runs on every path; an IOException from it is only logged and does not
                // replace the returned result.
                if (runner != null) runner.close();
            } catch (IOException ioe) {
                logger.error(ioe);
            }
        }
    }
    
    /**
     * Runnable for the "all" link; any exception from the run is swallowed, because no caller is
     * left to receive it once the request has returned.
     */
    private static class ValidateAllProfileThemesThread implements Runnable
    {
        @Override
        public void run()
        {
            try {
                validateAllProfileThemes();
            } catch (Exception e) {}
        }
    }
    
    /**
     * Runnable for a single profile; validateProfileThemes already logs its failures and sets the
     * "Error" state before rethrowing, so the exception is dropped here.
     */
    private static class ValidateProfileThemeThread implements Runnable
    {
        private Profile profile;
        ValidateProfileThemeThread(Profile profile)
        {
            this.profile = profile;
        }
        
        @Override
        public void run()
        {
            try {
                validateProfileThemes(profile);
            } catch (Exception e) {}
        }
    }
    
    /**
     * Mutable per-profile result: the validating thread writes it and the report page reads it,
     * both while holding the results lock. nlayers holds the local theme count, nonlocallayers
     * holds the non-local theme count, and nlayererrors holds the number of failed themes.
     */
    private static class ThemeValidationResult
    {
        private String profile;
        private String state;
        /**
         * Set to true when at least one theme failed; the report reads it through hasErrors() and
         * also directly.
         */
        private boolean hasErrors;
        private long validationtime;
        private int nlayers;
        private int nonlocallayers;
        private int nlayererrors;
        private List<ThemeError> errors;

        /**
         * Holds only the names of local themes that were validated, not every theme of the
         * profile.
         */
        private List<String> allthemes;
        
        public ThemeValidationResult(String profile, String initialState)
        {
            this.profile = profile;
            this.state = initialState;
        }
        
        public long getValidationTime()
        {
            return validationtime;
        }

        public void setValidationTime(long validationtime)
        {
            this.validationtime = validationtime;
        }

        public int getThemeCount()
        {
            return nlayers;
        }

        public void setThemeCount(int nlayers)
        {
            this.nlayers = nlayers;
        }
        
        public int getNonLocalLayerCount()
        {
            return nonlocallayers;
        }

        public void setNonLocalThemeCount(int nlayers)
        {
            this.nonlocallayers = nlayers;
        }
        
        public int getErrorCount()
        {
            return nlayererrors;
        }

        public void setErrorCount(int nlayererrors)
        {
            this.nlayererrors = nlayererrors;
        }

        public String getState()
        {
            return state;
        }

        public void setState(String state)
        {
            this.state = state;
        }

        public String getProfile()
        {
            return profile;
        }
        
        public void setThemeErrors(List<ThemeError> errors)
        {
            this.errors = errors;
        }
        
        public List<ThemeError> getLayerErrors()
        {
            return errors;
        }
        
        public void setLocalThemes(List<String> allthemes)
        {
            this.allthemes = allthemes;
        }
        
        public List<String> getLocalThemes()
        {
            return allthemes;
        }

        public boolean hasErrors()
        {
            return hasErrors;
        }

        public void setErrors(boolean hasErrors)
        {
            this.hasErrors = hasErrors;
        }
    }
    
    /**
     * Pairs a theme name with the error text that MapServer returned for it.
     */
    private static class ThemeError
    {
        private String theme;
        private String error;
        
        public ThemeError(String theme, String error)
        {
            this.theme = theme;
            this.error = error;
        }
        
        public String getTheme()
        {
            return theme;
        }
        
        public String getError()
        {
            return error;
        }
    }
}
