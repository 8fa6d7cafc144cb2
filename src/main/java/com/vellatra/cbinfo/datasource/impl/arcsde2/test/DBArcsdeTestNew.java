/*
 * Exercises the datasource "datasourcetest" by hand. main reads the datasource configuration named
 * on the command line, looks the datasource up and opens a connection on its endpoint. It then
 * executes the drop, create, insert, read, update and delete commands one after another on that
 * connection and prints headers and results. The drop, create and read steps receive one Row with
 * four bounding-box columns as input, while insert, update and delete receive null. Every call
 * takes its context from ds.getContext().
 */
package com.vellatra.cbinfo.datasource.impl.arcsde2.test;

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

public class DBArcsdeTestNew {

    private static String DSNAME = "datasourcetest";
        
    public static void main(String[] args) throws Exception {
        
        // Fails with an index error when no argument is given; the trimmed path is made absolute
        // before loading.
        String confFile    = args[0].trim();
        File confFileF     = new File(confFile);
        String CONFIG_FILE = confFileF.getAbsolutePath();        

        CBInfoParam param = CBInfoParam.getCBInfoInstance();
        DocumentCache docCache = DocumentCache.getInstance(param);
        Document dsDef = docCache.getDocument(CONFIG_FILE);        
        DatasourceManager dm = new DatasourceManager();
        DatasourceLoader loader = new DatasourceLoader();
        // The datasources under the <datasources> element are loaded into dm, and getDatasource
        // below depends on the file defining DSNAME.
        loader.load(dm, XMLTools2.getNode(dsDef, "datasources"), CONFIG_FILE);
        
        Datasource ds = dm.getDatasource(DSNAME);
        Connection con = ds.getEndpoint().createConnection();

        // The row spans x 715200..715400 and y 6174400..6174600, so each side is 200 units long.
        RowMetadata rm = new RowMetadata(0);
        rm.add(new ColumnMetadata("min_x_wc", 3));
        rm.add(new ColumnMetadata("min_y_wc", 3));
        rm.add(new ColumnMetadata("max_x_wc", 3));
        rm.add(new ColumnMetadata("max_y_wc", 3));
        Row r = rm.createRow();
        r.column("min_x_wc").set(715200);
        r.column("min_y_wc").set(6174400);
        r.column("max_x_wc").set(715400);
        r.column("max_y_wc").set(6174600);

        // A failure of this opening drop is caught and printed so the run still reaches create; no
        // later step is guarded, so any other exception leaves main.
        try {
            System.out.println("\n--- Drop --------------------------------------------");
            con.execute(ds.getCommand("drop"), ds.getContext(), r);
            System.out.println("Drop command run successfully.");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        System.out.println("\n--- Create --------------------------------------------");
        con.execute(ds.getCommand("create"), ds.getContext(), r);
        System.out.println("Create command run successfully.");

        System.out.println("\n--- Insert --------------------------------------------");
        con.execute(ds.getCommand("insert"), ds.getContext(), null);
        System.out.println("Insert command run successfully.");

        System.out.println("\n--- Read ----------------------------------------------");
        // Read commands are executed twice: the run with null input is thrown away, and the run
        // with the box row supplies the printed RowList.
        con.execute(ds.getCommand("read"), ds.getContext(), null);
        RowList rl = (RowList) con.execute(ds.getCommand("read"), ds.getContext(), r);
        System.out.println(rl);

        System.out.println("\n--- Read-spatial --------------------------------------");
        rl = (RowList) con.execute(ds.getCommand("read-spatial"), ds.getContext(), r);
        System.out.println(rl);

        System.out.println("\n--- Read-niels ----------------------------------------");
        con.execute(ds.getCommand("read-niels"), ds.getContext(), null);
        rl = (RowList) con.execute(ds.getCommand("read-niels"), ds.getContext(), r);
        System.out.println(rl);

        // After each change (update, delete, drop), the same read command is run again and its
        // result printed.
        System.out.println("\n--- Update --------------------------------------------");
        con.execute(ds.getCommand("update"), ds.getContext(), null);
        System.out.println("Update command run successfully.");

        System.out.println("\n--- Read-niels ----------------------------------------");
        con.execute(ds.getCommand("read-niels"), ds.getContext(), null);
        rl = (RowList) con.execute(ds.getCommand("read-niels"), ds.getContext(), r);
        System.out.println(rl);

        System.out.println("\n--- Delete --------------------------------------------");
        con.execute(ds.getCommand("delete"), ds.getContext(), null);
        System.out.println("Delete command run successfully.");

        System.out.println("\n--- Read-niels ----------------------------------------");
        con.execute(ds.getCommand("read-niels"), ds.getContext(), null);
        rl = (RowList) con.execute(ds.getCommand("read-niels"), ds.getContext(), r);
        System.out.println(rl);

        System.out.println("\n--- Drop --------------------------------------------");
        con.execute(ds.getCommand("drop"), ds.getContext(), r);
        System.out.println("Drop command run successfully.");
        
        System.out.println("\n--- Read-niels ----------------------------------------");
        con.execute(ds.getCommand("read-niels"), ds.getContext(), null);
        rl = (RowList) con.execute(ds.getCommand("read-niels"), ds.getContext(), r);
        System.out.println(rl);

        System.out.println("-------------------------------------------------------");
        
        // Reached only if every unguarded step succeeded.
        con.close();
    }

}
