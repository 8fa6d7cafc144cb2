/*
 * Builds the admin "System Health" report. execute runs a fixed sequence of checks and adds a
 * three-column row for each one: a category, a pass/fail boolean and an explanation. The checks
 * read process-wide singletons at call time: memory figures, the deadlock detector, the session
 * manager and session pool, site parameters, the module and datasource managers, the lib directory
 * and the file system. Some rows are filled by hand, others through addEntry or
 * RowListUtils.addRow. A few rows appear only on Windows or when certain parameters are set, so
 * the row count varies. The helpers count debug-enabled endpoints and datasources, list the active
 * debug parameters, and count jar files by name prefix.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.datasource.configuration.StandardEndpointContext;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.DOM2Mapfile2;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.DeadlockDetector;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.server.SessionManager;
import com.tormeria.lib.util.Pluralize;

import java.io.File;

/**
 * Holds no fields, so every call to execute reports the state at the moment of the call.
 */
public class SystemSystemHealth
     extends SystemRequest
{
     @Override
     public PCollection execute(SimpleRequest req)
          throws Exception
     {
          CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance(); 
               
          // Column positions are fixed: 0 is the category, 1 the boolean status and 2 the
          // explanation; addEntry and every hand-filled row rely on these indexes.
          ColumnMetadata[] cm = {new ColumnMetadata("Category", 5), 
                                 new ColumnMetadata("Status", 1),
                                 new ColumnMetadata("Explanation", 5),
          };
          RowMetadata rm = new RowMetadata("System Health", cm);
          RowList rl = rm.createRowList();
     
          Row r = rl.createRow();
          r.column(0).set("Memory");
          // Peak heap use as a percentage of the JVM maximum, rounded half up by adding 0.5 before
          // the int cast; e.g. a peak of 819 MB of 1024 MB gives 79.98 + 0.5 = 80.48, cast to 80,
          // which already fails the under-80 test.
          int peakmempercentage = (int) ((double)SessionManager.peakMem()/(double)SessionManager.maxMem()*100 + 0.5);
          if (peakmempercentage < 80)
          {  
               r.column(1).set(true);
               r.column(2).set("Memory has stayed below 80% of maximum (" + peakmempercentage + "% peak)");
          }
          else
          {  
               r.column(1).set(false);
               r.column(2).set("The memory usage has been above 80% of maximum (" + peakmempercentage + "% peak). Please increase the JVM memory.");
          }  
          
          
          r = rl.createRow();
          r.column(0).set("JVM Deadlocks");
          DeadlockDetector dt = GlobalRessources.getDeadlockDetector(); 
          // With no detector configured there is nothing to check, so the row is reported as
          // passing with an explanation.
          if (dt == null)
          {  
               r.column(1).set(true);
               r.column(2).set("The deadlock detector is not enabled on this site (cbinfo.deadlockdetector is 'false')");
          }
          else if ((dt != null) && (dt.isDeadlockDetected()))
          {  
               r.column(1).set(false);
               r.column(2).set("FATAL ERROR: One or more deadlocks have been detected - check the log files for further information");
          }  
          else
          {  
               r.column(1).set(true);
               r.column(2).set("No deadlocks have been detected");
          }

          // The session limit comes from the local parameter; the percentage is rounded like the
          // memory figure, e.g. 39 of 50 sessions gives 78 and passes, while 40 of 50 gives
          // exactly 80 and fails.
          long maxCBInfoSessions = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.ses.maxsession");
          r = rl.createRow();
          r.column(0).set("CBInfo sessions");
          int sesCount = sesMan.getSessionCount();
          int sessioncountpercentage = (int)(((double)sesCount)/((double)maxCBInfoSessions)*100.0 + 0.5);
          if (sessioncountpercentage < 80)
          {  
               r.column(1).set(true);
               r.column(2).set("Active session count is below 80% of maximum (" + sesCount + " of " + maxCBInfoSessions + ")");
          }
          else
          {  
               r.column(1).set(false);
               r.column(2).set("The active session count is above 80% of maximum (" + sesCount + " of " + maxCBInfoSessions + ")." +
                               " Please increase '" + "cbinfo.ses.maxsession" + "' or reduce '" + "cbinfo.ses.autodelete.age" + "'");
          }
         
          // Pool limit, sessions currently in use and sessions created so far are read separately,
          // so they are not one consistent snapshot of the pool.
          long maxPooledJDAFSessions = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("jdaf.ses.maxpooled");
          long sessionInUse = SessionPool.getInstance().getSessionInUseCount();
          long createdSession = SessionPool.getInstance().getCreatedSessionCount();

          r = rl.createRow();
          r.column(0).set("Request workers (JDAF sessions)");
          int sessionsinusepercentage = (int)(((double)sessionInUse)/((double)maxPooledJDAFSessions)*100.0 + 0.5);
          if (sessionsinusepercentage < 80)
          {  
               // Even when fewer than 80% are in use, the row fails once the pool has created as
               // many sessions as its limit; e.g. limit 10, 3 in use, 10 created gives 30% but
               // still fails.
               if (createdSession < maxPooledJDAFSessions )
               {
                    r.column(1).set(true);
                    r.column(2).set("Active worker count is below 80% of maximum (" + sessionInUse + " of " + maxPooledJDAFSessions + ")");
               }
               else
               {
                    r.column(1).set(false);
                    r.column(2).set("All available workers (" + maxPooledJDAFSessions + ") have been created and used concurrently."+
                                    " Please increase the '" + "jdaf.ses.maxpooled" + "' parameter");
               }
          }
          else
          {  
               r.column(1).set(false);
               r.column(2).set("The active workers count is above 80% of maximum (" + maxPooledJDAFSessions + ")." +
                               " Please increase the '" + "jdaf.ses.maxpooled" + "' parameter");
          }
          

          // Read before the row is built; the site initialisation test below takes precedence, so
          // the file error count is only reported when the site itself initialised.
          long docCacheErrorCount = GlobalRessources.getInstance().getDocumentCache().getErrorCount();
          
          r = rl.createRow();
          r.column(0).set("Configuration");
          if (!GlobalRessources.getInstance().isOk())
          {
               r.column(1).set(false);
               r.column(2).set("FATAL ERROR: The site could not be initialised. Please fix the errors and reload the site.");
          }
          else if (docCacheErrorCount > 0)
          {
               r.column(1).set(false);
               r.column(2).set("" + docCacheErrorCount+ " configuration " + Pluralize.plural_s("file", docCacheErrorCount) + " failed to load. Please fix the errors and reload the site.");
          }
          else
          {
               r.column(1).set(true);
               r.column(2).set("All configuration files loaded correctly");
          }
          
          addEntry(GlobalRessources.usesNewstyleSiteSetup(), rl, "Site Setup", 
               "Site is using new-style setup", 
               "Site is using old-style setup without environment variable definitions in config.cmd/cfg");

          
          long moduleErrorCount = GlobalRessources.getInstance().getModuleManager().getErrorCount();
          r = rl.createRow();
          r.column(0).set("Modules");
          // Same initialisation test as the Configuration row, so a failed initialisation marks
          // both rows as failed with the same text.
          if (!GlobalRessources.getInstance().isOk())
          {
               r.column(1).set(false);
               r.column(2).set("FATAL ERROR: The site could not be initialised. Please fix the errors and reload the site.");
          }
          else if (moduleErrorCount > 0)
          {
               r.column(1).set(false);
               r.column(2).set(Pluralize.plural_s(moduleErrorCount, "module") + " failed loading. See Configuration > Modules for what modules failed to load.");
          }
          else
          {
               r.column(1).set(true);
               r.column(2).set("All modules loaded correctly");
          }            

          
          // moduledeprecated. 
          long moduleDeprecatedCount = GlobalRessources.getInstance().getModuleManager().getDeprecatedCount();
          addEntry(moduleDeprecatedCount == 0, rl, "Deprecated modules", "No deprecated modules are used",
               Pluralize.plural_s(moduleDeprecatedCount, "deprecated module") + " " + Pluralize.plural_are(moduleDeprecatedCount) + " being used (see Configuration > Modules)");

          
          // Passes with zero or one matching jar; only two or more fail.
          addEntry(!duplicateJars("spatialmap-"), rl, "SpatialMap jars", "No duplicate SpatialMap jars", 
               "FATAL ERROR: Duplicate SpatialMap jar files. Please check the spatialmap/WEB-INF/lib directory.");
               
          r = rl.createRow();
          r.column(0).set("ESDH jars");
          // The two prefixes are counted together, so one esdh- jar plus one custom-esdh- jar
          // already fails; countJars matches from the start of the name, so custom-esdh- jars are
          // not also counted under esdh-.
          if ((countJars("esdh-") + countJars("custom-esdh-")) > 1)
          {
               r.column(1).set(false);
               r.column(2).set("FATAL ERROR: Duplicate ESDH jar files. Please check the spatialmap/WEB-INF/lib directory.");
          }
          else
          {
               r.column(1).set(true);
               r.column(2).set("No duplicate ESDH jars");
          }

          r = rl.createRow();
          r.column(0).set("Spatial Suite lib jars");
          if (duplicateJars("tormeria-lib-"))
          {
              r.column(1).set(false);
              r.column(2).set("FATAL ERROR: Duplicate tormeria-lib jar files. Please check the spatialmap/WEB-INF/lib directory.");
          }
          else
          {
              r.column(1).set(true);
              r.column(2).set("No duplicate tormeria-lib jars");
          }

          r = rl.createRow();
          r.column(0).set("CBInfo jars");
          // Unlike the duplicate checks above, a single cbinfo- jar in the lib directory is enough
          // to fail this row.
          if (countJars("cbinfo-") > 0)
          {
              r.column(1).set(false);
              r.column(2).set("FATAL ERROR: Conflicting CBInfo libs. Please check the jar files (lib).");
          }
          else
          {
              r.column(1).set(true);
              r.column(2).set("No CBInfo jars present");
          }

          r = rl.createRow();
          r.column(0).set("JDAF jars");
          // Same rule as the CBInfo row: any jdaf- jar in the lib directory fails.
          if (countJars("jdaf-") > 0)
          {
              r.column(1).set(false);
              r.column(2).set("FATAL ERROR: Conflicting JDAF libs. Please check the jar files (lib).");
          }
          else
          {
              r.column(1).set(true);
              r.column(2).set("No JDAF jars present");
          }

          // Integer division truncates to whole hours, e.g. 23 h 59 min gives 23 and passes, while
          // 24 h 10 min gives 24 and fails.
          long uptime = (System.currentTimeMillis() - GlobalRessources.getInstance().getCreateTimeInMillis()) / (60*60*1000); // in hours
          r = rl.createRow();
          r.column(0).set("Site uptime");
          if (uptime < 24)
          {
               r.column(1).set(true);
               r.column(2).set("Site has been restarted less than 24 hours ago (" + Pluralize.plural_s(uptime, "hour") + ")");
          }
          else
          {
               r.column(1).set(false);
               r.column(2).set("Site has been running for more than 24 hours continuously (" + uptime + " hours). It is recommended that the site is restarted once a day.");
          }
          
          // Java property
          String enc = System.getProperty("file.encoding");
          // A missing property is treated as an empty string, which falls into the failing branch
          // and is shown as ''.
          if (enc == null)
               enc = "";
          // Both ISO-8859-1 and Cp1252 pass, although the failure text names only ISO-8859-1.
          if (!enc.equals("ISO-8859-1") &&
              !enc.equals("Cp1252"))
          {
               RowListUtils.addRow(rl, "File.encoding", false, "Java property 'file.encoding' is not set properly (is: '" + enc + "', should be '" + "ISO-8859-1" + "')");
          }
          else
          {
               RowListUtils.addRow(rl, "File.encoding", true, "Java property 'file.encoding' is set correctly ('" + enc + "')");
          }   
          
          // ignorefilechanges
          addEntry(ignoreFileChangesAndUserDataThemes(), rl, "Ignorefilechanges and Userdata/userthemes", "Ignorefilechanges is turned off or userdata/themes is not in use", "ERROR: cbinfo.config.ignorefilechanges must be set to 'false' with userdata/themes");

          // disk free
          long mindiskfree = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.admin.mindiskfree");
          
          // Free space on the partition holding the site directory, converted to megabytes by
          // AdminServletUtils and compared with cbinfo.admin.mindiskfree as a megabyte figure; a
          // value exactly equal to the minimum passes because the test is strictly less-than.
          long free = new File(CBInfoParam.getStringValue("cbinfo.site.dir")).getFreeSpace();
          long mbfree = AdminServletUtils.roundToMegabyte(free); 

          if (mbfree < mindiskfree)
          {
               RowListUtils.addRow(rl, "Free disk space", false, "There is not enough free disk space available! (" + mbfree + " MB; " + mindiskfree +" MB required)");
          }
          else
          {  
               RowListUtils.addRow(rl, "Free disk space", true, "There is sufficient free disk space (" + mbfree + " MB; more than " + mindiskfree + ")");
          }  
          
          // On Windows, when the site directory is on another drive, drive C: is checked as well;
          // toLowerCase makes the drive-letter test accept both "C:" and "c:".
          if (GlobalRessources.isWindows() && !CBInfoParam.getStringValue("cbinfo.site.dir").toLowerCase().startsWith("c:"))
          {
               free = new File("c:/").getFreeSpace();
               mbfree = AdminServletUtils.roundToMegabyte(free); 
            
               if (mbfree < mindiskfree)
               {
                  RowListUtils.addRow(rl, "C: Free disk space", false, "There is not enough free disk space available! (" + mbfree + " MB; " + mindiskfree + " MB required)");
               }
               else
               {  
                  RowListUtils.addRow(rl, "C: Free disk space", true, "There is sufficient free disk space (" + mbfree + " MB; more than " + mindiskfree + ")");
               }  
               
          }
          
          // Strong Crypto
          addEntry(SystemUtils.isUnlimitedCryptoSupported(), rl, "Strong Crypto", "Strong crypto in JVM is enabled", "Strong crypto in JVM is NOT enabled");
          
          // Mapserver files
          addEntry(SystemUtils.mapserverFilesAvailable(), rl, "Mapserver files", "Mapserver files are present", "One or more MapServer files can not be found");
          
          // Mapserver resources
          addEntry(!CBInfoParam.getBooleanValue("cbinfo.mapserver.resources.oldstyle"), rl, "Mapserver resources", "Mapserver resources are autogenerated", "Oldstyle Mapserver resource handling is turned ON");
         
          // Mapserver mapfile
          if (CBInfoParam.getBooleanValue("cbinfo.mapserver.mapfile.oldstyle"))
          {
               // Informational only: this row is added, always as passing, when old-style mapfiles
               // are enabled and is omitted otherwise.
               RowListUtils.addRow(rl, "Old-style mapfile", true, "Old-style (Mapserver 5) mapfile generation is enabled");
          }         
          if (!CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.lowercase"))
          {
               RowListUtils.addRow(rl, "Mapfile classitem/labelitem lowercasing", false, "Mapfile classitem/labelitem lowercasing is turned OFF");
          }
          else
          {  
               RowListUtils.addRow(rl, "Mapfile classitem/labelitem lowercasing", true, "Mapfile classitem/labelitem lowercasing is enabled");
          }  

          if (!CBInfoParam.getBooleanValue("cbinfo.mapserver.expression.field.lowercase"))
          {
               RowListUtils.addRow(rl, "Mapfile field reference lowercasing", false, "Mapfile field reference lowercasing is turned OFF");
          }
          else
          {
               RowListUtils.addRow(rl, "Mapfile field reference  lowercasing", true, "Mapfile field reference lowercasing is enabled");
          }
          
          // Only the off state produces a row, and that row fails; nothing is added when dual
          // encoding is on.
          if (!CBInfoParam.getBooleanValue("cbinfo.mapserver.classification.charset.dualencoding"))
          {
               RowListUtils.addRow(rl, "Mapfile classification dual encoding", false, "Mapfile classification dual encoding is turned OFF");
          }   
          
          // The TEMPPATH status is only known once a mapfile has been generated; before that the
          // row is reported as failing with an "unknown" explanation.
          if (DOM2Mapfile2.mapfileGenerated())
          {
               if (!DOM2Mapfile2.temppathSeen())
               {
                    RowListUtils.addRow(rl, "Mapfile TEMPPATH directive", false, "Mapfileparameters.xml is missing temppath directive, this will lead to running out of disk space!");
               }
               else
               {
                    RowListUtils.addRow(rl, "Mapfile TEMPPATH directive", true, "Mapfile has temppath directive");
               }
          }
          else
          {
               RowListUtils.addRow(rl, "Mapfile TEMPPATH directive", false, "No mapfiles have been generated.  Status unknown.");
          }
          
          
          // debug logging for endpoints
          int cnt = endpointsWithDebuggingEnabled();
          // Any single endpoint with debug enabled fails the row.
          if (cnt > 0)
          {
               RowListUtils.addRow(rl, "Endpoint Debug Logging", false, "Endpoint debug logging is enabled for " + Pluralize.plural_s(cnt, "endpoint") +", this will lead to excessively large logs");
          }
          else
          {
               RowListUtils.addRow(rl, "Endpoint Debug Logging", true, "Endpoint debug logging is turned off");
          }
          
          // debug logging for datasource
          cnt = datasourcesWithDebuggingEnabled();
          if (cnt > 0)
          {
               RowListUtils.addRow(rl, "Datasource Debug Logging", false, "Datasource debug logging is enabled for " + Pluralize.plural_s(cnt, " datasource") +", this will lead to excessively large logs");
          }
          else
          {
               RowListUtils.addRow(rl, "Datasource Debug Logging", true, "Datasource debug logging is turned off");
          }

          // debugLoggingTypes is only reached when at least one debug setting is on, so the list
          // it builds is never empty; its final substring trim requires this.
          if (debugLoggingEnabled())
          {
               RowListUtils.addRow(rl, "Debug logging", false, "Debug logging is enabled, this may cause excessively large logs (" + debugLoggingTypes() + ")");
          }
          else
          {
               RowListUtils.addRow(rl, "Debug logging", true, "Debug logging is turned off");
          }
          
          // Windows-only row; on other systems no codepage row is added.
          if (GlobalRessources.isWindows())
          {
               String cp = AdminServletUtils.windowsCodepage();
               if (!cp.equals("1252"))
               {
                    RowListUtils.addRow(rl, "Windows Codepage", false, "Windows Codepage is not set correctly (is: '" + cp + "', should be '" + "1252" + "')");
               }
               else
               {
                    RowListUtils.addRow(rl, "Windows Codepage", true, "Windows Codepage is set correctly ('" + cp + "')");
               }   
          }
          
     	// The RowList itself is returned as the PCollection result.
     	return  rl;
     }
     
    /**
    * Check if we are ignoring file changes but have userdata/userthemes
    */
    private boolean ignoreFileChangesAndUserDataThemes()
    {
          // Any exception while reading the parameter or looking up the modules yields false,
          // which shows as a failing row.
          try
          {
               boolean ifc = CBInfoParam.getBooleanValue("cbinfo.config.ignorefilechanges");
               boolean userdata = GlobalRessources.getInstance().getModuleManager().moduleExists("userdata");       
               boolean userthemes = GlobalRessources.getInstance().getModuleManager().moduleExists("userthemes");       

               
               // Fails only when ignorefilechanges is true and at least one of the userdata or
               // userthemes modules exists; with neither module, or with the parameter false, it
               // passes.
               return (!userdata && !userthemes) || (!ifc);
               
          }
          catch (Exception e)
          {
               return false;
          }
     }

     
     /**
      * Appends one row in the standard three-column layout; condition is both the stored status
      * and the choice between the two texts.
      */
     private void addEntry(boolean condition, RowList rl, String title, String trueString, String falseString)
     {
          Row r = rl.createRow();
          r.column(0).set(title);
          r.column(1).set(condition);
          r.column(2).set(condition ? trueString : falseString);
     }
     
     private boolean debugLoggingEnabled() 
          throws Exception
     {
          boolean debuglogging = false;
          // Each setting is ORed in, so any single enabled flag makes the result true.
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.debug");
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose");
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.permissions.debug");
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("esdh.debug");
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("fesd.debug");
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.mapserver.showcommand");
          // A jdaf.log.level of 3 or more counts as debug logging; 2 or lower does not.
          debuglogging |= GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("jdaf.log.level") > 2; // Levels above 2 count as debug logging
          
          return debuglogging;
     }
     
     /**
      * Checks the same seven settings in the same order as debugLoggingEnabled and appends each
      * enabled name followed by ", ".
      */
     private String debugLoggingTypes() 
          throws Exception
     {
          String logging = "";
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.debug"))
          {
               logging += "jdaf.debug, ";
          }
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("jdaf.verbose"))
          {
               logging += "jdaf.verbose, ";
          }
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.permissions.debug"))
          {
               logging += "cbinfo.permissions.debug, ";
          }
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("esdh.debug"))
          {
               logging += "esdh.debug, ";
          }
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("fesd.debug"))
          {
               logging += "fesd.debug, ";
          }
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.mapserver.showcommand"))
          {
               logging += "cbinfo.mapserver.showcommand, ";
          }
          if (GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("jdaf.log.level") > 2) // Levels above 2 count as debug logging
          {
               logging += "jdaf.log.level, ";
          }
          
          // Drops the trailing ", ", e.g. "jdaf.debug, esdh.debug, " becomes "jdaf.debug,
          // esdh.debug"; with no setting enabled the string would be empty and substring(0, -2)
          // would throw, hence the caller's guard.
          return logging.substring(0, logging.length() - 2);
     }
     
     /**
      * Counts only endpoints that are StandardEndpointContext instances; null entries and other
      * Endpoint types are skipped, and a null iterator yields 0.
      */
     private static int endpointsWithDebuggingEnabled()
          throws Exception
     {
          int debugendpoints = 0;
          DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
                   
          java.util.Iterator iter = dm.createEndpointIterator();
          while ((iter != null) && iter.hasNext())
          {
              Endpoint endpoint = (Endpoint)iter.next();
              if ((endpoint != null) && (endpoint instanceof StandardEndpointContext))
              {
                  StandardEndpointContext sec = (StandardEndpointContext) endpoint;
                  if (sec.isDebug())
                  {
                       debugendpoints++;
                  }
              }
          }
          return debugendpoints;
    }

     private static int datasourcesWithDebuggingEnabled()
          throws Exception
     {
          int debugdatasources = 0;
          DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
          dm = GlobalRessources.getInstance().getDatasourceManager();
          // Null entries are skipped; each non-null datasource with debug enabled adds one.
          java.util.Iterator iter = dm.createLocalDatasourceIterator();
          while (iter.hasNext())
          {
              Datasource datasource = (Datasource)iter.next();
              if (datasource != null)
              {
                  if (datasource.isDebug())
                      debugdatasources++;
              }
          }
          return debugdatasources;
    }
     
     
     
     /**
      * True when two or more jars share the prefix; see countJars for the matching rule.
      */
     public static boolean duplicateJars(String prefix)
          throws Exception
     {
         return countJars(prefix) > 1;
     }
     
     /**
      * Counts regular files in the cbinfo.lib.dir directory whose names start with the prefix,
      * compared case-insensitively, and end in ".jar", compared case-sensitively.
      */
     public static int countJars(String prefix)
          throws Exception
     {
          assert(prefix != null);
          CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();     
          String libDir = param.getLocalStringValue("cbinfo.lib.dir");
        
          File dir = new File(libDir); 
          // listFiles returns null when the path does not exist or is not a directory; the loop
          // guard then gives a count of 0.
          File f[] = dir.listFiles();
        
          prefix = prefix.toLowerCase();
          int count = 0;
          for (int i = 0; f != null && i < f.length; i++)
          {
               if (f[i].isFile())
               {
                    String s = f[i].getName();
                    // indexOf == 0 is a prefix test, e.g. "esdh-" matches "ESDH-core.jar" but not
                    // "custom-esdh-core.jar", and a name ending in ".JAR" is not counted.
                    if (s.endsWith(".jar") && s.toLowerCase().indexOf(prefix) == 0)
                    {
                         count++;
                    }
               }
          }
          return count;
     }
}
