/*
 * Clears the page statistics held by the global page mapper, the same store the page-stat listing
 * reads, and returns a fixed confirmation text.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * This request clears the page statistics in the page mapper.
 */

public class SystemPageStatReset extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    GlobalRessources.getInstance().getPageMapper().resetPageStats();
    return new Column("Page stats cleared");
  }
}
