/*
 * Lists the files of the restart log directory named by
 * cbinfo.admin.installation.restart.logs.dir, returned inside a JDAF result. A null listing is
 * logged with the attempted path and returned as a JDAF error instead of a table.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Request to list all SFS restart log files.
 */
public class SystemRestartLogFiles extends SystemRequest {

  public PCollection execute (final SimpleRequest req) throws Exception {
    String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.installation.restart.logs.dir");
    File dir = new File(logdir);
    // The configured path is made canonical first, so relative paths and dot segments are resolved
    // before the directory is read.
    RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());

    // Sanity check, make sure we found any entries
    if (dirlist == null) {
      String errmsg = "Unable to locate restart log directory.  Tried to use path '" + logdir + "'";
      JdafLogger jl = new JdafLogger(SystemPMLogFiles.class);
      jl.error(errmsg);
      return SystemJDAFResult.newJDAFError(errmsg);
    }

    // Return result
    return new SystemJDAFResult(dirlist);
   }
}
