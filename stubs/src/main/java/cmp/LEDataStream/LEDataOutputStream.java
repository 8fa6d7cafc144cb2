/*
 * Stand-in for the little-endian stream library's LEDataOutputStream (outside code that no
 * registry serves). Writes ints and doubles in little- or big-endian byte order.
 */
package cmp.LEDataStream;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class LEDataOutputStream extends FilterOutputStream
{
  private boolean littleEndian = true;

  public LEDataOutputStream(OutputStream out)
  {
    super(out);
  }

  public void setLittleEndianMode(boolean b) { littleEndian = b; }

  public void write(byte[] b, int off, int len) throws IOException { out.write(b, off, len); }

  public void writeInt(int v) throws IOException
  {
    writeBigEndianInt(littleEndian ? Integer.reverseBytes(v) : v);
  }

  public void writeDouble(double d) throws IOException
  {
    long v = Double.doubleToLongBits(d);
    if (littleEndian)
      v = Long.reverseBytes(v);
    writeBigEndianInt((int) (v >>> 32));
    writeBigEndianInt((int) v);
  }

  private void writeBigEndianInt(int v) throws IOException
  {
    out.write(v >>> 24);
    out.write(v >>> 16);
    out.write(v >>> 8);
    out.write(v);
  }
}
