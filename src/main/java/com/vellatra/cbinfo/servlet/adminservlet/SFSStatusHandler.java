/*
 * Shows a text file whose path comes from the configuration value cbinfo.admin.sfs.status.path,
 * passing the request's "filter" parameter on to the shared text-file page.
 */
package com.vellatra.cbinfo.servlet.adminservlet;

import com.vellatra.cbinfo.global.CBInfoParam;
import com.vellatra.cbinfo.servlet.CBInfoAdminServlet2;
import com.vellatra.jdaf.session.client.SessionFacade;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SFSStatusHandler extends WebRequestHandler
{
	@Override
	public String execute(CBInfoAdminServlet2 caller, HttpServletRequest servreq,	HttpServletResponse response, SessionFacade session, String jdafRequest, RoleDefinition role) throws Exception
	{
		// This is the same flow as the config handler, except that it reads the status path key.
		String filepath = AdminServletUtils.externalizePathName(CBInfoParam.getStringValue("cbinfo.admin.sfs.status.path"));

		return AdminServletUtils.showTextFileNoBackButtonRefresh(session,servreq,filepath,servreq.getParameter("filter"));
	}
}
