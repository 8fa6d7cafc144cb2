/*
 * Declares a cursor over rows sharing one RowMetadata, closed when done; every method may throw.
 */
package com.vellatra.cbinfo.util;

import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowMetadata;

public interface GisEnvelopeIterator {
  public boolean hasNext() throws Exception;
  public Row next() throws Exception;
  public void close() throws Exception;
  public RowMetadata getRowMetadata() throws Exception;
}
