/*
 * Lists the PM log directory, keeping only the entries that the non-compressed filter passes. The
 * path comes from "cbinfo.admin.pm.log.dir", or from "../logs/pm" when that parameter is null or
 * blank. If SystemUtils.directoryToRowList returns null, the failure is logged and returned as a
 * JDAF error result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.adminservlet.AdminServletUtils;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemPMLogFiles extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        String pm_logs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.pm.log.dir");
        if (pm_logs == null || pm_logs.trim().length() == 0)
        {
            // The relative default is resolved against the process working directory by
            // getCanonicalPath below.
            pm_logs = "../logs/pm";
        }
        File dir = new File(pm_logs);
        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath(), SystemUtils.noncompressedfilter);
        if (dirlist == null)
        {
            // The configured path is externalized before it goes into the error message.
            String errmsg = "Unable to locate PM log dir.  Tried to use path '" + AdminServletUtils.externalizePathName(pm_logs) + "'";
            new JdafLogger(SystemPMLogFiles.class).error(errmsg);
            return SystemJDAFResult.newJDAFError(errmsg);
        }
        return new SystemJDAFResult(dirlist);
    }
}
