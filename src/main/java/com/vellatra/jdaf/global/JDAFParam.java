/*
 * Keeps the framework's named settings: a set of registered names plus a Parameters store that
 * holds values, defaults, descriptions, sources and hidden/readonly flags. A lazily created shared
 * instance backs every static accessor, and each accessor hands off to the matching instance
 * method; setInstance can install a different shared instance. The constructor loads an XML file
 * named by a JVM system property, if that file exists, and then runs init once to register the
 * built-in names with their defaults. Reads go through getLocalStringValue, which falls back to
 * the shared instance's store and then expands [name] references recursively, up to 20 levels
 * deep.
 */
package com.vellatra.jdaf.global;

import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

/**
 *
 * JDAF level application parameters
 *
 *
 */


public class JDAFParam {

    /**
     * Shared by all instances; it reports the config file load, load errors, the computed time
     * zone, whitespace inside references and runaway expansion.
     */
    private static final JdafLogger logger=new JdafLogger(JDAFParam.class);

    /**
     * Returned by Locale() and passed into TimeFormat; no code in this class reassigns it.
     */
    private static Locale locale = new Locale("da","DK"); //TODO: Is this correct  
    /**
     * Cache for TimeZone(); it stays null until the first call, and after that the zone is reused
     * even if USECAL or CALGMT change later.
     */
    private static TimeZone tz;

    // Temporary directory system property
    public static final String TEMPDIR  = "java.io.tmpdir";   

    // Name of JDAF Session Factory class
    public static final String JDAFFACTORY  = "jdaf.factory";

    // Name of JDAF Configuration file
    public static final String JDAF_CONFIG  = "jdaf.config";

    // Name of Configuration file directory
    public static final String CONFIGDIR  = "jdaf.config.dir";

    // Log directory
    public static final String JDAF_LOG_DIR  = "jdaf.log.dir";

    // Server log file.  If relative, resolved against JDAF.LOG.DIR
    public static final String JDAF_LOG_SERVERLOG  = "jdaf.log.serverlog";

    // Level for logmessages: 0=NO log, 1=minimal logging, using compact logformat, if NEGATIVE then include stack traces in compact format. 2,3=full logging
    public static final String JDAF_LOG_LEVEL  = "jdaf.log.level";

    // If we include datestamp in each logfile message
    public static final String USEDATE  = "jdaf.log.usedate";

    // Number of rows to show from server.log on managment interface
    public static final String LOGSHOWLASTROWS=  "jdaf.log.show.lastrows";

    // Name of file for detailed tracing of JDBC based SQL calls
    public static final String JDAF_LOG_XMLLOG  = "jdaf.log.xmllog";

    // Comma separated list of logparameters
    public static final String XMLLOGPARAM  = "jdaf.log.xmllogparam";

    // Comma separated list of methodnames to filter in xmlLog
    public static final String XMLLOGFILTER  = "jdaf.log.xmllogfilter";

    // comma separates list of input parameter value to method "execute" that will cause logging to xmladf file
    public static final String XMLLOGINPUTEXPRFILTER  = "jdaf.log.xmlloginputexprfilter";

    // Enable debug level logging facilities
    public static final String JDAF_DEBUG  = "jdaf.debug";
    
    // Enable verbose level logging facilities
    public static final String JDAF_VERBOSE  = "jdaf.verbose";
    
    // Development mode flag
    public static final String JDAF_DEV  = "jdaf.dev";

    // Enable usage of patch libraries
    public static final String JDAF_PATCH  = "jdaf.patch";

    // Session username. Default
    public static final String USERNAME  = "jdaf.ses.user";
  
    // Session TimeOut
    public static final String SESSIONTIMEOUT  = "jdaf.ses.timeout";

    // Maximum number of pooled sessions
    public static final String MAXPOOLEDSESSIONS  = "jdaf.ses.maxpooled";

    // Disconnect session on error
    public static final String DISCONNECTONERROR  = "jdaf.ses.disconnectonerror";

    // Session proxy class
    public static final String SESSIONPROXYCLASS  = "jdaf.ses.proxyclass";

    // Remoteconnect timeout
    public static final String REMOTETIMEOUT=   "jdaf.ses.connecttimeout";

    //  Remote server connection string 1
    public static final String REMOTECONNECT=   "jdaf.ses.remoteconnect";

    // Remote server connection string 2
    public static final String REMOTECONNECT2=  "jdaf.ses.remoteconnect2";

    // Remote server connection string 3
    public static final String REMOTECONNECT3=  "jdaf.ses.remoteconnect3";

    // Remote server connection string 4
    public static final String REMOTECONNECT4=  "jdaf.ses.remoteconnect4";

    // Load ballancing,  true = use randomizer to choose server
    public static final String REMOTERANDOMIZE=  "jdaf.ses.remotebalance";

    // Username to connect to remote JDAF server
    public static final String REMOTEUSER=   "jdaf.ses.remoteuser";

    // Password to connect to remote JDAF server
    public static final String REMOTEPWD =   "jdaf.ses.remotepwd";

    // true = no middletier (defer to 2tier class directly)
    public static final String IS2TIER =   "jdaf.ses.is2tier";

    // Use calendar
    public static final String USECAL=   "jdaf.db.usecal";

    // TimeZone Offset in hours
    public static final String CALGMT=   "jdaf.db.calgmt";

    // If relative, resolved against JDAF.CONFIGDIR.
    public static final String ERRORPAGEXSLT  = "jdaf.error.xslt";

    // Content type of error page XSLT.
    public static final String ERRORPAGECONTENTTYPE  = "jdaf.error.contenttype";

    // Application name
    public static final String APPLICATIONNAME  = "jdaf.appl.name";

    // Application version
    public static final String APPLICATIONVERSION= "jdaf.appl.version";

    // Server version
    public static final String SERVERVERSION=     "jdaf.server.version";

    // Save XML files to temporary folder for debugging
    public static final String TESTXML=   "jdaf.testxml";

     // Version of Java from which JDAF is run
    public static final String JAVA_SPEC_VERSION=   "jdaf.java.specification.version";

    /**
     * Registered names. isLocalDefined answers false for a name missing here even when the store
     * holds a value, and getLocalInvalidNames reports stored names that are absent from this set.
     */
    protected Set validNames     = null; // Valid names.
    protected Parameters parameters = null;
    /**
     * When true, the value getters consult the shared instance's store for names missing locally;
     * no method in this class changes it.
     */
    protected boolean useGlobals = true;
    /**
     * Makes init register its defaults only once; clear resets it so that a later init call
     * registers them again.
     */
    private boolean initDone=false;

    public JDAFParam() {
        parameters  = new Parameters();
        validNames  = Collections.synchronizedSet(new HashSet());
        try {
            // Load default CBINFO configuration
            String configFile=System.getProperty(JDAF_CONFIG);
            if (configFile!=null) {
                  File f=new File(configFile);
                  if (f.exists()) {
                     logger.info("Loading JDAF XML configfile '"+configFile+"'");
                     parameters.loadFromXMLFile(configFile);
                  }
            }
        }
        catch (Exception e) {
            // A failed load is only logged, so construction still finishes and the instance gets
            // its built-in names.
            logger.error(e);
         }
        
        // Runs after the XML load, so the file's values are already in the store when the built-in
        // names and their defaults are registered.
        init();
    }


    // Shared instance
    protected static JDAFParam instance = null;

    /**
     * Builds the shared instance on first use. Because the method is synchronized, concurrent
     * first callers all receive one instance, and that construction includes the config load and
     * init.
     */
    public  static synchronized JDAFParam getInstance() {
        if (instance == null) instance = new JDAFParam();
        return instance;
    }

    /**
     * Replaces the instance behind all static accessors; passing null makes the next getInstance
     * build a fresh one from the system property.
     */
    public  static synchronized void setInstance(JDAFParam param) {
         instance = param;
    }
    /**
     * Empties the store and the registered names and lets init run again; until init is called,
     * isDefined returns false for every name.
     */
    public synchronized void clear() {
        parameters.clear();
        if (validNames!=null) validNames.clear();
        initDone=false;
    }

    public static void loadConfiguration(String fileName ) throws java.lang.Exception {
         getInstance().loadLocalConfiguration(fileName);
    }
    public static void saveConfiguration(String fileName ) throws java.lang.Exception {
         getInstance().parameters.saveToXMLFile(fileName);
    }
    public static java.util.Vector<String> getNames () {
         return getInstance().getLocalNames();
    }
    public static boolean isDefined(String name) {
         return getInstance().isLocalDefined(name);
    }
    protected boolean isDefault(String name) {
        return getInstance().isLocalDefault(name);
    }

    public static void addName(String name) throws java.lang.Exception {
        getInstance().addLocalName(name);
    }

    public static String getStringValue(String name) {  return getInstance().getLocalStringValue(name);  }
    public static void setStringValue(String name,String value) throws java.lang.Exception {
         getInstance().setLocalStringValue(name,value);
    }
    public static long getLongValue(String name) {     return getInstance().getLocalLongValue(name);  }
    public static boolean getBooleanValue(String name) {return getInstance().getLocalBooleanValue(name); }

    public static void showParam() {     getInstance().showLocalParam(); }
    public static String getInvalidNames() {     return getInstance().getLocalInvalidNames(); }

    public static void useEnvironment( boolean use ) { getInstance().useLocalEnvironment(use); }

    public static String replaceVars(String s) { return  getInstance().replaceLocalVars(s); }

    protected synchronized void setLocalParameters(Parameters parm)  {
        parameters = parm;
    }
    public synchronized void loadLocalConfiguration(String fileName ) throws java.lang.Exception {
         parameters.loadFromXMLFile(fileName);
    }
    public synchronized void useLocalEnvironment( boolean use ) { parameters.useEnvironment( use ); }

    public synchronized Parameters getLocalParameters() {   return  parameters; }

    /**
     * A name is defined only if it is registered and its raw, unexpanded value is non-null; for
     * example, an unregistered name present in the XML gives false.
     */
    protected synchronized boolean isLocalDefined(String name) {
        if (isLocalValid(name) ) return (parameters.getStringValue(name)  != null);
        else return false;
    }

    protected synchronized boolean isLocalValid(String name) {
        return  validNames.contains( name );
    }
   protected synchronized boolean isLocalDefault(String name) {
        return  parameters.isDefault( name  );
    }

    /**
     * Walks the store's names in sorted order and joins the unregistered ones with ", ". For
     * example, stored a.b and x.y with only a.b registered gives "x.y". It returns null rather
     * than an empty string when every stored name is registered.
     */
    protected synchronized String getLocalInvalidNames() {
        StringBuilder invalidNames=null;
        String name  ;
        Iterator iter=parameters.getSortedIterator();
        while(iter.hasNext()) {
            name=(String)iter.next();
            if (isLocalValid(name)==false) {
                // The first hit creates the builder and later hits prepend the separator, so no
                // trailing comma appears.
                if (invalidNames==null) invalidNames=new StringBuilder();
                else  invalidNames.append(", ");
                invalidNames.append(name);
            }
        }
        if (invalidNames==null) return null;
        else return invalidNames.toString();
    }

    /**
     * Prepares each registered name in the store before passing this object to the store's display
     * routine.
     */
    public synchronized void showLocalParam() {
        Vector v= getLocalNames();
        String name;
        for (int i = 0; (v!= null) && (i < v.size());i++) {
             name =(String)v.get(i);
             parameters.prepareName(name);
        }

        getLocalInvalidNames();

        parameters.showParam(this);


    }

    /**
     * Builds one row per registered name for a settings table: raw value, expanded value, source,
     * description and three flags, with null text turned into "". The Edit column is always left
     * empty.
     */
    public RowList toRowList() {
         RowMetadata rm=new RowMetadata(0); 
         int col=0;
         rm.add(new ColumnMetadata("Name",5));
         rm.add(new ColumnMetadata("Edit",5));
         rm.add(new ColumnMetadata("Value",5));
         rm.add(new ColumnMetadata("Expanded",5));
         rm.add(new ColumnMetadata("Source",5));
         rm.add(new ColumnMetadata("Description",5));
         rm.add(new ColumnMetadata("Hidden",1));
         rm.add(new ColumnMetadata("Readonly",1));
         rm.add(new ColumnMetadata("Encrypted",1));
        
         RowList rl = rm.createRowList();
         Row r;
         String name;
         String source;
         String value;
         String description;
         String expanded;
         
         Vector<String> v= getLocalNames();
         // Prepares each registered name so the store has an entry for it before its attributes
         // are read below.
         for (int i = 0; (v!= null) && (i < v.size());i++) {
             name =v.get(i);
             parameters.prepareName(name);
        }

        getLocalInvalidNames();
        // getLocalNames returns a new Vector on every call, so v is not null here.
        for (int i = 0; i < v.size(); i++) {
            name= v.get(i);
            value=parameters.getStringValue(name);
            // Goes through the static accessor, which reads and expands via the shared instance
            // returned by getInstance.
            expanded=getStringValue(name);
            description=parameters.getDescription(name);
            if (description==null) description="";
            source=parameters.getSource(name);
            if (source==null) source="";
            r=rl.createRow();
            col=0;
            r.column(col++).set(name);
            r.column(col++).set("");
            r.column(col++).set(value==null?"":value);
            r.column(col++).set(expanded==null?"":expanded);
            r.column(col++).set(source);
            r.column(col++).set(description);
            r.column(col++).set(parameters.isHidden(name));
            r.column(col++).set(parameters.isReadonly(name));
            r.column(col++).set(parameters.isEncrypted(name));
        }
        return rl;
    }



    /**
     * Registration is idempotent: a repeated name returns before the store is touched.
     */
    protected synchronized void addLocalName(String name) {
        if (validNames.contains(name)) return; // Name already in list
        validNames.add(name);
        parameters.prepareName(name);
    }

    /**
     * Unlike the one-argument form, this passes the default to the store on every call, including
     * for names already registered.
     */
    protected synchronized void addLocalName(String name,String defaultValue) {
        addLocalName(name);
        parameters.setDefault(name,defaultValue);
        parameters.prepareName(name);
    }

    // Adds a read only property
      protected synchronized void addLocalNameReadonly(String name,String defaultValue) {
        addLocalName(name);
        parameters.setDefault(name,defaultValue);
        parameters.prepareName(name);
        parameters.setReadonly(name);
    }

    /**
     * Registers the name with its default first, then attaches the description text shown in the
     * settings table.
     */
    protected synchronized void addLocalName(String name,String defaultValue,String description)  {
        addLocalName(name,defaultValue);
        parameters.setDescription(name,description);
    }

    /**
     * Same sequence as the editable form, but through the readonly variant, so the name is flagged
     * readonly before the description is set.
     */
    protected synchronized void addLocalNameReadonly(String name,String defaultValue,String description)  {
        addLocalNameReadonly(name,defaultValue);
        parameters.setDescription(name,description);
    }

    /**
     * Writes go straight to the store with no check against the registered names, so an
     * unregistered name can be stored and later shows up in getLocalInvalidNames.
     */
    public synchronized void setLocalStringValue(String name,String value) throws java.lang.Exception {
         parameters.setStringValue(name,value);
    }
    public synchronized void setLocalStringValue(String name,String value,String source) throws java.lang.Exception {
         // The value is stored before the source, so a failing setStringValue leaves the source
         // unchanged.
         parameters.setStringValue(name,value);
         parameters.setSource(name,source);
    }
    public synchronized void setLocalSource(String name,String source)  {
        parameters.setSource(name,source);
    }
    public synchronized void setLocalStringValueReadonly(String name,String value) throws java.lang.Exception {
         // The readonly flag is set only after the value has been stored.
         parameters.setStringValue(name,value);
         parameters.setReadonly(name);
    }

    public synchronized void setLocalStringDefaultValue(String name,String value)  {
         parameters.setDefault(name,value);
    }


    
    /**
     * Lookup order is this instance's store, then the shared instance's store when useGlobals is
     * on and the two stores differ. A found value is expanded by replaceLocalVars, and null is
     * returned as-is.
     */
    public String getLocalStringValue(String name) {
        String value=null;

       // Lookup in local object
        value= parameters.getStringValue(name);
        // if not found lookup in  instance
        if (value==null && useGlobals && parameters!=getInstance().parameters) {
            value= getInstance().parameters.getStringValue(name);
        }
        if (value!=null) value= replaceLocalVars(value);
        return value;
    }

    /**
     * Same lookup as getLocalStringValue, except that a missing name returns the fallback as
     * given, without [name] expansion.
     */
    public String getLocalStringValueFallback(String name,String fallback) {
        String value=null;
        // Lookup in local object
        value= parameters.getStringValue(name);
        // if not found lookup in  instance
        if (value==null && useGlobals && parameters!=getInstance().parameters) {
            value= getInstance().parameters.getStringValue(name);
        }
         if (value==null) return fallback;
        else return  replaceLocalVars(value);
    }

    public synchronized long getLocalLongValue(String name) {
        // Long.parseLong throws NumberFormatException for a missing (null) value and for
        // non-numeric text.
        return Long.parseLong(getLocalStringValue(name));
    }

    public synchronized boolean getLocalBooleanValue(String name) {
        // The expanded value is handed to StringUtil.isTrue, so a value such as "[other.name]" is
        // judged by what it expands to.
        return StringUtil.isTrue(getLocalStringValue(name));
    }

    public synchronized double getLocalDoubleValue(String name) {
        // Double.parseDouble throws NullPointerException for a missing value and
        // NumberFormatException for non-numeric text.
        return Double.parseDouble(getLocalStringValue(name));
    }

//    I tilfældelige tilfælde hvor funktionalitet i CBINFO kræver værdier uden [key] substitution
    public  synchronized  String getLocalStringValueWithoutReplace(String name) {
        // Returns the raw local value, with no fallback to the shared instance and no [name]
        // expansion.
        return parameters.getStringValue(name);
    }


    /**
     * Copies the registered names into a new Vector, whose order follows HashSet iteration rather
     * than insertion or sorting.
     */
    public synchronized Vector<String>  getLocalNames() {

        Iterator iter=validNames.iterator();
        Vector<String> v=new Vector<String>();
        String name;
        while(iter.hasNext()) {
            name= (String) iter.next();
            v.add(name);
        }
        return v;
    }

    /**
     * Caps recursive expansion at 20 nested levels; null input gives null output.
     */
    public synchronized String replaceLocalVars(String input) {
         int MAX_ITER=20;
         if (input==null) return null;
          
         return replaceLocalVars(input,MAX_ITER);
    }

    // Expands [name] references recursively, at most ttl levels deep
    protected String  replaceLocalVars(String input,int ttl) {
         // Fast path: input without '[' is returned unchanged.
         int startPos = input.indexOf('[');
        if (startPos < 0) return input;
        StringBuilder sb = new StringBuilder(input.length() + 200);
        int i = 0, next, end;
        String param,value;
        // Each pass finds the next '[' at or after i and the first ']' after it, and the text
        // between them is the candidate name. The loop ends when no complete pair remains, and the
        // tail from i is then copied.
        while ((next = input.indexOf('[', i)) >= 0 &&
                (end = input.indexOf(']', next + 1)) >= 0) {
            sb.append(input,i,next);
            param = input.substring(next + 1, end);
             // Only text that looks like a dotted parameter name gets the whitespace warning and
             // trim; other bracket text is looked up exactly as written.
             if (isValidParameterName(param.trim())) {
                 if (needsTrimming(param)) {
                     logger.warn("Cbinfo parameter reference '["+param+"]' contains whitespace");
                     param = param.trim();
                 }
             }
            // The lookup uses only this instance's store, without the shared fallback that
            // getLocalStringValue applies.
            value =    parameters.getStringValue(param);
            if (value != null) {
                // At ttl 0 the value is inserted literally. A self-referencing value such as a.b =
                // "x[a.b]" therefore expands through all 20 levels, ends with one unexpanded
                // "[a.b]" and logs an error.
                if (ttl<=0) {
                    logger.error("MAX_ITER exceeded in replaceLocalVars while trying to expand '"+input+"'");
                    sb.append(value);
                }
                else sb.append(replaceLocalVars(value,ttl-1));
                // Skips past ']' so the substituted value is not rescanned at this level; only the
                // recursive call expands it.
                i = end + 1;
            } else {
                // An unknown name keeps its '[' and scanning resumes right after it. For "[[a.b]",
                // the text "[a.b" is not found, the first '[' is kept, and "[a.b]" is then
                // resolved normally.
                sb.append('[');
                i = next + 1;
            }
        }
        sb.append(input,i,input.length());
        return sb.toString();

    }
    /**
     * Accepts names of at least three letters, digits, '_', '-' or '.' that contain a dot, neither
     * start nor end with one, and have no "..". For example "jdaf.debug" passes, while "debug",
     * ".ab" and "a..b" fail.
     */
    private static boolean isValidParameterName(String str) {
        if (str.length()<3) return false;
        for (int i=0;i<str.length();i++) {
            char ch=str.charAt(i);
            if (!Character.isLetterOrDigit(ch) && ch != '_' &&
                    ch != '-' && ch != '.') return false;
        }
        if (str.charAt(0)=='.') return false;
        if (str.charAt(str.length()-1)=='.') return false;
        if (str.indexOf(".")<0) return false;
        if (str.indexOf("..")>=0) return false;

        return true;
    }

    private static boolean needsTrimming(String str) {
        // True when the first or last character is whitespace; an empty string gives false.
        if (str.length() > 0 && Character.isWhitespace(str.charAt(0))) return true;
        if (str.length() > 0 &&
            Character.isWhitespace(str.charAt(str.length() - 1))) return true;
        return false;
    }

    /**
     * Registers every built-in name and default, then hides the user, password and connection
     * entries; the whole block runs only while initDone is false. Defaults taken from system
     * properties capture their values at the moment init runs.
     */
    public synchronized void init() {

        if (!this.initDone) {

          addLocalName(JDAFFACTORY,"com.vellatra.jdaf.session.server.JDAFFactory");
          addLocalName(JDAF_CONFIG);
          addLocalName(JDAF_PATCH);
          addLocalName(CONFIGDIR);
          // The default log directory is the JVM temp directory as read when init runs.
          addLocalName(JDAF_LOG_DIR,                     System.getProperty(TEMPDIR));
          addLocalName(JDAF_LOG_SERVERLOG,               "server.log"); 
          addLocalName(USEDATE,                          "false"); 
          addLocalName(JDAF_LOG_LEVEL,                  "1");  // Log level info
          // The largest int as the default sets no practical limit on rows shown.
          addLocalName(LOGSHOWLASTROWS,                  ""+Integer.MAX_VALUE);
          addLocalName(JDAF_LOG_XMLLOG,                  "");  // No tracing
          addLocalName(XMLLOGPARAM,                      "execute-request,input,output,fault,limitcolumnsize");
          addLocalName(XMLLOGFILTER,                     "");   // No filter
          addLocalName(XMLLOGINPUTEXPRFILTER,            "");
          addLocalName(JDAF_VERBOSE,                     "false","If set to true, enables verbose logging to the Tomcat log");
          addLocalName(JDAF_DEBUG,                        "false","If set to true, enables debug logging to the Tomcat log");
          addLocalName(USERNAME,                        System.getProperty("user.name"));
          addLocalName(SESSIONTIMEOUT,                  "999999999"); // Very long timeout
          addLocalName(MAXPOOLEDSESSIONS,               "100");
          addLocalName(DISCONNECTONERROR,               "false");
          addLocalName(SESSIONPROXYCLASS,               "com.vellatra.jdaf.session.client.SessionProxyLOCAL");
          addLocalName(REMOTETIMEOUT,                   "30");
          addLocalName(REMOTECONNECT);
          addLocalName(REMOTECONNECT2);
          addLocalName(REMOTECONNECT3);
          addLocalName(REMOTECONNECT4);
          addLocalName(REMOTERANDOMIZE,                       "false");
          addLocalName(REMOTEUSER,                      "admin");
          addLocalName(REMOTEPWD,                       "jdbc");
          addLocalName(IS2TIER,                         "false");
          addLocalName(USECAL,                          "false");
          addLocalName(CALGMT,                          "1"); // Java Timeformat GMT+hh:mm, where hh is hour offset
          addLocalName(APPLICATIONNAME);
          addLocalName(APPLICATIONVERSION);
          addLocalName(SERVERVERSION);
          addLocalName(TESTXML,                         "false");
          addLocalName(JAVA_SPEC_VERSION,               System.getProperty("java.specification.version"));
          addLocalName(ERRORPAGEXSLT);
          addLocalName(ERRORPAGECONTENTTYPE             , "text/html");
      

          // Registers the JVM temp-dir property key itself as a valid name, with no default.
          addLocalName(TEMPDIR);
           // Set hidden property for selected parameters
          setLocalHidden(USERNAME,true );
          setLocalHidden(REMOTEPWD,true);
          setLocalHidden(REMOTEUSER,true);
          setLocalHidden(REMOTEPWD,true);
          setLocalHidden(REMOTEUSER,true);
          setLocalHidden(REMOTECONNECT,true);
          setLocalHidden(REMOTECONNECT2,true);
          setLocalHidden(REMOTECONNECT3,true);
          setLocalHidden(REMOTECONNECT4,true);
          // Set last, so a call that fails partway does not mark init as done.
          this.initDone=true;

        }
    }

    public synchronized void setLocalDefault(String name, String value)  {
        parameters.setDefault( name,  value);
    }

    public synchronized void setLocalHidden(String name)  {
        parameters.setHidden( name);
    }

    /**
     * if "true" do not show this parameter in web based parametersettings screen
     * @param name String
     */
    public synchronized void setLocalHidden(String name,boolean isHidden)  {
        parameters.setHidden( name,  isHidden);
    }

    public synchronized void setLocalReadonly(String name)  {
        parameters.setReadonly(name);
    }

    public synchronized void setLocalReadonly(String name,boolean isHidden)  {
        parameters.setReadonly(name,  isHidden);
    }

    public synchronized void setLocalDescription(String name,String description)  {
        parameters.setDescription(name,description);
    }

  
    /**
     * Static accessor named after the type; it returns the shared locale.
     */
    public static Locale Locale() {
        return locale;
    }
    
     /**
      * With USECAL true, builds a zone from the CALGMT hour offset: 2 gives "GMT+2", and -5 gives
      * "GMT-5" because the minus comes from the number itself. Otherwise it uses the JVM default.
      * The result is cached in tz on the first call.
      */
     public static TimeZone TimeZone( ) {
         if (tz!=null) return tz;

         if (getBooleanValue(USECAL))  {
              // getLongValue throws if CALGMT is missing or not numeric, and the cast then
              // truncates the long to int.
              int hours= (int) getLongValue(CALGMT);
              String timezone= hours>= 0 ? "GMT+"+hours : ( "GMT"+hours);
              tz=  TimeZone.getTimeZone(timezone);
              logger.info("Constructed JDAF based TimeZone: "+ tz );
          }else  tz=  TimeZone.getDefault();
          return tz;
          
     }
    

    public static TimeFormat  TimeFormat( ) {
        // Each call creates a new TimeFormat from the shared locale and the cached zone.
        return  new TimeFormat(Locale(),TimeZone());
    }


    public static void main(String []args) throws Exception {
          // Builds a standalone instance that also loads the XML file and runs init, then prints
          // the expansion of two adjacent references with the leading spaces kept.
          JDAFParam p=new JDAFParam();
          System.out.println(p.replaceLocalVars("  [jdaf.debug][jdaf.verbose]"));
    }

   
}
