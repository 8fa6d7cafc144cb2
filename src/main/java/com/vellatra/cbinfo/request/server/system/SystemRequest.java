package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Base class for system requests.
 */
public abstract class SystemRequest {

  /**
   * The code for the request shall be placed in the execute method.  Returns the PCollection that JDAF
   * expects.
   */
  public abstract PCollection execute (final SimpleRequest req) throws Exception;
}
