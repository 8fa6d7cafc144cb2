/*
 * Sets the input-expression and request log filters from the first two input columns and returns
 * an empty text column.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Request to set the input and/or output request log filter.
 */
public class SystemRequestLogFilter extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    String inputfilter = req.getInput().toRow().column(0).toString();
    String requestfilter = req.getInput().toRow().column(1).toString();
    // Both filters are replaced together on every call; this request cannot change one without the
    // other.
    JDAFParam.setStringValue("jdaf.log.xmlloginputexprfilter", inputfilter);
    JDAFParam.setStringValue("jdaf.log.xmllogfilter", requestfilter);
    return new Column("");
  }
}
