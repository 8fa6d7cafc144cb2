package cmp.LEDataStream;

import java.io.DataInput;

/** Data input interface with DataInput compatibility.
 *  Allows switching between LittleEndian and BigEndian mode
 *  for each single read/write access
 */
public interface LEDataInput extends DataInput
{
  /** Set the read/write mode to BigEndian
   *  or LittleEndian
   */
  public void setLittleEndianMode(boolean b);

  /** Get current value of LittleEndian mode
   */
  public boolean getLittleEndianMode();

  /** Backwards compatibility
   */
  public boolean isLittleEndianMode();
}
