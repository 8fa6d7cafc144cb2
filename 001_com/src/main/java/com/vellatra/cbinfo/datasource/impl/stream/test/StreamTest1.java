/*
 * Benchmarks a file-stream datasource end to end. main builds one test row, defines the datasource
 * as an XML string that points at a file in DIR, and loads it into a DatasourceManager. It then
 * writes the same row MAX_ROWS times through the "write" command, resets, and reads every row back
 * through the "read" iterator. It prints the row count and elapsed seconds for each phase. showRow
 * prints the row before writing and the last row read, so the two can be compared.
 */
package com.vellatra.cbinfo.datasource.impl.stream.test;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public class StreamTest1 {
  /**
   * Exact length that the long string column is padded to, 200 characters.
   */
  private static int MAX_CHAR=200;
  /**
   * Number of points in the generated polygon ring, counting the opening and closing 0 0.
   */
  private static int MAX_POINTS=100;
  /**
   * Number of write calls; each one writes the same row object.
   */
  private static int MAX_ROWS=10000;
  /**
   * Must match the datasource name written by createDatasourceDef, because main looks the
   * datasource up by this name.
   */
  private static String DSNAME = "dstest";

  private static final String NUM = "num";
  private static final String GEOM = "geom";
  private static final String LONGSTR = "longstr";
  private static final String SHORTSTR = "shortstr";
  private static final String TIMESTMP = "timestmp";
  /**
   * Directory and file name are inserted into the endpoint and datasource XML.
   */
  private static String DIR = "c:\\temp";
  private static String FILENAME = "export.txt";

  public static void main(String[] args) throws Exception{
    Row r = createTestData();
    showRow("Input:",r);
    
    StringBuffer datasourceDef = createDatasourceDef();
    
    // **********************************************************
    // setup datasourcemanager, context etc.
    // **********************************************************
    DatasourceManager dm  = new DatasourceManager();
    DatasourceLoader loader = new DatasourceLoader();
    // The definition must be loaded before getDatasource, which looks up DSNAME.
    loader.load(dm, datasourceDef, null);
    Datasource ds = dm.getDatasource(DSNAME);
    Connection con = ds.getEndpoint().createConnection();
    
    // **********************************************************
    // write
    // **********************************************************
    System.out.println("Writing ...");
    
    // delete old file first
    con.execute(ds.getCommand("drop"),ds.getContext(), null);  
    
    long start = System.currentTimeMillis();
    int count = 0;
    for (int i=0;i<MAX_ROWS;i++) {
      con.execute(ds.getCommand("write"),ds.getContext(), r);
      count++;
    }
    // Elapsed milliseconds are divided by 1000 to give seconds, so 2500 ms prints as 2.5 sec.
    System.out.println("Record writes :"+count+"  "+((double)(System.currentTimeMillis()-start))/1000+" sec.");
    System.out.println("Reading ...");

    // **********************************************************
    // read
    // **********************************************************
    con.execute(ds.getCommand("reset"),ds.getContext(), null);
    // The reset above falls outside the read timing; only iterator creation and iteration are
    // measured.
    start = System.currentTimeMillis();
    Iterator iter = con.createIterator(ds.getCommand("read"), ds.getContext(), null);    
    count = 0;
    // Cleared so that after the loop r holds the last row read rather than the input row.
    r=null;
    while (iter.hasNext()) {
      r = (Row) iter.next();
      count++;
    }
    // The iterator is closed before the connection is closed at the end of main.
    iter.close();
    
    System.out.println("Record reads  :"+count+"  "+((double)(System.currentTimeMillis()-start))/1000+" sec.");
    showRow("Output:",r);

    con.close();
    
  }

  /**
   * Builds one row with five columns, using the given second ColumnMetadata arguments. It fills
   * them with a number, a ten-character string, the current time in milliseconds, a polygon WKT
   * and a long string.
   */
  private static Row createTestData() {
    // create row
    RowMetadata rm = new RowMetadata(0);
    rm.add(new ColumnMetadata(NUM, 2));
    rm.add(new ColumnMetadata(SHORTSTR, 5));
    rm.add(new ColumnMetadata(TIMESTMP, 6));
    rm.add(new ColumnMetadata(GEOM, 9));
    rm.add(new ColumnMetadata(LONGSTR, 5));
    Row r = rm.createRow();

    // define a long wkt string and a long string
    StringBuffer polyWkt = new StringBuffer("POLYGON((0 0");
    // Appends points for i=1..MAX_POINTS-2 as "i (i/2)^2", so i=3 gives "3 2.25". With the opening
    // and closing 0 0, the ring has MAX_POINTS=100 points.
    for (int i=1;i<MAX_POINTS-1;i++) {
      polyWkt.append(","+i+" "+(i/2d*(i/2d)));
    }
    polyWkt.append(",0 0))");
    
   // Starts with accented letters, the XML characters &<> and a newline, so the written and read
   // value contains them.
   StringBuffer longStrBuf = new StringBuffer("æøåÆØÅ äöüÄÖÜ áÁéÉíÍ àÀèÈìÌ &<>\n");
   while  (longStrBuf.length()<MAX_CHAR-1) longStrBuf.append("x");
   longStrBuf.append("1");
    
    // set values
    r.column(NUM).set(123.456);
    r.column(SHORTSTR).set("1234567890");
    r.column(GEOM).set(polyWkt.toString());
    r.column(LONGSTR).set(longStrBuf.toString());
    r.column(TIMESTMP).set(System.currentTimeMillis());

    // cleanup and return
    longStrBuf=null;
    polyWkt=null;
    return r;
  }

  /**
   * Create xml def of datasource.
   * 
   */
  private static StringBuffer createDatasourceDef() {

    String endpointTypeDef = "<endpointtype name=\"filestream\"><factoryclass>com.vellatra.cbinfo.datasource.impl.stream.STREAMFactory</factoryclass></endpointtype>";
    String streamEndpointDef = "<endpoint name=\"streamtest\" endpointtype=\"filestream\"><dir>"+DIR+"</dir></endpoint>";
    String streamDatasourceDef = "<datasource name=\"" + DSNAME + "\" endpoint=\"streamtest\"><filename>"+FILENAME+"</filename></datasource>";

    StringBuffer ds = new StringBuffer();
    ds.append("<datasources>");
    ds.append(endpointTypeDef);
    ds.append(streamEndpointDef);
    ds.append(streamDatasourceDef);
    ds.append("</datasources>");
    
    return ds;
  }

  /**
   * Prints the columns of r. Long string and WKT values are shortened by truncate, but their full
   * lengths and the geometry point count are printed as well. The timestamp line appears only when
   * the row has that column.
   */
  private static void showRow(String label, Row r) {
        
    String longStr = r.column(LONGSTR).toString();
    String wkt = r.column(GEOM).toString();
    String longStrShow = truncate(longStr);    
    String wktShow = truncate(wkt);    
    
    System.out.println("--------------------------------------------------------------------------------------------");
    System.out.println(label);
    System.out.println(" shortstr              : "+ r.column(SHORTSTR).toString());
    System.out.println(" num                   : "+ r.column(NUM).toDouble());
    if (r.columnExists(TIMESTMP)) System.out.println(" timestmp              : "+r.column(TIMESTMP).toString());
    System.out.println(" longstr               : "+ longStrShow);
    System.out.println(" longstr length        : "+ longStr.length());
    System.out.println(" geom                  : "+ wktShow);
    System.out.println(" geom num. of points   : "+ r.column(GEOM).toGeometry().getNumPoints());
    System.out.println(" geom wkt length       : "+ wkt.length());
    System.out.println("------------------------------------------------------------------------------------------");
  }

  /**
   * Strings longer than 70 characters become the first 31 characters, " ... " and the last 32, so
   * a 200-character string shows as 68 characters. Shorter strings are returned unchanged.
   */
  private static String truncate(String longStr) {
    String longStrShow = (longStr.length()>70) ? 
            longStr.substring(0,31) +" ... " + longStr.substring(longStr.length()-32,longStr.length())
          : longStr;
    return longStrShow;
  }

}
