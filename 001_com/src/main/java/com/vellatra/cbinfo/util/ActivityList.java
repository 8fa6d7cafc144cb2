/*
 * Keeps activity records in a list whose add and remove are synchronized and ignore null records,
 * and hands out iterators over a snapshot copy.
 */
package com.vellatra.cbinfo.util;

import java.util.Iterator;
import java.util.Vector;

public class ActivityList {
  private Vector<ActivityRecord> vec = new Vector<ActivityRecord>();
  
  public ActivityList() { }
  
  synchronized public void add(ActivityRecord r) {
    if (vec != null && r != null) {
      vec.add(r);
    }
  }
  
  synchronized public void remove(ActivityRecord r) {
    if (vec != null && r != null) {
      vec.remove(r);
    }
  }
  
  
  /**
   * The iterator walks a clone taken under the lock, so later adds and removes are not seen by it
   * and cannot disturb it.
   */
  synchronized public Iterator<ActivityRecord> getIterator() {
    if (vec != null) {
      Vector<ActivityRecord> vec2 = (Vector<ActivityRecord>)vec.clone();
      return vec2.iterator();
    }
    return null;
  }
}
