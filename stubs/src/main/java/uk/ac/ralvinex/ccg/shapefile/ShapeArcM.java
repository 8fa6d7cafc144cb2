/*
 * Stand-in for the shapefile library's ShapeArcM (outside code that no registry serves): an ESRI
 * PolyLineM record (type 23), a PolyLine followed by the measure range and one measure a point.
 */
package uk.ac.ralvinex.ccg.shapefile;

import cmp.LEDataStream.LEDataInputStream;
import cmp.LEDataStream.LEDataOutputStream;

import java.io.IOException;

public class ShapeArcM extends ShapeArc
{
    private double[] measures;
    private double mMin;
    private double mMax;

    /** Reads the record content; the measure block after the points is optional in the format. */
    public ShapeArcM(LEDataInputStream file, int contentLength) throws IOException
    {
        super(file);
        measures = new double[points.length];
        if (contentLength > super.getLength()) {
            mMin = file.readDouble();
            mMax = file.readDouble();
            for (int i = 0; i < measures.length; i++)
                measures[i] = file.readDouble();
        }
    }

    public int getShapeType() { return 23; }

    public int getLength()
    {
        return super.getLength() + (16 + 8 * measures.length) / 2;
    }

    public void write(LEDataOutputStream file) throws IOException
    {
        super.write(file);
        file.writeDouble(mMin);
        file.writeDouble(mMax);
        for (int i = 0; i < measures.length; i++)
            file.writeDouble(measures[i]);
    }
}
