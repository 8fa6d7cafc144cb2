/*
 * Builds the path of the current day's SpatialMap stdout log and shows that file in the shared
 * text viewer without a back button, passing the request's optional "filter" parameter through.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.GlobalRessources;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.log.server.JdafLogger;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Shows today's SpatialMap stdout log (the file the JdafLogger writes to).
 */
public class SpatialMapStdoutHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq,	HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		// The name is root dir, log prefix, the date JdafLogger.iso8601date gives for now, then
		// ".log", so the shown file changes with the day.
		String logpath = AdminServletUtils.externalizePathName(GlobalRessources.getInstance().getRootDir()
				+ GlobalRessources.SPATIALMAP_STDOUT_LOG_PREFIX + JdafLogger.iso8601date(System.currentTimeMillis()) + ".log");

		return AdminServletUtils.showTextFileNoBackButtonRefresh(session,servreq,logpath,servreq.getParameter("filter"));
	}

}
