/*
 * Loads datasource definitions from an XML file and runs the "read" command of two datasources,
 * printing the id and text columns of each row. "get-all" is read with no input row. "get-single"
 * is read with an input row holding id 2, built from URLParam; what that input does depends on the
 * datasource context.
 */
package com.vellatra.cbinfo.datasource.impl.template;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.URLParam;
import com.vellatra.jdaf.xml.DocumentCache;

public class Test2 {
  public Test2() {
    super();
  }

  public static void main(String[] args) throws Exception {
    DatasourceManager dm = new DatasourceManager();
    DatasourceLoader dml = new DatasourceLoader();
    dml.load(dm, new DocumentCache(), "c:\\temp\\datasources.xml");

    // A null input row passes no parameters to the read.
    processDatasource(dm.getDatasource("get-all"), null);
    
    URLParam p = new URLParam();
    p.set("id", 2);
    Row inputRow = p.toRow();
    processDatasource(dm.getDatasource("get-single"), inputRow);
  }

  /**
   * Creates a connection from the datasource's endpoint and iterates the read command with its
   * context and input. The finally block closes the iterator before the connection, each only if
   * it was created, so a failure partway through still releases whatever was opened.
   */
  private static void processDatasource(Datasource ds, Row inputRow) throws Exception {
    Connection con = null;
    Iterator iter = null;
    try {
      System.out.println("\n***************************************************");
      System.out.println(" Processing datasource: " + ds.getName());
      System.out.println("***************************************************\n");

      Endpoint endpoint = ds.getEndpoint(); // get endpoint
      Command cmd = ds.getCommand("read"); // get command
      Object context = ds.getContext(); // get context (to access the specific
                                        // datasource)
      con = endpoint.createConnection();
      iter = con.createIterator(cmd, context, inputRow);
      while (iter != null && iter.hasNext()) {
        Row r = (Row) iter.next();
        System.out.println(r.column("id").toLong() + ", " + r.column("text").toString());
      }
    } finally {
      if (iter != null) iter.close();
      if (con != null) con.close();
    }
  }
}
