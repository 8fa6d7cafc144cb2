/*
 * Returns the rows of a base iterator in the order given by a Sort action. Nothing is read until
 * the first hasNext() or next(). At that point every base row is collected into a RowList, sorted
 * in place and wrapped in an in-memory iterator, and the base is closed. From then on all reads
 * and resets go to that in-memory iterator, which stays spatial when the base was spatial.
 */
package com.vellatra.cbinfo.datasource.iterators;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.cbinfo.datasource.impl.memory.MEMSpatialIterator;
import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.cbinfo.datasource.interfaces.SpatialIterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.pcollection.action.Sort;

public class SortedIterator implements CachingIterator, SpatialIterator {

  private Iterator memIterator = null;
  private Sort sorter = null;
  private Iterator baseIterator = null;
  /**
   * Taken from the base at construction, because the base is closed once the rows are loaded.
   */
  private String geoColumn = null;

  public SortedIterator(Iterator baseIterator, Sort sorter) throws Exception {
    this.baseIterator = baseIterator;
    this.sorter = sorter;

    if (baseIterator instanceof SpatialIterator) {
      geoColumn = ((SpatialIterator) baseIterator).getGeoColumn();
    }
  }

  protected void finalize() throws Throwable {
    try {
      close();
    } finally {
      super.finalize();
    }
  }

  public void close() throws Exception {
    if (memIterator != null) {
      memIterator.close();
      memIterator = null;
    }

    if (baseIterator != null) {
      baseIterator.close();
      baseIterator = null;
    }
  }

  /**
   * Before the first read there is nothing to rewind; afterwards the sorted rows replay from the
   * start.
   */
  public void reset() throws Exception {
    if (memIterator != null) {
      memIterator.reset();
    }
  }

  public boolean hasNext() throws Exception {
    testAndCreateSortorderIterator();

    if (memIterator != null) {
      return memIterator.hasNext();
    }

    return false;
  }

  public Object next() throws Exception {
    testAndCreateSortorderIterator();

    if (memIterator != null) {
      return memIterator.next();
    }

    return null;
  }

  public String getGeoColumn() {
    return geoColumn;
  }

  private void testAndCreateSortorderIterator() throws Exception {
    try {
      if (memIterator == null) {
        RowList rl = getRowList();

        if (rl != null) {
          // Lists of zero or one row skip the sort since there is nothing to order.
          if (rl.size() > 1) {
            sorter.execute(rl);
          }
          // Must run before the base is closed below, because isSpatialIterator() consults the
          // base while memIterator is still null.
          if (isSpatialIterator()) {
            memIterator = new MEMSpatialIterator(rl, getGeoColumn(), true);
          } else {
            memIterator = new MEMIterator(rl, true);
          }
        } else {
          memIterator = null;
        }

        // The base is closed after loading, so getRowList() throws from here on.
        baseIterator.close();
        baseIterator = null;
      }
    } catch (Exception e) {
      Exception e2 = new Exception("Error sorting rows. " + e.getMessage(), e);
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    }
  }

  /**
   * Drains the base in one pass, adding its rows as they come; the list takes its metadata from
   * the first row, and an empty base yields an empty list with zero-column metadata rather than
   * null.
   */
  public RowList getRowList() throws Exception {
    testIfClosed();
    RowList rl = null;

    while (baseIterator.hasNext()) {
      Row r = (Row) baseIterator.next();

      if (rl == null) {
        rl = r.getMetadata().createRowList();
      }

      rl.add(r);
    }

    if (rl == null) {
      return new RowList(new RowMetadata(0));
    }

    return rl;
  }

  /**
   * Once loaded, the answer comes from the in-memory iterator's type; before that it needs an open
   * base and throws otherwise.
   */
  public boolean isSpatialIterator() throws Exception {
    if (memIterator != null) {
      return memIterator instanceof MEMSpatialIterator;
    }
    testIfClosed();
    return baseIterator instanceof SpatialIterator;
  }

  private void testIfClosed() throws Exception {
    if (baseIterator == null) {
      throw new Exception("Attempting to access a closed iterator");
    }
  }

}
