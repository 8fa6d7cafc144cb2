/*
 * Lists every file in the site bin directory named by the cbinfo.admin.site.bin.dir parameter,
 * with no file filter, and returns the listing or an error result quoting the configured path.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemSiteBinDir extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		
		String bindir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.site.bin.dir");

        File dir = new File(bindir);

        // The path is made canonical first, so relative parts and .. segments are resolved before
        // listing.
        RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
        
        if (dirlist == null) {

        	String errmsg = "Unable to locate site bin directory.  Tried to use path '" + bindir + "'";
			new JdafLogger(SystemPMLogFiles.class).error(errmsg);
			
        	return SystemJDAFResult.newJDAFError(errmsg);
        }

        return new SystemJDAFResult(dirlist);
		
	}

}
