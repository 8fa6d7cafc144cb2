/*
 * Declares read access to a named target set: its inputs by index and their count, a filename,
 * minimum and maximum result values, and an extent with a buffer.
 */
package com.vellatra.cbinfo.dataprocess.impl.squery;

/**
 * A TargetTemplate package external Targets
 *
 */
public interface TargetSetInterface
{
   public String getTargetSetName();
   public int getCount();
   public Input getInput(int i);
   public String getTargetSetFilename();
   public int getMaxResult();
   public int getMinResult();
   public String getExtent();
   public double getExtentBuffer();   
}
