/*
 * Lists the licences subdirectory of the configured web-inf directory, leaving it to a helper to
 * list the files and wrap either the rows or an error into the result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Provide information about web-inf/licences files.
 */
public class SystemLicences
extends SystemRequest
{
	public SystemLicences()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
		// The suffix is appended with a forward slash and the path is made canonical before
		// listing.
		String libdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.webinf.dir") + "/licences";
		File dir = new File(libdir);
		return (SystemUtils.directoryToSystemJDAFResult(dir.getCanonicalPath()));
	}
}
