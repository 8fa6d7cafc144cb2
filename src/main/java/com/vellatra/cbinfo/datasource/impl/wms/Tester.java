/*
 * Exercises a WMS datasource by hand: builds one input row describing a GetFeatureInfo request,
 * loads a datasource configuration from a fixed file path, reads rows through the read-native
 * command and prints them, then runs the mapfile-datasource command with no input row and prints
 * its result.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.xml.DocumentCache;

public class Tester {
  private final static String TEST_CONFIG_FILE =
    "c:/data/java/cbinfo/src/com/vellatra/cbinfo/datasource/impl/wms/ds.xml";

  public Tester() throws Exception {
    testWMSDatasource();
  }
  
  public void testWMSDatasource() throws Exception {
    RowMetadata rm = new RowMetadata(0);
    rm.add(new ColumnMetadata("request",5));
    rm.add(new ColumnMetadata("width",3));
    rm.add(new ColumnMetadata("height",3));
    rm.add(new ColumnMetadata("bbox",5));
    rm.add(new ColumnMetadata("x",3));
    rm.add(new ColumnMetadata("y",3));
    Row r = rm.createRow();
    r.column("request").set("GetFeatureInfo");
    r.column("width").set(3);
    r.column("height").set(3);
    r.column("x").set(2);
    r.column("y").set(2);
    int x = 691341;
    int y = 6211246;
    // The bbox is a square two units wide around (x, y), here "691340,6211245,691342,6211247".
    r.column("bbox").set((x-1)+","+(y-1)+","+(x+1)+","+(y+1));
    
    DatasourceManager dm = new DatasourceManager();
    
    DatasourceLoader dml = new DatasourceLoader();
    dml.load(dm,new DocumentCache(), TEST_CONFIG_FILE);
    
    
    Datasource ds = dm.getDatasource("min_datasource");
    Endpoint endpoint = ds.getEndpoint();
    
    Object context = ds.getContext();
    
    
    Command command = ds.getCommand("read-native");
    Command mapfileCommand = ds.getCommand("mapfile-datasource");
    Connection connection = endpoint.createConnection();
    
    // The iterator is closed before the mapfile command runs on the same connection, which is
    // closed last.
    Iterator iterator = connection.createIterator(command,context,r);
    while (iterator.hasNext()) {
      System.out.println(iterator.next());
    }
    iterator.close();
    
    System.out.println(connection.execute(mapfileCommand,context,null));
    connection.close();
  }

  /**
   * Any failure while loading or running the commands is printed as a stack trace rather than
   * leaving main with an exception.
   */
  public static void main(String[] args) {
    try {
      new Tester();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
