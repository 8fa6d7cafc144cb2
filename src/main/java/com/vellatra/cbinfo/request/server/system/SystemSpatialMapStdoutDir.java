/*
 * Lists the non-compressed files in the directory named by the cbinfo.log.dir parameter, and
 * returns the listing or logs and returns an error quoting the configured path.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemSpatialMapStdoutDir extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		
		String spatialmap_logs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.log.dir");

        File dir = new File(spatialmap_logs);

        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath(), SystemUtils.noncompressedfilter);
        
        if (dirlist == null) {

        	// The message quotes the path as configured, not its canonical form, so it can be
        	// compared directly with the parameter.
        	String errmsg = "Unable to locate SpatialMap stdout log directory.  Tried to use path '" + spatialmap_logs + "'";
			new JdafLogger(SystemSpatialMapStdoutDir.class).error(errmsg);
			
        	return SystemJDAFResult.newJDAFError(errmsg);
        }

        return new SystemJDAFResult(dirlist);
	}

}
