/*
 * Looks up the JDAF parameter named in the first input column and returns its string value as a
 * single column, or null when the key is undefined or marked hidden in the local parameters.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemGetParam extends SystemRequest {
    public PCollection execute(SimpleRequest req) throws Exception {		    
        String key = (req.getInput().toRow().column(0)).toString();
		if (JDAFParam.isDefined(key) && (!JDAFParam.getInstance().getLocalParameters().isHidden(key))) {
        	return new Column(JDAFParam.getStringValue(key));
		}
        return null;
    }
}
