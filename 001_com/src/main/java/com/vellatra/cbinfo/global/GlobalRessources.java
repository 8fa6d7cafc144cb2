/*
 * Keeps the application's configuration state in one lazily created singleton: the parameter
 * object, the XML document cache, the managers built from its documents, the WMS and legend binary
 * caches, and named usage statistics. reloadIfNeeded is the hub. When doCheck allows, it re-reads
 * the ini file and the local parameter files if their timestamps moved. It runs basicInit to
 * rebuild everything when vital documents change, a reload failed or the reload period expired,
 * and it refreshes pages, observers and services separately. basicInit follows a fixed order
 * because later steps use objects built by earlier ones. The reload and setter entry points are
 * synchronized on the instance, and the document cache is locked while it is checked and refilled.
 */
package com.vellatra.cbinfo.global;

import com.vellatra.cbinfo.dataprocess.configuration.ProcessManager;
import com.vellatra.cbinfo.dataprocess.configuration.ProcessManagerCollection;
import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryFactory;
import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.presentation.PresentationManager;
import com.vellatra.cbinfo.expression.CBInfoFunctionManager;
import com.vellatra.cbinfo.global.observer.ObserverLoader;
import com.vellatra.cbinfo.global.observer.ObserverManager;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.language.LanguageLoader;
import com.vellatra.cbinfo.language.TextReplacer;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.services.ServiceManager;
import com.vellatra.cbinfo.servlet.adminservlet.AdminFileUtils;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageMapper;
import com.vellatra.cbinfo.session.server.DatasourceReplacer;
import com.vellatra.cbinfo.session.server.ExpressionReplacer;
import com.vellatra.cbinfo.session.server.FileWatcher;
import com.vellatra.cbinfo.session.server.IgnoreConfigNodesEvaluator;
import com.vellatra.cbinfo.session.server.ModuleReplacer;
import com.vellatra.cbinfo.session.server.ParamGuard;
import com.vellatra.cbinfo.session.server.TextWatcher;
import com.vellatra.cbinfo.util.ActivityList;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.PostfixExpression;
import com.vellatra.jdaf.global.JDAFConst;
import com.vellatra.jdaf.log.pub.Log2File;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Group;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.pcollection.action.Statistic;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.server.SessionState;
import com.vellatra.jdaf.xml.DocumentCache;
import com.vellatra.jdaf.xml.TextReplacerInterface;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This class caches property files, xml documents, etc. Normally there is only one instance available, but it is also possible to create several independent instances using the protected constructor.
 */
public class GlobalRessources {

    /**
     * Shared by every instance; println and printlnForce both end up here at info level.
     */
    private static final JdafLogger logger = new JdafLogger(GlobalRessources.class, "GlobalResources");

    /**
     * Number of WMS servlet calls.
     */
    public static final String STAT_WMS_SERVLET = "stat.wms.servlet";
    /**
     * Number of WMS layers requested (may be more than one pr servlet call).
     */
    public static final String STAT_WMS_LAYER = "stat.wms.layer";
    /**
     * Number of WMS tiled layers requested (may be more than one pr servlet call).
     */
    public static final String STAT_WMS_LAYER_TILED = "stat.wms.layer.tiled";
    /**
     * Number of WMS non tiled layers requested (may be more than one pr servlet call).
     */
    public static final String STAT_WMS_L_NONTILED = "stat.wms.layer.nontiled";
    /**
     * Number of requests for CBKort page.
     */
    public static final String STAT_CBMAP_SERVLET = "stat.cbmap.servlet";
    /**
     * Number of requests for admin page.
     */
    public static final String STAT_ADMIN_SERVLET = "stat.admin.servlet";
    /**
     * Number of requests for admin page.
     */
    public static final String STAT_ADMIN_SERVLET2 = "stat.admin.servlet2";
    /**
     * Image rendering information.
     */
    public static final String STAT_RENDERING = "stat.rendering";
    /**
     * Loading of template files (info).
     */
    public static final String STAT_EXTRACT = "stat.extract";
    /**
     * Number of datasource requests.
     */
    public static final String STAT_DOWNLOAD = "stat.download";
    /**
     * Number of bytes downloaded.
     */
    public static final String STAT_DOWNLOAD_SIZE = "stat.download.size";
    /**
     * Number of received spatial queries.
     */
    public static final String STAT_SPATIALQUERY = "stat.spatialquery";

    /**
     * Number of coordinate transformations.
     */
    public static final String STAT_COORDTRANS = "stat.coordinate.transformation";
    /**
     * Number of reloads of the global resources.
     */
    public static final String STAT_RELOAD = "stat.reload";

    /**
     * Number of PDF requests.
     */
    public static final String STAT_PDF = "stat.pdf";

    /**
     * Number of bytes generated as PDF.
     */
    public static final String STAT_PDF_SIZE = "stat.pdf.size";
    /**
     * Number of XSLT page generations.
     */
    public static final String STAT_XSLT_PAGE = "stat.xslt.page";

    /**
     * Database statistics.
     */
    public static final String STAT_DB_EXECUTE = "stat.db.execute";
    /**
     * Database statistics.
     */
    public static final String STAT_DB_READROW = "stat.db.readrow";

    /**
     * WFS statistics.
     */
    public static final String STAT_WFS_EXECUTE = "stat.wfs.execute";

    /**
     * WS statistics.
     */
    public static final String STAT_WS_EXECUTE = "stat.ws.execute";
    /**
     * HTTP request statistics.
     */
    public static final String STAT_HTTP_EXECUTE = "stat.http.execute";
    /**
     * KMS GeoKey request statistics.
     */
    public static final String STAT_KMSGEOKEY_EXECUTE = "stat.kmsgeokey.execute";
    /**
     * ArcSDE statistics.
     */
    public static final String STAT_ARCSDE_EXECUTE = "stat.arcsde.execute";
    /**
     * ArcSDE statistics.
     */
    public static final String STAT_ARCSDE_READROW = "stat.arcsde.readrow";
    /**
     * Shape execution statistics.
     */
    public static final String STAT_SHAPE_EXECUTE = "stat.shape.execute";
    /**
     * Shape read row statistics.
     */
    public static final String STAT_SHAPE_READROW = "stat.shape.readrow";
    /**
     * WMS cache statistics.
     */
    public static final String STAT_WMS_CACHE = "stat.wms.cache";

    /**
     * Second-level labels and names written into the load-times rows by addLoadTime; every entry
     * recorded in this class uses INITIALIZE as its first group and one of these as its second
     * group or name.
     */
    private static final String DEPLOY_MODULES = "deploy modules";
    private static final String DATASOURCES = "datasources";
    private static final String PAGES = "pages";
    private static final String CUSTOM = "custom";
    private static final String STANDARD = "standard";
    private static final String LOAD = "load";
    private static final String INITIALIZE = "initialize";
    /**
     * Column names of the load-times row list built by createLoadTimesRowList and read back by the
     * sort and grouping methods.
     */
    private static final String ELAPSED = "elapsed";
    private static final String NAME = "name";
    private static final String GROUP1 = "group1";
    private static final String GROUP2 = "group2";
    private static final String OBSERVERS = "observers";
    private static final String FUNCTIONS = "functions";
    private static final String LANGUAGE = "language";
    private static final String MODULES = "modules";
    private static final String GLOBAL = "global";
    private static final String PARAMETERS = "parameters";

    /** Maximum time between checks for file modifications. */
    private long INTERVAL = 3000L; // 3 sec

    /** Maximum time between checks for file modifications. */
    private long CHECKINTERVAL_IN_MILLIS = INTERVAL;// 3 sec
    /**
     * Directory under WEB-INF that readIniFile searches for the ini file.
     */
    private static final String CONFIG = "config";
    /**
     * Canonicalized web root. While it is null, readIniFile returns without reading anything.
     * Changing it through setRootDir discards the parameters and the document cache.
     */
    private String rootDir = null;
    /**
     * When true, initialization skips the ini file, the local config files, the step-2 and step-3
     * text replacers, module deployment, custom language, functions, datasources, version,
     * observers, services and both caches, and println stays silent. getInstance sets it only
     * around its first forced reload.
     */
    private boolean expressInit = false; // Used for template extractor and code generator

    /**
     * The ini file readIniFile found, under either allowed name. A null value makes the next check
     * re-read the ini file, and a failed parameter load sets it back to null.
     */
    File cbkortIniFile = null;
    // The timestamp on the ini file at the time when it was last read
    long cbkortIniTimestamp = 0;

    /** Contains version from version.xml. */
    private String baseVersion = null;
    /** Contains build version from version.xml. */
    private String baseBuildVersion = null;
    /** Contains date from version.xml. */
    private String baseVersionDate = null;

    /**
     * Document cache shared with the managers. When it is null or empty, basicInit must run.
     * reloadIfNeeded and basicInit also use it as a lock while its documents are checked or
     * reloaded.
     */
    private DocumentCache docCache = null;
    /** Name of the multiple configuration files. */
    private String cbInfoXmlFilenames = null;
    /** The object making the local CBInfo parameters available. */
    private CBInfoParam cbInfoParam = null;
    /** Timestamp for the local cbinfo parameter file(s). */
    private long localCbInfoXmlTimestamp = 0;
    /** All filenames for local cbinfo parameter file(s). */
    private File[] localCbInfoXmlFile = null;
    /**
     * Rebuilt by basicInit: standard texts first, then custom texts after module deployment. It
     * stays empty in express mode.
     */
    private LanguageBundle languageBundle = null;

    /**
     * Reloaded by initDatasourceManager; its needsReload is compared against the datasources
     * document version on each vital-file check.
     */
    private DatasourceManager datasourceManager = null;
    /**
     * Loaded from the modules document; its needsReload decides, together with the cache's own
     * change flag, whether a full rebuild is due.
     */
    private ModuleManager moduleManager = null;
    /**
     * Module deployment in basicInit needs this flag, a module manager, a document cache and the
     * cbinfo.modules.autodeploy parameter all at once.
     */
    private boolean deployModules = true;
    /**
     * Passed to ModuleManager.deployModules as its file-operations flag.
     */
    private boolean doModuleFileOperations = true;

    /**
     * Built only by initPageMapper, which runs from reloadIfNeeded; getPageMapper triggers a check
     * when it is null.
     */
    private PageMapper pageMapper = null;
    /**
     * Document version of the pages file when the mapper was last built, or -1 when the file was
     * missing. Any mismatch with the cache's current version rebuilds the mapper.
     */
    private long pageMapperTimestamp = 0;
    /**
     * These three managers are created on the first call to their getter and set to null when
     * basicInit finds the cache empty, so afterwards they are recreated lazily against the new
     * configuration.
     */
    private ProfileManager profileManager = null;
    private PresentationManager presentationManager = null;
    private ProcessManagerCollection processManagers = null;

    /**
     * Its recorded version is compared with the observers document on every check, so an edited
     * observers file replaces the manager.
     */
    private ObserverManager observerManager = null;
    /**
     * The constructor installs an empty one so expressions work before any configuration is read.
     * initFunctionManager replaces it only when the functions file exists.
     */
    private CBInfoFunctionManager functionManager = null;
    /**
     * Created when missing or after a failed reload; otherwise reloadIfNeeded only asks it to
     * reload itself if dirty.
     */
    private ServiceManager serviceManager = null;
    /**
     * Created on first request with the pool size taken from the parameters; nothing in this class
     * resets it.
     */
    private SessionPool sessionPool = null;

    /**
     * The transient part is cleared and its settings re-applied after every reload. An error
     * disables it through the cbinfo.wms.cache.enable parameter.
     */
    private BinaryCache wmsCache = null;
    /**
     * Cleared of transient entries and reconfigured after every reload. An error disables it
     * through the cbinfo.legend.cache.enable parameter.
     */
    private BinaryCache legendCache = null;

    /**
     * Removed and nulled on every basicInit, so getDummyJDAFSessionState creates a new one after
     * each rebuild.
     */
    SessionState dummyJDAFSessionState = null;

    /**
     * Exception and WMS layer counters that callers update through the getters and may replace
     * through the setters; unlike stats, nothing in this class writes to them.
     */
    private Stats cbinfoExceptionStat = new Stats();
    private Stats wmsExceptionStat = new Stats();
    private Stats wmsLayersStat = new Stats();
    private Stats wmsLayerTiledStat = new Stats();
    private Stats wmsLayerNonTiledStat = new Stats();

    /** The singleton instance. */
    private static GlobalRessources instance = null;

    /** Used to disallow recursive calls. */
    private boolean isInitializing = false;

    /**
     * Time of the last completed check. Zero makes the next doCheck pass at once, and setRootDir
     * and a failed parameter load reset it to zero.
     */
    private long lastCheck = 0L;
    /**
     * True only while forceReload runs. It makes doCheck pass and forces the ini file and local
     * files to be re-read.
     */
    private boolean forceReload = false;

    /**
     * Rows of recorded load timings. It is set to null whenever the ini file or the parameters are
     * reloaded, so the next addLoadTime starts a fresh list.
     */
    private RowList loadTimes = null;

    /** Internal statistics. */
    private Stats stats = new Stats();

    /**
     * Creation time, kept unchanged; getCreateTimeInMillis exposes it.
     */
    private long createTime = System.currentTimeMillis();
    /**
     * Starts equal to createTime and is updated after each actual reload. Its age compared with
     * reloadIntervalInMillis triggers a periodic full rebuild.
     */
    private long modifiedTime = 0;

    /**
     * Number of milliseconds after which the resources are reloaded.
     */
    private long reloadIntervalInMillis = Long.MAX_VALUE;
    /**
     * Created once from cbinfo.log.dir; later parameter loads only move it to the current log
     * directory.
     */
    private LogList xmlLogList = null;

    /**
     * Result of the last reloadIfNeeded. It starts false, so the first call always runs. While it
     * is false every doCheck passes and a full rebuild is forced.
     */
    private boolean reloadOk = false;

    /**
     * Reset at the start of each reloadIfNeeded so the start banner prints at most once per
     * reload, however many steps call showInitMsg.
     */
    private boolean initMsgShown = false;

    /**
     * Initialize a newly created CBResources object.
     */
    protected GlobalRessources() throws Exception {
        // Installed as the global function manager before any configuration is read, so
        // expressions can be evaluated even when no functions file exists.
        functionManager = new CBInfoFunctionManager();
        Expression.setFunctionManager(functionManager);
        // Starts the periodic reload clock at creation time.
        modifiedTime = createTime;
    }

    /**
     * Suppressed in express mode so template extraction and code generation produce no load
     * messages.
     */
    private void println(String s) {
        if (!expressInit) {
            printlnForce(s);
        }
    }

    /**
     * Always logs, even in express mode; used for the start banner.
     */
    private void printlnForce(String s) {
        logger.info(s);
    }

    /**
     * Logs the step name with the timer's whole milliseconds, e.g. "Loading modules: 120 ms".
     */
    private void showElapsed(Timer t, String msg) {
        println(msg + ": " + t.elapsedInMillis() + " ms");
    }

    /**
     * Get the CBResources singleton.
     */
    public synchronized static GlobalRessources getInstance() throws Exception {
        // The first call builds the instance in express mode, so forceReload only creates bare
        // parameters, a document cache, an unloaded module manager, an empty language bundle and
        // the page mapper. It then switches express mode off, and the next check that doCheck
        // allows finds cbkortIniFile and localCbInfoXmlFile still null and does the full load.
        if (instance == null) {
            instance = new GlobalRessources();
            instance.setExpressInit(true);
            instance.forceReload();
            instance.setExpressInit(false);
        }
        return instance;
    }

    /**
     * Set the application root directory. If the root directory is changed, all document caches and configuration files will be reloaded.
     */
    public synchronized void setRootDir(String rootDir) {
        // The comparison below uses the canonical form, and that form is also what is stored.
        if (rootDir != null) {
            rootDir = AdminFileUtils.canonicalizeName(rootDir);
        }
        // A new root invalidates every path derived from it. The parameters, the local file list
        // and the document cache are dropped and lastCheck is zeroed, so the next reloadIfNeeded
        // passes doCheck and rebuilds through its cbInfoParam == null branch. While the stored
        // root is null, any call resets.
        if (this.rootDir == null || !this.rootDir.equals(rootDir)) {
            this.rootDir = rootDir;
            localCbInfoXmlTimestamp = 0;
            localCbInfoXmlFile = null;
            cbInfoParam = null;
            if (docCache != null) {
                try {
                    // Failures while clearing are ignored; the cache reference is dropped in any
                    // case.
                    docCache.clearCache();
                } catch (Exception e) {
                }
            }
            docCache = null;
            cbInfoXmlFilenames = null;
            lastCheck = 0;
        }
    }

    /**
     * Return the application root directory.
     */
    public String getRootDir() {
        return rootDir;
    }

    // ==========================================================
    // DEPLOYMENT
    // ==========================================================

    /**
     * Set the configuration file(s). Multiple files can be specified separated by comma, e.g. "cbkort.xml,admin.xml,site.xml". These files only override items in the standard parameter file. If this method is not called, a filename should at least be specified in the cbkort.ini file.
     */
    public synchronized void setCBInfoXml(String cbInfoXml) {
        // Zeroing the timestamp makes the next check see any existing local file as newer, so the
        // parameters are reloaded from the new list.
        if (!equal(cbInfoXml, cbInfoXmlFilenames)) {
            localCbInfoXmlTimestamp = 0;
            cbInfoXmlFilenames = cbInfoXml;
        }
    }

    /**
     * Return the name of the documentation configuration file(s).
     */
    public synchronized String getCBInfoXml() {
        return cbInfoXmlFilenames;
    }

    /**
     * Null-safe string comparison; two nulls count as equal.
     */
    private boolean equal(String a, String b) {
        return (a == null && b == null) || (a != null && b != null && a.equals(b));
    }

    /**
     * Set if modules should be deployed when reloading the configuration files.
     */
    public synchronized void setDeployModules(boolean deployModules) {
        this.deployModules = deployModules;
    }

    /**
     * Set if modules should be deployed when reloading the configuration files, or if only the loadModule spec should be handled.
     */
    public synchronized void setDeployModulesFileOperations(boolean doFileOperations) {
        // Handed to ModuleManager.deployModules as its file-operations flag during basicInit.
        doModuleFileOperations = doFileOperations;
    }

    // ==========================================================
    // GENERAL
    // ==========================================================

    /**
     * Force a reload of the global resources, if there has been any changes in the configuration.
     */
    public synchronized void forceReload() throws Exception {
        // The flag is cleared in finally, so an exception from reloadIfNeeded does not leave every
        // later check forced.
        try {
            forceReload = true;
            reloadIfNeeded();
        } finally {
            forceReload = false;
        }
    }

    /**
     * Reload the global resources, if there has been any changes in the configuration. This methods is the central part of CBInfo and is called frequently (each time a request is received) This methods checks the following sequence: 1) The cbkort.ini file is checked 2) The local configuration files are checked 3) The documents are checked 4) The page mapper is checked 5) The WMS cache is checked
     */
    public synchronized void reloadIfNeeded() throws Exception {
        // Fast exit for most requests; see doCheck for when a check is due.
        if (!doCheck()) {
            return;
        }
        // ok becomes true only if every step completes. The finally block stores it in reloadOk,
        // so any exception makes the next call run again and do a full rebuild.
        boolean ok = false;
        try {
            boolean reload = false;
            initMsgShown = false;
            long startTime = System.currentTimeMillis();
            boolean cbinfoXmlIsModified = false;
            // No parameters yet, either on the first call or after setRootDir. The ini file is
            // read unless in express mode, the parameters are built, and both the documents and
            // the reload are marked as changed.
            if (cbInfoParam == null) {
                // No action needed, just create the CBInfo param's.
                loadTimes = null;
                if (!expressInit) {
                    readIniFile();
                }
                initCBInfoParam(); // This must be done first to read paths
                cbinfoXmlIsModified = true;
                reload = true;
            } else {

                // A null cbkortIniFile (never found, or reset after a failed parameter load)
                // forces a re-read; otherwise only a newer modification time does. When
                // readIniFile finds a config entry it nulls localCbInfoXmlFile, which makes the
                // next condition true in the same call.
                if (forceReload || cbkortIniFile == null || (cbkortIniFile != null && cbkortIniFile.lastModified() > cbkortIniTimestamp)) {
                    // cbkort.ini has been changed
                    loadTimes = null;
                    readIniFile();
                }

                // The newest time over all local files is compared with the newest time seen at
                // the last load. For example, files stamped 1000 and 1500 against a stored 1200
                // trigger a reload because 1500 > 1200. cbinfoXmlIsModified is set only when a
                // cache exists, because a missing cache forces basicInit below anyway.
                if (forceReload || localCbInfoXmlFile == null || (localCbInfoXmlFile != null && getYoungestLastModified(localCbInfoXmlFile) > localCbInfoXmlTimestamp)) {
                    // A local configuration file has been changed
                    showInitMsg();
                    reload = true;
                    loadTimes = null;
                    initCBInfoParam(); // Important to set new values !
                    if (docCache != null) {
                        cbinfoXmlIsModified = true;
                    }
                }
                // A failed previous reload forces a reload even when no file changed.
                if (!reloadOk) {
                    reload = true;
                }
            }

            boolean checkVitalFiles = false;
            // Full rebuild when a core object is missing, the parameters changed, the last reload
            // failed or modifiedTime is older than the reload period. For example,
            // cbinfo.config.reloadfreq 600 gives 600000 ms, so the rebuild happens ten minutes
            // after the last reload. In express mode the period stays Long.MAX_VALUE.
            if (docCache == null || moduleManager == null || datasourceManager == null || cbinfoXmlIsModified || !reloadOk || (System.currentTimeMillis() - modifiedTime > reloadIntervalInMillis)) {
                // basicInit rebuilds the managers only when the cache reports itself empty, so an
                // existing cache is cleared first.
                if (docCache != null) {
                    reload = true;
                    docCache.clearCache();
                }
                basicInit();
                reload = true;
            } else {
                // Without a full rebuild, the modules, datasources and functions documents are
                // checked one by one below.
                checkVitalFiles = true;
            }
            // Locks the cache while its documents are checked and the dependent managers reloaded.
            // The instance lock is already held, and docCache has been set by basicInit at this
            // point.
            synchronized (docCache) {
                if (checkVitalFiles) {
                    String configFile = FileNames.getAbsModulesFilename(cbInfoParam);
                    // Checks short-circuit: the datasources file is checked only if the modules
                    // are unchanged, and the functions file only if both are unchanged. Any change
                    // clears the cache and runs basicInit, which rebuilds all three and everything
                    // else.
                    reload = moduleManager.needsReload(docCache.getDocumentVersion(configFile)) || docCache.isModifiedDeletedNew(configFile) || !reloadOk;
                    if (!reload) {
                        configFile = FileNames.getAbsDatasourcesFilename(cbInfoParam);
                        reload = datasourceManager.needsReload(docCache.getDocumentVersion(configFile)) || docCache.isModifiedDeletedNew(configFile);
                    }
                    if (!reload) {
                        configFile = cbInfoParam.getLocalStringValue("cbinfo.functions");
                        reload = docCache.isModifiedDeletedNew(configFile);
                    }
                    if (reload) {
                        docCache.clearCache();
                        basicInit();
                    }
                }

                // PageMapper
                String configFile = FileNames.getAbsPagesFilename(cbInfoParam);
                // Compared against pageMapperTimestamp, so a rebuild that gave the pages document
                // a new version also rebuilds the mapper, as does a failed previous reload.
                if (docCache.isModifiedDeletedNew(configFile) || pageMapperTimestamp != docCache.getDocumentVersion(configFile) || !reloadOk) {
                    initPageMapper();
                }

                // Observers
                if (!expressInit) {
                    // Observers and services are skipped in express mode.
                    configFile = AdminFileUtils.canonicalizeName(cbInfoParam.getLocalStringValue("cbinfo.observers"));
                    // Rebuilt when missing, when its recorded version differs from the document's,
                    // when the file changed, or after a failed reload. Loading errors there are
                    // only logged.
                    if (observerManager == null || observerManager.getVersion() != docCache.getDocumentVersion(configFile) || docCache.isModifiedDeletedNew(configFile) || !reloadOk) {
                        initObserverManager();
                    }
                }

                // ServiceManager
                if (!expressInit) {
                    configFile = cbInfoParam.getLocalStringValue("cbinfo.services");
                    // A new ServiceManager is created when none exists or after a failure;
                    // otherwise the existing one reloads only if it is dirty.
                    if (serviceManager == null || !reloadOk) {
                        initServiceManager();
                    } else {
                        serviceManager.loadIfDirty();
                    }
                }
                // Restarts the check interval. It is set after all checks succeed, so a failure
                // above leaves the old value, and reloadOk false makes the next call retry anyway.
                lastCheck = System.currentTimeMillis();
            }
            // The caches and the statistics are touched only when something was actually reloaded.
            if (reload) {
                if (!expressInit) {
                    // Errors in either cache setup disable that cache through a parameter instead
                    // of failing the reload.
                    initLegendCache();
                    if (wmsCache == null) {
                        initWmsCache();
                    } else {
                        try {
                            wmsCache.clear(BinaryCache.ClearType.clearTransient); // Clear the transient cache but not the persistent
                            // Re-reads the settings so that changed directories, ages, filters or
                            // key expressions take effect on the existing cache.
                            setWmsCacheParameters();
                        } catch (Exception e) {
                            // Disable the cache, this could happen if the disk is full.
                            logger.warn("WMS cache disabled because of an error.", e);
                            CBInfoParam.setStringValue("cbinfo.wms.cache.enable", "false"); // disable the WMS cache
                        }
                    }
                }
                // Reload duration in seconds, e.g. 2500 ms gives 2.5, recorded under stat.reload.
                updateStat(GlobalRessources.STAT_RELOAD, (System.currentTimeMillis() - startTime) / 1000.0);
                // Restarts the clock that reloadIntervalInMillis is measured against.
                modifiedTime = System.currentTimeMillis();
            }
            ok = true;
        } finally {
            reloadOk = ok;
        }
    }

    /**
     * Ceiling division that returns whole megabytes: 1 byte gives 1, exactly 1048576 gives 1 and
     * 1048577 gives 2.
     */
    long roundToMegabyte(long bytes) {
        int MEGABYTE = 1024 * 1024;
        // rounds up to the next whole megabyte
        return (bytes + MEGABYTE - 1) / MEGABYTE;
    }

    /**
     * Print out the initialize message, only the first time it is called.
     */
    private void showInitMsg() {
        // initMsgShown is set before the parameter lookup below, so a nested showInitMsg call from
        // readIniFile returns at once.
        if (!initMsgShown) {
            // Runs before any banner output; an unsupported JVM ends the whole process.
            checkJavaVersion();
            printlnForce("------------------------------------------------------");
            printlnForce("Initializing " + new Date());
            printlnForce("------------------------------------------------------");
            initMsgShown = true;
            printlnForce("JVM version: " + System.getProperty("java.runtime.version"));
            printlnForce("JVM architecture: " + System.getProperty("sun.arch.data.model") + " bit");
            printlnForce("JVM memory size: " + roundToMegabyte(Runtime.getRuntime().maxMemory()) + " MB");
            printlnForce("JAVA_HOME: " + System.getenv("JAVA_HOME"));
            printlnForce("JRE_HOME: " + System.getenv("JRE_HOME"));
            try {
                // Reading the parameters here can itself trigger readIniFile and initCBInfoParam
                // when none exist yet. Any failure is ignored so that the banner still completes.
                printlnForce("Tomcat version: " + getCBInfoParam().getLocalStringValue("tomcat.version"));
            } catch (Exception e) {
            }
            printlnForce("JDAF version: " + JDAFConst.version);
            printlnForce("CBInfo version: " + CBInfoConst.version);
        }
    }

    private void checkJavaVersion() {
        // Only the two target specification versions are accepted; anything else logs a fatal
        // message and exits with status 255.
        String ver = System.getProperty("java.specification.version");
        if (!ver.equals(CBInfoConst.java_target_version1) && !ver.equals(CBInfoConst.java_target_version2)) {
            // JVM version is incompatible, CBInfo won't work !!
            logger.fatal("Incorrect java version: " + ver + ", version '" + CBInfoConst.java_target_version1 + " or " + CBInfoConst.java_target_version2 + "' required!");
            System.exit(255);
        }
    }

    /**
     * Get timestamp of youngest file.
     */
    private long getYoungestLastModified(File[] f) {
        // Null entries are skipped, and File.lastModified returns 0 for a missing file, so a list
        // of only missing files gives 0. The array itself must not be null.
        long last = 0;
        for (int i = 0; i < f.length; i++) {
            if (f[i] != null && f[i].lastModified() > last) {
                last = f[i].lastModified();
            }
        }
        return last;
    }

    /**
     * Splits a comma-separated list, trims each name and resolves it against the config directory
     * through FileNames; for example, "a.xml, b.xml" gives two Files. A null list gives null.
     * Resolution needs cbInfoParam to exist.
     */
    private File[] getFiles(String filelist) {
        if (filelist == null) {
            return null;
        }
        String[] fn = filelist.split(",");
        if (fn == null) {
            return null;
        }
        File[] f = new File[fn.length];
        for (int i = 0; i < fn.length; i++) {
            if (fn[i] != null) {
                String name = FileNames.getAbsConfigFilename(cbInfoParam, fn[i].trim());
                f[i] = new File(name);
            }
        }
        return f;
    }

    /**
     * Loads the files into cbInfoParam in array order. A missing file stops the loop with an
     * exception naming its absolute path, and files loaded before it stay loaded. A null array
     * loads nothing.
     */
    private void loadAllFiles(File[] f) throws Exception {
        for (int i = 0; f != null && i < f.length; i++) {
            if (f[i] != null) {
                if (!f[i].exists()) {
                    throw new Exception("CBinfo parameter file '" + f[i].getAbsolutePath() + "' missing");
                }
                cbInfoParam.loadLocalConfiguration(f[i].getAbsolutePath());
            }
        }
    }

    /**
     * Loads and returns the CBInfoParam object, provided that any of the parameter files not have been modified.
     */
    public CBInfoParam getCBInfoParam() throws Exception {
        // Builds the parameters outside the normal reload path; the ini file is read first so that
        // the local config file names are known.
        if (cbInfoParam == null) {
            readIniFile();
            initCBInfoParam();
        }
        return cbInfoParam;
    }

    /**
     * Loads and returns the DocumentCache object, provided that any of the document files not have been modified.
     */
    public DocumentCache getDocumentCache() throws Exception {
        // An empty cache is treated like a missing one and triggers a full basicInit, which
        // returns at once if an initialization is already running.
        if (docCache == null || docCache.isEmpty()) {
            basicInit();
        }
        return docCache;
    }

    /**
     * Loads and returns the ModuleManager object, provided that any of the document files not have been modified.
     */
    public ModuleManager getModuleManager() throws Exception {
        // Same rebuild rule as getDocumentCache: no cache or an empty cache runs basicInit first.
        if (docCache == null || docCache.isEmpty()) {
            basicInit();
        }
        return moduleManager;
    }

    /**
     * Loads and returns the DatasourceManager object, provided that any of the document files not have been modified.
     */
    public DatasourceManager getDatasourceManager() throws Exception {
        // Same rebuild rule as getDocumentCache: no cache or an empty cache runs basicInit first.
        if (docCache == null || docCache.isEmpty()) {
            basicInit();
        }
        return datasourceManager;
    }

    /**
     * Loads and returns the ObserverManager object, provided that any of the document files not have been modified.
     */
    public ObserverManager getObserverManager() throws Exception {
        // Observers are built only inside reloadIfNeeded, which does nothing while doCheck says no
        // check is due.
        if (observerManager == null) {
            reloadIfNeeded();
        }
        return observerManager;
    }

    /**
     * Loads and returns the PageMapper object, provided that any of the document files not have been modified.
     */
    public PageMapper getPageMapper() throws Exception {
        // The mapper is built only inside reloadIfNeeded, which does nothing while doCheck says no
        // check is due.
        if (pageMapper == null) {
            reloadIfNeeded();
        }
        return pageMapper;
    }

    /**
     * Loads and returns the ProfileManager object, provided that any of the document files not have been modified.
     */
    public ProfileManager getProfileManager() throws Exception {
        // Created on demand by taking the shared ProfileManager and emptying it.
        if (profileManager == null) {
            initProfileManager();
        }
        return profileManager;
    }

    /**
     * Loads and returns the ServiceManager object, provided that any of the document files not have been modified.
     */
    public ServiceManager getServiceManager() throws Exception {
        // Created on demand as a new ServiceManager that loads at once.
        if (serviceManager == null) {
            initServiceManager();
        }
        return serviceManager;
    }

    /**
     * Loads and returns the PresentationManager object, provided that any of the document files not have been modified.
     */
    public PresentationManager getPresentationManager() throws Exception {
        // Created on demand; basicInit nulls it when the cache is rebuilt.
        if (presentationManager == null) {
            initPresentationManager();
        }
        return presentationManager;
    }

    /**
     * Loads and returns the ProcessManagerCollection object, provided that any of the document files not have been modified.
     */
    public ProcessManagerCollection getProcessManagers() throws Exception {
        // Created on demand; basicInit nulls it when the cache is rebuilt, and
        // getSpatialQueryManager registers its entries here.
        if (processManagers == null) {
            initProcessManagers();
        }
        return processManagers;
    }

    /**
     * Loads and returns the SessionPool object.
     */
    public SessionPool getSessionPool() throws Exception {
        if (sessionPool == null) {
            getCBInfoParam();
            // The pool size comes from jdaf.ses.maxpooled narrowed to int, and the pool is also
            // registered as the SessionPool global instance.
            sessionPool = new SessionPool(cbInfoParam, (int) cbInfoParam.getLocalLongValue("jdaf.ses.maxpooled"));
            SessionPool.setInstance(sessionPool);
        }
        return sessionPool;
    }

    /**
     * Loads and returns the SpatialQuery ProcessManager object, provided that any of the document files not have been modified.
     */
    public ProcessManager getSpatialQueryManager(String name) throws Exception {
        // The name is both the registry key and part of the specification file name, which is
        // built from cbinfo.queries.dir, the name and ".xml". An empty name is rejected before any
        // lookup.
        if (name == null || name.equals("")) {
            throw new Exception("Spatialquery manager name missing");
        }

        ProcessManagerCollection processManagers = getProcessManagers();
        String queriesDir = getCBInfoParam().getLocalStringValue("cbinfo.queries.dir");
        String xmlConfig = AdminFileUtils.canonicalizeName(FileNames.getFilename(queriesDir, name, ".xml"));
        // Checked before the cache is asked, so a missing file gives a message with its path.
        if (!new File(xmlConfig).exists()) {
            throw new Exception("Spatialquery specification file '" + xmlConfig + "' missing.");
        }

        try {
            ProcessManager pm = processManagers.getProcessManager(name);
            DocumentCache docCache = getDocumentCache();
            // Create the manager if missing or if its specification has changed
            if (pm == null || (docCache.isModifiedDeletedNew(xmlConfig) || docCache.getDocumentVersion(xmlConfig) != pm.getVersion())) {
                SpatialQueryFactory xmlFactory = new SpatialQueryFactory();
                Document doc = getDocumentCache().getDocument(xmlConfig);
                long version = getDocumentCache().getDocumentVersion(xmlConfig);
                pm = new ProcessManager(doc, "spatialquery", xmlFactory, version);
                processManagers.registerProcessManager(name, pm);
            }
            return pm;
        } catch (Exception e) {
            // Every failure, including registration, is rethrown with the file name; only the text
            // of the cause is kept.
            throw new Exception("Error loading spatialqueries from '" + xmlConfig + ". " + e);
        }

    }

    /**
     * Return a dummy session state, used only to check if JDAF has been initialized.
     */
    public SessionState getDummyJDAFSessionState() throws Exception {
        // Created lazily; basicInit removes it on each rebuild so a fresh one is made afterwards.
        if (dummyJDAFSessionState == null) {
            dummyJDAFSessionState = new SessionState();
        }
        return dummyJDAFSessionState;
    }

    /**
     * Initialize all the resources using the configuration specification from the CBInfoParam object.
     */
    private boolean basicInit() throws Exception {
        // Guards against re-entry: getters called during initialization would otherwise start
        // basicInit again. A nested call returns false and does nothing.
        if (isInitializing) {
            return false;
        }
        try {
            isInitializing = true;
            showInitMsg();
            getCBInfoParam(); // This must be first to read paths.
            // The dummy state is discarded on every rebuild, so a fresh one is created on the next
            // request for it.
            if (dummyJDAFSessionState != null) {
                dummyJDAFSessionState.remove();
                dummyJDAFSessionState = null;
            }
            if (docCache == null) {
                initDocumentCache_step1();
            }

            // Locks the cache while it is refilled; a cache that is not empty means the work is
            // already done, and the method returns true without change.
            synchronized (docCache) {
                if (docCache.isEmpty()) {
                    // Dropping the lazily created managers makes their getters recreate them
                    // against the new configuration.
                    profileManager = null;
                    pageMapper = null;
                    presentationManager = null;
                    processManagers = null;
                    observerManager = null;
                    serviceManager = null;
                    profileManager = null;
                    functionManager = null;

                    // Modules come first because the step-2 text replacer, module deployment and
                    // datasource loading all take the module manager.
                    initModuleManager();
                    initLanguage_standard();

                    // Tasks that must NOT be done when initializing for template extractor
                    if (!expressInit) {
                        initDocumentCache_step2(); // Set up TextReplacer with standard language
                    }
                    if (!expressInit) {
                        // Deployment runs only when this instance allows it and the
                        // cbinfo.modules.autodeploy parameter is true; its time is recorded under
                        // "deploy modules".
                        if (deployModules && moduleManager != null && docCache != null && cbInfoParam.getLocalBooleanValue("cbinfo.modules.autodeploy")) {
                            Timer timer = new Timer();
                            moduleManager.deployModules(docCache, cbInfoParam, languageBundle, doModuleFileOperations);
                            addLoadTime(INITIALIZE, DEPLOY_MODULES, "", timer.elapsedInSeconds());
                            showElapsed(timer, "Deploying modules");
                        }

                        // Custom texts load after deployment. The final replacer in step 3 wraps
                        // the datasource manager, so step 3 must follow initDatasourceManager.
                        initLanguage_custom();
                        initFunctionManager();
                        initDatasourceManager();
                        initDocumentCache_step3();
                        initVersion();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure is logged and rethrown as a new exception that carries the original
            // stack trace. The finally block clears isInitializing so later calls can retry.
            String s = "Error in basicInit. " + e;
            println(s);
            Exception e2 = new Exception(s);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        } finally {
            isInitializing = false;
        }
    }

    private void initCBInfoParam() throws Exception {
        // An existing object is reused by clearing and re-initializing it, then registered as the
        // CBInfoParam global instance, so static lookups such as CBInfoParam.getBooleanValue see
        // the same values.
        Timer timer = new Timer();
        if (cbInfoParam == null) {
            cbInfoParam = new CBInfoParam();
        } else {
            cbInfoParam.clear();
            cbInfoParam.init();
        }
        CBInfoParam.setInstance(cbInfoParam);

        if (expressInit) {
            return; // No configuration or admin parameters needed, just standard parameters
        }

        // ---------------------------------------------------------------------------
        // Set CBInfo home variable.
        // ---------------------------------------------------------------------------
        String cbinfohome = getRootDir();
        // cbinfo.home is the root directory, or null if none has been set.
        cbInfoParam.setLocalStringValue("cbinfo.home", cbinfohome);
        println("Setting cbinfo.home to '" + cbinfohome + "'");

        // The site directory is two AdminFileUtils.getParent steps above the root directory.
        String sitedir = AdminFileUtils.getParent(AdminFileUtils.getParent(cbinfohome));
        cbInfoParam.setLocalStringValue("cbinfo.site.dir", sitedir);
        if (rootDir != null) {
            println("Setting rootdir to '" + rootDir + "'");
            cbInfoParam.setLocalStringValue("cbinfo.wwwroot.dir", rootDir);
        } else {
            logger.fatal("Root.dir (wwwroot) not set.");
        }

        // ---------------------------------------------------------------------------
        // Load local config files
        // ---------------------------------------------------------------------------
        String localConfigFiles = null;
        // A name list from setCBInfoXml or from the ini file takes priority. Otherwise the
        // cbinfo.servlet.config parameter is used, then cbinfo.handler.config.
        if (cbInfoXmlFilenames != null) {
            localConfigFiles = cbInfoXmlFilenames;
        } else {
            localConfigFiles = cbInfoParam.getLocalStringValue("cbinfo.servlet.config");
            if (localConfigFiles == null) {
                localConfigFiles = cbInfoParam.getLocalStringValue("cbinfo.handler.config");
            }
        }

        // Check for the missing config file situation
        try {
            // The timestamp is taken before loading, so a file edited during the load appears
            // newer at the next check and is reloaded. After success, both config parameters are
            // set to the list actually used.
            localCbInfoXmlFile = getFiles(localConfigFiles);
            println("Loading local parameters from '" + localConfigFiles + "'");
            localCbInfoXmlTimestamp = getYoungestLastModified(localCbInfoXmlFile);
            loadAllFiles(localCbInfoXmlFile);
            cbInfoParam.setLocalStringValue("cbinfo.servlet.config", localConfigFiles);
            cbInfoParam.setLocalStringValue("cbinfo.handler.config", localConfigFiles);

        } catch (Exception e) {
            // Give a clear message if no config files specified.
            String s = e.getMessage();
            logger.fatal(s);
            // Resetting lastCheck and cbkortIniFile makes the next reloadIfNeeded check at once
            // and re-read the ini file.
            lastCheck = 0;
            cbkortIniFile = null;
            Exception e2 = new Exception(s);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        cbInfoParam.setLocalStringValue("jdaf.appl.name", CBInfoConst.title);
        cbInfoParam.setLocalStringValue("jdaf.appl.name", CBInfoConst.version);
        // The log list keeps its instance across reloads; only its directory follows the
        // parameter.
        if (xmlLogList == null) {
            xmlLogList = new LogList(cbInfoParam.getLocalStringValue("cbinfo.log.dir"), "xmllog", ".xml", 10);
        } else {
            xmlLogList.setDir(cbInfoParam.getLocalStringValue("cbinfo.log.dir"));
        }
        // cbinfo.config.reloadfreq is in seconds, e.g. 300 gives 300000 ms. A missing or
        // non-numeric value throws NumberFormatException, which fails the reload.
        reloadIntervalInMillis = Long.parseLong(cbInfoParam.getLocalStringValue("cbinfo.config.reloadfreq")) * 1000;
        // Sets the default short-circuit mode for expressions parsed afterwards.
        PostfixExpression.shortCircuitEvaluationDefault(cbInfoParam.getLocalBooleanValue("cbinfo.expression.shortcircuitevaluation"));
        showElapsed(timer, "Loading cbinfo params");
        addLoadTime(INITIALIZE, PARAMETERS, GLOBAL, timer.elapsedInSeconds());
        // Runs last, because the directory paths come from the parameters just loaded.
        createDirectoriesIfMissing();
    }

    private void createDirectoriesIfMissing() {
        createIfMissing(cbInfoParam.getLocalStringValue("cbinfo.temp.dir"));
        createIfMissing(cbInfoParam.getLocalStringValue("cbinfo.imagepath.dir"));
        createIfMissing(cbInfoParam.getLocalStringValue("cbinfo.log.dir"));
    }

    /**
     * Create directory if missing.
     *
     * @return the result of AdminFileUtils.mkdirs: positive if the directory has been created, negative if creation failed.
     */
    private int createIfMissing(String dirpath) {
        // The assertion fires only when assertions are enabled. A positive result is logged as
        // created, a negative one as an error, and zero logs nothing.
        assert (dirpath != null) : "Null parameter not allowed";
        int res = AdminFileUtils.mkdirs(dirpath);
        if (res > 0) {
            logger.info("Created directory '" + dirpath + "' (was missing)");
        } else if (res < 0) {
            logger.error("Directory '" + dirpath + "' does not exist and could not be created.");
        }
        return res;
    }

    /**
     * Step 1: Initialize the document cache. Initialize read-only properties.
     */
    private void initDocumentCache_step1() throws Exception {
        // DocumentCache.getInstance(2048) supplies the cache when none is held; an existing one is
        // cleared instead.
        if (docCache == null) {
            docCache = DocumentCache.getInstance(2048);
        } else {
            docCache.clearCache();
        }
        // The parameter guard and ignore-node evaluator are installed before any document is read,
        // since the modules and language documents are parsed right after this step.
        docCache.setParam(cbInfoParam);
        docCache.setTextGuard(new ParamGuard(cbInfoParam));
        docCache.setIgnoreNodeEvaluator(new IgnoreConfigNodesEvaluator(cbInfoParam));

        // File and text watchers for logging
        addFileWatchers();
    }

    /**
     * Step 2: Configure document cache. Initialize read-only properties, except the overridden text replacer.
     */
    private void initDocumentCache_step2() throws Exception {
        try {
            // Temporary directory and check settings are taken from the now loaded parameters.
            String tempDir = cbInfoParam.getLocalStringValue("cbinfo.temp.dir");
            docCache.setTempDir(tempDir);

            // Documents
            docCache.setDeepCheckIntervalInSec(cbInfoParam.getLocalLongValue("cbinfo.config.deepcheckinterval"));
            // Read through the static CBInfoParam lookup, which initCBInfoParam pointed at this
            // instance's parameters.
            docCache.setIgnoreFileChanges(CBInfoParam.getBooleanValue("cbinfo.config.ignorefilechanges"));

            // Replacers are chained, each wrapping the previous one: language outside module
            // outside expression. Datasources are not loaded yet, so this chain has no datasource
            // layer.
            TextReplacerInterface tr;
            tr = new ExpressionReplacer(cbInfoParam, null);
            if (moduleManager != null) {
                tr = new ModuleReplacer(moduleManager, cbInfoParam.getLocalStringValue("cbinfo.modules.dir"), tr);
            }
            if (languageBundle != null) {
                tr = new TextReplacer(languageBundle, tr);
            }
            docCache.setTextReplacer(tr);

            // Guard and evaluator are installed again with the current parameters.
            docCache.setTextGuard(new ParamGuard(cbInfoParam));
            docCache.setIgnoreNodeEvaluator(new IgnoreConfigNodesEvaluator(cbInfoParam));

            // File and text watchers for logging
            addFileWatchers();
        } catch (Exception e) {
            Exception e2 = new Exception("Can't initialize the the document cache (level 2). " + e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }

    /**
     * Each watcher is installed only when its regex setting is non-empty, and all of them log to
     * cbinfo.filewatch.logfile. For an empty setting no setter is called.
     */
    private void addFileWatchers() {
        String fileWatchLogfile = cbInfoParam.getLocalStringValue("cbinfo.filewatch.logfile");
        String fileWatch = cbInfoParam.getLocalStringValue("cbinfo.filewatch.filename.regex");
        if (fileWatch != null && !fileWatch.equals("")) {
            String[] regex = new String[] { fileWatch };
            FileWatcher fw = new FileWatcher(regex, fileWatchLogfile);
            docCache.setFileWatch(fw);
        }

        String textWatchBefore = cbInfoParam.getLocalStringValue("cbinfo.filewatch.textbefore.regex");
        if (textWatchBefore != null && !textWatchBefore.equals("")) {
            String[] regex = new String[] { textWatchBefore };
            TextWatcher tw = new TextWatcher(regex, fileWatchLogfile);
            docCache.setTextWatchBefore(tw);
        }
        String textWatchAfter = cbInfoParam.getLocalStringValue("cbinfo.filewatch.textafter.regex");
        if (textWatchAfter != null && !textWatchAfter.equals("")) {
            String[] regex = new String[] { textWatchAfter };
            TextWatcher tw = new TextWatcher(regex, fileWatchLogfile);
            docCache.setTextWatchAfter(tw);
        }
    }

    /**
     * Step 3: Configure document cache. Initialize property that can be overridden.
     */
    private void initDocumentCache_step3() throws Exception {
        // Same chain as step 2 with a datasource replacer between the module and language layers.
        // It replaces step 2's replacer, so documents read after this see datasource
        // substitutions.
        try {
            // Set the text replacer, overriding the one used in step 2.
            TextReplacerInterface tr;
            tr = new ExpressionReplacer(cbInfoParam, null);
            if (moduleManager != null) {
                tr = new ModuleReplacer(moduleManager, cbInfoParam.getLocalStringValue("cbinfo.modules.dir"), tr);
            }
            if (datasourceManager != null) {
                tr = new DatasourceReplacer(datasourceManager, tr);
            }
            if (languageBundle != null) {
                tr = new TextReplacer(languageBundle, tr);
            }
            docCache.setTextReplacer(tr);
        } catch (Exception e) {
            Exception e2 = new Exception("Can't initialize the the document cache (level 3). " + e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
    }

    private void initModuleManager() throws Exception {
        Timer timer = new Timer();
        try {
            // The old manager is removed before the shared instance is fetched; in express mode
            // the fresh manager stays unloaded.
            if (moduleManager != null) {
                moduleManager.remove();
            }
            moduleManager = ModuleManager.getInstance();
            if (expressInit) {
                return; // No configuration needed here
            }
            String modulesConfig = AdminFileUtils.canonicalizeName(FileNames.getAbsModulesFilename(cbInfoParam));
            logger.info("Loading modules from '" + modulesConfig + "'");
            // A missing modules file fails the whole initialization.
            if (!new File(modulesConfig).exists()) {
                logger.error("'" + modulesConfig + "' missing");
                throw new Exception("The modules XML file '" + modulesConfig + "' is missing");
            } else {
                // Module properties
                Document modules = docCache.getDocument(modulesConfig);
                long modulesVersion = docCache.getDocumentVersion(modulesConfig);
                // The version passed here is what needsReload later compares in reloadIfNeeded.
                moduleManager.load(modules, modulesVersion);
            }
        } catch (Exception e) {
            Exception e2 = new Exception("Can't initialise the module manager. " + e, e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        showElapsed(timer, "Loading modules");
        addLoadTime(INITIALIZE, MODULES, LOAD, timer.elapsedInSeconds());
    }

    private void initLanguage_standard() throws Exception {
        Timer timer = new Timer();
        // A new empty bundle on every call; express mode leaves it empty.
        languageBundle = new LanguageBundle();
        if (expressInit) {
            return; // No configuration needed here
        }
        LanguageLoader loader = new LanguageLoader(cbInfoParam, docCache);
        loader.loadFromStandard(languageBundle);
        addLoadTime(INITIALIZE, LANGUAGE, STANDARD, timer.elapsedInSeconds());
    }

    private void initLanguage_custom() throws Exception {
        Timer timer = new Timer();
        LanguageLoader loader = new LanguageLoader(cbInfoParam, docCache);
        // Custom texts are added to the same bundle after the standard ones.
        loader.loadFromCustom(languageBundle);
        addLoadTime(INITIALIZE, LANGUAGE, CUSTOM, timer.elapsedInSeconds());
    }

    private void initFunctionManager() throws Exception {
        Timer timer = new Timer();
        // Function manager
        String functionConfig = AdminFileUtils.canonicalizeName(cbInfoParam.getLocalStringValue("cbinfo.functions"));
        // A missing functions file is not an error; Expression keeps whichever manager was last
        // set.
        if (new File(functionConfig).exists()) {
            try {
                println("Loading custom functions from : '" + functionConfig + "'");
                Document doc = docCache.getDocument(functionConfig);
                // The new manager is filled before it is installed globally, so XML that fails to
                // register leaves the previous one active in Expression.
                functionManager = new CBInfoFunctionManager();
                functionManager.registerFromXML(doc);
                Expression.setFunctionManager(functionManager);
            } catch (Exception e) {
                String s = "Error loading custom functions from '" + functionConfig + "'.  " + e;
                println(s);
                Exception e2 = new Exception(s);
                e2.setStackTrace(e.getStackTrace());
                throw e2;
            }
        } else {
            println("No function configuration file '" + functionConfig + "'");
        }
        showElapsed(timer, "Loading functions");
        addLoadTime(INITIALIZE, FUNCTIONS, GLOBAL, timer.elapsedInSeconds());
    }

    private void initDatasourceManager() throws Exception {
        Timer timer = new Timer();
        try {
            // Datasources
            String datasourcesConfig = AdminFileUtils.canonicalizeName(FileNames.getAbsDatasourcesFilename(cbInfoParam));

            // The shared instance is emptied before loading; the three capacities are passed as
            // given.
            datasourceManager = DatasourceManager.getInstance();
            datasourceManager.remove();
            datasourceManager.setInitialCapacity(16, 64, 512);

            // A missing datasources file fails the whole initialization.
            if (!new File(datasourcesConfig).exists()) {
                logger.error("No datasource configuration file '" + datasourcesConfig + "'");
                throw new Exception("The datasources XML file '" + datasourcesConfig + "' missing");
            } else {
                DatasourceLoader dml = new DatasourceLoader();
                // Loading needs the module manager and the cache, so it runs after both exist.
                dml.load(datasourceManager, moduleManager, docCache, cbInfoParam, datasourcesConfig);
                // The load time is recorded only when loading succeeded.
                addLoadTime(INITIALIZE, DATASOURCES, "", timer.elapsedInSeconds());
            }
        } catch (Exception e) {
            Exception e2 = new Exception("Can't initialise the datasource manager. " + e);
            e2.setStackTrace(e.getStackTrace());
            throw e2;
        }
        showElapsed(timer, "Loading datasources");
    }

    private void initVersion() throws Exception {
        // Version
        String versionFilename = AdminFileUtils.canonicalizeName(FileNames.getAbsFilename(cbInfoParam, "cbinfo.config.dir", "version.xml"));
        println("Loading version from '" + versionFilename + "'");
        if (new File(versionFilename).exists()) {
            Document doc = docCache.getDocument(versionFilename);
            Node rootNode = XMLTools2.getRootNode(doc);
            baseVersion = XMLTools2.getNodeValue(rootNode, "version");
            // Build version and version both take the value of the version element.
            baseBuildVersion = baseVersion;
            baseVersionDate = XMLTools2.getNodeValue(rootNode, "date");
            cbInfoParam.setLocalStringValue("cbkort.buildversion", baseBuildVersion);
            cbInfoParam.setLocalStringValue("cbkort.version", baseVersion);
            cbInfoParam.setLocalStringValue("spatialmap.version", baseVersion);
        }
    }

    private void initPageMapper() throws Exception {
        Timer timer = new Timer();
        // Pages
        String pagesFilename = AdminFileUtils.canonicalizeName(FileNames.getAbsPagesFilename(cbInfoParam));
        println("Loading pages from '" + pagesFilename + "'");
        if (new File(pagesFilename).exists()) {
            // The version stored here is compared in reloadIfNeeded to decide whether the mapper
            // needs rebuilding.
            pageMapper = new PageMapper(docCache, cbInfoParam, pagesFilename);
            pageMapperTimestamp = docCache.getDocumentVersion(pagesFilename);
        } else {
            println("No pages configuration file '" + pagesFilename + "'");
            // -1 marks a missing file.
            pageMapperTimestamp = -1;
        }
        showElapsed(timer, "Loading pages");
        addLoadTime(INITIALIZE, PAGES, GLOBAL, timer.elapsedInSeconds());
    }

    private void initProfileManager() throws Exception {
        println("Initializing profilemanager");
        // Reuses the shared ProfileManager and empties it.
        profileManager = ProfileManager.getInstance();
        profileManager.removeAll();
    }

    private void initServiceManager() throws Exception {
        println("Initializing servicemanager");
        serviceManager = new ServiceManager();
        serviceManager.load();
    }

    private void initPresentationManager() throws Exception {
        println("Initializing presentationmanager");
        if (presentationManager != null) {
            // The old manager is cleared before the shared instance is taken.
            presentationManager.clear();
        }
        presentationManager = PresentationManager.getInstance();
    }

    private void initProcessManagers() throws Exception {
        println("Initializing process managers");
        if (processManagers != null) {
            // The old collection is removed before the shared instance is taken.
            processManagers.remove();
        }
        processManagers = ProcessManagerCollection.getInstance();
    }

    private void initObserverManager() throws Exception {
        Timer timer = new Timer();
        try {
            // Errors are only logged. The new, possibly partly loaded manager stays in place and
            // its timing is still recorded.
            if (observerManager != null) {
                observerManager.remove();
            }
            observerManager = new ObserverManager();
            ObserverLoader ol = new ObserverLoader();
            ol.load(observerManager, docCache, cbInfoParam.getLocalStringValue("cbinfo.observers"));
        } catch (Exception e) {
            logger.error("Error loading observers", e);
        }
        showElapsed(timer, "Loading observers");
        addLoadTime(INITIALIZE, OBSERVERS, GLOBAL, timer.elapsedInSeconds());
    }

    private void readIniFile() {
        // Without a root there is no WEB-INF to search.
        if (rootDir == null) {
            return; // Don't read inifile
        }
        try {
            showInitMsg();
            String path = getRootDir() + '/' + "WEB-INF" + '/' + CONFIG;
            String fname = path + "/cbkort.ini";
            String fname2 = path + "/spatialmap.ini";
            File f = new File(fname);
            File f2 = new File(fname2);
            if (f.exists() && f2.exists()) {
                String mesg = "Only one of '" + fname + "' and '" + fname2 + "' may be present!";
                logger.fatal(mesg);
                throw new Error(mesg);
            } else if (!f.exists() && !f2.exists()) {
                String mesg = "Unable to find either '" + fname + "' or '" + fname2 + "'!";
                logger.fatal(mesg);
                throw new Error(mesg);
            }
            if (f.exists()) {
                cbkortIniFile = f; // Map to the 'real' file and allow changes
            } else {
                // only this file is there, use it now!
                cbkortIniFile = f2; // Map to the 'real' file and allow changes
                fname = fname2;
            }
            println("Loading inifile from '" + fname + "'");
            // The timestamp is recorded before reading, so an edit made during the read still
            // appears newer at the next check.
            cbkortIniTimestamp = cbkortIniFile.lastModified();
            Properties p = new Properties();
            // try-with-resources closes the stream even if parsing fails.
            try (FileInputStream fis = new FileInputStream(cbkortIniFile)) {
                p.load(fis);
            }
            String s = p.getProperty("config");
            // A missing config entry is logged and the earlier name list is kept.
            if (s == null || s.equals("")) {
                logger.fatal("Property 'config' missing in '" + fname + "'");
            } else {
                // The config entry overrides any setCBInfoXml value. Clearing the local file list
                // and its timestamp makes the next parameter check reload.
                cbInfoXmlFilenames = s.trim(); // Always remove leading and trailing spaces !!!
                localCbInfoXmlFile = null;
                localCbInfoXmlTimestamp = 0;
            }
        } catch (Exception e) {
            // Other exceptions are logged and the method returns normally.
            logger.error(e);
        }
    }

    private boolean doCheck() {
        long t = System.currentTimeMillis();
        // True when the interval has passed and no initialization is running, or when forced, or
        // after a failed reload. For example, with 3000 ms and lastCheck 10000, a call at 13000
        // returns false unless forced or failed, and one at 13001 returns true.
        return (!isInitializing && (t - lastCheck > CHECKINTERVAL_IN_MILLIS) || forceReload || !reloadOk);
    }

    private RowList createLoadTimesRowList() {
        // Four columns: two group labels, the operation name and the elapsed seconds; the second
        // ColumnMetadata argument is passed as given.
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata(GROUP1, 5));
        rm.add(new ColumnMetadata(GROUP2, 5));
        rm.add(new ColumnMetadata(NAME, 5));
        rm.add(new ColumnMetadata(ELAPSED, 2));
        RowList rl = rm.createRowList();
        return rl;
    }

    /**
     * Record the time used by a load operation.
     */
    public void addLoadTime(String group1, String group2, String name, double timeInSec) {
        // group: Indicate which operations that belong together.
        if (loadTimes == null) {
            // Created lazily because reloadIfNeeded sets it to null whenever the configuration
            // changes.
            loadTimes = createLoadTimesRowList();
        }
        // Elapsed time is in seconds, e.g. 0.25 for a quarter-second load.
        Row r = loadTimes.createRow();
        r.column(GROUP1).set(group1);
        r.column(GROUP2).set(group2);
        r.column(NAME).set(name);
        r.column(ELAPSED).set(timeInSec);
    }

    /**
     * Return the recorded load times, sorted by group and name.
     */
    public RowList getLoadTimes() {
        // Orders by the first group, the second group, then name; for example, (initialize,
        // language, custom) comes before (initialize, language, standard).
        Sort sort = new Sort();
        sort.addColumnAsc(GROUP1);
        sort.addColumnAsc(GROUP2);
        sort.addColumnAsc(NAME);
        sort.execute(loadTimes);
        return loadTimes;
    }

    /**
     * Return the recorded load times grouped with statistics on the elapsed time.
     */
    public PCollection getGroupLoadTimes() {
        // Each action is constructed with its predecessor: the sort feeds the first grouping,
        // which feeds the second, which feeds the statistic on elapsed. execute is called on the
        // last one with loadTimes.
        Sort sort = new Sort();
        Group group1 = new Group(sort);
        Group group2 = new Group(group1);
        Statistic stat = new Statistic(group2);
        sort.addColumnAsc(GROUP1);
        sort.addColumnAsc(GROUP2);
        sort.addColumnAsc(NAME);
        group1.setColumn(GROUP1);
        group1.addAllDistinctValues();
        group2.setColumn(GROUP2);
        group2.addAllDistinctValues();
        stat.addColumn(ELAPSED);
        PCollection pcol = stat.execute(loadTimes);
        return pcol;
    }

    /**
     * Return the build version (the version stored in version.xml).
     */
    public String getBaseBuildVersion() {
        return baseBuildVersion;
    }

    /**
     * Return the version (the version stored in version.xml).
     */
    public String getBaseVersion() {
        return baseVersion;
    }

    /**
     * Return the version date (the date stored in version.xml).
     */
    public String getBaseVersionDate() {
        return baseVersionDate;
    }

    // ==========================================================
    // STATISTICS
    // ==========================================================

    public static class Timer {
        /**
         * Starts at construction and uses nanoTime, so changes to the wall clock do not affect the
         * measurement.
         */
        private long starttime = System.nanoTime();

        public double elapsedInSeconds() {
            // For example, 1500000000 ns gives 1.5 s.
            return (System.nanoTime() - starttime) / 1000000000.0;
        }

        public long elapsedInMillis() {
            // Integer division truncates, e.g. 1999999 ns gives 1 ms.
            return (System.nanoTime() - starttime) / 1000000;
        }
    }

    public LanguageBundle getLanguageBundle() {
        return this.languageBundle;
    }

    /**
     * Synchronized on this instance; Stats also locks itself.
     */
    public synchronized void updateStat(String name, double value) {
        stats.update(name, value);
    }

    public synchronized long getStatCount(String name) {
        return stats.getCount(name);
    }

    public synchronized double getStatTotal(String name) {
        return stats.getTotal(name);
    }

    public synchronized double getStatAvg(String name) {
        return stats.getAvg(name);
    }

    public synchronized double getStatMin(String name) {
        return stats.getMin(name);
    }

    public synchronized double getStatMax(String name) {
        return stats.getMax(name);
    }

    /**
     * The setters replace the whole Stats object; callers holding the old one keep updating it.
     */
    public Stats getCBInfoExceptionStat() {
        return this.cbinfoExceptionStat;
    }

    public void setCBInfoExceptionStat(Stats cbinfoExceptionStat) {
        this.cbinfoExceptionStat = cbinfoExceptionStat;
    }

    public Stats getWmsExceptionStat() {
        return this.wmsExceptionStat;
    }

    public void setWmsExceptionStat(Stats wmsExceptionStat) {
        this.wmsExceptionStat = wmsExceptionStat;
    }

    public Stats getWmsLayersStat() {
        return wmsLayersStat;
    }

    public void setWmsLayersStat(Stats wmsLayersStat) {
        this.wmsLayersStat = wmsLayersStat;
    }

    public Stats getWmsLayerTiledStat() {
        return wmsLayerTiledStat;
    }

    public void setLayerTiledStat(Stats wmsLayerTiledStat) {
        this.wmsLayerTiledStat = wmsLayerTiledStat;
    }

    public Stats getWmsLayerNonTiledStat() {
        return wmsLayerNonTiledStat;
    }

    public void setLayerNonTiledStat(Stats wmsLayerNonTiledStat) {
        this.wmsLayerNonTiledStat = wmsLayerNonTiledStat;
    }

    /**
     * Get the time in milliseconds when this object was created.
     */
    public long getCreateTimeInMillis() {
        return createTime;
    }

    /**
     * Get the time in milliseconds when reloadIfNeeded() was last called where reloading actually occurred.
     */
    public long getLastModifiedTimeInMillis() {
        return modifiedTime;
    }

    public LogList getXmlLogList() {
        return xmlLogList;
    }

    /**
     * Set the interval in milliseconds between each check for document modifications.
     */
    public void setCheckInterval(int i) {
        // Changes only the active interval; INTERVAL stays as the default for resetCheckInterval.
        // With 0, any call at least one millisecond after the last check is due.
        this.CHECKINTERVAL_IN_MILLIS = i;
    }

    /**
     * Reset the interval between each check for document modifications to default.
     */
    public void resetCheckInterval() {
        this.CHECKINTERVAL_IN_MILLIS = INTERVAL;
    }

    public boolean isExpressInit() {
        return this.expressInit;
    }

    public void setExpressInit(boolean expressInit) {
        this.expressInit = expressInit;
    }

    /**
     * Reports whether the last reloadIfNeeded finished without an exception.
     */
    public boolean isOk() {
        return reloadOk;
    }

    public BinaryCache getWmsCache() throws Exception {
        // Created on demand. If creation fails, the field stays null and the cache is disabled
        // through its parameter.
        if (wmsCache == null) {
            initWmsCache();
        }
        return wmsCache;
    }

    private void initLegendCache() throws Exception {
        try {
            // Settings come through getInstance(), which is the singleton, so an instance made
            // with the protected constructor still reads the singleton's parameters.
            long legendSize = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.legend.cache.size");
            String legendDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.dir");
            long legendAge = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.legend.cache.age");
            String keyExpr = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.keyexpression");
            GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.type");
            if (legendCache != null) {
                legendCache.clear(BinaryCache.ClearType.clearTransient);
            } else {
                // One directory serves as both the transient and the persistent store.
                legendCache = new BinaryCache(legendDir, legendDir, legendSize);
            }
            legendCache.setTransientDir(legendDir);
            legendCache.setPersistentDir(legendDir);
            legendCache.setCacheKeyExpression(keyExpr);
            legendCache.setTransientTimeToLiveInSec(legendAge);
            legendCache.setMaxNameLength(100);
        } catch (Exception e) {
            // Disable the cache, this could happen if the disk is full.
            logger.warn("Legend cache disabled because of an error." + e);
            logger.warn(e);
            // Disables the cache through the global parameter instead of failing the reload.
            CBInfoParam.setStringValue("cbinfo.legend.cache.enable", "false");
        }
    }

    private void initWmsCache() throws Exception {
        try {
            String transientDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");
            String persistentDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");
            long cacheSize = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.size");
            // Created from its directories and size; setWmsCacheParameters applies the remaining
            // settings.
            wmsCache = new BinaryCache(transientDir, persistentDir, cacheSize);
            setWmsCacheParameters();
        } catch (Exception e) {
            // Disable the cache, this could happen if the disk is full.
            logger.warn("WMS cache disabled because of an error." + e);
            logger.warn(e);
            // Disables the cache through the global parameter instead of failing the reload.
            CBInfoParam.setStringValue("cbinfo.wms.cache.enable", "false");
        }
    }

    /**
     * (Re)set the WMS cache parameters after any relevant changes to the configuration, e.g. time (tile cache) or keyexpression.
     */
    private void setWmsCacheParameters() throws Exception {
        // All nine settings are read before any setter runs, so a failing lookup leaves the cache
        // unchanged.
        String transientDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");
        String persistentDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");
        long transientTimeToLive = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.transient.age");
        long persistentTimeToLive = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.persistent.age");
        String requestFilter = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.requestfilter");
        String persistentFilter = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.filter");
        String cacheKeyExpresssion = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.keyexpression");
        String persistentCacheKeyExpresssion = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.keyexpression");
        String cacheKeyExpresssionSeparator = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.keyexpression.separator");
        wmsCache.setTransientDir(transientDir);
        wmsCache.setPersistentDir(persistentDir);
        wmsCache.setRequestFilter(requestFilter);
        wmsCache.setPersistentFilter(persistentFilter);
        wmsCache.setCacheKeyExpression(cacheKeyExpresssion);
        wmsCache.setPersistentCacheKeyExpression(persistentCacheKeyExpresssion);
        wmsCache.setCacheKeyExpressionSeparator(cacheKeyExpresssionSeparator);
        wmsCache.setTransientTimeToLiveInSec(transientTimeToLive);
        wmsCache.setPersistentTimeToLiveInSec(persistentTimeToLive);
    }

    public BinaryCache getLegendCache() {
        return legendCache;
    }

    /**
     * Named statistics; each entry is created on its first update, and unknown names report 0.
     */
    public class Stats {
        private Hashtable<String, Stat> hash = new Hashtable<String, Stat>();

        public synchronized void update(String name, double elapsedSec) {
            // Lower-casing makes "Stat.PDF" and "stat.pdf" the same entry.
            name = name.toLowerCase();
            Stat s = hash.get(name);
            if (s == null) {
                s = new Stat();
                hash.put(name, s);
            }
            s.update(elapsedSec);
        }

        public synchronized long getCount(String name) {
            name = name.toLowerCase();
            Stat s = hash.get(name);
            if (s != null) {
                return s.getCount();
            } else {
                return 0;
            }
        }

        public synchronized double getTotal(String name) {
            name = name.toLowerCase();
            Stat s = hash.get(name);
            if (s != null) {
                return s.getTotal();
            } else {
                return 0.0;
            }
        }

        public synchronized double getAvg(String name) {
            name = name.toLowerCase();
            Stat s = hash.get(name);
            if (s != null) {
                return s.getAvg();
            } else {
                return 0.0;
            }
        }

        public synchronized double getMin(String name) {
            name = name.toLowerCase();
            Stat s = hash.get(name);
            if (s != null) {
                return s.getMin();
            } else {
                return 0.0;
            }
        }

        public synchronized double getMax(String name) {
            name = name.toLowerCase();
            Stat s = hash.get(name);
            if (s != null) {
                return s.getMax();
            } else {
                return 0.0;
            }
        }

        /**
         * Returns an empty array when nothing has been recorded; the keys are the lower-cased
         * names.
         */
        public synchronized String[] getNames() {
            if (hash == null || hash.keySet() == null || hash.size() <= 0) {
                return new String[] {};
            }
            String[] a = new String[] {};
            return hash.keySet().toArray(a);
        }

        /**
         * Sorts the copied key array, so the order in the table is not changed.
         */
        public synchronized String[] getNamesSorted() {
            String[] n = getNames();
            if (n != null && n.length > 1) {
                Arrays.sort(n);
            }
            return n;
        }

        public synchronized void clear() {
            hash.clear();
        }

    }

    /**
     * Running aggregate: the first value sets both min and max, and later values widen them. For
     * example, updates 2, 5 and 1 give count 3, total 8, min 1, max 5 and average about 2.67.
     */
    private class Stat {
        private double total = 0;
        private long count = 0;
        private double min = 0;
        private double max = 0;

        public synchronized void update(double value) {
            total += value;
            if (count == 0) {
                min = value;
                max = value;
            } else {
                if (value < min) {
                    min = value;
                }
                if (value > max) {
                    max = value;
                }
            }
            count++;
        }

        public long getCount() {
            return count;
        }

        public double getTotal() {
            return total;
        }

        /**
         * An empty aggregate returns 0 instead of dividing by zero.
         */
        public double getAvg() {
            if (count == 0) {
                return 0;
            }
            return total / count;
        }

        /**
         * Min and max are 0 before the first update.
         */
        public double getMin() {
            return min;
        }

        public double getMax() {
            return max;
        }
    }

    /**
     * The list is created with the instance and shared with callers.
     */
    public ActivityList getRunningHttpRequests() {
        return runningHttpRequests;
    }

    private ActivityList runningHttpRequests = new ActivityList();
    private static long requestCounter = 0;

    /**
     * Delegates to the shared server log from ServerLog; nothing of this instance is used.
     */
    public Log2File getServerLog() throws Exception {
        return ServerLog.getServerLog();
    }

}
