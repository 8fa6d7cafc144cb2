package com.vellatra.cbinfo.util;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.PrecisionModel;

import java.io.IOException;

import uk.ac.ralvinex.ccg.shapefile.Shapefile;
import uk.ac.ralvinex.ccg.shapefile.ShapefileException;

/**
 * <p> The ShapeFileIterator reads a shapefile and creates JTS Geometries. </p>
 * <p/>
 * <p> The constructors take the name of the shapefile without a file extension;
 * the extension is assumed to be <i>.shp</i>. </p>
 */
public class ShapeFileIterator {
    Shapefile shapeFile;
    boolean byQix;
    PrecisionModel pm;

    /**
     * <p> Constructs a new ShapeFileIterator based on a shape file name. </p>
     *
     * @param fileNameNoExt name of the shapefile to read, without extension
     * @throws IOException             if something goes wrong
     * @throws ShapefileException      if something goes wrong
     */
    public ShapeFileIterator(String fileNameNoExt) throws IOException, ShapefileException {
        // The cast picks the Envelope constructor. A null extent reads every shape, and getIndex
        // returns its argument unchanged.
        this(fileNameNoExt, (Envelope) null);
    }



    /**
     * <p> Constructs a new ShapeFileIterator based on a shape file name. </p>
     *
     * @param fileNameNoExt name of the shapefile to read, without extension
     * @param qixExtent     search extent limiting the shapes read, or null for all shapes
     * @throws IOException             if something goes wrong
     * @throws ShapefileException      if something goes wrong
     */
    public ShapeFileIterator(String fileNameNoExt, Envelope qixExtent) throws IOException, ShapefileException {
        // byQix records whether an extent was given, and getIndex depends on it.
        byQix = false;
        pm = new PrecisionModel();
        if (qixExtent!=null) {
            byQix = true;
            // The bounds go in the order minX, minY, maxX, maxY. Changing the order would change
            // which shapes match the extent.
            double[] shpSearchExtent = new double[4];
            shpSearchExtent[0] = qixExtent.getMinX();
            shpSearchExtent[1] = qixExtent.getMinY();
            shpSearchExtent[2] = qixExtent.getMaxX();
            shpSearchExtent[3] = qixExtent.getMaxY();
            shapeFile = new Shapefile(fileNameNoExt + ".shp", shpSearchExtent);
        }
        else {
            shapeFile = new Shapefile(fileNameNoExt + ".shp");
            new PrecisionModel();
        }
    }

    /**
     * <p> Closes the shapefile if it is open . </p>
     */
    public void close() {
        if( shapeFile != null)
            shapeFile.close();
    }

    public int size(){
        return shapeFile.getRecordCount();
    }
    /**
     * <p> Gets the geometry at the given position in the file as a JTS Geometry. </p>
     *
     * @return JTS Geometry
     */
    public Geometry getGeometry(int i, int holeModel) {
        return ShapeUtil.shapefileShape2JTSGeometry(shapeFile.getShape(i), pm, 0, false, holeModel);
    }

    public Geometry getGeometry(int i){
        // Uses hole model 0 by default.
        return getGeometry(i,0);
    }

    public int getIndex(int i) {
        if( !byQix) return i;
        // With a search extent, i is a position among the shapes that matched, and this maps it
        // back to the record index in the whole file. Without one, positions and record indexes
        // are the same.
        return shapeFile.getPartialShapeIndexes().get(i).intValue();
    }
}
