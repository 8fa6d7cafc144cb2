/*
 * Lists every file in the configured installation bin directory, with no filter, and wraps the
 * rows in a result object. If the listing helper returns null, an error naming the configured path
 * is logged and returned as an error result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Provide information about installation bin files.
 */
public class SystemInstBinDir
extends SystemRequest
{
	public SystemInstBinDir()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
		String bindir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.installation.bin.dir");
		File dir = new File(bindir);
		// The canonical path is resolved first; an IOException from getCanonicalPath propagates
		// out of execute.
		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
		if (dirlist == null)
		{
			String errmsg = "Unable to locate installation bin directory.  Tried to use path '" + bindir + "'";
			(new JdafLogger(SystemPMLogFiles.class)).error(errmsg);
			return SystemJDAFResult.newJDAFError(errmsg);
		}
		return (new SystemJDAFResult(dirlist));
	}
}
