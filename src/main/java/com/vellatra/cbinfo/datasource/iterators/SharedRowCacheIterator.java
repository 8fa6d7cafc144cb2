/*
 * Gives each reader its own cursor over a shared RowCacheIterator and fetches rows by index, so
 * several readers can step through the same cached input independently.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;

/**
 * <p>Title: SharedRowCacheIterator</p>
 * <p>Description: Simple wrapper of the RowCacheIterator class, allowing
 * several iterators to share one (expensive) input</p>
 */
public class SharedRowCacheIterator implements SpatialIterator {
  protected RowCacheIterator baseIterator = null;
  /**
   * Index of the next row to read. For example, at 3, next returns getRow(3) and moves to 4, while
   * a null row leaves it unchanged so hasNext keeps returning false.
   */
  protected int pos = 0;

  public SharedRowCacheIterator(RowCacheIterator baseIterator) {
    this.baseIterator = baseIterator;
  }

  public void close() throws Exception {
    pos = 0;
    // Only this reader's link is dropped; the shared cache itself is not closed.
    baseIterator = null;
  }

  public boolean hasNext() throws Exception {
    return baseIterator.getRow(this.pos) != null;
  }

  public Object next() throws Exception {
    Row r = baseIterator.getRow(this.pos);
    if(r != null) {
      this.pos++;
    }
    return r;
  }

  public void reset() throws Exception {
    pos = 0;
  }

  public boolean isSpatialIterator() {
    return (baseIterator instanceof SpatialIterator);
  }

  public String getGeoColumn() {
    if(isSpatialIterator()) {
      return baseIterator.getGeoColumn();
    } else {
      return null;
    }
  }
}
