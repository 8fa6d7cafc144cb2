/*
 * Returns a listing of the directory named by the cbinfo.log.dir parameter, passing the path to
 * SystemUtils.applDirectoryToSystemJDAFResult as read, without the canonical resolution SystemLibs
 * applies.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

/**
 * Function to list log files.
 */

public class SystemLogFiles  extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    { 
        String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.log.dir");
        return SystemUtils.applDirectoryToSystemJDAFResult(logdir);
    }
    
}
