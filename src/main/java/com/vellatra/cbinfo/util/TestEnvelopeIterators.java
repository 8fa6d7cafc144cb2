/*
 * Manual check that prints, for each row of a GisEnvelopeIterator, a counter, the street name and
 * postal code columns and the length of the parsed geometry. iterate drains and then closes the
 * iterator it is given. main opens a PostgreSQL connection and builds a shapefile iterator over a
 * fixed extent, running each source in its own try block so a failure in one does not stop the
 * next.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.rowstorage.pub.RowstorageSQLException;
import com.vellatra.jdaf.rowstorage.server.PConnection;
import com.vellatra.jdaf.rowstorage.server.helper.PostgresHelper;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.PrecisionModel;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.IOException;

public class TestEnvelopeIterators {
    
    /**
     * Expects the columns "shape_wkt", "vejnavn" and "v_postnr". The iterator is closed when
     * the loop finishes, also after an exception.
     */
    static void iterate(GisEnvelopeIterator pi) {
        //For generating temporary Geometry objects
        PrecisionModel pm = new PrecisionModel();
        // SRID 0 is set on every geometry the reader parses.
        int rowSRID = 0; 
        
        GeometryFactory fact = new GeometryFactory(pm, rowSRID);
        WKTReader wktRdr = new WKTReader(fact);
        
        int count = 0;
        try {
            while (pi.hasNext()) {
                Row row = pi.next();
                String wkt  = row.column("shape_wkt").toString();
                String navn = row.column("vejnavn").toString();
                String pnr  = row.column("v_postnr").toString();
                Geometry g  = wktRdr.read(wkt);
                // The pre-increment makes the first printed row i=1.
                System.out.println("i="+(++count)+" vejnavn="+navn+" postnr="+pnr+" len="+g.getLength());
            }
        }
        catch (RowstorageSQLException e2) {
            // Each failure, whether from the storage layer, WKT parsing, I/O or anything else,
            // only prints its stack trace and ends the loop; the finally block still closes the
            // iterator.
            e2.printStackTrace();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A null iterator skips close, and a failing close is printed rather than thrown.
            if (pi != null) {
                try {
                    pi.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    public static void main(String[] args) {
        
        PConnection pc = new PConnection();
        GisEnvelopeIterator pi = null;
        boolean usePostgis = true;
        
        //min (647413 6179004) (666529 6192713)
        double xmin = 647413;
        double xmax = 666529; 
        double ymin = 6179004;
        double ymax = 6192713;
        // The JTS Envelope takes x1, x2, y1, y2, so this extent spans 666529 - 647413 = 19116
        // units in x and 6192713 - 6179004 = 13709 units in y.
        Envelope extent = new Envelope(xmin, xmax, ymin, ymax);
        
        try {
            String driver = "org.postgresql.Driver";
            String helper = PostgresHelper.class.getName();
            
            pc.connect(driver, helper, 
                    "jdbc:postgresql://gis-test.example:5432/gisdb", // test server
                    "db_user",
                    "db_password");
            System.out.println("\nIterating from a PostGis iterator");
            iterate(pi);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        
        try {
            // The path has no extension because the iterator appends .dbf and .shp; null is passed
            // for reqColumns and false for allowQixfileIgnore.
            pi = new ShpDbfEnvelopeIterator("k:\\kortafso\\shp\\KDV_20040404_UTM\\kdv", extent, null, false);
            System.out.println("\nIterating from a SHPDBF iterator");
            iterate(pi);
        } catch (Exception e3) {
            e3.printStackTrace();
        }
        
        // Kept in its own try so the connection is closed even if both iteration blocks failed.
        try {
            pc.close();
        } catch (RowstorageSQLException e1) {
            e1.printStackTrace();
        }
    }
}
