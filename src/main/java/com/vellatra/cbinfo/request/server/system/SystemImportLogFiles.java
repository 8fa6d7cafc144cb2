/*
 * Lists the directory set by cbinfo.admin.site.import.logs.dir as a SystemJDAFResult, or returns
 * an error result quoting the attempted path when SystemUtils yields no listing.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemImportLogFiles extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception {
        String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.site.import.logs.dir");
        
        File dir = new File(logdir);
        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
        if (dirlist == null) {
            // The error is logged under the SystemPMLogFiles logger and quotes the configured path
            // as read, not its canonical form.
            String errmsg = "Unable to locate import log directory.  Tried to use path '"+logdir+"'";
            (new JdafLogger(SystemPMLogFiles.class)).error(errmsg);
            return SystemJDAFResult.newJDAFError(errmsg);
        }    
        return new SystemJDAFResult(dirlist);
    }
}
