/*
 * Lists the non-compressed files in the SFS log directory named by the cbinfo.admin.sfs.log.dir
 * parameter, and returns them in a result or, when no listing comes back, an error result quoting
 * the configured path.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemSFSLogFiles extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		
		String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.sfs.log.dir");
		
        File dir = new File(logdir);

        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath(), SystemUtils.noncompressedfilter);
        
        // A null listing is the only failure checked here; the error is both logged and returned
        // to the caller.
        if (dirlist == null) {

        	String errmsg = "Unable to locate SFS log directory.  Tried to use path '" + logdir + "'";
			new JdafLogger(SystemPMLogFiles.class).error(errmsg);
			
        	return SystemJDAFResult.newJDAFError(errmsg);
        }

        return new SystemJDAFResult(dirlist);
		
	}

}
