/*
 * Sets the abort flag on the session whose id is in the first input column, but only while it has
 * active requests. It always returns an empty-string Column.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.session.server.CBInfoSessionManager;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Aborts all active requests in a session.
 */
public class SystemAbortSession extends SystemRequest
{
  public SystemAbortSession()
  {
    // empty
  }

  public PCollection execute(SimpleRequest req) throws Exception
  {
    String sessionid=req.getInput().toRow().column(0).toString();
    CBInfoSessionManager sesMan=CBInfoSessionManager.getInstance();

    // With no active requests the flag is left unchanged.
    if (sesMan.getSession(sessionid).getActiveRequestCount()>0)
      sesMan.getSession(sessionid).setAbort(true);

    return new Column("");
  }
}
