/*
 * Manual test that loads a datasource configuration from a fixed file, builds a request row, runs
 * the read-native command of the datasource named min_datasource and prints each returned row to
 * standard output.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgfi;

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

    /**
     * Absolute local path to the datasource XML; the test only runs where that file exists.
     */
    private static final String TEST_CONFIG_FILE = "d:/data/java/cbinfo/src/com/vellatra/cbinfo/datasource/impl/kmsgfi/ds.xml";

    public Tester() throws Exception {
        testKMSDatasource();
    }

    public void testKMSDatasource() throws Exception {

        // build a "request"
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata("width", 3));
        rm.add(new ColumnMetadata("height", 3));
        rm.add(new ColumnMetadata("bbox", 5));
        rm.add(new ColumnMetadata("x", 3));
        rm.add(new ColumnMetadata("y", 3));

        Row r = rm.createRow();
        r.column("width").set(3);
        r.column("height").set(3);
        r.column("x").set(2);
        r.column("y").set(2);
        
        int x = 691341;
        int y = 6211246;
        
        // For x=691341 and y=6211246 this gives the string 691340,6211245,691342,6211247, a range
        // of one on each side.
        r.column("bbox").set((x-1) + "," + (y-1) + "," + (x+1) + "," + (y+1));

        DatasourceManager dm = new DatasourceManager();
        DatasourceLoader dml = new DatasourceLoader();
        dml.load(dm, new DocumentCache(), TEST_CONFIG_FILE);

        Datasource ds = dm.getDatasource("min_datasource");
        Endpoint endpoint = ds.getEndpoint();
        Command command = ds.getCommand("read-native");

        Connection connection = endpoint.createConnection();

        // The result of execute is discarded; createIterator runs the command again and, with a
        // null context, returns the plain KMSGFIIterator.
        connection.execute(command, null, r);
        Iterator iterator = connection.createIterator(command, null, r);

        while (iterator.hasNext()) {
            System.out.println(iterator.next());
        }

        iterator.close();
        connection.close();

    }

    public static void main(String[] args) {
        try {
            // The constructor itself runs the test, so failures surface here and are printed
            // rather than rethrown.
            new Tester();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
