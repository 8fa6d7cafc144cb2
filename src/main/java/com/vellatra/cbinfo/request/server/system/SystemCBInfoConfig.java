/*
 * Answers a system request with a row listing of the directory named by the cbinfo.config.dir
 * parameter, wrapped in a SystemJDAFResult. When no listing can be produced, it logs the problem
 * and returns an error result instead of throwing.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemCBInfoConfig extends SystemRequest {
	public SystemCBInfoConfig() {
	}

	/**
	 * Command to get a row list of the directory specified by the
	 * cbinfo.config.dir parameter.
	 */
	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		String cbinfo_config = GlobalRessources.getInstance().getCBInfoParam()
				.getLocalStringValue("cbinfo.config.dir");

		// Resolving the canonical path turns a relative setting into an absolute path against the
		// working directory and may throw IOException.
		File dir = new File(cbinfo_config);

		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
		// The error message quotes the configured path as written, not the canonical one.
		if (dirlist == null) {
			String errmsg = "Unable to locate SpatialMap conf dir."
					+ "  Tried to use path '" + cbinfo_config + "'";

			new JdafLogger(SystemCBInfoConfig.class).error(errmsg);
			return SystemJDAFResult.newJDAFError(errmsg);
		}

		return new SystemJDAFResult(dirlist);
	}

}
