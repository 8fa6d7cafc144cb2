/*
 * Removes the SFS session whose id is in the first input column and returns an empty text column.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * This request removes an SFS session
 */
public class SystemRemoveSession extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    String sessionid = req.getInput().toRow().column(0).toString();
    CBInfoSessionManager sesMan = CBInfoSessionManager.getInstance();

    // Look up the session before removing it
    sesMan.getSession(sessionid);
    sesMan.removeSession(sessionid);

    return new Column("");
  }
}
