/*
 * Command-line check of an ArcSDE database. It reads connection and query settings from a
 * properties file into the static fields, connects, and looks up a named version. It then prints
 * the table's column definitions, runs a select-all query and prints column details for a range of
 * rows. readParameters must run before connecting, because it replaces the field defaults with the
 * file's values. The query and connection are closed in the finally block, even when a step
 * throws.
 */
package com.vellatra.cbinfo.test;

import com.esri.sde.sdk.client.SeColumnDefinition;
import com.esri.sde.sdk.client.SeConnection;
import com.esri.sde.sdk.client.SeLayer;
import com.esri.sde.sdk.client.SeObjectId;
import com.esri.sde.sdk.client.SeQuery;
import com.esri.sde.sdk.client.SeRow;
import com.esri.sde.sdk.client.SeSqlConstruct;
import com.esri.sde.sdk.client.SeTable;
import com.esri.sde.sdk.client.SeVersion;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

/**
 * Class for testing a SDE-database.
 *  
 */
public class EsbjergSDE92 {

    /**
     * Defaults only; readParameters overwrites each of these with the file value, which becomes
     * null when a key is missing.
     */
    public static String server = "sde-server.example";
    public static String port   = "5151";
    public static String database = "demo01";
    public static String user = "sdeuser";
    public static String password = "changeme";    
    public static String table = "matrikelskel";
    public static String geocolumn = "Shape";
    
    /**
     * firstRow and lastRow are 1-based and inclusive; both are required in the properties file.
     */
    public static int firstRow = 1;
    public static int lastRow = 1;
    /**
     * When true, the shape is read from any column whose name equals geocolumn, ignoring case.
     */
    public static boolean readShape = true;
    
    /**
     * An empty or missing version skips the version lookup; versionOwner keeps this default unless
     * the file sets it.
     */
    public static String version = "DEFAULT";
    public static String versionOwner = "sde";


    public static void print(String s) {
        System.out.print(s);
    }

    public static void println(String s) {
        System.out.println(s);
    }

    /**
     * Main method
     * @param args Parameterfile as first parameters
     * @throws Exception If some unexpected problem occurs
     */
    public static void main (String[] args) throws Exception {
        // Get filename from parameter

        if(args == null || args.length < 1 || args[0] == null || !(new File(args[0])).exists()) {
            // Without an existing file named as the first argument, the program prints a message
            // and returns without connecting.
            println("Missing property filename or file does not exist.");
            return;
        }

        // Read parameter values
        readParameters(args[0]);

        // Variables
        SeConnection seConn = null;
        SeQuery      seQuery = null;

        try {
            // Connect
            print("Connecting to '" + server + ":" + port +  "' ... ");
            seConn = new SeConnection(server,port,database,user,password);
            println("Connected!");
            
            // Check version exists
            SeVersion[] seVersions = null;
            if (version != null && !version.equals("")) {                
                // The name and owner are put directly into the where clause passed to
                // getVersionList.
                String where = "name='" + version + "' and owner='" + versionOwner + "'";
                print("Getting version where: " + where + " ... ");
                seVersions = seConn.getVersionList(where);
            } 
            
            // A missing version does not stop the run; the query then runs without a state being
            // set.
            if (seVersions == null || seVersions.length == 0) {
                println("No version!");
            } else {
                println("Got version!");
            }

            // Get layer and table
            print("Getting layer and table + '" + table + "' with geometry column '" + geocolumn + "' ... ");
            // The layer is found by table and geometry column, and the table is opened under the
            // layer's qualified name.
            SeLayer seLayer = new SeLayer(seConn, table, geocolumn);
            SeTable seTable = new SeTable(seConn, seLayer.getQualifiedName());
            println("Done!");

            // Columdefs from SeTable
            SeColumnDefinition[] seColDef = seTable.describe();

            println("---- Column definition using SeTable.describe ----------");
            for (int i=0;i<seColDef.length;i++) {
                println("Col " + (i+1) + ": " + seColDef[i].getName() + " type " + seColDef[i].getType());
            }
            println("--------------------------------------------------------");
            
            // Create query
            print("Creating query ... ");
            SeSqlConstruct seSqlConstruct = new SeSqlConstruct(seTable.getQualifiedName());
            // "*" selects every column of the table.
            String[] columns = new String[] {"*"};
            seQuery = new SeQuery(seConn,columns,seSqlConstruct);
            
            // Use version - or skip!
            if (seVersions != null && seVersions.length > 0 && seVersions[0] != null) {
                // Binds the query to the state of the first matching version, so rows are read as
                // that version sees them.
                seQuery.setState (seVersions[0].getStateId(), new SeObjectId(-1L), 0);
            }             
            println("Done!");
            
            // Execute
            print("Executing query ... ");
            seQuery.prepareQuery();            
            seQuery.execute();            
            println("Done!");

            // Fetch and print each row
            println("Reading rows ...");

            // Fetches up to lastRow rows and prints only those from firstRow on, e.g. firstRow 3
            // and lastRow 5 fetch rows 1 to 5 but print rows 3 to 5; a null fetch ends the loop
            // after the header for that row is printed.
            boolean done = false;  //track end of row set condition
            for (int i=0;i<lastRow && !done; i++) {
                SeRow seRow = seQuery.fetch();
                done = (seRow == null);
                if (i >= (firstRow - 1)) {
                    
                    System.out.println("--- Row " + (i + 1) + " ------------");
                    
                    // Check if we reached the end
                    if (!done) {
                        for(int h=0;h<seRow.getNumColumns();h++) {
                            println("Col : " + (h + 1) + " " + seRow.getColumnDef(h).getName() + " type " + seRow.getColumnDef(h).getType());
                            if (readShape) {
                                // The shape is read only when its column name matches geocolumn,
                                // ignoring case.
                                if (seRow.getColumnDef(h).getName().equalsIgnoreCase(geocolumn)) {
                                    seRow.getShape(h);
                                }
                            }
                        }
                    }
                }
            }
            println("Finished");

        } finally {
            // Close objects and connection
            if (seQuery != null) seQuery.close();   //close the query
            if (seConn != null) seConn.close();     //close the connection
        }
    }

    /**
     * Read paramaterfile and set parameters
     * @param filename Name of propertyfile
     * @throws Exception If some unexpected problem occurs
     */
    public static void readParameters(String filename) throws Exception {
        Properties props = new Properties();
        props.load(new FileReader(new File(filename)));

        server = props.getProperty("server");
        port = props.getProperty("port");
        database = props.getProperty("database");
        user = props.getProperty("user");
        password = props.getProperty("password");
        table = props.getProperty("table");
        geocolumn = props.getProperty("geocolumn");

        // Integer.parseInt throws NumberFormatException when firstrow or lastrow is missing or not
        // a number.
        firstRow = Integer.parseInt(props.getProperty("firstrow"));
        lastRow = Integer.parseInt(props.getProperty("lastrow"));
        
        version = props.getProperty("version");
        // Only versionowner has a fallback default; every other key becomes null when missing.
        versionOwner = props.getProperty("versionowner", versionOwner);

        readShape = Boolean.parseBoolean(props.getProperty("readshape"));  // "true" ignoring case. Other values are treated as false!
    }
}
