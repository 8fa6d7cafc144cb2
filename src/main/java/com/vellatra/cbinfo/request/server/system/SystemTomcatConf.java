/*
 * Returns a listing of the servlet container's conf directory, taken from the catalina.base system
 * property or, if that is unset, from the relative path ../conf.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemTomcatConf extends SystemRequest {

	@Override
	public PCollection execute(SimpleRequest req) throws Exception {

		String source;
		String catalina_conf;
		String catalina_base = System.getProperty("catalina.base");
		// Unlike the log listing, no site parameter is consulted; only the system property or the
		// default is tried, and source records which one was used.
		if (catalina_base != null) {
			source = "Java parameter '" + "catalina.base"
					+ "'";
			catalina_conf = catalina_base + "/conf";
		} else {
			catalina_conf = "../conf";
			source = "Default value '" + catalina_conf + "'";
		}


		File dir = new File(catalina_conf);
		// The canonical path resolves the relative default against the working directory.
		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());

		// A null listing is logged and returned as an error result with the tried path and its
		// source.
		if (dirlist == null) {
			String errmsg = "Unable to locate Tomcat conf dir.  "
					+ "Tried to use path '" + catalina_conf + "' (source: "
					+ source + ")";
			JdafLogger logger = new JdafLogger(SystemTomcatConf.class);
			logger.error(errmsg);
			PCollection pcol = SystemJDAFResult
					.newJDAFError(errmsg);
			return pcol;
		}

		return new SystemJDAFResult(dirlist);
	}

}
