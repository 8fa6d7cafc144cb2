/*
 * Console check of the dbtestmssql_mssql datasource, whose configuration file is named by the
 * first program argument. The path is trimmed and made absolute, and the document is loaded
 * through the DocumentCache and handed to DatasourceLoader together with that path. The read and
 * read-spatial commands then run on one connection, and the first row of each result is printed.
 */
package com.vellatra.cbinfo.datasource.impl.mssql.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.util.XMLTools2;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.DocumentCache;

import java.io.File;

import org.w3c.dom.Document;

public class DBTestMSSQL
{
  private static String DSNAME = "dbtestmssql_mssql";
  private static final String THE_GEOM = "the_geom";
  private static final String ID = "id";

  public static void main(String[] args) throws Exception
  {
    // Init server
    String confFile = args[0].trim();
    File confFileF = new File(confFile);
    String CONFIG_FILE = confFileF.getAbsolutePath();
    CBInfoParam param = CBInfoParam.getCBInfoInstance();
    DocumentCache docCache = DocumentCache.getInstance(param);
    Document dsDef = docCache.getDocument(CONFIG_FILE);

   // Load configuration
    DatasourceManager dm = new DatasourceManager();
    DatasourceLoader loader = new DatasourceLoader();
    // The absolute path goes to the loader as well as to the cache.
    loader.load(dm, XMLTools2.getNode(dsDef, "datasources"),CONFIG_FILE);
    Datasource ds = dm.getDatasource(DSNAME);

    // Create connection
    Connection con = ds.getEndpoint().createConnection();

    // READ
    // Execute read command
    RowList rl = (RowList) con.execute(ds.getCommand("read"),ds.getContext(),null);
    // Output to console
    if ( rl != null )
    {
      // Only a non-empty result is printed, and the row count is not shown.
      if ( rl.size() > 0 )
        showRow("Output:",rl.row(0));
    }

    // READSPATIAL
    // Create input
    RowMetadata rm = new RowMetadata(0);
    rm.add(new ColumnMetadata("min_x_wc",3));
    rm.add(new ColumnMetadata("min_y_wc",3));
    rm.add(new ColumnMetadata("max_x_wc",3));
    rm.add(new ColumnMetadata("max_y_wc",3));
    // Window row for read-spatial: x runs from 720942 to 721096 (154 units), and the y values are
    // 6169253 and 6169247.
    Row r = rm.createRow();
    r.column("min_x_wc").set(720942);
    r.column("min_y_wc").set(6169253);
    r.column("max_x_wc").set(721096);
    r.column("max_y_wc").set(6169247);

    // Execute read command
    RowList rsl = (RowList) con.execute(ds.getCommand("read-spatial"),ds.getContext(),r);
    // Output to console
    if ( rsl != null )
    {
      showRow("Output readspatial:",rsl.row(0));
    }

    // Close connection
    con.close();
  }

  /**
   * showRow expects id and the_geom columns in the row and prints them between rule lines.
   */
  private static void showRow(String label,Row r)
  {
    System.out.println("--------------------------------------------------------------------------------------------");
    System.out.println(label);
    System.out.println(" id              : " +r.column(ID).toString());
    System.out.println(" the geom                   : " +r.column(THE_GEOM));
    System.out.println("------------------------------------------------------------------------------------------");
  }
}
