/*
 * Sets the global jdaf.log.xmlloginputexprfilter parameter to the session id in the request's
 * first input column, and returns an empty column as acknowledgement.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemFilterSession extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception {		    
        String sessionid = (req.getInput().toRow().column(0)).toString();
        JDAFParam.setStringValue("jdaf.log.xmlloginputexprfilter", sessionid);
        return new Column("");
    }
}
