/*
 * Returns a listing of the servlet container's log directory. The directory comes from a site
 * parameter first, then the catalina.base system property, then the relative path ../logs. A
 * description of which source was used is kept so that a failure message can say where the path
 * came from.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemTomcatLogFiles extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

		String source;
		String catalina_logs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.tomcat.log.dir");
		// A blank or whitespace-only parameter counts as unset, so the fallbacks apply.
		if (catalina_logs == null || catalina_logs.trim().length() == 0) {
			String catalina_base = System.getProperty("catalina.base");
			if (catalina_base != null) {
				source = "Java parameter '" + "catalina.base"
						+ "'";
				catalina_logs = catalina_base + "/logs";
			} else {
				catalina_logs = "../logs";
				source = "Default value '" + catalina_logs + "'";
			}
		}
		else {
			source = "CBInfo parameter '" + "cbinfo.tomcat.log.dir"
			+ "'";
		}


		File dir = new File(catalina_logs);
		// Taking the canonical path resolves the relative default against the process working
		// directory before listing.
		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());

		// A null listing is logged and returned as an error result carrying the tried path and its
		// source, instead of throwing.
		if (dirlist == null) {
			String errmsg = "Unable to locate Tomcat log directory.  "
					+ "Tried to use path '" + catalina_logs + "' (source: "
					+ source + ")";
			JdafLogger logger = new JdafLogger(SystemTomcatLogFiles.class);
			logger.error(errmsg);
			PCollection pcol = SystemJDAFResult
					.newJDAFError(errmsg);
			return pcol;
		}

		return new SystemJDAFResult(dirlist);
	}

}
