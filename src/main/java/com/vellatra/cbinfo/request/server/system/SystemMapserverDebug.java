/*
 * Switches MapServer debug logging by writing two local CBInfo parameters. Input "start" sets the
 * map and layer debug levels from input columns 1 and 2; any other operation sets both to "off".
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.Column;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

public class SystemMapserverDebug extends SystemRequest {
	public PCollection execute(SimpleRequest req) throws Exception {
		CBInfoParam param = GlobalRessources.getInstance().getCBInfoParam();
        String operation = req.getInput().toRow().column(0).toString();
        // The match is case-sensitive, so "Start" or "stop" both take the off branch.
        if (operation.equals("start")) {
            String debuglevel = req.getInput().toRow().column(1).toString();
            String layerdebuglevel = req.getInput().toRow().column(2).toString();
            param.setLocalStringValue("cbinfo.mapserver.debug.level", debuglevel);
            param.setLocalStringValue("cbinfo.mapserver.layer.debug.level", layerdebuglevel);
        } else {
            param.setLocalStringValue("cbinfo.mapserver.debug.level", "off");
            param.setLocalStringValue("cbinfo.mapserver.layer.debug.level", "off");
        }
        return new Column("");
	}
}
