/*
 * Lists the lib subdirectory of the configured web-inf directory, leaving it to a helper to list
 * the files and wrap either the rows or an error into the result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Provide information about web-inf/lib files.
 */
public class SystemLibs
extends SystemRequest
{
	public SystemLibs()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
		// The subdirectory is appended with a forward slash, so "/srv/app/WEB-INF" becomes
		// "/srv/app/WEB-INF/lib".
		String libdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.webinf.dir") + "/lib";
		File dir = new File(libdir);
		return SystemUtils.directoryToSystemJDAFResult(dir.getCanonicalPath());
	}
}
