/*
 * Returns a fixed release table as a single text column; the request input is ignored.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * This request returns a list of the last releases in readable format.
 */
public class SystemReleaseHistory extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    // Rows are aligned with spaces and end in newlines, with a trailing blank line, so the table
    // lines up only when shown in a monospaced view.
    final String reltxt =
      "Date        SpatialMap   Admin Console   Comments\n" +
      "2012-06-07  2.7.0        ??              First official release (as /admin)\n" +
      "2012-06-22  2.7.1        2.1.0           \n" +
      "2012-09-14  2.8.0        2.6.0           Spatial Suite 3.0.0\n" +
      "2012-10-26  2.9.0        2.7.0           Spatial Suite 3.1.0\n" +
      "\n"; 
    return new Column(reltxt);
  }
}
