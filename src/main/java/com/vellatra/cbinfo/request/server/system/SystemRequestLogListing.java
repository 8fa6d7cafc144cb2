/*
 * Lists the request log files recorded in the global XML log list as rows of externalized
 * filename, open time and close time. Entries are visited in the order given by the log index, and
 * a log whose file no longer exists on disk is skipped.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.global.LogList;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.cbinfo.servlet.adminservlet.RowListUtils;
import com.vellatra.jdaf.pcollection.ColumnMetadata;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.pcollection.RowMetadata;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;
import java.sql.Timestamp;

/**
 * Retrieves a list of all valid request log files.  A request log file that has been logically deleted by deleting the
 * physical file, will not be returned.
 */

public class SystemRequestLogListing extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    LogList logList = GlobalRessources.getInstance().getXmlLogList();

    ColumnMetadata[] cm = {
      new ColumnMetadata("Filename", 5),
      new ColumnMetadata("Start time", 5),
      new ColumnMetadata("End time", 5),
    };

    RowMetadata rm = new RowMetadata("Request Log Files", cm);
    RowList rl = rm.createRowList();
    int index[] = logList.getLogIndex();
    // A null index yields an empty table.
    for ( int i = 0 ; (index != null) && (i < index.length) ; i++ ) {
      LogList.Log log = logList.getLog(index[i]);
      // Both a missing log entry and a deleted file are skipped, so only logs that still exist on
      // disk are listed.
      if (log != null && new File(log.getFilename()).exists()) {
        String startTime = log.getOpenTimestamp().toString();
        Timestamp stop = log.getCloseTimestamp();
        // A log without a close timestamp is reported as active.
        String closeTime = (stop == null) ? "active" : stop.toString();

        // Externalize filename
        RowListUtils.addRow(rl, new String[] { AdminServletUtils.externalizePathName(log.getFilename()), startTime, closeTime });
      }
    }

    return rl;
  }
}
