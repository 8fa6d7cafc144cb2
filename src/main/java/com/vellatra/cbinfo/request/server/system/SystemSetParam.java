/*
 * Sets a JDAF string parameter from the first two input columns, records an optional third column
 * as that parameter's source, and returns the previous value as a single column.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.global.JDAFParam;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemSetParam extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

        String key = req.getInput().toRow().column(0).toString();
        String value = req.getInput().toRow().column(1).toString();
        String source =  "<System:SetParam>";

        // Without a third column, the source stays at the fixed <System:SetParam> marker.
        if (req.getInput().toRow().size() >= 3) {
        	source = req.getInput().toRow().column(2).toString();
        }

        // Hidden or read-only keys are left unchanged, and the request returns null instead of a
        // column.
        if (JDAFParam.getInstance().getLocalParameters().isHidden(key) || 
        		JDAFParam.getInstance().getLocalParameters().isReadonly(key)) {   // Hidden or readonly 
        	return null;
        }

        String old = JDAFParam.getStringValue(key);

        JDAFParam.setStringValue(key, value);
        
        // Only do something if source is something other that null
        if (source != null) 
        	JDAFParam.getInstance().setLocalSource(key, source);
        
        return new Column(old);
    }

}
