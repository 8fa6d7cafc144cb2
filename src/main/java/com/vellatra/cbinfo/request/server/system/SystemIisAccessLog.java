/*
 * Lists the IIS access log files for this site by joining the configured log base directory with
 * "W3SVC" and the configured site id. Three checks run in order: the site id must be set, the base
 * directory must exist, then the per-site subdirectory must exist. Each failure logs a message
 * with setup guidance and returns it as an error result. Only when all three pass is the
 * directory, filtered to non-compressed files, turned into a result.
 */
package com.vellatra.cbinfo.request.server.system;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.pcollection.PCollection;
import com.vellatra.jdaf.request.pub.SimpleRequest;
import com.tormeria.lib.util.StringUtils;

import java.io.File;

/**
 * Provide information about IIS log files.
 */
public class SystemIisAccessLog
extends SystemRequest
{
	public SystemIisAccessLog()
	{
		super();
	}

	public PCollection	execute(SimpleRequest req) throws Exception
	{
			String logbase = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.iis.log.dir");
	
			String siteid = GlobalRessources.getInstance().getCBInfoParam().getLocalStringValue("cbinfo.admin.iis.site.id");
			// Checked first because the per-site subdirectory name cannot be built without it;
			// null and empty both count as unset.
			if (StringUtils.isNullOrEmpty(siteid))
			{
				String errmsg = "The IIS Access Log feature has not been configured.  In order to view IIS access logs"
					+ " the cbinfo parameter 'cbinfo.admin.iis.site.id' must be defined to the ID of this site in IIS."
					+ "  To find the ID open the Internet Information Services Manager and right-click on the site"
					+ " in the site tree.  Choose 'Manage Web Site > Advanced Settings...'.  The ID value is listed"
					+ " on line three under 'General' settings.  Set the cbinfo parameter 'cbinfo.admin.iis.site.id'"
					+ " to this value, for this site only (site-specific).";
				JdafLogger.log(SystemPMLogFiles.class, 4, errmsg);
				return SystemJDAFResult.newJDAFError(errmsg);
			}
			// Checking the base directory separately from the per-site one lets the message name
			// the parameter that is wrong.
			if (!(new File(logbase)).exists())
			{
				String errmsg = "Unable to locate IIS Access Log directory for this site.  Tried to use path '" + logbase
					+ "'.  This is probably because the IIS logs are in a different location on this server."
					+ "  Define the cbinfo parameter 'cbinfo.admin.iis.log.dir' to be the full path to the IIS log directory"
					+ " (which contains W3SVC... subdirectories).  This is a server-specific setting, so it should be shared"
					+ " by all sites on a server.";
				JdafLogger.log(SystemPMLogFiles.class, 4, errmsg);
				return SystemJDAFResult.newJDAFError(errmsg);
			}
	
			// The subdirectory is joined with a forward slash, so base "C:/logs" and site id "3"
			// give "C:/logs/W3SVC3".
			logbase = logbase + '/' + "W3SVC" + siteid;
			if (!(new File(logbase)).exists())
			{
				String errmsg = "Unable to locate IIS Access Log directory for this site.  Tried to use path '" + logbase
					+ "'.  The site ID for this site has been incorrectly defined in 'cbinfo.admin.iis.site.id'.  Fix this problem"
					+ " and try again.";
				JdafLogger.log(SystemPMLogFiles.class, 4, errmsg);
				return SystemJDAFResult.newJDAFError(errmsg);
			}
			// The helper both lists the directory and wraps the rows into the result.
			return (SystemUtils.applDirectoryToSystemJDAFResult(logbase, SystemUtils.noncompressedfilter));
	}
}
