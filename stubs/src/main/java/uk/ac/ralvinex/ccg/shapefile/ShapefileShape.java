/*
 * Stand-in for the shapefile library's ShapefileShape (outside code that no registry serves):
 * one record of an ESRI shapefile.
 */
package uk.ac.ralvinex.ccg.shapefile;

import cmp.LEDataStream.LEDataOutputStream;

import java.io.IOException;

public interface ShapefileShape
{
    /** The ESRI shape type code: 1 point, 3 arc, 5 polygon, 23 arc with measures. */
    public int getShapeType();

    /** Length of the record content in 16-bit words. */
    public int getLength();

    /** Writes the record content, starting with the shape type. */
    public void write(LEDataOutputStream file) throws IOException;
}
