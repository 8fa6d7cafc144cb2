/*
 * Stand-in for the shapefile library's ShapeArc (outside code that no registry serves): an ESRI
 * PolyLine record (type 3), a bounding box and one or more parts over one array of points.
 */
package uk.ac.ralvinex.ccg.shapefile;

import cmp.LEDataStream.LEDataInputStream;
import cmp.LEDataStream.LEDataOutputStream;

import java.io.IOException;

public class ShapeArc implements ShapefileShape
{
    protected double[] bbox;
    protected int[] parts;
    protected ShapePoint[] points;

    /**
     * @param bbox minX, minY, maxX, maxY
     * @param parts index in points of the first point of each part
     */
    public ShapeArc(double[] bbox, int[] parts, ShapePoint[] points)
    {
        this.bbox = bbox;
        this.parts = parts;
        this.points = points;
    }

    /** Reads the record content: type, box, part and point counts, parts, points. */
    public ShapeArc(LEDataInputStream file) throws IOException
    {
        file.setLittleEndianMode(true);
        file.readInt();
        bbox = new double[4];
        for (int i = 0; i < 4; i++)
            bbox[i] = file.readDouble();
        parts = new int[file.readInt()];
        points = new ShapePoint[file.readInt()];
        for (int i = 0; i < parts.length; i++)
            parts[i] = file.readInt();
        for (int i = 0; i < points.length; i++)
            points[i] = new ShapePoint(file.readDouble(), file.readDouble());
    }

    public int getShapeType() { return 3; }

    public int getLength()
    {
        return (44 + 4 * parts.length + 16 * points.length) / 2;
    }

    public void write(LEDataOutputStream file) throws IOException
    {
        file.setLittleEndianMode(true);
        file.writeInt(getShapeType());
        for (int i = 0; i < 4; i++)
            file.writeDouble(bbox[i]);
        file.writeInt(parts.length);
        file.writeInt(points.length);
        for (int i = 0; i < parts.length; i++)
            file.writeInt(parts[i]);
        for (int i = 0; i < points.length; i++) {
            file.writeDouble(points[i].getX());
            file.writeDouble(points[i].getY());
        }
    }

    /** minX, minY, maxX, maxY */
    public double[] getBounds() { return bbox; }

    public int getNumParts() { return parts.length; }

    public ShapePoint[] getPoints() { return points; }

    public ShapePoint[] getPartPoints(int part)
    {
        int end = (part + 1 < parts.length) ? parts[part + 1] : points.length;
        ShapePoint[] result = new ShapePoint[end - parts[part]];
        System.arraycopy(points, parts[part], result, 0, result.length);
        return result;
    }
}
