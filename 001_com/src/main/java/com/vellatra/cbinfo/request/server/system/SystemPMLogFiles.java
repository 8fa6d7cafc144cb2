/*
 * Lists the PM log directory, taken from cbinfo.admin.pm.log.dir or a relative fallback, and wraps
 * the listing in a SystemJDAFResult. When SystemUtils yields no listing, it logs the problem and
 * returns an error result instead.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemPMLogFiles extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception {
        String pm_logs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.pm.log.dir");
        // A missing or blank setting falls back to ../logs/pm, which getCanonicalPath resolves
        // against the process working directory.
        if (pm_logs == null || pm_logs.trim().length() == 0) {
            pm_logs = "../logs/pm";
        }
        File dir = new File(pm_logs);
        
        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
        if (dirlist == null) {
            String errmsg = "Unable to locate PM log dir.  Tried to use path '"+AdminServletUtils.externalizePathName(pm_logs)+"'";
            (new JdafLogger(SystemPMLogFiles.class)).error(errmsg);
            return SystemJDAFResult.newJDAFError(errmsg);
        }    
        
        return new SystemJDAFResult(dirlist);
    }
    
}
