package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.vellatra.jdaf.session.server.SessionManager;

/**
 * This request clears the request statistics stored in the session manager.
 * <br><b>Note: This request does not create or alter session context in any way.</b>
 */

public class SystemRequestStatsReset extends SystemRequest {

  public PCollection execute (final SimpleRequest req) throws Exception {
    // Resets the same session manager statistics that SystemRequestStats lists.
    SessionManager.getInstance().resetStats();
    return new Column("Requests stats cleared");
  }
}
