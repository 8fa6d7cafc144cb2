/*
 * Lists every file in the configured hotfix directory, with no filter, and wraps the rows in a
 * result object. A null listing becomes a logged message naming the configured path, and that
 * message is also returned as an error result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Provide information about hotfix files.
 */
public class SystemHotfixDir
extends SystemRequest
{
	public SystemHotfixDir()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
		String cbinfo_config = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.hotfixes.dir");
		File dir = new File(cbinfo_config);
		// Unlike the log listings, no file filter is passed, so compressed files are included.
		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath());
		if (dirlist == null)
		{
			String errmsg = "Unable to locate SpatialMap hotfixes directory.  Tried to use path '" + cbinfo_config +"'";
			JdafLogger.log(SystemPMLogFiles.class, 4, errmsg);
			return SystemJDAFResult.newJDAFError(errmsg);
		}
		return (new SystemJDAFResult(dirlist));
	}
}
