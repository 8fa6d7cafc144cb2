/*
 * Records a category and a text with a per-process sequence id and its creation time, and reports
 * the seconds elapsed since then.
 */
package com.vellatra.cbinfo.util;

public class ActivityRecord {
  private static long counter = 0;
  private long id = 0;
  private String category = null;
  private String text = null;
  private long startTime = 0;
    
  public ActivityRecord(String category, String text) {
    // The counter is static and shared, so it is guarded by the class lock; ids start at 0 and
    // each new record takes the next value.
    synchronized (ActivityRecord.class) { this.id = counter++; }
    this.text = text;
    this.category = category;
    
    // Null text and category become empty strings, so the getters never return null.
    if (this.text==null) this.text = "";
    if (this.category==null) this.category = "";
    
    this.startTime = System.currentTimeMillis();
  }
  
  public long getId() { return id; }
  
  
  public String getText() { return text; }
  
  public long getStartTime() { return startTime; }
  
  /**
   * Divides by 1000.0 to keep fractions: 1500 ms elapsed gives 1.5.
   */
  public double getElapsedTimeinSec() { 
    return (System.currentTimeMillis() -  startTime)/1000.0;
  }
  
  public String getCategory() { return category; }
}
