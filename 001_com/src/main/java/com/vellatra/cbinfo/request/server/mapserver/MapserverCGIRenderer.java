/*
 * Runs the MapServer CGI executable as an external process for one request and interprets what it
 * prints. Parameters gathered through addParm are encoded by render into one quoted QUERY_STRING
 * argument. render also builds the process environment with getEnvironment, runs the command under
 * a time limit and records render-time statistics. Text output is cut down to the HTML body and
 * parsed into name=value output parameters and error lines, while binary output is kept as image
 * bytes. Callers read the results through the getters after render returns, and getErrorText
 * passes the message through any replacers set beforehand.
 */
package com.vellatra.cbinfo.request.server.mapserver;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.FileNames;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.log.server.ServerLog;
import com.vellatra.jdaf.pcollection.URLParam;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapserverCGIRenderer
{ 
  private static final JdafLogger logger = new JdafLogger(MapserverCGIRenderer.class);

  public static final int BINARY = 0;
  public static final int TEXT = 1;
  public static final int BUFSIZE = 64*1024;
  private String mapServerExe;
  /**
   * Holds every parameter given to addParm; render turns all of them, except internal prefixes,
   * into the query string.
   */
  private URLParam inputParms;  // Parms to be put in QUERY_STRING
  /**
   * Filled by render only in text mode, from stdout lines of the form name=value.
   */
  private Properties outputParms;  // Parms read from Mapserver std out
  private String msNativeOutput;
  /**
   * Message for the user; getErrorText may swap it for a configured replacement text.
   */
  private String errorText; // Text to user
  /**
   * Combines MapServer's stderr or text output with the full command string for diagnostics.
   */
  private String debugErrorText; // Text error from Mapserver and other
  /**
   * render switches this to BINARY when the requested mode produces an image.
   */
  private int outputMode = TEXT;
  private byte[] mapimage = null;
  private String imageType = null;
  private CBInfoParam cbInfoParam;
  private Properties errorTextReplacers = null;

  /**
   * Both paths are canonicalised before they are stored, so the query string carries the resolved
   * file names; the MapServer 5 renames in addParm never touch "map" or "template".
   */
  public MapserverCGIRenderer(CBInfoParam cbInfoParam, String mapServerExe, String mapFile, String template) throws Exception
  {
    this.cbInfoParam   = cbInfoParam;
    this.inputParms    = new URLParam();
    this.outputParms   = new Properties();
    this.mapServerExe  = mapServerExe;
    if (mapFile != null)
      addParm("map",FileNames.getCanonicalFilename(mapFile)); 
    if (template != null) 
       addParm("template",FileNames.getCanonicalFilename(template));
  }

  private boolean isVerbose()
  {
    return cbInfoParam.getLocalBooleanValue("jdaf.verbose");
  }
  
  private boolean isDebug()
  {
    return cbInfoParam.getLocalBooleanValue("jdaf.verbose");
  }
  
  /**
   * Always writes to the server log at info level, and also to the class logger when the verbose
   * flag is set.
   */
  private void println(String s){
    if(isDebug()){
      logger.debug(s);
    }
    ServerLog.logInfo(this, null, s, null);
  }
  
  private void printlnDebug(String s){
    if(isDebug()){
      logger.debug(s);
    }
    ServerLog.logDebug(this, null, s, null);
  }

  /**
   * With a MapServer version beginning with 5, names starting (case-insensitively) with
   * map_legend_status, map_scalebar_status or map_reference_status are rewritten; for example
   * ("map_legend_status", "on") is stored as ("map.legend", "status on").
   */
  public void addParm(String parName, String parVal) throws Exception
  {  
    if (this.isMapserverVersion_5())
    {
      if (parName.toLowerCase().indexOf("map_legend_status") == 0)
      {
        parName = "map.legend";
        parVal = "status "+parVal;
      }
      if (parName.toLowerCase().indexOf("map_scalebar_status") == 0)
      {
        parName = "map.scalebar";
        parVal = "status "+parVal;
      }
      if (parName.toLowerCase().indexOf("map_reference_status") == 0)
      {
        parName = "map.reference";
        parVal = "status "+parVal;
      }
    }
    this.inputParms.set(parName, parVal);
  }


  /**
   * Returns "" for an absent parameter, otherwise name=value with both sides URL-encoded as UTF-8;
   * for example map=/data/a.map gives "map=%2Fdata%2Fa.map".
   */
  private String getFirstParString(String parName)
  {    
    if ( !inputParms.exist(parName)) return "";
      String s = encodeQueryComponent(inputParms.getString(parName));
      return encodeQueryComponent(parName) + "=" + s;
  }

  private static String encodeQueryComponent(String s)
  {
    // A null value encodes to "", so the parameter is still sent, with an empty value.
    if (s == null) return "";
    try
    {
      return URLEncoder.encode(s, "UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // Java requires every platform to support UTF-8, so this branch only converts the checked
      // exception.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Returns "" for an absent parameter, so render appends nothing; otherwise the pair is prefixed
   * with "&" so it can follow the map entry.
   */
  private String getParString(String parName) throws Exception
  {
    String retval;
    if ( (retval=getFirstParString(parName)) == "") return "";
        retval= StringUtil.replaceAll(retval,    " ", "+");
        retval= StringUtil.replaceAll(retval, "\"", "%22");
        retval= StringUtil.replaceAll(retval,  "'", "%27");
      return "&"+retval ;
  }

  public boolean render(CBInfoParam params  ) throws IOException,Exception
  {
    long startTime = System.currentTimeMillis();

    int i;

    // The map parameter always comes first and the loop below skips it, so it appears exactly
    // once; the opening quote keeps the whole query string as a single command-line argument.
    String cmd = mapServerExe + " QUERY_STRING=\"" + getFirstParString("map");

    String[] keys = this.inputParms.getKeys();
    for (i=0; keys !=null && i<keys.length; i++)
    {
        String key = keys[i];
        // Internal settings (jdaf., cbinfo., cookie., file. and java. prefixes, plus querystring)
        // are kept out of the MapServer request.
        if (key.equalsIgnoreCase("map") ||
            key.toLowerCase().indexOf("jdaf.")==0 ||
            key.toLowerCase().indexOf("cbinfo.")==0 ||
            key.toLowerCase().indexOf("cookie.")==0 ||
            key.toLowerCase().indexOf("file.")==0 ||
            key.toLowerCase().indexOf("java.")==0 ||
            key.equalsIgnoreCase("querystring")
           )
          continue;
        
        cmd += this.getParString(key);
    }

    cmd +="\"";

    String mode = inputParms.getString("mode");
    println("mode is '"+mode+"'");
    // Modes ending in "map", plus legend and legendicon, return an image, so stdout is then
    // treated as binary.
    if (mode.endsWith("map") || mode.equals("legend") || mode.equals("legendicon"))
      outputMode = MapserverCGIRenderer.BINARY;

    println("Rendering '"+cmd+"'");

    String[] env = getEnvironment(params);
    
    String strMaxRTime = params.getLocalStringValue("cbinfo.mapserver.maxrendertime");
    // Used when cbinfo.mapserver.maxrendertime is absent or empty; a non-numeric setting makes
    // parseInt throw before the process starts.
    int intMaxRTime = 200;
    
    if (strMaxRTime != null && strMaxRTime.length() > 0)
      intMaxRTime = Integer.parseInt(strMaxRTime);

    ProcessRunner runner = new ProcessRunner();
    runner.setVerbose(params.getLocalBooleanValue("jdaf.verbose"));
    runner.setDebug(params.getLocalBooleanValue("jdaf.debug"));
    runner.useDefaultEnvironment(true);
    runner.checkAndSkipOutputContentType(true);
    
    // Run with the configured max render time
    int rc = runner.run(cmd, env, intMaxRTime);
    
    // Add render time to mapserver render statistics
    GlobalRessources.getInstance().updateStat("stat.rendering", (System.currentTimeMillis()-startTime)/1000.0);
    
    String outText = null;
    // A text content type wins over BINARY mode, so an error page returned instead of an image is
    // read as text; mapimage then stays null and render returns false.
    if (runner.getStdOutContentType().toLowerCase().indexOf("text") >= 0 || outputMode == TEXT)
    {
        // If the output is an HTML page, keep only the body,
        // with newlines and line breaks replaced by blanks
        outText = runner.getStdOutAsString();

        if (outText != null)
        {
          // The newline replacement keeps the string length unchanged, so the index found here
          // stays valid afterwards.
          int begin = outText.toLowerCase().indexOf("<body");
          if (begin > -1)
          {
            outText = StringUtil.replaceAll(outText,"\n"," ");
            // begin now points at the '>' that closes the body tag; the substring below starts two
            // characters after it.
            begin = outText.substring(begin).toLowerCase().indexOf(">") + begin;
            int end = outText.toLowerCase().indexOf("</body>");
            if (begin >= 0 && end > begin)
            {
              outText = outText.substring(begin+2, end);
            }
            outText = StringUtil.replaceAll(outText,"<br>"," ");
            outText = StringUtil.replaceAll(outText,"<br/>"," ");
          }
        }
    }
    else if (outputMode == BINARY)
    {
      mapimage = runner.getStdOutAsByteArray();
    }
    // Taken from the process content type in both modes, so callers can tell which kind of data
    // they received.
    imageType = runner.getStdOutContentType();

    debugErrorText = runner.getStdErrAsString(); 
    // The command string is added only when stderr has content, so an empty stderr stays empty
    // here.
    if (debugErrorText != null && !debugErrorText.equals("")) 
      debugErrorText = debugErrorText + "\nCommandString: " + cmd;
    // Closed only after stdout and stderr have both been read.
    runner.close();   
      
    if (this.outputMode==MapserverCGIRenderer.TEXT)
    {
      this.outputParms.clear();
      // A line counts as a parameter only if the whole line is name=value, for example
      // "minx=100.5"; a line starting with an identifier followed by "():", such as
      // "msLoadMap():", is treated as an error line.
      Pattern parsPat = Pattern.compile("^([a-zA-Z_0-9\\. ]+)=([a-zA-Z_0-9/\\. \\-]+)$");
      Pattern errsPat = Pattern.compile("^[a-zA-Z_0-9\\.]+\\(\\):");
      Matcher m;
      LineNumberReader lnr = new LineNumberReader(new StringReader(outText));
      String lineCopy = new String(outText);
      String err = "";
      this.msNativeOutput = "";
      while( (lineCopy=lnr.readLine()) != null)
      {
        this.msNativeOutput = msNativeOutput+lineCopy+"\n";
        m = parsPat.matcher(lineCopy);
        if (m.find())
        {
          outputParms.put(m.group(1), m.group(2) );
        }
        m = errsPat.matcher(lineCopy);
        if (m.find())
        {
          err = err + lineCopy+"\n";
        }
      }
      // Any error line, or no parameters at all, makes the whole body text the error message.
      if (err.length() > 0 || outputParms.size() == 0)
      {
        errorText = outText;
        debugErrorText = errorText + ((debugErrorText != null && !debugErrorText.equals("")) ? debugErrorText : "\nCommandString: " + cmd);
      }
    }
    else
    {
      // In binary mode outText is set only when the content type was text, so both fields stay
      // null for a normal image.
      msNativeOutput = outText;  
      errorText = outText;         
      if (debugErrorText.length() > 0)
        debugErrorText = debugErrorText + "\nCommandString: " + cmd;
      else if (runner.getStdOutContentType().toLowerCase().indexOf("text") >= 0 && outputMode == BINARY)
        debugErrorText = msNativeOutput + "\nCommandString: " + cmd;
    }

    println("Rendertime " +(System.currentTimeMillis()-startTime)/1000.0+" sec.");
      
    // Called after timing is logged and before return, so it runs on both the success and failure
    // paths.
    CBInfoSessionManager.getInstance().endRendering(startTime); // Persist session info about rendertime

    // A non-zero exit code is put before any existing message; for example rc 1 with text "X"
    // gives "MapServer exit code is 1. X".
    if (rc != 0)
    {
      if (errorText == null)
      {
        errorText = "MapServer exit code is " + rc;
      }
      else
      {
        errorText = "MapServer exit code is " + rc + ". " + errorText;
      }
    }

    // Success depends only on output, not on the exit code: text mode needs at least one parsed
    // parameter and binary mode needs image bytes.
    if (outputMode==TEXT)
    {
      if (this.outputParms.size() > 0) 
      {
        return true;
      }
    }
    else if (outputMode==BINARY)
    {
      if (mapimage != null)
      {
        return true;
      }
    }
    else if (msNativeOutput != null && !msNativeOutput.equals(""))
    {
      return true;
    }

    if (errorText == null || errorText.equals(""))
    {
      errorText = "No output from Mapserver";
    }
    return false;
  }

  /**
   * Builds the process environment with PROJ_LIB and GDAL_DATA first, when set, followed by the
   * trimmed comma-separated entries of the global cbinfo.mapserver.env. For example, with a proj
   * directory and "A=1, B=2" the result is ["PROJ_LIB=…", "A=1", "B=2"]. The first two come from
   * the request parameters, the list from the global parameters.
   */
  private String[] getEnvironment(CBInfoParam params) throws Exception{
    String projLib = params.getLocalStringValue("cbinfo.mapserver.projlib");
    String gdalData = params.getLocalStringValue("cbinfo.ogr2ogr.gdal.dir");
    CBInfoParam cbip = GlobalRessources.getInstance().getCBInfoParam();
    String envVars = cbip.getLocalStringValue("cbinfo.mapserver.env");
    String e[]=null;
    int size=0;
    if(envVars!=null && !envVars.trim().equals("")){
      e = envVars.trim().split(",");
      size+=e.length;
    }
    Vector<String> v = new Vector<String>();
    if(projLib!=null && projLib.trim().length()>0){
      size++;
      projLib = FileNames.getCanonicalFilename(projLib);
      printlnDebug("Using PROJ_LIB '"+projLib+"'");
      v.add("PROJ_LIB="+projLib.trim());
    }
    if(gdalData!=null && gdalData.trim().length()>0){
      size++;
      gdalData = FileNames.getCanonicalFilename(gdalData);
      printlnDebug("Using GDAL_DATA '"+gdalData+"'");
      v.add("GDAL_DATA="+gdalData.trim());
    }
    // size counts both groups, so the second loop fills exactly the slots after the directory
    // entries.
    String env[] = new String[size];
    for (int i =0;i<v.size();i++){
      env[i]=v.get(i);
    }
    int h=0;
    for(int i = v.size(); i<size; i++){
      env[i]=e[h++].trim();
    }
    return env;
  }

  public Properties getOutputParms()
  {
    return  outputParms;
  }

  public String getMapserverNativeOutput()
  {
    return  msNativeOutput;
  }

  public String getErrorText()
  {
    if (errorText != null) 
      return filterErrorText(errorText); 
    else 
      return errorText; 
  }

  public byte[] getMapimage()
  {
    return mapimage;
  }

  public String getImageType()
  {
    return imageType;
  }

  /**
   * The first key found as a case-insensitive substring replaces the whole text. Properties
   * enumerates in no fixed order, so which replacement applies is not defined when several keys
   * match.
   */
  private String filterErrorText(String text)
  {
    if (this.errorTextReplacers != null)
    {
      Enumeration keys = this.errorTextReplacers.keys();
      while (keys.hasMoreElements())
      {
        String key = (String) keys.nextElement();
        
        if (text.toLowerCase().indexOf(key.toLowerCase()) > -1)
        {
          text = (String) this.errorTextReplacers.getProperty(key);
          break;          
        }
      }
    }
    
    return text;
  }
  
  /**
   * Read from the global parameters on each call; for example "5.6" gives true, while "6.0", empty
   * or absent give false.
   */
  private boolean isMapserverVersion_5() throws Exception
  {
    String mapserverVersion = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.mapserver.version");
    boolean isVersion5;
    
    if (mapserverVersion != null && !mapserverVersion.equals(""))
      isVersion5 = mapserverVersion.charAt(0) == '5';    
    else
      isVersion5 = false;
    
    return isVersion5;
  }

  public void setErrorTextReplacers(Properties errorTextReplacers)
  {
    this.errorTextReplacers = errorTextReplacers;
  }

  public String getDebugErrorText()
  {
    return this.debugErrorText;
  }
}
