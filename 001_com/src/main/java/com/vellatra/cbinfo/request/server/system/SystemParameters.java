/*
 * Returns the cached parameter table with secret values masked and source paths externalized. The
 * rows are edited in place and the same list is returned.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.Row;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Returns the CBInfo parameters currently in cache.
 */

public class SystemParameters extends SystemRequest {
  public PCollection execute (final SimpleRequest req) throws Exception {
    RowList rl = JDAFParam.getInstance().toRowList();
    if (rl == null)
      return null;
    for ( int i = 0 ; i < rl.size() ; i++ ) {
      Row r = rl.row(i);
      // A row flagged either hidden or encrypted has both its raw and expanded value replaced, so
      // neither form is shown.
      boolean hidden = r.column("Hidden").toBoolean() || r.column("Encrypted").toBoolean();
      if (hidden) {
        r.column("Value").set("--hidden--");
        r.column("Expanded").set("--hidden--");
      }

      String source = r.column("Source").toString();
      if (source.length() > 0) {
        String ext = AdminServletUtils.externalizePathName(source);
        // If externalizing fails, the original path is kept, prefixed with ERROR: so it stands out
        // in the listing.
        if (ext == null)
          ext = "ERROR: " + source;
        r.column("Source").set(ext);
      }
    }

    return rl;
  }
}
