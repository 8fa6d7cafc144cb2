/*
 * Builds an ogr2ogr command from the columns of one input Row and runs it through ProcessRunner,
 * with a free-form params column and optional update and append modes for an existing destination.
 * runOgr2ogr collects the column values, appends options in a fixed order, resolves placeholders
 * through replaceParameters, and builds the environment from configuration resources. It then
 * prefixes -update or -append when the destination path already exists. After the run, stderr is
 * scanned line by line, and only lines that start with "error" and are not tolerated driver
 * messages cause an exception. getInputRowMetadata lazily builds a static column layout that all
 * instances share.
 */
package com.vellatra.cbinfo.datasource.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.util.ProcessRunner;
import com.vellatra.jdaf.global.StringUtil;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

import java.io.File;

public class Ogr2ogrUtil2
{
   /**
    * Cached column layout that stays null until the first getInputRowMetadata call; because it is
    * static, every instance returns the same object.
    */
   private static RowMetadata inputRm = null;
   /*
    * inputRow.column("exe") = path to the ogr2ogr executable
    * 
    * Resource params:
    * 
    * (1) GDAL_DRIVER_PATH = resource cbinfo.ogr2ogr.gdalplugins.dir
    * 
    * (2) GDAL_DATA = resource cbinfo.ogr2ogr.gdal.dir
    * 
    * (3) resource cbinfo.ogr2ogr.env -> comma separated list of additional environment variables,
    * e.g."OGR2OGR_TEMP=C:\tmp\,OGR_XLSX_HEADERS=FORCE"
    */

   public int runOgr2ogr(Row inputRow) throws Exception
   {
      // A new runner is made for each call, and the finally block below closes it whether the run
      // returns or throws.
      ProcessRunner ogr2ogr = new ProcessRunner();
      // Check for optional columns verbose and debug
      if (inputRow.columnExists("verbose"))
      {
         ogr2ogr.setVerbose(inputRow.column("verbose").toBoolean());
      }
      if (inputRow.columnExists("debug"))
      {
         ogr2ogr.setDebug(inputRow.column("debug").toBoolean());
      }
      ogr2ogr.useDefaultEnvironment(true);
      // Output content type is not checked
      ogr2ogr.checkAndSkipOutputContentType(false);

      // The columns from exe to append are read without a columnExists test, so the row must
      // contain them; only verbose, debug, nlt and the extent columns are guarded.
      String exe = inputRow.column("exe").toString();
      String destFormat = inputRow.column("dest_format").toString();
      String destSrs = inputRow.column("dest_srs").toString();
      String srcSrs = inputRow.column("src_srs").toString();
      String destName = inputRow.column("dest_name").toString();
      String sourceName = inputRow.column("source_name").toString();
      String where = inputRow.column("where").toString();
      String layers = inputRow.column("layers").toString();
      String sql = inputRow.column("sql").toString();
      String nln = inputRow.column("nln").toString();
      String dsco = inputRow.column("dsco").toString();
      String params = inputRow.column("params").toString();
      // update and append are held as Boolean objects and unboxed later in the existence tests.
      Boolean update = inputRow.column("update").toBoolean();
      Boolean append = inputRow.column("append").toBoolean();
      String nlt = null;
      if (inputRow.columnExists("nlt"))
      {
         nlt = inputRow.column("nlt").toString();
      }
      String s_xmin = null;
      String s_ymin = null;
      String s_xmax = null;
      String s_ymax = null;
      // Only min_x_wc is tested; when it exists, the other three extent columns are read
      // unconditionally.
      if (inputRow.columnExists("min_x_wc"))
      {
         s_xmin = inputRow.column("min_x_wc").toString();
         s_ymin = inputRow.column("min_y_wc").toString();
         s_xmax = inputRow.column("max_x_wc").toString();
         s_ymax = inputRow.column("max_y_wc").toString();
      }

      // Options are appended in this fixed order, each led by a space, and blank values are
      // skipped. Only sql is wrapped in double quotes, so other values that contain spaces need
      // their own quoting.
      String args = " -f " + destFormat + "";
      if (where != null && !where.trim().equals(""))
      {
         args += " -where " + where;
      }
      if (sql != null && !sql.trim().equals(""))
      {
         args += " -sql \"" + sql + "\"";
      }
      if (nln != null && !nln.trim().equals(""))
      {
         args += " -nln " + nln;
      }
      if (nlt != null && !nlt.trim().equals(""))
      {
         args += " -nlt " + nlt;
      }
      if (destSrs != null && !destSrs.trim().equals(""))
      {
         args += " -t_srs " + destSrs;
      }
      if (srcSrs != null && !srcSrs.trim().equals(""))
      {
         args += " -s_srs " + srcSrs;
      }
      if (dsco != null && !dsco.trim().equals(""))
      {
         args += " -dsco " + dsco;
      }

      if (s_xmin != null && s_xmax != null && s_ymin != null && s_ymax != null)
      {
         // Parsing and printing back turns "7" into 7.0. A non-numeric extent throws
         // NumberFormatException before anything is run.
         double xmin = Double.valueOf(s_xmin);
         double ymin = Double.valueOf(s_ymin);
         double xmax = Double.valueOf(s_xmax);
         double ymax = Double.valueOf(s_ymax);
         args += " -spat " + xmin + " " + ymin + " " + xmax + " " + ymax;
      }
      // params is inserted trimmed and unchanged after all generated options and before the data
      // source names. For example, " -skipfailures " yields "... -skipfailures dest src".
      if (params != null && !params.trim().isEmpty())
      {
         args += " " + params.trim();
      }
      // The destination comes before the source, which is ogr2ogr's positional order, and any
      // layer names follow the source.
      args += " " + destName.trim();
      args += " " + sourceName.trim();

      if (layers != null && !layers.trim().equals(""))
      {
         args += " " + layers;
      }

      // Substitution runs on the finished string, so placeholders in params, sql or where are
      // processed too; the -update and -append flags are added afterwards.
      args = replaceParameters(inputRow, args);

      String gdalData = "GDAL_DATA=" + GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.gdal.dir");
      String gdalPlugins = "GDAL_DRIVER_PATH=" + GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.gdalplugins.dir");
      // Add all additional environment variables
      String envVars = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.ogr2ogr.env");
      // Two fixed slots plus one per comma-separated entry. For example, "A=1, B=2" gives size 4,
      // with env[2]="A=1" and env[3]="B=2" after trimming.
      int size = 2;
      String e1[] = null;
      if (envVars != null && !envVars.trim().equals(""))
      {
         e1 = envVars.trim().split(",");
         size += e1.length;
      }
      String[] env = new String[size];
      env[0] = gdalData;
      env[1] = gdalPlugins;
      for (int i = 2; i < size; i++)
      {
         env[i] = e1[i - 2].trim();
      }

      // Append/update check
      boolean destExists = new File(destName).exists();
      // The flags are added only when java.io.File reports that destName exists, so a destination
      // that is not a local path never gets them. Because append is prepended last, setting both
      // makes the command start " -append -update -f ...".
      if (destExists && update)
      {
         args = " -update " + args;
      }
      if (destExists && append)
      {
         args = " -append " + args;
      }

      int rc = 0;
      String err = "";
      try
      {
         rc = ogr2ogr.run(exe + args, env, 1200);

         // Extract error messages
         err = ogr2ogr.getStdErrAsString();
      }
      finally
      {
         ogr2ogr.close();
      }

      // Ignore known harmless errors from the DXF, DGN, GPX and GeoRSS drivers
      if (rc != 0 || (err != null && !err.equals("")))
      {
         // Each line is lowercased and trimmed before testing, and lines that do not start with
         // "error", such as warnings, never throw. A non-zero rc with no such line therefore
         // returns rc to the caller.
         String[] lines = err.split(System.getProperty("line.separator"));
         for (int i = 0; i < lines.length; i++)
         {
            String line = lines[i].toLowerCase().trim();
            // Quotes are stripped so that a format such as "\"DXF\"" matches "dxf". For example,
            // with DXF the line "ERROR 1: Layer does not support arbitrary field creation" is
            // skipped, while any other error line throws with the whole stderr text.
            String driver = destFormat.replace("\"", "").toLowerCase();
            if (line.startsWith("error") && !((driver.equals("dxf") && line.contains("layer does not support arbitrary field creation"))
                  || (driver.equals("dgn") && line.contains("createfield() not supported by this layer"))
                  || (driver.equals("gpx") && line.contains("is not supported in gpx schema"))
                  || (driver.equals("georss") && line.contains("is not supported in rss schema"))))
            {
               throw new Exception("Error executing ogr2ogr. Return code is " + rc + ". Error message is: " + err);
            }
         }
      }

      return rc;
   }

   /**
    * Returns arg unchanged when input is null. Otherwise it delegates to
    * StringUtil.replaceParameters with the row as the value source and "[" and "]" as the
    * delimiters.
    */
   private String replaceParameters(Row input, String arg)
   {
      // Replace parameter holders in the argument string
      String statement;
      if (input != null)
      {
         statement = StringUtil.replaceParameters(arg, input, "[", "]");
      }
      else
      {
         statement = arg;
      }
      return statement;
   }

   public RowMetadata getInputRowMetadata()
   {
      // Filled only on the first call. params, update and append are listed here because
      // runOgr2ogr reads them without a columnExists test; update, append, verbose and debug, all
      // read with toBoolean, use code 1.
      if (inputRm == null)
      {
         inputRm = new RowMetadata("ogr2ogr", 0);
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
         inputRm.add(new ColumnMetadata("nlt", 5));
         inputRm.add(new ColumnMetadata("dsco", 5));
         inputRm.add(new ColumnMetadata("params", 5));
         inputRm.add(new ColumnMetadata("update", 1));
         inputRm.add(new ColumnMetadata("append", 1));
         inputRm.add(new ColumnMetadata("min_x_wc", 2));
         inputRm.add(new ColumnMetadata("min_y_wc", 2));
         inputRm.add(new ColumnMetadata("max_x_wc", 2));
         inputRm.add(new ColumnMetadata("max_y_wc", 2));
         inputRm.add(new ColumnMetadata("verbose", 1));
         inputRm.add(new ColumnMetadata("debug", 1));
      }
      return inputRm;
   }
}
