/*
 * Lists the directory named by the local parameter "cbinfo.log.dir" through
 * SystemUtils.applDirectoryToSystemJDAFResult, keeping only the entries that
 * SystemUtils.noncompressedfilter passes.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemLogFiles extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.log.dir");
        return SystemUtils.applDirectoryToSystemJDAFResult(logdir, SystemUtils.noncompressedfilter);
    }
}
