/*
 * Benchmarks an embedded HSQLDB file database. It registers the driver and opens the database,
 * then creates an indexed table of rectangles. It inserts rows with a commit after each batch,
 * runs one rectangle-overlap query and deletes the matched rows by id. Each phase prints elapsed
 * seconds measured from the shared start variable, and the finally block closes the statement and
 * commits and closes the connection even when a phase throws.
 */
package com.vellatra.cbinfo.test;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

public class HSQLDBTest { 
    private static final int max=50000000;

    public static void main(String[] args) throws Exception {
        long start=System.currentTimeMillis();

        Class c=Class.forName("org.hsqldb.jdbcDriver");
        Driver driver=(Driver) c.newInstance();
        DriverManager.registerDriver(driver);

        Properties props = new Properties();
        // set user name and password
        props.put("user", "SA");
        props.put("password", "");


        Connection connection=null;
        Statement stmt=null;
        try {
         connection=DriverManager.getConnection("jdbc:hsqldb:file:/temp/db/testdb;shutdown=true", props);
         
    stmt = connection.createStatement();
    // Resetting here keeps driver loading and connecting out of the create timing.
    start=System.currentTimeMillis();
    // Any failure while creating the table or its indexes is ignored, for example when they exist
    // from an earlier run, so the inserts still go ahead.
    try {
        stmt.execute("create cached table table1 (id INTEGER, xmin DOUBLE, ymin DOUBLE, xmax DOUBLE, ymax DOUBLE)");
        stmt.execute("create unique index table1_idx1 on table1 (id)");
        stmt.execute("create index table1_idx2 on table1 (xmin)");
        stmt.execute("create index table1_idx3 on table1 (ymin)");
        stmt.execute("create index table1_idx4 on table1 (xmax)");
        stmt.execute("create index table1_idx5 on table1 (ymax)");
        System.out.println("Create "+(System.currentTimeMillis()-start)/1000.0);
    } catch (Exception e) {}
    
    try {
        for (int i=0;i<max;i++) {
          // Row i gets xmin=ymin=i and xmax=ymax=100+i, with the addition done by the SQL engine.
          stmt.execute("insert into table1 values ("+i+", "+i+", "+i+", 100+"+i+", 100+"+i+")");
          // Commits on every multiple of 10000, including i=0, so the first commit follows the
          // very first row.
          if (i%10000==0){
              connection.commit();
              System.out.println("Commiting "+i);
          }
        }
        // start is not reset after the create phase, so this time also covers table and index
        // creation.
        System.out.println("Insert "+max+" records "+(System.currentTimeMillis()-start)/1000.0);
    } catch (Exception e) {
        throw e;
    }

    connection.commit();

    start=System.currentTimeMillis();    
    // Matches rectangles overlapping the box 5000 to 5099 on both axes; with xmin=i and xmax=i+100
    // that is ids 4900 through 5099, 200 rows.
    ResultSet result=stmt.executeQuery("select * from table1 where 5000<=xmax and 5099>=xmin and 5000<=ymax and 5099>=ymin");
    System.out.println("Query "+(System.currentTimeMillis()-start)/1000.0);
    
    int[] idlist=new int[10000];
    int count=0;
    while (result.next()) {
        int    id   =result.getInt("id");
        idlist[count++]=id;
        double xmin =result.getDouble("xmin");
        double ymin =result.getDouble("ymin");
        double xmax =result.getDouble("xmax");
        double ymax =result.getDouble("ymax");
        System.out.println(id+": "+xmin+","+ymin+" "+xmax+","+ymax);
    }

    connection.commit();

    start=System.currentTimeMillis();
    for (int i=0;i<count;i++) {
       stmt.execute("delete from table1 where id="+idlist[i]);
    }
    System.out.println("Delete "+count+" records "+(System.currentTimeMillis()-start)/1000.0);
    
        } finally {
          if (stmt!=null) stmt.close();
          if (connection!=null) {
              connection.commit();
              connection.close();
          }
          System.out.println("Slut");
        }
    
        
        
    }
}
