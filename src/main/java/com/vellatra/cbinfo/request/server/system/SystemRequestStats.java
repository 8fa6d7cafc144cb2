package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.RequestStats;
import com.vellatra.jdaf.session.server.SessionManager;

/**
 * Gets details or stats regarding requests, i.e. how many time each request has been called, how long time used,
 * when last call was, etc.
 * <br><b>Note: This request does not create or alter session context in any way.</b>
 */

public class SystemRequestStats extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    // A null stats array gives an empty row list.
    RequestStats[] stats = SessionManager.getInstance().getStats();

    final ColumnMetadata[] cm = {
      new ColumnMetadata("Handler", 5),
      new ColumnMetadata("Operation", 5),
      new ColumnMetadata("Count", 4),
      new ColumnMetadata("Errorcount", 4),
      new ColumnMetadata("Elapsedtime", 2),
      new ColumnMetadata("Avgtime", 2),
      new ColumnMetadata("Lasttime", 2)
    };
    RowMetadata rm = new RowMetadata("requeststats", cm);
    RowList rl = rm.createRowList();

    for ( int i = 0 ; (stats != null) && (i < stats.length) ; i++ ) {
      Row r = rl.createRow();
      // getNames() must hold at least two entries: handler at index 0, operation at index 1.
      // Indices 0 to 6 must follow the column order above.
      r.column(0).set(stats[i].getNames()[0]);
      r.column(1).set(stats[i].getNames()[1]);
      r.column(2).set(stats[i].getCount());
      r.column(3).set(stats[i].getErrorCount());
      r.column(4).set(stats[i].getElapsedTime());
      r.column(5).set(stats[i].getAvgElapsedTime());
      r.column(6).set(stats[i].getLastTime());
    }

    return rl;
  }
}
