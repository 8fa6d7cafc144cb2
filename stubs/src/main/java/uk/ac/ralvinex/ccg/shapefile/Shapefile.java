/*
 * Stand-in for the shapefile library's Shapefile (outside code that no registry serves): reads
 * and writes ESRI shapefiles (.shp main file, .shx index) with point, arc, arc-with-measures and
 * polygon records.
 *
 * A file is read when it is opened: all records, the records whose bounding box meets a search
 * extent, or a single record. The record offsets come from the .shx file beside the .shp (or from
 * walking the .shp when there is none). A MapServer .qix spatial index is not read: the extent
 * search tests the bounding box of every record, which gives the records a .qix lookup narrows to.
 */
package uk.ac.ralvinex.ccg.shapefile;

import cmp.LEDataStream.LEDataInputStream;
import cmp.LEDataStream.LEDataOutputStream;
import cmp.LEDataStream.LERandomAccessFile;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public class Shapefile
{
    private static final int FILE_CODE = 9994;
    private static final int VERSION = 1000;

    private int shapeType;
    private double[] bbox;
    private ShapefileShape[] shapes;
    private ArrayList<Integer> shapeIndexes = new ArrayList<Integer>();

    /** A shapefile in memory, to be written with writeShapefile and writeIndex. */
    public Shapefile(int shapeType, double[] bbox, ShapefileShape[] shapes)
    {
        this.shapeType = shapeType;
        this.bbox = bbox;
        this.shapes = shapes;
        for (int i = 0; i < shapes.length; i++)
            shapeIndexes.add(i);
    }

    /** Reads every record of the file. */
    public Shapefile(File file) throws IOException, ShapefileException
    {
        read(file, null, -1);
    }

    public Shapefile(String fileName) throws IOException, ShapefileException
    {
        this(new File(fileName));
    }

    /** Reads the single record shapeIndex (0-based); it is shape 0 of the result. */
    public Shapefile(String fileName, int shapeIndex) throws IOException, ShapefileException
    {
        read(new File(fileName), null, shapeIndex);
    }

    /**
     * Reads the records whose bounding box meets extent (minX, minY, maxX, maxY).
     */
    public Shapefile(String fileName, double[] extent) throws IOException, ShapefileException
    {
        this(fileName, extent, true);
    }

    /**
     * As above; with allowQixfileIgnore false the .qix spatial index must stand beside the file.
     */
    public Shapefile(String fileName, double[] extent, boolean allowQixfileIgnore) throws IOException, ShapefileException
    {
        File qix = new File(fileName.substring(0, fileName.length() - 4) + ".qix");
        if (!allowQixfileIgnore && !qix.exists())
            throw new ShapefileException("Spatial index " + qix + " is missing");
        read(new File(fileName), extent, -1);
    }

    private void read(File file, double[] extent, int onlyIndex) throws IOException, ShapefileException
    {
        LERandomAccessFile shp = new LERandomAccessFile(file, "r");
        try {
            byte[] header = new byte[100];
            shp.readFully(header);
            ByteBuffer hb = ByteBuffer.wrap(header);
            if (hb.getInt(0) != FILE_CODE)
                throw new ShapefileException(file + " is not a shapefile");
            hb.order(ByteOrder.LITTLE_ENDIAN);
            shapeType = hb.getInt(32);
            bbox = new double[] {hb.getDouble(36), hb.getDouble(44), hb.getDouble(52), hb.getDouble(60)};

            int[] offsets = readOffsets(file, shp);
            if (onlyIndex >= 0) {
                if (onlyIndex >= offsets.length)
                    throw new ShapefileException("No shape " + onlyIndex + " in " + file + " (" + offsets.length + " records)");
                shapeIndexes.add(onlyIndex);
            } else {
                for (int i = 0; i < offsets.length; i++)
                    if (extent == null || intersects(recordBox(shp, offsets[i]), extent))
                        shapeIndexes.add(i);
            }
            shapes = new ShapefileShape[shapeIndexes.size()];
            for (int i = 0; i < shapes.length; i++)
                shapes[i] = readRecord(shp, offsets[shapeIndexes.get(i)]);
        } finally {
            shp.close();
        }
    }

    /** Byte offsets of the records, from the .shx index or else by walking the .shp. */
    private int[] readOffsets(File file, LERandomAccessFile shp) throws IOException
    {
        String name = file.getPath();
        File shxFile = new File(name.substring(0, name.length() - 4) + ".shx");
        ArrayList<Integer> offsets = new ArrayList<Integer>();
        shp.setLittleEndianMode(false);
        if (shxFile.exists()) {
            LERandomAccessFile shx = new LERandomAccessFile(shxFile, "r");
            try {
                byte[] index = new byte[(int) shx.length() - 100];
                shx.seek(100);
                shx.readFully(index);
                ByteBuffer ib = ByteBuffer.wrap(index);
                for (int i = 0; i + 8 <= index.length; i += 8)
                    offsets.add(ib.getInt(i) * 2);
            } finally {
                shx.close();
            }
        } else {
            long length = shp.length();
            for (long pos = 100; pos + 8 <= length; ) {
                offsets.add((int) pos);
                shp.seek(pos + 4);
                pos += 8 + 2L * shp.readInt();
            }
        }
        int[] result = new int[offsets.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = offsets.get(i);
        return result;
    }

    /** The bounding box of the record at offset, or null for a null shape. */
    private double[] recordBox(LERandomAccessFile shp, int offset) throws IOException
    {
        shp.seek(offset + 8);
        shp.setLittleEndianMode(true);
        int type = shp.readInt();
        if (type == 0)
            return null;
        if (type == 1) {
            double x = shp.readDouble();
            double y = shp.readDouble();
            return new double[] {x, y, x, y};
        }
        return new double[] {shp.readDouble(), shp.readDouble(), shp.readDouble(), shp.readDouble()};
    }

    private static boolean intersects(double[] box, double[] extent)
    {
        return box != null && box[0] <= extent[2] && box[2] >= extent[0] && box[1] <= extent[3] && box[3] >= extent[1];
    }

    private ShapefileShape readRecord(LERandomAccessFile shp, int offset) throws IOException, ShapefileException
    {
        shp.seek(offset + 4);
        shp.setLittleEndianMode(false);
        int contentLength = shp.readInt();
        byte[] content = new byte[contentLength * 2];
        shp.readFully(content);
        int type = ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
        LEDataInputStream in = new LEDataInputStream(new ByteArrayInputStream(content));
        switch (type) {
        case 1:
            return new ShapePoint(in);
        case 3:
            return new ShapeArc(in);
        case 5:
            return new ShapePolygon(in);
        case 23:
            return new ShapeArcM(in, contentLength);
        default:
            throw new ShapefileException("Shape type " + type + " of the record at byte " + offset + " is not supported");
        }
    }

    public int getShapeType() { return shapeType; }

    /** The number of shapes read (or given). */
    public int getRecordCount() { return shapes.length; }

    public ShapefileShape getShape(int i) { return shapes[i]; }

    public ShapefileShape[] getShapes() { return shapes; }

    /** The record index in the file (0-based) of each shape read, in shape order. */
    public ArrayList<Integer> getPartialShapeIndexes() { return shapeIndexes; }

    /** Writes the .shp main file of the shapes, and closes the stream. */
    public void writeShapefile(OutputStream os) throws IOException
    {
        int words = 50;
        for (int i = 0; i < shapes.length; i++)
            words += 4 + shapes[i].getLength();
        LEDataOutputStream out = new LEDataOutputStream(new BufferedOutputStream(os));
        writeHeader(out, words);
        for (int i = 0; i < shapes.length; i++) {
            out.setLittleEndianMode(false);
            out.writeInt(i + 1);
            out.writeInt(shapes[i].getLength());
            shapes[i].write(out);
        }
        out.close();
    }

    /** Writes the .shx index of the shapes, and closes the stream. */
    public void writeIndex(OutputStream os) throws IOException
    {
        LEDataOutputStream out = new LEDataOutputStream(new BufferedOutputStream(os));
        writeHeader(out, 50 + 4 * shapes.length);
        out.setLittleEndianMode(false);
        int offset = 50;
        for (int i = 0; i < shapes.length; i++) {
            out.writeInt(offset);
            out.writeInt(shapes[i].getLength());
            offset += 4 + shapes[i].getLength();
        }
        out.close();
    }

    private void writeHeader(LEDataOutputStream out, int fileLengthWords) throws IOException
    {
        out.setLittleEndianMode(false);
        out.writeInt(FILE_CODE);
        for (int i = 0; i < 5; i++)
            out.writeInt(0);
        out.writeInt(fileLengthWords);
        out.setLittleEndianMode(true);
        out.writeInt(VERSION);
        out.writeInt(shapeType);
        for (int i = 0; i < 4; i++)
            out.writeDouble(bbox[i]);
        for (int i = 0; i < 4; i++)
            out.writeDouble(0.0);
    }

    /** Releases the shapes read; the file itself is closed once it has been read. */
    public void close()
    {
        shapes = new ShapefileShape[0];
        shapeIndexes = new ArrayList<Integer>();
    }
}
