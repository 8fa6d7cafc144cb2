/*
 * Lists the Tomcat log files, leaving out .gz archives. The directory is the first available of
 * three: the cbinfo.tomcat.log.dir parameter if it is not blank, the catalina.base system property
 * plus "/logs", or "../logs". Which one was used is kept in source, so that a failed listing can
 * log and return an error naming both the path and where it came from.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.pcollection.RowList;
import com.vellatra.jdaf.request.pub.SimpleRequest;

import java.io.File;

public class SystemTomcatLogFiles extends SystemRequest
{

	@Override
	public PCollection execute(SimpleRequest req) throws Exception
	{
		// Configured log dir for Tomcat.
		String catalina_logs = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.tomcat.log.dir");
		String source;
		// A whitespace-only value such as "  " counts as unset and falls through to catalina.base.
		if (catalina_logs != null && catalina_logs.trim().length() != 0 )
		{
			source = "CBInfo parameter 'cbinfo.tomcat.log.dir'";
		}
		else
		{
			// Not configured: try a few options to find a valid tomcat log directory.
			String catalina_base = System.getProperty("catalina.base");
			if (catalina_base != null)
			{
				source = "Java parameter 'catalina.base'";
				catalina_logs = catalina_base + "/logs";
			}
			else
			{
				// As a very last option, we'll say normal tomcat directory
				catalina_logs = "../logs";
				// "../logs" is resolved against the JVM's working directory when it is
				// canonicalized below.
				source = "Default value '" + catalina_logs + "'";
			}
		}

		File dir = new File(catalina_logs);
		// A null result means File.listFiles could not list the path, for example because it is
		// missing or is not a directory.
		RowList dirlist = SystemUtils.directoryToRowList(dir.getCanonicalPath(), SystemUtils.noncompressedfilter);

		if (dirlist == null)
		{
			String errmsg = "Unable to locate Tomcat log directory.  Tried to use path '" + catalina_logs + "' (source: " + source + ")";
			new JdafLogger(SystemTomcatLogFiles.class).error(errmsg);
			// The message is both logged on the server and returned, so the caller sees the same
			// text.
			return SystemJDAFResult.newJDAFError(errmsg);
		}
		else
			return new SystemJDAFResult(dirlist);

	}
}
