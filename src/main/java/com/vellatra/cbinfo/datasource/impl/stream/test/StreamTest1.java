/*
 * Runs a file-stream datasource end to end. It builds one row with numeric, string, timestamp,
 * polygon and long-string values and loads an XML definition that binds a datasource to a stream
 * endpoint. It then writes that row MAX_ROWS times and reads everything back. The drop, write,
 * reset and read commands run in that order on one connection, with the time printed for the write
 * and read phases. The last row read is printed next to the input so the long string and the
 * polygon's point count can be compared.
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

public class StreamTest1
{
    private static int    MAX_CHAR   = 200;
    private static int    MAX_POINTS = 100;
    private static int    MAX_ROWS   = 10000;
    private static String DSNAME     = "dstest";
    
    private static final String NUM      = "num";
    private static final String GEOM     = "geom";
    private static final String LONGSTR  = "longstr";
    private static final String SHORTSTR = "shortstr";
    private static final String TIMESTMP = "timestmp";


    private static String DIR = "c:\\temp";
    private static String FILENAME = "export.txt";    
    


    public static void main(String[] args) throws Exception
    {   
        // Create test data
        Row r = createTestData();
        showRow("Input:", r);
        
        // Create datasource definition
        StringBuilder datasourceDef = createDatasourceDef();
        
        // pull the datasource
        DatasourceManager dm = new DatasourceManager();
        DatasourceLoader loader = new DatasourceLoader();
        loader.load(dm, datasourceDef, null);
        
        Datasource ds = dm.getDatasource(DSNAME);
        // Execute
        Connection con = ds.getEndpoint().createConnection();
        
        System.out.println("Writing ...");
         // Drop runs once before any write; every write then sends the same Row object r, so all
         // MAX_ROWS records carry identical values.
         con.execute(ds.getCommand("drop"), ds.getContext(), null);
        long start = System.currentTimeMillis();
        int count = 0;
        for (int i = 0; i < MAX_ROWS; i++)
        {
            con.execute(ds.getCommand("write"), ds.getContext(), r);
            count++;
        }
        System.out.println("Record writes :" + count + "  " + ((System.currentTimeMillis() - start) / 1000d) + " sec.");
        
        System.out.println("Reading ...");
        
        // Reset runs between the write and read phases, before the read iterator is created.
        con.execute(ds.getCommand("reset"), ds.getContext(), null);        
        start = System.currentTimeMillis();
        Iterator iter = con.createIterator(ds.getCommand("read"), ds.getContext(), null);
        count = 0;
        
        // get last row
        r = null;
        while (iter.hasNext())
        {
            r = (Row)iter.next();
            count++;
        }
        iter.close();
        System.out.println("Record reads  :" + count + "  " + ((System.currentTimeMillis() - start) / 1000d) + " sec.");
        
        showRow("Output:", r);
        // Done
        con.close();
    }
    
    private static Row createTestData()
    {
        // Columns are added in the order num, shortstr, timestmp, geom, longstr; createRow follows
        // this layout and the values are set by name below.
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata(NUM, 2));
        rm.add(new ColumnMetadata(SHORTSTR, 5));
        rm.add(new ColumnMetadata(TIMESTMP, 6));        
        rm.add(new ColumnMetadata(GEOM, 9));
        rm.add(new ColumnMetadata(LONGSTR, 5));
              
        Row r = rm.createRow();
        
        // Create a rather large polygon
        StringBuffer polyWkt = new StringBuffer("POLYGON((0 0");
        // Adds points for i from 1 to MAX_POINTS - 2 with y = (i/2)^2, so i = 4 gives "4 4.0";
        // with MAX_POINTS 100 the ring holds 98 inner points plus the opening and closing 0 0, 100
        // points in all.
        for (int i = 1; i < (MAX_POINTS - 1); i++)
        {
            polyWkt.append("," + i + " " + ((i / 2d) * (i / 2d)));
        } 
        polyWkt.append(",0 0))");
        
        // and a large string       
        StringBuffer longStrBuf = new StringBuffer("æøåÆØÅ äöüÄÖÜ áÁéÉíÍ àÀèÈìÌ &<>\n");
        
        // Pad the string max characters
        while (longStrBuf.length() < MAX_CHAR - 1)
        {
            longStrBuf.append("x");
        }
        
        // Have that as last character
        longStrBuf.append('1');
        
        r.column(NUM).set(123.456d);
        r.column(SHORTSTR).set("1234567890");
        r.column(GEOM).set(polyWkt.toString());
        r.column(LONGSTR).set(longStrBuf.toString());
        // The timestamp is taken once here, so every written record and the printed input share
        // the same value.
        r.column(TIMESTMP).set(System.currentTimeMillis());
        
        longStrBuf = null;
        polyWkt = null;
        
        return r;
    }
    
    
    /**
     * Joins three fragments under one datasources element: an endpoint type naming the factory
     * class, an endpoint of that type carrying the directory, and the DSNAME datasource using that
     * endpoint with the file name; the name attributes link each element to the next.
     */
    private static StringBuilder createDatasourceDef()
    {
        // Endpoint type definition
        String endpointTypeDef = "<endpointtype " + "name=\"filestream\">" +
                			     "<factoryclass>com.vellatra.cbinfo.datasource.impl.stream.STREAMFactory</factoryclass>" +
                			     "</endpointtype>";
        // Endpoint definition
        String streamEndpointDef = "<endpoint " + "name=\"streamtest\" " + "endpointtype=\"filestream\">" +
        						   "<dir>" + DIR + "</dir>" +
        						   "</endpoint>";
        
        
        // Datasource definition
        String streamDatasourceDef = "<datasource " + "name=\"" + DSNAME + "\" " + "endpoint=\"streamtest\">" +
        					  		 "<filename>" + FILENAME + "</filename>" +
        					  		 "</datasource>";
        StringBuilder ds = new StringBuilder();
        ds.append("<datasources>");
        ds.append(endpointTypeDef);
        ds.append(streamEndpointDef);
        ds.append(streamDatasourceDef);
        ds.append("</datasources>");  
        return ds;
    }
    
    /**
     * The long string and the WKT are shortened with truncate for display, while their full
     * lengths are printed separately; the timestamp line is printed only when the row has that
     * column.
     */
    private static void showRow(String label, Row r)
    {
        String longStr = r.column(LONGSTR).toString();
        String wkt = r.column(GEOM).toString();
        String longStrShow = truncate(longStr);
        String wktShow = truncate(wkt);

     
        System.out.println("--------------------------------------------------------------------------------------------");
        System.out.println(label);  
        System.out.println(" shortstr              : " + r.column(SHORTSTR).toString());
        System.out.println(" num                   : " + r.column(NUM).toDouble());
        if(r.columnExists(TIMESTMP))
         System.out.println(" timestmp              : " + r.column(TIMESTMP).toString());
        System.out.println(" longstr               : " + longStrShow);
        System.out.println(" longstr length        : " + longStr.length());
        System.out.println(" geom                  : " + wktShow);
        // Counts points through the column's geometry view, which for the test polygon should be
        // 100.
        System.out.println(" geom num. of points   : " + r.column(GEOM).toGeometry().getNumPoints());
        System.out.println(" geom wkt length       : " + wkt.length());
        System.out.println("------------------------------------------------------------------------------------------");
     
    }
    


    private static String truncate(String longStr)
    {
        // Strings over 70 characters become the first 31 characters, " ... " and the last 32, 68
        // characters in all; for the 200-character test string that keeps indexes 0 to 30 and 168
        // to 199.
        String longStrShow = (longStr.length() > 70) ? longStr.substring(0, 31) + " ... " + longStr.substring(longStr.length() - 32, longStr.length()) : longStr;
        
        return longStrShow;
    }
}
