/*
 * Lists the files in the Tomcat bin directory named by the CBInfo parameter cbinfo.tomcat.bin.dir.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemTomcatBin extends SystemRequest
{

	@Override
	public PCollection execute(SimpleRequest req) throws Exception
	{
		String libdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.tomcat.bin.dir");

		File dir = new File(libdir);

		// The canonical path resolves parts such as ".."; an unreadable directory comes back as an
		// error result, not an exception.
		return SystemUtils.directoryToSystemJDAFResult(dir.getCanonicalPath());
	}
}
