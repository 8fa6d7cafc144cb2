/*
 * Lists the application directory "WEB-INF/tmp" through
 * SystemUtils.applDirectoryToSystemJDAFResult, called without the file filter that the log
 * listings pass.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemPrivateTempFiles extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        return (SystemUtils.applDirectoryToSystemJDAFResult("WEB-INF/tmp"));
    }
}
