/*
 * Answers admin commands typed into the admin servlet; the command has already been split into the
 * inherited token array and tokenCount, with token[1] naming the action. parseAppl compares
 * token[1] with the public command names and hands off to one private or protected handler. Each
 * handler reads token[2] onward, gathers data from the GlobalRessources and CBInfoSessionManager
 * singletons or the file system, and returns a single Column holding text or HTML. Many of those
 * pages contain links of the form admin?command=appl ..., which feed straight back into parseAppl,
 * so link text and command names must stay in step. Many handlers first call
 * execeptionIfRestricted, which throws when jdaf.admin.restrict is true, while stat, version,
 * pagestat, the WMS cache page and the HTTP and layer statistics only hide details or buttons in
 * that case.
 */
package com.vellatra.cbinfo.session.server;

import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.global.CBInfoConst;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.LogList;
import com.vellatra.cbinfo.language.LanguageBundle;
import com.vellatra.cbinfo.modules.Module;
import com.vellatra.cbinfo.modules.ModuleManager;
import com.vellatra.cbinfo.request.server.profile.Profile;
import com.vellatra.cbinfo.request.server.profile.ProfileManager;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.pagedispatcher.Page;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageStats;
import com.vellatra.cbinfo.util.ActivityRecord;
import com.vellatra.cbinfo.util.BinaryCache;
import com.vellatra.cbinfo.util.MakeZip;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.expression.StringExpression;
import com.vellatra.jdaf.global.DateUtil;
import com.vellatra.jdaf.global.JDAFConst;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.PComposite;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;
import com.vellatra.jdaf.session.client.SessionPool;
import com.vellatra.jdaf.session.server.CommandParser;
import com.vellatra.jdaf.session.server.SessionManager;
import com.vellatra.jdaf.xml.XmlBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

import org.jdom.output.XMLOutputter;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The CBInfoCommandParser class is responsible for parsing admin commands from
 * the input-parameter in the admin servlet.
 * The parseGet method is overwritten as well as the parseAppl, parseGetParam and parseLoadParam methods.
 * Parameters are separated by spaces.
 */
public class CBInfoCommandParser extends CommandParser
{
    // Constants
    private static final JdafLogger logger = new JdafLogger(CBInfoCommandParser.class);
    /**
     * Third token of the wmscache command; applWmsCache compares it case-insensitively and
     * switches to the most-used or last-used entry list instead of the settings page.
     */
    private static final String MOSTUSED = "mostused";
    private static final String LASTUSED = "lastused";
    /**
     * Third token of the wmslayerstat command; applWmsLayerStats passes true for tiled and false
     * for nontiled to applWmsLayerSubStats.
     */
    private static final String NONTILED = "nontiled";
    private static final String TILED = "tiled";
    /**
     * Written into the Module and Page definition cells of the page statistics when the page
     * mapper could not supply a Page for the recorded page name.
     */
    private static final String UNKNOWN = "--unknown--";  
    /**
     * Replaces per-call details (parameters, exception, response file, page definition, request
     * text) when jdaf.admin.restrict is true, so the row keeps its columns but shows no content.
     */
    private static final String HIDDEN = "--hidden--";  
    /**
     * Optional fourth token of the xmlfile command; applXmlFile then removes the document from the
     * document cache after formatting it. The links for XML request logs and last page responses
     * carry this token.
     */
    private static final String REMOVEFROMCACHE = "removefromcache";
    
    // Appl commands  
    
    /** Display some general statistics, like # sessions, # hits and time elapsed. */
    public static final String STAT = "stat";    
    /** Display all modules and their settings. */ 
    public static final String MODULES = "modules";    
    /** List the jar files in the lib directory. */
    public static final String LIBS = "libs";        
    /** List directory. */     
    public static final String DIR = "dir";     
    /** Create zip files for download */
    public static final String DOWNLOAD = "download";            
    /** List the contents of the temp directory */     
    public static final String TEMPFILES = "tempfiles"; 
    /** List the contents of the log directory. */     
    public static final String LOGFILES = "logfiles";  
    /** Setup and list MapServer debug files  */     
    public static final String MSDEBUG = "msdebug";  
    /** Show the versions and the main settings. */
    public static final String VERSION = "version";
    /** List all endpoints. */
    public static final String ENDPOINTS = "endpoints";
    /** Get endpoint information. */
    public static final String ENDPOINT = "endpoint";
    /** List all datasources. */
    public static final String DATASOURCES = "datasources";
    /** Get datasource information. */
    public static final String DATASOURCE = "datasource";
    /** Execute the read command on a datasource. */
    public static final String READDATASOURCE = "readdatasource";    
    /** Show MapServer.log. */
    public static final String SHOWMSLOG = "showmslog";        
    /** Reload the well-know configuration files. */
    public static final String RELOAD = "reload";     
    /** Evaluate a StringExpression. */
    public static final String EVALUATE = "evaluate";         
    /** Show all language texts. */
    public static final String TEXT = "text";         
    /** Show all profiles. */
    public static final String PROFILES = "profiles";         
    /** Show a profile. */
    public static final String PROFILE = "profile";    
    /** Show a XML file. */
    public static final String XMLFILE = "xmlfile";
    /** Show a plain text file. */
    public static final String TEXTFILE = "textfile";
    /** Show document cache. */
    public static final String DOCCACHE = "doccache";
    /** Show document cache load times. */
    public static final String LOADTIMES = "loadtimes";
    /** Show Xpath cache. */
    public static final String XPATH = "xpath";
    /** List HTTP sessions. */
    public static final String SESSIONS = "sessions";
    /** Toggle marked for a session */
    public static final String TOGGLEMARK = "togglemark";
    /** List active (ie. running) HTTP sessions. */
    public static final String ACTIVE = "active";
    /** List marked HTTP sessions */
    public static final String MARKED = "marked";
    /** List non expired HTTP sessions */
    public static final String NONEXPIRED = "nonexpired";
    /** Remove a session. */    
    public static final String REMOVE = "remove";
    /** List pcollections for a single session */
    public static final String PCOLLECTIONS = "pcollections";
    /** Display a pcollection. */
    public static final String PCOLLECTION = "pcollection";
    /** Abort the running interaction */
    public static final String ABORT = "abort";
    /** Start request logging */
    public static final String STARTREQLOG = "startreqlog";
    /** Stop request logging */
    public static final String STOPREQLOG = "stopreqlog";
    /** Show request log list*/
    public static final String SHOWREQLOGLIST = "showreqloglist";
    /** Show and edit the request log filters */
    public static final String REQLOGFILTER = "reqlogfilter";
    /** Read and display page stat */
    public static final String PAGESTAT = "pagestat";
    /** Reset page stat */
    public static final String RESET = "reset";
    /** Display the WMS cache */
    public static final String WMSCACHE = "wmscache";
    /** Clear the WMS cache */
    public static final String WMSCACHECLEAR = "wmscacheclear";
    /** Show the WMS cache */
    public static final String WMSCACHESHOW = "wmscacheshow";
    /** Delete a directory in the WMS cache */
    public static final String WMSCACHEDELETE = "wmscachedelete";
    /** Return WMS layer stats */
    public static final String WMSLAYERSTAT = "wmslayerstat";
    /** Return WMS layer ext stats */
    public static final String WMSLAYEREXTSTAT = "wmslayerextstat";   
    /** Return http requests */
    public static final String HTTPREQUESTS = "httprequests";   
    /** Remove the expired sessions */
    public static final String REMOVE_EXPIRED_SESSIONS = "remove expired sessions";        
    /** Shortcut for REMOVE_EXPIRED_SESSIONS. */
    public static final String RES = "res";        
    /** Remove all sessions */
    public static final String REMOVE_ALL_SESSIONS = "remove all sessions";    
    /** Shortcut for REMOVE_ALL_SESSIONS. */
    public static final String RAS = "ras";
    /** parse xml file without resolving includes. */
    public static final String NOINCLUDES = "noincludes";     

    // Private constants
    private static final String DOWNLOAD_RESOURCES = "download-resources-";
    /**
     * Name prefixes for the zip files written by applDownload; each is followed by the current
     * date string and ".zip", so a second download on the same day builds the same names.
     */
    private static final String DOWNLOAD_LOG = "download-log-";
    private static final String DOWNLOAD_TMP = "download-tmp-";
    private static final String DOWNLOAD_CONFIG = "download-config-";    
    
    /**
     * Initialises the CBInfoCommandParser object.
     * @throws Exception .
     */
    public CBInfoCommandParser() throws Exception
    {
        super();
    }


    /**
     * Debug method.
     * @param s the message.
     */
      protected void println(String s)
      {
          // The logger is only called while the inherited debug flag is set, but every message is
          // also passed to ServerLog.logDebug regardless of that flag.
          if (debug) logger.debug(s);
          ServerLog.logDebug(this, null, s, null);
      }

    ////////////////////////////////////////////////////////
    // OVERRIDDEN METHODS 
    ////////////////////////////////////////////////////////
   
    /**
     * Parses a "getparam" command.
     *
     * @return a PCollection with the result.
     * @throws Exception if an unexpected error occurs.
     */
    protected PCollection parseGetParam() throws Exception
    {
        // Handles "getparam NAME": a missing name is a syntax error, a name unknown to the local
        // CBInfo parameters gives an empty PComposite, and a known name gives a Column.
        println("parseGetParam");
        if (tokenCount<2) throw new Exception("Syntax error: parameter expected");
        // Presence is tested against CBInfoParam's local values, while the value returned on the
        // next line is read through JDAFParam.getStringValue with the same name.
        String value = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(token[1]);
        if (value!=null) return new Column(JDAFParam.getStringValue(token[1]));
        else return new PComposite(); // return an empty PComposite
    }

    /**
      * Handle get commands specific to the admin servlet
      *
      * @return a PCollection with the result.
      * @throws Exception if an unexpected error occurs.
      */
     protected PCollection parseGet() throws Exception
     {
         println("parseGet");
         switch(tokenId[1])
         {
             // Only the token id 207 is answered here, with the CBInfo version turned into a
             // String by concatenation; every other get is left to CommandParser.
             case 207:              return new Column(CBInfoConst.version+"");
             default:               return super.parseGet();
         }
     }

     /**
      * Parses an appl command.
      *
      * @return a PCollection with the result.
      * @throws Exception if an unexpected error occurs.
      */
     protected PCollection parseAppl() throws Exception
     {
         // Each test compares token[1] case-insensitively, and the first matching name wins.
         // Handlers that return a PCollection return it directly. The remove, abort, togglemark,
         // res and ras actions produce no result and drop through to the final return null, as
         // does any unknown name.
         if (token[1].equalsIgnoreCase(STAT))                   
         {
             return applStat();
         }    
         else if (token[1].equalsIgnoreCase(PAGESTAT))                   
         {
             return applPageStat();
         }    
         else if (token[1].equalsIgnoreCase(MODULES))                   
         {
             return applModules();
         }            
         else if (token[1].equalsIgnoreCase(LIBS))                   
         {
             return applLibs();
         }            
         else if (token[1].equalsIgnoreCase(DIR))                   
         {
             return applDir(null);
         }            
         else if (token[1].equalsIgnoreCase(DOWNLOAD)) 
         {
             return applDownload();
         }    
         else if (token[1].equalsIgnoreCase(TEMPFILES))                   
         {
             return applTempFiles();
         }           
         else if (token[1].equalsIgnoreCase(LOGFILES))                   
         {
             return applLogFiles();
         }    
         else if (token[1].equalsIgnoreCase(MSDEBUG))                   
         {
             return applMSDebug();
         }      
         else if (token[1].equalsIgnoreCase(VERSION))                   
         {
             return applVersion();
         }        
         else if (token[1].equalsIgnoreCase(ENDPOINTS))
         {
             return applEndpoints();             
         }             
         else if (token[1].equalsIgnoreCase(ENDPOINT))
         {
             return applEndpoint();             
         }            
         else if (token[1].equalsIgnoreCase(DATASOURCES))                   
         {
             return applDatasources();
         }          
         else if (token[1].equalsIgnoreCase(DATASOURCE))                   
         {
             return applDatasource();
         }        
         else if (token[1].equalsIgnoreCase(READDATASOURCE))                   
         {
             return applReadDatasource();
         }           
         else if (token[1].equalsIgnoreCase(SHOWMSLOG))                   
         {
             return applShowMSLog();
         }      
         else if (token[1].equalsIgnoreCase(STARTREQLOG))                   
         {
             return applStartReqLog();
         }    
         else if (token[1].equalsIgnoreCase(STOPREQLOG))                   
         {
             return applStopReqLog();
         }                       
         else if (token[1].equalsIgnoreCase(SHOWREQLOGLIST))                   
         {
             return applShowReqLogList();
         }                            
         else if (token[1].equalsIgnoreCase(REQLOGFILTER))                   
         {
             return applReqLogFilter();
         }            
         else if (token[1].equalsIgnoreCase(TEXT))              
         {
             return applText();
         }                
         else if (token[1].equalsIgnoreCase(PROFILES))                   
         {
             return applProfiles();
         }             
         else if (token[1].equalsIgnoreCase(PROFILE))                   
         {
             return applProfile();
         }              
         else if (token[1].equalsIgnoreCase(XMLFILE))                   
         {
             return applXmlFile();
         }          
         else if (token[1].equalsIgnoreCase(TEXTFILE))                   
         {
             return applTextFile();
         }            
         else if (token[1].equalsIgnoreCase(DOCCACHE))                   
         {
             return applDocCache();
         }                
         else if (token[1].equalsIgnoreCase(LOADTIMES))                   
         {
             return applLoadTimes();
         }              
         else if (token[1].equalsIgnoreCase(XPATH))                   
         {
             return applXPath();
         }                      
         else if (token[1].equalsIgnoreCase(RELOAD))                   
         {
             return applReload();
         }           
         else if (token[1].equalsIgnoreCase(EVALUATE))                   
         {
             return applEvaluate();
         }              
         else if (token[1].equalsIgnoreCase(NONEXPIRED))                   
         {
             // The three flags are onlyRunning, onlyMarked and onlyNonExpired; sessions lists
             // every session, active keeps those with running requests, marked keeps marked ones
             // and nonexpired drops expired ones.
             return applSessions(false, false, true);
         }           
         else if (token[1].equalsIgnoreCase(SESSIONS))                   
         {
             return applSessions(false, false, false);
         }        
         else if (token[1].equalsIgnoreCase(ACTIVE))                   
         {
             return applSessions(true, false, false);
         }            
         else if (token[1].equalsIgnoreCase(MARKED))                   
         {
             return applSessions(false, true, false);
         }        
         else if (token[1].equalsIgnoreCase(REMOVE))                   
         {
             // Action only: the session is removed and the caller gets the null returned at the
             // end of this method.
             applRemoveSession();
         }           
         else if (token[1].equalsIgnoreCase(ABORT))                   
         {
             applAbortSession();
         }        
         else if (token[1].equalsIgnoreCase(TOGGLEMARK))                   
         {
             applToggleSessionMark();
         }                       
         else if (token[1].equalsIgnoreCase(PCOLLECTIONS))                   
         {
             return applPCollections();
         }                 
         else if (token[1].equalsIgnoreCase(PCOLLECTION))                   
         {
             return applPCollection();
         }                  
         else if (token[1].equalsIgnoreCase(REMOVE_EXPIRED_SESSIONS) ||
                  token[1].equalsIgnoreCase(RES))                   
         {
             // Both the long name and its shortcut reach here; because parameters are split on
             // spaces, the short form "res" is the one that can carry a maximum age as its next
             // token.
             applRemoveExpiredSessions();
         }                             
         else if (token[1].equalsIgnoreCase(REMOVE_ALL_SESSIONS) ||
                  token[1].equalsIgnoreCase(RAS))                             
         {
             applRemoveAllSessions();
         }      
         else if (token[1].equalsIgnoreCase(WMSCACHE)) 
         {
             return this.applWmsCache();
         }                               
         else if (token[1].equalsIgnoreCase(WMSCACHECLEAR))                   
         {
             return this.applWmsCacheClear();
         }     
         else if (token[1].equalsIgnoreCase(WMSCACHESHOW))                   
         {
             return this.applWmsCacheShow();
         }  
         else if (token[1].equalsIgnoreCase(WMSCACHEDELETE))                   
         {
             return this.applWmsCacheDelete();
         }             
         else if (token[1].equalsIgnoreCase(WMSLAYERSTAT))                   
         {
             return this.applWmsLayerStats();
         }   
         else if (token[1].equalsIgnoreCase(HTTPREQUESTS))                   
         {
             return this.applHttpRequests();
         }             
         // Reached by the action commands above and by any command name that matched nothing.
         return null;        
    }


     ////////////////////////////////////////////////////////
     // APPL COMMANDS
     ////////////////////////////////////////////////////////
     
    /**
     * List http sessions
     */    
    private PCollection applSessions(boolean onlyRunning, boolean onlyMarked, boolean onlyNonExpired) throws Exception
    {   
        // Builds a plain-text listing with embedded HTML links, one line per session, after the
        // restriction check.
        execeptionIfRestricted();
        
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        // The Vector holds the manager's sessions; each element is cast to CBInfoServerSession
        // below, and a null Vector gives a listing with only the button line.
        Vector v = sesMan.getSessions();
        StringBuffer sb = new StringBuffer();
        
        // Add "remove old session" search box
        String s = "Remove old sessions: " +
                   " <input type=\"button\" onclick=\"queryAndExecute('appl res', 'Remove sessions older than... (seconds)', '600')\" value=\"Remove\"/>" + 
                   "\n\n";
        // The button asks for a number of seconds (600 is offered) and executes "appl res
        // <seconds>", which applRemoveExpiredSessions parses as a long.
        sb.append(s);
        
        // The count header is written only for the unfiltered listing, and it counts every
        // session, not the rows shown.
        if (v!=null && !(onlyRunning || onlyMarked || onlyNonExpired)) sb.append(v.size() + " cbinfo sessions\n\n");        
        for(int i=0;v!=null && i<v.size();i++)
        {
            CBInfoServerSession ses = (CBInfoServerSession)v.get(i);
            
            String id = ses.getSessionId();
            int activeCount = ses.getActiveRequestCount();

            boolean show = false;
            
            
            // The running filter keeps sessions whose active request count is above zero; the
            // marked filter is then applied inside it, so both flags together keep only running
            // marked sessions.
            if (!onlyRunning || (onlyRunning && activeCount>0))
            {
                if (!onlyMarked || (onlyMarked && ses.isMarked()))
                {
                    // Format status text and show it in bold if it is running
                    String status = "";
                    boolean running = false;
                    // The status is padded to 10 characters before the bold tags are added, so the
                    // tags do not change the visible column width; "idle" becomes "idle" plus six
                    // spaces.
                    if (activeCount<=0) status = "idle";
                    else 
                    {
                        status = "running(" + activeCount + ")";
                        running = true;
                    }
                    while (status.length()<10) status += " ";
                    if (running) status = "<b>" + status + "</b>";

                    // Format start time
                    String t = ses.getTimestamp().toString();
                    // Double spaces in the timestamp text are collapsed, then the text is padded
                    // to at least 23 characters so the address column starts at the same place on
                    // each line; longer text is left as it is.
                    t = StringUtil.replaceAll(t, "  ", " ");
                    while (t.length()<23) t += " ";

                    // Other util info
                    String ip = ses.getIpAddr();
                    boolean expired = ses.isExpired();
                    boolean invalid = ses.isInvalid();
                    boolean abort = ses.isAbort();

                    // Add row to list
                    if (!expired || !onlyNonExpired)
                    {
                        // A row is written unless the non-expired filter is on and the session is
                        // expired.
                        sb.append(id + " ");                    
                        sb.append(status + " ");
                        // Each link re-enters parseAppl with the session id as token[2]:
                        // pcollections lists saved collections, datasources with an id lists that
                        // session's datasources, remove and abort act on the session.
                        sb.append("<a href=\"admin?command=appl " + PCOLLECTIONS + " " + id + "\" " +
                            "title=\"Show the saved session pcollections\"><b>pcol</b></a> ");     
                        sb.append("<a href=\"admin?command=appl " + DATASOURCES + " " + id + "\" " +
                            "title=\"Show the session dynamic datasources\"><b>dynds</b></a> ");                            
                        sb.append("<a href=\"admin?command=appl " + REMOVE + " " + id + "\" " +
                            "title=\"Remove the session\"><b>remove</b></a> ");                          
                        sb.append("<a href=\"admin?command=appl " + ABORT + " " + id + "\" " +
                            "title=\"Abort the current session request if possible\"><b>abort</b></a> ");                           
                        // The filter link sets jdaf.log.xmlloginputexprfilter to the expression
                        // sessionid='ID', the same parameter that applReqLogFilter shows and
                        // edits.
                        sb.append("<a href=\"admin?command=setparam jdaf.log.xmlloginputexprfilter sessionid='" + 
                            id + "'" + "\" " +
                            "title=\"Set the request log filter to this sessionid\"><b>filter</b></a> ");                                                
                        // The link label follows the current mark state, while the togglemark
                        // command it calls simply inverts that state.
                        if (!ses.isMarked()) 
                            sb.append("<a href=\"admin?command=appl " + TOGGLEMARK + " " + id + "\" " +
                                "title=\"Mark the session\"><b>mark</b></a>    ");                            
                        else 
                            sb.append("<a href=\"admin?command=appl " + TOGGLEMARK + " " + id + "\" " +
                                "title=\"Unmark the session\"><b>unmark</b></a>  ");                            
                        sb.append(t.toString() + "  ");
                        sb.append(ip + "  ");
                        // Elapsed milliseconds are divided by 1000 and cast to int, which
                        // truncates: 2999 ms is shown as 2 sec.
                        sb.append(ses.getRequestCount() + " req " + " " + (int)(ses.getTotalElapsedInMillis() / 1000) + " sec  "); 
                        if (ses.getPrincipal()!=null) sb.append(ses.getPrincipal().getName() + " ");
                        if (invalid) sb.append("invalid ");
                        if (expired) sb.append("expired ");
                        if (abort)   sb.append("<b>abort pending...</b> ");
                        sb.append("\n");
                    }
                }                
            }
        }        
        return new Column(sb.toString());
    }    
    
     /**
     * Lists all saved pcollections for a session
     */    
    private PCollection applPCollections() throws Exception
    {   
        // Expects the session id as token[2]; the text lists each save name followed by one link
        // per stored element.
        execeptionIfRestricted();
        
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        
        // Get the session
        CBInfoServerSession ses = sesMan.getSession(token[2]);
        
        // Get all save names
        StringBuffer sb = new StringBuffer();                
        // The save names come from the session; null entries in the Vector are skipped below.
        Vector v = ses.getSaveNames();
        
        sb.append("Saved pcollections for session " + token[2] + "\n\n");
        for(int i=0;(v!=null)&&(i<v.size());i++)
        {
            String saveName = (String)v.get(i);
            if (saveName!=null)
            {
                // Get the save name
                int count = ses.getPCollectionElmCount(saveName);
                // The save name is padded to 34 characters so the element links start in one
                // column.
                String s = saveName;
                while (s.length()<34) s += " ";
                sb.append("  " + s + ":");   
                
                // Show all array elements as anchor (URL)
                for(int h=0;h<count;h++)
                {
                    // A save name with a count of 3 gets links labelled 0, 1 and 2, each calling
                    // "appl pcollection SESSION NAME INDEX", which applPCollection reads as
                    // token[2], token[3] and token[4].
                    sb.append("  <a href=\"admin?command=appl " + PCOLLECTION + " " + token[2] + " " + 
                        saveName + " " + h + "\">" + h + "</a>");
                }
                sb.append("\n");
            }
        }                
        return new Column(sb.toString());        
    }    
    
    /**
    * Lists a single pcollection based on arguments SESSIONID and SAVENAME
    */    
    private PCollection applPCollection() throws Exception
    {   
        // Expects the session id, the save name and an optional element index; returns the stored
        // PCollection rendered as indented XML text.
        execeptionIfRestricted();
        
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        
        // Get the session
        CBInfoServerSession ses = sesMan.getSession(token[2]);        
        // An unknown session gives a null result rather than an exception.
        if (ses==null) return null;
                
        // Get the PCollection from the session
        int pos = 0;
        // The element index defaults to 0 and is parsed with Integer.parseInt, so a non-numeric
        // index throws NumberFormatException.
        if (token[4]!=null) pos = Integer.parseInt(token[4]);
        PCollection pcol = ses.getPCollection(token[3], pos, null);
        if (pcol==null) return null;
        
        // Setup XML builder
        XmlBuilder builder = new XmlBuilder();           
        // The builder is set to leave out its header, row metadata and datatypes, so the displayed
        // XML carries the collection's values.
        builder.setHeader(false, false, "");
        builder.setSuppressRowMetadata(true);
        builder.setSuppressDatatypes(true);
        
        // Disable encoding of special ASCII characters
        if (ses==null) return null;
        builder.setEncodeSpecialASCII(false);

        // Convert the XML string to DOM, format it and convert it to text
        String s = builder.buildPCollection(pcol);
        // The builder's XML string is parsed into a DOM document and its first child is
        // pretty-printed and HTML-encoded by formatNode, so the browser shows the markup as text.
        s = formatNode(XMLTools2.createDomDocument(s).getFirstChild());                  
        
        // Get the filename (if a pcollection file is mapped)
        String fileName = ses.getPCollectionFilename(token[3], pos);
        // When the collection is mapped to a file, a textfile link to that file is placed above
        // the XML.
        if (fileName!=null)
        {
            s = "Filename: <a href=\"admin?command=appl " + TEXTFILE + " " + fileName + "\">" + fileName + "</a>\n\n" + s;
        }        
        
        // Return result
        return new Column(s);     
    }    
    
    /**
     * Remove an active http session
     */    
    private void applRemoveSession() throws Exception
    {
        execeptionIfRestricted();
        
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        sesMan.getSession(token[2]);
        sesMan.removeSession(token[2]);
    }    

    /**
      * Abort current session request if possible
      */    
     private void applAbortSession() throws Exception
     {
         execeptionIfRestricted();

         CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
         // Abort is requested only while the session has at least one active request; for an idle
         // session nothing changes. The flag set here is what applSessions reports as "abort
         // pending...".
         if (sesMan.getSession(token[2]).getActiveRequestCount()>0)
         {
            sesMan.getSession(token[2]).setAbort(true);
         }
     }    
     
    /**
     * Remove all http sessions
     */    
    private void applRemoveAllSessions() throws Exception
    {
        execeptionIfRestricted();
        
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        // Passing zero as the age makes every session old enough to be removed by the manager.
        sesMan.removeExpired(0L, Long.MAX_VALUE);
    }

    
    /**
     * Try to remove expired http sessions
     */    
    private void applRemoveExpiredSessions() throws Exception
    {
        execeptionIfRestricted();
        
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        // With a third token the maximum age is parsed as a long (a non-numeric value throws
        // NumberFormatException); without one the manager's own removeExpired() decides which
        // sessions go.
        if (tokenCount>2) 
        {
            long maxAge = Long.parseLong(token[2]);
            sesMan.removeExpired(maxAge, Long.MAX_VALUE);
        }
        else sesMan.removeExpired();
    }

    /**
      * Toggle "marked" on a session
      */    
     private void applToggleSessionMark() throws Exception
     {
         execeptionIfRestricted();
         CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
         CBInfoServerSession ses = sesMan.getSession(token[2]);
         // Flips the mark; the marked listing and the mark/unmark label in applSessions read this
         // state.
         ses.setMarked(!ses.isMarked());
     }    
     
    /**
    * Evaluate a string expression (jdaf.expression.StringExpression).
    * Useful for diagnostic of the admin servlet expressions to ensure that they resolve the
    * expected values
    *
    */    
    private PCollection applEvaluate() throws Exception
    {
        execeptionIfRestricted();

        // Only token[2] is evaluated, and the resulting string is returned unchanged in a Column.
        StringExpression expr = new StringExpression(token[2]);
        String res = expr.evaluate();
        Column col = new Column(res);
        return col;
    }    
    
    /**
     * Reload the well-know configuration files.
     */    
    private PCollection applReload() throws Exception
    {
        execeptionIfRestricted();

        // The timer starts before the cache is cleared so the reported time covers both steps.
        GlobalRessources.Timer timer = new GlobalRessources.Timer();              
            
        // Clear the document cache and force a reload of the site
        GlobalRessources.getInstance().getDocumentCache().clearCache();        
        // The document cache is cleared before forceReload, so the reload cannot pick up parsed
        // documents from before the command.
        GlobalRessources.getInstance().forceReload();       
        // The elapsed seconds are taken only after forceReload has returned.
        Column col = new Column("Site reloaded in " + timer.elapsedInSeconds() + " sec.");
        return col;
    }        
    
    /**
     * Show a xml file.
     */    
    private PCollection applXmlFile() throws Exception, IOException, UnsupportedEncodingException 
    {
        execeptionIfRestricted();

        // The filename in token[2] is resolved by FileNames.getAbsConfigFilename against the
        // CBInfo parameters before it is read.
        String fileName = token[2];
        boolean removeFromCache = false;    
        boolean withIncludes = true;
            
        // Both options share the fourth token, so only one can be given: noincludes disables
        // include processing, and removefromcache keeps include processing but drops the document
        // from the cache afterwards.
        if (token.length>3 && token[3]!=null) 
        {
            withIncludes = !(token[3].equalsIgnoreCase(NOINCLUDES));
            removeFromCache = token[3].equalsIgnoreCase(REMOVEFROMCACHE);
        }
            
        fileName = FileNames.getAbsConfigFilename(
            GlobalRessources.getInstance().getCBInfoParam(), fileName);
            
        try
        {
            Document doc = null;

            // getDocument goes through the document cache with include processing;
            // getDocumentWithoutProcessing is used for the raw view linked from applDocCache.
            if (withIncludes) doc = GlobalRessources.getInstance().getDocumentCache().getDocument(fileName);
            else doc = GlobalRessources.getInstance().getDocumentCache().getDocumentWithoutProcessing(fileName);

            // A null document gives a null result; a document that fails to parse is handled by
            // the catch block instead.
            if (doc==null) return null;
            Column col = new Column(formatNode(doc.getFirstChild()));
            
            // Removal happens after the Column has been built, so the text shown is the one just
            // loaded.
            if (removeFromCache) GlobalRessources.getInstance().getDocumentCache().removeCachedDocument(fileName);
            
            return col;                    
        }
        catch (Exception e)
        {
            // The XML file is not wellformed. Read it as a plain text file
            StringBuffer sb = new StringBuffer();
            // Any exception from loading or formatting lands here, and the file is shown line by
            // line with a note in front.
            sb.append("The XML file is not wellformed - maybe the file is open. The file will be read as a plain text file.\n\n");
            // No search text is passed, so every line is appended, followed by the line count
            // added by readTextFile.
            readTextFile(fileName, null, sb);
                
            // Convert to HTML excape-codes
            String s = StringUtil.replaceAll(sb.toString(), "<", "&lt;");
            // Only the angle brackets are replaced, which is enough for the browser to show tags
            // from the file as text.
            s = StringUtil.replaceAll(s, ">", "&gt;");      
                
            //Return result
            Column col = new Column(s);
            return col;
        }
    }
    
    /**
     * Show a text file
     */    
    private PCollection applTextFile() throws Exception, IOException, UnsupportedEncodingException 
    {
        execeptionIfRestricted();

        String fileName = token[2];        
        // The name is resolved by FileNames.getAbsFilename relative to the cbinfo.wwwroot.dir
        // setting; links built by applDir, applModules and applProfiles pass their own file paths
        // through here.
        fileName = FileNames.getAbsFilename(
            GlobalRessources.getInstance().getCBInfoParam(), "cbinfo.wwwroot.dir", fileName);
            
        // Read the file 
        StringBuffer sb = new StringBuffer();
        // The whole file is read without a filter and closes with the line count from
        // readTextFile.
        readTextFile(fileName, null, sb);
                
        // Convert text to HTML
        String s = StringUtil.replaceAll(sb.toString(), "<", "&lt;");
        s = StringUtil.replaceAll(s, ">", "&gt;");          
        Column col = new Column(s);
        return col;
    }
    
    /**
     * Show the content of the document cache.
     */    
    private PCollection applDocCache() throws Exception 
    {
        execeptionIfRestricted();

        StringBuffer sb = new StringBuffer();
        // Lists the document cache names in the order returned, grouping them under a directory
        // heading.
        Vector v = GlobalRessources.getInstance().getDocumentCache().getDocumentNames();        
        String oldPath = "";
        for(int i=0;v!=null && i<v.size();i++)
        {
            String name = (String)v.get(i);
            // The part after the last separator is the file name and the part before it the
            // directory; both are derived from the full cached name.
            int pos = name.lastIndexOf(File.separator);
            String fname = name.substring(pos+1);
            String path = name.substring(0, pos);
            
            // Get path. If path has changed, show it 
            if (path.equalsIgnoreCase(oldPath)) 
            {
                // A name in the same directory as the previous one (compared case-insensitively)
                // gets no new heading. With /a/x.xml, /a/y.xml, /b/z.xml the headings /a and /b
                // are each written once, but a directory that reappears after another one gets its
                // heading again.
                oldPath = path;
                path = "";
            }
            else 
            {
                // A blank line and the directory are written whenever the directory differs from
                // the previous name's.
                sb.append("\n" + path + "\n");                            
                oldPath = path;
            }
       
            // Format link to XML file and show it
            String filler = "  ";
            while ((fname.length()+filler.length())<60) filler += " ";
            // The load time comes from the document cache and is shown after the raw link on the
            // same line.
            double loadtime = GlobalRessources.getInstance().getDocumentCache().getLoadtime(name);
            // The file name links to xmlfile with include processing, and the raw link passes
            // noincludes; the filler pads name plus filler to 60 characters so the raw links line
            // up.
            sb.append("  <a href=\"admin?command=appl " + XMLFILE + " " + name + "\">" + fname + 
                "</a>" + filler + "<a href=\"admin?command=appl " + XMLFILE + " " + name +
                " " + NOINCLUDES + "\">raw</a>&nbsp;&nbsp;" + loadtime + " sec\n");
        }        
        Column col = new Column(sb.toString());        
        return col;
    }            
    
    /**
     * Show the XML file load time.
     */    
    private PCollection applLoadTimes() throws Exception 
    {
        execeptionIfRestricted();

        StringBuffer sb = new StringBuffer();
        // The Totals part walks a PComposite of groups; each group holds RowLists whose first row
        // supplies the sum, n and avg columns.
        PComposite stat = (PComposite)GlobalRessources.getInstance().getGroupLoadTimes();
        
        // Create summary for module load times and search time
        sb.append("Totals:\n");        
        // A null result from getGroupLoadTimes simply leaves the Totals section empty.
        for(int i=0;stat!=null && i<stat.size();i++)
        {
            // Each element is cast to PComposite; null groups are skipped.
            PComposite g = (PComposite)stat.get(i);
            if (g!=null)
            {
                // Add group name
                sb.append("\n");            
                sb.append("  ");
                add(sb, g.getName(), 20);
                sb.append("\n");
                
                // Show each group
                for(int h=0;h<g.size();h++)
                {                    
                    // Show the top row
                    RowList rl = (RowList)g.get(h);
                    if (rl!=null && rl.size()>0)
                    {
                        // Only the first row of each RowList is shown, and empty RowLists are
                        // skipped.
                        Row r = rl.row(0);
                        
                        if (r!=null)
                        {
                            sb.append("    ");
                            add(sb, rl.getName().toString(), 30);
                            // Sum and average are rounded to three decimals by truncateDecimals;
                            // the count goes through the same rounding even though it is read as a
                            // double.
                            add(sb, truncateDecimals(r.column("sum").toDouble()) + " sec", 15);                                                        
                            add(sb, "count=" + truncateDecimals(r.column("n").toDouble()), 20);                                                        
                            add(sb, "avg=" + truncateDecimals(r.column("avg").toDouble()) + " sec", 20);                                            
                            sb.append("\n");
                        }
                    }
                }
            }
        }

        // Create details to each XML file
        sb.append("\nDetails:\n");
        
        // The Details part lists one line per loaded file with group1, group2, elapsed and name
        // columns.
        RowList rl = GlobalRessources.getInstance().getLoadTimes();
        for(int i=0;rl!=null && i<rl.size();i++)
        {
            Row r = rl.row(i);
            
            StringBuffer sb2 = new StringBuffer();
            sb.append(" ");
            // The add helper trims and pads each value to a fixed width, so the detail lines form
            // columns.
            add(sb, r.column("group1").toString(), 20);            
            add(sb, r.column("group2").toString(), 30);            
            add(sb, truncateDecimals(r.column("elapsed").toDouble()) + " sec", 15);                        
            // The name is written last and unpadded, so long file names do not push other columns.
            sb.append(r.column("name").toString() + "\n");
            sb.append(sb2);         
        }
        
        Column col = new Column(sb.toString());           
        return col;
    }    
    
    /**
     * Shows the Xpath cache
     */    
    private PCollection applXPath() throws Exception 
    {
        execeptionIfRestricted();

        StringBuffer sb = new StringBuffer();
        // One cached XPath expression is written per line.
        Vector v = XMLTools2.getCachedXpathExpr();                        
        for(int i=0;(v!=null)&(i<v.size());i++)            
        {
            sb.append((String)v.get(i) + "\n");      
        }        
        Column col = new Column(sb.toString());                
        return col;
    }
    
    /**
     * Add a trimmed string to a string buffer. String is filled to the given width with ' '
     */    
    private void add(StringBuffer sb, String s, int width)
    {
        // Trims, then pads with spaces up to width; a longer value is kept whole, so it pushes the
        // following columns to the right. add(sb, " abc ", 5) appends "abc" and two spaces.
        s = s.trim();
        sb.append(s);
        for(int i=s.length();i<width;i++) sb.append(" ");         
    }

    /**
     * Round a double to 3 decimals
     */    
    private double truncateDecimals(double d)
    {
        // Rounds to three decimals rather than cutting them off: 1.23456 becomes 1234.56,
        // Math.round gives 1235, and dividing by 1000.0 returns 1.235.
        d = Math.round(1000 * d);
        d /= 1000.0;
        return d;
    }
    
    /**
     * Show a profile.
     */    
    private PCollection applProfile() throws Exception, IOException, UnsupportedEncodingException 
    {
        execeptionIfRestricted();

        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        String profileName = token[2];
        // token[2] names the profile; the profile's document is loaded through the shared document
        // cache.
        Profile p = pm.getProfile(profileName);
        Document doc = p.getDocument(GlobalRessources.getInstance().getDocumentCache());
        // Only the node named "profile" is formatted, using the same indentation and HTML encoding
        // as the other XML views.
        String s = formatNode(XMLTools2.getNode(doc, "profile"));
        Column col = new Column(s);
        return col;
    }    

    /**
      * Return formatted XML text from a node
      */
     private String formatNode(Node n) throws IOException, UnsupportedEncodingException 
     {
         // The DOM node is converted to a JDOM element so JDOM's XMLOutputter can write it with
         // two-space indentation, new lines and whitespace-only text trimmed.
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         XMLOutputter outputter = new XMLOutputter();
         outputter.setIndent("  ");
         outputter.setNewlines(true);
         outputter.setTrimAllWhite(true);
         // Output goes to an in-memory byte stream, and toString("UTF-8") on the next line turns
         // it back into text.
         outputter.output(XMLTools2.getJDOMElement(n), baos);
         // textEncode escapes &, < and > and a few accented letters, so the XML appears as text
         // inside the admin page instead of being parsed as HTML.
         String s = textEncode(baos.toString("UTF-8"));
         baos.close();
         return s;
     }    
 
    /**
     * Show all profiles.
     */    
    private PCollection applProfiles() throws Exception 
    {
        execeptionIfRestricted();

        StringBuffer sb = new StringBuffer();
        ProfileManager pm = GlobalRessources.getInstance().getProfileManager();
        // Each element is a String array whose first entry is the profile name and second the
        // display name, which may be null.
        Vector v = pm.getProfileNames();
        for(int i=0;v!=null && i<v.size();i++)
        {
            String s[] = (String[])v.get(i);            
            String name = s[0];
            String displayName = s[1]==null?"":s[1];
            // The expected map file path is derived by FileNames.getAbsTempMapFilename from the
            // profile name with index 0 and extension "map"; the link is only offered when that
            // file exists.
            String mapfile = FileNames.getAbsTempMapFilename(
                GlobalRessources.getInstance().getCBInfoParam(), name, 0, "map");
            String filler1 = "";
            while (name!=null && name.length()+filler1.length()<40) filler1 += " ";
            String filler2 = "        ";
            
            sb.append("<a href=\"admin?command=appl " + PROFILE + " " + name + "\">" + name + "</a>" + filler1);            
            // When no map file exists, seven spaces stand in for the visible word "mapfile", so
            // the display names still line up.
            if (new File(mapfile).exists()) sb.append("<a href=\"admin?command=appl " + TEXTFILE + " " + mapfile + "\">mapfile</a>" + filler2 + displayName + "\n");            
            else sb.append("       " + filler2 + displayName + "\n");            
        }
        
        Column col = new Column(sb.toString());        
        return col;
    }

    /**
     * Show all language texts sorted by key.
     */    
    private PCollection applText() throws Exception 
    {
        execeptionIfRestricted();

        StringBuffer sb = new StringBuffer();
        LanguageBundle l = GlobalRessources.getInstance().getLanguageBundle();
        // The language keys are copied into a List and sorted in natural order before output, so
        // the listing is alphabetical by key.
        Enumeration k = l.getKeys();
            
        // sort the enumartion
	List keyList = Collections.list(k);
	Collections.sort(keyList);
	// The sorted list is wrapped back into an Enumeration so the loop below works as on the
	// original key enumeration.
	Enumeration<String> sortedEnum = Collections.enumeration(keyList);
            
        while (sortedEnum.hasMoreElements())
        {
            Object o = sortedEnum.nextElement();
            if (o!=null)
            {
                String key = o.toString();
                // The value is looked up with the original key before the key is padded to 50
                // characters for display.
                String value = l.getString(key);       
                while (key.length()<50) key += " ";
                sb.append(key + "= " + value + "\n");
            }
        }    
        Column col = new Column(sb.toString());        
        return col;        
    }            

    /**
     * Read the mapserver.log and return it.
     */    
    private PCollection applShowMSLog() throws Exception, FileNotFoundException, IOException
    {
        execeptionIfRestricted();

        // The MapServer log path comes from the cbinfo.mapserver.log parameter; an empty path
        // makes readTextFile append nothing.
        String logFile = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.log");
        StringBuffer line = new StringBuffer();
        // token[2] is a search text; only lines containing it (case-sensitive) are shown, while
        // the closing count still counts every line of the file.
        String searchText = token[2];
        readTextFile(logFile, searchText, line);
        Column col = new Column(line.toString());       
        return col;
    }         
        

    /**
     * Start XML http request logging.
     */    
    private PCollection applStartReqLog() throws Exception
    {
        execeptionIfRestricted();

        // Set log file and activate for this session
        LogList.Log currentLog = GlobalRessources.getInstance().getXmlLogList().getCurrentLog();
        // An open log is closed first through applStopReqLog, so starting twice rotates to a new
        // file instead of keeping two open logs.
        if (currentLog!=null && currentLog.isOpen()) applStopReqLog();        
        LogList.Log log = GlobalRessources.getInstance().getXmlLogList().newLog();
        // Setting jdaf.log.xmllog to the new log's filename is what switches request logging on;
        // applStopReqLog sets it back to an empty string.
        GlobalRessources.getInstance().getCBInfoParam().setLocalStringValue("jdaf.log.xmllog", 
            log.getFilename());
        Column col = new Column("XML log started '" + log.getFilename() + "'");        
        return col;
    }    
           
    
    /**
     * Stop XML http request logging.
     */    
    private PCollection applStopReqLog() throws Exception
    {
        execeptionIfRestricted();

        LogList.Log currentLog = GlobalRessources.getInstance().getXmlLogList().getCurrentLog();        
        // With no log, or one already closed, nothing changes and the result is null.
        if (currentLog==null || !currentLog.isOpen()) return null;
        // The parameter is cleared before the file is closed.
        GlobalRessources.getInstance().getCBInfoParam().setLocalStringValue("jdaf.log.xmllog", "");
        currentLog.close();
        Column col = new Column("XML log stopped '" + currentLog.getFilename() + "'");        
        return col;
    }    
           
    
    /**
     * Shows the XML log files
     */    
    private PCollection applShowReqLogList() throws Exception
    {
        execeptionIfRestricted();

        LogList logList = GlobalRessources.getInstance().getXmlLogList();
        // The index array gives the order in which logs are listed; each entry is looked up with
        // getLog.
        int[] index = logList.getLogIndex();
        StringBuffer sb = new StringBuffer("XML based request log files (rotated). Newest file first.\n\n");
        for(int i=0;index!=null&&i<index.length;i++)
        {
            LogList.Log log = logList.getLog(index[i]);
            // Logs whose file no longer exists on disk are left out.
            if (log!=null && (new File(log.getFilename()).exists()))
            {
                String startTime = log.getOpenTimestamp().toString();
                while (startTime.length()<23) startTime += " ";
                Timestamp stop = log.getCloseTimestamp();
                String closeTime = "";
                // A log with no close timestamp is the one still being written and is marked
                // "active".
                if (stop!=null) closeTime = stop.toString();
                else closeTime = "active";
                // The link opens the log through xmlfile with removefromcache, so the cache does
                // not keep the log document after it has been shown.
                String s = "<a href=\"admin?command=appl " + XMLFILE +
                                        " " + log.getFilename() + " " + REMOVEFROMCACHE + "\">" + 
                                        log.getFilename() + "</a>" + "    " + 
                                        startTime + "    " +
                                        closeTime + "\n";
                sb.append(s);
            }
        }        
        
        Column col = new Column(sb.toString());
        return col;
    }    
           
    
    /**
     * Shows / edits the filters used for the XML log file
     */    
    private PCollection applReqLogFilter() throws Exception
    {
        execeptionIfRestricted();

        // Shows two parameters: the input expression filter and the request-name filter that
        // decide which requests are written to the XML log.
        String name = "jdaf.log.xmlloginputexprfilter";
        String value = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(name);
        // Quotes are backslash-escaped because the value is placed inside a single-quoted
        // JavaScript string in the Edit button's onclick handler; a value of a'b is emitted as
        // a\'b.
        value = StringUtil.replaceAll(value, "\"", "\\\"");
        value = StringUtil.replaceAll(value, "'", "\\'"); 
        // An empty value is shown as an italic EMPTY marker instead of a blank.
        String valueDesc = value.equals("")?"<i>EMPTY</i>":value;
        String s = "<input type=\"button\" onclick=\"setParam('Change value', '" + name + "', " +
                "'" + value + "')\" value=\"Edit\"/> " +
                  "  <b>Current input filter expression : </b> " + valueDesc + "\n";
        s += "<i>Write a boolean expression which evaluates the input row (URL parameters etc).\n" +
            "The request is logged if the expression evaluates to true.</i>\n\n";      
        
        // The second parameter goes through the same escaping and display steps as the first.
        name = "jdaf.log.xmllogfilter";
        value = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue(name);
        value = StringUtil.replaceAll(value, "\"", "\\\"");
        value = StringUtil.replaceAll(value, "'", "\\'");             
        valueDesc = value.equals("")?"<i>EMPTY</i>":value;
        s += "<input type=\"button\" onclick=\"setParam('Change value', '" + name + "', " +
                "'" + value + "')\" value=\"Edit\"/> " +
                "  <b>Current request filter :</b> " + valueDesc + "\n";
        s += "<i>Write a string which contains a part of the name of the request handler or the operation.\n" +
            "The request is logged if the request or operation name matches the string.</i>\n\n";                   
        
        Column col = new Column(s);        
        return col;
    }    
           
    /**
     * Return a specific datasource.
     */
    private PCollection applDatasource() throws Exception
    {
        execeptionIfRestricted();

        // token[2] names the datasource; when a session id is given in token[3], that session's
        // DatasourceManager is searched instead of the global one.
        String datasourceName = token[2];
        DatasourceManager dm = null;
        String sessionId = "";    
        if (token.length>2 && token[3]!=null) 
        {
            sessionId = token[3];
            CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
            CBInfoServerSession ses = sesMan.getSession(sessionId);            
            dm = ses.getDatasourceManager();
        }
        else dm = GlobalRessources.getInstance().getDatasourceManager();
        // The datasource's configuration node is pretty-printed by formatNode; without a
        // configuration node the result is null.
        Datasource ds = dm.getDatasource(datasourceName);            
        
        if (ds.getConfigNode()!=null)
        {
            String s = formatNode(ds.getConfigNode());
            Column col = new Column(s);        
            return col;
        }
        else return null;
    }     
           

    /**
     * Call the read command for a specific datasource.
     */
    private PCollection applReadDatasource() throws Exception
    {
        execeptionIfRestricted();

        String datasourceName = token[2];
        DatasourceManager dm = null;
        String sessionId = "";    
        if (token.length>2 && token[3]!=null) 
        {
            sessionId = token[3];
            CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
            CBInfoServerSession ses = sesMan.getSession(sessionId);            
            dm = ses.getDatasourceManager();
        }
        else dm = GlobalRessources.getInstance().getDatasourceManager();
        Datasource ds = dm.getDatasource(datasourceName);            
        
        // Calls the datasource's "read" operation with no arguments and returns whatever it
        // produces, cast to PCollection.
        return (PCollection)ds.execute("read", null);
    }          
    
    
    /**
     * Return a list with the datasrouces.
     */
    private PCollection applDatasources() throws Exception
    {
        execeptionIfRestricted();

        DatasourceManager dm = null;        
        Iterator iter = null;
        
        String sessionId = "";
        CBInfoServerSession ses = null;        
        // With a session id in token[2] the session's DatasourceManager is used, otherwise the
        // global one; both use createLocalDatasourceIterator.
        if (token.length>2 && token[2]!=null) 
        {
            sessionId = token[2];
            CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
            ses = sesMan.getSession(sessionId);            
            dm = ses.getDatasourceManager();
            // The iterator is created only when a manager exists; without either, the listing
            // stays empty.
            if (dm!=null) iter = dm.createLocalDatasourceIterator();
        }
        else                 
        {            
            dm = GlobalRessources.getInstance().getDatasourceManager();
            if (dm!=null) iter = dm.createLocalDatasourceIterator();
        }
        StringBuffer line = new StringBuffer();
        
        if (iter!=null && dm!=null)
        {
            // show all datasources
            while(iter.hasNext())
            {
                Datasource datasource = (Datasource)iter.next();
                if (datasource!=null)
                {            
                    // datasource name
                    String datasourceName = datasource.getName();
                    // A datasource without a name is shown under a placeholder so the line is
                    // still written.
                    if (datasourceName==null) datasourceName = "--- name missing ---";

                    // show a link to get the datasource content (if global datasource)
                    String s = "";
                    // An empty session id means global datasources, which link to the datasource
                    // configuration and to their endpoint; session datasources link to
                    // readdatasource instead.
                    if (sessionId.equals(""))
                    {
                        s = "<a href=\"admin?command=appl " + DATASOURCE + " " + datasourceName +
                            " " + sessionId + "\">" + datasourceName + "</a>";

                        // Spaces are added until name length plus spaces reaches 50; a
                        // 12-character name gets 38 spaces, so the endpoint column starts at the
                        // same visible position.
                        for(int h=0;h+datasourceName.length()<50;h++) s += " ";

                        // show endpoint name
                        String epName = datasource.getEndpoint().getName();
                        s += "(<a href=\"admin?command=appl " + ENDPOINT + " " + epName + "\">" + epName + "</a>)" ;
                    }

                    else 
                    {                                      
                        // show a link to get the datasource content (if dynamic datasource)
                        s = "<a href=\"admin?command=appl " + READDATASOURCE + " " + datasourceName +
                            " " + sessionId + "\">" + datasourceName + "</a>";
                        
                        // For session datasources the endpoint name may be null and is replaced by
                        // "no endpoint" before padding.
                        String epName = datasource.getEndpoint().getName();

                        for(int h=datasourceName.length();h<50;h++) s += " ";

                        if (epName==null) epName = "no endpoint";

                        s += "(" + epName + ")";
                        
                        // The endpoint text is padded to 50 characters before any dynamic layer
                        // state is written.
                        for(int h=epName.length();h<50;h++) s += " ";
                        
                        // add dynamic layer data
                        DynamicLayer dynlayer = ses.getDynamicLayer(datasourceName);
                        // When the session has a DynamicLayer under the datasource name, its
                        // visibility is added as visible or hidden.
                        if (dynlayer!=null)
                        {
                            s += "dynamiclayer: ";
                            s += dynlayer.isVisible()?"visible":"hidden";
                        }                        
                    }
                    
                    // add display name (if any)
                    String displayName = datasource.getDisplayName();                    
                    // The display name is appended only when it differs from the datasource name.
                    if (displayName!=null && !displayName.equals(datasourceName))
                    {
                        // The padding here is counted from the endpoint name length (or "no
                        // endpoint") up to 40 characters.
                        for(int h=0;h+(datasource.getEndpoint().getName()==null?"no endpoint":datasource.getEndpoint().getName()).length()<40;h++) s += " ";
                        s += "  " + displayName;
                    }
                    
                    line.append(s + "\n");
                }
            }
        }
        
        Column col = new Column(line.toString());               
        return col;
    }            

    
    /**
     * Return a list of endpoints.
     */
    private PCollection applEndpoints() throws Exception
    {
        execeptionIfRestricted();

        DatasourceManager dm = GlobalRessources.getInstance().getDatasourceManager();
        StringBuffer line = new StringBuffer();
        
        // Without a global DatasourceManager the endpoint list is empty.
        if (dm!=null)
        {
            // show all endpoints
            Iterator iter = dm.createEndpointIterator();

            while(iter!=null && iter.hasNext())
            {
                Endpoint endpoint = (Endpoint)iter.next();
                if (endpoint!=null)
                {
                    String endpointName = endpoint.getName();
                    if (endpointName==null) endpointName = "--- name missing ---";
                    
                    String s = "<a href=\"admin?command=appl " + ENDPOINT + " " + endpointName + 
                            "\">" + endpointName + "</a>";
                    // The display name is looked up from the manager by endpoint name.
                    String displayName = dm.getEndpointDisplayname(endpointName);
                            
                    // A display name that ends with the endpoint name is not shown; for an
                    // endpoint "db", the display name "main db" is suppressed.
                    if (displayName!=null && !displayName.endsWith(endpointName))
                    {
                        for(int i=endpointName.length();i<50;i++) s += " ";
                        s += "  " + displayName;
                    }                
                    
                    line.append(s + "\n");                
                }
            }
        }
        
        Column col = new Column(line.toString());               
        return col;
    }            
    
    /**
     * Show a single endpoint.
     */    
    private PCollection applEndpoint() throws Exception 
    {
        execeptionIfRestricted();

        DatasourceManager ds = GlobalRessources.getInstance().getDatasourceManager();
        String endpointName = token[2];
        // A null configuration node gives a null result instead of an empty page.
        Node n = ds.getEndpointConfigNode(endpointName);
        
        if (n!=null)
        {
            String s = formatNode(n);
            Column col = new Column(s);        
            return col;
        }
        else return null;
    }        

    /** 
    * Show the versions, the main settings and (if not restricted) the environment.
    **/    
    private PCollection applVersion() throws Exception
    {
        // There is no restriction check at the top; the restriction only controls the environment
        // and system property sections at the end.
        String custLangFile = GlobalRessources.getInstance().getCBInfoParam().
            getLocalStringValue("cbinfo.lang.customtext");
        // The custom text file is reported as missing only when neither NAME.properties nor
        // NAME.xml exists.
        if ((!new File(custLangFile + ".properties").exists()) && (!new File(custLangFile + ".xml").exists()))
        {
            custLangFile += " (file missing)";
        }
             
        // Check if JAR files exist twice
        String line = "";
        // dublicateJar counts jar files whose name starts with the prefix; two or more produce the
        // warning box.
        if (dublicateJar("cbinfo"))
        {
            line += "         ***********************************************************************\n";
            line += "WARNING  *** Possible duplicate CBINFO lib. Please check the jar files (lib) ***\n";
            line += "         ***********************************************************************\n\n";            
        }
      
        if (dublicateJar("jdaf"))
        {
            line += "         ***********************************************************************\n";
            line += "WARNING  *** Possible duplicate JDAF lib. Please check the jar files (lib)   ***\n";
            line += "         ***********************************************************************\n\n";            
        }        
        
        // From here on each line is a label padded to a fixed width followed by a value read from
        // GlobalRessources, JDAFConst, CBInfoConst or a CBInfo parameter.
        line += "SpatialMap version = " + GlobalRessources.getInstance().getSpatialMapVersion() + ", " +
            GlobalRessources.getInstance().getSpatialMapDate() + "\n";
        line += "JDAF   version     = " + JDAFConst.version + "\n";
        line += "CBINFO version     = " + CBInfoConst.version + "\n\n";   
        line += "Locale             = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.locale") + "\n";            
        line += "Fallback locale    = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.locale.fallback") + "\n";        
        line += "Default data SRS   = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.data.srs") + "\n";              
        line += "Default map SRS    = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.map.srs") + "\n";        
        line += "Std. html encoding = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.html.encoding") + "\n";               
        line += "Std. xml encoding  = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.xml.encoding") + "\n";               
        line += "Std. url encoding  = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.url.encoding") + "\n\n";        
        
        // The parameter file shown here is the one set by the load command in parseLoadParam.
        line += "Parameters         = " + GlobalRessources.getInstance().getCBInfoXml() + "\n";        
        line += "Modules            = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.modules") + "\n";            
        line += "Datasources        = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.datasources") + "\n";          
        line += "Custom text        = " + custLangFile  + "\n\n";          
        
        line += "Renderer           = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.mapserver.exe") + "\n"; 
        line += "Converter          = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.ogr2ogr.exe") + "\n";                 
        line += "Transformer        = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.transformer.exe") + "\n";      
        line += "Projection lib     = " + GlobalRessources.getInstance().getCBInfoParam()
                .getLocalStringValue("cbinfo.mapserver.projlib") + "\n\n";              
        
        
        line += "OS Name            = " + System.getProperty("os.name") + "\n";
        line += "OS Architecture    = " + System.getProperty("os.arch") + "\n\n";
        line += "Java Runtime Name  = " + System.getProperty("java.runtime.name") + "\n";
        line += "Java VM Version    = " + System.getProperty("java.vm.version") + "\n";
        
        // Read directly instead of through execeptionIfRestricted, so a restricted site still
        // answers the version command but without the environment and properties.
        boolean restricted = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam()
            .getLocalStringValue("jdaf.admin.restrict"));
        
        // Show the environment if not restricted
        if (!restricted)
        {
            Map<String, String> env = System.getenv();
            if (env!=null) 
            {
                line+="\n<hr/>Environment\n";
                Set<String> keys = env.keySet();
                // Each key is padded to 42 characters after its value has been fetched, so the
                // lookup uses the unpadded key.
                for(String key : keys) 
                {
                    String value = env.get(key);
                    while (key.length()<42) key+=" ";
                    line+=" " + key + "  " + value + "\n";
                }
            }            
            
            // Show the java properties
            Properties prop = System.getProperties();
            if (prop!=null) 
            {
                line+="\n<hr/>Java system properties\n";
                // stringPropertyNames returns only properties whose key and value are Strings.
                Set<String> keys = prop.stringPropertyNames();
                for(String key : keys) 
                {
                    String value = prop.getProperty(key);
                    while (key.length()<42) key+=" ";
                    line+=" " + key + "  " + value + "\n";
                }
            }            
        }
        
        Column col = new Column(line);  
        return col;
    }

    /** 
    * List the jar files in the lib directory
    **/    
    private PCollection applLibs() throws Exception
    {
        execeptionIfRestricted();

        String line = "";
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        // The lib directory is cbinfo.webinf.dir plus the separator plus "lib".
        String libDir = param.getLocalStringValue("cbinfo.webinf.dir") + 
            File.separator + "lib";
        File dir = new File(libDir);
        // listFiles returns null when the directory is missing or unreadable; the null checks
        // below then produce a page with only the warnings.
        File f[] = dir.listFiles();
        
        // Check if JAR files exist twice
        if (dublicateJar("cbinfo"))
        {
            line += "         ***********************************************************************\n";
            line += "WARNING  *** Possible duplicate CBINFO lib. Please check the jar files (lib) ***\n";
            line += "         ***********************************************************************\n\n";            
        }
      
        if (dublicateJar("jdaf"))
        {
            line += "         ***********************************************************************\n";
            line += "WARNING  *** Possible duplicate JDAF lib. Please check the jar files (lib)   ***\n";
            line += "         ***********************************************************************\n\n";            
        }
        
        // Arrays.sort on File objects orders them by path, which puts the jar names in
        // alphabetical order for the listing.
        if (f!=null) Arrays.sort(f);
        for(int i=0;(f!=null) && (i<f.length);i++)
        {
            // Subdirectories are skipped; each file line shows name padded to 40, last-modified
            // date and size in bytes.
            if (f[i].isFile())
            {
                String s = f[i].getName();
                int h = 0;
                while (s.length()<40) {s+=" "; h++;}
                s+=" Date=" + new Date(f[i].lastModified());
                s+=" Size=" + f[i].length();
                line+=s + "\n";
            }
        }
        
        Column col = new Column(line);
        return col;
    }
    
    /**
     * Checks for more than 1 jar file starting with the prefix
     */    
    private boolean dublicateJar(String prefix) throws Exception
    {
        String line = "";
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        // The directory is worked out the same way as in applLibs, so both look at the same lib
        // folder.
        String libDir = param.getLocalStringValue("cbinfo.webinf.dir") + File.separator + "lib";
        File dir = new File(libDir);
        File f[] = dir.listFiles();
        
        int count = 0;
        // The prefix is lower-cased and compared against the lower-cased file name at position 0,
        // so the test ignores case for the prefix, while the ".jar" ending is compared
        // case-sensitively.
        prefix = prefix.toLowerCase();
        for(int i=0;(f!=null) && (i<f.length);i++)
        {
            if (f[i].isFile())
            {
                String s = f[i].getName();
                // With the prefix "cbinfo", a file cbinfoext.jar counts together with
                // cbinfo-core.jar, while the prefix "cbinfo-" used in recommendations does not
                // count it.
                if (s.endsWith(".jar") && s.toLowerCase().indexOf(prefix)==0) count++;
            }
        }
        // Returns true only for two or more matches; a missing directory yields zero and false.
        return count>1;
    }     

    /** 
    * List files in a directory
    **/    
    private PCollection applDir(String dirName) throws Exception
    {
        // A null directory name makes the two-argument version read it from token[2].
        return applDir(dirName, null);
    }     
     
    /**
     * Lists the files directly inside a directory, optionally filtered, each linked to the
     * textfile command by its canonical path.
     */
    private PCollection applDir(String dirName, FilenameFilter filter) throws Exception
    {
        execeptionIfRestricted();
        
        if (dirName==null) dirName = token[2];
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        // The directory name is resolved relative to cbinfo.wwwroot.dir, so "WEB-INF/log" names
        // the log folder of the web application.
        String dirName2 = FileNames.getAbsFilename(param, "cbinfo.wwwroot.dir", dirName);
        File dir = new File(dirName2);
        // With no filter every entry is listed; subdirectories are then dropped by the isFile
        // test.
        File f[] = (filter==null)?dir.listFiles():dir.listFiles(filter);
        String line = "";
        for(int i=0;(f!=null) && (i<f.length);i++)
        {
            if (f[i].isFile())
            {
                String fileName = f[i].getName();
                // The link passes the canonical path, which applTextFile resolves again before
                // reading.
                String s = "<a href=\"admin?command=appl " + TEXTFILE + " " + f[i].getCanonicalPath() + "\">" +
                    fileName + "</a> ";
                int h = 0;
                // Padding is added to both the name and the link text, so the visible name plus
                // spaces is 40 characters and the Date columns line up.
                while (fileName.length()<40) 
                {
                    fileName+=" "; 
                    s += " ";
                    h++;
                }
                s+=" Date=" + new Date(f[i].lastModified());
                s+=" Size=" + f[i].length();
                line+=s + "\n";
            }
        }
        Column col = new Column(line);
        return col;        
    }   
    
    /** 
    * Delete the files in a directory
    **/        
    private void deleteFiles(String dirName, FilenameFilter filter) throws Exception
    {
        execeptionIfRestricted();
        
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        // Resolves the directory the same way as applDir, so listing and deleting act on the same
        // folder.
        String dirName2 = FileNames.getAbsFilename(param, "cbinfo.wwwroot.dir", dirName);        
        File dir = new File(dirName2);
        // Only entries accepted by the filter are considered.
        File f[] = (filter==null)?dir.listFiles():dir.listFiles(filter);
        
        String line = "";
        for(int i=0;(f!=null) && (i<f.length);i++)
        {
            if (f[i].isFile())
            {
                // Only plain files are deleted; subdirectories are left in place and the result of
                // each delete is not checked.
                f[i].delete();
            }
        }
    }     
    
    /** 
    * List the temp directory
    **/      
    private PCollection applTempFiles() throws Exception
    {
        execeptionIfRestricted();
        
        GlobalRessources.getInstance().getCBInfoParam();
        // The temp folder is listed through applDir relative to the web root.
        return applDir("WEB-INF/tmp");
    }                             

    /** 
    * List the log directory
    **/       
    private PCollection applLogFiles() throws Exception
    {
        execeptionIfRestricted();
        
        GlobalRessources.getInstance().getCBInfoParam();        
        // The log folder is listed the same way; applMSDebug lists the same folder with a filter.
        return applDir("WEB-INF/log");
    }                                 

    /** 
    * Setup and find mapserver debug files
    **/       
    private PCollection applMSDebug() throws Exception
    {
        execeptionIfRestricted();
        
        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();                
        
        // Create filter for mapserver debug files
        FilenameFilter filter = new FilenameFilter() 
        {
            public boolean accept(File f, String s) 
            {
                // Accepts MapServer debug files: names starting with "msdebug_" and ending with
                // ".log".
                if (s.startsWith("msdebug_") && s.endsWith(".log")) return true;
                else return false;
            }
        };       
        
        // Do the requested setup
        if (tokenCount>2 && token[2].equalsIgnoreCase("delete")) {deleteFiles("WEB-INF/log", filter);}
        else if (tokenCount>2 && token[2].equalsIgnoreCase("start"))
        {
            // "start" sets both debug levels to 5 unless tokens 3 and 4 supply other values; the
            // levels are stored as strings in the CBInfo parameters.
            String msDebugLevel = "5";
            String msLayerDebugLevel = "5";
            if (tokenCount>3) msDebugLevel = token[3];
            if (tokenCount>4) msLayerDebugLevel = token[4];
            param.setLocalStringValue("cbinfo.mapserver.debug.level", msDebugLevel);
            param.setLocalStringValue("cbinfo.mapserver.layer.debug.level", msLayerDebugLevel);
        }
        else if (tokenCount>2 && token[2].equalsIgnoreCase("stop")) 
        {
            // "stop" sets both levels to "off" unless tokens 3 and 4 give other values.
            String msDebugLevel = "off";
            String msLayerDebugLevel = "off";
            if (tokenCount>3) msDebugLevel = token[3];
            if (tokenCount>4) msLayerDebugLevel = token[4];            
            param.setLocalStringValue("cbinfo.mapserver.debug.level", msDebugLevel);
            param.setLocalStringValue("cbinfo.mapserver.layer.debug.level", msLayerDebugLevel);
        }        
        
        // Show all mapserver debug files
        Column col = (Column)applDir("WEB-INF/log", filter);
        
        // Create the start/stop button
        String startStopButton = "";
        // The file list is built after delete, start or stop has run, so it already reflects the
        // deletion.
        String msDebugLevelList = "";
        String msLayerDebugLevelList = "";
        
        // If the debug level is a number, the debug log is on.
        String s = param.getLocalStringValue("cbinfo.mapserver.debug.level");
        // Debugging counts as on when the master level parses as an integer; "off" fails to parse
        // and leaves trace false, so the Start button and level selectors are shown.
        boolean trace = false;
        try 
        {
            Integer.parseInt(s);
            trace = true;
        }
        catch (Exception e) {}
        if (!trace) 
        {
            msDebugLevelList = "<select id=\"msdebuglevel\">" + 
                "<option>0</option>" + 
                "<option>1</option>" +
                "<option>2</option>" +
                "<option>3</option>" +
                "<option>4</option>" +
                "<option selected=\"selected\">5</option>" +
                "</select>" ;   
            msLayerDebugLevelList = "<select id=\"mslayerdebuglevel\">" + 
                "<option>0</option>" + 
                "<option>1</option>" +
                "<option>2</option>" +
                "<option>3</option>" +
                "<option>4</option>" +
                "<option selected=\"selected\">5</option>" +
                "</select>" ;                   
            // The Start button's script appends the two selected levels, producing for example
            // "appl msdebug start 5 5".
            startStopButton = "<input type=\"button\" onclick=\"execute('appl msdebug start " + 
                "' + document.getElementById('msdebuglevel').value + ' ' " +
                "+ document.getElementById('mslayerdebuglevel').value" +
                ")\" value=\"Start debug\" title=\"Start debugging mapserver for all profiles\"/>";                        
        }
        else startStopButton = "<input type=\"button\" onclick=\"execute('appl msdebug stop')\" value=\"Stop debug\" " +
            "title=\"Stop debugging mapserver for all profiles\"/>";      
        
        // Create "delete files" button
        String deleteButton = "<input type=\"button\" onclick=\"execute('appl msdebug delete')\" " + 
            "value=\"Delete files\" title=\"Delete all mapserver debug log files\"/>";
            
        // Create table with master and layer debug setup
        String commands = "<table>" +
            "<tr>" +
                "<td>" + startStopButton + "</td>";
        // The level selectors are only added while debugging is off; while it is on, the first row
        // holds only the Stop button.
        if (!trace)
            commands += "<td/>" + 
                        "<td>Master debug level</td>" +
                        "<td>" + msDebugLevelList + "</td>" + 
                        "<td>(This add a \"DEBUG x\" entry in the map section of the mapfile)</td>" +
                  "</tr>" +
                  "<tr>" +
                    "<td/><td/>" +
                    "<td>Layer debug level</td><td>" + msLayerDebugLevelList + "</td>" + 
                    "<td>(This add a \"DEBUG x\" entry in each layer section of the mapfile)</td>" +                    
                  "</tr>";
        else commands += "</tr>";
        commands += "</table>";

        // The text of the directory listing decides whether the file section and Delete button are
        // added; an empty listing shows only the control table.
        String fileList = col.toString();
        // The listing Column is reused and its value replaced by the controls followed by the
        // listing.
        col.set(commands + (fileList.length()>0?("\n\n<b>Debug log files:</b>\n" + fileList + "\n\n" + deleteButton):"")); 
        
        return col;
    }                                 

    /** 
    * Create zip files of the config, temp, log and resource directories for download
    **/    
    private PCollection applDownload() throws Exception
    {
        execeptionIfRestricted();

        CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        // The zip and language files are written to cbinfo.imagepath.dir, and the links below
        // point at them under "tmp/".
        String tmpDir = param.getLocalStringValue("cbinfo.imagepath.dir");
        // The date is year, month plus one and day joined with dashes, without zero padding, and
        // it is part of every generated file name.
        String date =   DateUtil.getCurrentYear() + "-" + 
                        (DateUtil.getCurrentMonth()+1) + "-" +
                        DateUtil.getCurrentDayOfMonth();
        String downloadConfigFileName = DOWNLOAD_CONFIG + date + ".zip";
        String downloadTmpFileName = DOWNLOAD_TMP + date + ".zip";
        String downloadLogFileName = DOWNLOAD_LOG + date + ".zip";
        String downloadResourcesFileName = DOWNLOAD_RESOURCES + date + ".zip";      
        String locale = param.getLocalStringValue("cbinfo.locale");        
        
        // Save language bundle to the tmp. directory
        String textXmlFileName = "text_" + locale + "-" + date + ".xml";
        File textXmlFile = new File(tmpDir + File.separatorChar + textXmlFileName);
        // The current language bundle is exported in XML and in properties form before zipping, so
        // both files can be downloaded next to the archives.
        GlobalRessources.getInstance().getLanguageBundle().exportAsXml(textXmlFile);
        
        String textPropFileName = "text_" + locale + "-" + date + ".properties";
        File textPropFile = new File(tmpDir + File.separatorChar + textPropFileName);
        GlobalRessources.getInstance().getLanguageBundle().exportAsProperties(textPropFile);
        
        // Create the zip files 
        MakeZip.zip(param.getLocalStringValue("cbinfo.config.dir"), 
            tmpDir + File.separatorChar + downloadConfigFileName, true);
        // Each directory named by a CBInfo parameter (config, temp, log, resources) is zipped into
        // its own file in the same target folder.
        MakeZip.zip(param.getLocalStringValue("cbinfo.temp.dir"), 
            tmpDir + File.separatorChar + downloadTmpFileName, true);
        MakeZip.zip(param.getLocalStringValue("cbinfo.log.dir"), 
            tmpDir + File.separatorChar + downloadLogFileName, true);
        MakeZip.zip(param.getLocalStringValue("cbinfo.resources.dir"), 
            tmpDir + File.separatorChar + downloadResourcesFileName, true);  
            
        // Create the text with download links
        String download = "Files ready for download\n";        
        // The links use only the file names under "tmp/", so they only work when that path serves
        // the folder named by cbinfo.imagepath.dir.
        download +=" <a href=\"tmp/" + downloadConfigFileName + "\">Config files</a>\n";
        download +=" <a href=\"tmp/" + downloadTmpFileName + "\">Temp. files</a>\n";
        download +=" <a href=\"tmp/" + downloadLogFileName + "\">Log files</a>\n";              
        download +=" <a href=\"tmp/" + downloadResourcesFileName + "\">Resource files</a>\n"; 
        download +=" <a href=\"tmp/" + textXmlFileName + "\">Current consolidated language file (.xml)</a>\n";
        download +=" <a href=\"tmp/" + textPropFileName + "\">Current consolidated language file (.properties)</a>\n";        
        
        // Return the result
        Column col = new Column(download);
        return col;        
    }                                 
    
    /** 
     * List modules
     */    
    private PCollection applModules() throws Exception
    {
        execeptionIfRestricted();

        ModuleManager mm = GlobalRessources.getInstance().getModuleManager();
        String line = "";
        if (mm!=null)
        {
            // One fixed-width line is written for each module the module manager returns.
            Vector modules = mm.getModules();
            for(int i=0;(modules!=null)&&(i<modules.size()); i++)
            {
                Module module = (Module)modules.get(i);
                
                
                // Name, version and status are passed through the inherited fill helper with
                // widths 25, 8 and 18.
                String s = fill(module.getModuleName().trim(), 25);                
                s += fill(module.getVersion(), 8);
                s += fill(module.getStatus(), 18);
                
                // The readme path is the module root directory plus readme.txt, resolved by
                // FileNames.getAbsModuleFilename.
                String readmeFilename = FileNames.getAbsModuleFilename(
                    GlobalRessources.getInstance().getCBInfoParam(), module.getRootDir() + 
                    File.separator + "readme.txt");
                File readmeFile = new File(readmeFilename);
                // A link is added only when the readme exists as a regular file; otherwise twelve
                // spaces keep the remaining columns aligned.
                if (readmeFile.exists() && readmeFile.isFile())
                {                    
                    s += "<a href=\"admin?command=appl " + TEXTFILE + " " + 
                        readmeFilename + "\">readme.txt</a>  ";
                }
                else s += "            ";
                
                // Root directory, language file and permission level follow in columns of 40, 30
                // and 12.
                s += fill(module.getRootDir(), 40) + " ";
                s += fill(module.getLanguageFile(), 30) + " ";                
                s += fill(module.getPermissionLevel(), 12);                
                line += s + "\n";
            }
        }
        Column col = new Column(line);
        return col;
    }
    
    /** 
    * Show a general stat
    **/    
    private PCollection applStat() throws Exception
    {
        // The statistics page has no restriction check; it reads counters from GlobalRessources
        // and the session manager only.
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        String maxSession = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ses.maxsession");
        GlobalRessources gr = GlobalRessources.getInstance();
         
        // The total time is the sum of the WMS, CBInfo and admin servlet totals; it is the
        // denominator of every percentage in the performance summary.
        double totalTime = gr.getStatTotal("stat.wms.servlet");
        totalTime += gr.getStatTotal("stat.cbmap.servlet");
        totalTime += gr.getStatTotal("stat.admin.servlet");
        
        String s = "System Health\n";        
        // The health check lines from recommendations come first.
        s += recommendations() + "\n";
        s += "Site\n"; 
        s += " Initialized                       " + 
            new Timestamp(GlobalRessources.getInstance().getCreateTimeInMillis()).toString() + "\n";
        s += " Last reload                       " + 
            new Timestamp(GlobalRessources.getInstance().getLastModifiedTimeInMillis()).toString() + "\n\n";            
        s += "Servlet Hits\n";   
        s += " CBinfo                            " + formatStatTime("stat.cbmap.servlet") + "\n";
        s += " WMS                               " + formatStatTime("stat.wms.servlet") + "\n";
        s += " Admin                             " + formatStatTime("stat.admin.servlet") + "\n\n";      
        
        s += "Sessions (CBInfo)\n";
        s += " Active                            count=" + sesMan.getSessionCount() + ", peak=" + sesMan.getMaxActiveCount()+", limit=" + maxSession +
            "\n";
        // Averages are the process time divided by the count, rounded to four decimals by format.
        s += " Created                           count=" + sesMan.getCreateCount() + ", elapsed=" + sesMan.getCreateProcessTime() + " sec, avg=" + format(sesMan.getCreateProcessTime()/sesMan.getCreateCount()) + " sec\n";
        s += " Removed                           count=" + sesMan.getRemoveCount() + ", elapsed=" + sesMan.getRemoveProcessTime() + " sec, avg=" + format(sesMan.getRemoveProcessTime()/sesMan.getRemoveCount()) + " sec\n\n";

        // Estimate performance
        s += "<hr/>";
        s += "Performance summary\n";
        s += " Total time elapsed                " + 
            (int)Math.round(totalTime) + " sec\n"; 
        // The configuration lines appear only when the document cache reports processing time;
        // file load time is processing time minus file-check time, so 10 s with 4 s of checks
        // gives 6 s of load.
        if (gr.getDocumentCache().getProcessingTimeInSec()>0)
        {
            double pt = gr.getDocumentCache().getProcessingTimeInSec();
            double ft = gr.getDocumentCache().getFileCheckProcessingTimeInSec();
            s += " Configuration\n";        
            s += " - File check                      " + formatTimeInPct(totalTime, ft) + "\n";       
            // formatTimeInPct prints seconds and the share of totalTime, or an empty string when
            // totalTime is not positive.
            s += " - File load                       " + formatTimeInPct(totalTime, pt - ft) + "\n";
        }
        
        s += " Map\n"; 
        // The array form adds the totals of all named statistics before computing the percentage.
        s += " - Mapserver                       " + formatTimeInPct(totalTime, 
            new String[] {"stat.rendering"}) + "\n";         
        s += " - WMS cache                       " + formatTimeInPct(totalTime, 
            new String[] {"stat.wms.cache"}) + "\n";        
        
        s += " Query and update\n";        
        // Database and ArcSDE execute and row-read totals are summed into one figure.
        s += " - Database/ArcSDE                 " + formatTimeInPct(totalTime,
            new String[] {"stat.db.execute",
                          "stat.db.readrow",
                          "stat.arcsde.execute",
                          "stat.arcsde.readrow"}) + "\n";
        s += " - HTTP (ws/wfs)                   " + formatTimeInPct(totalTime,
            new String[] {"stat.http.execute"}) + "\n";
        s += " - Shapefiles                      " + formatTimeInPct(totalTime,
            new String[] {"stat.shape.execute",
                          "stat.shape.readrow"}) + "\n\n";                          
            
        
        // Global processing
        s += "Processing\n";           
        // Each line shows count, elapsed, average, minimum and maximum for one statistic name.
        s += " Site load/reloads                 " + formatStatTime("stat.reload") + "\n";        
        s += " Renderings                        " + formatStatTime("stat.rendering") + "\n";
        s += " Page XSL transformations          " + formatStatTime("stat.xslt.page") + "\n";
        s += " Spatial queries                   " + formatStatTime("stat.spatialquery") + "\n";       
        s += " Coordinate transformations        " + formatStatTime("stat.coordinate.transformation") + "\n";
        s += " PDF creations                     " + formatStatTime("stat.pdf") + "\n";
        s += " PDF creations                     " + formatStatSize("stat.pdf.size") + "\n";        
        s += " Downloads - zip files             " + formatStatTime("stat.download") + "\n";
        s += " Downloads - zip files (size)      " + formatStatSize("stat.download.size") + "\n";          
        s += " Downloads - datasources           " + formatStatTime("stat.extract") + "\n\n";            
        
        s += "Datasources\n";
        s += " Database   queries/updates        " + formatStatTime("stat.db.execute") + "\n";
        s += "            row reads              " + formatStatTime("stat.db.readrow") + "\n";
        s += " ArcSDE     queries/updates        " + formatStatTime("stat.arcsde.execute") + "\n";
        s += "            row reads              " + formatStatTime("stat.arcsde.readrow") + "\n";
        s += " Shapefile  queries/updates        " + formatStatTime("stat.shape.execute") + "\n";
        s += "            row reads              " + formatStatTime("stat.shape.readrow") + "\n";
        s += " WFS        queries                " + formatStatTime("stat.wfs.execute") + "\n";         
        s += " WS         queries                " + formatStatTime("stat.ws.execute") + "\n";        
        s += " KMS GeoKey queries                " + formatStatTime("stat.kmsgeokey.execute") + "\n\n";  
        
        s += "<hr/>";
        // Add errors
        s += getExceptions();
        
        Column col = new Column(s);
        return col;  
    }
    
    /**
     * Return a string with all exceptions
     */    
    private String getExceptions() throws Exception
    {
        // Lists CBInfo exceptions and then WMS exceptions, one line per exception name.
        StringBuffer sb = new StringBuffer();
        
        // Get the exceptions and check if the exist
        GlobalRessources.Stats cbinfoStats = GlobalRessources.getInstance().getCBInfoExceptionStat();
        GlobalRessources.Stats wmsStats = GlobalRessources.getInstance().getWmsExceptionStat();        
        String[] exceptions = cbinfoStats.getNamesSorted();
        // A null name array skips the section; an empty array still writes the heading.
        if (exceptions!=null)
        {
            sb.append("CBInfo Exceptions\n");
            // Names are taken in the order given by getNamesSorted.
            for(String n : exceptions) sb.append(" " + getExceptionStatString(cbinfoStats, n) + "\n");
        }

        // Get the exceptions and check if the exist        
        exceptions = wmsStats.getNamesSorted();
        // The WMS section starts with a blank line to separate it from the CBInfo section.
        if (exceptions!=null) 
        {
           sb.append("\nWMS Exceptions\n");
           for(String n : exceptions) sb.append(" " + getExceptionStatString(wmsStats, n) + "\n");
        }
        return sb.toString();
    }
    
    /**
     * Get an exception string
     */    
    private String getExceptionStatString(GlobalRessources.Stats stats, String exceptionName)
    {
         // Get the exception names and format the text
        String n = exceptionName;
        while (n.length()<55) n += " ";
                 
        // The exception name is padded to 55 characters, then count, total, average, minimum and
        // maximum follow.
        String s = n +  " count=" + stats.getCount(exceptionName) + 
            ", elapsed=" + stats.getTotal(exceptionName) + " sec." +
            ", avg=" + stats.getAvg(exceptionName) + " sec." +
            ", min=" + stats.getMin(exceptionName) + " sec." +
            ", max=" + stats.getMax(exceptionName) + " sec."
            ;
                
        return s;        
    }
    
    /**
     * Return a string with recommendations on how to resolve performance problems
     */    
    private String recommendations() throws Exception
    {
        // Builds one line per check: a label, a state padded by formatStateLine, and advice text.
        StringBuffer sb = new StringBuffer();
        final String OK_TEXT = "Ok";
        CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
        
        // Test for errors. Memory consument
        sb.append(" Memory                            ");
        // Memory passes while the peak is below 80% of the maximum; for example 600 of 1000 MB
        // passes and 800 warns.
        if (((double)SessionManager.peakMem() / (double)SessionManager.maxMem()) < 0.8)
            sb.append(formatStateLine(OK_TEXT, "Memory usage is below 80% of maximum."));
        else
            sb.append(formatStateLine("WARNING", "The memory usage has been above 80% of maximum. Please increase the -Xmx in the JVM."));
        sb.append("\n");
        
        // Test for errors. Sessions
        long maxCBInfoSessions = GlobalRessources.getInstance().getCBInfoParam().
            getLocalLongValue("cbinfo.ses.maxsession");
        sb.append(" User sessions (CBInfo sessions)   ");
        // A maximum session count of zero makes the ratio infinite or NaN, and both fail the
        // comparison, so the check warns.
        if (((double)sesMan.getSessionCount() / (double)maxCBInfoSessions) < 0.8) 
            sb.append(formatStateLine(OK_TEXT, "Active session count is below 80% of maximum."));
        else sb.append(formatStateLine("WARNING", "The active sessions is above 80% of maximum. Please increase 'cbinfo.ses.maxsession' or reduce 'cbinfo.ses.autodelete.age'."));
        sb.append("\n");
        
        // Test for errors. Workers
        long maxPooledJDAFSessions = GlobalRessources.getInstance().getCBInfoParam().
            getLocalLongValue("jdaf.ses.maxpooled");
        long sessionInUse = SessionPool.getInstance().getSessionInUseCount();
        long createdSession = SessionPool.getInstance().getCreatedSessionCount();
        sb.append(" Request workers (JDAF sessions)   ");        
        // With fewer than 80% of workers busy, the check still warns if the pool has already
        // created as many workers as jdaf.ses.maxpooled; with a maximum of 20, five busy and
        // twenty created, the result is WARNING.
        if ((double)sessionInUse / (double)maxPooledJDAFSessions < 0.8)
        {        
            if (createdSession<maxPooledJDAFSessions)
                sb.append(formatStateLine(OK_TEXT, "Busy worker count is below 80% of maximum."));            
            else sb.append(formatStateLine("WARNING", "All avalaible workers has been created and used concurrently. Please increase the 'jdaf.ses.maxpooled' parameter."));            
        }
        else sb.append(formatStateLine("WARNING", "The active workers is above 80% of maximum. Please increase the 'jdaf.ses.maxpooled' parameter."));            
        sb.append("\n");        
        
        // Test for errors. Docs
        long docCacheErrorCount = GlobalRessources.getInstance().getDocumentCache().getErrorCount();
        long moduleErrorCount = GlobalRessources.getInstance().getModuleManager().getErrorCount();
        sb.append(" Configuration                     ");                        
        // The checks run in order of severity: a failed site start is fatal, failed modules are an
        // error, failed configuration files are a warning.
        if (!GlobalRessources.getInstance().isOk())                    
            sb.append(formatStateLine("FATAL ERROR", "The site could not be initialized. Please fix the errors and reload the site."));
        else if (moduleErrorCount>0) 
            sb.append(formatStateLine("ERROR", "At least 1 module has failed loading. Please fix the errors and reload the site."));
        else if (docCacheErrorCount>0) 
            sb.append(formatStateLine("WARNING", "At least 1 configuration file has failed loading. Please fix the errors and reload the site."));
        else sb.append(formatStateLine(OK_TEXT, "No module or configuration file has failed during loading."));
        sb.append("\n");
        
        // Test for errors. Libs
        sb.append(" Jar files                         ");
        // Duplicate cbinfo- jars are tested first, then duplicate jdaf- jars, then whether
        // JDAFConst.version equals "2.3.1".
        if (dublicateJar("cbinfo-")) sb.append(formatStateLine("FATAL ERROR", "Duplicate CBInfo libs. Please check the jar files (lib)."));
        else if (dublicateJar("jdaf-")) sb.append(formatStateLine("FATAL ERROR", "Duplicate JDAF libs. Please check the jar files (lib)."));
        else if (!"2.3.1".equalsIgnoreCase(JDAFConst.version)) sb.append(formatStateLine("WARNING", CBInfoConst.titleVersion + " were built with JDAF " + "2.3.1" + " but the current JDAF version is " + JDAFConst.version + ". Please check the jar files (lib)."));
        else sb.append(formatStateLine(OK_TEXT, "No dublicate CBInfo or JDAF and the version of the files match each other."));
        sb.append("\n");                

        // Test for errors. Uptime
        sb.append(" Site uptime                       ");
        long uptime = System.currentTimeMillis() - GlobalRessources.getInstance().getCreateTimeInMillis();
        // 1000 * 60 * 60 * 24 is 86,400,000 ms; any longer uptime is reported as a warning.
        if (uptime<1000 * 60 * 60 * 24) sb.append(formatStateLine(OK_TEXT, "Site has been restartet less than 24 hours ago."));
        else sb.append(formatStateLine("WARNING", "Site has been running for more than 24 hours continuously. We recommend that the site is restartet once a day."));
        sb.append("\n");

        return sb.toString();
    }
    
    private String formatStateLine(String state, String description)
    {
        // The state is padded to 14 characters so descriptions line up; "Ok" is followed by twelve
        // spaces.
        String s = state;
        while (s.length()<14) s += " ";
        s += description;
        return s;
    }
    
    /**
     * Estimate how many percent of the total time the elements with name t uses.
     */     
    private int timeInPct(double totalTime, String t1, String t2, String t3) throws Exception
    {
        GlobalRessources gr = GlobalRessources.getInstance();
        double time = 0;
        if (t1!=null) time = gr.getStatTotal(t1);  
        if (t2!=null) time = gr.getStatTotal(t2);
        if (t3!=null) time = gr.getStatTotal(t2);
                
        if (totalTime<=0) return -1;
            
        double pct = time * 100.0 / totalTime;
        return (int)Math.round(pct);
    }    
    
    /**
     * Estimate how many percent of the total time the elements with name t uses.
     */    
    private String formatTimeInPct(double totalTime, String[] t) throws Exception
    {
        // Adds the totals of all given statistic names, skipping null entries, then formats them
        // against totalTime.
        GlobalRessources gr = GlobalRessources.getInstance();
        double time = 0;
        int time_round=0;
        for(String s : t)
        {
            if (s!=null) time += gr.getStatTotal(s);
        }
        
        return formatTimeInPct(totalTime, time);
    }
    
    /**
     * Format sec and % time
     */    
    private String formatTimeInPct(double totalTime, double time)
    {
        // A non-positive total returns an empty string, which also keeps the division below from
        // running on zero.
        if (totalTime<=0) return "";

        // The share is rounded to a whole percent: 30 s of 120 s gives 25.
        int pct = (int)Math.round(time * 100.0 / totalTime);
        int timeRounded = (int)Math.round(time);
        String s = "";        
                    
        // Try to space the time and pct. reasonable        
        int pad = 8;
        // The padding shrinks by the number of extra digits in the seconds: 30 gives 8 - 1 = 7
        // spaces, 5 gives 8, and a zero time keeps 8.
        if (timeRounded>0) pad = 8 - (int)Math.log10(timeRounded);
        s = timeRounded + " sec";        
        for(int i=0;i<pad;i++) s += " ";
        // One extra space before a one-digit percentage right-aligns it: "5 sec" plus nine spaces
        // before " 4%" ends in the same column as "30 sec" plus seven before " 25%".
        if (pct<10) s+=" ";        
        s += " " + pct + "%";        
        return s;
    }
    
    /**
     * Format sec and % time
     */    
    private String formatTimeInPct_old(double totalTime, double time)
    {
        if (totalTime<=0) return "";
        
        int pct = (int)Math.round(time * 100.0 / totalTime);
        int timeRounded = (int)Math.round(time);
        String s = ""+pct;
        s+="%";
                    
        // Try to space the time and pct. reasonable    
        int pad = 8;
        if (timeRounded>0) pad = 8 - (int)Math.log10(timeRounded);
        if (pct<10) s+=" ";
        for(int i=0;i<pad;i++) s += " ";
        s+=timeRounded + " sec";
        return s;
    }    
    
    /**
     * Return time elapsed in seconds (as int)
     */    
    private int time(String t) throws Exception
    {
        GlobalRessources gr = GlobalRessources.getInstance();
        double time = 0;
        if (t!=null) time = gr.getStatTotal(t);
        return (int)Math.round(time);        
    }        
    
    /** 
    * Return format stat line
    **/    
    private String formatStatTime(String name) throws Exception
    {
        // Count, elapsed and average go through format (four decimals); minimum and maximum are
        // printed as returned.
        GlobalRessources gr = GlobalRessources.getInstance();
        return "count=" + (gr.getStatCount(name)) + 
            ", elapsed=" + format(gr.getStatTotal(name)) + " sec" + 
            ", avg=" + format(gr.getStatAvg(name)) + " sec" + 
            ", min=" + gr.getStatMin(name) + " sec" + 
            ", max=" + gr.getStatMax(name) + " sec";        
    }
    
    /** 
    * Return format stat line
    **/    
    private String formatStatSize(String name) throws Exception
    {
        GlobalRessources gr = GlobalRessources.getInstance();
        // The same layout as formatStatTime, labelled in megabytes, for statistics that record
        // sizes.
        return "count=" + (gr.getStatCount(name)) + 
            ", size=" + format(gr.getStatTotal(name)) + " mb" + 
            ", avg=" + format(gr.getStatAvg(name)) + " mb" + 
            ", min=" + gr.getStatMin(name) + " mb" + 
            ", max=" + gr.getStatMax(name) + " mb";        
    }

    /** 
    *  Show page stat
    **/    
     protected PCollection applPageStat() throws Exception
     {
         // A restricted site still gets the table, but per-call details are replaced by HIDDEN and
         // the buttons are left out.
         boolean restrict = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.admin.restrict"));
         // The default sort column is index 6, "Last call", counted from 0 in the metadata below,
         // in descending order.
         int sortOrder = 6;
         String sortDirection = "desc";

         // The third token is either reset, which clears the statistics and returns at once, or a
         // column index parsed with Integer.parseInt.
         if (tokenCount>2 && token[2]!=null)             
         {
             if (token[2].equalsIgnoreCase(RESET)) 
             {
                 // The reset link built further down sends exactly "appl pagestat reset".
                 GlobalRessources.getInstance().getPageMapper().resetPageStats();
                 Column col = new Column("Page stats cleared");   
                 return col;
             }
             else sortOrder = Integer.parseInt(token[2]);
         }
         
         // The trace flag only decides whether the Start or the Stop trace button is shown.
         boolean trace = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.tracelastresponse");        
        
         // The fourth token, when present, sets the sort direction; anything other than "asc"
         // sorts descending.
         if (tokenCount>3 && token[3]!=null) sortDirection = token[3];
            
         // Get all the the page stats
         PageStats[] stats = GlobalRessources.getInstance().getPageMapper().getAllPageStats();            

         // Create a row list
         RowMetadata rm = new RowMetadata("pagestats", 0);
         // The twelve columns are filled by position below, so their order here must match the
         // order of the set calls.
         rm.add(new ColumnMetadata("Page", 5));
         rm.add(new ColumnMetadata("Module", 5));
         rm.add(new ColumnMetadata("Page hits", 4));                      
         rm.add(new ColumnMetadata("Page errors", 4));                      
         rm.add(new ColumnMetadata("Total elapsed time", 2));
         rm.add(new ColumnMetadata("Average time", 2));
         rm.add(new ColumnMetadata("Last call", 6));   
         rm.add(new ColumnMetadata("Elapsed time (last call)", 2));
         rm.add(new ColumnMetadata("Parameters (last call)", 5));       
         rm.add(new ColumnMetadata("Exception (last call)", 5));                        
         rm.add(new ColumnMetadata("XML Response (last call)", 5));
         rm.add(new ColumnMetadata("Page definition", 5));
         // The row list is empty until one row per PageStats entry is created below.
         RowList rl = rm.createRowList();
            
         // Spool all page stats to the rowset
         for(int i=0;(stats!=null) && (i<stats.length);i++)
         {
             Row r = rl.createRow();
             String pageName = stats[i].getPageName();
                
             // Get the page definition (if any)
             Page page = null;
             // A page that the mapper cannot supply is treated as missing; its Module and
             // definition cells show UNKNOWN.
             try
             {
                 page = GlobalRessources.getInstance().getPageMapper().getPage(pageName);
             }
             catch (Exception e) {};
             
             // Set the page values
             int idx = 0;
             // idx advances once per column, in the same order as the metadata, with a value
             // written for each of the twelve columns of each row.
             r.column(idx++).set(pageName);    
             r.column(idx++).set(page!=null?page.getModuleName():UNKNOWN);                          
             r.column(idx++).set(stats[i].getCount());
             r.column(idx++).set(stats[i].getErrorCount());             
             r.column(idx++).set(stats[i].getElapsedTime());
             r.column(idx++).set(stats[i].getAvgElapsedTime());
             r.column(idx++).set(stats[i].getLastTimestamp());
             r.column(idx++).set(stats[i].getLastTime());
                
             // Add last call details (hidden if restricted)
             if (restrict) r.column(idx++).set(HIDDEN);             
             else r.column(idx++).set(stats[i].getLastParm()==null?null:textEncode(stats[i].getLastParm().toString()));
             if (restrict) r.column(idx++).set(HIDDEN);
             else r.column(idx++).set(stats[i].getLastException());
             // The response column links the last XML response file with removefromcache, or is
             // left empty when no response file was recorded.
             if (restrict) r.column(idx++).set(HIDDEN);
             else if (stats[i].getLastResponseFilename()!=null && !restrict) 
             {                    
                 r.column(idx++).set("<a href=\"admin?command=appl " + XMLFILE +
                     " " + stats[i].getLastResponseFilename() + " " + REMOVEFROMCACHE + "\">" + 
                     stats[i].getLastResponseFilename() + "</a>");                 
             }
             else r.column(idx++).set("");
             // The page definition is HTML-encoded and wrapped in pre tags so its layout is kept.
             if (restrict) r.column(idx++).set(HIDDEN);             
             else if (page!=null) r.column(idx++).set("<pre>" + textEncode(page.getPrettyPrintPage()) + "</pre>");  
             else r.column(idx++).set(UNKNOWN);
         }
           
         // Sort the table (if we have any rows)
         Sort sorter = new Sort();
         // After the sort the direction is swapped, so the header links built later request the
         // opposite order; asking for asc sorts ascending and makes the next header click sort
         // descending.
         if (sortDirection.equalsIgnoreCase("asc")) 
         {
             sorter.addColumnAsc(sortOrder);
             sortDirection = "desc";
         }    
         else
         {
             sorter.addColumnDesc(sortOrder);
             sortDirection = "asc";
         }    
         // The sorted result replaces rl before the table is built.
         rl = sorter.execute(rl).toRowList(); 
         
         // Create toggle trace option
         String traceButton = "";
         String resetButton = "";
         // Buttons are only offered on unrestricted sites; both act through the execute script
         // with an admin command.
         if (!restrict) 
         {
            resetButton = "<input type=\"button\" onclick=\"execute('appl " + PAGESTAT + " " + RESET + "')\" " +
                 "value=\"Reset\" title=\"Reset page stats\"/>";            
            // Tracing is toggled by setting cbinfo.tracelastresponse through the setparam command.
            if (!trace) traceButton = "<input type=\"button\" onclick=\"execute('setparam cbinfo.tracelastresponse true')\" " +
                "value=\"Start trace\" title=\"Start tracing the last XML page response\"/>" +
                "<br/><i>Activate 'Start trace' to collect the XML responses from the pages.";
            else traceButton = "<input type=\"button\" onclick=\"execute('setparam cbinfo.tracelastresponse false')\" " +
                "value=\"Stop trace\" title=\"Stop tracing the last page response\"/>";
         }                             

         // Format the HTML table         
         String sortLink = "<a href=\"admin?command=appl " + PAGESTAT + " #columnindex# " + sortDirection + 
            " \" " +
            "title=\"Change sort order\">#columnname#</a>";                                 
         
         
         // createHtmlTable replaces #columnindex# and #columnname# in the sort link for each
         // header cell, so every header calls pagestat with its own column index and the swapped
         // direction.
         Column col = new Column(resetButton  + " " + traceButton + "\n" +
             createHtmlTable(rl, "Page statistics", sortLink));             
         return col;
     }

     /** 
     *  Show the WMS Cache
     **/    
     protected PCollection applWmsCache() throws Exception
     {        
         // lastused and mostused return the entry lists at once; any other third token is ignored
         // and the settings page is shown.
         if (tokenCount>2 && token[2]!=null) 
         {
            if (token[2].equalsIgnoreCase(LASTUSED)) return applWmsCacheLastUsed();
            else if (token[2].equalsIgnoreCase(MOSTUSED)) return applWmsCacheMostUsed();
         }
          
         
         // There is no restriction check here; restriction only removes the buttons.
         boolean restrict = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.admin.restrict"));
         // Get the binary cache

         BinaryCache binCache = GlobalRessources.getInstance().getWmsCache();
         StringBuffer s = new StringBuffer();                       
         
         // All settings are read from the CBInfo parameters on each call, so the page shows the
         // current values.
         boolean cacheEnabled = GlobalRessources.getInstance().getCBInfoParam().getLocalBooleanValue("cbinfo.wms.cache.enable");
         String requestFilter = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.requestfilter");
         String persistentFilter = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.filter");
         String acceptLayers = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptlayers");
         String rejectLayers = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectlayers");
         String acceptContentTypes = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.acceptcontenttypes");    
         String rejectContentTypes = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.rejectcontenttypes");            
         long maxSize = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.size");
         String keyExpression = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.keyexpression");          
         String persistentKeyExpression = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.keyexpression");               
         String transientDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");                         
         String persistentDir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");                                     
         
         // Create buttons
         if (!restrict) 
         {           
             // Show mostused list
             s.append("<input type=\"button\" onclick=\"execute('appl " + WMSCACHE + " " + MOSTUSED + "')\" " +
                "value=\"Most used\" title=\"Show the most used cache entrie\">&nbsp;");                 
        
             // Show lastused list           
             s.append("<input type=\"button\" onclick=\"execute('appl " + WMSCACHE + " " + LASTUSED + "')\" " +
                "value=\"Last used\" title=\"Show the last used cache entries\"/>&nbsp;");            
         
             // Show content button
             s.append("<input type=\"button\" onclick=\"execute('appl " + WMSCACHESHOW + "')\" " + 
                 "value=\"Content\" title=\"Show the cache directories. The directories can be deleted\" />&nbsp;");             
            
         
            // Statistics reset button
            s.append("<input type=\"button\" onclick=\"" +
                "execute('appl " + WMSCACHECLEAR + " stats')\" " +                
                 "value=\"Reset statistics\" title=\"Reset the statistics (the cache state below).\"/>&nbsp;");
            // This note is shown only with the buttons, that is, on unrestricted sites.
            s.append("<br/><i>The cache will reset and the transient cache cleared when the site is reloaded or shut down.<i><br/>");
         }
         
         // Create cache status
         if (cacheEnabled)
         {
             // The state table is only shown when the cache is enabled; the settings table follows
             // in either case.
             s.append("<h2>Cache state</h2>");
             s.append("<table border=\"1\">");
             s.append("<tr><td><b>Cache index entries</b><br/><i>The current number of transient and used persistent cache entries.</i></td><td>" + binCache.getCacheCount() + "</td></tr>");
             s.append("<tr><td><b>Cache hits</b></td><td>" + binCache.getCacheHits() + "</td></tr>");                 
             s.append("<tr><td><b>Cache miss</b></td><td>" + binCache.getCacheMiss() + "</td></tr>");    
             s.append("<tr><td><b>Cache inserts</b></td><td>" + binCache.getCacheInserts() + "</td></tr>");    
             s.append("<tr><td><b>Cache deletes</b></td><td>" + binCache.getCacheDeletes() + "</td></tr>");    
             s.append("<tr><td><b>Cache overhead</b></td><td>" + AdminServletUtils.formatDouble(binCache.getCacheOverheadInSec()) + " secs.</td></tr>");          
             // The average overhead per hit is shown only when there has been at least one hit,
             // avoiding a division by zero.
             if (binCache.getCacheHits()>0)
                 s.append("<tr><td><b>Avg. overhead pr. cache hit</b></td><td>" + AdminServletUtils.formatDouble(binCache.getCacheOverheadInSec()/binCache.getCacheHits()) + " secs.</td></tr>");          
             // The percentage comes from cachePerformanceGainInPct.
             s.append("<tr><td><b>Cache performance improvement</b><br/><i>Rendering performance improvements by using the cache.</td><td>" + cachePerformanceGainInPct() + " %</td></tr>");                 
             s.append("</table>");
         }
         
         // Create cache settings
         s.append("<h2>Cache settings</h2>");
         s.append("<table border=\"1\">");             
         // Each setting is shown as read; string values are trimmed and followed by a non-breaking
         // space so empty cells keep their borders.
         s.append("<tr><td><b>Cache enabled</b></td><td>" + cacheEnabled + "</td></tr>");             
         s.append("<tr><td><b>Maximum number of entries in the cache</b></td><td>" + maxSize + "</td></tr>");             
         s.append("<tr><td><b>Request filter</b><br><i>The requests which match the filter will be cached if the layers also match the accept layers list and not match the reject layers list.</i></td><td>" + requestFilter.trim() + "&nbsp;</td></tr>");        
         s.append("<tr><td><b>Accept layers</b></td><td>" + acceptLayers.trim() + "&nbsp;</td></tr>");
         s.append("<tr><td><b>Reject layers</b></td><td>" + rejectLayers.trim() + "&nbsp;</td></tr>");
         s.append("<tr><td><b>Accept content types</b></td><td>" + acceptContentTypes.trim() + "&nbsp;</td></tr>");
         s.append("<tr><td><b>Reject content types</b></td><td>" + rejectContentTypes.trim() + "&nbsp;</td></tr>");         
         s.append("<tr><td><b>Transient directory</b></td><td>" + transientDir.trim() + "&nbsp;</td></tr>");
         s.append("<tr><td><b>Maximum time-to-live for transient entries</b></td><td>" + binCache.getTransientTimeToLiveInSec() + " sec.</td></tr>");         
         s.append("<tr><td><b>Transient cache key expression</b></td><td>" + keyExpression.trim() + "</td></tr>");                          
         s.append("<tr><td><b>Persistent directory</b></td><td>" + persistentDir.trim() + "&nbsp;</td></tr>");
         s.append("<tr><td><b>Maximum time-to-live for persistent entries</b></td><td>" + binCache.getPersistentTimeToLiveInSec() + " sec.</td></tr>");         
         s.append("<tr><td><b>Persistent cache key expression</b></td><td>" + persistentKeyExpression.trim() + "&nbsp;</td></tr>");                          
         s.append("<tr><td><b>Persistent filter</b><br/><i>The entries which match the filter will placed in the persistent cache. The filter overrules the theme wmscaching setting.</i></td><td>" + persistentFilter.trim() + "&nbsp;</td></tr>");                          
         s.append("</table>");       
         return new Column(s.toString());
     }
     
     /** 
     *  Show the WMS Cache - most used entries
     **/    
     private PCollection applWmsCacheMostUsed() throws Exception
     {
         // At most 100 entries are requested, sorted by hit count and then by last use, both
         // descending.
         int maxRow = 100;            
         Sort sorter = new Sort();
         sorter.addColumnDesc("hits");
         sorter.addColumnDesc("lastused");
         BinaryCache binCache = GlobalRessources.getInstance().getWmsCache();
         // The cache builds the row list itself from the row limit and sorter; createHtmlTable
         // renders it without a caption or sort links.
         RowList rl = binCache.getHitCountContentList(maxRow, sorter);
         StringBuffer s = new StringBuffer();
         s.append("<h2>Most used entries</h2>");
         s.append(createHtmlTable(rl, null, null));                 
         return new Column(s.toString());         
     }     
     
     /** 
     *  Show the WMS Cache - last used entries
     **/    
     private PCollection applWmsCacheLastUsed() throws Exception
     {
         int maxRow = 100;            
         Sort sorter = new Sort();
         // The same listing as most-used with the sort keys reversed: last use first, then hits.
         sorter.addColumnDesc("lastused");
         sorter.addColumnDesc("hits");
         BinaryCache binCache = GlobalRessources.getInstance().getWmsCache();
         RowList rl = binCache.getLastUsedContentList(maxRow, sorter);
         StringBuffer s = new StringBuffer();
         s.append("<h2>Last used entries</h2>");
         s.append(createHtmlTable(rl, null, null));             
         return new Column(s.toString());
     }     
     
     /** 
     *  Calculate the performance gain by using the cache
     **/    
     private long cachePerformanceGainInPct()  throws Exception
     {         
         // Return 0 if no hits to the cache
         long hitCount = GlobalRessources.getInstance().getWmsCache().getCacheHits();
         // Without hits the gain is 0.
         if (hitCount<=0) return 0;
         GlobalRessources gr = GlobalRessources.getInstance();
             
         // Return 100 if no rendering has been done
         double totalRendering = gr.getStatTotal("stat.rendering");
         // With hits but no rendering time recorded, every image came from the cache and the gain
         // is 100.
         if (totalRendering<=0) return 100;
             
         // The time saved is estimated as the average rendering time multiplied by the number of
         // hits.
         double avgRendering = gr.getStatAvg("stat.rendering");
         double wmsCacheTotal = GlobalRessources.getInstance().getWmsCache().getCacheOverheadInSec();           
         // Saved time minus cache overhead, in percent of saved time plus actual rendering time:
         // average 0.5 s, 100 hits, 5 s overhead and 50 s rendering give (50 - 5) * 100 / (50 +
         // 50) = 45.
         long result = Math.round(
             ((avgRendering * hitCount - wmsCacheTotal) * 100) / 
             (avgRendering * hitCount + totalRendering));           
         return result;
     }
     
     /** 
     *  Clear the WMS Cache
     **/    
     protected PCollection applWmsCacheClear() throws Exception
     {
         execeptionIfRestricted();
          
         // Without an argument, or with an unknown one, only the transient part is cleared.
         BinaryCache.ClearType clearType = BinaryCache.ClearType.clearTransient;         
         if (tokenCount>2)
         {
             // all, persistent and stats select the other clear types; the Reset statistics button
             // on the cache page sends stats.
             if (token[2].equalsIgnoreCase("all")) clearType = BinaryCache.ClearType.clearAll;
             else if (token[2].equalsIgnoreCase("persistent")) clearType = BinaryCache.ClearType.clearPersistent;          
             else if (token[2].equalsIgnoreCase("stats")) clearType = BinaryCache.ClearType.clearStats;          
         }
         
         // The result names the clear type by its description.
         GlobalRessources.getInstance().getWmsCache().clear(clearType);         
         return new Column("WMS Cache (" + clearType.getDescription() + ") cleared");
     }

     /** 
     *  Show the WMS Cache content
     **/    
     protected PCollection applWmsCacheShow() throws Exception
     {
         execeptionIfRestricted();
                  
         GlobalRessources.getInstance().getWmsCache();
         String persistentDirName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");                                     
         String transientDirName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");                                     
         
         // Build cache diretory tree
         StringBuffer sb = new StringBuffer();
         File persistentdir = new File(persistentDirName);
         File transientdir = new File(transientDirName);
         
         // cbinfo.wms.cache.admin.showlevels limits how deep the tree is listed; the persistent
         // tree comes first, then the transient one.
         long maxLevels = GlobalRessources.getInstance().getCBInfoParam().getLocalLongValue("cbinfo.wms.cache.admin.showlevels");
         recurseShowWmsCacheDir(persistentdir, sb, maxLevels, 0);
         sb.append("<br/>");
         recurseShowWmsCacheDir(transientdir, sb, maxLevels, 0);
         
         // The header states the limit and the parameter that controls it.
         String header = "<p><h2>Cache directories</h2>Only the upper " + maxLevels + 
             " levels are showed.<br/>The number of levels can be changed by changing the value the " +
                 "<i>" + "cbinfo.wms.cache.admin.showlevels" + "</i> parameter.</p>";
         return new Column(header + "<pre>" + sb.toString() + "</pre>");
     }                                       
     
     
     /**
      * Writes one line for dir and then recurses into its subdirectories until maxLevels is
      * reached; files are not listed.
      */
     protected void recurseShowWmsCacheDir(File dir, StringBuffer output, long maxLevels, int level) throws Exception
     {
         // A missing directory writes nothing.
         if (dir==null || !dir.exists()) return;
         
         // Create indentation
         StringBuffer prefix = new StringBuffer();
         // Each level adds two spaces of indentation.
         for(int i=1;i<=level;i++)prefix.append("  ");
         
         //  Add path
         output.append(prefix);
         // Every directory, including the two roots, gets a delete link with its canonical path,
         // which applWmsCacheDelete checks before deleting.
         output.append("<a href=\"admin?command=appl " + WMSCACHEDELETE + " " + dir.getCanonicalPath() + 
             "\" title=\"Delete all files and subdirectories\">[delete]</a>    ");             
         // Root directories are shown in bold italic without a date; deeper ones get a date after
         // padding.
         if (level==0) output.append("<b><i>");
         output.append("    ");
         output.append(dir.getName());         
         if (level==0) output.append("</i></b>");
         
         // add "date last modified"
         else 
         {
             // add enough spaces
             for(int i=0;i + dir.getName().length() + level * 2 < 70;i++) output.append(" ");      
             // Spaces are added until the name plus two spaces per level reach 70 characters, so
             // the last-modified timestamps form a column.
             output.append(new Timestamp(dir.lastModified()));             
         }
         output.append("<br/>");
              
         // Stop process at the max. level
         if (level>=maxLevels) return;
                  
         // Get and traverse sub directories
         File[] files = dir.listFiles();
         // Recursion stops at level maxLevels, so with a limit of 2 the root, its children and its
         // grandchildren are listed.
         if (files!=null)
         {    
             for(File f : files)
               if (f.isDirectory()) recurseShowWmsCacheDir(f, output, maxLevels, level + 1);
         }
     }
     
     /** 
     *  Delete a File in the WMS Cache content
     **/    
     protected PCollection applWmsCacheDelete() throws Exception
     {
         // Expects a path in token[2]; without one the directory tree is simply shown again.
         execeptionIfRestricted();
                       
         String persistentDirName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.persistent.dir");                                     
         String transientDirName = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.wms.cache.transient.dir");                                     
        
         if (tokenCount>=3)
         {
             File persistentDir = new File(persistentDirName);
             File transientDir = new File(transientDirName);
             // A path that does not exist gives a null result.
             File deleteDir = new File(token[2]);

             // Check that the directory does exist
             if (deleteDir==null || !deleteDir.exists()) return null;
             // The path must be one of the two cache directories or lie below one of them; any
             // other path raises an exception and nothing is deleted.
             if (!isInsideDir(deleteDir, persistentDir) && !isInsideDir(deleteDir, transientDir))
                 throw new Exception("This path is not a part of the persistent or transient wmscache directories");
             
             // Deletion runs before the tree is rebuilt, so the returned page no longer shows the
             // deleted directory.
             recurseDeleteWmsCacheDir(deleteDir);
         }   
         
         // Return the file tree
         return applWmsCacheShow();
     }                                       
     
     /**
      * Checks if a directory is the base directory or lies below it
      */
     private boolean isInsideDir(File dir, File base) throws IOException
     {
         // Canonical paths resolve "." and ".." and symbolic links, so /cache/../etc is compared
         // as /etc and is not inside /cache.
         String d = dir.getCanonicalPath();
         String b = base.getCanonicalPath();
         if (d.equals(b)) return true;
         // The separator is appended before the prefix test so /cache2 is not taken as lying
         // inside /cache.
         String prefix = b.endsWith(File.separator) ? b : b + File.separator;
         // A directory equal to the base also counts, so a whole cache root may be deleted.
         return d.startsWith(prefix);
     }
     
     
     /**
      * Deletes depth-first: contents first, then the directory itself.
      */
     protected void recurseDeleteWmsCacheDir(File dir) 
     {
         if (dir==null || !dir.exists()) return;
                  
         // listFiles returns null for a directory that cannot be read; then only the final delete
         // is tried.
         File[] files = dir.listFiles();
         if (files!=null)
         {    
             for(File f : files)
             { 
                // Subdirectories are emptied recursively before the loop moves on; File.delete
                // does not remove a directory that still has entries.
                if (f.isDirectory()) recurseDeleteWmsCacheDir(f);
                else f.delete();
             }
         }
         // The directory is deleted last, once its contents are gone; failures are not reported.
         dir.delete();
     }
     
    /** 
    *  Show the current http requests and sessions
    **/    
    protected PCollection applHttpRequests() throws Exception
    {
        // No restriction check; a restricted site sees sequence number, elapsed time and type,
        // with the parameters hidden.
        boolean restrict = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("jdaf.admin.restrict"));
        
        // Each ActivityRecord returned by the iterator becomes one table row.
        Iterator<ActivityRecord> iter = GlobalRessources.getInstance().getRunningHttpRequests().getIterator();
        StringBuffer sb = new StringBuffer();
        sb.append("<b>HTTP activity - Running WMS requests and CBInfo page requests</b></br></br>");
        sb.append("<table border=\"1\"><tr><th>Sequence number</t><th>Elapsed time in seconds</th><th>Type</th><th>Parameters</th></tr>");
        while (iter!=null && iter.hasNext())
        {
            ActivityRecord rec = iter.next();
            StringBuffer sb2 = new StringBuffer();
            sb2.append("<tr>");
            sb2.append("<td>");
             sb2.append(rec.getId());
            sb2.append("</td>");
            sb2.append("<td>");
             sb2.append(rec.getElapsedTimeinSec());
            sb2.append("</td>");
            sb2.append("<td>");
             sb2.append(rec.getCategory());
            sb2.append("</td>");
            sb2.append("<td>");           
                // The text is HTML-encoded; a null text is appended as the string "null" by
                // StringBuffer.
                if (restrict) sb2.append(HIDDEN);             
                else sb2.append(rec.getText()==null?null:textEncode(rec.getText().toString()));            
            sb2.append("</td>");    
            sb2.append("</tr>");
            sb.append(sb2);
        }
        sb.append("</table>"); 
        return new Column(sb.toString());
    }  
    
    /** 
    *  Show the WMS layer stats. 
    **/    
    protected PCollection applWmsLayerStats() throws Exception
    {
        // reset clears the overall, tiled and non-tiled layer statistics and then renders the now
        // empty table; tiled and nontiled switch to the filtered views.
        if (tokenCount>2 && token[2]!=null) 
        {
            if (token[2].equalsIgnoreCase(RESET)) 
            {
                GlobalRessources.getInstance().getWmsLayersStat().clear();
                GlobalRessources.getInstance().getWmsLayerTiledStat().clear();                
                GlobalRessources.getInstance().getWmsLayerNonTiledStat().clear();                                
            }
            else if (token[2].equalsIgnoreCase(TILED)) return applWmsLayerSubStats(true);
            else if (token[2].equalsIgnoreCase(NONTILED)) return applWmsLayerSubStats(false);
        }
            
        // The buttons re-enter the command with tiled, nontiled or reset as the third token.
        StringBuffer sb = new StringBuffer();
        sb.append("<b>WMS Layer statistic. Most greedy layers first.</b></br></br>");
        sb.append("<input type=\"button\" onclick=\"execute('appl " + WMSLAYERSTAT + " " + TILED + "')\" value=\"Tiled\" title=\"Only tiled layers\"/>");
        sb.append("<input type=\"button\" onclick=\"execute('appl " + WMSLAYERSTAT + " " + NONTILED + "')\" value=\"Non-tiled\" title=\"Only non-tiled layers\"/>");
        sb.append("<input type=\"button\" onclick=\"execute('appl " + WMSLAYERSTAT + " " + RESET + "')\" value=\"Reset\" title=\"Reset WMS Layer stats\"/><br/><br/>");
        sb.append("<table border=\"1\"><tr><th>Servicename: layers</t><th>Total elapsed<br/>time in seconds</th><th>Count</th><th>Avg. time</th><th>Min. time</th><th>Max. time</th></tr>");
        // Rows are sorted by the total column in descending order, so the layers with the most
        // time come first.
        RowList rl = state2RowList(GlobalRessources.getInstance().getWmsLayersStat(), "total", true);
        
        for(int i=0;(rl!=null) && (i<rl.size());i++)
        {
            StringBuffer sb2 = new StringBuffer();
            
            Row r = rl.row(i);
            sb2.append("<tr>");
            // Each row's cells are written in metadata order: layers, total, count, avg, min, max.
            for(int h=0;h<r.size();h++)
            {
                sb2.append("<td>");
                 sb2.append(r.column(h).toString());
                sb2.append("</td>");                
            }
            sb.append(sb2);
        }
        sb.append("</table>"); 
        return new Column(sb.toString());
    }  
    
    /** 
    *  Show the WMS layer stats. 
    **/    
    protected PCollection applWmsLayerSubStats(boolean tiled) throws Exception
    {
        // The tiled flag picks one of the two statistics sets and the heading; the table itself is
        // built the same way as the overall view.
        RowList rl = null;
        StringBuffer sb = new StringBuffer();
        if (tiled) 
        {
            sb.append("<b>WMS tiled layer statistic. Most greedy layers first.</b></br></br>");
            rl = state2RowList(GlobalRessources.getInstance().getWmsLayerTiledStat(), "total", true);        
        }
        else 
        {
            sb.append("<b>WMS non-tiled layer statistic. Most greedy layers first.</b></br></br>");
            rl = state2RowList(GlobalRessources.getInstance().getWmsLayerNonTiledStat(), "total", true);        
        }
        sb.append("<table border=\"1\"><tr><th>Servicename: layers<th>Total elapsed<br/>time in seconds</th><th>Count</th><th>Avg. time</th><th>Min. time</th><th>Max. time</th></tr>");
        for(int i=0;(rl!=null) && (i<rl.size());i++)
        {
            StringBuffer sb2 = new StringBuffer();
            
            Row r = rl.row(i);
            sb2.append("<tr>");
            for(int h=0;h<r.size();h++)
            {
                sb2.append("<td>");
                sb2.append(r.column(h).toString());
                sb2.append("</td>");                
            }
            sb.append(sb2);
        }
        sb.append("</table>"); 
        return new Column(sb.toString());
    }    
        
    /** 
    *  Convert stats object to a row list for HTML generation. 
    **/    
    protected RowList state2RowList(GlobalRessources.Stats stats, String sortOrder, boolean descending) throws Exception
    {
        // Create a row list
        RowMetadata rm = new RowMetadata(0);
        // The six columns are filled by index in the loop below, in the order added here.
        rm.add(new ColumnMetadata("layers", 5));
        rm.add(new ColumnMetadata("total", 2));
        rm.add(new ColumnMetadata("count", 4));
        rm.add(new ColumnMetadata("avg", 2));
        rm.add(new ColumnMetadata("min", 2));
        rm.add(new ColumnMetadata("max", 2));            
        RowList rl = rm.createRowList("WMS Layer Stat");
        
        // A null statistics object yields an empty row list that still has its columns.
        if (stats!=null)
        {        
            // Spool all page stats to the rowset
            for(String n : stats.getNames())
            {
                Row r = rl.createRow();
                r.column(0).set(n);    
                // Times are rounded to three decimals with Math.rint, which rounds halves to even:
                // 1.23456 becomes 1234.56, rint gives 1235, and the result is 1.235.
                r.column(1).set(Math.rint(stats.getTotal(n) * 1000)/1000);
                r.column(2).set(stats.getCount(n));
                r.column(3).set(Math.rint(stats.getAvg(n)  * 1000)/1000);
                r.column(4).set(Math.rint(stats.getMin(n)  * 1000)/1000);
                r.column(5).set(Math.rint(stats.getMax(n) * 1000)/1000);
            }

            // Sort the table (if we have any rows)
            if (sortOrder!=null)
            {
                // Sorting is by column name, and only when a name is given; otherwise rows stay in
                // the order of getNames.
                Sort sort = new Sort();
                if (descending) sort.addColumnDesc(sortOrder);
                else sort.addColumnAsc(sortOrder);
                rl = sort.execute(rl).toRowList();                             
            }    
        }    
        return rl;
    }
    
    
    /** 
    *  Read a text file and append each line to a Stringbuffer.
    *  This is often used to read and display a text file
    **/  
    private void readTextFile(String textFile, String searchText, StringBuffer textResult) throws FileNotFoundException, IOException
    {        
         // Read and format text file line line by line and add it to the result
         if (textFile!=null && !textFile.equals(""))
         {
             // Reads with FileReader, which uses the platform default character set; a missing
             // file throws FileNotFoundException to the caller.
             File f = new File(textFile);
             BufferedReader reader = new BufferedReader(new FileReader(f));
             // The finally block closes the reader even when reading fails part way.
             try 
             {
                 int count = 0;
                 String l = reader.readLine();
                 while (l!=null) 
                 {
                     count++;
                     boolean show = true;
                     // Without search text every line is kept; with one, a line is kept when it
                     // contains the text, compared case-sensitively.
                     if (searchText!=null) show = (l.indexOf(searchText)>=0);
                     if (show) 
                     {
                        textResult.append(l);
                        textResult.append("\n");
                     }
                     l = reader.readLine();
                 }
                 // The count covers every line read, not only the lines kept by the search.
                 textResult.append("\n" + count + " lines of text\n");
             } 
             finally 
             {
                 reader.close();
             }                
         }    
    }

    ////////////////////////////////////////////////////////
    // LOAD COMMAND
    ////////////////////////////////////////////////////////

    /**
     * Parses a "load" command.
     * <br>Structure: <b>load</b> "file".
     * <br><br>The parameter names the XML parameter file to use for the site.
     *
     * @throws Exception .
     */
    protected void parseLoadParam() throws Exception
    {
            println("parseLoadParam");

            // The file name is the first parameter after "load"; without it the command fails with
            // a syntax error.
            if (tokenCount<2) throw new Exception("Syntax error: parameter expected");

            // Only the name is passed on; applVersion later reports the same value as the
            // parameter file.
            String filename=token[1];

            // Set the parameter file
            GlobalRessources.getInstance().setCBInfoXml(filename);
    }

    ////////////////////////////////////////////////////////
    // OTHER METHODS
    ////////////////////////////////////////////////////////

     /**
     * Returns number x rounded to 4 decimal places. Example: format(10.123456) = 10.1235
     *
     * @param x number to format
     * @return number rounded to 4 decimal places
     */
     protected double format ( double x )
     {
         // Math.round on a double returns a long, and dividing by 10000.0 brings it back to a
         // double; halves round upwards, so -0.00005 gives Math.round(-0.5) = 0 and the result is
         // 0.0.
         return Math.round( x * 10000 ) / 10000.0;
     }

     /**
      * Encodes special characters into usable ASCII.
      * 
      * The method should only be used for plain text. All tags are not interpreted.
      *
      * @param s1 the string to encode.
      * @return the formatted string.
      */
     protected String textEncode(String s1)
     {
         // Works character by character; a null argument fails at toCharArray with a
         // NullPointerException.
         char[] x = s1.toCharArray();
         StringBuffer sb = new StringBuffer();

         for (int i=0; i<x.length; i++)
         {
             switch (x[i])
             {
                 // The ampersand is escaped too, so existing entities are shown literally: "&lt;"
                 // becomes "&amp;lt;".
                 case'&':   sb.append("&amp;"); break;
                 case'<':   sb.append("&lt;"); break;
                 case'>':   sb.append("&gt;"); break;
                 case'\u00c5':   sb.append("&#197;"); break;
                 case'\u00c6':   sb.append("&#198;"); break;
                 case'\u00c9':   sb.append("&#201;"); break;
                 case'\u00d8':   sb.append("&#216;"); break;
                 case'\u00e5':   sb.append("&#229;"); break;
                 case'\u00e6':   sb.append("&#230;"); break;
                 case'\u00e9':   sb.append("&#233;"); break;
                 case'\u00f8':   sb.append("&#248;"); break;
                 // All other characters, including other non-ASCII ones, are copied unchanged.
                 default:   sb.append(x[i]);
             }
         }
         return sb.toString();
     }     
     
     /**
      * Called at the start of handlers, before anything is read or changed, so a restricted site
      * gets an exception and no output.
      */
     private void execeptionIfRestricted() throws Exception
     {
        // StringUtil.isTrue decides how the jdaf.admin.restrict text is read as a boolean.
        boolean restricted = StringUtil.isTrue(GlobalRessources.getInstance().getCBInfoParam()
            .getLocalStringValue("jdaf.admin.restrict"));         
            
        // The message is the same for every command.
        if (restricted) throw new Exception("Command not allowed");
     }
     
    /**
     * Builds an HTML table with a header row from the row list's column names and one row per data
     * row; a null list gives an empty table.
     */
    private String createHtmlTable(RowList rl, String header, String sortLinkMask)
    {
        StringBuffer sb = new StringBuffer();                        
        sb.append("<table border=1>");                                                  
        // The caption is only added when a header text is given; the WMS entry lists pass null.
        if (header!=null) sb.append("<caption><b>" + header + "</b></caption>");
        sb.append("<tr>");
        for(int i=0;(rl!=null) && (i<rl.getMetadata().size());i++) 
        {
            sb.append("<th>");                
            
            // Without a mask the header shows the plain column name; with one, each header is the
            // mask with its placeholders filled.
            if (sortLinkMask==null) sb.append(rl.getMetadata().column(i).getName());
            else
            {
                // String.replaceAll treats the first argument as a regular expression and the
                // second as a replacement pattern; the placeholders contain no regex special
                // characters.
                String s = sortLinkMask.replaceAll("#columnindex#", "" + i);
                s = s.replaceAll("#columnname#", rl.getMetadata().column(i).getName());
                sb.append(s);
                
            }
            sb.append("</th>");
        }
        sb.append("</tr>");

        for(int i=0;(rl!=null) && (i<rl.size());i++) 
        {
           sb.append("<tr>");
           Row r = rl.row(i);
           for(int h=0;(r!=null) && (h<r.size());h++) 
           {
              sb.append("<td>");
              // Null and empty cells get a non-breaking space so the bordered cell is still drawn.
              if (r.column(h).isNull() || r.column(h).toString().equals("")) sb.append("&nbsp;");
              else sb.append(r.column(h).toString());
              sb.append("</td>");
           }
           sb.append("</tr>");            
        }
        
        // The table is closed after the last data row; rows with a null Row object appear as empty
        // table rows.
        sb.append("</table>");   
        return sb.toString();
    }      
}
