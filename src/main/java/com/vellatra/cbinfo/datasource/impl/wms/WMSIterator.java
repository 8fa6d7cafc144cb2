/*
 * Iterates over a RowList by passing it to MEMIterator together with the flag true.
 */
package com.vellatra.cbinfo.datasource.impl.wms;

import com.vellatra.cbinfo.datasource.impl.memory.MEMIterator;
import com.vellatra.jdaf.pcollection.RowList;

public class WMSIterator extends MEMIterator {
  public WMSIterator(RowList rl) throws Exception {
    super(rl, true);
  }
}
