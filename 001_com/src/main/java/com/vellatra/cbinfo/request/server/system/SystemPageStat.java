/*
 * Builds a table of per-page statistics from the global page mapper for the admin console. Each
 * page-stat entry becomes one row. Counts and timings come from the stats entry, while the module
 * and the pretty-printed definition come from the page looked up by the same name.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.pagedispatcher.Page;
import com.vellatra.cbinfo.servlet.pagedispatcher.PageStats;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * This request returns the page statistics in the page mapper.
 */

public class SystemPageStat extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    // A null array is tolerated because the loop condition checks for it, so the result is then an
    // empty row list.
    PageStats[] stats = GlobalRessources.getInstance().getPageMapper().getAllPageStats();

    // Values are written by position through idx, so the order of these twelve entries must match
    // the order of the set calls in the loop.
    final ColumnMetadata[] cm = {
      new ColumnMetadata("Page", 5),
      new ColumnMetadata("Module", 5),
      new ColumnMetadata("Page hits", 4),
      new ColumnMetadata("Page errors", 4),
      new ColumnMetadata("Total elapsed time", 2),
      new ColumnMetadata("Average time", 2),
      new ColumnMetadata("Last call", 6),
      new ColumnMetadata("Elapsed time (last call)", 2),
      new ColumnMetadata("Parameters (last call)", 5),
      new ColumnMetadata("Exception (last call)", 5),
      new ColumnMetadata("XML Response (last call)", 5),
      new ColumnMetadata("Page definition", 5)
    };

    RowMetadata rm = new RowMetadata("pagestats", cm);
    RowList rl = rm.createRowList();

    for ( int i = 0 ; (stats != null) && (i < stats.length) ; i++ ) {
      Row r = rl.createRow();
      String pageName = stats[i].getPageName();

      Page page = null;
      // Any lookup failure is swallowed and leaves page null. The row still appears, with the
      // module shown as --unknown-- and the definition left null.
      try { page = GlobalRessources.getInstance().getPageMapper().getPage(pageName); }
      catch (Exception e) {}  // page should never be null, which it is if an error has been thrown, e.g. with invalid config file
      int idx = 0;
      r.column(idx++).set(pageName);
      r.column(idx++).set(page != null ? page.getModuleName() : "--unknown--");
      r.column(idx++).set(stats[i].getCount());
      r.column(idx++).set(stats[i].getErrorCount());
      r.column(idx++).set(stats[i].getElapsedTime());
      r.column(idx++).set(stats[i].getAvgElapsedTime());
      r.column(idx++).set(stats[i].getLastTimestamp());
      r.column(idx++).set(stats[i].getLastTime());
      r.column(idx++).set(stats[i].getLastParm());
      r.column(idx++).set(stats[i].getLastException());

      // Externalize filenames
      String lastresponsefilename;
      // Only a present filename is externalized; a null stays null in the column.
      if (stats[i].getLastResponseFilename() != null)
        lastresponsefilename = AdminServletUtils.externalizePathName(stats[i].getLastResponseFilename());
      else
        lastresponsefilename = null;
      r.column(idx++).set(lastresponsefilename);
      r.column(idx++).set(page != null ? page.getPrettyPrintPage() : null);
    }

    return rl;
  }
}
