package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * This request removes SFS sessions that are older than the specified max age, or expired sessions if no max age is given.
 */
public class SystemRemoveExpiredSessions extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();
    // If max age is specified, remove sessions that exceed the specified maxage
    if (!req.getInput().toRow().column(0).isNull()) {
      // Any non-null value, including zero, takes this branch. Only a null column falls back to
      // timeout-based removal.
      long maxage = req.getInput().toRow().column(0).toLong();
      sesMan.removeExpired(maxage, Long.MAX_VALUE);
    }
    // If no maxage specified, remove according to timeout
    else
      sesMan.removeExpired();

    // Returns an empty column. The number of removed sessions is not reported.
    return new Column("");
  }
}
