/*
 * Stand-in for the little-endian stream library's LEDataInputStream (outside code that no
 * registry serves). Reads a stream through java.io.DataInputStream and swaps the bytes of
 * multi-byte values while little-endian mode is on.
 */
package cmp.LEDataStream;

import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LEDataInputStream extends FilterInputStream implements LEDataInput
{
  private final DataInputStream din;
  private boolean littleEndian = true;

  public LEDataInputStream(InputStream in)
  {
    super(new DataInputStream(in));
    din = (DataInputStream) this.in;
  }

  public void setLittleEndianMode(boolean b) { littleEndian = b; }
  public boolean getLittleEndianMode() { return littleEndian; }
  public boolean isLittleEndianMode() { return littleEndian; }

  public short readShort() throws IOException
  {
    short v = din.readShort();
    return littleEndian ? Short.reverseBytes(v) : v;
  }
  public int readUnsignedShort() throws IOException { return readShort() & 0xffff; }
  public char readChar() throws IOException { return (char) readShort(); }
  public int readInt() throws IOException
  {
    int v = din.readInt();
    return littleEndian ? Integer.reverseBytes(v) : v;
  }
  public long readLong() throws IOException
  {
    long v = din.readLong();
    return littleEndian ? Long.reverseBytes(v) : v;
  }
  public float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
  public double readDouble() throws IOException { return Double.longBitsToDouble(readLong()); }

  public void readFully(byte[] b) throws IOException { din.readFully(b); }
  public void readFully(byte[] b, int off, int len) throws IOException { din.readFully(b, off, len); }
  public int skipBytes(int n) throws IOException { return din.skipBytes(n); }
  public boolean readBoolean() throws IOException { return din.readBoolean(); }
  public byte readByte() throws IOException { return din.readByte(); }
  public int readUnsignedByte() throws IOException { return din.readUnsignedByte(); }
  @SuppressWarnings("deprecation")
  public String readLine() throws IOException { return din.readLine(); }
  public String readUTF() throws IOException { return din.readUTF(); }
}
