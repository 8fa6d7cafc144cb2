/*
 * Lists the directory named by "cbinfo.admin.installation.publish.logs.dir", with no file filter,
 * and returns it as a SystemJDAFResult. When directoryToRowList returns null, the failure is
 * logged and returned as a JDAF error result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemPublishLogFiles extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.installation.publish.logs.dir");
        File dir = new File(logdir);
        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
        if (dirlist == null)
        {
            // Here the path goes into the message exactly as configured, not externalized as in
            // the PM log listing.
            String errmsg = "Unable to locate publish log directory.  Tried to use path '" + logdir + "'";
            new JdafLogger(SystemPublishLogFiles.class).error(errmsg);
            return SystemJDAFResult.newJDAFError(errmsg);
        }
        return new SystemJDAFResult(dirlist);
    }
}
