/*
 * Adapts the JDAF admin servlet to CBInfo. init points GlobalRessources at the web application's
 * root directory, loads the site if it is not yet usable, and fills the quick-command menu. The
 * jdaf.admin.restrict setting chooses between a short menu of status views and a full one that
 * adds site reload and download, registries, sessions, logs and request logging. doGet re-reads
 * that setting and reloads the site if needed before handing the request to the base servlet, then
 * records how long it took.
 */
package com.vellatra.cbinfo.servlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.servlet.AdminQuickCommand;
import com.vellatra.jdaf.servlet.AdminServlet;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CBInfoAdminServlet extends AdminServlet {
    
    
    @Override
    public void init(ServletConfig config) throws ServletException {
      // Any failure here, such as getRealPath returning null for an application not extracted to
      // disk, is swallowed so the base init still runs.
      try {
            GlobalRessources gres=GlobalRessources.getInstance();
            String dir = config.getServletContext().getRealPath("/");
            // The canonical form resolves '..' parts and links before GlobalRessources uses the
            // path.
            dir = new File(dir).getCanonicalPath();
           
            gres.setRootDir(dir);
            // Module deployment and a reload happen only when GlobalRessources reports it is not
            // ready; an already loaded site is left as it is.
            if(!gres.isOk()) {
                gres.setDeployModules(true);
                GlobalRessources.getInstance().reloadIfNeeded();
            }
        } catch(Exception e) {
          
        }      
        
      
        // Runs after the root directory is set, whether or not that step succeeded.
        super.init(config);
        
        // Starts as true, so if the parameter cannot be read, init offers only the short menu.
        boolean restrict = true;
        try {
            
            restrict = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.admin.restrict"));
        } catch(Exception e) {
            
        }
        
        setQuickCommands(restrict);
        // The connect string and session proxy are hidden whatever the restrict setting.
        setShowConnectString(false);
        setShowSessionProxy(false);
    }
    
    /**
     * Builds an array of command lists and hands it to the base servlet; each AdminQuickCommand
     * holds the command text, a short label and a description. restrict gives two lists (status,
     * then activity views); otherwise six lists: status and statistics, site tools, registries,
     * sessions, logs and request logging.
     */
    private void setQuickCommands(boolean restrict) {
        Vector[] quickCommands;
        if(restrict) {
             quickCommands = new Vector[2];
            quickCommands[0] = new Vector();
            quickCommands[1] = new Vector();
            quickCommands[0].add(new AdminQuickCommand("appl version", "Version", "Show version information"));
            quickCommands[0].add(new AdminQuickCommand("appl stat", "Status", "Show a summary of the status"));
            quickCommands[0].add(new AdminQuickCommand("memory", "Memory", "Show memory status of the JRE"));
            quickCommands[1].add(new AdminQuickCommand("appl httprequests", "HTTP activity", "Show HTTP activity - CBInfo pages and WMS"));
            quickCommands[1].add(new AdminQuickCommand("appl pagestat", "Pages", "Show page statistics"));
            quickCommands[1].add(new AdminQuickCommand("requests", "Req. handlers (stat.)", "Show request handler statistics"));
            quickCommands[1].add(new AdminQuickCommand("list ses short", "Req. handlers (act.)", "Show request handler activity"));
            quickCommands[1].add(new AdminQuickCommand("appl wmscache", "WMS Cache", "Show the state of the WMS Cache"));
        } else {
        
            quickCommands = new Vector[6];
            quickCommands[0] = new Vector();
            quickCommands[1] = new Vector();
            quickCommands[2] = new Vector();
            quickCommands[3] = new Vector();
            quickCommands[4] = new Vector();
            quickCommands[5] = new Vector();
            
            quickCommands[0].add(new AdminQuickCommand("appl version", "Version", "Show version information"));
            quickCommands[0].add(new AdminQuickCommand("appl stat", "Status", "Show a summary of the status"));
            quickCommands[0].add(new AdminQuickCommand("memory", "Memory", "Show memory status of the JRE"));
            quickCommands[0].add(new AdminQuickCommand("appl pagestat", "Pages", "Show page statistics"));
            quickCommands[0].add(new AdminQuickCommand("appl httprequests", "HTTP activity", "Show HTTP activity - CBInfo pages and WMS"));
            quickCommands[0].add(new AdminQuickCommand("requests", "Req. handlers (stat.)", "Show request handler statistics"));
            quickCommands[0].add(new AdminQuickCommand("list ses short", "Req. handlers (act.)", "Show request handler activity"));
            quickCommands[0].add(new AdminQuickCommand("appl wmslayerstat", "WMS Stat", "Show layer statistics for WMS GetMap request"));
            quickCommands[0].add(new AdminQuickCommand("appl wmscache", "WMS Cache", "Show the state and content of the WMS Cache"));
            quickCommands[0].add(new AdminQuickCommand("param", "Parameters", "Show and edit CBInfo parameters"));
       
            quickCommands[1].add(new AdminQuickCommand("appl loadtimes", "Timings", "Show the timings of the site initialization"));
            quickCommands[1].add(new AdminQuickCommand("appl xpath", "XPaths", "Show cached XPath expressions"));
            quickCommands[1].add(new AdminQuickCommand("servlet stat", "CBInfo servlet", "Show statistics of the CBInfo servlet"));
        
            // Download and reload appear only in the unrestricted menu, together with parameter
            // editing, log clearing and the request-log controls.
            quickCommands[1].add(new AdminQuickCommand("appl download", "Download site",  "Zip and download site configuration, log files and temp. files. Depending on the size of the site it can take several minutes to complete.")); 
            quickCommands[1].add(new AdminQuickCommand("appl reload", "Reload site", "Reload all the site configuration"));
        
            quickCommands[2].add(new AdminQuickCommand("appl modules", "Modules",  "Show registered modules"));
            quickCommands[2].add(new AdminQuickCommand("appl datasources", "Datasources", "Show registered datasources"));
            quickCommands[2].add(new AdminQuickCommand("appl endpoints", "Endpoints", "Show registered endpoints"));
            quickCommands[2].add(new AdminQuickCommand("appl profiles", "Profiles", "Show registered profiles"));
            quickCommands[2].add(new AdminQuickCommand("appl doccache", "Doc.cache", "Show all XML files in the cache"));
            quickCommands[2].add(new AdminQuickCommand("appl text", "Texts", "Show language text elements"));
            quickCommands[2].add(new AdminQuickCommand("appl libs", "Libs",  "Show JAR files"));
            quickCommands[2].add(new AdminQuickCommand("appl tempfiles", "Temp.files",  "Show temp. files")); 
            quickCommands[3].add(new AdminQuickCommand("appl nonexpired", "Sessions (non-expired)",  "Show only marked CBInfo sessions")); 
            quickCommands[3].add(new AdminQuickCommand("appl marked", "Sessions (marked)",  "Show only marked CBInfo sessions")); 
            quickCommands[3].add(new AdminQuickCommand("appl active", "Sessions (running)",  "Show only active (running) CBInfo sessions")); 
            quickCommands[3].add(new AdminQuickCommand("appl sessions", "Sessions (all)",  "Show all CBinfo sessions")); 
            
            
            quickCommands[4].add(new AdminQuickCommand("showlog short", "Log (short)", "Show the cbinfo log with a subset of the columns and truncated content")); 
            quickCommands[4].add(new AdminQuickCommand("showlog", "Log (normal)", "Show the cbinfo log with all columns but with truncated content")); 
            quickCommands[4].add(new AdminQuickCommand("showlog notruncate", "Log (full)", "Show the full cbinfo log")); 
            quickCommands[4].add(new AdminQuickCommand("showlog notruncate 1", "Log (error)", "Show only entries with exceptions in the cbinfo log")); 
            quickCommands[4].add(new AdminQuickCommand("clearlog", "Clear log", "Clear (rotate) the cbinfo log")); 
            quickCommands[4].add(new AdminQuickCommand("appl showmslog", "Mapserver log", "Show the mapserver log")); 
            quickCommands[4].add(new AdminQuickCommand("appl msdebug", "Mapserver debug", "Start/stop mapserver debug, and show debug log files.")); 
            quickCommands[4].add(new AdminQuickCommand("appl logfiles", "Log files", "Show all log files"));
            
        
            quickCommands[5].add(new AdminQuickCommand("appl startreqlog", "Start request log",  "Start a new XML based request log. Note that the log can grow very large.")); 
            quickCommands[5].add(new AdminQuickCommand("appl stopreqlog", "Stop request log",  "Stop the current XML based request log")); 
            quickCommands[5].add(new AdminQuickCommand("appl showreqloglist", "Show request logs",  "Show the XML based request log files")); 
            quickCommands[5].add(new AdminQuickCommand("appl reqlogfilter", "Request log filter",  "Change the logging filters"));
        }
        
        setQuickCommands(quickCommands);
        
    }
    
      public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
         // Start time for the duration recorded after the base servlet has answered.
         long startTime = System.currentTimeMillis();
          
          
          // If reading the parameter fails, the exception skips setQuickCommands, so the menu from
          // the previous call stays and this default is not used.
          boolean restrict = false;
            try {
                
                restrict = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.admin.restrict"));
                // Rebuilt on each request, so a change to jdaf.admin.restrict takes effect without
                // restarting the servlet.
                setQuickCommands(restrict);
                
                // The site is reloaded if GlobalRessources finds it needs it, before the base
                // servlet runs the command.
                GlobalRessources.getInstance().reloadIfNeeded();
            } catch(Exception e) {

            }
          
          // Runs even when the setup above failed.
          super.doGet(request, response);
          
          try { 
              // Milliseconds divided by 1000.0 give seconds as a double, so 1250 ms is recorded as
              // 1.25. A failure to record is ignored, leaving the response unaffected.
              GlobalRessources.getInstance().updateStat("stat.admin.servlet", (System.currentTimeMillis()-startTime)/1000.0);
          } catch(Exception e) {
              
          }
      }
    
    
}
