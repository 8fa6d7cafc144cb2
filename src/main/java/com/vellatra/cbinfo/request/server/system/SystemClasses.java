package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemClasses extends SystemRequest {
	public SystemClasses() {
	}

	/**
	 * Command to get a listing of the "classes" directory under the directory
	 * specified by the cbinfo.webinf.dir parameter.
	 */
	@Override
	public PCollection execute(SimpleRequest req) throws Exception {
		// The "/classes" suffix uses a forward slash, which java.io.File also accepts on Windows.
		String libdir = GlobalRessources.getInstance().getCBInfoParam()
				.getLocalStringValue("cbinfo.webinf.dir")
				+ "/classes";

		File dir = new File(libdir);

		// The path is canonicalised before listing, so the result shows the resolved location.
		return SystemUtils.directoryToSystemJDAFResult(dir.getCanonicalPath());
	}
}
