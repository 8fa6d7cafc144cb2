/*
 * Stand-in for the shapefile library's ShapePolygon (outside code that no registry serves): an ESRI
 * Polygon record (type 5), laid out like a PolyLine with each part a closed ring.
 */
package uk.ac.ralvinex.ccg.shapefile;

import cmp.LEDataStream.LEDataInputStream;

import java.io.IOException;

public class ShapePolygon extends ShapeArc
{
    public ShapePolygon(double[] bbox, int[] parts, ShapePoint[] points)
    {
        super(bbox, parts, points);
    }

    public ShapePolygon(LEDataInputStream file) throws IOException
    {
        super(file);
    }

    public int getShapeType() { return 5; }
}
