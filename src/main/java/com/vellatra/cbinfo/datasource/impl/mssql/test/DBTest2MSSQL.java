/*
 * Console check of a configured datasource. It loads a datasources XML document from a fixed local
 * path, looks up the datasource named ib and opens a connection. It then runs the read command
 * with no input and read-spatial with a window row, prints the id and the_geom of the first row of
 * each result, and closes the connection.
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

import org.w3c.dom.Document;

public class DBTest2MSSQL
{
  private static String DSNAME = "ib";
  private static final String THE_GEOM = "the_geom";
  private static final String ID = "id";

  public static void main(String[] args) throws Exception
  {
    // Init server
    CBInfoParam param = CBInfoParam.getCBInfoInstance();
    DocumentCache docCache = DocumentCache.getInstance(param);
    Document dsDef = docCache.getDocument("C:\\data\\java\\cbinfo\\src\\com\\carlbro\\cbinfo\\datasource\\impl\\mssql\\test\\DBTestMSSQL.xml");

   // Load configuration
    DatasourceManager dm = new DatasourceManager();
    DatasourceLoader loader = new DatasourceLoader();
    // The loader is given null as its configuration file path.
    loader.load(dm, XMLTools2.getNode(dsDef, "datasources"),null);
    Datasource ds = dm.getDatasource(DSNAME);

    // Create connection
    Connection con = ds.getEndpoint().createConnection();

    // READ
    // Execute read command
    RowList rl = (RowList) con.execute(ds.getCommand("read"),ds.getContext(),null);
    // Output to console
    if ( rl != null )
    {
      // Printed only when read returned a list: the row count first, then the first row if there
      // is one.
      System.out.println("Output # rows: " +rl.size());
      if ( rl.size() > 0 )
        showRow("Output:",rl.row(0));
    }

    // READSPATIAL
    // Create input
    RowMetadata rm = new RowMetadata(0);
    // These are the window columns min_x_wc, min_y_wc, max_x_wc and max_y_wc, set below to span
    // 14002 units in x (485060 to 499062) and 110002 in y (6110298 to 6220300).
    rm.add(new ColumnMetadata("min_x_wc",3));
    rm.add(new ColumnMetadata("min_y_wc",3));
    rm.add(new ColumnMetadata("max_x_wc",3));
    rm.add(new ColumnMetadata("max_y_wc",3));
    Row r = rm.createRow();
    r.column("min_x_wc").set(485060);
    r.column("min_y_wc").set(6110298);
    r.column("max_x_wc").set(499062);
    r.column("max_y_wc").set(6220300);

    // Execute read command
    RowList rsl = (RowList) con.execute(ds.getCommand("read-spatial"),ds.getContext(),r);
    // Output to console
    if ( rsl != null )
    {
      System.out.println("Output # rows: " +rsl.size());
      // showRow reads the id and the_geom columns, so the datasource's rows must carry both.
      showRow("Output readspatial:",rsl.row(0));
    }

    // Close connection
    con.close();
  }

  /**
   * Prints a framed block with the label and the row's id and the_geom values.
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
