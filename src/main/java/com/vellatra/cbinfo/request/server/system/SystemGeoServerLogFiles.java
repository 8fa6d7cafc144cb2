/*
 * Lists the files in the configured GeoServer log directory that pass the non-compressed filter,
 * wrapped in a result object. When the listing helper returns null, the configured path goes into
 * an error log entry and an error result carrying the same message is returned.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

/**
 * Provide information about GeoServer log files.
 */
public class SystemGeoServerLogFiles
extends SystemRequest
{
	public SystemGeoServerLogFiles()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
		String logdir = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.geoserver.log.dir");
		File dir = new File(logdir);
		// The canonical path resolves relative segments before listing; getCanonicalPath may throw
		// IOException, which propagates out of execute.
		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath(), SystemUtils.noncompressedfilter);
		if (dirlist == null)
		{
			String errmsg = "Unable to locate GeoServer log directory.  Tried to use path '" + logdir + "'";
			(new JdafLogger(SystemPMLogFiles.class)).error(errmsg);
			return SystemJDAFResult.newJDAFError(errmsg);
		}
		return (new SystemJDAFResult(dirlist));
	}
}
