/*
 * Holds one x,y point and reads or writes it as a little-endian record body: a 4-byte type
 * followed by two doubles. Reading constructors discard the type and read x then y. write emits
 * type 1 and the same doubles, so a written record reads back unchanged.
 */
package uk.ac.ralvinex.ccg.shapefile;

import cmp.LEDataStream.LEDataInputStream;
import cmp.LEDataStream.LEDataOutputStream;
import cmp.LEDataStream.LERandomAccessFile;

import java.io.IOException;
import java.io.Serializable;

/** * Point Shape type. 
 */
public class ShapePoint implements ShapefileShape, Serializable {

    // Instance variables
    protected double x;
    protected double y;
    
    public ShapePoint(LEDataInputStream file) throws IOException {
        // Shapefile record contents are little-endian, so the mode must be set before any read.
        file.setLittleEndianMode(true);
        // skip the shape type
        file.readInt();
        x = file.readDouble();
        y = file.readDouble();
    }
    
    public ShapePoint(LERandomAccessFile file) throws IOException {
        file.setLittleEndianMode(true);
        // skip the shape type
        file.readInt();
        x = file.readDouble();
        y = file.readDouble();
    }
    
    @Override
    public void write(LEDataOutputStream file) throws IOException {
        file.setLittleEndianMode(true);
        // Writes 1, matching getShapeType, into the slot the constructors skip.
        file.writeInt(1);
        file.writeDouble(x);
        file.writeDouble(y);
    }
    
    public ShapePoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
    
    public ShapePoint(ShapePoint p) {
        x = p.x;
        y = p.y;
    }
    
    public double getX() { return x; }
    
    public double getY() { return y; }
    
    public double[] getPoint() {
        // A fresh array is built on each call, so changing it does not move the point.
        double[] d = {x,y};
        return(d);
    }
    
    @Override
    public String toString() {
        return(x+","+y);
    }
    
    @Override
    public int getShapeType() {
        return 1;
    }
    
    // record length in 16-bit words: type int plus two doubles
    @Override
    public int getLength() {
        // The type takes 4 bytes and each double 8, giving 20 bytes, which is 10 words.
        return 10;
    }
    
}
