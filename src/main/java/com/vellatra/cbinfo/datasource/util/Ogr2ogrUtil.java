/*
 * Builds an ogr2ogr command line from one input row, runs it as an external process with GDAL
 * environment variables, and turns a failed run into an exception. runOgr2ogr reads the option
 * columns that getInputRowMetadata declares and appends a flag for each non-blank one. It then
 * passes the whole argument string through replaceParameters before launching, so bracketed
 * placeholders inside any option value are filled from the same row.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.request.server.mapserver.MapServerUtils;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.tormeria.lib.util.StringUtils;

public class Ogr2ogrUtil {

  private final static JdafLogger logger = new JdafLogger(Ogr2ogrUtil.class);

  public Ogr2ogrUtil() {
    super();
  }
  
  /**
   * Columns exe through clipsrc are read without an existence check, so the row must contain them.
   * nlt, the extent columns and verbose/debug are optional. The returned exit code is always 0,
   * because any nonzero code throws first.
   */
  public int runOgr2ogr(Row inputRow) throws Exception {

    ProcessRunner ogr2ogr = new ProcessRunner();
    
    if (inputRow.columnExists("verbose")) {
      ogr2ogr.setVerbose(inputRow.column("verbose").toBoolean());
    }
    
    if (inputRow.columnExists("debug")) {
      ogr2ogr.setDebug(inputRow.column("debug").toBoolean());
    }
    
    ogr2ogr.useDefaultEnvironment(true);
    
    ogr2ogr.checkAndSkipOutputContentType(false);

    String exe          = inputRow.column("exe").toString();
    String destFormat   = inputRow.column("dest_format").toString();
    
    String destSrs      = inputRow.column("dest_srs").toString();
    String srcSrs       = inputRow.column("src_srs").toString();
    
    String destName     = inputRow.column("dest_name").toString();
    String sourceName   = inputRow.column("source_name").toString();
    String where        = inputRow.column("where").toString();
    String layers       = inputRow.column("layers").toString();
    
    String sql            = inputRow.column("sql").toString();
    String nln            = inputRow.column("nln").toString();
    String dsco            = inputRow.column("dsco").toString();
    String clipsrc            = inputRow.column("clipsrc").toString();
     String nlt = null;
     if (inputRow.columnExists("nlt"))
     {
       nlt          = inputRow.column("nlt").toString();
     }
    
    String s_xmin = null;
    String s_ymin = null;
    String s_xmax = null;
    String s_ymax = null;
    
    // Only min_x_wc is checked; when it exists, the other three extent columns are read as well
    // and must also be present.
    if(inputRow.columnExists("min_x_wc")) {
      s_xmin = inputRow.column("min_x_wc").toString();
      s_ymin = inputRow.column("min_y_wc").toString();
      s_xmax = inputRow.column("max_x_wc").toString();
      s_ymax = inputRow.column("max_y_wc").toString();
    }
    
    // Every fragment starts with a space so that exe + args forms one command string. Only the
    // -sql value is wrapped in double quotes.
    String args = " -f " + destFormat + "";
    
    // DGN and DXF targets, matched by a case-insensitive substring of the format name, get
    // -skipfailures so that failing features are skipped instead of aborting the run.
    if (destFormat.toLowerCase().contains("dgn")||destFormat.toLowerCase().contains("dxf")) {
      args+=" -skipfailures ";
    }
    
    if (where != null && !where.trim().equals("")) {
      args+=" -where " + where;
    }
    
    if (sql != null && !sql.trim().equals("")) {
      args+=" -sql "+ "\"" + sql + "\"";
    }
    
    if (nln != null && !nln.trim().equals("")) {
      args+=" -nln " + nln;
    }
    
    if (nlt != null && !nlt.trim().equals("")) {
      args+=" -nlt " + nlt;
    }
    
    // The same SRS is used both as the reprojection target (-t_srs) and as the SRS assigned to the
    // output (-a_srs).
    if (destSrs != null && !destSrs.trim().equals("")) {
      args+=" -t_srs " + destSrs;
      args+=" -a_srs " + destSrs;
    }
    
    if (srcSrs != null && !srcSrs.trim().equals("")) {
      args+=" -s_srs " + srcSrs;
    }
    
    if (dsco != null && !dsco.trim().equals("")) {
      args+=" -dsco " + dsco;
    }
    
    if(clipsrc != null && !clipsrc.trim().equals("")) {
      args+=" -clipsrc " + clipsrc;
    }
    
    // The extent values are parsed to double and printed back with Double's toString, so "500000"
    // becomes "500000.0". A non-numeric value throws NumberFormatException.
    if(s_xmin != null && s_xmax != null && s_ymin != null && s_ymax != null){
      double xmin = Double.valueOf(s_xmin);
      double ymin = Double.valueOf(s_ymin);
      double xmax  = Double.valueOf(s_xmax);
      double ymax = Double.valueOf(s_ymax);
      args+=" -spat " + xmin + " " + ymin + " " + xmax + " " + ymax;
      
    }
    
    // The destination comes before the source, followed by the optional layer names, matching
    // ogr2ogr's positional argument order.
    args+=" " + destName.trim();
    args+=" " + sourceName.trim();
    
    if(layers != null && !layers.trim().equals("")){
      args+=" " + layers;
    }
    
    // Placeholders delimited by "[" and "]" are replaced with values from the input row. This runs
    // after all flags are appended, so it covers every option.
    args=replaceParameters(inputRow, args);
    
    String gdalData = "GDAL_DATA=" + GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.gdal.dir");
    String gdalPlugins = "GDAL_DRIVER_PATH=" + GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.gdalplugins.dir");
    
    String envVars = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.env");
    
    // The size is two fixed GDAL entries plus one per comma-separated entry of cbinfo.ogr2ogr.env.
    // For example, "A=1, B=2" gives size 4 with env[2]="A=1" and env[3]="B=2". envList stays null
    // only when the size remains 2, so the copy loop never reads it.
    int size = 2;
    String[] envList = null;
    if (envVars != null && !envVars.trim().equals("")) {
        envList = envVars.trim().split(",");
        size+=envList.length;
    }
    
    String[] env = new String[size];
    
    env[0] = gdalData;
    env[1] = gdalPlugins;
    
    for (int i=2;i<size;i++) {
      env[i] = envList[i - 2].trim();
    }
    
    // The check is an exact, case-sensitive comparison with "UTF-8".
    String encoding = CBInfoParam.getStringValue("cbinfo.mapserver.mapfile.encoding");
    if (encoding.equals("UTF-8")) {
      args=StringUtils.encodeUTF8AsLatin1(args);
    }
    
    if(CBInfoParam.getInstance().getLocalBooleanValue("cbinfo.ogr2ogr.showcommand") 
        || CBInfoParam.getInstance().getLocalBooleanValue("jdaf.debug")) {
      logger.debug("Showcommand:\n" + MapServerUtils.environmentToString(env) + exe + args);
    }
    
    int rc;
    String err;
    try {
      // stderr is captured inside the try block because close in the finally block runs before it
      // is examined.
      rc = ogr2ogr.run(exe + args, env, 1200);
      
      err = ogr2ogr.getStdErrAsString();
    } finally {
      ogr2ogr.close();
    }
    
    // A run fails on a nonzero return code. It also fails when stderr is non-empty and contains
    // none of three tolerated phrases, compared case-insensitively. For example, rc 0 with stderr
    // "Warning 1: ..." passes.
    if (rc !=0 || (err !=null && !err.equals("") && !err.toLowerCase().contains("warning")
        && !err.toLowerCase().contains("dxf layer does not support arbitrary field creation")
        && !err.toLowerCase().contains("createfield() not supported by this layer"))) {
      throw new Exception("Error executing ogr2ogr. Return code is " + rc + ". Error message is: " + err);
    }

    return rc;
  }
  
  /**
   * A null row leaves the argument string unchanged.
   */
  private String replaceParameters(Row input, String arg) {
    String statement;
    if (input != null) {
      statement = StringUtil.replaceParameters(arg, input, "[", "]");
    } else {
      statement = arg;
    }
    return statement;
  }

  /**
   * Declares the input row named "ogr2ogr" with the option columns that runOgr2ogr looks up by
   * name.
   */
  public RowMetadata getInputRowMetadata() {
    RowMetadata inputRm = new RowMetadata("ogr2ogr", 0);
    inputRm.add(new ColumnMetadata("exe", 5));
    inputRm.add(new ColumnMetadata("source_name", 5));
    inputRm.add(new ColumnMetadata("dest_name", 5));
    inputRm.add(new ColumnMetadata("dest_format", 5));
    
    inputRm.add(new ColumnMetadata("dest_srs", 5));
    inputRm.add(new ColumnMetadata("src_srs", 5));
    
    inputRm.add(new ColumnMetadata("where", 5));
    inputRm.add(new ColumnMetadata("layers", 5));
    
    inputRm.add(new ColumnMetadata("geometrycolumn", 5));
    inputRm.add(new ColumnMetadata("sql", 5));
    inputRm.add(new ColumnMetadata("nln", 5));
    //"-nlt", "CIRCLE", ...
    inputRm.add(new ColumnMetadata("nlt", 5));
    inputRm.add(new ColumnMetadata("dsco", 5));
    inputRm.add(new ColumnMetadata("clipsrc", 5));
    
    //spatial filter extent, passed as -spat xmin ymin xmax ymax
    inputRm.add(new ColumnMetadata("min_x_wc", 2));
    inputRm.add(new ColumnMetadata("min_y_wc", 2));
    inputRm.add(new ColumnMetadata("max_x_wc", 2));
    inputRm.add(new ColumnMetadata("max_y_wc", 2));
    
    inputRm.add(new ColumnMetadata("verbose", 1));
    inputRm.add(new ColumnMetadata("debug", 1));
    
    return inputRm;
  }
}
