/*
 * Reads a shapefile and its dbf file row by row, producing Rows that pair a dbf attribute record
 * with the shape converted to a JTS geometry. The constructor opens both files and fixes the row
 * metadata, optionally limiting the Shapefile to a search extent. hasNext and next then load, on
 * first use, the list of shape indexes the Shapefile selected and walk it with nextIndex. Each
 * constructor, hasNext and next call adds its elapsed seconds to a global statistic, and close
 * releases both files.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.util.ArrayList;
import java.util.Vector;

import uk.ac.ralvinex.ccg.dbffile.DbfFile;
import uk.ac.ralvinex.ccg.shapefile.Shapefile;

/**
 * Iterates the rows of a shape file and its dbf file, optionally limited to a search extent.
 */
public class ShpDbfEnvelopeIterator implements GisEnvelopeIterator {
    private RowMetadata rm = null;
    private DbfFile dbfFile = null;
    private Shapefile shapeFile = null;
    private int nextIndex = 0;
    /**
     * List of Integer record indexes from the Shapefile, loaded by the first hasNext or next call
     * and kept until close.
     */
    private ArrayList shpIdxes = null;
    private Vector dbfFielddefs = null;
    PrecisionModel pm = null;
    
    public ShpDbfEnvelopeIterator(String fileNameNoExt, 
            Envelope extent, 
            String reqColumns, boolean allowQixfileIgnore) throws Exception {
        long start = System.currentTimeMillis();
        try {
            dbfFile = new DbfFile(fileNameNoExt+".dbf");
            
            dbfFielddefs = ShapeUtil.createDBFFielddefs(dbfFile, reqColumns);
            
            rm = ShapeUtil.createRowMetadata(dbfFile, "dbfRows", dbfFielddefs);
            
            if (extent!=null) {
                // The array is ordered minX, minY, maxX, maxY, which is not the x1, x2, y1, y2
                // order of the Envelope constructor.
                double[] shpSearchExtent = new double[4];
                
                shpSearchExtent[0]=extent.getMinX();
                shpSearchExtent[1]=extent.getMinY();
                shpSearchExtent[2]=extent.getMaxX();
                shpSearchExtent[3]=extent.getMaxY();
                
                shapeFile = new Shapefile(fileNameNoExt+".shp", shpSearchExtent, allowQixfileIgnore);
            }
            else {
                shapeFile = new Shapefile(fileNameNoExt+".shp");            
            }

            pm = new PrecisionModel();//Default: floating precision
        }
        catch (Exception e) {
            // Either file may already be open when a later step fails, so each opened one is
            // closed before the exception is rethrown, leaving the caller with no half-open
            // iterator.
            if (dbfFile!=null) {
                dbfFile.close();
                dbfFile = null;
            }
            if (shapeFile!=null) {
                shapeFile.close();
                shapeFile = null;
            }
            throw e;
        }
        finally {
            // Runs on success and on failure alike, so a failed open still counts toward
            // stat.shape.execute.
            double elapsed = (System.currentTimeMillis()-start)/1000.0;
            GlobalRessources.getInstance().updateStat("stat.shape.execute", elapsed);
        }
        
    }
    
    public boolean hasNext() throws Exception{
        long start = System.currentTimeMillis();
        try {
            if (shpIdxes == null) {
                // The index list is fetched once and reused, so later calls only compare nextIndex
                // with its size.
                shpIdxes = shapeFile.getPartialShapeIndexes();
            }
            if (nextIndex<shpIdxes.size()) {
                return true;
            }
            else {
                return false;
            }
        }
        finally {
            double elapsed = (System.currentTimeMillis()-start)/1000.0;
            GlobalRessources.getInstance().updateStat("stat.shape.readrow", elapsed);
        }
    }
    
    public Row next() throws Exception{
        long start = System.currentTimeMillis();
        try {
            int shapeidx;
            Geometry g;
            Row r;
            if (shpIdxes == null) {
                shpIdxes = shapeFile.getPartialShapeIndexes();
            }
            // The Integer at position nextIndex gives the dbf record number and the row id, while
            // the shape itself is read by the position nextIndex. Calling next after hasNext
            // returned false makes get throw IndexOutOfBoundsException.
            shapeidx = ((Integer)shpIdxes.get(nextIndex)).intValue();
            g = ShapeUtil.shapefileShape2JTSGeometry(shapeFile.getShape(nextIndex), pm, 0, false, 1);
            r = ShapeUtil.createRow(rm, 
                    dbfFile.ParseDbfRecord(shapeidx), 
                    shapeidx, 
                    dbfFielddefs,
                    g);
            // Advanced only after the row is built, so an exception leaves the position on the
            // same entry.
            nextIndex++;
            return r;
                    
        }
        finally {
            double elapsed = (System.currentTimeMillis()-start)/1000.0;
            GlobalRessources.getInstance().updateStat("stat.shape.readrow", elapsed);
        }
    }
    
    public void close() throws Exception
    {
        // Each field is set to null after it is released, so a second close does nothing.
        if (dbfFile!=null) {
            dbfFile.close();
            dbfFile = null;
        }
        if (shapeFile!=null) {
            shapeFile.close();
            shapeFile = null;
        }
        if (shpIdxes!=null) {
            shpIdxes.clear();
            shpIdxes = null;
        }
        if (dbfFielddefs!=null) {
            dbfFielddefs.removeAllElements();
            dbfFielddefs = null;
        }
        rm = null;
        pm = null;
    }
    
    public RowMetadata getRowMetadata() {
         return rm;
    }
}
