/*
 * Console harness that loads datasource definitions from a fixed XML file into a
 * DatasourceManager. Through test_ it can run a named datasource's read command on the function's
 * test input row and print up to three result rows. main runs only the loading step.
 */
package com.vellatra.cbinfo.datasource.impl.kmsgk.v3_0;

import com.vellatra.cbinfo.datasource.configuration.DatasourceLoader;
import com.vellatra.cbinfo.datasource.datasourcemanager.Datasource;
import com.vellatra.cbinfo.datasource.datasourcemanager.DatasourceManager;
import com.vellatra.cbinfo.datasource.interfaces.Command;
import com.vellatra.cbinfo.datasource.interfaces.Connection;
import com.vellatra.cbinfo.datasource.interfaces.Endpoint;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.xml.DocumentCache;

public class Test {
    /**
     * An absolute Windows path; DATASOURCES appends the file name with a backslash separator,
     * giving CONFIG followed by \datasource_kmsgk3.xml.
     */
    private static final String CONFIG = "C:\\Projects\\CBINFO\\config";
    private String DATASOURCES = CONFIG + "\\datasource_kmsgk3.xml";


    public Test() {
    }


    public void header(String s) {
        System.out.println("\n==================================================================");
        System.out.println(s);
        System.out.println("==================================================================");
    }


    public void subheader(String s) {
        System.out.println("\n* " + s);
    }


    /**
     * The loaded manager is a local variable, so the definitions are checked for loading errors
     * only and not kept.
     */
    public void testGKDatasources()
            throws Exception {
        subheader("Init");
        new DocumentCache();
        DatasourceManager dm = new DatasourceManager();
        DatasourceLoader dml = new DatasourceLoader();
        dml.load(dm, new DocumentCache(), this.DATASOURCES);
    }


    /**
     * Looks up the datasource by name, casts its context to KMSGKContext and fetches the command
     * named read. It then creates a new connection and runs begin, execute and commit with the
     * function's test input row. A context of another type throws a ClassCastException that the
     * catch below reports.
     */
    private void test_(DatasourceManager dm, String dataSourceName) {
        header("Tester '" + dataSourceName + "' i " + DATASOURCES);

        try {
            Datasource ds = dm.getDatasource(dataSourceName);
            Endpoint endpoint = ds.getEndpoint();
            KMSGKContext context = (KMSGKContext) ds.getContext();
            Row rInput = context.getFunction().getTestInputRow();
            System.out.println("INPUT ROW:");
            System.out.println(rInput.toString());
            Command cmd = ds.getCommand("read");

            Connection connection = endpoint.createConnection();
            connection.beginTransaction();
            Object o = connection.execute(cmd, context, rInput);
            connection.commitTransaction();

            RowList rl = (RowList) o;
            if (rl != null && rl.size() > 0) {
                // Prints at most three rows; a result of 10 rows shows rows 1 to 3, each labelled
                // as out of 10.
                int n = (rl.size() > 3)? 3 : rl.size();
                for (int i = 0; i < n; i++) {
                    System.out.println("RESULTAT (row " + (i + 1) + " af " + rl.size() + " rows):");
                    System.out.println(rl.row(i).toString());
                }
            }
            else {
                System.out.println("INTET RESULTAT ????????");
            }
        }
        catch (Exception e) {
            // Only the exception message is printed, with no stack trace and no trailing newline.
            System.out.print("****** FEJL ******  " + e.getMessage());
        }
    }


    /**
     * Exceptions from loading are not caught here and end the program before SLUT is printed.
     */
    public static void main(String[] args)
            throws Exception {
        Test application = new Test();

        //................................................
        // Test via datasources
        //................................................
        application.testGKDatasources();
        System.out.println("\nSLUT");
    }
}
