package com.vellatra.cbinfo.global;

import com.vellatra.cbinfo.dataprocess.configuration.ProcessManager;
import com.vellatra.cbinfo.dataprocess.configuration.ProcessManagerCollection;
import com.vellatra.cbinfo.dataprocess.impl.squery.SpatialQueryFactory;
import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.presentation.PresentationManager;
import com.vellatra.cbinfo.exception.CbinfoInvalidJavaVendorException;
import com.vellatra.cbinfo.expression.CBInfoFunctionManager;
import com.vellatra.cbinfo.global.observer.ObserverLoader;
import com.vellatra.cbinfo.global.observer.ObserverManager;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.language.LanguageLoader;
import com.vellatra.cbinfo.language.TextReplacer;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.request.server.system.SystemUtils;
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
import com.vellatra.cbinfo.user.UserDataManager;
import com.vellatra.cbinfo.user.UserProfileManager;
import com.vellatra.cbinfo.util.ActivityList;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.cbinfo.util.DeadlockDetector;
import com.vellatra.cbinfo.util.EPSGManager;
import com.vellatra.cbinfo.util.TransformationCache;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.exception.CbinfoConfigurationException;
import com.vellatra.jdaf.expression.Expression;
import com.vellatra.jdaf.expression.PostfixExpression;
import com.vellatra.jdaf.global.SSOUtils;
import com.vellatra.jdaf.global.StringUtil;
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
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class GlobalRessources
{
  /**
   * Logger shared by all code here; showInitMsg and basicInit point the logging framework's file
   * path at the stdout log prefix below the root directory before logging begins.
   */
  private static final JdafLogger logger = new JdafLogger(GlobalRessources.class, "GlobalResources");

  /** Section for all things WMS */
  /** Name of statistics element stat for WMS servlet calls */
  static public final String STAT_WMS_SERVLET			= "stat.wms.servlet";

  /** Name of statistics element stat for separate WMS layer rendering */
  static public final String STAT_WMS_LAYER			  = "stat.wms.layer";

  /** Name of statistics element stat for separate WMS layer rendering using tiling */
  static public final String STAT_WMS_LAYER_TILED	  = "stat.wms.layer.tiled";

  /** Name of statistics element stat for separate WMS layer rendering ***NOT*** using tiling */
  static public final String STAT_WMS_L_NONTILED	  = "stat.wms.layer.nontiled";

  /** End of WMS section */


  /** Name of statistics element stat for CBMap servlet calls */
  static public final String STAT_CBMAP_SERVLET		    = "stat.cbmap.servlet";

  /** Name of statistics element stat for Admin servlet calls (may be absent if there are no admin servlet calls) */
  static public final String STAT_ADMIN_SERVLET		    = "stat.admin.servlet";

  /** Name of statistics element stat for finished Admin servlet calls (may be absent if there are no finished admin servlet calls) */
  static public final String STAT_ADMIN_SERVLET2    = "stat.admin.servlet2";

  /**
   * Name of the statistics element for rendering using mapserver.
   */
  static public final String STAT_RENDERING			  = "stat.rendering";

  /**
   * Name of the statistics element for extract data.
   */
  static public final String STAT_EXTRACT           = "stat.extract";

  /**
   * Name of the statistics element for download a shape zip file.
   */
  static public final String STAT_DOWNLOAD          = "stat.download";
  
  /**
   * Name of the statistics element for download a shape zip file size.
   */
  static public final String STAT_DOWNLOAD_SIZE      = "stat.download.size";

  /**
   * Name of the statistics element for spatial queries.
   */
  static public final String STAT_SPATIALQUERY		= "stat.spatialquery";

  /**
   * Name of the statistics element for coordinates transformations.
   */
  static public final String STAT_COORDTRANS		   = "stat.coordinate.transformation";

  /**
   * Name of the statistics element for cache hits for the transformation cache
   */
  static public final String STAT_COORDTRANS_CACHEHITS = "stat.coordinate.transformation.cachehits";

  /**
   * Name of the statistics element for global reload.
   */
  static public final String STAT_RELOAD			= "stat.reload";

  /**
   * Name of the statistics element for PDF generat.
   */
  static public final String STAT_PDF			     = "stat.pdf";

  /**
   * Name of the statistics element for PDF size.
   */
  static public final String STAT_PDF_SIZE		     = "stat.pdf.size";

  /**
   * Name of the statistics element for XSLT transformation.
   */
  static public final String STAT_XSLT_PAGE			 = "stat.xslt.page";

  /**
   * Statistics element for database connections.
   */
  static public final String STAT_DB_CONNECTION   = "stat.db.connection";

  /**
   * Statistics element for database executes.
   */
  static public final String STAT_DB_EXECUTE      = "stat.db.execute";

  /**
   * Statistics element for database row reads.
   */
  static public final String STAT_DB_READROW      = "stat.db.readrow";

  /**
   * WFS section
   */
  static public final String STAT_WFS_EXECUTE    = "stat.wfs.execute";

  /**
   * Stat for Web Service calls, i.e. all calls to #theme.service.
   */
  static public final String STAT_WS_EXECUTE     = "stat.ws.execute";

  /**
   * Stat for HTTP Get calls to *GetLegendGraphic.
   */
  static public final String STAT_HTTP_EXECUTE     = "stat.http.execute";

  /**
   * KMSGeoKey section
   */
  static public final String STAT_KMSGEOKEY_EXECUTE   = "stat.kmsgeokey.execute";

  /**
   * Arc/SDE section
   */
  static public final String STAT_ARCSDE_EXECUTE   = "stat.arcsde.execute";

  /**
   * Arc/SDE section
   */
  static public final String STAT_ARCSDE_CONNECT    = "stat.arcsde.connect";

  /**
   * Arc/SDE section
   */
   static public final String STAT_ARCSDE_READROW    = "stat.arcsde.readrow";

   /**
    * Shape reader section
    */
   static public final String STAT_SHAPE_EXECUTE     = "stat.shape.execute";

   /**
    * Shape reader section
    */
   static public final String STAT_SHAPE_READROW     = "stat.shape.readrow";

  /**
   * ArcGIS REST section
   */
  static public final String STAT_ARCGISREST_EXECUTE    = "stat.arcgistest.execute";

  /**
   * Geojson section
   */
  static public final String STAT_GEOJSON_EXECUTE    = "stat.geojson.execute";

  /**
   * smql section
   */
  static public final String STAT_SMQL_PARSE    = "stat.smql.parse";
  /**
   * Like every STAT key, these are lower-cased by Stats before lookup, so callers must match the
   * spelling but not the case.
   */
  static public final String STAT_SMQL_HASNEXT   = "stat.smql.hasnext";
  static public final String STAT_SMQL_NEXT   = "stat.smql.next";
  static public final String STAT_SMQL_RESET   = "stat.smql.reset";

  /**
   * userdata section
   */
  static public final String STAT_USERDATA_RELOADCATALOG    = "stat.userdata.reloadcatalog";
  /**
   * Keys for timing userdata catalog reloads and temporary datasource deletion, fed through
   * updateStat.
   */
  static public final String STAT_USERDATA_RELOADUSERDATASOURCES    = "stat.userdata.reloaduserdatasources";
  static public final String STAT_USERDATA_DELETETEMPDATASOURCE    = "stat.userdata.deletetempdatasource";

  /**
   * Keys for timing user theme catalog reloads and user profile rebuilds.
   */
  static public final String STAT_USERTHEMES_RELOADUSERCATALOG    = "stat.userthemes.reloadusercatalog";
  static public final String STAT_USERTHEMES_RELOADPUBLICCATALOG    = "stat.userthemes.reloadpubliccatalog";
  static public final String STAT_USERTHEMES_REBUILDUSERPROFILE    = "stat.userthemes.rebuilduserprofile";

  /**
   * Path and prefix of the SpatialMap stdout log files, relative to the root directory.
   */
  static public final String SPATIALMAP_STDOUT_LOG_PREFIX = "/../../logs/spatialmap/spatialmap-stdout.";

  /**
   * Key for WMS cache activity, kept apart from the WMS section constants above.
   */
  static public final String STAT_WMS_CACHE		     = "stat.wms.cache";

  /**
   * The interval used in the check for new configuration files (can be overridden by calling setCheckInterval
   */
  private long INTERVAL = 3000;
  /**
   * doCheck lets a check through only when more than this many milliseconds have passed since
   * lastCheck; setCheckInterval replaces it and resetCheckInterval restores INTERVAL (3000 ms).
   */
  private long CHECKINTERVAL_IN_MILLIS = INTERVAL;

  /**
   * Property read from the ini file by readIniFile; its value becomes cbInfoXmlFilenames, the list
   * of local parameter files.
   */
  private static final String	CONFIG							= "config";

  /**
   * The root directory (wwwroot) of the web application.
   */
  private String				rootDir					    = null;

  /**
   * set to true if GlobalRessources is called by Express. This means that a lot of initial is not done neccessary
   * during startup of Express.
   */
  private boolean				expressInit				    = false;

  /**
   * If a serious error is detected at start that causes no possibility to continue processing.
   */
  private Exception			startUpException		      = null;

  /**
   * The cbkort.ini configuration file (specifies cbinfo.xml file names).
   */
  File						      cbkortIniFile				= null;

  /**
   * Timestamp for cbkortini file.
   */
  long						      cbkortIniTimestamp		= 0;

  /**
   * The current base version of cbinfo
   */
  private String				baseVersion				    = null;

  /**
   * The date the base version was created
   */
  private String				baseVersionDate			  = null;

  /**
   * The current suite version of cbinfo
   */
  private String				tormeRiaVersion				    = null;

  /**
   * The date the Suite version was created
   */
  private String				tormeRiaBuilddate			  = null;

  /**
   * Mirrors the flag last passed to JdafLogger.suppressLogging; the only caller shown,
   * setSpatialServerManagerMode, sets it to false.
   */
  private boolean suppressLogging = false;

  /**
   * XML document cache.
   */
  private DocumentCache				docCache				= null;

  /**
   * The names of the configuration XML files. The value is set in cbkort.ini or via setCBInfoXml.
   */
  private String				cbInfoXmlFilenames		= null;

  /**
   * The CBInfoParam object.
   */
  private CBInfoParam			cbInfoParam				= null;

  /**
   * Last modification timestamp for local cbinfo.xml files.
   */
  private long				    localCbInfoXmlTimestamp	= 0;

  /**
   * The local cbinfo.xml files.
   */
  private File[] localCbInfoXmlFile = null;

  /**
   * The LanguageBundle object.
   */
  private LanguageBundle		languageBundle			= null;

  /**
   * The CBInfoDatasourceManager object.
   */
  private DatasourceManager	  datasourceManager			  = null;

  /**
   * Created once by initUserDataManager and kept across full rebuilds; only its catalog is
   * reloaded on each init.
   */
  private UserDataManager     userDataManager         = null;
  /**
   * Created on first getUserProfileManager call; basicInit nulls it on a full rebuild so the next
   * call builds a new one.
   */
  private UserProfileManager  userProfileManager      = null;

  /**
   * The CBInfoModuleManager object.
   */
  private ModuleManager		    moduleManager			      = null;

  /**
   * When false, basicInit skips module deployment even if the cbinfo.modules.autodeploy parameter
   * is true.
   */
  private boolean             deployModules           = true;
  /**
   * Controls whether deployModules may empty the skins and modules directories and is passed on as
   * the populate flag; spatial server manager mode turns it off.
   */
  private boolean             doModuleFileOperations  = true;

  /**
   * The PageMapper object.
   */
  private PageMapper			pageMapper				      = null;

  /**
   * Timestamp for when the PageMapper object was loaded.
   */
  private long				pageMapperTimestamp		  = 0;

  /**
   * ProfileManager used by pcollection processing.
   */
  private ProfileManager		profileManager			  = null;

  /**
   * PresentationManager used by pcollection processing.
   */
  private PresentationManager	presentationManager		  = null;

  /**
   * ProcessManager used by pcollection access.
   */
  private ProcessManagerCollection processManagers	  = null;

  /**
   * ObserverManager used by pcollection processing.
   */
  private ObserverManager		  observerManager			  = null;

  /**
   * Created in the constructor and registered with Expression so expressions can be evaluated
   * before any configuration is loaded; initFunctionManager replaces both the field and the
   * registration.
   */
  private CBInfoFunctionManager	functionManager		  = null;

  /**
   * Built by initServiceManager; while reloadOk holds, reloadIfNeeded only asks the existing one
   * to loadIfDirty instead of rebuilding it.
   */
  private ServiceManager serviceManager = null;

  /**
   * Session pool.
   */
  private SessionPool sessionPool = null;

  /**
   * Cache for WMS results.
   */
  private BinaryCache			wmsCache			  = null;

  /**
   * Cache for Legend images.
   */
  private BinaryCache			legendCache			  = null;


  /**
   * Loaded on first getEPSGFile call from cbinfo.mapserver.epsg.file; a full rebuild nulls it so
   * the next call rereads the file.
   */
  private EPSGManager epsgFile = null;

  /**
   * Cache for Transformation Results.
   */
  private TransformationCache			transformationCache			  = new TransformationCache();

  /**
   * Dummy session state defined when not running in a servlet context.
   */
  SessionState				dummyJDAFSessionState	= null;

  // Statistics for non WMS requests
  private Stats				cbinfoExceptionStat		= new Stats();

  // ---- Statistics for WMS requests

  /**
   * "Statistics" for WMS exceptions (exception.total, exception.count).
   */
  private Stats				wmsExceptionStat		    = new Stats();

  /**
   * Statistics for WMS layers (total, count).
   */
  private Stats				wmsLayersStat			      = new Stats();

  /**
   * Statistics for WMS layers when using tiling (total, count).
   */
  private Stats				wmsLayerTiledStat		    = new Stats();

  /**
   * Statistics for WMS layers when ***NOT*** using tiling (total, count).
   */
  private Stats				wmsLayerNonTiledStat	  = new Stats();

  // --------

  /**
   * The GlobalRessources object (singleton)
   */
  private static GlobalRessources		instance				= null;

  /**
   * Set while basicInit runs: a nested basicInit returns false at once, and doCheck reports false
   * unless forced or the last reload failed.
   */
  private boolean							isInitializing			= false;
  /**
   * Time the last reload check completed; resetting it to 0 makes the interval test in doCheck
   * pass on the next call, because now minus 0 exceeds any interval.
   */
  private long								lastCheck				    = 0;
  /**
   * True only for the duration of forceReload(); it makes doCheck pass and makes reloadIfNeeded
   * treat the ini file and local XML files as changed.
   */
  private boolean							forceReload				  = false;
  /**
   * Rows of group1, group2, name and elapsed seconds; set to null whenever parameters are reread,
   * so the next addLoadTime starts a fresh list for the new load.
   */
  private RowList 						loadTimes				    = null;

  /**
   * The Stats object.
   */
  private Stats					stats					          = new Stats();

  /**
   * Construction time; modifiedTime and lastModuleDeploy start from it.
   */
  private long							createTime				= System.currentTimeMillis();
  /**
   * Time the last reload that did real work finished; reloadIfNeeded forces a full rebuild once
   * this is older than reloadIntervalInMillis.
   */
  private long								modifiedTime			= 0;
  /**
   * Time the last deployModules call finished, exposed through getLastModuleDeploy.
   */
  private long                lastModuleDeploy = 0L;

  /**
   * Long.MAX_VALUE until initCBInfoParam converts cbinfo.config.reloadfreq from seconds; e.g. 600
   * becomes 600000 ms, after which the next check does a full rebuild.
   */
  private long								reloadIntervalInMillis	= Long.MAX_VALUE;

  /**
   * Created on the first full initCBInfoParam and afterwards only pointed at the current
   * cbinfo.log.dir.
   */
  private LogList							xmlLogList				    = null;

  /**
   * Set true only when reloadIfNeeded reaches its end and false when it throws; while false,
   * doCheck always passes and every manager is rebuilt on the next check.
   */
  private boolean	reloadOk				  = false;
  /**
   * Makes showInitMsg print the banner once per reload; reloadIfNeeded clears it at the start of
   * each pass.
   */
  private boolean	initMsgShown 			= false;

  /**
   * Shared list of running HTTP requests, created once with the instance and returned unchanged by
   * its getter.
   */
  private ActivityList runningHttpRequests  = new ActivityList();

  /**
   * Set by setSpatialServerManagerMode; initFunctionManager then skips loading the functions file.
   */
  private boolean spatialServerManagerMode = false;

  /**
   * Static, so skins and modules directories are cleared at most once per loaded class, however
   * many reloads follow.
   */
  static boolean dirsCleared = false;

  /**
   * Static; getInstance starts it at most once, when the parameters enable it.
   */
  private static DeadlockDetector deadlockDetector = null;

  /**
   * Create a GlobalRessources object.
   *
   * @throws Exception
   */
  protected GlobalRessources()
                              throws Exception
  {
	  // Registered before any parameters exist so Expression has a function manager from the
	  // start.
	  functionManager = new CBInfoFunctionManager();
	  Expression.setFunctionManager(functionManager);
	  // All three timestamps start equal, so the reload interval is measured from creation until
	  // the first reload that does work.
	  modifiedTime = lastModuleDeploy = createTime;
  }

  /**
   * Get the GlobalRessources object.
   *
   * @return the GlobalRessources object, singleton
   * @throws Exception --
   */
  public static synchronized GlobalRessources getInstance()
                                                   throws Exception
  {
    // Synchronized on the class, so only one instance is built even when several threads make the
    // first call.
    if (instance == null)
    {
      instance = new GlobalRessources();

      // With expressInit true, the first load skips reading the ini file, initCBInfoParam returns
      // right after creating the parameters, and basicInit skips its later stages;
      // localCbInfoXmlFile stays null, so a later reload check finds it null and loads the full
      // configuration.
      instance.setExpressInit(true); // disable showing of init messages
      instance.forceReload();
      instance.setExpressInit(false); // enable showing of init messages
    }

    // Rechecked on every call, so a detector enabled by a later configuration reload starts on the
    // next getInstance call, and only once because the static field then stays non-null.
    if( deadlockDetector == null
        && instance.cbInfoParam != null
        && instance.cbInfoParam.getLocalBooleanValue("cbinfo.deadlockdetector") )
    {
        // Frequency and lock limit are passed to DeadlockDetector unchanged; their units are that
        // class's.
        long freq = instance.cbInfoParam.getLocalLongValue("cbinfo.deadlockdetector.freq");
        long maxLock = instance.cbInfoParam.getLocalLongValue("cbinfo.deadlockdetector.maxlock");
        deadlockDetector = new DeadlockDetector( freq, maxLock );
        deadlockDetector.start();
    }

    return instance;
  }

  /**
   * @return the CBInfoParam object.
   * @throws Exception --
   */
  public CBInfoParam getCBInfoParam()
                             throws Exception
  {
    // Null before the first load or after setRootDir changed the root; the ini file is read first
    // so that cbInfoXmlFilenames is set before initCBInfoParam picks the local files.
    if (cbInfoParam == null)
    {
      readIniFile(); initCBInfoParam();
    }
    return cbInfoParam;
  }

  public DocumentCache getDocumentCache() throws Exception
  {
    // A missing or emptied cache triggers basicInit; if initialization is already running,
    // basicInit returns at once and the cache is returned as it stands.
    if (docCache == null || docCache.isEmpty())
    {
      basicInit();
    }
    return docCache;
  }

  /**
   * Tests the cache, not the field: basicInit rebuilds the managers only when the cache is empty,
   * so a null moduleManager beside a filled cache is returned as null.
   */
  public ModuleManager getModuleManager() throws Exception{
    if (docCache == null || docCache.isEmpty())
    {
      basicInit();
    }
    return moduleManager;
  }

  public DatasourceManager getDatasourceManager() throws Exception
  {
    // Same cache test as getModuleManager; the datasource manager is rebuilt only as part of a
    // full basicInit.
    if (docCache == null || docCache.isEmpty())
    {
      basicInit();
    }
    return datasourceManager;
  }

  public UserDataManager getUserDataManager() throws Exception
  {
    // Same cache test; the user data manager is reloaded only inside a full basicInit.
    if (docCache == null || docCache.isEmpty())
    {
      basicInit();
    }
    return userDataManager;
  }

  public ObserverManager getObserverManager() throws Exception
  {
    // Goes through the regular reload path first, so an observer manager built there is checked
    // against the cached observers file version.
    if (observerManager == null)
    {
      reloadIfNeeded();
      // reloadIfNeeded returns without work when doCheck() is false: then the manager that a
      // cleared cache dropped is rebuilt here.
      if (observerManager == null) initObserverManager();
    }
    return observerManager;
  }

  public EPSGManager getEPSGFile() throws Exception
  {
      // initEPSGFile logs failures instead of throwing, so this can return null, and each later
      // call retries the load.
      if (epsgFile == null) {
          initEPSGFile();
      }
      return epsgFile;
  }

  public PageMapper getPageMapper() throws Exception
  {
    if (pageMapper == null)
    {
      reloadIfNeeded();
      // reloadIfNeeded returns without work when doCheck() is false: then the page mapper that a
      // cleared cache dropped is rebuilt here.
      if (pageMapper == null) initPageMapper();
    }
    return pageMapper;
  }

  public ProfileManager getProfileManager()
                                    throws Exception
  {
    // initProfileManager fetches the shared ProfileManager and empties it with removeAll, so the
    // first call after a full rebuild discards stored profiles.
    if (profileManager == null)
    {
      initProfileManager();
    }
    return profileManager;
  }

  public UserProfileManager getUserProfileManager()
         throws Exception
  {
    // initUserProfileManager logs and swallows failures, so this may return null.
    if (userProfileManager == null)
    {
      initUserProfileManager();
    }
    return userProfileManager;
  }

  /**
   * get the CBInfoServiceManager
   *
   * @return
   * @throws Exception
   */
  public ServiceManager getServiceManager()
                                    throws Exception
  {
    // Built on first use; reloadIfNeeded also rebuilds it whenever it is null or the last reload
    // failed.
    if (serviceManager == null)
    {
      initServiceManager();
    }
    return serviceManager;
  }


  public PresentationManager getPresentationManager() throws Exception
  {
    // initPresentationManager clears any previous manager before fetching the shared one.
    if (presentationManager == null)
    {
      initPresentationManager();
    }
    return presentationManager;
  }


  public ProcessManagerCollection getProcessManagers() throws Exception
  {
    // initProcessManagers removes the old collection's content before fetching the shared
    // collection.
    if (processManagers == null)
    {
      initProcessManagers();
    }
    return processManagers;
  }

  public SessionPool getSessionPool() throws Exception
  {
    // getCBInfoParam runs first so cbInfoParam is set; the pool size comes from jdaf.ses.maxpooled
    // narrowed to int, and the pool is also registered as SessionPool's static instance.
    if (sessionPool == null)
    {
      getCBInfoParam();
      sessionPool = new SessionPool( cbInfoParam, (int) cbInfoParam.getLocalLongValue("jdaf.ses.maxpooled") );
      SessionPool.setInstance( sessionPool );
    }
    return sessionPool;
  }

  /**
   * Null unless getInstance started a detector.
   */
  public static DeadlockDetector getDeadlockDetector() {
      return deadlockDetector;
  }

  /**
   * Builds the query file path from cbinfo.queries.dir and the name, then returns a cached manager
   * or builds and registers a new one from the document cache.
   */
  public ProcessManager getSpatialQueryManager(String name)
                                        throws Exception
  {
    // Null and empty names are rejected before any file lookup.
    if (name == null || name.equals(""))
    {
      throw new Exception("Spatialquery manager name missing");
    }

    ProcessManagerCollection processManagers = getProcessManagers();
    String queriesDir = getCBInfoParam().getLocalStringValue("cbinfo.queries.dir");
    String xmlConfig = FileNames.getFilename( queriesDir, name, ".xml" );
    xmlConfig = AdminFileUtils.canonicalizeName(xmlConfig);
    // The file must exist before the cache is consulted, so a deleted query file fails here even
    // if a manager is still registered.
    if (!new File(xmlConfig).exists())
    {
      throw new Exception("Spatialquery specification file '" + xmlConfig  + "' missing.");
    }

    try
    {
      ProcessManager pm = processManagers.getProcessManager(name);
      DocumentCache docCache = getDocumentCache();
      // Rebuilds when none is registered, when the file changed on disk, or when the cached
      // version differs from the one the manager was built from; e.g. cache at version 5 and
      // manager built from 4 means rebuild and re-register under the same name.
      if (pm == null || docCache.isModifiedDeletedNew(xmlConfig) || docCache.getDocumentVersion(xmlConfig) != pm.getVersion())
      {
        SpatialQueryFactory xmlFactory = new SpatialQueryFactory();
        Document doc = getDocumentCache().getDocument(xmlConfig);
        long version = getDocumentCache().getDocumentVersion(xmlConfig);
        pm = new ProcessManager(doc, "spatialquery", xmlFactory, version);
        processManagers.registerProcessManager(name, pm);
      }
      return pm;
    }
    catch (Exception e)
    {
      // Any failure is rethrown as a plain Exception with the file name and the original message;
      // the original stack trace is not carried over.
      throw new Exception("Error loading spatialqueries from '" + xmlConfig + ". " + e);
    }
  }

  /**
   * Return dummy JDAFSessionState.
   *
   * @return JDAFSessionState to be used when cbinfo doesn't run in the servlet context
   * @throws Exception
   */
  public SessionState getDummyJDAFSessionState()
                                        throws Exception
  {
    // Built once and reused; basicInit removes and nulls it, so a full rebuild gets a fresh state.
    if (dummyJDAFSessionState == null)
    {
      dummyJDAFSessionState = new SessionState();
    }

    return dummyJDAFSessionState;
  }

  /**
   * check and set site protocol/name/port parameters
   */
  public void checkAndSetSiteUrl(String siteHost) throws Exception {
    CBInfoParam param = getCBInfoParam();
    String oldSiteHost = param.getLocalStringValue("cbinfo.site.host");
    // A missing or whitespace-only host counts as unset, and only then is the given host applied;
    // a configured host is left untouched.
    if (oldSiteHost == null || oldSiteHost.trim().isEmpty()) {
      setSiteUrl(siteHost);
    }
  }

  /**
   * set site protocol/name/port parameters
   */
  public void setSiteUrl(String siteHost) throws Exception{
    // Source marker stored with each derived parameter so its origin shows as computed here.
    String S_dynamic = "<dynamic>";
    CBInfoParam param = getCBInfoParam();
    String siteService = siteHost;
    // The service is the host plus ':' and the proxy port when that is defined; e.g. host "maps"
    // and proxy port 8080 give "maps:8080" and the site URL "[cbinfo.site.protocol]://maps:8080",
    // with the protocol left as a parameter reference.
    if(CBInfoParam.isDefined("cbinfo.site.proxyport")){
      siteService += ':' + param.getLocalStringValue("cbinfo.site.proxyport");
    }
    // With SSO enabled the host is rewritten by SSOUtils.makeSiteName, but siteService was already
    // built from the host as given, and the server values come from SSOUtils.makeServerName of
    // each.
    if (param.getLocalBooleanValue("cbinfo.windows.sso.enabled")) {
      // use different hostnames/service names than supplied in order to have domain name and server names
      siteHost = SSOUtils.makeSiteName(siteHost);
      param.setLocalStringValue("cbinfo.site.host", siteHost);
      param.setLocalStringValue("cbinfo.site.service", siteService, S_dynamic);
      param.setLocalStringValue("cbinfo.site.url", "[cbinfo.site.protocol]://"+siteService, S_dynamic);
      String serverHost = SSOUtils.makeServerName(siteHost);
      String serverService = SSOUtils.makeServerName(siteService);
      param.setLocalStringValue("cbinfo.server.host", serverHost, S_dynamic);
      param.setLocalStringValue("cbinfo.server.service", serverService, S_dynamic);
      param.setLocalStringValue("cbinfo.server.url", "[cbinfo.site.protocol]://"+serverService, S_dynamic);
    } else {
      param.setLocalStringValue("cbinfo.site.host", siteHost);
      param.setLocalStringValue("cbinfo.site.service", siteService, S_dynamic);
      param.setLocalStringValue("cbinfo.site.url", "[cbinfo.site.protocol]://"+siteService, S_dynamic);
      param.setLocalStringValue("cbinfo.server.host", CBInfoParam.var("cbinfo.site.host"), S_dynamic);
      param.setLocalStringValue("cbinfo.server.service", CBInfoParam.var("cbinfo.site.service"), S_dynamic);
      param.setLocalStringValue("cbinfo.server.url", CBInfoParam.var("cbinfo.site.url"), S_dynamic);
    }
  }

  /**
   * Set the root directory (wwwroot).
   *
   * @param rootDir -
   */
  public synchronized void setRootDir(String rootDir)
  {
	// We convert an upper drive letter to lower case.
	if (rootDir != null) {
	  // After canonicalizing, an upper-case drive letter is lowered, e.g. "C:/web/root" becomes
	  // "c:/web/root", so the same root given with a different drive-letter case does not count as
	  // a new root below.
	  rootDir = AdminFileUtils.canonicalizeName(rootDir);	// convert \ to /
	  if (rootDir.length() > 1 && rootDir.charAt(1) == ':') {
	    rootDir = Character.toLowerCase(rootDir.charAt(0)) + rootDir.substring(1);
	  }
	}
    // A changed root invalidates everything read from the old root. The parameters, file list,
    // timestamps and document cache are discarded, and lastCheck and reloadOk are reset so the
    // next call reloads and isOk() is false until it has.
    if (this.rootDir == null || !this.rootDir.equals(rootDir))
    {
      this.rootDir = rootDir;
      localCbInfoXmlTimestamp = 0;
      localCbInfoXmlFile = null;
      cbInfoParam = null;
      if(docCache != null) {
        try {
          // Failures while clearing the old cache are ignored; the cache is dropped either way.
          docCache.clearCache();
        } catch (Exception e) {}
      }
      docCache = null;
      cbInfoXmlFilenames = null;
      lastCheck = 0;
      reloadOk = false;
    }
  }

  /**
   * Get the rootDir used.
   *
   * @return the rootDir.
   */
  public String getRootDir()
  {
    return rootDir;
  }

  /**
   * Set the CBInfo configuration XML files.
   *
   * @param cbInfoXml - comma separated list of XML files to load
   */
  public synchronized void setCBInfoXml(String cbInfoXml)
  {
    // Null-safe comparison, so setting the same list again changes nothing; a real change zeroes
    // the timestamp so the next reload check sees the local files as newer and reloads parameters.
    if (!equal(cbInfoXml, cbInfoXmlFilenames))
    {
      localCbInfoXmlTimestamp = 0;

      // for the next call to initCBInfoParam to take effect
      cbInfoXmlFilenames = cbInfoXml;
    }
  }

  /**
   * Get the CBInfo XML configuration files that are used to initialize this instance of GlobalRessources.
   *
   * @return -
   */
  public String getCBInfoXml()
  {
    return cbInfoXmlFilenames;
  }

  /**
   * Turns off module file operations and makes sure logging is not suppressed; initFunctionManager
   * later reads the mode flag.
   */
  public synchronized void setSpatialServerManagerMode() {
      spatialServerManagerMode = true;
      doModuleFileOperations = false;
      setSuppressLogging(false);
  }

  private synchronized void setDeployModulesFileOperations(boolean doFileOperations) {
    doModuleFileOperations = doFileOperations;
  }

  /**
   * Set if modules should be deployed when reloading the configuration files.
   */
  public synchronized void setDeployModules(boolean deployModules) {
    // Takes effect on the next full basicInit; modules already deployed are not affected.
    this.deployModules = deployModules;
  }

  /**
   * Keeps the local flag and the logging framework's global switch in step.
   */
  private void setSuppressLogging(boolean suppressLogging) {
    this.suppressLogging = suppressLogging;
    JdafLogger.suppressLogging(suppressLogging);
  }

  public boolean isSuppressLogging() {
    return suppressLogging;
  }

  /**
   * Unconditionally force reload of all config files.
   *
   * @throws Exception --
   */
  public synchronized void forceReload()
                         throws Exception
  {
    // The flag is reset in finally, so a failing forced reload does not leave it set; a failure
    // still sets reloadOk to false, which keeps doCheck open.
    try
    {
      forceReload = true;
      reloadIfNeeded();
    }
    finally
    {
      forceReload = false;
    }
  }

  /**
   * Reload the configuration files if needed.
   *
   * @throws Exception --
   */
  public synchronized void reloadIfNeeded()
                           throws Exception
  {
    // Throttled: within CHECKINTERVAL of the last check nothing happens, unless forced or the last
    // reload failed.
    if (!doCheck())
    {
      return;
    }

    // Stays false unless the method reaches its end; the catch block stores it into reloadOk.
    boolean ok = false;
    try
    {
      boolean reload = false;
      // Cleared so showInitMsg prints its banner once in this pass.
      initMsgShown = false;
      long startTime = System.currentTimeMillis();
      boolean cbinfoXmlIsModified = false;

      // Parameterfile (cbkort.ini or spatialmap.ini)
      if (cbInfoParam == null)
      {
        // First load: parameters do not exist yet, so everything counts as changed.
        loadTimes = null; // force reload of times

        // In expressInit mode the ini file is not read; only the defaults created in
        // initCBInfoParam are used.
        if (!expressInit)
          readIniFile();

        initCBInfoParam();
        cbinfoXmlIsModified = true;
        reload = true;
      }
      else
      {
        // Parameterfile changed.
        if (forceReload || cbkortIniFile == null || (cbkortIniFile != null && cbkortIniFile.lastModified() > cbkortIniTimestamp) )
        {
          loadTimes = null; // force reload of times
          readIniFile();
        }

        // CBInfo XML configuration files.
        if (forceReload || localCbInfoXmlFile == null || (localCbInfoXmlFile != null && getYoungestLastModified(localCbInfoXmlFile) > localCbInfoXmlTimestamp))
        {
          showInitMsg();
          reload = true;
          loadTimes = null; // force reload of times

          initCBInfoParam();
          // Counts as a configuration change only when a cache exists; this forces the full
          // rebuild branch below.
          if (docCache != null)
          {
            cbinfoXmlIsModified = true;	// Files have changed.
          }
        }

        // After a failed reload every check does full work, even without file changes.
        if (!reloadOk)
        {
          reload = true;
        }
      }

      // If not needed do some extra file checks
      boolean checkVitalFiles = false;
      // Cheap path only when all main objects exist, no local XML file changed, the last reload
      // succeeded and it finished within reloadIntervalInMillis; e.g. with 600000 ms and a reload
      // 700 s ago, a full rebuild runs instead.
      if(docCache != null && moduleManager != null && datasourceManager!=null && !cbinfoXmlIsModified && reloadOk && (System.currentTimeMillis() - modifiedTime) <= reloadIntervalInMillis)
      {
          checkVitalFiles = true;
      } else {
          // Full reinitialization needed.
          if(docCache != null) {
              reload = true;
              // Clearing the cache empties it, which is the condition under which basicInit
              // rebuilds every manager.
              docCache.clearCache();
          }
          basicInit();
          reload = true;
      }

      // Locks the cache so the checks and any rebuild do not interleave with other users of the
      // same cache; basicInit takes the same lock.
      synchronized (docCache)
      {
        // Common checks
        if(checkVitalFiles) {
          // Check modules.xml
          String configFile = FileNames.getAbsModulesFilename(cbInfoParam);
          // A modules file newer than the loaded version, changed on disk, or a failed last reload
          // forces the rebuild.
          reload = moduleManager.needsReload(docCache.getDocumentVersion(configFile)) || docCache.isModifiedDeletedNew(configFile) || !reloadOk;

          // Check datasources.xml
          if (!reload)
          {
            configFile = FileNames.getAbsDatasourcesFilename(cbInfoParam);
            reload = datasourceManager.needsReload(docCache.getDocumentVersion(configFile)) || docCache.isModifiedDeletedNew(configFile);
          }

          // Check functions
          if (!reload)
          {
              configFile = cbInfoParam.getLocalStringValue("cbinfo.functions");
              reload = docCache.isModifiedDeletedNew(configFile);
          }

          if(reload) {
              docCache.clearCache();
              basicInit();
          }
        }

        // Check pages.xml
        String configFile = FileNames.getAbsPagesFilename(cbInfoParam);
        // Pages are checked on both paths; pageMapperTimestamp holds the cache version the current
        // mapper was built from, so a changed version rebuilds it.
        if (docCache.isModifiedDeletedNew(configFile) || pageMapperTimestamp != docCache.getDocumentVersion(configFile) || !reloadOk)
        {
          initPageMapper();
        }

        if (!expressInit)
        {
          // Check observers
          configFile = AdminFileUtils.canonicalizeName(cbInfoParam.getLocalStringValue("cbinfo.observers"));
          // Rebuilt when missing, when its version differs from the cached observers file, when
          // the file changed, or after a failed reload.
          if (observerManager == null || observerManager.getVersion() != docCache.getDocumentVersion(configFile) || docCache.isModifiedDeletedNew(configFile) || !reloadOk)
          {
            initObserverManager();
          }
        }

        if (!expressInit)
        {
          // Check Service config
          configFile = cbInfoParam.getLocalStringValue("cbinfo.services");
          // An existing service manager refreshes itself; a missing one, or any state after a
          // failed reload, gets a new manager.
          if (serviceManager != null && reloadOk)
          {
            serviceManager.loadIfDirty();
          }
          else
          {
            initServiceManager();
          }
        }

        // Updated inside the lock only when all checks succeeded, so a failed pass leaves the old
        // time and doCheck stays open through reloadOk.
        lastCheck = System.currentTimeMillis();
      }

      if (reload)
      {
        // Caches are skipped in expressInit mode; the statistic and mapfile reset below run in
        // both modes.
        if (!expressInit)
        {
          initLegendCache();
          initTransformationCache();
          if (wmsCache == null)
          {
            initWmsCache();
          }
          else
          {
            try
            {
              // An existing WMS cache loses only its transient entries and is reconfigured from
              // the current parameters; any error disables the cache through a global parameter
              // instead of failing the reload.
              wmsCache.clear( BinaryCache.ClearType.clearTransient );
              setWmsCacheParameters();
            }
            catch (Exception e)
            {
              logger.warn("WMS cache disabled because of an error.", e);
              CBInfoParam.setStringValue("cbinfo.wms.cache.enable", "false");
            }
          }
        } // if (!expressInit) ...

        // Duration in seconds, e.g. 2500 ms gives 2.5, added to the reload statistic.
        updateStat(STAT_RELOAD, (System.currentTimeMillis() - startTime) / 1000.0);

        // Done on every reload that did work, so mapfiles are generated again against the new
        // configuration.
        DOM2Mapfile2.clearMapfileGenerated();

        modifiedTime = System.currentTimeMillis();
      }
    }
    catch (Throwable e)
    {
      // Any throwable marks the reload as failed before propagating, so the next doCheck passes at
      // once.
      reloadOk = ok;
      throw e;
    }

    ok = true;
    reloadOk = ok;
  }

  private final static String 	GROUP1		= "group1";
  private final static String 	GROUP2		= "group2";
  private final static String 	NAME		= "name";
  private final static String 	ELAPSED		= "elapsed";

  // Groups
  private final static String 	OBSERVERS			= "observers";
  private final static String 	FUNCTIONS			= "functions";
  private final static String 	LANGUAGE			= "language";
  private final static String 	MODULES				= "modules";

  // Initialization phases
  private final static String 	INITIALIZE			= "initialize";

  // Loads
  private final static String 	LOAD				= "load";
  private final static String 	STANDARD			= "standard";
  private final static String 	CUSTOM				= "custom";

  // Names
  private final static String 	GLOBAL				= "global";
  private final static String 	PAGES				= "pages";
  private final static String 	DEPLOY_MODULES		= "deploy modules";
  private final static String 	DATASOURCES			= "datasources";
  private final static String 	PARAMETERS			= "parameters";


  /**
   * The list is created on first use after each parameter reload; each call appends one row, so
   * repeated steps give several rows with the same names.
   */
  public void addLoadTime(String group1, String group2, String name, double timeInSec)
  {
	if (loadTimes == null)
	{
	  loadTimes = createLoadTimesRowList();
	}

	Row r = loadTimes.createRow();
	r.column(GROUP1).set(group1);
	r.column(GROUP2).set(group2);
	r.column(NAME).set(name);
	r.column(ELAPSED).set(timeInSec);
  }

  public RowList getLoadTimes()
  {
	// Sorts the shared list in place by group1, group2 and name and returns that same list, not a
	// copy.
	Sort sort = new Sort();
	sort.addColumnAsc(GROUP1);
	sort.addColumnAsc(GROUP2);
	sort.addColumnAsc(NAME);
	sort.execute(loadTimes);
	return loadTimes;
  }

  /**
   * Get number of times and total time grouped by group1 and group2.
   *
   * @return PCollection
   */
  public PCollection getGroupLoadTimes()
  {
	// The actions are built as a chain, each taking the previous one, and only the last is
	// executed on loadTimes: sort, group by group1, then by group2, then statistics over elapsed.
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

	return stat.execute(loadTimes);
  }

  public String getTormeRiaVersion()
  {
    return tormeRiaVersion;
  }

  public String getTormeRiaBuilddate()
  {
    return tormeRiaBuilddate;
  }

  public String getSpatialMapVersion()
  {
    return baseVersion;
  }


  public String getSpatialMapDate()
  {
    return baseVersionDate;
  }


  /*
   * Inner classes
   */

  public static class Timer
  {
    /**
     * nanoTime is used because it is monotonic, so changes to the wall clock do not distort
     * elapsed times.
     */
    private long	starttime	= System.nanoTime();

    public double elapsedInSeconds()
    {
      // Nanoseconds divided by 1E9, e.g. 1,500,000,000 ns gives 1.5 seconds.
      return (System.nanoTime() - starttime) / 1E9;
    }

    public long elapsedInMillis()
    {
      // Integer division truncates, e.g. 1,999,999 ns gives 1 ms.
      return (System.nanoTime() - starttime) / 1000000L;
    }
  }

  /**
   * Get a reference to the LanguageBundle Object.
   *
   * @return the LanguageBundle Object.
   */
  public LanguageBundle getLanguageBundle()
  {
    // Replaced on each full initialization; in expressInit mode it is an empty bundle.
    return languageBundle;
  }

  public void updateStat(String name, double value)
  {
    // Adds value to the named total and increments its count.
    stats.update(name, value);
  }

  /**
   * Used to add to the elapsed-time column without incrementing the count-column.
   *
   * @param name
   * @param value
   */
  public void updateStatNoCountIncreement(String name, double value)
  {
	  // Adds to total and min/max tracking only, so averages computed later divide by calls made
	  // through updateStat alone.
	  stats.updateNoCountIncreement(name, value);
	}

  public long getStatCount(String name)
  {
    // Unknown names give 0 instead of failing; the other stat getters do the same.
    return stats.getCount(name);
  }

  public double getStatTotal(String name)
  {
    return stats.getTotal(name);
  }

  public double getStatAvg(String name)
  {
    return stats.getAvg(name);
  }

  public double getStatMin(String name)
  {
    return stats.getMin(name);
  }

  public double getStatMax(String name)
  {
    return stats.getMax(name);
  }

  /**
   * Exception and WMS statistics are separate Stats objects; each setter replaces the whole
   * object, so values kept in the old one are no longer reachable here.
   */
  public Stats getCBInfoExceptionStat()
  {
    return cbinfoExceptionStat;
  }

  public void setCBInfoExceptionStat(Stats cbinfoExceptionStat)
  {
    this.cbinfoExceptionStat = cbinfoExceptionStat;
  }

  public Stats getWmsExceptionStat()
  {
    return wmsExceptionStat;
  }

  public void setWmsExceptionStat(Stats wmsExceptionStat)
  {
    this.wmsExceptionStat = wmsExceptionStat;
  }

  public Stats getWmsLayersStat()
  {
    return wmsLayersStat;
  }

  public void setWmsLayersStat(Stats wmsLayersStat)
  {
    this.wmsLayersStat = wmsLayersStat;
  }

  public Stats getWmsLayerTiledStat()
  {
    return wmsLayerTiledStat;
  }

  public void setLayerTiledStat(Stats wmsLayerTiledStat)
  {
    this.wmsLayerTiledStat = wmsLayerTiledStat;
  }

  public Stats getWmsLayerNonTiledStat()
  {
    return wmsLayerNonTiledStat;
  }

  public void setLayerNonTiledStat(Stats wmsLayerNonTiledStat)
  {
    this.wmsLayerNonTiledStat = wmsLayerNonTiledStat;
  }

  public long getCreateTimeInMillis()
  {
    return createTime;
  }

  public long getLastModifiedTimeInMillis()
  {
    return modifiedTime;
  }

  public long getLastModuleDeploy() {
      return lastModuleDeploy;
  }

  public LogList getXmlLogList()
  {
    return xmlLogList;
  }

  public void setCheckInterval(int i)
  {
      // Takes milliseconds; the value stays until resetCheckInterval restores the default.
      CHECKINTERVAL_IN_MILLIS = i;
  }

  public void resetCheckInterval()
  {
      CHECKINTERVAL_IN_MILLIS = INTERVAL;
  }

  /**
   * @return true if GlobalRessources is called by Express.
   */
  public boolean isExpressInit()
  {
    return expressInit;
  }

  /**
   * Set if GlobalRessources is called by Express. This means that it is not necessary to show certain initial
   * messages.
   *
   * @param expressInit - true if called by Express
   */
  public void setExpressInit(boolean expressInit)
  {
    this.expressInit = expressInit;
  }

  /**
   * @return true if the last attempt to reload succeded (is set to true at the end on a reload). Default is false.
   */
  public boolean isOk()
  {
    // False from creation until the first successful reload and again after any failed one.
    return reloadOk;
  }

  /**
   * Get WMS cache.
   *
   * @return BinaryCache for WMS
   * @throws Exception e
   */
  public BinaryCache getWmsCache()
                           throws Exception
  {
    if (wmsCache == null)
    {
      // A failed initWmsCache disables the cache by parameter and leaves the field null, so this
      // can return null.
      initWmsCache();
    }
    return wmsCache;
  }

  /**
   * Get Legend cache.
   *
   * @return BinaryCache for legends
   * @throws Exception e
   */
  public BinaryCache getLegendCache()
                           throws Exception
  {
    if (legendCache == null)
    {
      // A failed initLegendCache also leaves the field null, so callers can receive null here.
      initLegendCache();
    }
    return legendCache;
  }

  /**
   * Get the Transformation cache
   *
   * @return TransformationCache
   * @throws Exception e
   */
  public TransformationCache getTransformationCache()
      throws Exception
  {
    if (transformationCache == null)
    {
      // The field is initialized at construction and replaced on each reload, so this branch runs
      // only if it was set to null.
      initTransformationCache();
    }
    return transformationCache;
  }


  /**
   * Class for managing statistics. A statistic consist of
   *
   * <ul>
   * <li>total</li>
   * <li>count</li>
   * <li>avg</li>
   * </ul>
   * <p>
   * for an element. A statistic is identified by a name.
   */
  public class Stats
  {
    /**
     * Keys are always lower-cased names; each public method is synchronized on this Stats object,
     * and each Stat synchronizes its own updates.
     */
    private Hashtable<String, Stat> hash = new Hashtable<String, Stat>();

    /**
     * Update a statistic.
     *
     * @param name - name of statistic
     * @param value -
     */
    public synchronized void update(String name, double value)
    {
      // Lower-casing makes "STAT.PDF" and "stat.pdf" the same statistic.
      name = name.toLowerCase();
      Stat s = hash.get(name);

      // Statistics are created on first update, so no names need to be registered in advance.
      if (s == null)
      {
        s = new Stat();
        hash.put(name, s);
      }
      s.update(value);
    }

    public synchronized void updateNoCountIncreement(String name, double value)
    {
      name = name.toLowerCase();
      // Same lookup and create-on-first-use as update, but the count is left unchanged.
      Stat s = hash.get(name);

      if (s == null)
      {
        s = new Stat();
        hash.put(name, s);
      }
      s.updateNoCountIncreement(value);
    }

    /**
     * Get the count for a named statistic.
     *
     * @param name -
     * @return the stats value
     */
    public synchronized long getCount(String name)
    {
      name = name.toLowerCase();
      Stat s = hash.get(name);

      if (s != null)
      {
        return s.getCount();
      }
      return 0;
    }

    /**
     * Get the total value for a named statistic.
     *
     * @param name -
     * @return the stats value
     */
    public synchronized double getTotal(String name)
    {
      name = name.toLowerCase();
      Stat s = hash.get(name);

      if (s != null)
      {
        return s.getTotal();
      }
      return 0;
    }

    /**
     * Get the average value for a named statistic.
     *
     * @param name -
     * @return the stats value
     */
    public synchronized double getAvg(String name)
    {
      name = name.toLowerCase();
      Stat s = hash.get(name);

      if (s != null)
      {
        return s.getAvg();
      }
      return 0;
    }

    /**
     * Get the min value for a named statistic. Please note: If the count is 0, the min value is undefined!
     *
     * @param name -
     * @return the stats value
     */
    public synchronized double getMin(String name)
    {
      name = name.toLowerCase();
      Stat s = hash.get(name);

      if (s != null)
      {
        return s.getMin();
      }
      return 0;
    }

    /**
     * Get the max value for a named statistic. Please note: If the count is 0, the max value is undefined!
     *
     * @param name -
     * @return the stats value
     */
    public synchronized double getMax(String name)
    {
      name = name.toLowerCase();
      Stat s = hash.get(name);

      if (s != null)
      {
        return s.getMax();
      }
      return 0;
    }

    /**
     * Get a list of the names of the stats.
     *
     * @return a string array of the names.
     */
    public synchronized String[] getNames()
    {
      // Returns an empty array rather than null when no statistic exists yet.
      if (hash == null || hash.keySet() == null || hash.size() <= 0)
      {
        return new String[0];
      }

      // The zero-length array only supplies the element type; toArray allocates one of the right
      // size.
      String[] array = new String[0];
      return hash.keySet().toArray(array);
    }

    /**
     * Get a sorted list of the names of the stats.
     *
     * @return a string array of the names.
     */
    public synchronized String[] getNamesSorted()
    {
      String[] n = getNames();
      // Sorted alphabetically; lower-cased keys make the order case-consistent.
      if (n != null && n.length > 1)
      {
        Arrays.sort(n);
      }
      return n;
    }

    /**
     * Clear the internal hash.
     */
    public synchronized void clear()
    {
      hash.clear();
    }
  }

  /**
   * Define a single Stats.
   */
  private class Stat
  {
    private double	total	= 0;
    private long	count	= 0;
    private double	min		= 0;
    private double	max		= 0;

    public synchronized void update(double value)
    {
      // Recording before incrementing lets the first value set min and max while count is still 0;
      // e.g. updates 3 then 5 give total 8, count 2, min 3, max 5, average 4.
      updateNoCountIncreement(value);
      count++;
    }

    public synchronized void updateNoCountIncreement(double value)
    {
      total += value;

      // While count is 0 each value overwrites min and max, so values added only through
      // updateNoCountIncreement never build a real range; e.g. 7 then 2 give min and max 2 and
      // total 9.
      if (count == 0)
      {
        min = value;
        max = value;
      }
      else
      {
        if (value < min)
        {
          min = value;
        }

        if (value > max)
        {
          max = value;
        }
      }
    }

    public long getCount()
    {
      return count;
    }

    public double getTotal()
    {
      return total;
    }

    public double getAvg()
    {
      // Returns 0 instead of the NaN or infinity that double division by a zero count would give.
      if (count == 0)
      {
        return 0;
      }
      return total / count;
    }

    public double getMin()
    {
      return min;
    }

    public double getMax()
    {
      return max;
    }
  }

  /**
   * Get a list of the currently running HTTP requests.
   *
   * @return ActivityList - the list
   */
  public ActivityList getRunningHttpRequests()
  {
    return runningHttpRequests;
  }

  /**
   * Get the server log.
   *
   * @return Log2File - the log
   */
  public Log2File getServerLog()
                        throws Exception
  {
	// Delegates to the server log's static accessor; nothing is cached here.
	return ServerLog.getServerLog();
  }

  public boolean getDoFileOperations() {
      return this.doModuleFileOperations;
  }

  /**
   * Empties the skins and modules directories once per loaded class, then deploys modules through
   * the module manager and records the duration.
   */
  public void deployModules(boolean populate) throws Exception {
	  Timer timer = new Timer();
      if( !dirsCleared ) {
          // Clearing happens only when module file operations are allowed and population is not
          // disabled; in both cases dirsCleared becomes true, so no later call retries.
          if(doModuleFileOperations && !cbInfoParam.getLocalBooleanValue("dev.cbinfo.populatemodules.disable")){
              deleteSkins();
              if(cbInfoParam.getLocalBooleanValue("cbinfo.modules.clearonstartup.enable")) {
                  deleteModules();
              }
          } else {
              logger.warn("Not clearing /skins, since module population has been disabled ('dev.cbinfo.populatemodules.disable' is true)");
              logger.warn("Not clearing /modules, since module population has been disabled ('dev.cbinfo.populatemodules.disable' is true)");
          }
          dirsCleared = true;
      }

	  // Needs the module manager, cache, parameters and language bundle; basicInit calls this
	  // after loading modules and standard texts but before custom texts.
	  moduleManager.deployModules(docCache, cbInfoParam, languageBundle, populate);

	  addLoadTime(INITIALIZE, DEPLOY_MODULES, "", timer.elapsedInSeconds());
	  showElapsed(timer, "Deploying modules");
      lastModuleDeploy = System.currentTimeMillis();
  }

  /*
   * Private methods
   */
  private long roundToMegabyte(long bytes)
  {
	// Rounds up to whole megabytes, e.g. 1,048,577 bytes gives 2 and 1,048,576 gives 1.
	int MEGABYTE = 1024 * 1024;
    return (bytes + MEGABYTE - 1) / MEGABYTE;
  }

  private void showInitMsg()
  {
    // The log path is reset on every call, so a changed root directory takes effect at the next
    // initialization.
    if (getRootDir() != null)
    {
      JdafLogger.setLogfilePathAndPrefix(getRootDir() + SPATIALMAP_STDOUT_LOG_PREFIX);
    }

    if (!initMsgShown)
    {
      printlnForce("------------------------------------------------------");
      printlnForce("Initializing " + new Date());
      printlnForce("------------------------------------------------------");
      initMsgShown = true;
    }
  }

  /**
   * Check that we are running on the appropriate Java VM. Throws a fatal and fails startup if there is a bad mismatch.
   *
   * @throws CbinfoInvalidJavaVendorException
   * @throws Exception
   */
  private void checkJavaVendor()
    throws CbinfoInvalidJavaVendorException, Exception
  {
    // The VM vendor is compared without case against two accepted vendor names; a mismatch is
    // fatal unless cbinfo.java.vendor.ignore is true.
    String vendor = System.getProperty("java.vm.vendor");

    if (!vendor.equalsIgnoreCase(CBInfoConst.java_target_vendor1) && !vendor.equalsIgnoreCase(CBInfoConst.java_target_vendor2))
    {
      String msg = "Incorrect java vendor: '" + vendor + "', vendor '" + CBInfoConst.java_target_vendor1 + "' or '" + CBInfoConst.java_target_vendor2 + "' required!";
      if (!StringUtil.isTrue(getCBInfoParam().getLocalStringValue("cbinfo.java.vendor.ignore")))
      {
        logger.fatal(msg);
        // Kept in startUpException so that basicInit rethrows it on every later full
        // initialization.
        startUpException = new CbinfoInvalidJavaVendorException(msg);
        throw startUpException;
      }
      logger.warn(msg + ", continuing anyway");
    }
  }

  private long getYoungestLastModified(File[] f)
  {
    // Returns the largest modification time and skips null entries; a missing file reports 0, so
    // e.g. times 1000, null and 0 give 1000.
    long last = 0;

    for (int i = 0; i < f.length; i++)
    {
      if (f[i] != null && f[i].lastModified() > last)
      {
        last = f[i].lastModified();
      }
    }

    return last;
  }

  private File[] getFiles(String filelist)
  {
    if (filelist == null)
    {
      return null;
    }

    // Each comma-separated name is trimmed and resolved to an absolute config file name, e.g.
    // "a.xml, b.xml" gives two files.
    String[] fn = filelist.split(",");

    if (fn == null)
    {
      return null;
    }

    File[] f = new File[fn.length];
    for (int i = 0; i < fn.length; i++)
    {
      if(fn[i] != null){
        String name = FileNames.getAbsConfigFilename(cbInfoParam, fn[i].trim());
        f[i] = new File(name);
      }
    }

    return f;
  }

  private void loadAllFiles(File[] f)
                             throws Exception
  {
    // Files are loaded in list order; a missing file stops loading with an exception naming its
    // path, and files already loaded stay loaded.
    for (int i = 0; (f != null) && i < f.length; i++)
    {
      if(f[i]!=null) {
         if (!f[i].exists())
         {
           throw new Exception("CBinfo parameter file '" + f[i].getAbsolutePath() + "' is missing");
         }
        cbInfoParam.loadLocalConfiguration(f[i].getAbsolutePath());
      }
    }
  }

  private boolean basicInit()
                     throws Exception
  {
	// A nested call returns false without doing anything; callers ignore the result.
	if (isInitializing)
	{
	  return false;
	}

    if (getRootDir() != null)
    {
      JdafLogger.setLogfilePathAndPrefix(getRootDir() + SPATIALMAP_STDOUT_LOG_PREFIX);
    }

	try
	{
	  isInitializing = true;
	  showInitMsg();

	  // Reads the ini file and parameters when they are missing, so the cache and managers below
	  // have parameters to use.
	  getCBInfoParam(); // make sure cbinfoParam is initialized

	  // The dummy session state belongs to the old configuration and is removed so a fresh one is
	  // made on demand.
	  if (dummyJDAFSessionState != null) {
	    dummyJDAFSessionState.remove();
	    dummyJDAFSessionState = null;
      }

	  if (docCache == null)
	  {
        // Creates the cache and sets its parameter guard and watchers, but no text replacer yet.
        initDocumentCache_step1();
	  }

	  synchronized (docCache)
	  {
      	// Managers are rebuilt only when the cache is empty; the lazily built ones are nulled
      	// first so their getters recreate them against the new configuration.
      	if (docCache.isEmpty())
		{
          profileManager = null;
          pageMapper = null;
          presentationManager = null;
          processManagers = null;
          observerManager = null;
          serviceManager = null;
          userProfileManager = null;
          functionManager = null;
          epsgFile = null;

          // Modules and standard texts come first because the second cache stage wraps them into
          // the text replacer.
          initModuleManager();
          initLanguage_standard();

          if(!expressInit)
          {
            initDocumentCache_step2();
            initVersion();
            // Deploys only when allowed by the flag, the objects exist and autodeploy is enabled;
            // disabled population still deploys, with populate false.
            if (deployModules && moduleManager != null && docCache != null && cbInfoParam.getLocalBooleanValue("cbinfo.modules.autodeploy")) {
          	  boolean populate = doModuleFileOperations;
          	  if( cbInfoParam.getLocalBooleanValue("dev.cbinfo.populatemodules.disable") ) {
          		  logger.warn("Module population has been disabled ('dev.cbinfo.populatemodules.disable' is true)");
          		  populate = false;
            	}
          	  deployModules(populate);
            }
       	    // Custom texts load after deployment and before functions, datasources and the third
       	    // cache stage, which adds datasource replacement.
       	    initLanguage_custom();
            initFunctionManager();
            initDatasourceManager();
            initUserDataManager();
            initDocumentCache_step3();

            // Nothing in this class resets startUpException, so once a startup check fails, every
            // later full initialization fails here.
            if (startUpException != null)
            {
              throw startUpException;
            }
          }
        }
  	  }
	}
    catch(Exception e){
      // The wrapped exception carries the message and original stack trace but not the original
      // exception as cause.
      String s = "Error in basicInit. " + e;
      println(s);
      Exception e2 = new Exception(s);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
    finally
	{
	  // Cleared in finally so a failure does not block all later initializations.
	  isInitializing = false;
	}

	return true;
  }

  private void deleteSkins()
  {
    String skindir;

    // The skins directory sits directly below the configured wwwroot directory.
    skindir = cbInfoParam.getLocalStringValue("cbinfo.wwwroot.dir") + "/skins";
    logger.info("Clearing '" + skindir + "'");
    File dir = new File(skindir);
    File[] files = dir.listFiles();
    // nothing to clear if the skins directory does not exist
    if (files == null) {
        return;
    }
    // Subdirectories are emptied before deletion because deleting a non-empty directory fails;
    // delete results are not checked.
    for( File f : files ){
    	 if (f.isDirectory()){
    		 clearDirectory(f);
    		 f.delete();
    	 } else {
    		 f.delete();
    	 }
    }
  }

  private void deleteModules()
  {
    String wwwrootdir;

    wwwrootdir = cbInfoParam.getLocalStringValue("cbinfo.wwwroot.dir");
    logger.info("Clearing '" + wwwrootdir + "/modules" + "'");
    // Both module directories below wwwroot are emptied but kept.
    clearDirectory(wwwrootdir + "/modules");
    logger.info("Clearing '" + wwwrootdir + "/jsp/modules" + "'");
    clearDirectory(wwwrootdir + "/jsp/modules");
  }

  private static void clearDirectory( String dir ) {
	  clearDirectory( new File(dir) );
  }

  /**
   * Recursively deletes everything inside dir but keeps dir itself; a path that is not a directory
   * is left alone.
   */
  private static void clearDirectory( File dir) {
	  if( dir.isDirectory() ){
		  for( File f : dir.listFiles() ){
		      if( f.isDirectory() ){
		    	 clearDirectory(f);
		      }
		      f.delete();
		  }
	  }
  }

  private void initCBInfoParam()
                        throws Exception
  {
	Timer timer = new Timer();

    // An existing parameter object is cleared and reinitialized rather than replaced, so code
    // holding a reference to it sees the new values.
    if (cbInfoParam == null)
    {
      cbInfoParam = new CBInfoParam();
    }
    else {
      cbInfoParam.clear();
      cbInfoParam.init();
    }
    // Set before anything else so the static CBInfoParam getters used below read this object.
    CBInfoParam.setInstance(cbInfoParam);

    // In expressInit mode only the defaults exist after this point; no files are loaded.
    if (expressInit)
    {
      return;
    }

    // Set cbinfo.home Best effort!
    String cbinfohome = getRootDir();
    cbInfoParam.setLocalStringValue("cbinfo.home", cbinfohome);
    logger.info("Setting cbinfo.home to '" + cbinfohome + "'");

    // Site dir refers to the contents of servers/SITENAME/
    String sitedir = AdminFileUtils.getParent(AdminFileUtils.getParent(cbinfohome));
    cbInfoParam.setLocalStringValue("cbinfo.site.dir", sitedir);


    if (rootDir != null)
    {
      logger.info("Setting rootdir to '" + rootDir + "'");
      cbInfoParam.setLocalStringValue("cbinfo.wwwroot.dir", rootDir);
    }
    else
    {
      logger.fatal("Root.dir (wwwroot) not set.");
    }

    // work with hosting environment
    setParamsFromEnvironment();

    // Local configuration files
    String localConfigFiles = null;
    // An explicit list wins; otherwise cbinfo.servlet.config is used, then cbinfo.handler.config.
    if (cbInfoXmlFilenames != null)
    {
      localConfigFiles = cbInfoXmlFilenames;
    }
    else
    {
      localConfigFiles = cbInfoParam.getLocalStringValue("cbinfo.servlet.config");

      if (localConfigFiles == null)
      {
        localConfigFiles = cbInfoParam.getLocalStringValue("cbinfo.handler.config");
      }
    }

    try
    {
	  localCbInfoXmlFile = getFiles(localConfigFiles);

	  println("Loading local parameters from '" + localConfigFiles + "'");
      localCbInfoXmlTimestamp = getYoungestLastModified(localCbInfoXmlFile);
      loadAllFiles(localCbInfoXmlFile);
	  cbInfoParam.setLocalStringValue("cbinfo.servlet.config", localConfigFiles); // for CBMap
	  cbInfoParam.setLocalStringValue("cbinfo.handler.config", localConfigFiles); // for Express
    }
    catch (Exception e)
    {
      String s = e.getMessage();
      logger.fatal(s);

      // Resetting lastCheck and forgetting the ini file makes the next reload check reread
      // everything.
      lastCheck = 0;
      cbkortIniFile = null;
      Exception e2 = new Exception(s);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }

    // title is always overwritten
    cbInfoParam.setLocalStringValue("jdaf.appl.name", CBInfoConst.title);

    if (xmlLogList == null)
    {
      // Log list of XML files in the log directory; the last argument is passed to LogList
      // unchanged.
      xmlLogList = new LogList(cbInfoParam.getLocalStringValue("cbinfo.log.dir"), "xmllog", ".xml", 10);
    }
    else
    {
      xmlLogList.setDir(cbInfoParam.getLocalStringValue("cbinfo.log.dir"));
    }

    // Seconds to milliseconds, e.g. "300" gives 300000; a missing or non-numeric value makes
    // parseLong throw and aborts initialization.
    reloadIntervalInMillis = Long.parseLong(cbInfoParam.getLocalStringValue("cbinfo.config.reloadfreq")) * 1000;
    PostfixExpression.shortCircuitEvaluationDefault(cbInfoParam.getLocalBooleanValue("cbinfo.expression.shortcircuitevaluation"));

	showElapsed(timer, "Loading cbinfo params");
	addLoadTime(INITIALIZE, PARAMETERS, GLOBAL, timer.elapsedInSeconds());

	// Only the first two characters are used as language, e.g. "en_US" gives "en" and stores '.'
	// as decimal and ',' as group separator; a value shorter than two characters makes substring
	// throw.
	Locale locale = new Locale (cbInfoParam.getLocalStringValue("cbinfo.locale").substring(0,2));
	DecimalFormatSymbols dfs = new DecimalFormatSymbols ( locale );
	cbInfoParam.setLocalStringValue("cbinfo.locale.decimal.character", dfs.getDecimalSeparator() + "");
	cbInfoParam.setLocalStringValue("cbinfo.locale.group.separator", dfs.getGroupingSeparator() + "");

	// Version logging, vendor check, directory creation and security file checks run before the
	// site URL and critical parameter checks.
	showVersionInfo();
	checkJavaVendor();
	if( !SystemUtils.mapserverFilesAvailable() ) {
	  logger.error("One or more MapServer files are missing");
	}
	createDirectoriesIfMissing();
	checkSettings();
	// Applies the site host, for example one taken from TORMERIA_SITE_NAME, to derive the
	// service and URL parameters.
	String siteName = CBInfoParam.getStringValue("cbinfo.site.host");
	if (siteName != null) {
	  setSiteUrl(siteName);
	}
	// Runs after setSiteUrl so values derived there are in place; a missing critical parameter
	// aborts startup.
	checkCriticalParameters();

	if( CBInfoParam.getBooleanValue("dev.cbinfo.logging.stdout") ){
	  logger.notice("SpatialMap stdout also redirected to catalina stdout");
	}
  }

  /**
   * Parameters checked by checkCriticalParameters; each must have a value for startup to continue.
   */
  private static final String[] criticalParameters = {
	"cbinfo.mapserver.epsg",
	"cbinfo.locale"
  };

  private void checkCriticalParameters()
	throws CbinfoConfigurationException
  {
	logger.info("Checking parameter definitions");
	for (String param : criticalParameters) {
	  // The first undefined parameter stops the loop; it is stored as startUpException and thrown.
	  if (CBInfoParam.getStringValue(param) == null) {
		String mesg = "Parameter '" + param + "' is not defined. "
		  + " This parameter must be defined in order to run SpatialMap";
		logger.critical(mesg);

		startUpException = new CbinfoConfigurationException(mesg);
		throw (CbinfoConfigurationException)startUpException;
	  }
	}
  }

  /**
   * Logs JVM and environment details; the version fields read here are set later by initVersion,
   * so on the first load they are still null and skipped.
   */
  private void showVersionInfo() {
	logger.info( "JVM version: " + System.getProperty("java.runtime.version") );
	logger.info( "JVM vendor: " + System.getProperty("java.vm.vendor") );
	logger.info( "JVM architecture: " + System.getProperty("sun.arch.data.model") + " bit" );
	logger.info( "JVM memory size: " + roundToMegabyte( Runtime.getRuntime().maxMemory() )+" MB" );

	logger.info( "JAVA_HOME: " + System.getenv("JAVA_HOME") );
	logger.info( "JRE_HOME: " + System.getenv("JRE_HOME") );
	try {
		// A failure reading the parameter is ignored so version logging never stops startup.
		logger.info( "Tomcat version: " + (getCBInfoParam().getLocalStringValue("tomcat.version")) );
	} catch (Exception e1) {}
	if (getTormeRiaVersion() != null)
		logger.info("Spatial Suite version: " + getTormeRiaVersion() + " (" + getTormeRiaBuilddate() + ")");
	if (getSpatialMapVersion() != null)
		logger.info("SpatialMap version: " + getSpatialMapVersion() + " ("+ getSpatialMapDate() + ")");
	logger.info("SpatialMap jar version: 3.12.2 (2017-01-27)");
  }

  private void checkSettings()
  	throws CbinfoConfigurationException
  {
  	// The three checks only log errors and never throw, so configuration mistakes here do not stop
  	// startup.
  	checkTrustStore();
  	checkKeyStore();
  	checkMapserverCertBundle();
  }

  private void checkTrustStore()
  	throws CbinfoConfigurationException
  {
	String truststore = System.getProperty("javax.net.ssl.trustStore");
	if (truststore != null) {
	  // A missing password is logged, but the store path is still canonicalized and checked for
	  // existence.
	  if (System.getProperty("javax.net.ssl.trustStorePassword") == null) {
		String mesg = "Java property 'javax.net.ssl.trustStore' has been defined, but"
		  + " 'javax.net.ssl.trustStorePassword' has not.  Make sure that this property is defined.";
        logger.error(mesg);
      }
      truststore = FileNames.getCanonicalFilename(truststore);
      if (!new File(truststore).exists()) {
	    String mesg = "The truststore file '" + truststore + " defined by '" + "javax.net.ssl.trustStore" + "' does not exist.  Make sure that the path is correct.";
        logger.error(mesg);
      }
	}
  }

  private void checkKeyStore()
  	throws CbinfoConfigurationException
  {
	// Same checks as the truststore, but using cbinfo parameters instead of Java system
	// properties.
	String keystore = CBInfoParam.getInstance().getLocalStringValue("cbinfo.security.ssl.keystore");
	if (keystore != null) {
      if (CBInfoParam.getInstance().getLocalStringValue("cbinfo.security.ssl.keystorepassword") == null) {
		String mesg = "CbInfo parameter 'cbinfo.security.ssl.keystore' has been defined, but"
          + " 'cbinfo.security.ssl.keystorepassword' has not.  Make sure that this parameter is defined.";
        logger.error(mesg);
      }
      keystore = FileNames.getCanonicalFilename(keystore);
      if (!new File(keystore).exists()) {
        String mesg = "The keystore file '" + keystore + " defined by '" + "cbinfo.security.ssl.keystore" + "' does not exist.  Make sure that the path is correct.";
        logger.error(mesg);
      }
	}
  }

  private void checkMapserverCertBundle()
  {
	String ca_bundle = CBInfoParam.getInstance().getLocalStringValue("cbinfo.mapserver.curl_ca_bundle");
	// The bundle is checked only when configured; a missing file is logged and nothing else
	// happens.
	if (ca_bundle != null) {
      ca_bundle = FileNames.getCanonicalFilename(ca_bundle);
      if (!new File(ca_bundle).exists()) {
        String mesg = "The Mapserver curl CA bundle file '" + ca_bundle + " defined by '" + "cbinfo.mapserver.curl_ca_bundle" + "' does not exist.  Make sure that the path is correct.";
        logger.error(mesg);
      }
	}
  }

  private void createDirectoriesIfMissing()
  {
	// Temp, image and log directories are created when missing; failures are logged, not thrown.
	createIfMissing( cbInfoParam.getLocalStringValue("cbinfo.temp.dir") );
	createIfMissing( cbInfoParam.getLocalStringValue("cbinfo.imagepath.dir") );
	createIfMissing( cbInfoParam.getLocalStringValue("cbinfo.log.dir") );
  }

  /**
   * Creates a directory if missing.
   *
   * <ul>
   *	 <li> +1: if the directory was created
   *	 <li>  0: if no directory was created
   *	 <li> -1: when creation of the directory failed
   * </ul>
   *
   * @param dirpath -
   * @return 0, 1, -1
   */
  private int createIfMissing( String dirpath )
  {
	// The assertion only runs with assertions enabled; otherwise a null path goes to
	// AdminFileUtils.mkdirs.
	assert dirpath != null : "Null parameter not allowed";
    int res = AdminFileUtils.mkdirs(dirpath);
    if (res > 0)
      logger.notice("Created directory '" + dirpath + "' (was missing)");
    else if (res < 0)
      logger.error("Directory '" + dirpath + "' does not exist and could not be created.");
    return res;
  }

  private void initDocumentCache_step1()
    throws Exception
  {
	if (docCache == null) {
	  // The shared cache instance is obtained with the argument 2048; an existing cache is cleared
	  // instead.
	  docCache = DocumentCache.getInstance(2048);
    } else {
      docCache.clearCache();
	}
	docCache.setParam(cbInfoParam);
  	docCache.setTextGuard( new ParamGuard(cbInfoParam) );
	docCache.setIgnoreNodeEvaluator( new IgnoreConfigNodesEvaluator(cbInfoParam) );
	// Watchers read the current parameters, so they are added again in step 2 after the parameters
	// are complete.
	addFileWatchers();
  }

  private void initDocumentCache_step2()
    throws Exception
  {
	try {
	  // Create the doccache temp directory.
	  File f = new File(cbInfoParam.getLocalStringValue("cbinfo.temp.dir"));
	  if (!f.exists())
		f.mkdir();
	  f = f = new File(f.getAbsoluteFile() + "/doccache");
	  if (!f.exists())
		f.mkdir();
	  docCache.setTempDir(f.getAbsolutePath());

      docCache.setDeepCheckIntervalInSec(cbInfoParam.getLocalLongValue("cbinfo.config.deepcheckinterval"));
      docCache.setIgnoreFileChanges( CBInfoParam.getBooleanValue("cbinfo.config.ignorefilechanges") );
      // this stage sets the expression, module and language replacers
      TextReplacerInterface tr = new ExpressionReplacer(cbInfoParam, null);
      if (moduleManager != null)
        tr = new ModuleReplacer(moduleManager, cbInfoParam.getLocalStringValue("cbinfo.modules.dir"), tr);
      if (languageBundle != null)
		tr = new TextReplacer(languageBundle, tr);
      docCache.setTextReplacer(tr);
  	  // Guard and node evaluator are set again with the same parameters, and watchers are added
  	  // again.
  	  docCache.setTextGuard( new ParamGuard(cbInfoParam) );
  	  docCache.setIgnoreNodeEvaluator( new IgnoreConfigNodesEvaluator(cbInfoParam) );
  	  addFileWatchers();
	}

  catch (Exception e)
  {
    Exception e2 = new Exception("Can't initialise the document cache (level 2). " + e);
    e2.setStackTrace(e.getStackTrace());
    throw e2;
  }
 }

  private void addFileWatchers()
  {

    // All three watchers log to the same file; each is installed only when its regex parameter is
    // non-empty.
    String fileWatchLogfile = cbInfoParam.getLocalStringValue("cbinfo.filewatch.logfile");

    String fileWatch = cbInfoParam.getLocalStringValue("cbinfo.filewatch.filename.regex");
    if( fileWatch != null && !fileWatch.equals("") ){
        String[] regex = new String[] { fileWatch };
        FileWatcher fw = new FileWatcher( regex, fileWatchLogfile );
        docCache.setFileWatch(fw);
    }

    String textWatchBefore = cbInfoParam.getLocalStringValue("cbinfo.filewatch.textbefore.regex");
    if( textWatchBefore != null && !textWatchBefore.equals("") ){
        String[] regex = new String[] { textWatchBefore };
        TextWatcher tw = new TextWatcher( regex, fileWatchLogfile );
        docCache.setTextWatchBefore(tw);
    }

    String textWatchAfter = cbInfoParam.getLocalStringValue("cbinfo.filewatch.textafter.regex");
    if( textWatchAfter != null && !textWatchAfter.equals("") ){
        String[] regex = new String[] { textWatchAfter };
        TextWatcher tw = new TextWatcher( regex, fileWatchLogfile );
        docCache.setTextWatchAfter(tw);
    }

  }

  private void initDocumentCache_step3()
      throws Exception
    {
  	try {
      // Same chain as step 2, with datasource replacement added between module and language
      // replacement now that datasources are loaded.
      TextReplacerInterface tr = new ExpressionReplacer(cbInfoParam, null);
      if (moduleManager != null)
        tr = new ModuleReplacer(moduleManager, AdminFileUtils.canonicalizeName(cbInfoParam.getLocalStringValue("cbinfo.modules.dir")), tr);
      if (datasourceManager != null)
        tr = new DatasourceReplacer(datasourceManager, tr);
  	  if (languageBundle != null)
  		tr = new TextReplacer(languageBundle, tr);
        docCache.setTextReplacer(tr);
  	} catch (Exception e) {
  	  Exception e2 = new Exception("Can't initialise the document cache (level 3). " + e);
  	  e2.setStackTrace(e.getStackTrace());
  	  throw e2;
  	}
   }

  private void initModuleManager()
                         throws Exception
  {
	Timer timer = new Timer();

	try {
      // The old manager's content is removed before fetching the shared instance, so a reload
      // starts empty.
      if (moduleManager != null) {
	    moduleManager.remove();
	  }
	  moduleManager = ModuleManager.getInstance();

      // In expressInit mode the module manager stays empty.
      if (expressInit)
      {
        return;
      }

      String modulesConfig = AdminFileUtils.canonicalizeName(FileNames.getAbsModulesFilename(cbInfoParam));
      logger.info("Loading modules from '" + modulesConfig + "'");

      // A missing modules file is fatal for initialization and reaches the caller wrapped below.
      if (!new File(modulesConfig).exists())
      {
        logger.error("'" + modulesConfig + "' missing");
        throw new Exception("The modules XML file '" + modulesConfig + "' is missing");
      }

      Document modules = docCache.getDocument(modulesConfig);
      long modulesVersion = docCache.getDocumentVersion(modulesConfig);
      moduleManager.load(modules, modulesVersion);
	}
	catch (Exception e)
	{
	  // The wrapped exception keeps the original as cause and also copies its stack trace.
	  Exception e2 = new Exception("Can't initialise the module manager. " + e, e);
	  e2.setStackTrace(e.getStackTrace());
	  throw e2;
	}

	showElapsed(timer, "Loading modules");
	addLoadTime(INITIALIZE, MODULES, LOAD, timer.elapsedInSeconds());
  }

  private void initLanguage_standard()
                               throws Exception
  {
    Timer timer = new Timer();
	// A new bundle is created each time; in expressInit mode it stays empty.
	languageBundle = new LanguageBundle();
    if (expressInit)
    {
      return;
    }
	else
	{
	  // Standard texts are loaded through the document cache, before module deployment.
	  LanguageLoader loader = new LanguageLoader(cbInfoParam, docCache);
	  loader.loadFromStandard(languageBundle);
	}
	addLoadTime(INITIALIZE, LANGUAGE, STANDARD, timer.elapsedInSeconds());
  }

  private void initLanguage_custom()
		  	throws Exception {
	Timer timer = new Timer();

	LanguageLoader loader = new LanguageLoader(cbInfoParam, docCache);
	// Custom texts are added to the same bundle after the standard ones.
	loader.loadFromCustom(languageBundle);

	addLoadTime(INITIALIZE, LANGUAGE, CUSTOM, timer.elapsedInSeconds());
  }

  private void initFunctionManager()
                         throws Exception
  {
    // The functions file is skipped entirely, leaving the previous function manager registered.
    if (spatialServerManagerMode) {
        logger.info("Running in SpatialServerManager mode: not loading functions.xml");
        return;
    }
	Timer timer = new Timer();
    String functionConfig = AdminFileUtils.canonicalizeName(cbInfoParam.getLocalStringValue("cbinfo.functions"));

    // With the file present, functions are registered from its XML; without it an empty manager is
    // used. Either way the new manager is registered with Expression.
    if (new File(functionConfig).exists())
    {
      try
      {
        println("Loading custom functions from : '" + functionConfig + "'");
        Document doc = docCache.getDocument(functionConfig);
        functionManager = new CBInfoFunctionManager();
        functionManager.registerFromXML(doc);
        Expression.setFunctionManager(functionManager);
      }

      catch (Exception e)
      {
		String s = "Error loading custom functions from '" + functionConfig + "'.  " + e;
        println(s);
        Exception e2 = new Exception(s);
        e2.setStackTrace(e.getStackTrace());
        throw e2;
      }
    }
    else
    {
      functionManager = new CBInfoFunctionManager();
      Expression.setFunctionManager(functionManager);
      println("No function configuration file '" + functionConfig + "'");
    }

	showElapsed(timer, "Loading functions");
	addLoadTime(INITIALIZE, FUNCTIONS, GLOBAL, timer.elapsedInSeconds());
  }

  private void initDatasourceManager()
                              throws Exception
  {
    Timer timer = new Timer();

    try
    {
      String datasourcesConfig = AdminFileUtils.canonicalizeName(FileNames.getAbsDatasourcesFilename(cbInfoParam));
      datasourceManager = DatasourceManager.getInstance();
	  // The shared manager is emptied so that a rerun does not keep datasources from the previous
	  // load.
	  datasourceManager.remove(); // necessary to load datasources if init is rerun
      // Initial capacities passed to the manager unchanged.
      datasourceManager.setInitialCapacity(16, 64, 512);

      // A missing datasources file is fatal and reaches basicInit wrapped.
      if (!new File(datasourcesConfig).exists())
      {
	    logger.error("No datasource configuration file '" + datasourcesConfig + "'");
        throw new Exception("The datasources XML file '" + datasourcesConfig + "' missing");
      }

      DatasourceLoader dml = new DatasourceLoader();
      dml.load(datasourceManager, moduleManager, docCache, cbInfoParam, datasourcesConfig);
	  addLoadTime(INITIALIZE, DATASOURCES, "", timer.elapsedInSeconds());
    }
    catch (Exception e)
    {
      Exception e2 = new Exception("Can't initialise the datasource manager. " + e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }

    showElapsed(timer, "Loading datasources");
  }

  private void initUserDataManager()
  {
      Timer timer = new Timer();
      try {
          // Reused across rebuilds; errors are logged and swallowed, so initialization continues
          // with the manager possibly in error.
          if (userDataManager==null){
              userDataManager = new UserDataManager();
          }
          userDataManager.setInError(false);
          userDataManager.reloadUserdataCatalog();
      	  addLoadTime(INITIALIZE, "Userdata Catalog", "", timer.elapsedInSeconds());
      } catch(Exception e){
          logger.error("Can not initialize UserdataManager (userdata module)",e);
      }
      showElapsed(timer, "Loading Userdata Catalog");
  }

  private void initUserProfileManager()
  {
      Timer timer = new Timer();
      try {
          // Created only when missing; failures are logged, leaving the field null.
          if (userProfileManager==null) {
              userProfileManager = new UserProfileManager();
          }
      	addLoadTime(INITIALIZE, "Userprofile Manager", "", timer.elapsedInSeconds());
      } catch(Exception e){
          logger.error("Can not initialize UserProfileManager (usertheme module)",e);
      }
      showElapsed(timer, "Loading Userprofile Manager");
  }

  private void initVersion()
                    throws Exception
  {
    // The site version file sets both the suite fields and baseVersion; when the config-level file
    // also exists, baseVersion and its date are replaced from that file.
    String spsVersionFile = AdminFileUtils.canonicalizeName(FileNames.getAbsFilename(cbInfoParam, "cbinfo.site.version.dir", "version.xml"));
    println("Reading Spatial Suite version from '" + spsVersionFile + "'");
    if (new File(spsVersionFile).exists()) {
      Document doc = docCache.getDocument(spsVersionFile);
      Node rootNode = XMLTools2.getRootNode(doc);
      baseVersion = XMLTools2.getNodeValue(rootNode, "version");
      tormeRiaVersion = XMLTools2.getNodeValue(rootNode, "version");
      tormeRiaBuilddate = XMLTools2.getNodeValue(rootNode, "builddate");
      cbInfoParam.setLocalStringValue("tormeria.version", tormeRiaVersion);
      cbInfoParam.setLocalStringValue("tormeria.builddate", tormeRiaBuilddate);
    }

    String versionFilename = AdminFileUtils.canonicalizeName(FileNames.getAbsFilename(cbInfoParam, "cbinfo.config.dir", "version.xml"));
    println("Reading SpatialMap version from '" + versionFilename + "'");
    if (new File(versionFilename).exists())
    {
      Document doc = docCache.getDocument(versionFilename);
      Node rootNode = XMLTools2.getRootNode(doc);
      baseVersion = XMLTools2.getNodeValue(rootNode, "version");
      baseVersionDate = XMLTools2.getNodeValue(rootNode, "date");
      cbInfoParam.setLocalStringValue("spatialmap.version", baseVersion);
      cbInfoParam.setLocalStringValue("spatialmap.builddate", baseVersionDate);
    }
    logger.info("Spatial Suite version " + tormeRiaVersion + " (" + tormeRiaBuilddate + ")");
    logger.info("SpatialMap version " + baseVersion + " (" + baseVersionDate + ")");
    // Major, minor and revision are set as fixed values regardless of the files read above.
    cbInfoParam.setLocalStringValue("spatialmap.version.major", "3");
    cbInfoParam.setLocalStringValue("spatialmap.version.minor", "12");
    cbInfoParam.setLocalStringValue("spatialmap.version.revision", "2");
  }

  private void initPageMapper()
                       throws Exception
  {
	Timer timer = new Timer();
    String pagesFilename = AdminFileUtils.canonicalizeName(FileNames.getAbsPagesFilename(cbInfoParam));
    println("Loading pages from '" + pagesFilename + "'");
    // The mapper is built from the cache and remembers the cache version, which reloadIfNeeded
    // compares against later.
    if (new File(pagesFilename).exists())
    {
      pageMapper = new PageMapper(docCache, cbInfoParam, pagesFilename);
      pageMapperTimestamp = docCache.getDocumentVersion(pagesFilename);
    }
    else
    {
      println("No pages configuration file '" + pagesFilename + "'");
      // Marks that no pages file was loaded; the previous mapper field is left unchanged.
      pageMapperTimestamp = -1;
    }

    showElapsed(timer, "Loading pages");
	addLoadTime(INITIALIZE, PAGES, GLOBAL, timer.elapsedInSeconds());
  }

  private void initProfileManager()
                           throws Exception
  {

    println("Initializing profile manager");
    // The shared profile manager is emptied on every initialization.
    profileManager = ProfileManager.getInstance();
    profileManager.removeAll();
  }

  private void initServiceManager()
    throws Exception
  {
    println("Initializing service manager");
    // A new service manager is loaded each time; the previous one is simply dropped.
    serviceManager = new ServiceManager();
    serviceManager.load();
  }

  private void initPresentationManager()
                                throws Exception
  {

    println("Initializing presentation manager");
    if (presentationManager != null)
    {
      // The old manager is cleared before the shared instance is fetched again.
      presentationManager.clear();
    }
    presentationManager = PresentationManager.getInstance();
  }


  private void initProcessManagers()
                            throws Exception
  {
    println("Initializing process managers");
    if (processManagers != null)
    {
      // The old collection's content is removed before the shared collection is fetched again.
      processManagers.remove();
    }
    processManagers = ProcessManagerCollection.getInstance();
  }

  private void initObserverManager()
                            throws Exception
  {
	Timer timer = new Timer();

    try
    {
      // The old observers are removed and a new manager is loaded; load errors are only logged, so
      // initialization continues.
      if (observerManager != null)
      {
        observerManager.remove();
      }
      observerManager = new ObserverManager();
      ObserverLoader ol = new ObserverLoader();
      ol.load(observerManager, docCache, cbInfoParam.getLocalStringValue("cbinfo.observers"));
    }
    catch (Exception e)
    {
      logger.error("Error loading observers",e);
    }

    showElapsed(timer, "Loading observers");
	addLoadTime(INITIALIZE, OBSERVERS, GLOBAL, timer.elapsedInSeconds());
  }

  private void initEPSGFile()
  	throws Exception
  {
	  Timer timer = new Timer();
	  try
	  {
	    if (epsgFile != null)
	    {
	    	epsgFile = null;
	    }
	    // The file name is read through the singleton's parameters; any failure is logged and
	    // leaves epsgFile null, so the next getEPSGFile call retries.
	    String filename = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.epsg.file");
	    epsgFile = new EPSGManager(filename);
	  }
	  catch (Exception e){
		  logger.error("Error loading epsg file",e);
	  }
  }

  private void readIniFile()
  {
    // Without a root directory nothing can be located, so the call returns quietly.
    if (rootDir == null)
    {
      return;
    }

    try
    {
	  showInitMsg();

      // The ini files are expected in WEB-INF/config below the root.
      String path = getRootDir() + '/' + "WEB-INF" + '/' + "config";
      String fname = path + "/cbkort.ini";
      String fname2 = path + "/spatialmap.ini";
      File f = new File(fname);
      File f2 = new File(fname2);

      // Exactly one of the two ini files must exist; both or neither raises an Error, which the
      // catch block below does not catch, so it reaches the caller.
      if (f.exists() && f2.exists())
      {
		String mesg = "Only one of '" + fname + "' and '" + fname2 + "' may be present!";
        logger.fatal(mesg);
        throw new Error(mesg);
      }

      if (!f.exists() && !f2.exists())
      {
        String mesg = "Unable to find either '" + fname + "' or '" + fname2 + "'!";
        logger.fatal(mesg);
        throw new Error(mesg);
      }

      if (f.exists())
      {
        cbkortIniFile = f;
      }
      else
      {
        cbkortIniFile = f2;
        fname = fname2;
      }

      println("Loading inifile from '" + fname + "'");
      // The timestamp is taken before reading, so reloadIfNeeded compares later changes against
      // this moment.
      cbkortIniTimestamp = cbkortIniFile.lastModified();

      FileInputStream fis = null;
      Properties p = new Properties();
      try
      {
        fis = new FileInputStream(cbkortIniFile);
        // Read errors are logged and leave the properties empty, which then shows up as a missing
        // config property.
        p.load(fis);
      }
      catch (Exception e)
      {
        logger.error(e);
      }
      finally
      {
        if (fis != null)
        {
          fis.close();
        }
      }

      String s = p.getProperty(CONFIG);

      // A missing config property leaves the previous file list in place.
      if (s == null || s.equals(""))
      {
        logger.fatal("Property 'config' missing in '" + fname + "'");
      }
      else
      {
        // Resetting the file list and timestamp makes the next reload check reload parameters from
        // the new list.
        cbInfoXmlFilenames = s.trim();
        localCbInfoXmlFile = null;
        localCbInfoXmlTimestamp = 0;
      }
    }
    catch (Exception e)
    {
      logger.error(e);
    }
  }

  private boolean doCheck()
  {
    long t = System.currentTimeMillis();
    // With interval 3000 and lastCheck 10000, a call at 12500 gives 2500, not above 3000, so false
    // unless forced or the last reload failed; at 13001 it passes.
    return (!isInitializing && (t - lastCheck) > CHECKINTERVAL_IN_MILLIS) || forceReload || !reloadOk;
  }

  private RowList createLoadTimesRowList()
  {
    // Create meta data.
    RowMetadata rm = new RowMetadata(0);
    // Columns for the two groups, the step name and elapsed time; the numbers are handed to
    // ColumnMetadata unchanged.
    rm.add(new ColumnMetadata(GROUP1, 5));
    rm.add(new ColumnMetadata(GROUP2, 5));
    rm.add(new ColumnMetadata(NAME, 5));
    rm.add(new ColumnMetadata(ELAPSED, 2));

    return rm.createRowList();
  }

	/**
	 * Initialize the Legend cache.
	 *
	 * @throws Exception e
	 */
	private void initLegendCache() throws Exception {

		try {

			long cacheSize = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.legend.cache.size");
			String legendDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.dir");
			long legendAge = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.legend.cache.age");
			String keyExpr = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.keyexpression");
			String cacheType = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.legend.cache.type");

			// An existing cache loses its transient entries and is reconfigured; a new one uses
			// the legend directory as both transient and persistent directory.
			if (legendCache != null) {
				legendCache.clear(BinaryCache.ClearType.clearTransient);
			} else {
				legendCache = new BinaryCache(legendDir, legendDir, cacheSize);
			}

			legendCache.setTransientDir(legendDir);
			legendCache.setPersistentDir(legendDir);
			legendCache.setCacheKeyExpression(keyExpr);
			legendCache.setTransientTimeToLiveInSec(legendAge);
			// Name length limit passed to the cache; the same directory and key expression
			// settings are applied to new and existing caches.
			legendCache.setMaxNameLength(100);

		} catch (Exception e) {
			// Failures disable the legend cache through a global parameter instead of stopping the
			// reload.
			logger.error("Legend cache disabled because of an error." + e);
			logger.error(e);
			CBInfoParam.setStringValue("cbinfo.legend.cache.enable", "false");
		}
	}

	/**
	 * Initialize the WMS cache.
	 *
	 * @throws Exception e
	 */
	private void initWmsCache() throws Exception {

		try {

			String transientDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");
			String persistentDir = getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");
			long cacheSize = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.size");

			// The new cache is configured through setWmsCacheParameters, the same method
			// reloadIfNeeded uses for an existing cache.
			wmsCache = new BinaryCache(transientDir, persistentDir, cacheSize);
			setWmsCacheParameters();

		} catch (Exception e) {
			logger.warn("WMS cache disabled because of an error." + e);
			logger.warn(e);
			CBInfoParam.setStringValue("cbinfo.wms.cache.enable", "false");
		}
	}

	/**
	 * Set WMS cache parameters.
	 *
	 * @throws Exception e
	 */
	private void setWmsCacheParameters() throws Exception {
		// All settings are reread from the current parameters each time, so a reload applies
		// changed directories, filters, keys and lifetimes.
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

	/**
	 * Initialize the transformation cache
	 *
	 * @throws Exception e
	 */
	private void initTransformationCache() throws Exception {

	  try {
	      // A new cache replaces the old one on each reload; if reading the size fails, the new
	      // cache keeps its default size and only a warning is logged.
	      transformationCache = new TransformationCache();
          long size = getInstance().getCBInfoParam().getLocalLongValue("cbinfo.transformation.cache.size");
          transformationCache.setCacheSize( size  );
	  } catch (Exception e) {
		logger.warn("Transformation cache disabled because of an error." + e);
		logger.warn(e);
	  }
	}

	private void setParamsFromEnvironment() {
		// Each environment variable is applied separately, so one failure does not stop the
		// others; a missing protocol variable is not logged.
		try { setParamAndSource("cbinfo.site.host", "TORMERIA_SITE_NAME"); } catch(Exception ex) {}
		try { setParamAndSource("cbinfo.site.tomcat.port", "TORMERIA_TOMCAT_PORT"); } catch(Exception ex) {}
		try { setParamAndSource("cbinfo.site.proxyport", "TORMERIA_PROXY_PORT"); } catch(Exception ex) {}
		try { setParamAndSource("cbinfo.site.protocol", "TORMERIA_SITE_PROTOCOL", false); } catch(Exception ex) {}
	}

	public static boolean usesNewstyleSiteSetup() {
		// True only when the site name, tomcat port and proxy port variables are all set; the
		// protocol variable is not required.
		if (System.getenv("TORMERIA_SITE_NAME")==null) return false;
		if (System.getenv("TORMERIA_TOMCAT_PORT")==null) return false;
		if (System.getenv("TORMERIA_PROXY_PORT")==null) return false;
		return true;
	}

	private void setParamAndSource(String name, String source) throws Exception {
		setParamAndSource(name, source, true);
	}

	private void setParamAndSource(String name, String source, boolean warn) throws Exception {
		String value = System.getenv(source);
		// The value and its source marker are stored together, so the parameter's origin shows as
		// this environment variable.
		if (value != null) {
			cbInfoParam.setLocalStringValue(name, value);
			cbInfoParam.setLocalSource(name, "<$"+source+">");
            logger.info("Setting '"+name+"' to '"+value+"' from $"+source+"");
		} else if (warn) {
	          logger.notice("Not setting '"+name+"' from $"+source+" (not defined)");
		}
	}

  private void println(String s)
  {
    // Suppressed in expressInit mode; printlnForce always logs.
    if (!expressInit) printlnForce(s);
  }

  private void printlnForce(String s)
  {
    logger.info(s);
  }

  private void showElapsed(Timer t, String msg)
  {
    // Elapsed time in whole milliseconds, truncated by Timer.elapsedInMillis.
    println(msg + ": " + t.elapsedInMillis() + " ms");
  }

  private boolean equal(String a, String b)
  {
    // Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    return ((a == null && b == null) || (a != null && b != null && a.equals(b)));
  }

  /**
   * @return true if running on Windows.
   */
  public static boolean isWindows()
  {

    // Case-insensitive substring test on the os.name property.
    return System.getProperty("os.name").toLowerCase().indexOf("windows") >= 0;
  }

  public static String getOsType()
  {
    String os_name = System.getProperty("os.name").toLowerCase();
    // Windows is tested before Linux; any other system gives "unknown".
    if (os_name.indexOf("windows") >= 0)
      return "windows";
    else if (os_name.indexOf("linux") >= 0)
      return "linux";
    else
    return "unknown";
  }
}
