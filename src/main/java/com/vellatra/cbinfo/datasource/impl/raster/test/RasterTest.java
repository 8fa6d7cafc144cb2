/*
 * Command-line check of a raster datasource. It loads the configuration file named by the first
 * argument into a new DatasourceManager, then runs the "mapfile-datasource" command of the fixed
 * datasource ds_mapshop_mosaic with null input. The returned fragment is printed.
 */
package com.vellatra.cbinfo.datasource.impl.raster.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;

import org.w3c.dom.Document;

public class RasterTest {
  private static String DSNAME = "ds_mapshop_mosaic";
  
  public RasterTest() {
  }

  public static void main(String[] args) {
    try {
      String confFile = args[0].trim();
      File confFileF = new File(confFile);
      // The path is made absolute before it is used both as the document cache key and as the
      // loader's file argument.
      String CONFIG_FILE = confFileF.getAbsolutePath();
      CBInfoParam param = CBInfoParam.getCBInfoInstance();
      DocumentCache docCache = DocumentCache.getInstance(param);
      Document dsDef = docCache.getDocument(CONFIG_FILE);
      DatasourceManager dm = new DatasourceManager();
      DatasourceLoader loader = new DatasourceLoader();
      // Only the <datasources> node of the document is loaded.
      loader.load(dm, XMLTools2.getNode(dsDef, "datasources"), CONFIG_FILE);
      Datasource ds = dm.getDatasource(DSNAME);
      Connection con = ds.getEndpoint().createConnection();
      // A null input is allowed here, since RASTERConnection passes it on as a null PCollection.
      String rl = (String)con.execute(ds.getCommand("mapfile-datasource"), ds.getContext(), null);
      
      if (rl != null)
        System.out.println(rl);

    }
    catch (Exception e)
    {
      // Every failure, including a missing argument, only prints its stack trace; main still
      // returns normally.
      e.printStackTrace();
    }
  }
}
