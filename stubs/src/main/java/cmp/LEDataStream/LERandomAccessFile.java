/*
 * Stand-in for the little-endian stream library's LERandomAccessFile (outside code that no
 * registry serves). A java.io.RandomAccessFile whose multi-byte reads are byte-swapped while
 * little-endian mode is on.
 */
package cmp.LEDataStream;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class LERandomAccessFile implements LEDataInput
{
  private final RandomAccessFile raf;
  private boolean littleEndian = true;

  public LERandomAccessFile(File file, String mode) throws IOException
  {
    raf = new RandomAccessFile(file, mode);
  }

  public void setLittleEndianMode(boolean b) { littleEndian = b; }
  public boolean getLittleEndianMode() { return littleEndian; }
  public boolean isLittleEndianMode() { return littleEndian; }

  public void seek(long pos) throws IOException { raf.seek(pos); }
  public long length() throws IOException { return raf.length(); }
  public void close() throws IOException { raf.close(); }

  public short readShort() throws IOException
  {
    short v = raf.readShort();
    return littleEndian ? Short.reverseBytes(v) : v;
  }
  public int readUnsignedShort() throws IOException { return readShort() & 0xffff; }
  public char readChar() throws IOException { return (char) readShort(); }
  public int readInt() throws IOException
  {
    int v = raf.readInt();
    return littleEndian ? Integer.reverseBytes(v) : v;
  }
  public long readLong() throws IOException
  {
    long v = raf.readLong();
    return littleEndian ? Long.reverseBytes(v) : v;
  }
  public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
  public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }

  public void readFully(byte[] b) throws IOException { raf.readFully(b); }
  public void readFully(byte[] b, int off, int len) throws IOException { raf.readFully(b, off, len); }
  public int skipBytes(int n) throws IOException { return raf.skipBytes(n); }
  public boolean readBoolean() throws IOException { return raf.readBoolean(); }
  public byte readByte() throws IOException { return raf.readByte(); }
  public int readUnsignedByte() throws IOException { return raf.readUnsignedByte(); }
  public String readLine() throws IOException { return raf.readLine(); }
  public String readUTF() throws IOException { return raf.readUTF(); }
}
