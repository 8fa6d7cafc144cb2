/*
 * Lists the application directory "tmp" through SystemUtils.applDirectoryToSystemJDAFResult, with
 * no file filter.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemPublicTempFiles extends SystemRequest
{
    public PCollection execute(SimpleRequest req) throws Exception
    {
        return (SystemUtils.applDirectoryToSystemJDAFResult("tmp"));
    }
}
