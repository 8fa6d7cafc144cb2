/*
 * Lists the lib subdirectory under the directory set by cbinfo.webinf.dir, resolving it to a
 * canonical path before SystemUtils turns the listing into a result; an IOException from
 * getCanonicalPath passes to the caller.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Function to list the files in the lib directory.
 */

public class SystemLibs extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception
    { 
        String libdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.webinf.dir")+File.separator+"lib";
        File dir = new File(libdir);
        return SystemUtils.directoryToSystemJDAFResult(dir.getCanonicalPath());
    }
}
