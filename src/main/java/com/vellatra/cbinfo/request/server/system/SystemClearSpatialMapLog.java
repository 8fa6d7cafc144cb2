/*
 * Clears the global server log and reports the outcome as a one-value Column. The text is "Log
 * cleared", or "Clear log failed" when no server log is set.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.pub.Log2File;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Clears the SpatialMap log.
 */
public class SystemClearSpatialMapLog extends SystemRequest
{
  public SystemClearSpatialMapLog()
  {
    // empty
  }

  public PCollection execute(SimpleRequest req) throws Exception
  {
    Log2File log=GlobalRessources.getInstance().getServerLog();
    String message;
    // A missing log is reported in the result text rather than thrown.
    if (log!=null)
    {
      log.clear();
      message="Log cleared";
    }
    else
      message="Clear log failed";

    return new Column(message);
  }
}
