/*
 * Walks a RowList forward by index, returning its rows one at a time. reset rewinds to the first
 * row. close drops the list and, when the iterator owns it, empties it first.
 */
package com.vellatra.cbinfo.datasource.impl.memory;

import com.vellatra.cbinfo.datasource.interfaces.CachingIterator;
import com.vellatra.cbinfo.datasource.interfaces.Iterator;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;

public class MEMIterator implements Iterator, CachingIterator {

  private RowList rowList        = null;
  private int     pos            = 0;
  /**
   * When true, close also empties the list, so it must only be set for lists that no one else
   * reads.
   */
  private boolean isRowListOwner = false;

  public MEMIterator(RowList rowList, boolean isRowListOwner) throws Exception {
    this.rowList = rowList;
    this.isRowListOwner = isRowListOwner;
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      close();
    }
    finally {
      super.finalize();
    }
  }

  @Override
  public void close() throws Exception
  {
    if (isRowListOwner && rowList != null) {
      rowList.removeAll();
    }
    // After close, hasNext is false and next returns null.
    rowList = null;
  }

  @Override
  public void reset() throws Exception
  {
    this.pos = 0;
  }

  @Override
  public boolean hasNext() throws Exception
  {
    if (rowList != null && pos < rowList.size())
      return true;
    return false;
  }

  @Override
  public Object next() throws Exception {

    // Past the end, next returns null rather than throwing.
    if (hasNext()) {
      Row r = rowList.row(pos);
      pos++;
      return r;
    }
    else
      return null;
  }

}
